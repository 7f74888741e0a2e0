/*
 * Lets a user grade each question of the paper held in SearcToPaperActivity.sharedPaper and send
 * the grades to the server. onCreate builds one SubjectContentFragmentSearch per question for a
 * ViewPager and fills answerStates in parallel, so the pager position is also the index into
 * answerStates and paperQuestions. The three grade buttons write "1" (right), "2" (wrong) or "0"
 * (undone) at the current position. onPageSelected repaints those buttons from the list, and the
 * outline popup draws every state as a numbered grid for jumping between questions. submitAnswers
 * posts the graded entries as JSON, and resultHandler reports the reply and closes the screen on
 * success.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dalmevel.client.model.ImageInfo;
import cn.dalmevel.client.paper.PaperQuestion;
import cn.dalmevel.client.popup.PopupDialog;

/**
 * The activity is its own OnClickListener: every button registered in onCreate is routed to the
 * single onClick below, which tells the buttons apart by reference.
 */
public class SearchPaperEXActivity extends AppCompatActivity implements View.OnClickListener {

    RelativeLayout backButton;
    RelativeLayout mistakeRel,undoneRel,rightRel,extraRel;
    TextView outlineButton;
    TextView nextButton;
    TextView lastButton;
    TextView currentSubject;
    TextView paperName;
    TextView submitButton;
    private SimplePageAdapter pageAdapter;

    /**
     * Grade codes held in answerStates: "1" right, "2" wrong, "0" undone. The same strings appear
     * as literals throughout this class, so changing a code means changing every place it appears.
     */
    private final String RESULT_RIGHT="1";
    private final String RESULT_ERROR="2";
    private final String RESULT_UNDONE="0";


