/*
 * Lists the child's word papers for one class and routes a tap to the marking or the result
 * screen. onResume calls loadPapers, which posts a request with paperListHandler. The handler
 * parses the reply into papers and their labels in paperNames, which share indices and back the
 * list adapter. onItemClick takes the paper at the tapped index, stores it in the two statics and
 * starts the next screen.
 */
package cn.dalmevel.client.textbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The textbook of one class: the child's word papers of it, and the way to its word list. A paper
 * not marked yet opens for marking, a marked one opens its results; either way it becomes
 * currentPaper and selectedPaper, which those screens read.
 */
public class TextBookActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * A word paper as the list reply gives it. Each field is read from the key with the same name
     * in lower case, and type is read as an int.
     */
    public static class WordPaper {
        public String id;
        public String name;
        // 3 复习卷
        public int type;
        // 逗号分隔的单词 id, 试卷中的顺序
        public String subjectIds;
        public String checkMode;
        public String customOrder;
        /**
         * "1" means marked. Any other value shows as unmarked and opens for marking.
         */
        public String done;
    }

    /**
     * Static, so the paper outlives this activity and can be read by the screens it starts. Both
     * statics are set to the same paper on each tap.
     */
    public static WordPaper currentPaper;
    public static WordPaper selectedPaper;

    LoadingDialog loadingDialog;
    RelativeLayout backButton;
    TextView wordButton;
    ListView paperList;
    /**
     * papers and paperNames are cleared and filled together, so index i of one matches index i of
     * the other.
     */
    ArrayList<WordPaper> papers = new ArrayList<WordPaper>();
    ArrayList<String> paperNames = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    /**
     * Stays 0 when the starting intent carries no sid extra.
     */
    int classId = 0;
    String className;

    private Handler paperListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 200 is handled, and only then is the loading dialog dismissed; msg.obj
            // is read as the reply text.
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String resultstr = (String) msg.obj;
                if (resultstr != null) {
                    try {
                        JSONObject resultjson = new JSONObject(resultstr);
                        // getString turns a JSON boolean true into the text "true", so either form
                        // reads as a failure.
                        if (resultjson.getString("error").equals("true")) {
                            AppUtils.showToast(TextBookActivity.this, "载入失败");
                        } else {
                            JSONArray data = resultjson.getJSONArray("data");
                            // Both lists are cleared before parsing. A missing key throws
                            // mid-loop, which leaves the earlier items in the lists while the
                            // catch shows the failure toast without notifying the adapter.
                            papers.clear();
                            paperNames.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                WordPaper paper = new WordPaper();
                                paper.id = item.getString("id");
                                paper.name = item.getString("name");
                                paper.type = item.getInt("type");
                                paper.subjectIds = item.getString("subjectids");
                                paper.checkMode = item.getString("checkmode");
                                paper.customOrder = item.getString("customorder");
                                paper.done = item.getString("done");
                                papers.add(paper);
                                // Label example: name "Unit 1" with done "1" gives "Unit 1  已判";
                                // any other done value gives "Unit 1  未判".
                                paperNames.add(paper.name + (paper.done.equals("1") ? "  已判" : "  未判"));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(TextBookActivity.this, "载入失败");
                    }
                } else {
                    AppUtils.showToast(TextBookActivity.this, "载入失败");
                }
            }
        }
    };

    private void loadPapers() {
        loadingDialog.show("载入中");
        JSONObject sendjson = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number. Even if it throws, the
        // request is still posted after the catch.
        try {
            sendjson.put("userid", MainView.m_SelfID);
            sendjson.put("childrenid", MainView.m_ChildrenID);
            sendjson.put("sendid", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/iftextbook/getwordpaperlist", sendjson.toString(), paperListHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textbook);
        loadingDialog = new LoadingDialog(this);
        className = getIntent().getStringExtra("name");
        classId = getIntent().getIntExtra("sid", 0);
        ((TextView) findViewById(R.id.title)).setText(className);
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        wordButton = (TextView) findViewById(R.id.wordbutton);
        wordButton.setOnClickListener(this);
        paperList = (ListView) findViewById(R.id.paperlist);
        // The adapter holds paperNames itself, so calling notifyDataSetChanged after refilling
        // that list redraws the rows.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paperNames);
        paperList.setAdapter(adapter);
        paperList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从单词列表组卷回来时刷新
        loadPapers();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == wordButton) {
            Intent intent = new Intent(this, WordListActivity.class);
            intent.putExtra("name", className);
            // The word list is started with the same name and int class id that this screen
            // received.
            intent.putExtra("sid", classId);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignores a tap on an index the papers list does not hold.
        if (position < papers.size()) {
            WordPaper paper = papers.get(position);
            currentPaper = paper;
            selectedPaper = paper;
            if (paper.done.equals("1")) {
                Intent intent = new Intent(this, WordPaperDoneActivity.class);
                // Here sid carries the paper's id string, not the class id, and smartpaper carries
                // the paper's type.
                intent.putExtra("sid", paper.id);
                intent.putExtra("smartpaper", paper.type);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, WordPaperEXActivity.class));
            }
        }
    }
}
