/*
 * Lets the user view, add and delete error-question sources for the current child, and syncs each
 * change with the server. onCreate wires the buttons and calls GetData. Its response handler
 * rebuilds m_List with three fixed entries in front, then redraws one row per entry through
 * ClearLayout and InitLayout. Adding posts a new named source, and deleting posts a delete flag
 * for the chosen id; after each successful change, GetData reloads the screen from the server. Row
 * index i in m_DeleteList matches index i in m_List, which is how a tapped delete button maps back
 * to its source.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener for the edit, back and add buttons and for every row's
 * delete button, so onClick tells them apart by comparing view references.
 */
public class SourceActivity extends AppCompatActivity implements View.OnClickListener{
    //编辑按钮
    Button m_EditButton;
    //添加按钮
    Button m_AddButton;
    //返回按钮
    Button m_BackButton;
    //获得当前状态
    boolean b_Edit  = false;
    //数据
    ArrayList<LabelData> m_List;
    //删除按钮列表
    ArrayList<Button> m_DeleteList;
    //进度对话框
    LoadingDialog m_ProgressUtil;
    //布局
    LinearLayout m_LinearLayout;
    //选中的
    public int i_Pos = 0;

    /**
     * All views must be looked up before GetData runs, because its response handler writes into
     * m_LinearLayout and m_EditButton; the lists are created first for the same reason.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source);

        m_List = new ArrayList<>();
        m_DeleteList = new ArrayList<>();
        m_ProgressUtil = new LoadingDialog(this);
        m_EditButton = (Button)findViewById(R.id.rightbutton);
        m_EditButton.setOnClickListener(this);
        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_AddButton = (Button)findViewById(R.id.addbutton);
        m_AddButton.setOnClickListener(this);
        m_LinearLayout = (LinearLayout)findViewById(R.id.linlay);

        // The loading dialog shown here is dismissed by m_LabelHandler when the result code is
        // 200.
        GetData();
    }

    @Override
    public void onClick(View v) {
        // The edit button toggles delete mode. b_Edit is read to choose the branch and is flipped
        // only at the end, so the branch acts on the old state.
        if(v==m_EditButton)
        {
            // Leaving edit mode hides every delete button, including the fixed rows, and restores
            // the label.
            if(b_Edit)
            {
                for(int i=0;i<m_DeleteList.size();i++)
                {
                    Button m_DeleteButton = m_DeleteList.get(i);
                    //隐藏删除按钮
                    m_DeleteButton.setVisibility(View.GONE);
                }
                m_EditButton.setText("编辑");
            }
            else
            {
                //前三个固定来源不能删除
                for(int i=0;i<m_DeleteList.size();i++)
                {
                    // Indices 0 to 2 are the fixed entries that m_LabelHandler inserts at the
                    // front, so their buttons are left untouched; with five rows, only buttons 3
                    // and 4 become visible.
                    if(i==0||i==1||i==2)
                    {

                    }
                    else
                    {
                        Button m_DeleteButton = m_DeleteList.get(i);
                        //显示删除按钮
                        m_DeleteButton.setVisibility(View.VISIBLE);
                    }
                }

                m_EditButton.setText("完成");
            }

            b_Edit = !b_Edit;
        }
        else if(v==m_BackButton)
        {
            this.finish();
        }//添加来源
        else if(v==m_AddButton)
        {
            // The EditText is final so the anonymous positive-button listener can read its text
            // when the dialog is confirmed.
            final EditText inputServer = new EditText(this);
            inputServer.setFocusable(true);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("添加错题来源").setView(inputServer).setNegativeButton(
                    "取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String inputName = inputServer.getText().toString();
                    // Input that fails AppUtils.checkLength6 only shows a toast; no request is
                    // sent.
                    if(AppUtils.checkLength6(inputName))
                    {
                        //发送
                        AddLabel(inputName);
                    }
                    else
                    {
                        AppUtils.showToast(SourceActivity.this,"错题来源不能为空或者超过6");
                    }
                }
            });

            builder.show();
        }
        else
        {
            // Any other view is searched for among the delete buttons. Its position is both its
            // index in m_DeleteList and the index of its source in m_List.
            for(int i=0;i<m_DeleteList.size();i++)
            {
                Button m_DeleteButton = m_DeleteList.get(i);
                if(v==m_DeleteButton)
                {
                    // The index is stored in a field because the loop variable keeps changing and
                    // cannot be captured by the anonymous listener; the listener reads i_Pos only
                    // when the user confirms.
                    i_Pos = i;
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle("是否确认删除").setNegativeButton(
                            "取消", null);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_ProgressUtil.show("发送中");

                            // The chosen entry's id is what Delete sends to the server.
                            LabelData m_LabelData = m_List.get(i_Pos);
                            Delete(m_LabelData.m_Id);
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    //添加数据
    private void AddLabel(String name)
    {
        // Builds {userid, jsondata:{name, id, childrenid}}, where id is a fresh random UUID on
        // every call, so each add sends a different id even for a repeated name.
        m_ProgressUtil.show("发送中");

        JSONObject m_JsonObj = new JSONObject();
        JSONObject m_RootObj = new JSONObject();
        try {
            m_JsonObj.put("name",name);
            //随机ID
            m_JsonObj.put("id", UUID.randomUUID());
            //对应的ID
            m_JsonObj.put("childrenid", MainView.m_ChildrenID);
            m_RootObj.put("userid", MainView.m_SelfID);
            m_RootObj.put("jsondata", m_JsonObj);

        } catch (JSONException e) {
            // A JSONException is only printed; the request is still posted with whatever fields
            // were set before it.
            e.printStackTrace();
        }
        // The reply goes to m_AddLabelHandler, which also dismisses the dialog shown above.
        AppUtils.postJson("/interface/insertsource", m_RootObj.toString(), m_AddLabelHandler);
    }

    //删除数据
    private void Delete(String sid)
    {
        // Deletion goes to the update endpoint as a del value of "1" on the source id, not as a
        // separate delete call.
        m_ProgressUtil.show("发送中");

        JSONObject m_JsonObj = new JSONObject();
        JSONObject m_RootObj = new JSONObject();
        try {
            m_JsonObj.put("del","1");
            m_JsonObj.put("id",sid);
            m_RootObj.put("userid", MainView.m_SelfID);
            m_RootObj.put("jsondata", m_JsonObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/updatesource", m_RootObj.toString(), m_UpdateLabelHandler);
    }

    //添加数据
    private Handler m_AddLabelHandler = new Handler(){
        // Handlers created as field initializers bind to the looper of the thread that constructs
        // the activity, so handleMessage can touch views. Only msg.what 200 is handled, and any
        // other value is ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //请求成功
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();

                String m_ResultString = (String)msg.obj;
                if(m_ResultString!=null)
                {
                    try {
                        // A body that is not JSON, or that lacks an error key, throws here; the
                        // catch reports it the same way as a server error.
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        // The error value decides the outcome: exactly "true" means failure, and
                        // any other value is treated as success.
                        String str_error = m_JsonObject.getString("error");
                        //若服务器返回错误，则输出错误信息
                        if(str_error.equals("true"))
                        {
                            System.out.println("载入失败");
                            AppUtils.showToast(SourceActivity.this, "添加失败");
                        }
                        else
                        {
                            // Success reloads through GetData instead of adding a row locally, so
                            // both the list and the rows are rebuilt from the server's answer.
                            System.out.println("添加成功");
                            //重新获得数据
                            GetData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                        AppUtils.showToast(SourceActivity.this, "添加失败");
                    }
                }
                else
                {
                    System.out.println("载入失败");
                    AppUtils.showToast(SourceActivity.this, "添加失败");
                }
            }
        }
    };

    //删除数据
    private Handler m_UpdateLabelHandler = new Handler(){
        // Same flow as m_AddLabelHandler with delete-specific messages. A successful delete
        // reloads through GetData, which also turns edit mode off via ClearLayout.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //请求成功
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();

                String m_ResultString = (String)msg.obj;
                if(m_ResultString!=null)
                {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String str_error = m_JsonObject.getString("error");
                        //若服务器返回错误，则输出错误信息
                        if(str_error.equals("true"))
                        {
                            System.out.println("发送失败");
                            AppUtils.showToast(SourceActivity.this, "删除失败");
                        }
                        else
                        {
                            System.out.println("删除成功");
                            //重新获得数据
                            GetData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("发送失败");
                        AppUtils.showToast(SourceActivity.this, "删除失败");
                    }
                }
                else
                {
                    System.out.println("发送失败");
                    AppUtils.showToast(SourceActivity.this, "删除失败");
                }
            }
        }
    };

    /**
     * Turns edit mode off and drops all rows and button references. It must run before InitLayout;
     * otherwise new buttons would be appended after stale ones and their indices would no longer
     * line up with m_List.
     */
    private void ClearLayout()
    {
        b_Edit  = false;
        m_EditButton.setText("编辑");
        m_DeleteList.clear();
        m_LinearLayout.removeAllViews();
    }

