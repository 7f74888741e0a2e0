/*
 * A form for adding a child's profile or editing an existing one. When launched with the int extra
 * "edit" set to 1, onCreate fills the fields from string extras and keeps the head image and sid
 * for the save. Save builds {userid, jsondata} and posts it with AppUtils.postJson to
 * insertchildren, or to updatechildren with a sendid. m_ChildrenHandler then receives the reply,
 * dismisses the loading dialog and either toasts the failure or finishes. Back asks for
 * confirmation before leaving.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class AddChildrenActivity extends AppCompatActivity implements View.OnClickListener {

    private Button m_BackButton;
    private Button m_SaveButton;
    private TextView m_Title;
    private EditText m_NickName;
    private EditText m_RealName;
    private EditText m_Roll;
    private EditText m_Grade;
    private EditText m_Term;
    private EditText m_Gender;
    private EditText m_Province;
    private EditText m_City;
    private EditText m_District;
    private EditText m_School;
    private EditText m_ExamDay;
    /**
     * Shown when a save is sent; only m_ChildrenHandler's case 200 dismisses it.
     */
    public LoadingDialog progressUtil = null;

    /**
     * 0 means add, 1 means edit. Only 1 pre-fills the form in onCreate, but any non-zero value
     * makes save post to updatechildren.
     */
    private int b_Edit = 0;
    /**
     * Empty in add mode; in edit mode it comes from the "sid" extra and is sent as sendid.
     */
    private String m_Sid = "";
    /**
     * Not editable here; it goes back to the server unchanged, as "" when adding.
     */
    private String m_HeadImage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_children);
        progressUtil = new LoadingDialog(this);

        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_SaveButton = (Button)findViewById(R.id.rightbutton);
        m_SaveButton.setOnClickListener(this);
        m_Title = (TextView)findViewById(R.id.title);
        m_NickName = (EditText)findViewById(R.id.nickname);
        m_RealName = (EditText)findViewById(R.id.realname);
        m_Roll = (EditText)findViewById(R.id.roll);
        m_Grade = (EditText)findViewById(R.id.grade);
        m_Term = (EditText)findViewById(R.id.term);
        m_Gender = (EditText)findViewById(R.id.gender);
        m_Province = (EditText)findViewById(R.id.province);
        m_City = (EditText)findViewById(R.id.city);
        m_District = (EditText)findViewById(R.id.district);
        m_School = (EditText)findViewById(R.id.school);
        m_ExamDay = (EditText)findViewById(R.id.examday);

        Intent m_Intent = this.getIntent();
        // Defaults to 0 when the extra is absent, so a plain launch opens the add form.
        b_Edit = m_Intent.getIntExtra("edit", 0);
        if (b_Edit == 1){
            m_Title.setText("编辑孩子");
            m_NickName.setText(m_Intent.getStringExtra("nickname"));
            m_RealName.setText(m_Intent.getStringExtra("name"));
            m_Roll.setText(m_Intent.getStringExtra("roll"));
            m_Grade.setText(m_Intent.getStringExtra("grade"));
            m_Term.setText(m_Intent.getStringExtra("term"));
            m_Gender.setText(m_Intent.getStringExtra("gender"));
            m_Province.setText(m_Intent.getStringExtra("province"));
            m_City.setText(m_Intent.getStringExtra("city"));
            m_District.setText(m_Intent.getStringExtra("district"));
            m_School.setText(m_Intent.getStringExtra("school"));
            // Only a present extra overwrites the field, so a child without an exam day keeps the
            // field's layout content.
            if (m_Intent.getStringExtra("examday") != null) {
                m_ExamDay.setText(m_Intent.getStringExtra("examday"));
            }
            m_HeadImage = m_Intent.getStringExtra("headimage");
            m_Sid = m_Intent.getStringExtra("sid");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == m_BackButton){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A null listener on the negative button just closes the dialog and leaves the form
            // open.
            builder.setTitle("是否放弃修改").setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }else if (v == m_SaveButton){
            String m_Name = m_NickName.getText().toString();
            // beValSchool rejects null and blank text, so "  " fails here. Text that passes is
            // still sent untrimmed.
            if (!AppUtils.beValSchool(m_Name)) {
                AppUtils.showToast(AddChildrenActivity.this, "昵称不能为空");
                return;
            }
            progressUtil.show("发送中");
            JSONObject m_RootObj = new JSONObject();
            JSONObject m_JsonObj = new JSONObject();
            try {
                m_JsonObj.put("nickname",m_Name);
                m_JsonObj.put("name",m_RealName.getText().toString());
                m_JsonObj.put("roll",m_Roll.getText().toString());
                m_JsonObj.put("grade",m_Grade.getText().toString());
                m_JsonObj.put("term",m_Term.getText().toString());
                m_JsonObj.put("gender",m_Gender.getText().toString());
                m_JsonObj.put("province",m_Province.getText().toString());
                m_JsonObj.put("city",m_City.getText().toString());
                m_JsonObj.put("district",m_District.getText().toString());
                m_JsonObj.put("school",m_School.getText().toString());
                // Adding always sends examday. Editing sends it only if the child came with an
                // exam day or the field is now non-empty, so a child without one whose field stays
                // blank gets no examday key.
                if (b_Edit == 0 || getIntent().getStringExtra("examday") != null || m_ExamDay.length() > 0)
                    m_JsonObj.put("examday",m_ExamDay.getText().toString());
                m_JsonObj.put("headimage",m_HeadImage);

                // The current user's id from MainView goes at the top level, beside the child
                // data.
                m_RootObj.put("userid",MainView.m_SelfID);
                m_RootObj.put("jsondata",m_JsonObj);
                if (b_Edit == 0){
                    // postJson sends on a worker thread, and the reply reaches m_ChildrenHandler
                    // as what 200.
                    AppUtils.postJson("/interface/insertchildren",m_RootObj.toString(),m_ChildrenHandler);
                }else{
                    // Tells the server which existing child record to update.
                    m_RootObj.put("sendid",m_Sid);
                    AppUtils.postJson("/interface/updatechildren",m_RootObj.toString(),m_ChildrenHandler);
                }
            }catch (Exception e){
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views. postJson only sends what 200, so that is the only case needed.
     */
    protected Handler m_ChildrenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200: {
                    progressUtil.dismiss();
                    String m_ResultString = (String)msg.obj;
                    if (m_ResultString != null) {
                        try {
                            JSONObject m_JsonObject = new JSONObject(m_ResultString);
                            // Only an "error" value of exactly "true" counts as failure;
                            // {"error":"false"} succeeds. A reply without "error", or one that is
                            // not JSON, throws and lands in the catch as a failure.
                            if (m_JsonObject.getString("error").equals("true")) {
                                AppUtils.showToast(AddChildrenActivity.this, "发送失败");
                            }else{
                                // The toast text follows the mode. finish() then returns to the
                                // screen that opened the form.
                                AppUtils.showToast(AddChildrenActivity.this, b_Edit == 0 ? "发送成功" : "更新成功");
                                finish();
                            }
                        }catch (Exception e){
                            AppUtils.logException(e);
                            AppUtils.showToast(AddChildrenActivity.this, "发送失败");
                        }
                    }else{
                        AppUtils.showToast(AddChildrenActivity.this, "发送失败");
                    }
                }
            }
        }
    };
}
