/*
 * Shows the signed-in user's comments in two grids, unread and read, grouped by child. Each time
 * the screen resumes it posts the user ID to the comment-list endpoint. The response handler
 * parses the entries and matches each to a child in MainView.m_ChildList. It then fills the two
 * lists, flags the first and last entry of each child's run, builds fresh adapters and updates the
 * two count labels. Tapping an entry opens DetailActivity with that entry's subject ID, and the
 * back button closes the screen.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public LoadingDialog progressUtil = null;
    private GridView m_GridView;
    private GridView m_ReadGridView;

    /**
     * Only the response handler fills these lists, and the adapters wrap these same list objects,
     * so a grid position is also an index into the matching list; onItemClick relies on this.
     */
    private List<CommentInfoData> m_ReadList;
    private List<CommentInfoData> m_UnReadList;

    private TextView m_UnreadText;
    private TextView m_ReadText;

    private CommentListAdapter m_Adapter;
    private CommentListAdapter m_ReadAdapter;
    Button m_BackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        progressUtil = new LoadingDialog(this);

        m_GridView = (GridView) findViewById(R.id.unread_grid_view);
        m_GridView.setOnItemClickListener(this);

        m_ReadGridView = (GridView) findViewById(R.id.read_grid_view);
        m_ReadGridView.setOnItemClickListener(this);

        m_ReadList = new ArrayList<>();
        m_UnReadList = new ArrayList<>();

        m_BackButton = (Button) findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_UnreadText = (TextView) findViewById(R.id.unreadcount);
        m_ReadText = (TextView) findViewById(R.id.readcount);
    }

    /**
     * Sends the request without waiting; the reply arrives later as a message on
     * m_CommentListHandler. If putting the user ID fails, the stack trace is printed and the body
     * is sent without that key.
     */
    private void GetCommentList() {
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getcommentlist", m_JsonObj.toString(), m_CommentListHandler);
    }

    @Override
    protected void onResume() {
        // Fetching here rather than in onCreate reloads both lists every time the user comes back
        // to this screen, for example after opening a comment in DetailActivity.
        super.onResume();
        GetCommentList();
    }

    /**
     * Runs on the UI thread it was created on, so it can update views directly. Only messages with
     * what 200 and a non-null string body are processed; anything else leaves the current lists
     * and grids unchanged.
     */
    protected Handler m_CommentListHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String m_ResultString;
                m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr;
                        m_ErrorStr = m_JsonObject.getString("error");
                        // The error field is compared as the text "false". Any other value shows
                        // the failure toast and leaves the lists as they were, while a JSON parse
                        // error or missing key goes to the catch block below.
                        if (m_ErrorStr.equals("false")) {
                            m_UnReadList.clear();
                            m_ReadList.clear();

                            // All entries are parsed into this temporary list first, so a missing
                            // field makes getString throw before any child matching happens, and
                            // the whole response is treated as failed.
                            List<CommentInfoData> m_TmpList = new ArrayList<>();

                            CommentInfoData m_Tmp;
                            JSONArray m_JsonArray;
                            m_JsonArray = m_JsonObject.getJSONArray("data");
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                m_Tmp = new CommentInfoData();
                                JSONObject m_CommentJson = m_JsonArray.getJSONObject(i);
                                m_Tmp.m_SubjectID = m_CommentJson.getString("m_subjectid");
                                m_Tmp.m_Read = m_CommentJson.getString("m_read");
                                m_Tmp.m_Time = AppUtils.formatDate(m_CommentJson.getString("m_date"));
                                m_Tmp.m_TeacherName = m_CommentJson.getString("m_teachername");
                                m_Tmp.m_ClassName = m_CommentJson.getString("m_classname");
                                m_Tmp.m_ChildrenID = m_CommentJson.getString("m_childrenid");
                                m_TmpList.add(m_Tmp);
                            }

                            // The outer loop runs over children and the inner loop over all
                            // entries, so each list is ordered by child in m_ChildList order and,
                            // within a child, by server order. Entries whose m_ChildrenID matches
                            // no child are dropped from both lists. Example: children A, B and
                            // entries [A unread, B read, A unread] give unread [A1, A3] and read
                            // [B2].
                            for(int i=0;i<MainView.m_ChildList.size();i++){
                                // These flags reset for each child, so b_ShowImage is true only on
                                // a child's first entry in each list; in the example above A1 and
                                // B2 get it and A3 does not.
                                boolean b_UnReadFirst = true;
                                boolean b_ReadFirst = true;

                                ChildData m_ChildData = MainView.m_ChildList.get(i);
                                for(int j=0;j<m_TmpList.size();j++){
                                    CommentInfoData m_TmpData = m_TmpList.get(j);
                                    if(m_ChildData.m_ID.equals(m_TmpData.m_ChildrenID)){
                                        m_TmpData.m_ChildrenName = m_ChildData.m_Name;
                                        m_TmpData.m_ChildrenImage = m_ChildData.m_HeadImagePath;
                                        // Only the exact value "0" counts as unread; every other
                                        // m_read value goes to the read list.
                                        if(m_TmpData.m_Read.equals("0")){
                                            if(b_UnReadFirst){
                                                b_UnReadFirst = false;
                                                m_TmpData.b_ShowImage = true;
                                            }else{
                                                m_TmpData.b_ShowImage = false;
                                            }
                                            m_UnReadList.add(m_TmpData);
                                        }else{
                                            if(b_ReadFirst){
                                                b_ReadFirst = false;
                                                m_TmpData.b_ShowImage = true;
                                            }else{
                                                m_TmpData.b_ShowImage = false;
                                            }
                                            m_ReadList.add(m_TmpData);
                                        }
                                    }
                                }
                            }

                            // Walking each list from the end, b_Long is set whenever an entry's
                            // child ID differs from that of the entry just after it, which marks
                            // the last entry of each child's run. Example: unread [A, A, B] sets
                            // it on index 2 (B) and index 1 (A) but not index 0. The flag is only
                            // ever set to true here, never cleared.
                            String LastChildrenID = "";
                            CommentInfoData m_TmpData;
                            if(m_UnReadList.size()>0){
                                for(int i=m_UnReadList.size()-1;i>=0;i--){
                                    m_TmpData = m_UnReadList.get(i);
                                    if(!LastChildrenID.equals(m_TmpData.m_ChildrenID)){
                                        LastChildrenID = m_TmpData.m_ChildrenID;
                                        m_TmpData.b_Long = true;
                                    }
                                }
                            }
                            LastChildrenID = "";
                            if(m_ReadList.size()>0){
                                for(int i=m_ReadList.size()-1;i>=0;i--){
                                    m_TmpData = m_ReadList.get(i);
                                    if(!LastChildrenID.equals(m_TmpData.m_ChildrenID)){
                                        LastChildrenID = m_TmpData.m_ChildrenID;
                                        m_TmpData.b_Long = true;
                                    }
                                }
                            }

                            // New adapters are created on each successful response rather than
                            // notifying the old ones; they wrap the same list objects that
                            // onItemClick indexes.
                            m_Adapter = new CommentListAdapter(CommentListActivity.this,m_UnReadList);
                            m_GridView.setAdapter(m_Adapter);

                            m_ReadAdapter = new CommentListAdapter(CommentListActivity.this,m_ReadList);
                            m_ReadGridView.setAdapter(m_ReadAdapter);

                            // The labels show the list sizes after matching, so entries dropped
                            // for having no matching child are not counted.
                            m_UnreadText.setText("未读评语("+m_UnReadList.size()+")");
                            m_ReadText.setText("已读评语("+m_ReadList.size()+")");

                        } else {
                            AppUtils.showToast(CommentListActivity.this, "加载失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(CommentListActivity.this, "加载失败");
                    }
                }
            }
        }
    };

    private void ParseData(){

    }

    @Override
    public void onClick(View v) {
        if(v==m_BackButton){
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both grids, so the parent decides which list the position refers to.
        // The size check skips any position past the end of that list.
        if(parent==m_GridView){
            if(position<m_UnReadList.size()){
                CommentInfoData m_Tmp = m_UnReadList.get(position);
                Intent intent = new Intent(CommentListActivity.this,DetailActivity.class);
                // Only the subject ID is passed, under the key "sid".
                intent.putExtra("sid",m_Tmp.m_SubjectID);
                startActivity(intent);
            }
        }else if(parent==m_ReadGridView){
            if(position<m_ReadList.size()){
                CommentInfoData m_Tmp = m_ReadList.get(position);
                Intent intent = new Intent(CommentListActivity.this,DetailActivity.class);
                intent.putExtra("sid",m_Tmp.m_SubjectID);
                startActivity(intent);
            }
        }
    }
}
