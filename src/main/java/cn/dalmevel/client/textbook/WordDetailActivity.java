/*
 * Shows the details of one textbook word. Each time the activity resumes, it posts the user, child
 * and send ids to the server and fills the pronunciation and meaning views from the JSON reply
 * passed to responseHandler. Meanwhile a background thread fetches a page URL. Once that URL
 * arrives, urlHandler loads a Bing dictionary search for the word into the WebView. After each
 * page finishes, the WebView client loads the fetched URL, then runs startHide and makes the
 * WebView visible. Both handlers act only on messages whose code is 200.
 */
package cn.dalmevel.client.textbook;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WordDetailActivity extends AppCompatActivity implements View.OnClickListener{
    LoadingDialog loadingDialog;
    private RelativeLayout backButton;
    TextView titleView;
    TextView paraphraseView;
    TextView contentView;
    TextView exampleCnView;
    TextView exampleEnView;
    TextView britishPronView;
    TextView americanPronView;
    WebView webView;
    String wordName = "";
    int sendId = 0;
    String pageUrl = "";
    /**
     * Gets code 200 from the thread started in onCreate only after pageUrl is assigned, so the
     * field is set before onPageFinished reads it. Uri.encode escapes spaces and non-ASCII
     * characters so the word stays intact in the query string.
     */
    private Handler urlHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what){
                webView.loadUrl("https://cn.bing.com/dict/search?q="+Uri.encode(wordName)+"&go=Search&qs=ds&form=CM");
            }
        }
    };
    /**
     * The reply must be a JSON string whose "error" value is compared as the string "true", plus a
     * "data" object holding enpron, ampron and cn. Each pronunciation is wrapped in brackets, so
     * enpron "wɜːd" shows as [wɜːd]. A missing key throws, which is caught below, so the views
     * keep their earlier text.
     */
    private Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what){
                loadingDialog.dismiss();
                String response = (String)msg.obj;
                if (response != null){
                    try {
                        JSONObject outsideObject = new JSONObject(response);
                        if(outsideObject.getString("error").equals("true")){
                            System.out.println("载入失败");
                        }else {
                            JSONObject innerObject = outsideObject.getJSONObject("data");
                            britishPronView.setText("["+innerObject.getString("enpron")+"]");
                            americanPronView.setText("["+innerObject.getString("ampron")+"]");
                            paraphraseView.setText(innerObject.getString("cn"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        System.out.println("载入失败");
                    }
                }else {
                    System.out.println("载入失败");
                }
            }
        }
    };


    /**
     * Runs from onResume, so the details are fetched again each time the activity comes back to
     * the foreground. If putting a key fails, that key is left out but the request is still sent.
     */
    private void fetchWordDetail(){
        JSONObject postData = new JSONObject();
        loadingDialog.show("载入中");
        try {
            postData.put("userid", MainView.m_SelfID);
            postData.put("childrenid",MainView.m_ChildrenID);
            postData.put("sendid", sendId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AppUtils.postJson("/iftextbook/getoneword", postData.toString(), responseHandler);
    }

    // Keeps the layout independent of the system font size setting
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            // Forces the scale back to 1.0 only when it differs, so a user setting of 1.3 no
            // longer enlarges sp-sized text. Updating only on a mismatch avoids reapplying the
            // configuration on every call.
            if (config != null && config.fontScale != 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        if (v == backButton){
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);
        backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        americanPronView = (TextView)findViewById(R.id.am);
        britishPronView = (TextView)findViewById(R.id.en);
        paraphraseView = (TextView)findViewById(R.id.paraphrase);
        contentView = (TextView)findViewById(R.id.content);
        exampleCnView = (TextView)findViewById(R.id.excn);
        exampleEnView = (TextView)findViewById(R.id.exen);
        loadingDialog = new LoadingDialog(this);
        // If the "name" extra is absent, the title is set to null; a missing "sid" defaults to 0
        // and is sent as is.
        wordName = getIntent().getStringExtra("name");
        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(wordName);
        sendId = getIntent().getIntExtra("sid", 0);
        webView = (WebView)findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // pageUrl is written on this thread and read later on the main thread; the handler message
        // orders the write before any use.
        new Thread(new Runnable() {
            public void run() {
                pageUrl = AppUtils.getPageUrl();
                urlHandler.sendEmptyMessage(200);
            }
        }).start();


        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page load starts a load of pageUrl, then startHide is evaluated
                // in the current page. The view is shown only once the script returns a value.
                view.loadUrl(pageUrl);
                webView.evaluateJavascript("javascript:startHide()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        webView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchWordDetail();
    }

    // Shows the text with the part between <c> and </c> coloured red
    private void setHighlightedText(TextView tv, String text) {
        int h_s = text.indexOf("<c>");
        int h_e = text.indexOf("</c>");
        // If either marker is missing, the text is shown unchanged with the markers left in.
        if (h_s < 0 || h_e < 0){
            tv.setText(text);
        }else {
            String newText = text.replaceAll("<c>","");
            newText = newText.replaceAll("</c>","");
            // Removing "<c>" shifts later characters left by 3. For "a<c>bc</c>d", h_s is 1 and
            // h_e is 6; after removal the text is "abcd", h_e becomes 3, and "bc" at [1,3) is
            // coloured. Only the first pair's range is coloured, though every marker is removed.
            h_e = h_e - 3;
            SpannableStringBuilder style = new SpannableStringBuilder(newText);
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")),h_s,h_e,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(style);
        }
    }
}
