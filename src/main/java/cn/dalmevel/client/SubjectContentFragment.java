/*
 * Shows a single question in either a web view or native rows, depending on the type argument and
 * the server reply. When the view is first created, the fragment reads its arguments and picks one
 * of two layouts by `PaperEXActivity.paperShow`. It then wires the views and posts `{"sendid":
 * ...}` to `/if/onesubject`. The reply comes back to `resultHandler`, which parses it and chooses
 * the display path. On the native path, `showTopicDetail` inflates rows for the stem, wrong
 * answers and right answers, and `loadImage` fills the image rows. `rootView` is kept across
 * `onCreateView` calls, so the request is sent only while `rootView` is still null.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalmevel.client.tool.ZoomScrollLayout;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单题内容
 */
public class SubjectContentFragment extends Fragment {
    /**
     * Argument keys: PARAM1 holds the id sent in the request body, PARAM2 the display type, and
     * PARAM3 the id put into the web page address when the type is 1.
     */
    private static final String PARAM1_KEY = "param1";
    private static final String PARAM2_KEY = "param2";
    private static final String PARAM3_KEY = "param3";

    private String mParam1;
    private String mParam3;

    private View rootView = null;
    /**
     * Containers for the stem, the right answers and the wrong answers; `showTopicDetail` empties
     * and refills them.
     */
    LinearLayout topicImageContainer;
    LinearLayout rightContainer;
    LinearLayout errorContainer;
    private TextView classText;//分类名
    private TextView correctNumber;//做对次数
    private TextView mistakeNumber;//错误次数
    /**
     * These eight rows are switched to visible together by the show-answer button and are not
     * touched anywhere else in this class.
     */
    private RelativeLayout show1Layout;
    private RelativeLayout show2Layout;
    private RelativeLayout show3Layout;
    private RelativeLayout show4Layout;
    private RelativeLayout show5Layout;
    private RelativeLayout show6Layout;
    private RelativeLayout show7Layout;
    private RelativeLayout show8Layout;
    private RelativeLayout showAnswerLayout;
    private RelativeLayout showAnswerButton;
    /**
     * Made visible only on the native path; the web header layouts and the `WebView` are made
     * visible only on the web path.
     */
    private ZoomScrollLayout scrollView;
    private RelativeLayout webHeadLayout;
    private RelativeLayout webHeadLineLayout;
    private WebView topicWebView = null;
    private TextView webCorrectNumber;//做对次数
    private TextView webMistakeNumber;//错误次数
    private TextView webClassText;//分类名

    /**
     * Set from PARAM2 in `onCreateView`; the value 1 forces the web path whatever `sendId` the
     * reply carries.
     */
    int mType = 0;
    /**
     * Set from PARAM3; it is used only in the page address built when `mType` is 1.
     */
    String mSendId = "";

