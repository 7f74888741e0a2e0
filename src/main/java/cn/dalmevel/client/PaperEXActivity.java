/*
 * Lets the user mark each question of one paper as right, wrong, undone or mastered, attach photos
 * to questions, and send the marks to the server. onCreate posts /if/getpaperclientlist, and
 * paperListHandler fills subjects and then posts /if/getclass. classListHandler then fills
 * paperInfos, gives every question a default state and builds one SubjectContentFragment per
 * question for the ViewPager. This chain must run in that order, because the pages only exist once
 * the second reply arrives. subjects, answerStates and fragments are index-aligned lists, and the
 * current ViewPager page index selects an entry in all three. submitAnswers posts one combined
 * request, and submitHandler opens PaperDoneActivity with the results joined by underscores.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.dalmevel.client.paper.PaperQuestion;
import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.model.ImageInfo;
import cn.dalmevel.client.popup.PopupDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener handles every button on the screen; onClick tells them apart by comparing the
 * clicked view against each field.
 */
public class PaperEXActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The three state codes stored in answerStates. A mastered question also stores rightCode, and
     * only its presence in masterSubjectIds tells it apart from a plain right answer.
     */
    final private String rightCode = "1";
    final private String errorCode = "2";
    final private String undoneCode = "0";
    /**
     * Shown when the load chain or a submit starts, and hidden by the handler that ends that
     * chain.
     */
    public LoadingDialog loadingDialog = null;

    TextView paperNameText;
    TextView currentSubjectText;
    TextView shotButton;
    TextView outlineButton;
    TextView nextButton;
    TextView lastButton;
    TextView submitButton;

    RelativeLayout backButton;
    LinearLayout contentLayout;
    RelativeLayout mistakeButton, rightButton, undoneButton, masterButton;

    /**
     * Set by the shot button just before the camera screen opens, and read back in
     * onActivityResult to tie the new photo to the question that was on screen.
     */
    String photoSubjectId = "";

    /**
     * subjects gives the page order. answerStates and fragments must keep the same length and
     * order, because page index i reads entry i from each.
     */
    ArrayList<PaperQuestion> subjects;
    /**
     * Photos build up for the whole time the screen is open and are only sent when the user
     * submits; nothing removes them.
     */
    ArrayList<ImageInfo> photoItems;
    private List<Fragment> fragments = new ArrayList<>();
    ArrayList<String> answerStates;
    /**
     * The add in the master branch checks for the ID first, so each ID appears at most once. Every
     * other state button removes the ID again.
     */
    ArrayList<String> masterSubjectIds = new ArrayList<String>();   // 标记掌握的题目ID

    /**
     * Static and replaced with a fresh list in every onCreate, then filled from the /if/getclass
     * reply.
     */
    public static ArrayList<ClassItem> paperInfos;


    /**
     * Set once per submit and used for every timestamp in the payload, then passed to
     * PaperDoneActivity as "time".
     */
    String submitTime = "";
    private ViewPager viewPager = null;
    private SimplePageAdapter pageAdapter;
    /**
     * Loaded from the "dalmevel" preferences key "dalmevel_papershow" in onCreate, defaulting to true
     * when the key is absent. This class only writes it.
     */
    public static boolean paperShow = true;


    /**
     * Handles the reply to the shot button, which starts PhotoActivity with request code 2. On
     * RESULT_OK it reads the image from a fixed temp path under the app data directory, records
     * its metadata in photoItems and stores the bytes under a new image ID.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 2) {  // 拍照
            if(resultCode == RESULT_OK){

                byte[] imageBuffer = AppUtils.readFileBytes( AppUtils.getRootPath( getApplicationContext() ) + "/.dalmevel/images/tmp.jpg" );
                // If the temp file cannot be read, no photo is recorded and nothing is saved.
                if(imageBuffer == null) return;

                // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
                // returns no bitmap, so the full image is never held in memory. If decoding fails,
                // both are -1 and are stored as "-1".
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);

                ImageInfo newImage = new ImageInfo();
                // The hyphen-free UUID (32 hex characters) is used both as imageId and as
                // fileName. answerId is a separate UUID that keeps its hyphens (36 characters), so
                // the two IDs never match.
                String newUUID = UUID.randomUUID().toString().replaceAll("-", "");
                newImage.answerId = UUID.randomUUID().toString();
                newImage.createTime = AppUtils.getCurrentTime();
                newImage.modifyTime = newImage.createTime;
                newImage.height = options.outHeight + "";
                newImage.imageId = newUUID;
                newImage.fileName = newUUID;
                newImage.photoType = "3";
                newImage.modifyTime = "";
                newImage.width = options.outWidth + "";
                // Links the photo to the question that was showing when the camera opened.
                newImage.subjectId = photoSubjectId;
                newImage.remark = "";

                photoItems.add(newImage);

                // Saved under imageId, the same value that submitAnswers later sends as
                // "imagepath" and queues with DBTool.InsertUpLoad.
                UpdateService.saveImage(imageBuffer, newImage.imageId, AppUtils.getRootPath( getApplicationContext() ));
            }
        }
    }

    /**
     * super is not called, so back never closes the screen directly. A yes/no popup appears, and
     * only its done button finishes the activity; cancel just closes the popup.
     */
    @Override
    public void onBackPressed(){

        PopupDialog popup = new PopupDialog( this, R.layout.popup_gravityyesno, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()){

            @Override
            protected void onDismissed(){

            }

            @Override
            protected void initView(){

                View popupview = getContentView();

                TextView titleview = (TextView) popupview.findViewById(R.id.title);
                titleview.setText("是否放弃修改");

                TextView cancelview = (TextView) popupview.findViewById(R.id.cancel);
                cancelview.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                TextView doneview = (TextView) popupview.findViewById(R.id.done);
                doneview.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // finish() only schedules the activity to close and returns at once, so
                        // dismiss still runs after it.
                        finish();
                        dismiss();
                    }
                });
            }
        };
        popup.show( getWindow().getDecorView(), 0, 0);

    }

    @Override
    public void onClick(View v) {
        if ((v == mistakeButton || v == rightButton || v == undoneButton || v == masterButton || v == shotButton) && answerStates.isEmpty()) return;
        // Submitting needs a confirm in the popup; only its done button calls submitAnswers.
        if (v == submitButton){

            PopupDialog popup = new PopupDialog( this, R.layout.popup_gravityyesno, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()){

                @Override
                protected void onDismissed() {

                }

                @Override
                protected void initView() {

                    View popupview = getContentView();

                    TextView titleview = (TextView) popupview.findViewById(R.id.title);
                    titleview.setText("提交判题结果");

                    TextView cancelview = (TextView) popupview.findViewById(R.id.cancel);
                    cancelview.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    TextView doneview = (TextView) popupview.findViewById(R.id.done);
                    doneview.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            submitAnswers();

                            dismiss();
                        }
                    });
                }
            };
            popup.show( getWindow().getDecorView(), 0, 0);

        }else if(v == mistakeButton){

            // Marks the current page as wrong and removes its subject ID from the mastered list,
            // so a question that was mastered before stops being sent in masterdata. The four
            // background calls highlight only the chosen button.
            int index = viewPager.getCurrentItem();
            answerStates.set(index, errorCode);
            PaperQuestion question = subjects.get(index);
            String subjectId = question.subjectId;
            while(masterSubjectIds.contains(subjectId)){
                masterSubjectIds.remove(subjectId);
            }

            mistakeButton.setBackgroundResource(R.drawable.zpapererrorbutton);
            rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);

        }else if(v == rightButton){

            // Same removal as the wrong button. Right and mastered both store rightCode, so this
            // is the only step that makes the question plain right again.
            int index = viewPager.getCurrentItem();
            answerStates.set(index, rightCode);
            PaperQuestion question = subjects.get(index);
            String subjectId = question.subjectId;
            while(masterSubjectIds.contains(subjectId)){
                masterSubjectIds.remove(subjectId);
            }

            mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightButton.setBackgroundResource(R.drawable.zsetarchive);
            undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);

        }else if(v == undoneButton){

            // Undone questions are left out of jsondata at submit and are reported as "0" to
            // PaperDoneActivity.
            int index = viewPager.getCurrentItem();
            answerStates.set(index, undoneCode);
            PaperQuestion question = subjects.get(index);
            String subjectId = question.subjectId;
            while(masterSubjectIds.contains(subjectId)){
                masterSubjectIds.remove(subjectId);
            }

            mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneButton.setBackgroundResource(R.drawable.zsetadd);
            masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);

        }else if(v == masterButton){

            // Stores rightCode as well, and the subject ID is added to masterSubjectIds, which is
            // what onPageSelected checks to restore the master highlight.
            int index = viewPager.getCurrentItem();
            answerStates.set(index, rightCode);
            PaperQuestion question = subjects.get(index);
            String subjectId = question.subjectId;
            if( !masterSubjectIds.contains(subjectId) ){
                masterSubjectIds.add(subjectId);
            }

            mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterButton.setBackgroundResource(R.drawable.zpapererrorbutton);

        }else if(v == shotButton) {

            // photoSubjectId must be set before the camera opens because onActivityResult has no
            // other way to know the question. Request code 2 is the value onActivityResult checks.
            int index = viewPager.getCurrentItem();
            Intent i = new Intent(PaperEXActivity.this, PhotoActivity.class);
            i.putExtra("edit", "-1");
            i.putExtra("fit", 0);
            i.putExtra("subject", 2);
            i.putExtra("showadd", false);
            PaperQuestion question = subjects.get(index);
            photoSubjectId = question.subjectId;
            startActivityForResult(i, 2);

        }else if(v == backButton) {

            // Same discard confirm as onBackPressed.
            PopupDialog popup = new PopupDialog( this, R.layout.popup_gravityyesno, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()){

                @Override
                protected void onDismissed() {

                }

                @Override
                protected void initView() {

                    View popupview = getContentView();

                    TextView titleview = (TextView) popupview.findViewById(R.id.title);
                    titleview.setText("是否放弃修改");

                    TextView cancelview = (TextView) popupview.findViewById(R.id.cancel);
                    cancelview.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dismiss();

                        }
                    });

                    TextView doneview = (TextView) popupview.findViewById(R.id.done);
                    doneview.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                            dismiss();
                        }
                    });
                }
            };
            popup.show( getWindow().getDecorView(), 0, 0);

        }
        else if(v == nextButton){

            // ViewPager clamps the index to the valid page range, so next on the last page and
            // previous on the first page leave the page unchanged.
            viewPager.setCurrentItem( viewPager.getCurrentItem() + 1 );

        }else if(v == lastButton) {

            viewPager.setCurrentItem( viewPager.getCurrentItem() - 1 );

        }else if(v == outlineButton){

            // Builds an answer-sheet popup with five numbered labels per row, colored by each
            // question's state. Tapping a label jumps to that page. The popup is kept in tikaPopup
            // so the label listeners can close it.
            tikaPopup = new PopupDialog( this, R.layout.popup_gravitytika, AppUtils.dpToPx(220.0F, MainView.scale), LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()){

                @Override
                protected void onDismissed() {
                    getContentView();
                }

                @Override
                protected void initView() {

                    View popupview = getContentView();

                    LinearLayout layout = (LinearLayout) popupview.findViewById(R.id.content);

                    TextView papernametext = (TextView) popupview.findViewById(R.id.papername);
                    papernametext.setText(PaperListActivity.g_Paper.m_Name);

                    // The row count is the ceiling of size / 5. For example, 12 questions give
                    // 12/5 = 2 with remainder 2, so 3 rows. The third row fills label1 and label2
                    // with questions 11 and 12, and label3 to label5 are left as inflated.
                    int rows = answerStates.size() / 5;
                    if( (answerStates.size() % 5) > 0 ) rows ++;

                    float density = getResources().getDisplayMetrics().density;
                    int itemheight = AppUtils.dpToPx(40.0F, density);
                    // k runs on across rows rather than restarting at 0, so row r, column c shows
                    // question 5r + c + 1.
                    int k = 0;
                    for( int i=0 ; i<rows ; i++){

                        View vv = LayoutInflater.from(getApplicationContext()).inflate(R.layout.onepapertikaline, null);
                        vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemheight));
                        layout.addView(vv);

                        // Each of the five blocks shows the 1-based number as text and stores the
                        // 0-based k as the tag, which the click listener turns back into a page
                        // index.
                        if(k < answerStates.size()){

                            String answer = answerStates.get(k);

                            TextView label = (TextView) vv.findViewById(R.id.label1);
                            label.setText("" + (k + 1));

                            // Mastered questions show the right color because they store
                            // rightCode. Any value other than rightCode or errorCode shows as
                            // undone.
                            if(answer.equals(rightCode)){
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }else if(answer.equals(errorCode)){
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }else {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(k);
                            label.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {

                                    TextView label = (TextView)v;
                                    // setTag boxed k as an Integer, so the cast unboxes it
                                    // straight to the page index.
                                    int selectindex = (int) label.getTag();

                                    viewPager.setCurrentItem( selectindex );
                                    tikaPopup.dismiss();
                                }

                            });

                            k++;
                        }

                        // Second column of the row, the same steps as the first with k moved on by
                        // one.
                        if(k < answerStates.size()){

                            String answer = answerStates.get(k);

                            TextView label = (TextView) vv.findViewById(R.id.label2);
                            label.setText(""+(k+1));

                            if(answer.equals(rightCode)){
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }else if(answer.equals(errorCode)){
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }else {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(k);
                            label.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    TextView label = (TextView)v;
                                    int selectindex = (int) label.getTag();

                                    viewPager.setCurrentItem( selectindex );
                                    tikaPopup.dismiss();
                                }

                            });

                            k++;
                        }


                        // Third column of the row, the same steps again.
                        if(k < answerStates.size()){

                            String answer = answerStates.get(k);

                            TextView label = (TextView) vv.findViewById(R.id.label3);
                            label.setText(""+(k+1));

                            if(answer.equals(rightCode)){
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }else if(answer.equals(errorCode)){
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }else {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(k);
                            label.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    TextView label = (TextView)v;
                                    int selectindex = (int) label.getTag();

                                    viewPager.setCurrentItem( selectindex );
                                    tikaPopup.dismiss();
                                }

                            });

                            k++;
                        }


                        // Fourth column of the row.
                        if(k < answerStates.size()){

                            String answer = answerStates.get(k);

                            TextView label = (TextView) vv.findViewById(R.id.label4);
                            label.setText(""+(k+1));

                            if(answer.equals(rightCode)){
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }else if(answer.equals(errorCode)){
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }else {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(k);
                            label.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    TextView label = (TextView)v;
                                    int selectindex = (int) label.getTag();

                                    viewPager.setCurrentItem( selectindex );
                                    tikaPopup.dismiss();
                                }

                            });

                            k++;
                        }


                        // Fifth column. After it, k points at the first question of the next row.
                        if(k < answerStates.size()){

                            String answer = answerStates.get(k);

                            TextView label = (TextView) vv.findViewById(R.id.label5);
                            label.setText(""+(k+1));

                            if(answer.equals(rightCode)){
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }else if(answer.equals(errorCode)){
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }else {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(k);
                            label.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    TextView label = (TextView)v;
                                    int selectindex = (int) label.getTag();

                                    viewPager.setCurrentItem( selectindex );
                                    tikaPopup.dismiss();
                                }

                            });

                            k++;
                        }
                    }

                }
            };
            // Anchors the popup at the outline button.
            tikaPopup.showAtAnchor(outlineButton, new PopupDialog.PopupParams(384), 0, 0);

        }
    }

    private PopupDialog tikaPopup;

    /**
     * Wires every button to this listener, resets the shared lists, installs the page listener,
     * and starts the first request of the load chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paperex);

        loadingDialog = new LoadingDialog(this);

        paperNameText = (TextView) findViewById(R.id.papername);
        paperNameText.setText(PaperListActivity.g_Paper.m_Name);

        mistakeButton = (RelativeLayout) findViewById(R.id.mistakerel);
        mistakeButton.setClickable(true);
        mistakeButton.setOnClickListener(this);

        undoneButton = (RelativeLayout) findViewById(R.id.undonerel);
        undoneButton.setClickable(true);
        undoneButton.setOnClickListener(this);

        rightButton = (RelativeLayout) findViewById(R.id.rigntrel);
        rightButton.setClickable(true);
        rightButton.setOnClickListener(this);

        masterButton = (RelativeLayout) findViewById(R.id.masterrel);
        masterButton.setClickable(true);
        masterButton.setOnClickListener(this);

        shotButton = (TextView) findViewById(R.id.shotbutton);
        shotButton.setClickable(true);
        shotButton.setOnClickListener(this);

        outlineButton = (TextView) findViewById(R.id.outlinebutton);
        outlineButton.setOnClickListener(this);


        nextButton = (TextView) findViewById(R.id.nextbutton);
        nextButton.setOnClickListener(this);

        lastButton = (TextView) findViewById(R.id.lastbutton);
        lastButton.setOnClickListener(this);

        currentSubjectText = (TextView) findViewById(R.id.currentsubject);

        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        submitButton = (TextView) findViewById(R.id.rightbutton);
        submitButton.setOnClickListener(this);

        // Fresh lists on each create. The page listener and the handlers assume these are
        // non-null.
        subjects = new ArrayList<PaperQuestion>();
        answerStates = new ArrayList<String>();
        photoItems = new ArrayList<ImageInfo>();
        paperInfos = new ArrayList<ClassItem>();
        // The only read of these preferences in this class; the value is kept in the static field.
        paperShow = getSharedPreferences("dalmevel", MODE_PRIVATE).getBoolean("dalmevel_papershow", true);

        viewPager = (ViewPager) findViewById(R.id.viewflipper);
        // When the user lands on a page, the counter and the highlighted state button are rebuilt
        // from answerStates, so marks survive paging back and forth.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {

                // Shown 1-based; for example, page index 0 of 12 reads "1/12".
                currentSubjectText.setText( (arg0 + 1) + "/" + subjects.size() );

                // classListHandler adds one state per question before it sets the adapter, so
                // every page index has a state here.
                String state = answerStates.get(arg0);

                if(state.equals(errorCode)){
                    mistakeButton.setBackgroundResource(R.drawable.zpapererrorbutton);
                    rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                }else if(state.equals(rightCode)){
                    PaperQuestion question = subjects.get(arg0);
                    String subjectId = question.subjectId;
                    // Tells the master highlight apart from the plain right highlight, since both
                    // store rightCode.
                    if(masterSubjectIds.contains(subjectId)){
                        mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        masterButton.setBackgroundResource(R.drawable.zpapererrorbutton);
                    }else {
                        mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        rightButton.setBackgroundResource(R.drawable.zsetarchive);
                        undoneButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    }

                }else if(state.equals(undoneCode)){
                    mistakeButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    rightButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneButton.setBackgroundResource(R.drawable.zsetadd);
                    masterButton.setBackgroundResource(R.drawable.zpaperunclickbutton);
                }
            }
        });


        // The loading dialog stays up across both requests. classListHandler hides it, or
        // paperListHandler hides it if the first reply cannot be parsed.
        loadingDialog.show("载入中");
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MainView.m_SelfID);
            // The paper's paperId is sent as "sendid"; the later /if/getclass request sends
            // classId instead.
            json.put("sendid", PaperListActivity.g_Paper.m_Id);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        AppUtils.postJson("/if/getpaperclientlist", json.toString(), paperListHandler);

        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

    }

    /**
     * Handles the question-list reply. Only msg.what 200 is acted on, with msg.obj read as the
     * response text. A null body hides the loading dialog and shows a send-failure toast.
     */
    protected Handler paperListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 200:

                    String result = (String) msg.obj;

                    if(result != null){

                        try {

                            JSONObject response = new JSONObject(result);

                            boolean havenet = true;
                            // getString throws if "error" is missing, and the outer catch then
                            // hides loading and shows the load-failure toast without making the
                            // second request.
                            String state = response.getString("error");

                            // An "error" of "true" shows a toast, but the /if/getclass request
                            // below still runs, with subjects left unchanged.
                            if( state.equals("true") ){

                                havenet = false;
                                AppUtils.showToast(PaperEXActivity.this, "载入失败");

                            }

                            if(havenet == true){

                                JSONArray papers = response.getJSONArray("data");

                                // Both lists are cleared so a repeated reply does not append a
                                // second copy of the questions.
                                subjects.clear();
                                fragments.clear();

                                // With configType "1", questions follow the order of the paper's
                                // comma-separated groupIds rather than the server order. For
                                // example, groupIds "s3,s1" with data [s1, s2, s3] gives subjects
                                // [s3, s1]. s2 is dropped, an ID with no match is skipped, and the
                                // break keeps only the first item for a repeated subjectid.
                                if(PaperListActivity.g_Paper.m_Type.equals("1")){  // 按分组ID的顺序排列题目

                                    ArrayList<PaperQuestion> copyList = new ArrayList<PaperQuestion>();

                                    for (int i = 0; i < papers.length(); i++) {

                                        JSONObject jpaper = papers.getJSONObject(i);

                                        PaperQuestion cpaper = new PaperQuestion();

                                        cpaper.id = jpaper.getString("id");
                                        cpaper.subjectId = jpaper.getString("subjectid");
                                        cpaper.count = jpaper.getInt("count");
                                        cpaper.sim = jpaper.getString("sim");

                                        // "recomment" is optional; any failure reading it leaves
                                        // 0, which submitAnswers treats as not recommended.
                                        try {
                                            cpaper.recommend = jpaper.getInt("recomment");
                                        }catch ( Exception e ){ // 接口返回结果里没有这个字段的情况
                                            cpaper.recommend = 0;
                                        }
                                        System.out.println( "id--" + cpaper.id + "subjectid" + cpaper.subjectId );
                                        copyList.add( cpaper );
                                    }

                                    String[] groupAllIds = PaperListActivity.g_Paper.m_SubjectIds.split(",");
                                    String groupId = "";
                                    for( int ii=0 ; ii<groupAllIds.length ; ii++ ){
                                        groupId = groupAllIds[ii];
                                        for( int jj=0 ; jj<copyList.size() ; jj++ ){
                                            PaperQuestion temp = copyList.get(jj);
                                            if( temp.subjectId.equals(groupId) ){
                                                subjects.add( temp );
                                                break;
                                            }
                                        }
                                    }

                                }else {

                                    // Any other configType keeps the server order and every item.
                                    for (int i = 0; i < papers.length(); i++) {

                                        JSONObject jpaper = papers.getJSONObject(i);

                                        PaperQuestion cpaper = new PaperQuestion();

                                        cpaper.id = jpaper.getString("id");
                                        cpaper.subjectId = jpaper.getString("subjectid");
                                        cpaper.count = jpaper.getInt("count");
                                        cpaper.sim = jpaper.getString("sim");

                                        try {
                                            cpaper.recommend = jpaper.getInt("recomment");
                                        } catch (Exception e) { // 接口返回结果里没有这个字段的情况
                                            cpaper.recommend = 0;
                                        }
                                        System.out.println( "id--" + cpaper.id + "subjectid" + cpaper.subjectId );
                                        subjects.add(cpaper);
                                    }
                                }

                            }

                            // Chained here inside the try, so it only runs after the first reply
                            // parsed without an exception.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("userid", MainView.m_SelfID);
                                json.put("sendid", PaperListActivity.g_Paper.m_ClassId);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            AppUtils.postJson("/if/getclass", json.toString(), classListHandler);

                        } catch (Exception e) {
                            // Any JSON error in the first reply ends the chain: loading is hidden
                            // and no pages are built.
                            loadingDialog.dismiss();

                            e.printStackTrace();
                            AppUtils.showToast(PaperEXActivity.this, "载入失败");
                        }

                    }else {

                        loadingDialog.dismiss();

                        AppUtils.showToast(PaperEXActivity.this, "发送失败");

                    }

                    break;
            }
        }
    };

    /**
     * Handles the class-list reply and finishes loading. Loading is hidden first, so it goes away
     * whether or not this reply parses.
     */
    private Handler classListHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 200:

                    loadingDialog.dismiss();

                    String result = (String) msg.obj;

                    if(result != null){

                        try {

                            JSONObject response = new JSONObject(result);

                            boolean havenet = true;
                            String state = response.getString("error");

                            if( state.equals("true") ){

                                havenet = false;
                            }

                            // With "error" set to "true", neither paperInfos nor the pages are
                            // built, so the pager stays empty.
                            if(havenet == true){

                                JSONArray papers = response.getJSONArray("data");

                                paperInfos.clear();
                                for (int i = 0; i < papers.length(); i++) {
                                    JSONObject jpaper = papers.getJSONObject(i);

                                    ClassItem cpaper = new ClassItem();
                                    cpaper.id = jpaper.getString("id");
                                    cpaper.name = jpaper.getString("title");
                                    cpaper.course = jpaper.getString("course");
                                    cpaper.image = jpaper.getString("image");
                                    cpaper.childrenId = jpaper.getString("childrenid");
                                    // Numeric fields are turned into strings, so 1 becomes "1".
                                    cpaper.sendNotice = "" + jpaper.getInt("sendnotice");
                                    cpaper.archive = "" + jpaper.getInt("archive");

                                    paperInfos.add(cpaper);
                                }

                                // Every question starts as right, so an untouched question is
                                // submitted with result "1". Each fragment gets the question's
                                // subjectId, recomment and sim.
                                for( int i=0 ; i<subjects.size() ; i++ ){

                                    answerStates.add("1");  // 默认是 对

                                    PaperQuestion question = subjects.get(i);
                                    SubjectContentFragment fragment = SubjectContentFragment.newInstance( question.subjectId, question.recommend, question.sim );
                                    fragments.add( fragment );
                                }

                                // Sets the counter for the first page here because onPageSelected
                                // is not relied on when the adapter is first set.
                                currentSubjectText.setText("1/" + subjects.size());
                                pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
                                viewPager.setAdapter( pageAdapter );

                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                            AppUtils.showToast(PaperEXActivity.this, "载入失败");

                        }
                    }


                    break;

            }
        }

    };


    /**
     * Builds and posts one request with three arrays. subjectdata holds two records per photo,
     * masterdata holds the mastered subject IDs, and jsondata holds one record per question marked
     * right or wrong.
     */
    void submitAnswers(){

        loadingDialog.show("发送中");

        ArrayList<JSONObject> subjectjs = new ArrayList<JSONObject>();
        submitTime = AppUtils.getCurrentTime();

        // For each photo, the upload call and the record building sit in separate try blocks, so a
        // failed upload call does not stop its two records from being added.
        for (int i = 0; i < photoItems.size(); i++) {

            ImageInfo photo = photoItems.get(i);
            TopicData subject1 = new TopicData();
            subject1.m_Title = "";
            subject1.m_Content = "";
            subject1.m_UpdatedAt = submitTime;
            subject1.m_TopicType = "3";
            subject1.m_Sid = photo.subjectId;
            subject1.m_Answerid = photo.answerId;

            try {
                // This attachment object is queued by DBTool.InsertUpLoad together with the imageId; its
                // width and height are sent as empty strings.
                JSONObject subjectatt = new JSONObject();
                subjectatt.put("id", photo.imageId);
                subjectatt.put("answerid", photo.answerId);
                subjectatt.put("type", "2");
                subjectatt.put("md5", "");
                subjectatt.put("updatedAt", submitTime);
                subjectatt.put("width", "");
                subjectatt.put("height", "");

                DBTool.InsertUpLoad(subjectatt, "444", photo.imageId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The answer record's id is the photo's answerId, and the attachment record carries
            // the same value as "answerid", which links the two. Both use submitTime as their
            // created and updated time.
            try {
                JSONObject subjectanswer = new JSONObject();
                subjectanswer.put("id", subject1.m_Answerid);
                subjectanswer.put("title", "");
                subjectanswer.put("content", "");
                subjectanswer.put("subjectid", subject1.m_Sid);
                subjectanswer.put("newupdatedAt", submitTime);
                subjectanswer.put("newcreatedAt", submitTime);
                subjectanswer.put("type", "2");
                subjectanswer.put("userid", MainView.m_SelfID);
                subjectanswer.put("ClientDealType", UpdateService.updatePaperExMainsubject);

                subjectjs.add(subjectanswer);

                JSONObject subjectatt = new JSONObject();
                subjectatt.put("id", photo.imageId);
                subjectatt.put("answerid", photo.answerId);
                subjectatt.put("type", "2");
                subjectatt.put("md5", "");
                subjectatt.put("newupdatedAt", submitTime);
                subjectatt.put("newcreatedAt", submitTime);
                subjectatt.put("width", photo.width);
                subjectatt.put("height", photo.height);
                subjectatt.put("srcwidth", photo.width);
                subjectatt.put("srcheight", photo.height);
                // imagepath is the imageId under which onActivityResult saved the bytes.
                subjectatt.put("imagepath", photo.imageId);
                subjectatt.put("userid", MainView.m_SelfID);
                subjectatt.put("dealtype", "2");
                subjectatt.put("cdone", "1");
                subjectatt.put("ClientDealType", UpdateService.updatePaperExAttachmentList);

                subjectjs.add(subjectatt);

            } catch (Exception e) {

            }

        }

        JSONArray jsonData = new JSONArray();


        // Undone questions add nothing to jsondata. For example, states ["1","0","2"] give two
        // entries, with results "1" and "2".
        for (int i = 0; i < subjects.size(); i++) {

            PaperQuestion question = subjects.get(i);
            String answer = answerStates.get(i);

            JSONObject json = new JSONObject();

            try {

                // Only recommended questions carry "recomment" and "sim"; others omit both keys.
                if(question.recommend == 1){    // 推荐的
                    json.put("recomment", 1);
                    json.put("sim", question.sim);
                }

                json.put("id", question.id);
                json.put("subjectid", question.subjectId);
                json.put("paperid", PaperListActivity.g_Paper.m_Id);
                json.put("count", question.count);

                if(answer.equals(errorCode)){

                    json.put("result", "2");

                    // The "auto" flag is added whenever the paper's autoMode is anything but "0".
                    if( !PaperListActivity.g_Paper.m_Auto.equals("0") ){
                        json.put("auto", "1");
                    }

                    jsonData.put(json);

                }else if(answer.equals(rightCode)){

                    json.put("result", "1");

                    if( !PaperListActivity.g_Paper.m_Auto.equals("0") ){
                        json.put("auto", "1");
                    }

                    jsonData.put(json);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The collected photo records are copied into a JSON array in the order they were added:
        // answer record, then attachment record, for each photo.
        JSONArray subjectsarray = new JSONArray();
        for(int i=0 ; i<subjectjs.size() ; i++){
            subjectsarray.put( subjectjs.get(i) );
        }

        JSONObject json = new JSONObject();

        JSONArray masterarray = new JSONArray();
        for( int i=0 ; i<masterSubjectIds.size() ; i++ ){
            masterarray.put( masterSubjectIds.get(i) );
        }

        try {
            json.put("subjectdata", subjectsarray);
            json.put("masterdata", masterarray);
            json.put("jsondata", jsonData);
            json.put("userid", MainView.m_SelfID);
            json.put("sendid", PaperListActivity.g_Paper.m_Id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Hand off to submitHandler; the loading dialog stays up until that reply arrives.
        AppUtils.postJson("/if/sendpaperclientupdateexmaster", json.toString(), submitHandler);
    }

    /**
     * Handles the submit reply. On success it encodes each question's state and subject ID and
     * opens PaperDoneActivity. On a failure flag, a parse error or a null body it only shows a
     * toast and stays on this screen.
     */
    protected Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case 200:

                    loadingDialog.dismiss();

                    String result = (String) msg.obj;

                    if(result != null){

                        try {

                            JSONObject response = new JSONObject(result);

                            boolean havenet = true;
                            String state = response.getString("error");

                            if( state.equals("true") ){

                                havenet = false;

                                AppUtils.showToast(PaperEXActivity.this, "发送失败");

                            }

                            if(havenet == true){

                                AppUtils.showToast(PaperEXActivity.this, "发送成功");

                                String name = "";   // 拼接的结果
                                String data = "";   // 拼接的试题ID

                                for (int i = 0; i < subjects.size(); i++) {

                                    PaperQuestion question = subjects.get(i);
                                    String answer = answerStates.get(i);

                                    String result12 = "";



                                    // These output codes swap right and wrong relative to
                                    // answerStates: wrong becomes "1", right becomes "2", and
                                    // anything else becomes "0".
                                    if(answer.equals(errorCode)){   // 2是错的

                                        result12 = "1";

                                    }else if(answer.equals(rightCode)){ // 1是对的

                                        result12 = "2";
                                    }else {

                                        result12 = "0";
                                    }

                                    // The first item starts the strings and later ones are joined
                                    // with "_". For example, states ["1","2","0"] for subjects a,
                                    // b and c give result "2_1_0" and subject "a_b_c".
                                    if(name == ""){

                                        name = result12;
                                        data = question.subjectId;

                                    }else {

                                        name = name + "_" + result12;
                                        data = data + "_" + question.subjectId;
                                    }
                                }

                                Intent i = new Intent(PaperEXActivity.this, PaperDoneActivity.class);
                                i.putExtra("result", name);
                                i.putExtra("subject", data);
                                i.putExtra("name", PaperListActivity.g_Paper.m_Name);
                                i.putExtra("time", submitTime);
                                i.putExtra("donepaper",true);
                                // This activity finishes after starting the done screen, so
                                // pressing back from there does not return to the marking screen.
                                startActivity(i);

                                finish();



                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            AppUtils.showToast(PaperEXActivity.this, "发送失败");

                        }

                    }else {

                        AppUtils.showToast(PaperEXActivity.this, "发送失败");

                    }
                    break;

            }
        };
    };
}
