/*
 * Form for creating or editing an item with a name of at most six characters, a background picked
 * from ten buttons, a course chosen in a spinner, and a notice switch. The intent extra "edit"
 * selects the mode, and in edit mode the other extras prefill the form. Saving builds a JSON body
 * and hands it to AppUtils.postJson with one of two Handlers. Each Handler dismisses the loading
 * dialog, reads the server's reply and closes the screen on success. A newly created item is also
 * appended to MainView's static m_ClassList.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddClassActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Course names in spinner order; the spinner position is used as an index into this list, so
     * both must keep the same order.
     */
    private ArrayList<String> m_ClassList;
    private CustomerSpinner m_ClassSpinner;

    private Button m_BackButton;
    private Button m_SaveButton;
    private Button m_Previewimage;
    private Button m_Class1Button;
    private Button m_Class2Button;
    private Button m_Class3Button;
    private Button m_Class4Button;
    private Button m_Class5Button;
    private Button m_Class6Button;
    private Button m_Class7Button;
    private Button m_Class8Button;
    private Button m_Class9Button;
    private Button m_Class10Button;
    /**
     * Drawable resource name sent as "image". It starts as "nclass1", the first button's
     * background, and is replaced from the "imagename" extra in edit mode.
     */
    private String m_ClassBg = "nclass1";
    private EditText m_EditText;
    /**
     * Course sent with the request; it starts as the first spinner entry and follows the spinner
     * selection afterwards.
     */
    public String m_Course = "语文";
    /**
     * Shown when saving starts and dismissed by the response Handlers when they receive what 200.
     */
    public LoadingDialog progressUtil = null;
    private Switch m_SendSwitch;

    /**
     * 0 creates and 1 edits; the value picks both the endpoint and the Handler in onClick.
     */
    private int b_Edit = 0;
    private String m_Childrenid = "";
    /**
     * Server id of the edited item, sent as "sendid" only on update.
     */
    private String m_Sid = "";
    private Button m_SelectClassButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class);
        progressUtil = new LoadingDialog(this);

        m_SendSwitch = (Switch)findViewById(R.id.studyswitch);
        m_EditText = (EditText)findViewById(R.id.classname);
        // Mirrors the typed name onto the preview button on every change, so the preview shows the
        // title over the chosen background.
        m_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_Previewimage.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_SaveButton = (Button)findViewById(R.id.rightbutton);
        m_SaveButton.setOnClickListener(this);

        // Looked up before the intent is read, because setText on the name field in edit mode
        // fires the watcher, which writes to this button.
        m_Previewimage = (Button)findViewById(R.id.previewimage);

        m_Class1Button = (Button)findViewById(R.id.classbutton1);
        m_Class2Button = (Button)findViewById(R.id.classbutton2);
        m_Class3Button = (Button)findViewById(R.id.classbutton3);
        m_Class4Button = (Button)findViewById(R.id.classbutton4);
        m_Class5Button = (Button)findViewById(R.id.classbutton5);
        m_Class6Button = (Button)findViewById(R.id.classbutton6);
        m_Class7Button = (Button)findViewById(R.id.classbutton7);
        m_Class8Button = (Button)findViewById(R.id.classbutton8);
        m_Class9Button = (Button)findViewById(R.id.classbutton9);
        m_Class10Button = (Button)findViewById(R.id.classbutton10);
        m_Class1Button.setOnClickListener(this);
        m_Class2Button.setOnClickListener(this);
        m_Class3Button.setOnClickListener(this);
        m_Class4Button.setOnClickListener(this);
        m_Class5Button.setOnClickListener(this);
        m_Class6Button.setOnClickListener(this);
        m_Class7Button.setOnClickListener(this);
        m_Class8Button.setOnClickListener(this);
        m_Class9Button.setOnClickListener(this);
        m_Class10Button.setOnClickListener(this);

        Intent m_Intent = this.getIntent();
        // A missing extra defaults to 0, which means create mode.
        b_Edit = m_Intent.getIntExtra("edit", 0);
        if (b_Edit == 1){
            m_Course = m_Intent.getStringExtra("crouse");
            m_ClassBg = m_Intent.getStringExtra("imagename");
            String m_Str = m_Intent.getStringExtra("name");
            m_EditText.setText(m_Str);
            m_Childrenid = m_Intent.getStringExtra("childrenid");
            m_Sid = m_Intent.getStringExtra("sid");
            // The switch is turned off unless the extra is exactly "1"; otherwise it keeps its
            // layout state.
            if (!m_Intent.getStringExtra("sendnotice").equals("1")) {
                m_SendSwitch.setChecked(false);
            }
        }

        m_ClassList = new ArrayList<String>();
        m_ClassList.add("语文");
        m_ClassList.add("数学");
        m_ClassList.add("英语");
        m_ClassList.add("物理");
        m_ClassList.add("化学");
        m_ClassSpinner = (CustomerSpinner)findViewById(R.id.classtypeedit);
        m_ClassSpinner.setList(m_ClassList);
        ArrayAdapter<String> m_TmpAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_customerspinner,
                m_ClassList);
        m_ClassSpinner.setAdapter(m_TmpAdapter);

        if (b_Edit == 0){
            m_ClassSpinner.setSelection(0);
        }else{
            // Maps the stored course name to its list index, e.g. "英语" to 2; a name not in the
            // list leaves the selection untouched here.
            if (m_Course.equals("语文")) {
                m_ClassSpinner.setSelection(0);
            }else if (m_Course.equals("数学")) {
                m_ClassSpinner.setSelection(1);
            }else if (m_Course.equals("英语")) {
                m_ClassSpinner.setSelection(2);
            }else if (m_Course.equals("物理")) {
                m_ClassSpinner.setSelection(3);
            }else if (m_Course.equals("化学")) {
                m_ClassSpinner.setSelection(4);
            }
            // Resolves the stored drawable name to a resource id through MainView.GetRid; in
            // create mode the preview keeps its layout background.
            m_Previewimage.setBackgroundResource(MainView.GetRid(m_ClassBg));
        }
        m_ClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3){
                // Keeps m_Course equal to the entry at the chosen position, e.g. position 3 gives
                // "物理".
                m_Course = m_ClassList.get(arg2);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each background button sets the preview drawable and the name in m_ClassBg together.
        // Only the name is sent, so the two must stay paired.
        if (v == m_Class1Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass1);
            m_ClassBg = "nclass1";
        }else if (v == m_Class2Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass2);
            m_ClassBg = "nclass2";
        }else if (v == m_Class3Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass3);
            m_ClassBg = "nclass3";
        }else if (v == m_Class4Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass4);
            m_ClassBg = "nclass4";
        }else if (v == m_Class5Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass5);
            m_ClassBg = "nclass5";
        }else if (v == m_Class6Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass6);
            m_ClassBg = "nclass6";
        }else if (v == m_Class7Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass7);
            m_ClassBg = "nclass7";
        }else if (v == m_Class8Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass8);
            m_ClassBg = "nclass8";
        }else if (v == m_Class9Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass9);
            m_ClassBg = "nclass9";
        }else if (v == m_Class10Button){
            m_Previewimage.setBackgroundResource(R.drawable.nclass10);
            m_ClassBg = "nclass10";
        }else if (v == m_BackButton){
            // Back asks for confirmation first; the negative button has no listener and only
            // dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("是否放弃修改").setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }else if (v == m_SaveButton){
            String m_ClassName = m_EditText.getText().toString();
            // Rejects an empty name or one longer than six characters before any request is made.
            // For example, a 7-character name is refused with a toast; length counts UTF-16 units,
            // so each Chinese character counts as one.
            if (m_ClassName.equals("") || m_ClassName.length() > 6) {
                AppUtils.showToast(AddClassActivity.this, "错题集名称不能为空或者超过6个字符");
                return;
            }
            progressUtil.show("发送中");
            // The request body has the form {"userid": ..., "jsondata": {title, image, course,
            // childrenid, sendnotice}}, with "sendid" added at the top level on update.
            JSONObject m_RootObj = new JSONObject();
            JSONObject m_JsonObj = new JSONObject();
            try {
                m_JsonObj.put("title",m_ClassName);
                m_JsonObj.put("image",m_ClassBg);
                m_JsonObj.put("course",m_Course);
                // The child id comes from MainView's static field, not from the intent extras.
                m_JsonObj.put("childrenid",MainView.m_ChildrenID);
                // sendnotice is sent as the number 1 or 0, not as a string.
                if (m_SendSwitch.isChecked()){
                    m_JsonObj.put("sendnotice",1);
                }else{
                    m_JsonObj.put("sendnotice",0);
                }

                m_RootObj.put("userid",MainView.m_SelfID);
                m_RootObj.put("jsondata",m_JsonObj);
                // Create posts to insertclassify with m_ClassHandler; edit posts to updateclassify
                // with m_UpdateClassHandler.
                if (b_Edit == 0){
                    AppUtils.postJson("/interface/insertclassify",m_RootObj.toString(),m_ClassHandler);
                }else{
                    m_RootObj.put("sendid",m_Sid);
                    AppUtils.postJson("/interface/updateclassify",m_RootObj.toString(),m_UpdateClassHandler);
                }
            }catch (Exception e){
                AppUtils.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Built by the no-argument constructor during activity construction, so it runs on the main
     * thread and may touch views. Only msg.what 200 is handled, with msg.obj holding the response
     * text.
     */
    protected Handler m_ClassHandler = new Handler() {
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
                            // The "error" field is read as text, so both a JSON true and the
                            // string "true" count as failure; any other value is treated as
                            // success.
                            if (m_JsonObject.getString("error").equals("true")) {
                                AppUtils.showToast(AddClassActivity.this, "发送失败");
                            }else{
                                JSONObject m_DataObject = m_JsonObject.getJSONObject("data");
                                // The new entry is built from the server's echoed "data" object
                                // rather than the form fields, so its id is the one the server
                                // assigned.
                                ClassType m_ClassType = new ClassType();
                                m_ClassType.m_id = m_DataObject.getString("id");
                                m_ClassType.m_Name = m_DataObject.getString("title");
                                m_ClassType.m_ClassName = m_DataObject.getString("course");
                                m_ClassType.m_ImageName = m_DataObject.getString("image");
                                m_ClassType.m_Childrenid = m_DataObject.getString("childrenid");
                                // Concatenation turns the numeric sendnotice into text, e.g. 1
                                // becomes "1", the form that the edit path compares against.
                                m_ClassType.m_SendNotice = ""+m_DataObject.getInt("sendnotice");
                                // Appends to MainView's static list before closing; nothing else
                                // is updated here.
                                MainView.m_ClassList.add(m_ClassType);
                                AppUtils.showToast(AddClassActivity.this, "发送成功");
                                finish();
                            }
                        }catch (Exception e){
                            // A reply that is not JSON, or that lacks "error", "data" or one of
                            // its fields, ends here. The failure is logged, a toast is shown and
                            // the form stays open for another try.
                            AppUtils.logException(e);
                            e.printStackTrace();
                            AppUtils.showToast(AddClassActivity.this, "发送失败");
                        }
                    }else{
                        // A null body means there is no response text; the form stays open.
                        AppUtils.showToast(AddClassActivity.this, "发送失败");
                    }
                }
            }
        }
    };

    /**
     * Handles the reply the same way as m_ClassHandler, but success only shows a toast and closes;
     * MainView.m_ClassList is not changed here.
     */
    protected Handler m_UpdateClassHandler = new Handler() {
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
                            if (m_JsonObject.getString("error").equals("true")) {
                                AppUtils.showToast(AddClassActivity.this, "发送失败");
                            }else{
                                AppUtils.showToast(AddClassActivity.this, "更新成功");
                                finish();
                            }
                        }catch (Exception e){
                            AppUtils.logException(e);
                            e.printStackTrace();
                            AppUtils.showToast(AddClassActivity.this, "发送失败");
                        }
                    }else{
                        AppUtils.showToast(AddClassActivity.this, "发送失败");
                    }
                }
            }
        }
    };

    class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3){
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0){

        }
    }
}
