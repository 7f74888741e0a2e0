/*
 * Lets a user step through the words of a textbook word paper, mark each one right, wrong, undone
 * or mastered, and send the marks to the server. onCreate posts a load request. loadHandler turns
 * the JSON reply into a list of questions ordered by the paper's subject ids, with one fragment
 * per question shown in a ViewPager. The lists questions, answerStates and fragments are parallel:
 * index i of each, and page i of the pager, refer to the same question, and the click and page
 * handlers read and write answerStates and masteredIds at the current page index. The paper comes
 * from the static TextBookActivity.currentPaper, which must be set before this activity starts,
 * and submitting goes through a confirmation popup to submitAnswers, whose reply reaches
 * submitHandler.
 */
package cn.dalmevel.client.textbook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.ClassItem;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.PhotoActivity;
import cn.dalmevel.client.R;
import cn.dalmevel.client.SimplePageAdapter;
import cn.dalmevel.client.UpdateService;
import cn.dalmevel.client.model.ImageInfo;
import cn.dalmevel.client.paper.PaperQuestion;
import cn.dalmevel.client.popup.PopupDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordPaperEXActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Forces the font scale back to 1.0 so the system font size setting does not change text sizes
     * on this screen. The resources' Configuration is changed in place and pushed back with
     * updateConfiguration only when the scale differs, so later calls do no extra work.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null && config.fontScale != 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * The four state buttons. The click handlers and onPageSelected give one of them a highlighted
     * background for the current page and the plain background to the other three.
     */
    RelativeLayout mistakeLayout;
    RelativeLayout undoneLayout;
    RelativeLayout rightLayout;
    RelativeLayout masterLayout;
    RelativeLayout backButton;
    /**
     * Holds the mastered button; onCreate hides it when the paper type is 3.
     */
    RelativeLayout masterShowLayout;
    TextView shotButton;
    TextView outlineButton;
    TextView nextButton;
    TextView lastButton;
    /**
     * Shows the page as one-based "current/total", set after loading and on every page change.
     */
    TextView pageCounter;
    TextView paperNameView;
    TextView submitButton;
    /**
     * Kept in a field so the number buttons built inside the popup can dismiss it after they jump
     * to a page.
     */
    private PopupDialog outlinePopup;

    // 判题状态：1 正确，2 错误，0 未做
    private final String rightState = "1";
    /**
     * Codes stored in answerStates; a mastered page is stored as the right code "1" with its
     * subject id also in masteredIds.
     */
    private final String wrongState = "2";
    private final String undoneState = "0";
    /**
     * Static, so it outlives this activity; onCreate overwrites it from the dalmevel_papershow
     * preference, which defaults to true.
     */
    public static boolean paperShow = true;

    LinearLayout optionsLayout;
    /**
     * Replaced with a new adapter over fragments each time a load reply succeeds.
     */
    private SimplePageAdapter pageAdapter;
    public LoadingDialog loadingDialog = null;

    /**
     * Metadata for each photo taken on this screen, appended in onActivityResult; a record's
     * subjectId ties it to the question that was current when the camera was opened.
     */
    ArrayList<ImageInfo> photoRecords;
    /**
     * One state code per question, at the same index as questions; every entry starts as "1" when
     * the paper loads.
     */
    ArrayList<String> answerStates;
    ArrayList<PaperQuestion> questions;
    /**
     * Subject id of the page on which the shot button was last pressed; onActivityResult copies it
     * into the new photo record, so it must be set before startActivityForResult.
     */
    String pendingImageId = "";

    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Subject ids marked mastered. Each id is added at most once, and marking the page wrong,
     * right or undone removes it. Because the list is keyed by subject id, pages that share a
     * subject id share this flag. It is sent as masterdata on submit.
     */
    ArrayList<String> masteredIds = new ArrayList<String>();
    /**
     * Static, and replaced with an empty list in every onCreate.
     */
    public static ArrayList<ClassItem> cachedItems;

    /**
     * Set to the current time each time submitAnswers runs.
     */
    String submitTime = "";

    /**
     * Handles only request code 2, the code used when the shot button opens PhotoActivity. On
     * RESULT_OK the captured image is read back from tmp.jpg under the storage root, and a missing
     * file ends the handler without adding a record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                byte[] byteArray = AppUtils.readFileBytes(AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/tmp.jpg");
                if (byteArray == null) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the image header: with inJustDecodeBounds no bitmap is allocated,
                // yet outWidth and outHeight are filled in for the record's size fields.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                ImageInfo imgInfo = new ImageInfo();
                // Uses two separate UUIDs: the dashless imgId names the image and file and is the
                // name handed to the upload, while id is a second, dashed UUID.
                String imgId = UUID.randomUUID().toString().replaceAll("-","");
                imgInfo.answerId = UUID.randomUUID().toString();
                imgInfo.createTime = AppUtils.getCurrentTime();
                imgInfo.modifyTime = imgInfo.createTime;
                imgInfo.height = "" + options.outHeight;
                imgInfo.imageId = imgId;
                imgInfo.fileName = imgId;
                imgInfo.photoType = "3";
                imgInfo.modifyTime = "";
                imgInfo.width = "" + options.outWidth;
                // Links the photo to the question whose page was current when the shot button was
                // pressed.
                imgInfo.subjectId = pendingImageId;
                imgInfo.remark = "";
                photoRecords.add(imgInfo);
                // Passes the raw bytes and the dashless name; the record added above and this
                // upload share that name.
                UpdateService.saveImage(byteArray, imgInfo.imageId, AppUtils.getRootPath(getApplicationContext()));
            }
        }
    }

    /**
     * Its current item is the index used into questions, answerStates and fragments.
     */
    private ViewPager viewPager;

    /**
     * Receives the reply to the load request. A what of 200 marks a finished request, and a null
     * obj is treated as a failed send. An error field equal to "true" shows a load failure. Any
     * parse problem, including a missing key, lands in the catch and shows the same message.
     */
    protected Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String message = (String)msg.obj;
                if (message != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (jsonObject.getString("error").equals("true")) {
                            AppUtils.showToast(WordPaperEXActivity.this, "载入失败");
                        } else {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Empties the lists before rebuilding them, so the pager never mixes
                            // pages from two replies.
                            questions.clear();
                            fragments.clear();
                            // Collects every returned item in server order first, so they can then
                            // be reordered.
                            ArrayList<PaperQuestion> allQuestions = new ArrayList<PaperQuestion>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                PaperQuestion question = new PaperQuestion();
                                question.id = item.getString("id");
                                question.subjectId = item.getString("subjectid");
                                question.word = item.getString("word");
                                question.content = item.getString("content");
                                question.en = item.getString("en");
                                question.am = item.getString("am");
                                allQuestions.add(question);
                            }
                            // 按试卷中的题目顺序排列
                            String[] qsortIds = TextBookActivity.currentPaper.subjectIds.split(",");
                            // For each subject id of the paper, takes the first returned question
                            // with that subject id. Ids with no match are skipped, and returned
                            // questions whose subject id is not listed are dropped. For example,
                            // subjectIds "b,a,c" with replies for a and b gives questions [b, a].
                            for (int i = 0; i < qsortIds.length; i++) {
                                String sid = qsortIds[i];
                                for (int t = 0; t < allQuestions.size(); t++) {
                                    PaperQuestion q = allQuestions.get(t);
                                    if (q.subjectId.equals(sid)) {
                                        questions.add(q);
                                        break;
                                    }
                                }
                            }
                            // Builds answerStates and fragments in step with questions, so all
                            // three share indexes; every question starts in the right state "1".
                            for (int i = 0; i < questions.size(); i++) {
                                answerStates.add("1");
                                PaperQuestion quest = questions.get(i);
                                WordContentFragment fragment = WordContentFragment.newInstance(quest.id,
                                        quest.subjectId, quest.word, quest.content, quest.en, quest.am);
                                fragments.add(fragment);
                            }
                            // The pager opens on page 0, so the counter starts at 1.
                            pageCounter.setText("1/" + questions.size());
                            // The adapter pages through the same fragments list, so page i shows
                            // questions.get(i).
                            pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
                            viewPager.setAdapter(pageAdapter);
                        }
                    } catch (Exception e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        AppUtils.showToast(WordPaperEXActivity.this, "载入失败");
                    }
                } else {
                    loadingDialog.dismiss();
                    AppUtils.showToast(WordPaperEXActivity.this, "发送失败");
                }
            }
        }
    };

    /**
     * Receives the reply to submitAnswers and dismisses the loading dialog first. Only an error
     * field other than "true" counts as success, shows a success toast, opens the results and
     * finishes the activity.
     * Every failure path keeps the screen open with its marks, so the user can send again.
     */
    protected Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String message = (String)msg.obj;
                if (message != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (jsonObject.getString("error").equals("true")) {
                            AppUtils.showToast(WordPaperEXActivity.this, "发送失败");
                        } else {
                            AppUtils.showToast(WordPaperEXActivity.this, "发送成功");
                            String ids = "";
                            String rightList = "";
                            for (int i = 0; i < questions.size(); i++) {
                                PaperQuestion question = questions.get(i);
                                String state = answerStates.get(i);
                                String v;
                                if (state.equals("2")) {
                                    v = "1";
                                } else if (state.equals("1")) {
                                    v = "2";
                                } else {
                                    v = "0";
                                }
                                if (rightList == "") {
                                    ids = question.subjectId;
                                    rightList = v;
                                } else {
                                    rightList += "_" + v;
                                    ids += "_" + question.subjectId;
                                }
                            }
                            // Shows the results of the marks the server has accepted, then closes the paper.
                            Intent intent = new Intent(WordPaperEXActivity.this, WordPaperDoneActivity.class);
                            intent.putExtra("result", rightList);
                            intent.putExtra("subject", ids);
                            intent.putExtra("name", TextBookActivity.currentPaper.name);
                            intent.putExtra("time", submitTime);
                            intent.putExtra("donepaper", true);
                            startActivity(intent);
                            WordPaperEXActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(WordPaperEXActivity.this, "发送失败");
                    }
                } else {
                    AppUtils.showToast(WordPaperEXActivity.this, "发送失败");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wordpaperex);
        loadingDialog = new LoadingDialog(this);
        paperNameView = (TextView)findViewById(R.id.papername);
        // Reads the static current paper at once, so it must already be set when this activity
        // starts.
        paperNameView.setText(TextBookActivity.currentPaper.name);
        mistakeLayout = (RelativeLayout)findViewById(R.id.mistakerel);
        mistakeLayout.setClickable(true);
        mistakeLayout.setOnClickListener(this);
        undoneLayout = (RelativeLayout)findViewById(R.id.undonerel);
        undoneLayout.setClickable(true);
        undoneLayout.setOnClickListener(this);
        rightLayout = (RelativeLayout)findViewById(R.id.rigntrel);
        rightLayout.setClickable(true);
        rightLayout.setOnClickListener(this);
        masterLayout = (RelativeLayout)findViewById(R.id.masterrel);
        masterLayout.setClickable(true);
        masterLayout.setOnClickListener(this);
        masterShowLayout = (RelativeLayout)findViewById(R.id.mastershow);
        // Type 3 papers hide the mastered button; submitAnswers also picks its endpoint by this
        // same type.
        if (TextBookActivity.currentPaper.type == 3) {
            masterShowLayout.setVisibility(View.GONE);
        } else {
            masterShowLayout.setVisibility(View.VISIBLE);
        }
        shotButton = (TextView)findViewById(R.id.shotbutton);
        shotButton.setClickable(true);
        shotButton.setOnClickListener(this);
        outlineButton = (TextView)findViewById(R.id.outlinebutton);
        outlineButton.setOnClickListener(this);
        nextButton = (TextView)findViewById(R.id.nextbutton);
        nextButton.setOnClickListener(this);
        lastButton = (TextView)findViewById(R.id.lastbutton);
        lastButton.setOnClickListener(this);
        pageCounter = (TextView)findViewById(R.id.currentsubject);
        backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        submitButton = (TextView)findViewById(R.id.rightbutton);
        submitButton.setOnClickListener(this);
        // Creates the lists before the load request is posted, because loadHandler fills them.
        questions = new ArrayList<PaperQuestion>();
        answerStates = new ArrayList<String>();
        photoRecords = new ArrayList<ImageInfo>();
        cachedItems = new ArrayList<ClassItem>();

        SharedPreferences preferences = getSharedPreferences("dalmevel", MODE_PRIVATE);
        boolean show = preferences.getBoolean("dalmevel_papershow", true);
        paperShow = show;

        viewPager = (ViewPager)findViewById(R.id.viewflipper);
        // Keeps the counter and the highlighted state button in line with the page shown, whether
        // the page changes by swiping, by next and last, or from the outline popup.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is zero-based: position 0 of 12 questions shows "1/12".
                pageCounter.setText((position + 1) + "/" + questions.size());
                // Relies on answerStates having one entry per page.
                String state = answerStates.get(position);
                if (state.equals(wrongState)) {
                    mistakeLayout.setBackgroundResource(R.drawable.zpapererrorbutton);
                    rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                } else if (state.equals(rightState)) {
                    String id = questions.get(position).subjectId;
                    if (masteredIds.contains(id)) {
                        mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        masterLayout.setBackgroundResource(R.drawable.zpapererrorbutton);
                    } else {
                        mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        rightLayout.setBackgroundResource(R.drawable.zsetarchive);
                        undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                        masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    }
                } else if (state.equals(undoneState)) {
                    mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                    undoneLayout.setBackgroundResource(R.drawable.zsetadd);
                    masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Shown before the request is posted; loadHandler dismisses it when the reply arrives.
        loadingDialog.show("载入中");
        JSONObject object = new JSONObject();
        try {
            // The request carries the user id and the paper id as sendid.
            object.put("userid", MainView.m_SelfID);
            object.put("sendid", TextBookActivity.currentPaper.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is delivered to loadHandler.
        AppUtils.postJson("/iftextbook/getwordpaperclientlist", object.toString(), loadHandler);

        backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
    }

    /**
     * Replaces the default back action with a confirmation popup. Only the done button finishes
     * the activity and cancel just closes the popup, so one press of back does not discard unsent
     * marks.
     */
    @Override
    public void onBackPressed() {
        PopupDialog popupDialog = new PopupDialog(this, R.layout.popup_gravityyesno, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, getWindow()) {
            @Override
            protected void initView() {
                View popup_view = getContentView();

                View view_Title = (TextView)popup_view.findViewById(R.id.title);
                ((TextView)view_Title).setText("是否放弃修改");
                ((TextView)popup_view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                ((TextView)popup_view.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WordPaperEXActivity.this.finish();
                        dismiss();
                    }
                });
            }

            @Override
            protected void onDismissed() {

            }
        };
        // Shown over the window's decor view at offset 0, 0.
        popupDialog.show(getWindow().getDecorView(), 0, 0);
    }

    /**
     * Dispatches by comparing the clicked view with each stored button.
     */
    @Override
    public void onClick(View view) {
        if ((view == mistakeLayout || view == rightLayout || view == undoneLayout || view == masterLayout || view == shotButton) && answerStates.isEmpty()) return;
        // Submitting needs a second tap on the popup's done button; cancel leaves all marks
        // unchanged.
        if (view == submitButton) {
            PopupDialog popupDialog = new PopupDialog(this, R.layout.popup_gravityyesno, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, getWindow()) {
                @Override
                protected void initView() {
                    View popup_view = getContentView();

                    View view_Title = (TextView)popup_view.findViewById(R.id.title);
                    ((TextView)view_Title).setText("提交判题结果");
                    ((TextView)popup_view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                    ((TextView)popup_view.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the send before closing the popup; the result arrives later
                            // on submitHandler.
                            submitAnswers();
                            dismiss();
                        }
                    });
                }

                @Override
                protected void onDismissed() {

                }
            };
            popupDialog.show(getWindow().getDecorView(), 0, 0);
        } else
        if (view == mistakeLayout) {
            // Marks the page currently shown and also clears any mastered flag for its subject id.
            int currentPage = viewPager.getCurrentItem();
            answerStates.set(currentPage, wrongState);
            String id = questions.get(currentPage).subjectId;
            // ArrayList.remove(Object) drops one occurrence per call, so the loop runs until no
            // copy of the id is left.
            while (masteredIds.contains(id)) {
                masteredIds.remove(id);
            }
            mistakeLayout.setBackgroundResource(R.drawable.zpapererrorbutton);
            rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
        } else if (view == rightLayout) {
            // Same pattern as wrong: stores the right code and clears mastered, so the right
            // button, not the master button, ends up highlighted.
            int currentPage = viewPager.getCurrentItem();
            answerStates.set(currentPage, rightState);
            String id = questions.get(currentPage).subjectId;
            while (masteredIds.contains(id)) {
                masteredIds.remove(id);
            }
            mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightLayout.setBackgroundResource(R.drawable.zsetarchive);
            undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
        } else if (view == undoneLayout) {
            // Undone pages are later left out of the submission entirely.
            int currentPage = viewPager.getCurrentItem();
            answerStates.set(currentPage, undoneState);
            String id = questions.get(currentPage).subjectId;
            while (masteredIds.contains(id)) {
                masteredIds.remove(id);
            }
            mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneLayout.setBackgroundResource(R.drawable.zsetadd);
            masterLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
        } else if (view == masterLayout) {
            // Mastered is stored as the right code plus an entry in masteredIds, so the outline
            // popup colours it as right.
            int currentPage = viewPager.getCurrentItem();
            answerStates.set(currentPage, rightState);
            String id = questions.get(currentPage).subjectId;
            // The contains check keeps the id from being added twice.
            if (!masteredIds.contains(id)) {
                masteredIds.add(id);
            }
            mistakeLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            rightLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            undoneLayout.setBackgroundResource(R.drawable.zpaperunclickbutton);
            masterLayout.setBackgroundResource(R.drawable.zpapererrorbutton);
        } else if (view == shotButton) {
            int currentPage = viewPager.getCurrentItem();
            Intent intent = new Intent(WordPaperEXActivity.this, PhotoActivity.class);
            intent.putExtra("edit", "-1");
            intent.putExtra("fit", 0);
            intent.putExtra("subject", 2);
            intent.putExtra("showadd", false);
            // Records which question the photo belongs to before PhotoActivity starts, since
            // onActivityResult reads it afterwards.
            pendingImageId = questions.get(currentPage).subjectId;
            // Request code 2 is the only code onActivityResult handles.
            startActivityForResult(intent, 2);
        } else if (view == backButton) {
            PopupDialog popupDialog = new PopupDialog(this, R.layout.popup_gravityyesno, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, getWindow()) {
                @Override
                protected void initView() {
                    View popup_view = getContentView();

                    View view_Title = (TextView)popup_view.findViewById(R.id.title);
                    ((TextView)view_Title).setText("是否放弃修改");
                    ((TextView)popup_view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                    ((TextView)popup_view.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WordPaperEXActivity.this.finish();
                            dismiss();
                        }
                    });
                }

                @Override
                protected void onDismissed() {

                }
            };
            popupDialog.show(getWindow().getDecorView(), 0, 0);
        } else if (view == nextButton) {
            int index = viewPager.getCurrentItem();
            // ViewPager.setCurrentItem clamps the index to the adapter's range, so next on the
            // last page, or last on the first page, leaves the page unchanged.
            viewPager.setCurrentItem(index + 1);
        } else if (view == lastButton) {
            int index = viewPager.getCurrentItem();
            viewPager.setCurrentItem(index - 1);
        } else if (view == outlineButton) {
            // A popup 220 dp wide that lists every question number, coloured by its state; tapping
            // a number jumps to that page.
            outlinePopup = new PopupDialog(this, R.layout.popup_gravitytika, AppUtils.dpToPx(220.0f, MainView.scale), WindowManager.LayoutParams.WRAP_CONTENT, getWindow()) {
                @Override
                protected void onDismissed() {
                    getContentView();
                }

                @Override
                protected void initView() {
                    View popup_view = getContentView();
                    LinearLayout linearLayout = (LinearLayout)popup_view.findViewById(R.id.content);
                    TextView pName = (TextView)popup_view.findViewById(R.id.papername);
                    pName.setText(TextBookActivity.currentPaper.name);
                    // 每行 5 个题号
                    int rows = answerStates.size() / 5;

                    // Rounds the row count up. For 12 questions, 12 / 5 gives 2 rows, and the
                    // remainder of 2 adds one more, making 3 rows, with the last row holding 11
                    // and 12.
                    if ((answerStates.size() % 5) > 0) {
                        rows += 1;
                    }
                    // Runs across all rows, so each label shows the next question in order.
                    int item = 0;
                    for (int i = 0; i < rows; i++) {
                        // Each row is inflated without a parent, given a 40 dp height and then
                        // added to the popup's content layout.
                        LayoutInflater inflater = LayoutInflater.from(WordPaperEXActivity.this.getApplicationContext());
                        View view = inflater.inflate(R.layout.onepapertikaline, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(40.0f, WordPaperEXActivity.this.getResources().getDisplayMetrics().density));
                        view.setLayoutParams(params);
                        linearLayout.addView(view);
                        // Each of the five blocks fills one label while questions remain; labels
                        // after the last question are not touched and keep the visibility set in
                        // the row layout.
                        if (item < answerStates.size()) {
                            String answerId = answerStates.get(item);
                            TextView innerView = (TextView)view.findViewById(R.id.label1);
                            item++;
                            // After the increment the text is one-based, while the tag below
                            // stores the zero-based page index. For example, item 0 shows "1" and
                            // carries tag 0.
                            innerView.setText("" + item);
                            // Right pages, mastered ones included, use the right colour and wrong
                            // pages the error colour; any other code is drawn as undone.
                            if (answerId.equals(rightState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaright);
                            } else if (answerId.equals(wrongState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaerror);
                            } else {
                                innerView.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            innerView.setVisibility(View.VISIBLE);
                            innerView.setTag(item - 1);
                            innerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView button = (TextView) v;
                                    // Reads the zero-based index back from the tag, moves the
                                    // pager there and closes the popup.
                                    viewPager.setCurrentItem((int) (button.getTag()));
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                        // Second slot of the row, built the same way as the first.
                        if (item < answerStates.size()) {
                            String answerId = answerStates.get(item);
                            TextView innerView = (TextView)view.findViewById(R.id.label2);
                            item++;
                            innerView.setText("" + item);
                            if (answerId.equals(rightState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaright);
                            } else if (answerId.equals(wrongState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaerror);
                            } else {
                                innerView.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            innerView.setVisibility(View.VISIBLE);
                            innerView.setTag(item - 1);
                            innerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView button = (TextView) v;
                                    viewPager.setCurrentItem((int) (button.getTag()));
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                        if (item < answerStates.size()) {
                            String answerId = answerStates.get(item);
                            TextView innerView = (TextView)view.findViewById(R.id.label3);
                            item++;
                            innerView.setText("" + item);
                            if (answerId.equals(rightState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaright);
                            } else if (answerId.equals(wrongState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaerror);
                            } else {
                                innerView.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            innerView.setVisibility(View.VISIBLE);
                            innerView.setTag(item - 1);
                            innerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView button = (TextView) v;
                                    viewPager.setCurrentItem((int) (button.getTag()));
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                        if (item < answerStates.size()) {
                            String answerId = answerStates.get(item);
                            TextView innerView = (TextView)view.findViewById(R.id.label4);
                            item++;
                            innerView.setText("" + item);
                            if (answerId.equals(rightState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaright);
                            } else if (answerId.equals(wrongState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaerror);
                            } else {
                                innerView.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            innerView.setVisibility(View.VISIBLE);
                            innerView.setTag(item - 1);
                            innerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView button = (TextView) v;
                                    viewPager.setCurrentItem((int) (button.getTag()));
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                        // Fifth slot; after it, item has advanced by up to five, ready for the
                        // next row.
                        if (item < answerStates.size()) {
                            String answerId = answerStates.get(item);
                            TextView innerView = (TextView)view.findViewById(R.id.label5);
                            item++;
                            innerView.setText("" + item);
                            if (answerId.equals(rightState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaright);
                            } else if (answerId.equals(wrongState)) {
                                innerView.setBackgroundResource(R.drawable.ztikaerror);
                            } else {
                                innerView.setBackgroundResource(R.drawable.ztikaundone);
                            }

                            innerView.setVisibility(View.VISIBLE);
                            innerView.setTag(item - 1);
                            innerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView button = (TextView) v;
                                    viewPager.setCurrentItem((int) (button.getTag()));
                                    outlinePopup.dismiss();
                                }
                            });
                        }
                    }
                }
            };
            // Opens the popup anchored to the outline button.
            outlinePopup.showAtAnchor(outlineButton, new PopupDialog.PopupParams(384), 0, 0);
        }
    }

    /**
     * Builds the submission from the parallel lists and posts it. The reply goes to submitHandler,
     * which dismisses the dialog shown here.
     */
    void submitAnswers() {
        loadingDialog.show("发送中");
        submitTime = AppUtils.getCurrentTime();
        JSONArray answerData = new JSONArray();
        for (int i = 0; i < questions.size(); i++) {
            PaperQuestion question = questions.get(i);
            String state = answerStates.get(i);
            JSONObject object = new JSONObject();
            try {
                // Recommended questions also carry the recomment flag and their similar id.
                if (question.recommend == 1) {
                    object.put("recomment", 1);
                    object.put("sim", question.sim);
                }
                object.put("id", question.id);
                object.put("subjectid", question.subjectId);
                object.put("paperid", TextBookActivity.currentPaper.id);
                object.put("count", question.count);
                // Sends result "2" for wrong and "1" for right, adding auto "1" whenever the
                // paper's checkMode is not "0".
                if (state.equals(wrongState)) {
                    object.put("result", "2");
                    if (!TextBookActivity.currentPaper.checkMode.equals("0")) {
                        object.put("auto", "1");
                    }
                } else if (state.equals(rightState)) {
                    object.put("result", "1");
                    if (!TextBookActivity.currentPaper.checkMode.equals("0")) {
                        object.put("auto", "1");
                    }
                } else {
                    // 未做的题不提交
                    continue;
                }
                // Reached only for right or wrong pages, since continue skips this put for undone
                // ones. A JSONException while building one question leaves only that question out.
                answerData.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Wraps the answers with the mastered ids, the user id and the paper id.
        JSONObject object = new JSONObject();
        JSONArray ids = new JSONArray();
        // Copies every mastered subject id; ids are already unique because the master click adds
        // each one once.
        for (int i = 0; i < masteredIds.size(); i++) {
            ids.put(masteredIds.get(i));
        }

        try {
            object.put("masterdata", ids);
            object.put("jsondata", answerData);
            object.put("userid", MainView.m_SelfID);
            object.put("sendid", TextBookActivity.currentPaper.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Type 3 papers post to sendwordcheckpaper and all others to
        // sendwordpaperclientupdateexmaster, with the same body in both cases.
        if (TextBookActivity.currentPaper.type == 3) {
            AppUtils.postJson("/iftextbook/sendwordcheckpaper", object.toString(), submitHandler);
        } else AppUtils.postJson("/iftextbook/sendwordpaperclientupdateexmaster", object.toString(), submitHandler);
    }
}
