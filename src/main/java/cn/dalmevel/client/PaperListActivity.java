/*
 * Lists the user's papers in two grids, not yet reviewed and reviewed, and opens PaperActivity for
 * the one tapped. Each onResume posts the user id, and m_PaperHandler rebuilds both lists and
 * adapters from the reply, so the grids refresh whenever the screen comes back to the front,
 * including after PaperActivity closes. A paper is kept only when its child id matches an entry in
 * MainView.m_ChildList, and kept papers are split on done equal to "1". The tapped paper is handed
 * over through the static g_Paper, which PaperActivity reads in onCreate and when sending.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.dalmevel.client.paper.Paper;
import cn.dalmevel.client.paper.PaperRelation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//答卷列表
public class PaperListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Shared with PaperActivity; set in onItemClick just before that activity starts, and keeps
     * the last paper chosen.
     */
    public static Paper g_Paper;
    private GridView m_GridView;
    private PaperListAdapter m_Adapter;
    private Button m_BackButton;

    private GridView m_ReadGridView;
    private PaperListAdapter m_ReadAdapter;


    /**
     * Backing lists for the unread and read grids; onItemClick indexes them by grid position, so
     * each must stay the list given to its adapter.
     */
    private List<Paper> m_PaperList;
    private List<Paper> m_ReadPaperList;
    private TextView m_UnreadText;
    private TextView m_ReadText;

    public LoadingDialog progressUtil = null;


    @Override
    protected void onResume() {
        // Runs after onCreate in the activity lifecycle, so progressUtil already exists; the same
        // id is sent as both sendid and userid.
        super.onResume();
        progressUtil.show("载入中");
        JSONObject m_RootObj = new JSONObject();
        try {
            m_RootObj.put("sendid", MainView.m_SelfID);
            m_RootObj.put("userid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getpaperclientex", m_RootObj.toString(), m_PaperHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_list);
        progressUtil = new LoadingDialog(this);
        m_GridView = (GridView) findViewById(R.id.listpaper_grid_view);
        m_GridView.setOnItemClickListener(this);
        m_GridView.setOnScrollListener(this);
        m_ReadGridView = (GridView) findViewById(R.id.readlistpaper_grid_view);
        m_ReadGridView.setOnItemClickListener(this);
        m_ReadGridView.setOnScrollListener(this);
        m_PaperList = new ArrayList<Paper>();
        m_ReadPaperList = new ArrayList<Paper>();
        m_BackButton = (Button) findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        m_UnreadText = (TextView) findViewById(R.id.unreadcount);
        m_ReadText = (TextView) findViewById(R.id.readcount);
    }

    /**
     * Only msg.what 200 is handled; an error reply, empty data, null body or parse failure each
     * show a toast and close the screen.
     */
    protected Handler m_PaperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr = m_JsonObject.getString("error");
                        if (m_ErrorStr.equals("true")) {
                            AppUtils.showToast(PaperListActivity.this, "加载失败");
                            finish();
                        } else {

                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            // finish() does not return from this method, so with no data the loops
                            // below add nothing and both grids are set to empty lists.
                            if (m_JsonArray.length() <= 0) {
                                AppUtils.showToast(PaperListActivity.this, "您还没有出过试卷，请进入网站生成试卷");
                                finish();
                            }
                            m_PaperList.clear();
                            m_ReadPaperList.clear();
                            // Papers are parsed into a temporary list first and move into the two
                            // display lists only after matching a child.
                            List<Paper> m_TmpList = new ArrayList<Paper>();
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_PaperJson = m_JsonArray.getJSONObject(i);
                                Paper m_Paper = new Paper();
                                m_Paper.m_Id = m_PaperJson.getString("id");
                                m_Paper.m_Name = m_PaperJson.getString("name");
                                m_Paper.m_Course = m_PaperJson.getString("course");
                                m_Paper.m_Date = AppUtils.formatDate(m_PaperJson.getString("createdAt"));
                                // needdel is stored as m_Auto, the flag PaperActivity compares
                                // with "0" to choose between a local times update and the auto
                                // field.
                                m_Paper.m_Auto = "" + m_PaperJson.getInt("needdel");
                                m_Paper.m_ChildrenID = "" + m_PaperJson.getInt("childrenid");
                                m_Paper.m_Done = m_PaperJson.getString("done");
                                m_Paper.m_Type = m_PaperJson.getString("type");
                                m_Paper.m_ClassId = m_PaperJson.getString("classid");
                                m_Paper.m_SubjectIds = m_PaperJson.getString("subjectids");
                                JSONArray m_RelationArray = m_PaperJson.getJSONArray("paper_relations");
                                m_Paper.m_PaperRelations = new ArrayList<PaperRelation>();
                                // Only id and subjectid are read per relation here; i_Count is not
                                // set on these entries.
                                for (int j = 0; j < m_RelationArray.length(); j++) {
                                    JSONObject m_RelJson = m_RelationArray.getJSONObject(j);
                                    PaperRelation m_Rel = new PaperRelation();
                                    m_Rel.m_Id = m_RelJson.getString("id");
                                    m_Rel.m_SubjectId = m_RelJson.getString("subjectid");
                                    m_Paper.m_PaperRelations.add(m_Rel);
                                }
                                // m_Count is the number of relations, for example "5" for a paper
                                // with five relations.
                                m_Paper.m_Count = "" + m_Paper.m_PaperRelations.size();
                                m_TmpList.add(m_Paper);
                            }
                            // Each child is checked against every paper: a paper whose childrenid
                            // matches no child appears in neither grid, and one matching two
                            // children with the same id is added twice.
                            for (int i = 0; i < MainView.m_ChildList.size(); i++) {
                                ChildData m_ChildData = MainView.m_ChildList.get(i);
                                for (int j = 0; j < m_TmpList.size(); j++) {
                                    Paper m_TmpData = m_TmpList.get(j);
                                    if (m_ChildData.m_ID.equals(m_TmpData.m_ChildrenID)) {
                                        m_TmpData.m_ChildrenHeadPath = m_ChildData.m_HeadImagePath;
                                        // done equal to "1" puts the paper in the reviewed grid;
                                        // null or any other value leaves it in the unreviewed one.
                                        if (m_TmpData.m_Done != null && m_TmpData.m_Done.equals("1")) {
                                            m_ReadPaperList.add(m_TmpData);
                                        } else {
                                            m_PaperList.add(m_TmpData);
                                        }
                                    }
                                }
                            }
                            // New adapters are built on every reply rather than notifying the old
                            // ones.
                            m_Adapter = new PaperListAdapter(PaperListActivity.this, m_PaperList);
                            m_ReadAdapter = new PaperListAdapter(PaperListActivity.this, m_ReadPaperList);
                            m_GridView.setAdapter(m_Adapter);
                            m_ReadGridView.setAdapter(m_ReadAdapter);
                            m_UnreadText.setText("带回顾试卷(" + m_PaperList.size() + ")");
                            m_ReadText.setText("已回顾试卷(" + m_ReadPaperList.size() + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(PaperListActivity.this, "读取失败");
                        finish();
                    }
                } else {
                    AppUtils.showToast(PaperListActivity.this, "读取失败");
                    finish();
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid that fired the click picks the list, and position indexes that list directly.
        if (parent == m_GridView) {
            g_Paper = m_PaperList.get(position);
        } else {
            g_Paper = m_ReadPaperList.get(position);
        }
        Intent intent = new Intent(this, PaperActivity.class);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
