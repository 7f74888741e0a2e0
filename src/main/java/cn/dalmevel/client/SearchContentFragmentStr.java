/*
 * Shows one question as HTML in a WebView. newInstance packs six strings into the fragment's
 * arguments, and onCreateView substitutes the first of them into the shared template
 * SearchTikuStrActivity.topicHtml. The inflated view is cached in contentView and handed back on
 * later calls instead of being rebuilt.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SearchContentFragmentStr extends Fragment {

    private static final String KEY_PARAM1 = "param1";
    private static final String KEY_PARAM2 = "param2";
    private static final String KEY_PARAM3 = "param3";
    private static final String KEY_PARAM4 = "param4";
    private static final String KEY_PARAM5 = "param5";
    private static final String KEY_PARAM6 = "param6";

    private String subtitle;
    private String title;
    // 使用静态方法来获取这个Fragment实例
    public static SearchContentFragmentStr newInstance(String param1, String param2,String param3,String param4,String param5,String param6) {
        // Values travel through the argument Bundle so they survive the fragment being recreated
        // from saved state through the empty constructor.
        SearchContentFragmentStr fragment = new SearchContentFragmentStr();
        Bundle args = new Bundle();
        args.putString(KEY_PARAM1, param1);
        args.putString(KEY_PARAM2, param2);
        args.putString(KEY_PARAM3, param3);
        args.putString(KEY_PARAM4, param4);
        args.putString(KEY_PARAM5, param5);
        args.putString(KEY_PARAM6, param6);
        fragment.setArguments(args);
        return fragment;
    }

    private View contentView = null;

    public SearchContentFragmentStr() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Precondition: the fragment must come from newInstance; otherwise getArguments() returns
        // null and this fails before the try below.
        Bundle bundle = getArguments();
        String p1 = bundle.getString(KEY_PARAM1);

        if (null == contentView)
        {
            try
            {
                // attachToRoot is false because the fragment manager attaches the returned view
                // itself.
                contentView =  inflater.inflate(R.layout.fragment_search_content, container,
                        false);

                WebView webView = (WebView) contentView.findViewById(R.id.topicimg);
                webView.getSettings().setJavaScriptEnabled(true);
                // replace swaps every occurrence of the placeholder for param1; a null param1
                // makes replace throw, and the catch then leaves the inflated view in place with
                // nothing loaded.
                String template = SearchTikuStrActivity.topicHtml.replace("dalmevel_content",p1);

                webView.loadDataWithBaseURL(null,template,"text/html","UTF-8",null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // 已创建的视图需先从旧的父容器中移除
            ViewGroup parent = (ViewGroup) contentView.getParent();

            // The cached view is still a child of the previous container; a view can have only one
            // parent, so adding it to the new container would throw IllegalStateException.
            if (null != parent)
            {
                parent.removeView(contentView);
            }
        }

        // This is null if inflation itself failed.
        return contentView;
    }
}