    /**
     * Receives the reply from `AppUtils.postJson`, which compares `msg.what` with HTTP 200 and
     * treats `msg.obj` as the JSON text. The no-argument `Handler` binds to the looper of the
     * thread that constructs the fragment.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any other status, or a null body, is dropped with no message to the user.
            if (HttpURLConnection.HTTP_OK == msg.what) {
                String strJson = (String) msg.obj;
                if (strJson != null) {
                    JSONObject jsonObject = null;
                    PaperItem subject = null;
                    try {
                        jsonObject = new JSONObject(strJson);
                        // `getString` throws if "error" is missing, which ends in the outer catch
                        // and the failure toast. A JSON boolean `true` also reads as the string
                        // "true" here.
                        String strError = jsonObject.getString("error");
                        if (strError.equals("true")) {
                            Toast.makeText(rootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                        } else {
                            // If "data" is missing or fails to parse, the exception also goes to
                            // the outer catch, so nothing is shown except the failure toast.
                            subject = UpdateService.parsePaperItem(jsonObject.getJSONObject("data"));
                            // Three cases: type 1 gives the web path using `mSendId`. Otherwise a
                            // reply `sendId` that is null, empty or the literal text "null" gives
                            // the native path. Any other `sendId` gives the web path with that
                            // `sendId`. For example, type 0 with `sendId` "null" fills the native
                            // rows.
                            if(mType == 1) {
                                webHeadLayout.setVisibility(View.VISIBLE);
                                webHeadLineLayout.setVisibility(View.VISIBLE);
                                topicWebView.setVisibility(View.VISIBLE);
                                topicWebView.setTag(0);
                                // Repeats the client and settings already applied in
                                // `onCreateView`, so the page loads with JavaScript and pinch zoom
                                // on.
                                topicWebView.setWebChromeClient(new WebChromeClient());
                                WebSettings wSet = topicWebView.getSettings();
                                wSet.setJavaScriptEnabled(true);
                                wSet.setSupportZoom(true);// 设置支持缩放
                                wSet.setBuiltInZoomControls(true); // 设置出现缩放工具
                                wSet.setDisplayZoomControls(false);//隐藏缩放按钮
                                // The same flag that chose the layout also chooses which of two
                                // server pages is loaded, with the question's topic id as `sid`.
                                if(PaperEXActivity.paperShow) {
                                    topicWebView.loadUrl("http://www.service.example/if/onetitleexxes?sendid=" + mSendId + "&sid=" + subject.topic.id);
                                }else {
                                    topicWebView.loadUrl("http://www.service.example/if/onetitleextopicxes?sendid=" + mSendId + "&sid=" + subject.topic.id);
                                }
                                // Counts are shown with the suffix "次" (times), so 3 becomes "3次".
                                webCorrectNumber.setText(subject.topic.correctCount + "次");
                                webMistakeNumber.setText(subject.topic.mistakeCount + "次");
                                // Linear scan of `paperInfos` for the first class whose id equals
                                // the topic's `classId`. Any exception here, such as a null list,
                                // is swallowed and leaves the label as the layout set it.
                                try{
                                    for (int i = 0; i < PaperEXActivity.paperInfos.size(); i++) {
                                        ClassItem item = PaperEXActivity.paperInfos.get(i);
                                        if (item.id.equals(subject.topic.classId)) {
                                            webClassText.setText(item.name + ":");
                                            break;
                                        }
                                    }
                                }catch (Exception ex){}
                            }else {
                                // The literal string "null" is treated the same as a missing
                                // value, so only a real id switches to the web page.
                                if (subject.sendId == null || subject.sendId.equals("") || subject.sendId.equals("null")) {
                                    scrollView.setVisibility(View.VISIBLE);
                                    correctNumber.setText(subject.topic.correctCount + "次");
                                    mistakeNumber.setText(subject.topic.mistakeCount + "次");
                                    try{
                                        for (int i = 0; i < PaperEXActivity.paperInfos.size(); i++) {
                                            ClassItem item = PaperEXActivity.paperInfos.get(i);
                                            if (item.id.equals(subject.topic.classId)) {
                                                classText.setText(item.name + ":");
                                                break;
                                            }
                                        }
                                    }catch (Exception ex){}
                                    // Fills the three containers after the counts and class label
                                    // are set.
                                    showTopicDetail(subject);
                                } else {
                                    webHeadLayout.setVisibility(View.VISIBLE);
                                    webHeadLineLayout.setVisibility(View.VISIBLE);
                                    topicWebView.setVisibility(View.VISIBLE);
                                    topicWebView.setTag(0);
                                    topicWebView.setWebChromeClient(new WebChromeClient());
                                    WebSettings wSet = topicWebView.getSettings();
                                    wSet.setJavaScriptEnabled(true);
                                    wSet.setSupportZoom(true);// 设置支持缩放
                                    wSet.setBuiltInZoomControls(true); // 设置出现缩放工具
                                    wSet.setDisplayZoomControls(false);//隐藏缩放按钮
                                    // Same endpoint choice as the type-1 branch, but with the
                                    // `sendId` taken from the reply.
                                    if(PaperEXActivity.paperShow) {
                                        topicWebView.loadUrl("http://www.service.example/if/onetitleexxes?sendid=" + subject.sendId + "&sid=" + subject.topic.id);
                                    }else {
                                        topicWebView.loadUrl("http://www.service.example/if/onetitleextopicxes?sendid=" + subject.sendId + "&sid=" + subject.topic.id);
                                    }
                                    webCorrectNumber.setText(subject.topic.correctCount + "次");
                                    webMistakeNumber.setText(subject.topic.mistakeCount + "次");
                                    try{
                                        for (int i = 0; i < PaperEXActivity.paperInfos.size(); i++) {
                                            ClassItem item = PaperEXActivity.paperInfos.get(i);
                                            if (item.id.equals(subject.topic.classId)) {
                                                webClassText.setText(item.name + ":");
                                                break;
                                            }
                                        }
                                    }catch (Exception ex){}
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(rootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Builds the fragment through arguments, so the values are available again if the system
     * recreates the fragment.
     */
    public static SubjectContentFragment newInstance(String sendId, int type, String param3) {
        SubjectContentFragment fragment = new SubjectContentFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1_KEY, sendId);
        args.putInt(PARAM2_KEY, type);
        args.putString(PARAM3_KEY, param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires arguments set by `newInstance`; if they are missing, `bd` is null and this line
        // throws.
        Bundle bd = getArguments();
        String sendId = bd.getString(PARAM1_KEY);
        mType = bd.getInt(PARAM2_KEY);
        mSendId = bd.getString(PARAM3_KEY);
        // On later calls the cached view is reused, and no new request is sent.
        if (rootView == null) {
            // Both layouts must contain every id looked up below; otherwise a null view causes an
            // exception on first use.
            if(PaperEXActivity.paperShow) {
                rootView = inflater.inflate(R.layout.fragment_search_contentexshow, container, false);
            }else{
                rootView = inflater.inflate(R.layout.fragment_search_contentex, container, false);
            }
            topicImageContainer = (LinearLayout) rootView.findViewById(R.id.topic_image);
            errorContainer = (LinearLayout) rootView.findViewById(R.id.errorline);
            rightContainer = (LinearLayout) rootView.findViewById(R.id.rightline);
            topicWebView = (WebView) rootView.findViewById(R.id.topicimg);
            webHeadLayout = (RelativeLayout) rootView.findViewById(R.id.webhead);
            webHeadLineLayout = (RelativeLayout) rootView.findViewById(R.id.webheadline);
            scrollView = (ZoomScrollLayout) rootView.findViewById(R.id.scrollview);
            show1Layout = (RelativeLayout) rootView.findViewById(R.id.show1);
            show2Layout = (RelativeLayout) rootView.findViewById(R.id.show2);
            show3Layout = (RelativeLayout) rootView.findViewById(R.id.show3);
            show4Layout = (RelativeLayout) rootView.findViewById(R.id.show4);
            show5Layout = (RelativeLayout) rootView.findViewById(R.id.show5);
            show6Layout = (RelativeLayout) rootView.findViewById(R.id.show6);
            show7Layout = (RelativeLayout) rootView.findViewById(R.id.show7);
            show8Layout = (RelativeLayout) rootView.findViewById(R.id.show8);
            showAnswerLayout = (RelativeLayout) rootView.findViewById(R.id.showanswerrel);
            showAnswerButton = (RelativeLayout) rootView.findViewById(R.id.showanswer);
            // Reveals the answers: all eight rows and both answer containers become visible, and
            // the show-answer row is removed from the layout with GONE.
            showAnswerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    show1Layout.setVisibility(View.VISIBLE);
                    show2Layout.setVisibility(View.VISIBLE);
                    show3Layout.setVisibility(View.VISIBLE);
                    show4Layout.setVisibility(View.VISIBLE);
                    show5Layout.setVisibility(View.VISIBLE);
                    show6Layout.setVisibility(View.VISIBLE);
                    show7Layout.setVisibility(View.VISIBLE);
                    show8Layout.setVisibility(View.VISIBLE);
                    showAnswerLayout.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    rightContainer.setVisibility(View.VISIBLE);
                }
            });
            webCorrectNumber = (TextView) rootView.findViewById(R.id.webcorrectnumber);
            webMistakeNumber = (TextView) rootView.findViewById(R.id.webmistakenumber);
            webClassText = (TextView) rootView.findViewById(R.id.webclasstxt);
            correctNumber = (TextView) rootView.findViewById(R.id.correctnumber);
            mistakeNumber = (TextView) rootView.findViewById(R.id.mistakenumber);
            classText = (TextView) rootView.findViewById(R.id.classtxt);
            topicWebView.setWebChromeClient(new WebChromeClient());
            // The older string-based callback loads the link in this same `WebView` and returns
            // true. The request-based one, which Android calls on newer API levels instead,
            // returns false, which also keeps navigation inside the `WebView`.
            topicWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }
            });
            WebSettings wSet = topicWebView.getSettings();
            wSet.setJavaScriptEnabled(true);
            wSet.setSupportZoom(true);// 设置支持缩放
            wSet.setBuiltInZoomControls(true); // 设置出现缩放工具
            wSet.setDisplayZoomControls(false);//隐藏缩放按钮
            // Request body carries only the PARAM1 id under "sendid".
            JSONObject cjObject = new JSONObject();
            try {
                cjObject.put("sendid", sendId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Asynchronous call; the view is returned before the reply arrives, and
            // `resultHandler` fills it later.
            AppUtils.postJson("/if/onesubject", cjObject.toString(), resultHandler);

        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * 显示题干、错解和正解
     * @param d 题目数据
     */
    private void showTopicDetail(PaperItem d) {
        // Emptying the containers first keeps a repeated call from doubling the rows.
        try {
            topicImageContainer.removeAllViews();
            errorContainer.removeAllViews();
            rightContainer.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            // Each stem image gets its own row titled "题干:" plus a number from 1. The image load
            // is posted to the `ImageView`, so it runs on a later pass of the UI queue, after the
            // row has been added.
            if (d.topic.images.size() > 0) {
                for (int i = 0; i < d.topic.images.size(); i++) {
                    View view = inflater.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                    TextView tView = (TextView) view.findViewById(R.id.title);
                    tView.setText("题干:" + (i + 1));
                    final cn.dalmevel.client.model.ImageInfo imageInfo = d.topic.images.get(i);
                    final ImageView imgView = (ImageView) view.findViewById(R.id.imgview);
                    topicImageContainer.addView(view);
                    imgView.post(new Runnable() {
                        public void run() {
                            loadImage(imageInfo.width, imageInfo.height, imageInfo.imageId, imgView);
                        }
                    });
                }
            }
            // A text stem is added after the image rows and numbered after them. For example, with
            // 2 images it is titled "题干3", and with none "题干1". A null text throws and stops every
            // row after it.
            if (!d.topic.text.equals("")) {
                View view = inflater.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                TextView tView = (TextView) view.findViewById(R.id.title);
                if(d.topic.images.size()>0){
                    tView.setText("题干" +(d.topic.images.size()+1));
                }else {
                    tView.setText("题干1");
                }
                TextView imgView = (TextView) view.findViewById(R.id.imgview);
                imgView.setText(d.topic.text);
                topicImageContainer.addView(view);
            }
            // For wrong answer j, a text row comes first if the text is non-empty, then one row
            // per image. All of these rows share the title "错解" plus j+1, so a record with text
            // and two images adds three rows titled "错解1".
            if (d.wrongAnswers.size() > 0) {
                for (int j = 0; j < d.wrongAnswers.size(); j++) {
                    AnswerRecord info = d.wrongAnswers.get(j);
                    if(!info.text.equals("")){
                        View view = inflater.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                        TextView tView = (TextView) view.findViewById(R.id.title);
                        tView.setText("错解" + (j + 1));
                        TextView imgView = (TextView) view.findViewById(R.id.imgview);
                        imgView.setText(info.text);
                        errorContainer.addView(view);
                    }
                    for (int i = 0; i < info.images.size(); i++) {
                        View view = inflater.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                        TextView tView = (TextView) view.findViewById(R.id.title);
                        tView.setText("错解" + (j + 1));
                        final cn.dalmevel.client.model.ImageInfo imageInfo = info.images.get(i);
                        final ImageView imgView = (ImageView) view.findViewById(R.id.imgview);
                        imgView.post(new Runnable() {
                            public void run() {
                                loadImage(imageInfo.width, imageInfo.height,imageInfo.imageId, imgView);
                            }
                        });
                        errorContainer.addView(view);
                    }
                }
            }
            // Same layout as the wrong answers, titled "正解" plus j+1 and added to the right-answer
            // container.
            if (d.rightAnswers.size() > 0) {
                for (int j = 0; j < d.rightAnswers.size(); j++) {
                    AnswerRecord info = d.rightAnswers.get(j);
                    if(!info.text.equals("")) {
                        View view = inflater.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                        TextView tView = (TextView) view.findViewById(R.id.title);
                        tView.setText("正解" + (j + 1));
                        TextView imgView = (TextView) view.findViewById(R.id.imgview);
                        imgView.setText(info.text);
                        rightContainer.addView(view);
                    }
                    for (int i = 0; i < info.images.size(); i++) {
                        View view = inflater.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                        TextView tView = (TextView) view.findViewById(R.id.title);
                        tView.setText("正解" + (j + 1));
                        final cn.dalmevel.client.model.ImageInfo imageInfo = info.images.get(i);
                        final ImageView imgView = (ImageView) view.findViewById(R.id.imgview);
                        imgView.post(new Runnable() {
                            public void run() {
                                loadImage(imageInfo.width, imageInfo.height,imageInfo.imageId, imgView);
                            }
                        });
                        rightContainer.addView(view);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the image address from `imgID`, with a processing query that asks for JPEG output. It
     * hands the address to Universal Image Loader, which loads and sets the bitmap asynchronously.
     */
    void loadImage(String width, String height, String imgID, ImageView imgView) {
        try {
            String thumbImgURL = ("http://cdn.service.example/exdata/" + imgID + "?x-oss-process=image/format,jpg");
            // `displayImage` throws if the loader was not configured beforehand; the catch logs
            // it, and the row keeps its empty image.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(thumbImgURL, imgView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