    /**
     * Inflates one keywordline row per m_List entry, in order, and adds each row's delete button
     * to m_DeleteList at the same index, with this activity as its listener.
     */
    private void InitLayout()
    {
        LayoutInflater inflater = getLayoutInflater();

        for(int i=0;i<m_List.size();i++)
        {
            LabelData m_LabelData = m_List.get(i);
            // Inflating with a null parent means the root layout params from the row XML are not
            // applied when the row is added.
            View layout = inflater.inflate(R.layout.keywordline, null);

            Button m_Button = (Button)layout.findViewById( R.id.deletebutton );
            m_Button.setOnClickListener(this);
            m_DeleteList.add(m_Button);

            TextView m_TextView = (TextView)layout.findViewById( R.id.keytext );
            m_TextView.setText(m_LabelData.m_Name);

            m_LinearLayout.addView(layout);
        }

    }

    //载入数据
    private Handler m_LabelHandler = new Handler(){
        // On a successful reply, the data array replaces m_List and the rows are rebuilt.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //请求成功
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();

                String m_ResultString = (String)msg.obj;
                if(m_ResultString!=null)
                {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String str_error = m_JsonObject.getString("error");
                        //若服务器返回错误，则输出错误信息
                        if(str_error.equals("true"))
                        {
                            System.out.println("载入失败");
                        }
                        else
                        {
                            // m_List is cleared only after the error check, so a server error
                            // leaves the previous list and rows in place.
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");

                            //清除数据
                            m_List.clear();

                            // Each item must carry both id and name; a missing key throws into the
                            // catch below.
                            for(int i=0;i<m_JsonArray.length();i++)
                            {
                                JSONObject m_LabelJson = m_JsonArray.getJSONObject(i);
                                LabelData m_LabelData = new LabelData();
                                m_LabelData.m_Id = m_LabelJson.getString("id");
                                m_LabelData.m_Name = m_LabelJson.getString("name");
                                m_List.add(m_LabelData);
                            }

                            //在列表前面插入三个固定来源
                            LabelData m_TmpLabelData = new LabelData();
                            // Each fixed entry is inserted at index 0, so they end up in reverse
                            // order. After the three inserts the list starts 考试, 作业, 课外作业 and is
                            // followed by the server items; two server items give five rows.
                            m_TmpLabelData.m_Name = "课外作业";
                            m_TmpLabelData.m_Id = "";
                            m_List.add(0, m_TmpLabelData);

                            LabelData m_TmpLabelData1 = new LabelData();
                            m_TmpLabelData1.m_Name = "作业";
                            m_TmpLabelData1.m_Id = "";
                            m_List.add(0, m_TmpLabelData1);

                            LabelData m_TmpLabelData2 = new LabelData();
                            m_TmpLabelData2.m_Name = "考试";
                            m_TmpLabelData2.m_Id = "";
                            m_List.add(0, m_TmpLabelData2);

                            //清空布局
                            ClearLayout();

                            //初始化
                            InitLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                    }
                }
                else
                {
                    System.out.println("载入失败");
                }
            }
        }
    };

    /**
     * Requests the sources for the current user and child. The same call serves the first load and
     * every reload after an add or delete.
     */
    private void GetData()
    {
        m_ProgressUtil.show("载入中");

        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", MainView.m_SelfID);
            m_JsonObj.put("sendid",MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The child id goes under the key sendid here, while AddLabel sends the same MainView
        // value as childrenid.
        AppUtils.postJson("/interface/getsource",m_JsonObj.toString(),m_LabelHandler);
    }
}
