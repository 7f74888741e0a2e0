/*
 * Displays a single drawable whose resource id is passed in. newInstance stores the id in the
 * arguments bundle, and onCreateView reads it back. The inflated view is cached in rootView and
 * returned again on later onCreateView calls, so the image is set only on the first call.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class NoticeContentFragment extends Fragment {
    private static final String PARAM1_KEY  = "param1";
    private static final String PARAM2_KEY  = "param2";
    private static final String PARAM3_KEY  = "param3";

    private String paramOne;
    private String paramTwo;

    /**
     * Kept for the lifetime of this fragment instance, across view re-creations.
     */
    private View rootView = null;

    public static NoticeContentFragment newInstance(int imgres) {
        NoticeContentFragment fragment = new NoticeContentFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM1_KEY, imgres);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Throws a NullPointerException if the fragment was created without newInstance, because
        // getArguments() then returns null.
        int imgres = args.getInt(PARAM1_KEY);

        // Reuse the already inflated view, detaching it from its previous parent
        if (rootView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_notice_content, container, false);

            ImageView imgSign = (ImageView) rootView.findViewById(R.id.imgsign);
            imgSign.setImageResource(imgres);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // A view can have only one parent. Adding the cached view to a new container while
                // it is still attached would throw IllegalStateException.
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
