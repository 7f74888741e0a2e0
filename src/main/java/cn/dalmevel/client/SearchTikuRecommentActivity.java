/*
 * Shows related questions for one sent question as swipeable pages, and turns the one the user
 * picks into a recommended question on the server. onCreate starts a worker thread that may fetch
 * and show an attached image, asks the server for the subject and topic id, gets an API token if
 * none is cached, fetches related questions through MainView.zennelixService, renders them with
 * buildPages and then signals showPagesHandler to attach the pager adapter. The done button runs
 * checkContent; its reply in checkHandler either asks for confirmation or goes straight to
 * uploadQuestion, which reloads the full question, posts it, and lets submitHandler close the
 * screen with RESULT_OK. Worker threads reach the UI only by sending what=200 to the Handler
 * fields, which run on the main thread because they are created there.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.dalmevel.client.popup.PopupDialog;
import zennelix.api.Service;
import zennelix.api.model.Ques;

import org.json.JSONObject;

public class SearchTikuRecommentActivity extends FragmentActivity implements AbsListView.OnScrollListener, View.OnClickListener {
    private RelativeLayout viewPanel;
    private TextView infoTitle;
    private ImageView simImage;
    private Button doneButton;
    private RelativeLayout backButton;
    public LoadingDialog loadingDialog=null;
    private ViewPager viewPager = null;
    /**
     * Letters for option positions: index 0 is A and index 25 is Z, so options or numeric answers
     * past index 25 get no letter.
     */
    private String[] optionLabels = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Template text read from assets in onCreate; static, so it can be read without an instance of
     * this activity.
     */
    public static String topicHtml;
    public static String answerHtml;
    private SimplePageAdapter pageAdapter;
    private List<Fragment> fragments = new ArrayList<>();
    private LoadingDialog taskHelper;
    /**
     * Id of the original sent question from the "sid" extra; sent to the subject lookup and again
     * as oldsendid in the upload.
     */
    private String oldSendId ="";
    /**
     * Topic id from the subject lookup; it must be UUID text because it is parsed with
     * UUID.fromString before the related-question query.
     */
    private String topicId ="";
    private Ques currentQues = null;
    /**
     * Related questions in pager order: page i shows quesList.get(i), so the index from
     * viewPager.getCurrentItem() picks the question to check and upload.
     */
    private List<Ques> quesList = new ArrayList<>();
    /**
     * Set from the pager just before each check or upload and only used as the argument of those
     * calls.
     */
    int currentIndex = 0;
    /**
     * Maps the server's subject number, as text, to the subject code passed to the question API;
     * an unlisted key gives null.
     */
    private Map<String, String> subjectCodes = new HashMap<String, String>();
    private String extraText = "";
    private String classId="";
    @Override
    public void onClick(View v) {
        // The page on screen is read at the moment of the press, since swiping does not update
        // currentIndex.
        if (v == doneButton) {
            currentIndex=viewPager.getCurrentItem();
            checkContent(currentIndex);
        } else if (v == backButton) {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tikurecomment);
        subjectCodes.put("10", "math3");
        subjectCodes.put("11", "chinese3");
        subjectCodes.put("12", "english3");
        subjectCodes.put("20", "math");
        subjectCodes.put("21", "physics");
        subjectCodes.put("22", "chemistry");
        subjectCodes.put("23", "bio");
        subjectCodes.put("25", "geography");
        subjectCodes.put("26", "chinese");
        subjectCodes.put("27", "english");
        subjectCodes.put("28", "politics");
        subjectCodes.put("29", "history");
        subjectCodes.put("30", "math2");
        subjectCodes.put("31", "physics2");
        subjectCodes.put("32", "chemistry2");
        subjectCodes.put("33", "bio2");
        subjectCodes.put("35", "geography2");
        subjectCodes.put("36", "chinese2");
        subjectCodes.put("37", "english2");
        subjectCodes.put("38", "politics2");
        subjectCodes.put("39", "history2");
        subjectCodes.put("42", "tech1");
        subjectCodes.put("43", "tech2");

        infoTitle = (TextView) findViewById(R.id.infotitle);
        simImage = (ImageView) findViewById(R.id.sim);
        viewPager = (ViewPager) findViewById(R.id.viewflipper);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Page indexes start at zero, so selecting index 2 of 10 questions shows "3/10".
                infoTitle.setText((arg0 + 1) + "/" + quesList.size());
            }
        });

        // readAsset returns an empty string when an asset cannot be read, so these fields are
        // never null after onCreate.
        topicHtml = readAsset("topic.html");
        answerHtml = readAsset("answer.html");

        oldSendId=getIntent().getStringExtra("sid");
        imagePath=getIntent().getStringExtra("filepath");
        classId=getIntent().getStringExtra("clid");
        // A missing extra becomes an empty string, so the upload's clid value is never null.
        if(classId==null)
        {
            classId="";
        }
        doneButton = (Button) findViewById(R.id.donebutton);
        doneButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        viewPanel=(RelativeLayout)findViewById(R.id.vprel);


        // The dialog stays up until a handler dismisses it; every exit path of the worker thread
        // below sends to one of them.
        loadingDialog.show("载入中");
        // The service is created once, with a random UUID and empty strings, and held in MainView,
        // so a token set on it stays set for later uses of MainView.zennelixService.
        if (MainView.zennelixService == null) {
            MainView.zennelixService = new Service(UUID.randomUUID(), "", "");
        }
        // Network and file work run on this thread, and results reach the UI only through the
        // Handler fields.
        new Thread(new Runnable() {
            public void run() {
                String sub = "";
                String code = "";
                try {
                    // With no image path, the image view is hidden and the image steps are
                    // skipped.
                    if(imagePath!=null&&!imagePath.equals(""))
                    {
                        // Each check resolves imagePath against a base folder and requires the
                        // result to stay inside it, so both must pass; a name such as "../x"
                        // fails, and the thread stops with the failure toast before any file or
                        // network access.
                        if(!isInsideFolder(AppUtils.getRootPath(getApplicationContext())+"/.dalmevel/images",imagePath)
                                ||!isInsideFolder(Environment.getExternalStorageDirectory()+"/.dalmevel/images",imagePath))
                        {
                            failHandler.sendEmptyMessage(200);
                            return;
                        }
                        //先检查本地存不存在图片
                        if(!AppUtils.fileExists(Environment.getExternalStorageDirectory()+"/.dalmevel/images/"+imagePath))
                        {
                            // The file is downloaded only when it is missing from the external
                            // images folder; a failed download ends the thread with the failure
                            // toast.
                            if(!UpdateService.downloadFile("http://cdn.app.example/exdata/"+imagePath,imagePath,AppUtils.getRootPath(getApplicationContext())))
                            {
                                failHandler.sendEmptyMessage(200);
                                return;
                            }
                        }
                        // The image is shown before the subject and question requests, and
                        // imageHandler also dismisses the loading dialog, so the remaining
                        // requests run without it.
                        imageHandler.sendEmptyMessage(200);//显示图片
                    }else{
                        hideImageHandler.sendEmptyMessage(200);
                    }

                    // The subject lookup is keyed by the original sent id; a successful reply
                    // carries the subject number in data and the topic id in tid.
                    JSONObject temp = new JSONObject();
                    temp.put("sendid", oldSendId);
                    String rs = AppUtils.postSync("/if/getsubjectinfo", temp.toString());
                    JSONObject job = new JSONObject(rs);
                    // error is compared as text, so any value other than false ends in the failure
                    // toast, and a missing key throws into the catch below.
                    if (job.getString("error").equals("false")){
                        sub=job.getString("data");
                        topicId=job.getString("tid");
                        // Both values are required: the subject selects the API code and the topic
                        // id is the query key.
                        if(sub.equals("")||topicId.equals(""))
                        {
                            loadingDialog.dismiss();
                            failHandler.sendEmptyMessage(200);//显示失败消息
                            return;
                        }
                        // An unlisted subject number leaves code null, and that null is passed on
                        // to the related-question query.
                        code=subjectCodes.get(sub);
                    }else{
                        loadingDialog.dismiss();
                        failHandler.sendEmptyMessage(200);//显示失败消息
                        return;
                    }
                } catch (Exception e) {
                    // Reached for any exception from the path checks, the download, the request or
                    // JSON parsing, including a reply that is not JSON.
                    loadingDialog.dismiss();
                    failHandler.sendEmptyMessage(200);//显示失败消息
                    return;
                }
                try {
                    // The token is cached in MainView.zennelixToken, so it is requested only while that
                    // field is empty; otherwise the cached value is set on the service again.
                    if(MainView.zennelixToken.equals("")){
                        //获取token,放入全局变量
                        JSONObject temp = new JSONObject();
                        temp.put("sendid", MainView.m_SelfID);
                        String rs = AppUtils.postSync("/if/getsimdataxesex", temp.toString());
                        try
                        {
                            JSONObject job = new JSONObject(rs);
                            if (job.getString("error").equals("false")){
                                MainView.zennelixToken = job.getString("data");
                                // Double quotes are stripped before the token is stored and set,
                                // so a returned "abc" with quotes becomes abc.
                                MainView.zennelixToken=MainView.zennelixToken.replaceAll("\"", "");
                                MainView.zennelixService.SetToken(MainView.zennelixToken);
                            }else{
                                loadingDialog.dismiss();
                                failHandler.sendEmptyMessage(200);//显示失败消息
                                return;
                            }
                        }catch(Exception ex)
                        {
                            loadingDialog.dismiss();
                            failHandler.sendEmptyMessage(200);//显示失败消息
                            return;
                        }

                    }else{
                        MainView.zennelixService.SetToken(MainView.zennelixToken);
                    }

                    //查询相似题
                    List<Ques> questemp=MainView.zennelixService.GetRelativeQueses(code,UUID.fromString(topicId),10);
                    // Results are appended to quesList and turned into fragments on this thread
                    // before showPagesHandler is signalled, so the adapter is built over a filled
                    // list; an empty result shows the failure toast.
                    if(questemp.size()>0){
                        quesList.addAll(questemp);
                        buildPages(quesList);
                        showPagesHandler.sendEmptyMessage(200);
                    }else{
                        failHandler.sendEmptyMessage(200);
                    }

                } catch (Exception e) {
                    // Failures here include a topic id that is not UUID text and any exception
                    // while building pages; all of them show the failure toast.
                    failHandler.sendEmptyMessage(200);
                    e.printStackTrace();
                }
            }
        }).start();

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private String imagePath="";
    //显示图片
    protected Handler imageHandler = new Handler() {
        // The image is loaded by passing its file URI, built from the app directory's
        // .dalmevel/images folder and imagePath, with the image view to ImageLoader.displayImage.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if(msg.what==200)
            {
                simImage.setVisibility(View.VISIBLE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://"+ AppUtils.getRootPath(getApplicationContext())+"/.dalmevel/images/"+imagePath,simImage);
            }
        }
    };
    //隐藏图片
    protected Handler hideImageHandler = new Handler() {
        // Used when no image path was given; it also dismisses the loading dialog.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if(msg.what==200)
            {
                simImage.setVisibility(View.GONE);
            }
        }
    };
    //显示页面
    protected Handler showPagesHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Creates the adapter over the fragments list that buildPages filled on the worker
            // thread, and makes the pager panel visible only now.
            loadingDialog.dismiss();
            if(msg.what==200)
            {
                loadingDialog.dismiss();
                System.out.println("开始显示");
                pageAdapter = new SimplePageAdapter(getSupportFragmentManager(),fragments);
                viewPager.setAdapter(pageAdapter);
                infoTitle.setText((viewPager.getCurrentItem() + 1) + "/" + quesList.size());
                viewPanel.setVisibility(View.VISIBLE);
                System.out.println("结束显示");
            }
        }
    };

    //提示获取题目失败
    protected Handler failHandler = new Handler() {
        // Common end point for failed loads: it dismisses the loading dialog and shows the toast.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if(msg.what==200)
            {
                AppUtils.showToast(SearchTikuRecommentActivity.this, "获取推荐题失败");
            }
        }
    };

    protected Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Receives the reply to checkContent's post as a string in msg.obj; any other message
            // code, or a null body, is ignored.
            if(200 == msg.what){
                String rs = (String)msg.obj;
                if(rs!=null)
                {
                    try
                    {
                        JSONObject job = new JSONObject(rs);
                        if (job.getString("error").equals("false")){
                            // With result 1, the server's msg text is shown in a yes/no popup and
                            // only its done button uploads; any other result uploads at once.
                            int result = job.getInt("result");
                            final String info=job.getString("msg");
                            loadingDialog.dismiss();
                            if(result==1){
                                //确认信息
                                new PopupDialog(SearchTikuRecommentActivity.this,R.layout.popup_gravityyesno,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,getWindow()) {
                                    @Override
                                    protected void initView() {
                                        View v = getContentView();
                                        ((TextView) v.findViewById(R.id.title)).setText(info);
                                        ((TextView) v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dismiss();

                                            }
                                        });

                                        ((TextView)v.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // The page is read again when the user confirms, and
                                                // the question on that page is uploaded.
                                                currentIndex=viewPager.getCurrentItem();
                                                uploadQuestion(currentIndex);
                                                dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onDismissed() {

                                    }
                                }.show(getWindow().getDecorView(), 0, 0);
                            }else{
                                currentIndex=viewPager.getCurrentItem();
                                uploadQuestion(currentIndex);
                            }


                        }else{
                            // A reply whose error is not false shows a load failure and does not
                            // upload.
                            AppUtils.showToast(SearchTikuRecommentActivity.this, "载入失败");
                            loadingDialog.dismiss();
                        }
                    }catch(Exception ex){
                        AppUtils.showToast(SearchTikuRecommentActivity.this, "载入失败");
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };


    /**
     * Posts the chosen question's id together with MainView.m_ChildrenID, and the reply goes to
     * checkHandler. An idx outside quesList is ignored, and any error while building the request
     * is ignored without a message.
     */
    void checkContent(int idx)
    {
        if (idx < 0 || idx >= quesList.size()) {
            return;
        }
        String id=quesList.get(idx).ID.toString();
        try
        {
            JSONObject job=new JSONObject();
            job.put("tid", id);
            job.put("sendid", MainView.m_ChildrenID);
            AppUtils.postJson("/if/chechcontentsubject",job.toString(),checkHandler);
        }catch(Exception ex){
        }
    }
    //上传题目
    void uploadQuestion(int idx) {
        // The subject key is the question's numeric Subject turned into text, so 21 looks up
        // physics in the map filled in onCreate.
        final String id = quesList.get(idx).ID.toString();
        final String code = subjectCodes.get("" + quesList.get(idx).Subject);

        // Dismissed by submitHandler when the reply arrives, or by the catch blocks below.
        loadingDialog.show("载入中");

        new Thread(new Runnable() {
            public void run() {
                try {
                    System.out.println("准备查询"+code);
                    // The payload is not built from the list entry: the full question is fetched
                    // again by subject code and id.
                    currentQues = MainView.zennelixService.GetQues(code, UUID.fromString(id));
                    String options = "";
                    // Only Cate 1 and 3 get lettered options, each on a new line, so option 0 with
                    // text 5 becomes "<br>A:5&nbsp;&nbsp;".
                    if ((currentQues.Cate == 1 || currentQues.Cate == 3) && currentQues.Options != null) {
                        for (int j = 0; j < currentQues.Options.size(); j++) {
                            if (j < optionLabels.length) {
                                options += "<br>";
                                options += optionLabels[j] + ":" + currentQues.Options.get(j)
                                        + "&nbsp;&nbsp;";
                            }
                        }
                    }
                    String content = currentQues.Content + options;
                    String point = "";
                    // Each knowledge point value is followed by a space; with no points the text
                    // stays empty and gets the placeholder below.
                    if (currentQues.Points != null) {
                        for (int j = 0; j < currentQues.Points.size(); j++) {
                            point += currentQues.Points.get(j).Value + " ";
                        }
                    }
                    // A single space, which is what one empty value produces, also counts as
                    // empty; two empty values give two spaces and pass through unchanged.
                    if (point.equals("") || point.equals(" ")) {
                        point = "&nbsp;&nbsp;";
                    }
                    String type = "";
                    if (currentQues.Topics != null) {
                        for (int j = 0; j < currentQues.Topics.size(); j++) {
                            type += currentQues.Topics.get(j).Value + " ";
                        }
                    }
                    if (type.equals("") || type.equals(" ")) {
                        type = "&nbsp;&nbsp;";
                    }
                    System.out.println("测试信息-----" + currentQues.Cate + "---" + currentQues.CateName);
                    String answer = "";
                    if (currentQues.Answers != null) {
                        for (int j = 0; j < currentQues.Answers.size(); j++) {
                            // For Cate 1 and 3, answers are option indexes, so "2" becomes "C ".
                            // Text that is not a number, or an index of 26 or more, is kept as
                            // given; a negative index throws in the array lookup and is also kept
                            // as given through the catch.
                            if (currentQues.Cate == 1 || currentQues.Cate == 3) {
                                try {
                                    System.out.println("测试信息-----" + currentQues.Answers.get(j));
                                    int answii = Integer.parseInt(currentQues.Answers.get(j));
                                    if (answii < optionLabels.length) {
                                        answer += optionLabels[answii] + " ";
                                    } else {
                                        answer += currentQues.Answers.get(j) + " ";
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    answer += currentQues.Answers.get(j) + " ";
                                }
                            } else {
                                answer += currentQues.Answers.get(j) + " ";
                            }
                        }
                    }
                    // The solution method follows the answers on a new line, or stands alone when
                    // there are no answers.
                    if (currentQues.Method != null) {
                        if (!answer.equals("") && !answer.equals(" ")) {
                            answer += "<br>" + currentQues.Method;
                        } else {
                            answer += currentQues.Method;
                        }
                    }
                    if (answer.equals("") || answer.equals(" ")) {
                        answer = "&nbsp;&nbsp;";
                    }
                    // Analyse and Discuss are read without a null check, so a null value throws
                    // into the outer catch.
                    String analyse = currentQues.Analyse;
                    if (analyse.equals("") || analyse.equals(" ")) {
                        analyse = "&nbsp;&nbsp;";
                    }
                    String discuss = currentQues.Discuss;
                    if (discuss.equals("") || discuss.equals(" ")) {
                        discuss = "&nbsp;&nbsp;";
                    }
                    try {
                        // Inner object: the rendered question fields plus its id, degree, category
                        // and subject, with the analysis under the key analyze.
                        JSONObject job = new JSONObject();
                        job.put("content", content);
                        job.put("point", point);
                        job.put("type", type);
                        job.put("answer", answer);
                        job.put("analyze", analyse);
                        job.put("discuss", discuss);
                        job.put("uuid", currentQues.ID.toString());
                        job.put("degree", currentQues.Degree + "");
                        job.put("cate", currentQues.Cate + "");
                        job.put("subject", currentQues.Subject);
                        // Outer request: links the question to the topic, the original sent id,
                        // the chapter and the class, sends the point text again as newknowledge,
                        // and carries the inner object as a JSON string rather than a nested
                        // object.
                        JSONObject job2 = new JSONObject();
                        job2.put("sendid", topicId);
                        job2.put("oldsendid", oldSendId);
                        job2.put("sim", currentQues.ID.toString());
                        job2.put("chid", MainView.m_ChildrenID);
                        job2.put("clid", classId);
                        job2.put("newknowledge", point);
                        job2.put("simtype", "推荐题");
                        job2.put("jsondata", job.toString());
                        AppUtils.postJson("/if/recommentsubject", job2.toString(), submitHandler);
                    } catch (Exception ex) {
                        loadingDialog.dismiss();
                        AppUtils.showToast(SearchTikuRecommentActivity.this, "载入出错,如该问题反复出现请与管理员联系");
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    AppUtils.showToast(SearchTikuRecommentActivity.this, "载入出错,如该问题反复出现请与管理员联系");
                    e.printStackTrace();
                }
            }
        }).start();
    }
    protected Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reply text is not parsed: any non-null body with code 200 counts as success. It
            // shows a dialog that cannot be cancelled, so its done button is the only way on.
            loadingDialog.dismiss();
            if (200 == msg.what) {
                String rs = (String)msg.obj;
                if(rs!=null)
                {
                    try
                    {
                        PopupDialog dialog = new PopupDialog(SearchTikuRecommentActivity.this,R.layout.popup_gravityyes,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,getWindow()) {
                            @Override
                            protected void initView() {
                                View v = getContentView();
                                ((TextView)v.findViewById(R.id.title)).setText("推荐题已生成,请等待同步至本地");
                                ((TextView)v.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                        // Sets UpdateService.syncCounter before returning RESULT_OK
                                        // to the caller and closing the screen.
                                        UpdateService.syncCounter=99999;
                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            protected void onDismissed() {

                            }
                        };
                        dialog.getConfig().outsideTouchable = false;
                        dialog.show(getWindow().getDecorView(), 0, 0);
                    }catch(Exception ex)
                    {
                        AppUtils.showToast(SearchTikuRecommentActivity.this, "载入失败");
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Replaces the fragments list with one page per question, in list order, using the same
     * formatting as uploadQuestion. It runs on the worker thread and finishes before
     * showPagesHandler attaches the adapter.
     */
    public void buildPages(List<Ques> queses) {
        fragments.clear();
        for (int i = 0; i < queses.size(); i++) {
            Ques ques = queses.get(i);
            String options = "";
            // Options must not be null for Cate 1 and 3 questions here; a null throws out to the
            // worker thread's catch, which shows the failure toast.
            if (ques.Cate == 1 || ques.Cate == 3) {
                for (int j = 0; j < ques.Options.size(); j++) {
                    if (j < optionLabels.length) {
                        options += "<br>";
                        options += optionLabels[j] + ":" + ques.Options.get(j) + "&nbsp;&nbsp;";
                    }
                }
            }
            String content = ques.Content + options;
            String point = "";
            if (ques.Points != null) {
                for (int j = 0; j < ques.Points.size(); j++) {
                    point += ques.Points.get(j).Value + " ";
                }
            }
            if (point.equals("") || point.equals(" ")) {
                point = "&nbsp;&nbsp;";
            }
            String type = "";
            if (ques.Topics != null) {
                for (int j = 0; j < ques.Topics.size(); j++) {
                    type += ques.Topics.get(j).Value + " ";
                }
                // The type placeholder is applied only inside the null check, so a question with
                // null Topics gets an empty type string.
                if (type.equals("") || type.equals(" ")) {
                    type = "&nbsp;&nbsp;";
                }
            }
            System.out.println("测试信息-----" + ques.Cate + "---" + ques.CateName);
            String answer = "";
            if (ques.Answers != null) {

                for (int j = 0; j < ques.Answers.size(); j++) {
                    if (ques.Cate == 1 || ques.Cate == 3) {
                        try {
                            System.out.println("测试信息-----" + ques.Answers.get(j));
                            int answii = Integer.parseInt(ques.Answers.get(j));
                            if (answii < optionLabels.length) {
                                answer += optionLabels[answii] + " ";
                            } else {
                                answer += ques.Answers.get(j) + " ";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            answer += ques.Answers.get(j) + " ";
                        }
                    } else {
                        answer += ques.Answers.get(j) + " ";
                    }
                }
            }
            if (ques.Method != null) {
                if (!answer.equals("") && !answer.equals(" ")) {
                    answer += "<br>" + ques.Method;
                } else {
                    answer += ques.Method;
                }
            }
            if (answer.equals("") || answer.equals(" ")) {
                answer = "&nbsp;&nbsp;";
            }
            String analyse = ques.Analyse;
            if (analyse.equals("") || analyse.equals(" ")) {
                analyse = "&nbsp;&nbsp;";
            }
            String discuss = ques.Discuss;
            if (discuss.equals("") || discuss.equals(" ")) {
                discuss = "&nbsp;&nbsp;";
            }

            // Strikethrough tags are removed from the content before it reaches the fragment; the
            // other five strings are passed unchanged, in the order point, type, analyse, answer,
            // discuss.
            SearchContentFragmentRecomment tempfragment = SearchContentFragmentRecomment.newInstance(content.replaceAll("<del>", "").replaceAll("</del>", ""), point, type,
                    analyse, answer, discuss);

            fragments.add(tempfragment);
        }

    }

    /**
     * Both paths are resolved with getCanonicalPath, which removes . and .. parts, then compared
     * with a trailing separator. So for base /s/images, a.png passes, ../a.png resolves to
     * /s/a.png and fails, and a sibling folder such as /s/images2 or the base itself fails. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String name) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads UTF-8 text line by line and adds a newline after every line, so any text that is not
     * empty ends with a newline even if the stream did not.
     */
    private String readStream(InputStream is) throws IOException {
        InputStreamReader isr;
        String result = "";
        String line = "";
        isr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        try {
            while ((line = br.readLine()) != null) {
                result += line;
                result += "\n";
            }
        } finally {
            br.close();
        }
        return result;
    }

    /**
     * A failure is printed and yields the empty string, because the read text is appended only
     * when readStream returns.
     */
    private String readAsset(String sons) {
        String string = "";
        try {
            string += readStream(this.getAssets().open(sons));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Both scroll callbacks are required by AbsListView.OnScrollListener and do nothing here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