    /**
     * super.onBackPressed() is never called, so the back key only opens this confirmation. The
     * activity finishes only through the done button, and cancel leaves the grades untouched.
     */
    @Override
    public void onBackPressed()
    {
        new PopupDialog(this, R.layout.popup_gravityyesno, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,getWindow()) {

            @Override
            protected void onDismissed() {

            }

            @Override
            protected void initView() {
                View layout = getContentView();
                TextView title = (TextView) layout.findViewById(R.id.title);
                title.setText("是否放弃修改");

                TextView cancleButton = (TextView) layout.findViewById(R.id.cancel);
                cancleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                TextView doneButton = (TextView) layout.findViewById(R.id.done);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchPaperEXActivity.this.finish();
                        dismiss();
                    }
                });
            }
        }.show(getWindow().getDecorView(), 0, 0);
    }

    @Override
    public void onClick(View view) {

        // Each branch compares the clicked view by identity with the fields set in onCreate; a
        // view not listed here is ignored.
        if(view == submitButton)
        {
            // Submission is confirmed first; only the done button calls submitAnswers.
            new PopupDialog(this, R.layout.popup_gravityyesno, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,getWindow()) {

                @Override
                protected void onDismissed() {

                }

                @Override
                protected void initView() {
                    View layout = getContentView();
                    TextView title = (TextView) layout.findViewById(R.id.title);
                    title.setText("提交判题结果");

                    TextView cancleButton = (TextView) layout.findViewById(R.id.cancel);
                    cancleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });

                    TextView doneButton = (TextView) layout.findViewById(R.id.done);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SearchPaperEXActivity.this.submitAnswers();
                            dismiss();
                        }
                    });
                }
            }.show(getWindow().getDecorView(), 0, 0);
        }
        else if(view == mistakeRel)
        {
            // getCurrentItem is the index shared with answerStates, so the grade lands on the
            // question being shown. The three backgrounds match the ones onPageSelected uses for
            // "2", which keeps the buttons consistent when paging back.
            int index = viewPager.getCurrentItem();
            answerStates.set(index,"2");
            mistakeRel.setBackgroundResource(R.drawable.zpapererrorbutton);
            rightRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
        }
        else if(view == rightRel)
        {
            int index = viewPager.getCurrentItem();
            answerStates.set(index,"1");
            mistakeRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
            // Right uses zsetarchive as its highlight and undone uses zsetadd, the same pairs
            // onPageSelected applies.
            rightRel.setBackgroundResource(R.drawable.zsetarchive);
            undoneRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
        }
        else if(view == undoneRel)
        {
            // Marking a question undone keeps it in the list, but submitAnswers skips it when
            // building the request.
            int index = viewPager.getCurrentItem();
            answerStates.set(index,"0");
            mistakeRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneRel.setBackgroundResource(R.drawable.zsetadd);
        }
        else if(view == backButton)
        {
            // Same confirmation as onBackPressed, so the on-screen back button and the system back
            // key behave alike.
            new PopupDialog(this, R.layout.popup_gravityyesno, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,getWindow()) {

                @Override
                protected void onDismissed() {

                }

                @Override
                protected void initView() {
                    View layout = getContentView();
                    TextView title = (TextView) layout.findViewById(R.id.title);
                    title.setText("是否放弃修改");

                    TextView cancleButton = (TextView) layout.findViewById(R.id.cancel);
                    cancleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });

                    TextView doneButton = (TextView) layout.findViewById(R.id.done);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SearchPaperEXActivity.this.finish();
                            dismiss();
                        }
                    });
                }
            }.show(getWindow().getDecorView(), 0, 0);
        }
        else if(view == nextButton)
        {
            // ViewPager clamps out-of-range items, so next on the last question and previous on
            // the first leave the page unchanged.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
        else if(view == lastButton)
        {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        else if(view == outlineButton)
        {
            // The popup is rebuilt on every tap, so its grid always reflects the current
            // answerStates. Its width is 220 dp converted with MainView.scale, while the row
            // heights below use the display density.
            outlinePopup=new PopupDialog(SearchPaperEXActivity.this,R.layout.popup_gravitytika, AppUtils.dpToPx(220f,MainView.scale),ViewGroup.LayoutParams.WRAP_CONTENT,getWindow())
            {
                @Override
                protected void onDismissed() {
                    getContentView();
                }

                @Override
                protected void initView() {
                    View layout=getContentView();
                    LinearLayout layoutCard= (LinearLayout) layout.findViewById(R.id.content);

                    TextView name= (TextView) layout.findViewById(R.id.papername);
                    name.setText(SearcToPaperActivity.sharedPaper.name);

                    //计算行数，每行5题
                    int childNum=answerStates.size()/5;
                    // The row count rounds up. For example, 12 questions give 12/5 = 2 full rows
                    // plus 12%5 = 2 left over, so 3 rows, with the last row holding questions 11
                    // and 12.
                    if(answerStates.size()%5>0)
                    {
                        childNum=childNum+1;
                    }

                    // paperIndex runs across all rows instead of restarting for each row, so row i
                    // holds questions 5i+1 to 5i+5. Each of the five blocks below fills one label
                    // slot and advances the index.
                    int paperIndex=0;
                    for (int i = 0;i<childNum;i++) {
                        // Each row is inflated from onepapertikaline and fixed at 40 dp high
                        // before it is added to the card.
                        View view = LayoutInflater.from(SearchPaperEXActivity.this.getApplicationContext()).inflate(R.layout.onepapertikaline, null);
                        int height = AppUtils.dpToPx(40f, SearchPaperEXActivity.this.getResources().getDisplayMetrics().density);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        view.setLayoutParams(params);
                        layoutCard.addView(view);

                        // The guard leaves the trailing slots of the last row untouched, so they
                        // keep the visibility the row layout gives them.
                        if (paperIndex < answerStates.size()) {
                            final String answerState=answerStates.get(paperIndex);

                            TextView label = (TextView) view.findViewById(R.id.label1);
                            // The expression is evaluated left to right, so the int sum comes
                            // first: index 0 shows "1", not "01".
                            label.setText(paperIndex + 1 + "");

                            // Any state other than "1" or "2", including "0", draws the undone
                            // background.
                            if(answerState.equals("1"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }
                            else if(answerState.equals("2"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }
                            else
                            {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            // The tag stores the 0-based index as an Integer. The click handler
                            // unboxes it to move the pager, then closes the popup through
                            // outlinePopup, which is assigned before the popup is shown and so
                            // before any label can be tapped.
                            label.setTag(paperIndex);
                            paperIndex = paperIndex + 1;

                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView label = (TextView) view;

                                    int index = (int) label.getTag();
                                    viewPager.setCurrentItem(index);
                                    outlinePopup.dismiss();
                                }
                            });
                        }

                        // Slots two to five repeat the first slot's logic with label2 to label5,
                        // so any change to a cell's look or click action has to be made in all
                        // five blocks.
                        if (paperIndex < answerStates.size()) {
                            final String answerState=answerStates.get(paperIndex);
                            TextView label = (TextView) view.findViewById(R.id.label2);
                            label.setText(paperIndex + 1 + "");
                            if(answerState.equals("1"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }
                            else if(answerState.equals("2"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }
                            else
                            {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }
                            label.setVisibility(View.VISIBLE);
                            label.setTag(paperIndex);
                            paperIndex = paperIndex + 1;

                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView label = (TextView) view;

                                    int index = (int) label.getTag();
                                    viewPager.setCurrentItem(index);
                                    outlinePopup.dismiss();
                                }
                            });
                        }

                        if (paperIndex < answerStates.size()) {
                            final String answerState=answerStates.get(paperIndex);
                            TextView label = (TextView) view.findViewById(R.id.label3);
                            label.setText(paperIndex + 1 + "");
                            if(answerState.equals("1"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }
                            else if(answerState.equals("2"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }
                            else
                            {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(paperIndex);
                            paperIndex = paperIndex + 1;

                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView label = (TextView) view;

                                    int index = (int) label.getTag();
                                    viewPager.setCurrentItem(index);
                                    outlinePopup.dismiss();
                                }
                            });
                        }

                        if (paperIndex < answerStates.size()) {
                            final String answerState=answerStates.get(paperIndex);
                            TextView label = (TextView) view.findViewById(R.id.label4);
                            label.setText(paperIndex + 1 + "");
                            if(answerState.equals("1"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }
                            else if(answerState.equals("2"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }
                            else
                            {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            label.setVisibility(View.VISIBLE);
                            label.setTag(paperIndex);
                            paperIndex = paperIndex + 1;

                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView label = (TextView) view;

                                    int index = (int) label.getTag();
                                    viewPager.setCurrentItem(index);
                                    outlinePopup.dismiss();
                                }
                            });
                        }

                        if (paperIndex < answerStates.size()) {
                            final String answerState=answerStates.get(paperIndex);
                            TextView label = (TextView) view.findViewById(R.id.label5);
                            label.setText(paperIndex + 1 + "");
                            if(answerState.equals("1"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaright);
                            }
                            else if(answerState.equals("2"))
                            {
                                label.setBackgroundResource(R.drawable.ztikaerror);
                            }
                            else
                            {
                                label.setBackgroundResource(R.drawable.ztikaundone);
                            }
                            label.setVisibility(View.VISIBLE);
                            label.setTag(paperIndex);
                            paperIndex = paperIndex + 1;

                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView label = (TextView) view;

                                    int index = (int) label.getTag();
                                    viewPager.setCurrentItem(index);
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                    }
                }
            };

            outlinePopup.showAtAnchor(outlineButton,new PopupDialog.PopupParams(384),0,0);
        }
    }

    String paperTag="";
    ArrayList<String> answerStates;
    ArrayList<PaperQuestion> paperQuestions;
    LinearLayout contentLayout;
    ArrayList<ImageInfo> searchHits;
    ArrayList<ClassItem> paperExtras;
    private PopupDialog outlinePopup;//题卡弹窗

    /**
     * fragments, paperQuestions and answerStates are filled together in onCreate and must stay the
     * same length, since a pager position indexes all three.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private ViewPager viewPager = null;

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchpaperex);

        // Created before anything else, because submitAnswers and resultHandler use it directly.
        loadingDialog=new LoadingDialog(SearchPaperEXActivity.this);

        paperName= (TextView) findViewById(R.id.papername);
        // Precondition: SearcToPaperActivity.sharedPaper must be set before this activity starts.
        // This read sits outside the try below, so a null paper does not produce the load-failed
        // toast.
        paperName.setText(SearcToPaperActivity.sharedPaper.name);

        mistakeRel = (RelativeLayout) findViewById(R.id.mistakerel);
        mistakeRel.setClickable(true);
        mistakeRel.setOnClickListener(this);

        undoneRel = (RelativeLayout) findViewById(R.id.undonerel);
        undoneRel.setClickable(true);
        undoneRel.setOnClickListener(this);

        rightRel = (RelativeLayout) findViewById(R.id.rigntrel);
        rightRel.setClickable(true);
        rightRel.setOnClickListener(this);

        outlineButton = (TextView) findViewById(R.id.outlinebutton);
        outlineButton.setOnClickListener(this);

        nextButton = (TextView) findViewById(R.id.nextbutton);
        nextButton.setOnClickListener(this);

        lastButton = (TextView) findViewById(R.id.lastbutton);
        lastButton.setOnClickListener(this);

        currentSubject = (TextView) findViewById(R.id.currentsubject);

        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        submitButton = (TextView) findViewById(R.id.rightbutton);
        submitButton.setOnClickListener(this);


        paperQuestions  =new ArrayList<PaperQuestion>();
        answerStates = new ArrayList<String>();
        searchHits  =new ArrayList<ImageInfo>();
        paperExtras  =new ArrayList<ClassItem>();

        viewPager =(ViewPager) findViewById(R.id.viewflipper);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
               // The counter is 1-based: position 2 of 10 questions shows "3/10".
               currentSubject.setText((position+1) + "/" + paperQuestions.size());

               // The grade buttons are repainted from the stored state, so they show the new
               // question's grade rather than the last one pressed.
               String answerState = answerStates.get(position);

               if (answerState.equals("2")){
                    mistakeRel.setBackgroundResource(R.drawable.zpapererrorbutton);
                    rightRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                } else if (answerState.equals("1")){
                    mistakeRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    rightRel.setBackgroundResource(R.drawable.zsetarchive);
                    undoneRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                } else if (answerState.equals("0")){
                    mistakeRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    rightRel.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneRel.setBackgroundResource(R.drawable.zsetadd);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        // Any exception in this block shows the load-failed toast and finishes the activity.
        try {
            paperQuestions.clear();
            fragments.clear();

            paperQuestions.addAll(SearcToPaperActivity.sharedPaper.questions);

            for(int i=0;i<paperQuestions.size();i++){
				answerStates.add("1");//标记为正确
				PaperQuestion question =paperQuestions.get(i);

                // Each page is built from the question's nodeId and subjectId; the middle argument
                // is 1 for every page.
                SubjectContentFragmentSearch oldfragment = SubjectContentFragmentSearch.newInstance(question.nodeId,1,question.subjectId);
                fragments.add(oldfragment);
            }

			// 没有试题时抛出异常，提示载入失败
			PaperQuestion question =paperQuestions.get(0);

			// onPageSelected does not fire for the initial page when the adapter is set, so the
			// counter for question 1 is written here.
			currentSubject.setText("1" + "/" + paperQuestions.size());
			
			// The adapter is set only after the lists are complete, because the position-based
			// lookups in onPageSelected need answerStates to hold an entry for every page.
			pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(pageAdapter);
        }catch (Exception e)
        {
            AppUtils.showToast(SearchPaperEXActivity.this,"载入失败");
            finish();
        }
    }

    public LoadingDialog loadingDialog=null;

    void submitAnswers(){
        // The dialog stays up until resultHandler receives a 200 message.
        loadingDialog.show("发送中");

        AppUtils.prepareRequest();

        JSONArray jsonArray = new JSONArray();

        // Walks paperQuestions and answerStates by the same index. Each object carries the
        // question's identifiers plus the shared paper's childrenId and id.
        for(int i =0;i<paperQuestions.size();i++)
        {
            PaperQuestion paperQuestion=paperQuestions.get(i);
            String answerResult=answerStates.get(i);

            JSONObject jsonObject = new JSONObject();
            try {
                // If any put throws, the rest of this object is skipped and the question is left
                // out of jsondata, while the loop goes on with the next question.
                jsonObject.put("id", paperQuestion.id);
                jsonObject.put("subjectid", paperQuestion.subjectId);
                jsonObject.put("nodeid", paperQuestion.nodeId);
                jsonObject.put("parentname", paperQuestion.parentName);
                jsonObject.put("childrenid", SearcToPaperActivity.sharedPaper.childrenId);
                jsonObject.put("spaperid", SearcToPaperActivity.sharedPaper.id);
                jsonObject.put("count", paperQuestion.count);

                if (answerResult.equals("2")) {
                    jsonObject.put("result", "2");
                } else if(answerResult.equals("1")){
                    jsonObject.put("result", "1");
                }else{
                    continue;//未做不发送
                }

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The envelope holds the graded list under jsondata, the user from MainView.m_SelfID, and
        // the paper id as sendid. If every question is undone, jsondata is sent as an empty array.
        JSONObject jsonOut = new JSONObject();

        try {
            jsonOut.put("jsondata", jsonArray);
            jsonOut.put("userid", MainView.m_SelfID);
            jsonOut.put("sendid", SearcToPaperActivity.sharedPaper.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The handler passed here is the one that dismisses the loading dialog and reports the
        // outcome.
        AppUtils.postJson("/if/sendsearchpaperclientupdate", jsonOut.toString(), resultHandler);
    }

    /**
     * Created as a field, so it binds to the looper of the thread that constructs the activity,
     * the main thread, and handleMessage runs there.
     */
    protected Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what == 200 is handled; any other value falls through with no toast, and the
            // loading dialog stays shown.
            if (200 == msg.what) {

                loadingDialog.dismiss();

                // msg.obj is read as the response body string; a null body is reported as a
                // failure.
                String retVal = (String)msg.obj;

                if (null != retVal) {
                    try {
                        JSONObject msgObj = new JSONObject(retVal);

                        // The reply must be a JSON object with an error field. getString coerces a
                        // boolean true to "true", so both forms count as failure, while a missing
                        // field or malformed JSON throws into the catch and is also reported as
                        // failure.
                        if(msgObj.getString("error").equals("true")){
                            AppUtils.showToast(SearchPaperEXActivity.this,"发送失败");
                        }else{
                            AppUtils.showToast(SearchPaperEXActivity.this,"发送成功");
                            // Only a success closes the screen; on failure the user stays here
                            // with the grades intact and can submit again.
                            finish();//结束
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppUtils.showToast(SearchPaperEXActivity.this,"发送失败");
                    }
                } else {
                    AppUtils.showToast(SearchPaperEXActivity.this,"发送失败");
                }
            }
        }
    };
}
