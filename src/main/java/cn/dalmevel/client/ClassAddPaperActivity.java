/*
 * Lists the topics returned for a class name, stage and term, and lets the user check some of them
 * and submit the checked ids. onCreate reads the filters from the intent and calls loadTopics
 * once. loadHandler fills the shared topics list and gives it to a TopicAdapter together with
 * reportHandler. Item taps and the all-check button flip the checked flags in that list, and
 * submitPapers reads those flags. A 316 message to reportHandler removes a topic and posts a
 * report. A successful submit closes the screen.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassAddPaperActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int PAPER_REQUEST_CODE = 11;

    LoadingDialog loadingDialog;

    private TextView rightButton;
    private RelativeLayout backButton;
    private RelativeLayout doneButton;

    private GridView topicGrid;

    private TopicAdapter topicAdapter;

    /**
     * Filled from intent extras in onCreate. subjectSend is not used for loading and is only
     * passed through unchanged when submitting.
     */
    String className = "";
    String stage = "";
    String term = "";
    String subjectSend = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_add_paper);

        loadingDialog = new LoadingDialog(this);

        doneButton = findViewById(R.id.donebutton);
        doneButton.setOnClickListener(this);
        allCheckButton = findViewById(R.id.allcheck);
        allCheckButton.setOnClickListener(this);
        backButton = findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        rightButton = findViewById(R.id.rightbutton);
        rightButton.setOnClickListener(this);

        topicGrid = findViewById(R.id.listtopic_grid_view);
        topicGrid.setOnItemClickListener(this);

        className = getIntent().getStringExtra("classname");
        stage = getIntent().getStringExtra("xj");
        term = getIntent().getStringExtra("xq");
        subjectSend = getIntent().getStringExtra("subjectsend");

        // Topics are loaded only here, not on resume, so checked states survive the screen being
        // paused.
        loadTopics(className, stage, term);
    }

    private RelativeLayout allCheckButton;

    @Override
    public void onClick(View v) {
        if(backButton == v){
            this.finish();
        }else if(rightButton == v) {

        } else if(doneButton == v) {
              submitPapers();
        }else if(allCheckButton == v) {
            // Uncheck everything if anything is checked, otherwise check everything
            boolean b = false;
            for(int i=0;i<topics.size();i++){
                if(topics.get(i).checked){
                    b = true;
                    break;
                }
            }
            // Example: with three topics and one checked, b is true and all three become
            // unchecked. With none checked, all three become checked.
            for(int s=0;s<topics.size();s++) {
                topics.get(s).checked = !b;
                topicAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is also the index into topics, because the adapter is built over this same
        // list.
        topics.get(position).checked = !topics.get(position).checked;
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Shared with TopicAdapter. Every change made here is followed by notifyDataSetChanged so the
     * grid matches the list.
     */
    private List<PaperItem>  topics = new ArrayList<PaperItem>();
    private List<BasketEntry>  papers = new ArrayList<BasketEntry>();

    /**
     * When "error" is "true", shows the server's "msg" text and stays on the screen. Any other
     * value counts as success: it shows a toast and finishes the screen.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String rec = (String) msg.obj;
                if (rec != null) {
                    try {
                        JSONObject root = new JSONObject(rec);
                        if(root.getString("error").equals("true"))
                        {
                            String errorMsg = root.getString("msg");
                            AppUtils.showToast(ClassAddPaperActivity.this, errorMsg);
                        }
                        else
                        {
                            System.out.println("添加成功");
                            AppUtils.showToast(ClassAddPaperActivity.this, "生成成功");
                            ClassAddPaperActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                        AppUtils.showToast(ClassAddPaperActivity.this, "生成失败");
                    }
                } else {
                    System.out.println("载入失败");
                    AppUtils.showToast(ClassAddPaperActivity.this, "生成失败");
                }
            }
        }
    };

    /**
     * Collects the ids of checked topics in list order. If topics b and c are checked, "sendid"
     * becomes [b.info.id, c.info.id]. If nothing is checked, no request is sent and a toast asks
     * for at least one topic.
     */
    void submitPapers()
    {
        boolean sent = false;
        JSONObject data = new JSONObject();
        try {
            JSONArray sendID = new JSONArray();
            for(int i=0; i<topics.size(); i++){
                PaperItem item = topics.get(i);
                if(item.checked){
                    sent = true;
                    sendID.put(item.info.id);
                }
            }
            // "sendid" here is the array of topic ids, while "childrenid" carries the current
            // child.
            data.put("sendid", sendID);
            data.put("subjectsend", subjectSend);
            data.put("userid", MainView.m_SelfID);
            data.put("childrenid", MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(sent){
            loadingDialog.show("发送中");
            AppUtils.postJson("/if/classdatapaper", data.toString(), submitHandler);
        }else {
            AppUtils.showToast(ClassAddPaperActivity.this, "至少出一题");
        }
    }

    /**
     * This handler is given to TopicAdapter. Code 316 carries a paper id in obj. The first topic
     * with that id is removed and a report is posted with a null handler, so its reply is not
     * handled. The inner break exits right after the removal, so the shifted indices are never
     * read.
     */
    protected Handler reportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 316: {
                    String paperid = (String) msg.obj;
                    for(int i=0;i<topics.size();i++)
                    {
                        PaperItem item = topics.get(i);
                        if(item.info.id.equals(paperid))
                        {
                            topics.remove(i);
                            topicAdapter.notifyDataSetChanged();
                            JSONObject data = new JSONObject();
                            try {
                                data.put("sendid", paperid);
                                data.put("userid", MainView.m_SelfID);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AppUtils.postJson("/if/reportinfo", data.toString(), null);
                            AppUtils.showToast(ClassAddPaperActivity.this, "感谢您的反馈");
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Closes the dialog first. On success it rebuilds topics from "data" through
     * UpdateService.parsePaperItem, skips entries that return null, and starts every topic
     * unchecked.
     */
    private Handler loadHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String rec = (String) msg.obj;
                if (rec != null) {
                    try {
                        JSONObject root = new JSONObject(rec);
                        if (root.getString("error").equals("true")) {
                            AppUtils.showToast(ClassAddPaperActivity.this, "载入出错");
                        }
                        else
                        {
                            topics.clear();
                            JSONArray data = root.getJSONArray("data");
                            for(int i=0; i<data.length(); i++)
                            {
                                JSONObject item = data.getJSONObject(i);
                                PaperItem pitem = UpdateService.parsePaperItem(item);
                                if(pitem != null)
                                {
                                    pitem.checked = false;
                                    topics.add(pitem);
                                }
                            }
                            // A new adapter is built on each load. It receives reportHandler so
                            // topics can be reported from the grid.
                            topicAdapter = new TopicAdapter(ClassAddPaperActivity.this, topics, reportHandler);
                            topicGrid.setAdapter(topicAdapter);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showToast(ClassAddPaperActivity.this, "载入出错");
                    }
                } else {
                    AppUtils.showToast(ClassAddPaperActivity.this, "载入出错");
                }
            }
        }
    };

    /**
     * The classid parameter receives the class name and is sent as "classname". The child id goes
     * as "sendid", and xj and xq are passed as they are.
     */
    public void loadTopics(String classid, String xj, String xq)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("userid", MainView.m_SelfID);
            data.put("sendid", MainView.m_ChildrenID);
            data.put("classname", classid);
            data.put("xj", xj);
            data.put("xq", xq);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog.show("载入中请稍后");
        AppUtils.postJson("/if/getclassdata", data.toString(), loadHandler);
    }
}
