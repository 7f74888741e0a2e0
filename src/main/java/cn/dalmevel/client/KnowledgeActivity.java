/*
 * Lists the knowledge points for the current child and lets the user add or remove them, in the
 * same pattern as the keyword screen but against the knowledge endpoints. GetData posts userid and
 * sendid, and m_LabelHandler turns the "data" array into m_List plus one row per entry. AddLabel
 * and Delete post changes whose handlers call GetData on success. The edit button shows or hides
 * every row's delete button. Only replies with what 200 are handled.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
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

public class KnowledgeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Single loading dialog for every request; the handler that receives the 200 reply closes it.
     */
    LoadingDialog m_ProgressUtil;
    Button m_EditButton;
    Button m_AddButton;
    Button m_BackButton;
    /**
     * Whether the delete buttons are currently visible; cleared when the rows are rebuilt.
     */
    boolean b_Edit=false;
    /**
     * Row delete buttons, kept in the same order as m_List so a button's index is its label's
     * index.
     */
    ArrayList<Button> m_DeleteList;
    LinearLayout m_LinearLayout;
    ArrayList<LabelData> m_List;


    /**
     * Index of the knowledge point awaiting confirmation; the confirm listener reads it after the
     * dialog closes.
     */
    public int i_Pos=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge);

        m_List=new ArrayList<LabelData>();
        m_DeleteList=new ArrayList<Button>();
        m_ProgressUtil=new LoadingDialog(KnowledgeActivity.this);

        m_EditButton=(Button)findViewById(R.id.rightbutton);
        m_EditButton.setOnClickListener(this);
        m_BackButton=(Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_AddButton=(Button)findViewById(R.id.addbutton);
        m_AddButton.setOnClickListener(this);
        m_LinearLayout=(LinearLayout)findViewById(R.id.linlay);

        // First fetch; the screen shows no rows until m_LabelHandler receives the reply.
        GetData();
    }

    @Override
    public void onClick(View v) {
        // Header buttons are matched by reference first; any other click is assumed to come from a
        // row delete button.
        if(v==m_EditButton)
        {
            // Changes every delete button together, then inverts b_Edit so the next tap reverses
            // it.
            if(b_Edit)
            {
                for(int i=0;i<m_DeleteList.size();i++)
                {
                    Button m_DeleteButton=m_DeleteList.get(i);
                    m_DeleteButton.setVisibility(View.GONE);
                }
                m_EditButton.setText("编辑");
            }
            else
            {
                for(int i=0;i<m_DeleteList.size();i++)
                {
                    Button m_DeleteButton=m_DeleteList.get(i);
                    m_DeleteButton.setVisibility(View.VISIBLE);
                }
                m_EditButton.setText("完成");
            }
            b_Edit=!b_Edit;
        }
        else if(v==m_BackButton)
        {
            finish();
        }
        else if(v==m_AddButton)
        {
            final EditText inputServer = new EditText(this);
            inputServer.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("添加知识点")
                    .setView(inputServer)
                    .setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String inputName = inputServer.getText().toString();
                    // AppUtils.checkLength6 decides whether the text is accepted; on false a toast
                    // is shown and nothing is posted.
                    if(!AppUtils.checkLength6(inputName)) {
                        AppUtils.showToast(KnowledgeActivity.this, "知识点不能为空或者超过6");
                        return;
                    }
                    AddLabel(inputName);
                }
            });
            builder.show();
        }
        else
        {
            // Finds which row's button was tapped; that index selects the entry in m_List.
            for(int i=0;i<m_DeleteList.size();i++)
            {
                Button m_DeleteButton=m_DeleteList.get(i);
                if(v==m_DeleteButton)
                {
                    i_Pos=i;
                    AlertDialog.Builder builder = new AlertDialog.Builder(KnowledgeActivity.this);
                    builder.setTitle("是否确认删除")
                            .setNegativeButton("取消", null);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_ProgressUtil.show("发送中");

                            // Looks up the entry only on confirm, using the index stored when the
                            // dialog was built.
                            LabelData m_LabelData=m_List.get(i_Pos);
                            Delete(m_LabelData.m_Id);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Sends {userid, jsondata:{name, id, childrenid}} to the insert endpoint, with a fresh random
     * UUID as the id; the reply goes to m_AddLabelHandler.
     */
    private void AddLabel(String str)
    {
        m_ProgressUtil.show("发送中");

        JSONObject m_JsonObj = new JSONObject();
        JSONObject m_RootObj=new JSONObject();
        try {
            m_JsonObj.put("name", str);
            m_JsonObj.put("id",UUID.randomUUID());
            m_JsonObj.put("childrenid",MainView.m_ChildrenID);
            m_RootObj.put("userid",MainView.m_SelfID);
            m_RootObj.put("jsondata",m_JsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/insertknowledge", m_RootObj.toString(), m_AddLabelHandler);
    }

    /**
     * Deletion is an update carrying del "1" and the entry's id; the reply goes to
     * m_UpdateLabelHandler.
     */
    private void Delete(String sid)
    {
        m_ProgressUtil.show("发送中");

        JSONObject m_JsonObj = new JSONObject();
        JSONObject m_RootObj=new JSONObject();
        try {
            m_JsonObj.put("del", "1");
            m_JsonObj.put("id",sid);
            m_RootObj.put("userid", MainView.m_SelfID);
            m_RootObj.put("jsondata",m_JsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/updateknowledge", m_RootObj.toString(), m_UpdateLabelHandler);
    }

    /**
     * Edit mode is reset together with the rows, because the new delete buttons replace the ones
     * it had toggled.
     */
    private void ClearLayout()
    {
        b_Edit=false;
        m_EditButton.setText("编辑");

        m_DeleteList.clear();
        m_LinearLayout.removeAllViews();
    }

    /**
     * Builds one keywordline row per m_List entry in list order, wiring each delete button to
     * onClick and adding it to m_DeleteList at the matching index.
     */
    private void InitLayout() {
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < m_List.size(); i++) {
            LabelData m_LabelData=m_List.get(i);

            View view = inflater.inflate(R.layout.keywordline, null);

            Button m_Button = (Button)view.findViewById(R.id.deletebutton);
            m_Button.setOnClickListener(this);
            m_DeleteList.add(m_Button);

            TextView m_TextView = (TextView) view.findViewById(R.id.keytext);
            m_TextView.setText(m_LabelData.m_Name);

            m_LinearLayout.addView(view);
        }
    }

    /**
     * Field-initialised with the no-argument constructor, so it runs on the main looper and can
     * update views; messages other than what 200 are ignored.
     */
    private Handler m_AddLabelHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200: {
                    m_ProgressUtil.dismiss();

                    String m_ResultString=(String)msg.obj;
                    if (m_ResultString != null) {
                        try{
                            JSONObject m_JsonObject= new JSONObject(m_ResultString);
                            // Failure is signalled by "error" equal to the string "true"; a
                            // missing "error" key throws, and the catch reports the same failure.
                            if(m_JsonObject.getString("error").equals("true"))
                            {
                                System.out.println("载入失败");
                                AppUtils.showToast(KnowledgeActivity.this, "添加失败");
                            }
                            else
                            {
                                System.out.println("添加成功");
                                // Success triggers a full reload, so the added entry appears as
                                // the server returns it.
                                GetData();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            System.out.println("载入失败");
                            AppUtils.showToast(KnowledgeActivity.this, "添加失败");
                        }
                    }
                    else
                    {
                        System.out.println("载入失败");
                        AppUtils.showToast(KnowledgeActivity.this, "添加失败");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Reply handling matches the add handler, with delete-failed toasts; the list is untouched on
     * failure.
     */
    private Handler m_UpdateLabelHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200: {
                    m_ProgressUtil.dismiss();

                    String m_ResultString=(String)msg.obj;
                    if (m_ResultString != null) {
                        try{
                            JSONObject m_JsonObject= new JSONObject(m_ResultString);
                            if(m_JsonObject.getString("error").equals("true"))
                            {
                                System.out.println("发送失败");
                                AppUtils.showToast(KnowledgeActivity.this, "删除失败");
                            }
                            else
                            {
                                System.out.println("删除成功");
                                // Fresh fetch after deletion; rows are replaced only when that
                                // reply is parsed.
                                GetData();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            System.out.println("发送失败");
                            AppUtils.showToast(KnowledgeActivity.this, "删除失败");
                        }
                    }
                    else
                    {
                        System.out.println("发送失败");
                        AppUtils.showToast(KnowledgeActivity.this, "删除失败");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Parses the list reply {"error":..., "data":[{"id":..., "name":...}, ...]}; an error reply is
     * printed and nothing on screen changes.
     */
    private Handler m_LabelHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200: {
                    m_ProgressUtil.dismiss();

                    String m_ResultString=(String)msg.obj;
                    if (m_ResultString != null) {
                        try{
                            JSONObject m_JsonObject= new JSONObject(m_ResultString);
                            if(m_JsonObject.getString("error").equals("true"))
                            {
                                System.out.println("载入失败");
                            }
                            else
                            {
                                JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                                // m_List is cleared first, and the rows are rebuilt only once the
                                // loop has read every entry.
                                m_List.clear();
                                for (int i = 0; i < m_JsonArray.length(); i++) {
                                    JSONObject m_LabelJson = m_JsonArray.getJSONObject(i);
                                    LabelData m_LabelData = new LabelData();
                                    m_LabelData.m_Id = m_LabelJson.getString("id");
                                    m_LabelData.m_Name = m_LabelJson.getString("name");
                                    m_List.add(m_LabelData);
                                }
                                // Wiping the old rows before inflating keeps m_DeleteList and the
                                // rows aligned with the newly parsed m_List.
                                ClearLayout();
                                InitLayout();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            System.out.println("载入失败");
                        }
                    }
                    else
                    {
                        System.out.println("载入失败");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Asks for the knowledge list, sending the child id under "sendid"; the loading dialog shown
     * here is dismissed by m_LabelHandler.
     */
    private void GetData()
    {
        m_ProgressUtil.show("载入中");

        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid",MainView.m_SelfID);
            m_JsonObj.put("sendid",MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getknowledge", m_JsonObj.toString(), m_LabelHandler);
    }
}
