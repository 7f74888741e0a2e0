/*
 * Shows the signed-in user's review plan as a grid of notices, one or two per child. Each onResume
 * posts the user id from MainView.m_SelfID, and m_ReviewPlanHandler turns the returned data array
 * into Paper objects in m_PaperList and display entries in m_List, then binds m_List to a new
 * ReviewListAdapter. Child names and avatar file names come from MainView.m_ChildList. Tapping an
 * entry that is not a web notice finds its paper in m_PaperList and opens PaperActivity with it
 * placed in PaperListActivity.g_Paper.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.dalmevel.client.paper.Paper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,View.OnClickListener {
    private GridView m_GridView;
    private ReviewListAdapter m_Adapter;
    /**
     * Every paper in the last reply, in server order, including papers whose child gets no further
     * entry in m_List.
     */
    private List<Paper> m_PaperList;
    /**
     * Rows of the grid; indexes here match the positions passed to onItemClick.
     */
    private List<ReviewInfoData> m_List;
    public LoadingDialog progressUtil = null;
    Button m_BackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_list);

        progressUtil = new LoadingDialog(this);
        this.m_GridView = (GridView) this.findViewById(R.id.listtopic_grid_view);
        this.m_GridView.setOnItemClickListener(this);
        m_PaperList = new ArrayList<>();
        m_List = new ArrayList<>();
        m_BackButton = (Button) findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        // Reloads on every return to the screen, so the grid reflects the server each time another
        // screen closes over it.
        super.onResume();
        progressUtil.show("\u8f7d\u5165\u4e2d");
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", MainView.m_SelfID);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getreviewplan", m_JsonObj.toString(), m_ReviewPlanHandler);
    }

    @Override
    public void onClick(View v)
    {
        if(v == m_BackButton)
        {
            finish();
        }
    }


    //消息响应函数
    protected Handler m_ReviewPlanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_Result = m_JsonObject.getString("error");
                        // Here "false" in the error key means success; any other value shows the
                        // load-failed toast.
                        if (m_Result.equals("false")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            // Both lists are emptied before refilling, so repeated reloads do not
                            // duplicate rows.
                            m_PaperList.clear();
                            m_List.clear();
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_PaperJson = m_JsonArray.getJSONObject(i);

                                Paper m_Paper = new Paper();
                                m_Paper.m_Id = m_PaperJson.getString("id");
                                m_Paper.m_Name = m_PaperJson.getString("name");
                                Log.i("thinker" , m_Paper.m_Name);
                                m_Paper.m_ChildrenID = m_PaperJson.getString("childrenid");
                                // The course is stored behind a fixed label prefix and the
                                // creation time is passed through AppUtils.ParseTimeNoTime; a
                                // missing key or a needdel value JSONObject cannot read as an int
                                // throws and ends the whole load in the catch below.
                                m_Paper.m_Course = "\u5b66\u79d1:" + m_PaperJson.getString("course");
                                m_Paper.m_Date = AppUtils.ParseTimeNoTime(m_PaperJson.getString("createdAt"));
                                m_Paper.m_Auto = "" + m_PaperJson.getInt("needdel");
                                m_Paper.m_Done = m_PaperJson.getString("done");
                                m_Paper.m_Type = m_PaperJson.getString("type");
                                m_Paper.m_ClassId = m_PaperJson.getString("classid");
                                m_Paper.m_SubjectIds = m_PaperJson.getString("subjectids");
                                m_PaperList.add(m_Paper);

                                // Only the first paper of each child yields entries; later papers
                                // of a child already in m_List are kept in m_PaperList only.
                                // Example: papers A and B for child 1 and C for child 2 give
                                // entries for A and C alone.
                                boolean b_Find = false;

                                for(int j = 0 ; j < m_List.size() ; j++)
                                {
                                    ReviewInfoData m_Tmp = m_List.get(j);
                                    if(m_Tmp.m_ChildrenID.equals(m_Paper.m_ChildrenID))
                                    {
                                        b_Find = true;
                                        break;
                                    }
                                }

                                if(!b_Find)
                                {
                                    String m_ChildrenName = "";//孩子名字
                                    String m_ChildrenImage = "";//头像文件名
                                    // Linear search of the cached children by id; if none matches,
                                    // the name and image keep their initial values.
                                    for(int j = 0 ; j < MainView.m_ChildList.size() ; j++)
                                    {
                                        ChildData m_Tmp = MainView.m_ChildList.get(j);
                                        if(m_Tmp.m_ID.equals(m_Paper.m_ChildrenID))
                                        {
                                            m_ChildrenName = m_Tmp.m_Name;
                                            m_ChildrenImage = m_Tmp.m_HeadImagePath;
                                            break;
                                        }
                                    }

                                    {
                                        ReviewInfoData m_Tmp = new ReviewInfoData();
                                        // The first entry for a child is always a web notice with
                                        // its image shown.
                                        m_Tmp.b_Web = true;
                                        m_Tmp.b_ShowImage = true;
                                        m_Tmp.b_Long = false;
                                        m_Tmp.m_ChildrenName = m_ChildrenName;
                                        m_Tmp.m_ChildrenID = m_Paper.m_ChildrenID;
                                        m_Tmp.m_ChildrenImage = m_ChildrenImage;
                                        m_Tmp.m_PaperName = m_Paper.m_Name;
                                        m_Tmp.m_PaperID = m_Paper.m_Id;
                                        m_Tmp.m_Time = m_Paper.m_Date;
                                        m_List.add(m_Tmp);

                                        // A done value that is null, the text "null" or empty
                                        // marks an unfinished paper and adds a second, clickable
                                        // entry right after the first; null is tested first so
                                        // equals is never called on it. Example: paper A with done
                                        // "" yields a web entry for A followed by a non-web entry
                                        // for A.
                                        if(m_Paper.m_Done == null || m_Paper.m_Done.equals("null") || m_Paper.m_Done.equals(""))
                                        {
                                            //创建显示试卷的数据结构
                                            ReviewInfoData m_Tmp1 = new ReviewInfoData();
                                            m_Tmp1.b_Web = false;
                                            m_Tmp1.b_ShowImage = false;
                                            m_Tmp1.b_Long = true;
                                            m_Tmp1.m_ChildrenName = m_ChildrenName;
                                            m_Tmp1.m_ChildrenImage = m_ChildrenImage;
                                            m_Tmp1.m_PaperName = m_Paper.m_Name;
                                            m_Tmp1.m_ChildrenID = m_Paper.m_ChildrenID;
                                            m_Tmp1.m_Time = m_Paper.m_Date;
                                            m_Tmp1.m_PaperID = m_Paper.m_Id;
                                            m_List.add(m_Tmp1);
                                        }
                                    }
                                }
                            }

                            // A new adapter is built over m_List on every successful load,
                            // replacing the previous one on the grid.
                            m_Adapter = new ReviewListAdapter(ReviewListActivity.this, m_List);
                            m_GridView.setAdapter(m_Adapter);
                        } else {
                            AppUtils.showToast(ReviewListActivity.this, "\u52a0\u8f7d\u5931\u8d25");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(ReviewListActivity.this, "\u52a0\u8f7d\u5931\u8d25");
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ReviewInfoData m_Tmp = m_List.get(position);
        // Only entries with b_Web false open a paper; taps on web entries are ignored.
        if(!m_Tmp.b_Web)
        {
            for(int i = 0 ; i < m_PaperList.size() ; i++)
            {
                Paper m_Paper = m_PaperList.get(i);
                // m_PaperID was assigned the very String object held in m_Id, so this reference
                // comparison finds the paper that produced the entry.
                if(m_Paper.m_Id == m_Tmp.m_PaperID)
                {
                    // The paper reaches PaperActivity through this static field, set before
                    // startActivity, not through the Intent.
                    PaperListActivity.g_Paper = m_Paper;
                    Intent intent = new Intent(this, PaperActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }
    }
}
