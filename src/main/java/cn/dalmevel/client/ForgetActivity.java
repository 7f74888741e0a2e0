/*
 * Resets a password by phone number in two steps: requesting an SMS code, then submitting that
 * code with a new password. The code button posts the phone number and starts a 60-second lockout
 * held in i_SecCount. Once the server confirms, a daemon Timer decrements the counter each second
 * and posts to m_ButtonHandler, which shows the remaining seconds on the button from the UI
 * thread. The submit button validates the fields, sends the phone number, the MD5-hashed password
 * and the code, and on success shows a dialog that closes the screen. onDestroy stops the timer
 * and drops queued button updates.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.dalmevel.client.tool.MD5Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends AppCompatActivity implements View.OnClickListener {

    Button m_BackButton;
    Button m_RegButton;

    Button m_SmsButton;
    EditText m_PhoneEdit;
    EditText m_SmsEdit;
    EditText m_PasswordEdit;
    EditText m_PasswordAgainEdit;

    LoadingDialog m_ProgressUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        m_ProgressUtil = new LoadingDialog(this);

        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_RegButton = (Button)findViewById(R.id.loginbutton);
        m_RegButton.setOnClickListener(this);

        m_SmsButton = (Button)findViewById(R.id.usercodebutton);
        m_SmsButton.setOnClickListener(this);

        m_PhoneEdit = (EditText)findViewById(R.id.useredit);
        m_SmsEdit = (EditText)findViewById(R.id.usercodeedit);
        m_PasswordEdit = (EditText)findViewById(R.id.userpasswordedit);
        m_PasswordAgainEdit = (EditText)findViewById(R.id.userpasswordagainedit);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing queued messages stops the timer thread and keeps
        // m_ButtonHandler from updating the button after the activity is gone.
        if (m_Timer != null) {
            m_Timer.cancel();
        }
        m_ButtonHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v==m_BackButton){
            finish();
        }else if(v==m_RegButton){
            // The checks run in order, and only the first empty field is reported; the two
            // passwords are compared only once all four fields are filled.
            if(m_PhoneEdit.getText().toString().equals("")){
                AppUtils.showToast(ForgetActivity.this, "手机号码不能为空");
            }else if(m_SmsEdit.getText().toString().equals("")){
                AppUtils.showToast(ForgetActivity.this, "验证码不能为空");
            }else if(m_PasswordEdit.getText().toString().equals("")){
                AppUtils.showToast(ForgetActivity.this, "密码不能为空");
            }else if(m_PasswordAgainEdit.getText().toString().equals("")){
                AppUtils.showToast(ForgetActivity.this, "请再次输入密码");
            }else{
                if(!m_PasswordEdit.getText().toString().equals(m_PasswordAgainEdit.getText().toString())){
                    AppUtils.showToast(ForgetActivity.this, "两次输入密码不相同");
                }else{
                    m_ProgressUtil.show("发送中");
                    JSONObject m_JsonObj = new JSONObject();
                    try {
                        m_JsonObj.put("name", m_PhoneEdit.getText().toString());
                        // The password is sent as the string returned by MD5Util.getMD5String
                        // rather than as typed, and the phone number goes under the key name.
                        m_JsonObj.put("password", MD5Util.getMD5String(m_PasswordEdit.getText().toString()));
                        m_JsonObj.put("sms", m_SmsEdit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppUtils.postJson("/interface/requser", m_JsonObj.toString(), m_RegUserHandler);
                }
            }
        }else if(v==m_SmsButton){
            // A positive i_SecCount means a code request or countdown is in progress, so further
            // taps do nothing until it reaches zero.
            if(i_SecCount<=0){
                if(m_PhoneEdit.getText().toString().equals("")){
                    AppUtils.showToast(ForgetActivity.this, "请输手机号");
                }else if(!AppUtils.isNumeric(m_PhoneEdit.getText().toString())){
                    AppUtils.showToast(ForgetActivity.this, "手机号必须为数字");
                }else{
                    // Setting the counter before sending makes repeated taps ignored while the
                    // request is in flight; the response handler then either restarts it at 60
                    // with a timer or resets it to 0.
                    i_SecCount = 60;
                    m_ProgressUtil.show("发送中");
                    JSONObject m_JsonObj = new JSONObject();
                    try {
                        m_JsonObj.put("name", m_PhoneEdit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppUtils.postJson("/interface/findsendsms", m_JsonObj.toString(), m_CodeHandler);
                }
            }
        }
    }

    private int i_SecCount = 0;
    private Handler m_CodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(200==msg.what){
                m_ProgressUtil.dismiss();
                String m_ResultString;
                m_ResultString = (String) msg.obj;
                if (m_ResultString == null) {
                    i_SecCount = 0;
                    AppUtils.showToast(ForgetActivity.this, "获取失败");
                } else {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr;
                        m_ErrorStr = m_JsonObject.getString("error");
                        // On "true" the counter is cleared so the button works again at once, and
                        // the button text is not touched on this path. Any other value starts the
                        // countdown.
                        if (m_ErrorStr.equals("true")) {
                            i_SecCount = 0;
                        } else {
                            i_SecCount = 60;
                            m_Timer = new Timer(true);
                            // a TimerTask can only be scheduled once
                            task = createTask();
                            // The first tick comes after one second, then one every second:
                            // starting from 60 the button shows 59, 58 and so on, and after 60
                            // ticks the counter reaches 0.
                            m_Timer.schedule(task, 1000, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        i_SecCount = 0;
                        AppUtils.showToast(ForgetActivity.this, "获取失败");
                    }
                }
            }
        }
    };

    Timer m_Timer;

    /**
     * m_CodeHandler replaces this instance with a fresh task before each scheduling.
     */
    TimerTask task = createTask();

    // counts the SMS resend delay down once per second
    private TimerTask createTask() {
        return new TimerTask() {
            public void run() {
                // Runs on the timer's background thread, so it touches no views itself; the
                // message sent at the end is handled on the UI thread. At zero the timer is
                // cancelled, but the message is still sent so the button label returns to its
                // default text.
                i_SecCount--;
                if(i_SecCount==0){
                    m_Timer.cancel();
                }
                m_ButtonHandler.sendEmptyMessage(1);
            }
        };
    }

    protected Handler m_ButtonHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Any counter at or below zero shows the default label; otherwise the button shows the
            // seconds left.
            if(i_SecCount<=0){
                m_SmsButton.setText("获取验证码");
            }else{
                m_SmsButton.setText(""+i_SecCount);
            }
        }
    };

    private Handler m_RegUserHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(200==msg.what){
                m_ProgressUtil.dismiss();
                String m_ResultString;
                m_ResultString = (String) msg.obj;
                if (m_ResultString == null) {
                    AppUtils.showToast(ForgetActivity.this, "注册失败");
                } else {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr;
                        m_ErrorStr = m_JsonObject.getString("error");
                        // On error the server's type field becomes the toast text. On success a
                        // dialog confirms the reset, and its button finishes the activity.
                        if (m_ErrorStr.equals("true")) {
                            AppUtils.showToast(ForgetActivity.this, m_JsonObject.getString("type"));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForgetActivity.this);
                            builder.setTitle("密码重置");
                            builder.setMessage("密码重置成功，请用手机号码和密码登录！");
                            builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }

                            });
                            builder.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(ForgetActivity.this, "注册失败");
                    }
                }
            }
        }
    };
}
