/*
 * Shows one word page built from the arguments that newInstance sets. The view is inflated once,
 * and later onCreateView calls hand back the same view.
 */
package cn.dalmevel.client.textbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalmevel.client.R;

/**
 * One page of a word paper: the word, its two pronunciations and its meaning.
 */
public class WordContentFragment extends Fragment {
    private static final String ID_KEY = "id";
    private static final String SUBJECT_KEY = "subjectid";
    private static final String WORD_KEY = "word";
    private static final String CONTENT_KEY = "content";
    private static final String EN_KEY = "en";
    private static final String AM_KEY = "am";

    /**
     * Kept across onCreateView calls so the filled view is reused instead of being inflated again.
     */
    private View rootView = null;

    /**
     * Stores all six values in the argument Bundle, which the framework keeps when it recreates
     * the fragment. onCreateView reads word, content, en and am from it.
     */
    public static WordContentFragment newInstance(String id, String subjectId, String word, String content, String en, String am) {
        WordContentFragment fragment = new WordContentFragment();
        Bundle args = new Bundle();
        args.putString(ID_KEY, id);
        args.putString(SUBJECT_KEY, subjectId);
        args.putString(WORD_KEY, word);
        args.putString(CONTENT_KEY, content);
        args.putString(EN_KEY, en);
        args.putString(AM_KEY, am);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing phonetic prints as "英 [null]", because string concatenation turns null into
        // the text null.
        Bundle args = getArguments();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_word_content, container, false);
            ((TextView) rootView.findViewById(R.id.word)).setText(args.getString(WORD_KEY));
            ((TextView) rootView.findViewById(R.id.en)).setText("英 [" + args.getString(EN_KEY) + "]");
            ((TextView) rootView.findViewById(R.id.am)).setText("美 [" + args.getString(AM_KEY) + "]");
            ((TextView) rootView.findViewById(R.id.content)).setText(args.getString(CONTENT_KEY));
        } else {
            // A view can have only one parent, and adding a view that still has a parent throws
            // IllegalStateException. So the cached view is detached from its old container first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
