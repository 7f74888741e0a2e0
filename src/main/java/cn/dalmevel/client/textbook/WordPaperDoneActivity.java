/*
 * Shows the result page of a finished word paper: a tally of right, wrong and undone questions, a
 * grid with one mark per question, and a progress ring animated up to the percentage answered
 * right. Results arrive either ready-made in Intent extras or from a server request, whose reply
 * loadHandler parses into the parallel arrays results and subjectIds. Both paths then fill the
 * counters and sendIds, call showResultRows, and start ProgressAnimator. The add-error button
 * posts sendIds, and submitHandler closes the page once the server accepts them.
 */
package cn.dalmevel.client.textbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;
import cn.dalmevel.client.paper.CompletedView;
import cn.dalmevel.client.paper.PaperQuestion;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordPaperDoneActivity extends Activity {
    LoadingDialog loadingDialog;

    LinearLayout contentLayout;
    TextView nameView;
    TextView timeView;

    TextView contentView;
    Button addErrorButton;
    Button doneButton;
    TextView rightButton;

    /**
     * Subject ids of every question marked wrong ("1") or undone ("0"), in question order; posted
     * as "sendid" by the add-error button, and its size decides whether that button's layout is
     * shown.
     */
    JSONArray sendIds = new JSONArray();
    RelativeLayout addErrorLayout;

    /**
     * Filled only by loadHandler with the records whose result is empty; each keeps its place as
     * one question on the page.
     */
    ArrayList<PaperQuestion> paperItems = new ArrayList<PaperQuestion>();

    /**
     * These counters only ever grow; they are filled once per load, from whichever path supplied
     * results.
     */
    int totalCount = 0;
    int wrongCount = 0;
    int rightCount = 0;
    int undoneCount = 0;
    int scorePercent = 0;

    // 每题结果: "0" 未做, "1" 错误, "2" 正确
    String[] results;
    /**
     * Parallel to results: subjectIds[i] is the subject of question i, so both arrays must always
     * have the same length.
     */
    String[] subjectIds;

    /**
     * Built with the no-argument constructor, so it runs on the thread that created the activity,
     * the UI thread, where dialog and toast calls are allowed.
     */
    protected Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 200 is handled; any other code leaves the loading dialog on screen.
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String targetsJson = (String) msg.obj;
                if (targetsJson != null) {
                    try {
                        JSONObject responseJson = new JSONObject(targetsJson);
                        String error = responseJson.getString("error");
                        // The server marks failure with the string "true" in "error"; a missing
                        // key or unparsable reply lands in the catch and shows the same failure
                        // toast.
                        if (error.equals("true")) {
                            AppUtils.showToast((Context) WordPaperDoneActivity.this, "发送失败");
                        } else {
                            AppUtils.showToast((Context) WordPaperDoneActivity.this, "添加成功");
                            // On success the page closes at once, so the questions cannot be added
                            // twice from this screen.
                            finish();
                        }
                    } catch (Exception e) {
                        AppUtils.showToast((Context) WordPaperDoneActivity.this, "发送失败");
                    }
                }
            }
        }
    };

    /**
     * Parses the server's record list into paperItems, results and subjectIds, then updates the
     * page the same way the Intent path in onCreate does.
     */
    protected Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String targetsJson = (String) msg.obj;
                if (targetsJson != null) {
                    try {
                        JSONObject responseJson = new JSONObject(targetsJson);
                        String error = responseJson.getString("error");
                        if (error.equals("true")) {
                            AppUtils.showToast((Context) WordPaperDoneActivity.this, "载入失败");
                        } else {
                            // Holds the createdAt of the first answered record met; only answered
                            // records with exactly that timestamp count as this attempt's answers.
                            String answerTime = "";
                            JSONArray array = responseJson.getJSONArray("data");
                            // Cleared first so that a repeated reply does not stack questions on
                            // earlier ones.
                            paperItems.clear();

                            // Answered records from the chosen attempt; they only supply right or
                            // wrong marks and are never shown as rows themselves.
                            ArrayList<PaperQuestion> tmpResults = new ArrayList<PaperQuestion>();

                            // With customOrder "1" the unanswered records are collected first and
                            // then reordered by the paper's own subject list; otherwise they keep
                            // the order the server sent them in.
                            if (TextBookActivity.selectedPaper.customOrder.equals("1")) {
                                ArrayList<PaperQuestion> tmpItems = new ArrayList<PaperQuestion>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject itemJson = array.getJSONObject(i);
                                    PaperQuestion pItem = new PaperQuestion();
                                    pItem.id = itemJson.getString("id");
                                    pItem.subjectId = itemJson.getString("subjectid");
                                    pItem.count = itemJson.getInt("count");
                                    pItem.sim = itemJson.getString("sim");
                                    // A missing or non-integer "recomment" throws inside getInt;
                                    // the catch turns that into 0 instead of failing the whole
                                    // load.
                                    try {
                                        pItem.recommend = itemJson.getInt("recomment");
                                    } catch (Exception e) {
                                        pItem.recommend = 0;
                                    }
                                    System.out.println("id--" + pItem.id + "subjectid" + pItem.subjectId);
                                    pItem.result = itemJson.getString("result");
                                    String answerdTimstr = itemJson.getString("createdAt");
                                    // Android's org.json getString returns the text "null" for a
                                    // JSON null, so that text counts as unanswered too; these
                                    // records become the question list.
                                    if (pItem.result == null || pItem.result.equals("") || pItem.result.equals("null")) {
                                        tmpItems.add(pItem);
                                    } else {
                                        // The first answered record fixes answerTime. For example,
                                        // if the records carry times T1, T1 and T2 in that order,
                                        // the first two are kept and the T2 record is dropped.
                                        if (answerTime.equals("")) {
                                            tmpResults.add(pItem);
                                            answerTime = answerdTimstr;
                                        } else {
                                            if (answerTime.equals(answerdTimstr)) {
                                                tmpResults.add(pItem);
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < tmpResults.size(); i++) {
                                    PaperQuestion pItem = tmpResults.get(i);
                                    Log.e("ttt", pItem.subjectId);
                                }

                                for (int i = 0; i < tmpItems.size(); i++) {
                                    PaperQuestion pItem = tmpItems.get(i);
                                    Log.e("ttt2", pItem.subjectId);
                                }

                                // 按试卷中题目的顺序排列
                                String[] subs = TextBookActivity.selectedPaper.subjectIds.split(",");
                                // Walks the paper's comma-separated subject list and, for each id,
                                // takes the first matching record. For subs "a,b,c" with records
                                // for b and a, paperItems becomes a, b; c has no record and is
                                // skipped.
                                for (int j = 0; j < subs.length; j++) {
                                    for (int i = 0; i < tmpItems.size(); i++) {
                                        PaperQuestion pItem = tmpItems.get(i);
                                        if (pItem.subjectId.equals(subs[j])) {
                                            paperItems.add(pItem);
                                            break;
                                        }
                                    }
                                }

                                for (int i = 0; i < paperItems.size(); i++) {
                                    PaperQuestion pItem = paperItems.get(i);
                                    Log.e("ttt3", pItem.subjectId);
                                }
                            } else {

                                // Same parsing as the custom-order branch, except that unanswered
                                // records go straight into paperItems in server order.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject itemJson = array.getJSONObject(i);
                                    PaperQuestion pItem = new PaperQuestion();
                                    pItem.id = itemJson.getString("id");
                                    pItem.subjectId = itemJson.getString("subjectid");
                                    pItem.count = itemJson.getInt("count");
                                    pItem.sim = itemJson.getString("sim");
                                    try {
                                        pItem.recommend = itemJson.getInt("recomment");
                                    } catch (Exception e) {
                                        pItem.recommend = 0;
                                    }
                                    System.out.println("id--" + pItem.id + "subjectid" + pItem.subjectId);
                                    pItem.result = itemJson.getString("result");
                                    String answerdTimstr = itemJson.getString("createdAt");
                                    if (pItem.result == null || pItem.result.equals("") || pItem.result.equals("null")) {
                                        paperItems.add(pItem);
                                    } else {
                                        if (answerTime.equals("")) {
                                            tmpResults.add(pItem);
                                            answerTime = answerdTimstr;
                                        } else {
                                            if (answerTime.equals(answerdTimstr)) {
                                                tmpResults.add(pItem);
                                            }
                                        }
                                    }
                                }
                            }
                            // Every question starts as "0" (undone) and stays so unless an
                            // answered record for its subject is found below.
                            results = new String[paperItems.size()];
                            subjectIds = new String[paperItems.size()];
                            for (int i = 0; i < results.length; i++) {
                                results[i] = "0";
                            }
                            for (int i = 0; i < paperItems.size(); i++) {
                                PaperQuestion paperItem = paperItems.get(i);
                                subjectIds[i] = paperItem.subjectId;
                                // Takes the first answered record with the same subject. The
                                // server's "1" becomes the page's "2" (right), and any other
                                // answered value becomes "1" (wrong).
                                for (int j = 0; j < tmpResults.size(); j++) {
                                    PaperQuestion paperItem2 = tmpResults.get(j);
                                    if (paperItem.subjectId.equals(paperItem2.subjectId)) {
                                        if (paperItem2.result.equals("1")) {
                                            results[i] = "2";
                                        } else {
                                            results[i] = "1";
                                        }
                                        break;
                                    }
                                }
                            }
                            nameView.setText(TextBookActivity.selectedPaper.name);
                            // answerTime stays empty when no record was answered; it is passed to
                            // AppUtils.formatDate unchanged.
                            timeView.setText(AppUtils.formatDate(answerTime));

                            // Mirrors the tally in onCreate: wrong and undone both queue their
                            // subject for sendIds, right only counts. Values other than "0", "1"
                            // and "2" are counted in totalCount but in no other counter.
                            totalCount = results.length;
                            for (int i = 0; i < results.length; i++) {
                                if (results[i].equals("1")) {
                                    sendIds.put("" + subjectIds[i]);
                                    wrongCount++;
                                } else if (results[i].equals("2")) {
                                    rightCount++;
                                } else if (results[i].equals("0")) {
                                    sendIds.put("" + subjectIds[i]);
                                    undoneCount++;
                                }
                            }
                            contentView.setText("正确: " + rightCount + "题    错误: " + wrongCount + "题    未做: " +
                                    undoneCount + "题");
                            // Integer percent, rounded down: 7 right out of 9 gives 700 / 9 = 77.
                            scorePercent = totalCount > 0 ? rightCount * 100 / totalCount : 0;
                            showResultRows();
                            // With nothing wrong or undone there is nothing to add, so the
                            // add-error area is hidden.
                            if (sendIds.length() > 0) {
                                addErrorLayout.setVisibility(View.VISIBLE);
                            } else {
                                addErrorLayout.setVisibility(View.GONE);
                            }
                            // The animation runs on its own thread because it sleeps between
                            // steps, which must not block the UI thread.
                            Thread thread = new Thread(new ProgressAnimator());
                            thread.start();
                        }
                    } catch (Exception e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        AppUtils.showToast((Context) WordPaperDoneActivity.this, "载入失败");
                    }
                } else {
                    loadingDialog.dismiss();
                    AppUtils.showToast((Context) WordPaperDoneActivity.this, "载入失败");
                }
            }
        }
    };

    /**
     * Custom ring view from the layout; ProgressAnimator is the only code here that sets its
     * value.
     */
    private CompletedView progressView;

    private int scoreLimit = 90;
    /**
     * Current value of the ring; kept as a field so the animation resumes from wherever it stopped
     * rather than from 0.
     */
    private int animatedProgress = 0;

    /**
     * 进度条动画,从当前进度逐步增加到scorePercent
     */
    class ProgressAnimator implements Runnable {
        /**
         * Draws the starting value first, then adds 1 every 10 ms until scorePercent, so 77% takes
         * about 770 ms. When scorePercent is 0 the loop never runs.
         */
        @Override
        public void run() {
            progressView.setProgress(animatedProgress);
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // animatedProgress未达到scorePercent就继续刷新
            while (animatedProgress < scorePercent) {
                animatedProgress += 1;
                progressView.setProgress(animatedProgress);
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_done);
        // Created before any branch below, because both loading paths and the add-error button
        // show and dismiss it.
        loadingDialog = new LoadingDialog(this);

        addErrorLayout = (RelativeLayout) findViewById(R.id.adderrorrel);

        contentLayout = (LinearLayout) findViewById(R.id.contentline);
        nameView = (TextView) findViewById(R.id.name);
        timeView = (TextView) findViewById(R.id.time);
        contentView = (TextView) findViewById(R.id.content);

        addErrorButton = (Button) findViewById(R.id.adderrorbutton);
        addErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show("发送中");
                // A JSONException from put is only printed, and the request is sent with whatever
                // fields were set.
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("sendid", sendIds);
                    jObject.put("childrenid", MainView.m_ChildrenID);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The reply goes to submitHandler, which dismisses the dialog shown above and
                // finishes the activity on success.
                AppUtils.postJson("/if/inserttopicbasketall", jObject.toString(), submitHandler);
            }
        });

        doneButton = (Button) findViewById(R.id.donebutton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = (TextView) findViewById(R.id.rightbutton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WordPaperEXActivity and closes this page, so going back does not return
                // here.
                Intent intent = new Intent(WordPaperDoneActivity.this, WordPaperEXActivity.class);
                startActivity(intent);
                finish();
            }
        });

        progressView = (CompletedView) findViewById(R.id.tasks_view);

        // "donepaper" true means the caller already has the results: "result" and "subject" are
        // underscore-separated strings that must split into lists of equal length, read index by
        // index.
        boolean isdone = getIntent().getBooleanExtra("donepaper", false);
        if (isdone) {
            String result = getIntent().getStringExtra("result");
            // Each entry must be "0", "1" or "2", the codes that the tally and showResultRows test
            // for.
            results = result.split("_");
            String sjt = getIntent().getStringExtra("subject");
            subjectIds = sjt.split("_");
            String name = getIntent().getStringExtra("name");
            nameView.setText(name);
            String time = getIntent().getStringExtra("time");
            timeView.setText(time);

            // Same tally as in loadHandler. For results "2_1_0" with subjects "a_b_c": one right,
            // one wrong, one undone, sendIds ["b","c"], scorePercent 33.
            totalCount = results.length;
            for (int i = 0; i < results.length; i++) {
                if (results[i].equals("1")) {
                    sendIds.put("" + subjectIds[i]);
                    wrongCount++;
                } else if (results[i].equals("2")) {
                    rightCount++;
                } else if (results[i].equals("0")) {
                    sendIds.put("" + subjectIds[i]);
                    undoneCount++;
                }
            }
            contentView.setText("正确: " + rightCount + "题    错误: " + wrongCount + "题    未做: " +
                    undoneCount + "题");
            scorePercent = rightCount * 100 / totalCount;
            showResultRows();
            if (sendIds.length() > 0) {
                addErrorLayout.setVisibility(View.VISIBLE);
            } else {
                addErrorLayout.setVisibility(View.GONE);
            }
            Thread thread = new Thread(new ProgressAnimator());
            thread.start();
        } else {
            // Server path: "sid" identifies the attempt to fetch, and the page fills in later when
            // loadHandler gets the reply.
            rightButton.setVisibility(View.VISIBLE);
            String sid = getIntent().getStringExtra("sid");
            loadingDialog.show("载入中");
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("userid", MainView.m_SelfID);
                jObject.put("sendid", sid);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            AppUtils.postJson("/iftextbook/getwordpaperclientlistdone", jObject.toString(),
                    loadHandler);
        }
        // Runs after both branches, so a "smartpaper" value of 3 hides rightButton even though the
        // server path made it visible just above.
        int wordpaperType = getIntent().getIntExtra("smartpaper", 0);
        if (wordpaperType == 3) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adds one inflated row per three questions to contentLayout. Each of the row's three cells
     * gets a mark drawable matching its result code, and undone cells also get a text label.
     */
    private void showResultRows() {
        // Ceiling division: 7 results give 7 / 3 = 2 with remainder 1, so 3 rows, and the last row
        // fills only its first cell.
        int rowCount = results.length / 3;
        if (results.length % 3 > 0) {
            rowCount++;
        }
        // Runs across all rows, so question k always lands in row k / 3, cell k % 3.
        int index = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.onepaperresult, null);
            LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48.0F, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParam);
            contentLayout.addView(rowView);

            // Each cell is guarded by index < results.length, so in a short last row the unused
            // cells keep their layout defaults.
            if (index < results.length) {
                String result = results[index];
                String subjectId = subjectIds[index];

                TextView labelView1 = (TextView) rowView.findViewById(R.id.label1);
                TextView imageView1 = (TextView) rowView.findViewById(R.id.image1);
                if (result.equals("1")) {
                    imageView1.setBackgroundResource(R.drawable.zpapererror);
                } else if (result.equals("2")) {
                    imageView1.setBackgroundResource(R.drawable.zpaperright);
                } else if (result.equals("0")) {
                    imageView1.setBackgroundResource(R.drawable.zpaperundo);
                    imageView1.setText("未做");
                }
                imageView1.setVisibility(View.VISIBLE);
                index++;
                // index was already incremented, so it now gives the 1-based question number: the
                // first cell of row 0 reads as question 1.
                labelView1.setText("第" + index + "题:");
                labelView1.setVisibility(View.VISIBLE);
            }

            // Second cell; the same result-to-drawable mapping as the first cell.
            if (index < results.length) {
                String result = results[index];
                String subjectId = subjectIds[index];

                TextView labelView2 = (TextView) rowView.findViewById(R.id.label2);
                TextView imageView2 = (TextView) rowView.findViewById(R.id.image2);
                if (result.equals("1")) {
                    imageView2.setBackgroundResource(R.drawable.zpapererror);
                } else if (result.equals("2")) {
                    imageView2.setBackgroundResource(R.drawable.zpaperright);
                } else if (result.equals("0")) {
                    imageView2.setBackgroundResource(R.drawable.zpaperundo);
                    imageView2.setText("未做");
                }
                imageView2.setVisibility(View.VISIBLE);
                labelView2.setVisibility(View.VISIBLE);
                index++;
                labelView2.setText("第" + index + "题:");
            }

            // Third cell; after it index has moved forward by three for a full row, ready for the
            // next row.
            if (index < results.length) {
                String result = results[index];
                String subjectId = subjectIds[index];

                TextView labelView3 = (TextView) rowView.findViewById(R.id.label3);
                TextView imageView3 = (TextView) rowView.findViewById(R.id.image3);
                if (result.equals("1")) {
                    imageView3.setBackgroundResource(R.drawable.zpapererror);
                } else if (result.equals("2")) {
                    imageView3.setBackgroundResource(R.drawable.zpaperright);
                } else if (result.equals("0")) {
                    imageView3.setBackgroundResource(R.drawable.zpaperundo);
                    imageView3.setText("未做");
                }
                imageView3.setVisibility(View.VISIBLE);
                labelView3.setVisibility(View.VISIBLE);
                index++;
                labelView3.setText("第" + index + "题:");
            }
        }
    }
}
