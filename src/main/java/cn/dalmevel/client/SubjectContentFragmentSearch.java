/*
 * Shows one question's details in a fragment, either as a web page or as native views built from
 * server data. onCreateView inflates and wires the layout once and then picks a path from the
 * first argument. The value "classtype" sends the third argument as "sendid" to "/if/onesubject",
 * and mHandler receives the reply. Any other value loads a web page keyed by the third argument.
 * mHandler parses the reply into a PaperItem and then either loads a second web page or fills the
 * scroll view through populateContent, whose image rows each call loadImage.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalmevel.client.model.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectContentFragmentSearch extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private String mParam1Value;
    private String mParam3Value;

    /**
     * Kept across view re-creation so the inflated layout, its bound views and any loaded content
     * are reused instead of built again.
     */
    private View mRootView = null;
    private WebView mWebView = null;
    private RelativeLayout mWebHeadLayout;
    private RelativeLayout mWebHeadLineLayout;
    private ScrollView mScrollView;
    private TextView mWebCorrectNumber;
    private TextView mWebMistakeNumber;
    private TextView mWebClassText;
    private TextView mCorrectNumber;
    private TextView mMistakeNumber;
    private TextView mClassText;
    /**
     * Filled by populateContent with question-stem rows, wrong-answer rows and right-answer rows,
     * in that order.
     */
    LinearLayout mTopicImageContainer;
    LinearLayout mErrorLine;
    LinearLayout mRightLine;

    /**
     * Packs the values into the arguments Bundle, which the framework restores when it re-creates
     * the fragment, so onCreateView can read them back by the same keys.
     */
    public static SubjectContentFragmentSearch newInstance(String param1, int param2, String param3)
    {
        SubjectContentFragmentSearch fragment = new SubjectContentFragmentSearch();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework re-creates fragments through this constructor, so any input has to go through
     * newInstance and the arguments Bundle.
     */
    public SubjectContentFragmentSearch() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Assumes the fragment came from newInstance; without arguments, args is null and the
        // reads below throw.
        Bundle args = getArguments();
        String param1Value = args.getString(ARG_PARAM1);
        int param2Value = args.getInt(ARG_PARAM2);
        String param3Value = args.getString(ARG_PARAM3);
        // The first call inflates and binds everything; later calls reuse mRootView and skip both
        // the network request and the page load.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_search_contentexsearch, container, false);
            mTopicImageContainer = mRootView.findViewById(R.id.topic_image);
            mErrorLine = mRootView.findViewById(R.id.errorline);
            mRightLine = mRootView.findViewById(R.id.rightline);
            mWebView = mRootView.findViewById(R.id.topicimg);
            mWebHeadLayout = mRootView.findViewById(R.id.webhead);
            mWebHeadLineLayout = mRootView.findViewById(R.id.webheadline);
            mScrollView = mRootView.findViewById(R.id.scrollview);
            mWebCorrectNumber = mRootView.findViewById(R.id.webcorrectnumber);
            mWebMistakeNumber = mRootView.findViewById(R.id.webmistakenumber);
            mWebClassText = mRootView.findViewById(R.id.webclasstxt);
            mCorrectNumber = mRootView.findViewById(R.id.correctnumber);
            mMistakeNumber = mRootView.findViewById(R.id.mistakenumber);
            mClassText = mRootView.findViewById(R.id.classtxt);
            mWebView.setWebChromeClient(new WebChromeClient());
            WebSettings set = mWebView.getSettings();
            set.setJavaScriptEnabled(true);
            set.setSupportZoom(true);
            set.setBuiltInZoomControls(true); // 出现缩放工具
            set.setDisplayZoomControls(false);

            // param1Value must be non-null. For example, "classtype" posts {"sendid": param3Value}
            // to the server, while "paper" loads the web page straight away and shows its header
            // rows.
            if(!param1Value.equals("classtype")) {
                mWebHeadLayout.setVisibility(View.VISIBLE);
                mWebHeadLineLayout.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.setTag(0);
                mWebView.setWebChromeClient(new WebChromeClient());
                mWebView.loadUrl("http://www.studyapp.example/onetitleex?sendid=" + param3Value);
            }
            else
            {
                // With param3Value "42", the body becomes {"sendid":"42"}; put only throws for a
                // non-finite number or a null key, so the catch below does not fire for a string
                // value.
                JSONObject responseJson = new JSONObject();
                try {
                    responseJson.put("sendid", param3Value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply reaches mHandler, whose code is what fills in the views.
                AppUtils.postJson("/if/onesubject", responseJson.toString(),mHandler);
            }

        }
        else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            // A view that still has a parent cannot be added to another; detaching it lets the
            // caller attach the cached view again.
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * handleMessage runs on that thread and may update the views it touches.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Acts only on code 200 with a non-null String payload; other messages leave the views
            // unchanged.
            if (200 == msg.what)
            {
                String str = (String) msg.obj;
                if (str != null)
                {
                    try
                    {
                        JSONObject js = new JSONObject(str);
                        // "error" is compared as a string, so only the exact text "true" counts as
                        // failure; a missing key throws and ends in the catch below with the same
                        // toast.
                        if(js.getString("error").equals("true"))
                        {
                            Toast.makeText(mRootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PaperItem paperItem = UpdateService.parsePaperItem(js.getJSONObject("data"));
                        // The native view is used unless sendId is a real value and displayType is
                        // 1. For example, sendId "abc" with displayType 1 loads the web page,
                        // while sendId "abc" with displayType 2, or sendId "null", builds native
                        // views.
                        if(paperItem.sendId == null || paperItem.sendId.equals("") || paperItem.sendId.equals("null") || paperItem.displayType != 1)
                        {
                            mScrollView.setVisibility(View.VISIBLE);
                            // The counts get the suffix "次", so a correctCount of 3 shows as "3次".
                            mCorrectNumber.setText(paperItem.topic.correctCount + "次");
                            mMistakeNumber.setText(paperItem.topic.mistakeCount + "次");
                            try
                            {
                                // Uses the first entry whose id equals the topic's classId; with
                                // no match, the label keeps its layout text.
                                for (int i = 0; i < PaperEXActivity.paperInfos.size(); i++) {
                                    ClassItem c = PaperEXActivity.paperInfos.get(i);
                                    if (c.id.equals(paperItem.topic.classId)) {
                                        mClassText.setText(c.name + ":");
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {

                            }
                            // The return skips the class-name lookup further down, which writes
                            // only to the web header label.
                            populateContent(paperItem);
                            return;
                        }
                        else
                        {
                            // The web path shows the header rows and loads the page for the
                            // reply's sendId instead of building native views.
                            mWebHeadLayout.setVisibility(View.VISIBLE);
                            mWebHeadLineLayout.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.VISIBLE);
                            mWebView.setTag(0);
                            mWebView.setWebChromeClient(new WebChromeClient());
                            WebSettings set = mWebView.getSettings();
                            set.setJavaScriptEnabled(true);
                            set.setSupportZoom(true);
                            set.setBuiltInZoomControls(true); // 出现缩放工具
                            set.setDisplayZoomControls(false);
                            mWebView.loadUrl("http://www.studyapp.example/if/onetitleexxes?sendid=" + paperItem.sendId);
                            mWebCorrectNumber.setText(paperItem.topic.correctCount + "次");
                            mWebMistakeNumber.setText(paperItem.topic.mistakeCount + "次");
                        }
                        // Reached only from the web path, because the native path returns early;
                        // any exception here is ignored, so the counts set above stay.
                        try
                        {
                            for (int i = 0; i < PaperEXActivity.paperInfos.size(); i++) {
                                ClassItem c = PaperEXActivity.paperInfos.get(i);
                                if (c.id.equals(paperItem.topic.classId)) {
                                    mWebClassText.setText(c.name + ":");
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                    catch (Exception e)
                    {
                        // A parse error, a missing key or a failure anywhere above ends here with
                        // a log entry and a "加载失败" toast.
                        e.printStackTrace();
                        Toast.makeText(mRootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    /**
     * Rebuilds the three containers from a PaperItem: stem images, then stem text, then each wrong
     * answer and each right answer with its text before its images.
     */
    private void populateContent(PaperItem paperItem)
    {
        try
        {
            // Clearing first means a second reply replaces the rows instead of appending to them.
            mTopicImageContainer.removeAllViews();
            mErrorLine.removeAllViews();
            mRightLine.removeAllViews();

            LayoutInflater inflanter = getLayoutInflater();
            // Image titles count from 1, so two images give "题干:1" and "题干:2".
            if(paperItem.topic.images.size() > 0) {
                for (int i = 0; i < paperItem.topic.images.size(); i++) {
                    View item = inflanter.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                    View title = item.findViewById(R.id.title);
                    ((TextView) title).setText("题干:" + (i + 1));
                    final ImageInfo imageInfo = paperItem.topic.images.get(i);
                    final ImageView imageView = item.findViewById(R.id.imgview);
                    mTopicImageContainer.addView(item);
                    // Posting defers the load until the row has been queued on the view's thread
                    // after being added to the container.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(imageInfo.topicId, imageInfo.exDateTime, imageInfo.imageId, imageView);
                        }
                    });
                }
            }
            // The text row is numbered after the images, so with two images it is titled "题干3",
            // and with none "题干1"; empty text adds no row.
            if(!paperItem.topic.text.equals("")){
                View ditem = inflanter.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                View title = ditem.findViewById(R.id.title);
                if(paperItem.topic.images.size() > 0)
                {
                    ((TextView)title).setText("题干" + (paperItem.topic.images.size() + 1));
                }
                else
                    ((TextView)title).setText("题干1");
                View textView = ditem.findViewById(R.id.imgview);
                ((TextView)textView).setText(paperItem.topic.text);
                mTopicImageContainer.addView(ditem);
            }
            // Each record yields an optional text row and one row per image, all titled with the
            // record's number, so record 0 with text and two images gives three rows titled "错解1".
            for(int i = 0; i < paperItem.wrongAnswers.size();i++)
            {
                AnswerRecord record = paperItem.wrongAnswers.get(i);
                if(!record.text.equals("")) {
                    View ditem = inflanter.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                    View title = ditem.findViewById(R.id.title);
                    ((TextView) title).setText("错解" + (i + 1));
                    View textView = ditem.findViewById(R.id.imgview);
                    ((TextView) textView).setText(record.text);
                    mErrorLine.addView(ditem);
                }
                for(int j = 0; j < record.images.size(); j++)
                {
                    View item = inflanter.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                    View title = item.findViewById(R.id.title);
                    ((TextView)title).setText("错解" + (i + 1));
                    final ImageInfo imageInfo = record.images.get(j);
                    final ImageView imageView = item.findViewById(R.id.imgview);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(imageInfo.topicId, imageInfo.exDateTime, imageInfo.imageId, imageView);
                        }
                    });
                    mErrorLine.addView(item);
                }
            }
            // Same layout as the wrong answers, using the "正解" title and the right-answer
            // container.
            for(int i = 0; i < paperItem.rightAnswers.size();i++)
            {
                AnswerRecord record = paperItem.rightAnswers.get(i);
                if(!record.text.equals("")){
                    View ditem = inflanter.inflate(R.layout.newtopiclayoutdetailtextforpaper, null);
                    View title = ditem.findViewById(R.id.title);
                    ((TextView)title).setText("正解" + (i + 1));
                    View textView = ditem.findViewById(R.id.imgview);
                    ((TextView)textView).setText(record.text);
                    mRightLine.addView(ditem);
                }
                for(int j = 0; j < record.images.size(); j++)
                {
                    View item = inflanter.inflate(R.layout.newtopiclayoutdetailforpaper, null);
                    View title = item.findViewById(R.id.title);
                    ((TextView)title).setText("正解" + (i + 1));
                    final ImageInfo imageInfo = record.images.get(j);
                    final ImageView imageView = item.findViewById(R.id.imgview);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(imageInfo.topicId, imageInfo.exDateTime, imageInfo.imageId, imageView);
                        }
                    });
                    mRightLine.addView(item);
                }
            }
        }
        catch (Exception e)
        {
            // Rows added before an exception stay on screen; the rest are not built.
            e.printStackTrace();
        }
    }
    /**
     * Starts an image load into the given view; exceptions are logged, and the view stays as it
     * was.
     */
    void loadImage(String topicid, String exdatetime, String imagename, ImageView imageView)
    {
        try {
            // Builds the URL from the image name plus a processing query asking for jpg output.
            String url = "http://cdn.studyapp.example/exdata/" +
                    imagename + "?x-oss-process=image/format,jpg";
            // Universal Image Loader fetches and decodes the image asynchronously and sets it on
            // the view when it is ready.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url,imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
