/*
 * Shows one question as a web page whose answer sections stay hidden until the user taps a reveal
 * button. onCreateView reads the arguments on every call but inflates the layout, wires the button
 * and loads the page only on the first call, reusing the cached root view afterwards. The first
 * argument is used as the "sendid" in the page URL. A WebViewClient keeps link navigation inside
 * the WebView.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.tool.ZoomScrollLayout;

public class SubjectSimContentFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private String mParam1Value;
    private String mParam3Value;

    /**
     * Cached so that returning to the fragment reuses the loaded page instead of loading it again.
     */
    private View mRootView = null;
    private WebView mWebView = null;
    private RelativeLayout mWebHeadLayout;
    private RelativeLayout mWebHeadLineLayout;
    private ZoomScrollLayout mScrollView;
    private TextView mWebCorrectNumber;
    private TextView mWebMistakeNumber;
    private TextView mWebClassText;
    private TextView mCorrectNumber;
    private TextView mMistakeNumber;
    private TextView mClassText;
    LinearLayout mTopicImageContainer;
    LinearLayout mErrorLine;
    LinearLayout mRightLine;
    /**
     * Answer sections that the show-answer click turns visible; none of the shown code hides them
     * again.
     */
    private RelativeLayout mShow1;
    private RelativeLayout mShow2;
    private RelativeLayout mShow3;
    private RelativeLayout mShow4;
    private RelativeLayout mShow5;
    private RelativeLayout mShow6;
    private RelativeLayout mShow7;
    private RelativeLayout mShow8;
    private RelativeLayout mShowAnswerRel;
    private RelativeLayout mShowAnswerButton;

    /**
     * Stores the values in the arguments Bundle, which survives re-creation of the fragment, for
     * onCreateView to read.
     */
    public static SubjectSimContentFragment newInstance(String param1, int param2, String param3)
    {
        SubjectSimContentFragment fragment = new SubjectSimContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needed so the framework can re-create the fragment, with its input restored from the
     * arguments Bundle.
     */
    public SubjectSimContentFragment() {
        // Required empty public constructor
    }

    /**
     * Refreshed from the arguments on every onCreateView, including calls that reuse the cached
     * view.
     */
    String mParam3Text = "";
    int mParam2Value = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String param1Value = args.getString(ARG_PARAM1);
        mParam2Value = args.getInt(ARG_PARAM2);
        mParam3Text = args.getString(ARG_PARAM3);

        // Only the first call builds the view and starts the page load.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_search_contentexshowsim, container, false);
            mTopicImageContainer = mRootView.findViewById(R.id.topic_image);
            mErrorLine = mRootView.findViewById(R.id.errorline);
            mRightLine = mRootView.findViewById(R.id.rightline);
            mWebView = mRootView.findViewById(R.id.topicimg);
            mWebHeadLayout = mRootView.findViewById(R.id.webhead);
            mWebHeadLineLayout = mRootView.findViewById(R.id.webheadline);
            mScrollView = mRootView.findViewById(R.id.scrollview);
            mShow1 = mRootView.findViewById(R.id.show1);
            mShow2 = mRootView.findViewById(R.id.show2);
            mShow3 = mRootView.findViewById(R.id.show3);
            mShow4 = mRootView.findViewById(R.id.show4);
            mShow5 = mRootView.findViewById(R.id.show5);
            mShow6 = mRootView.findViewById(R.id.show6);
            mShow7 = mRootView.findViewById(R.id.show7);
            mShow8 = mRootView.findViewById(R.id.show8);
            mShowAnswerRel = mRootView.findViewById(R.id.showanswerrel);
            mShowAnswerButton = mRootView.findViewById(R.id.showanswer);
            // One tap shows all eight sections and both answer lines, and hides the button's
            // container so it cannot be tapped again.
            mShowAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShow1.setVisibility(View.VISIBLE);
                    mShow2.setVisibility(View.VISIBLE);
                    mShow3.setVisibility(View.VISIBLE);
                    mShow4.setVisibility(View.VISIBLE);
                    mShow5.setVisibility(View.VISIBLE);
                    mShow6.setVisibility(View.VISIBLE);
                    mShow7.setVisibility(View.VISIBLE);
                    mShow8.setVisibility(View.VISIBLE);
                    mShowAnswerRel.setVisibility(View.GONE);
                    mErrorLine.setVisibility(View.VISIBLE);
                    mRightLine.setVisibility(View.VISIBLE);
                }
            });
            mWebCorrectNumber = mRootView.findViewById(R.id.webcorrectnumber);
            mWebMistakeNumber = mRootView.findViewById(R.id.webmistakenumber);
            mWebClassText = mRootView.findViewById(R.id.webclasstxt);
            mCorrectNumber = mRootView.findViewById(R.id.correctnumber);
            mMistakeNumber = mRootView.findViewById(R.id.mistakenumber);
            mClassText = mRootView.findViewById(R.id.classtxt);
            mWebView.setWebChromeClient(new WebChromeClient());
            // Without a WebViewClient, a link click can hand the URL to another app; both
            // overrides keep the load inside this view.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //自己控制网页跳转的地方
                    view.loadUrl(url);
                    // This older callback loads the URL into the same view itself and returns true
                    // to mark it handled.
                    return true;
                }

                // 防止调用系统浏览器打开网页
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false from this newer callback lets the WebView load the request
                    // itself.
                    return false;
                }
            });

            WebSettings set = mWebView.getSettings();
            // 仅需一下设置即可，设置点击超链接由自己处理
            set.setJavaScriptEnabled(true);
            set.setSupportZoom(true);
            set.setBuiltInZoomControls(true); // 出现缩放工具
            set.setDisplayZoomControls(false);

            mWebView.setVisibility(View.VISIBLE);
            mWebView.setTag(0);
            mWebView.setWebChromeClient(new WebChromeClient());
            // param1Value is placed in the query unescaped, so it should already be safe to use as
            // a URL parameter value.
            mWebView.loadUrl("http://www.studyapp.example/if/onetitleexxes?sendid=" + param1Value);
        }
        else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            // Detaching from the old parent lets the cached view be attached again; a view that
            // still has a parent cannot be added elsewhere.
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

}
