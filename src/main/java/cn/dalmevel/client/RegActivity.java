/*
 * Drives account registration: the user first asks the server for an SMS code, then submits phone,
 * code and password. Both requests go through AppUtils.postJson, whose replies reach m_CodeHandler
 * and m_RegUserHandler as a JSON string in which an error value of "true" means failure. A
 * successful code request starts a Timer whose task counts i_SecCount down once a second and posts
 * to m_ButtonHandler, which relabels the SMS button. i_SecCount is shared by the click handler,
 * the reply handler and the timer thread, and a positive value blocks further code requests.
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

public class RegActivity extends AppCompatActivity implements View.OnClickListener {
    //返回按钮
    Button m_BackButton;
    //注册按钮
    Button m_RegButton;
    //验证码按钮
    Button m_SmsButton;
    //手机号编辑框
    EditText m_PhoneEdit;
    //验证码编辑框
    EditText m_SmsEdit;
    //密码编辑框
    EditText m_PasswordEdit;
    //再次密码编辑框
    EditText m_PasswordAgainEdit;
    //进度圈
    LoadingDialog m_ProgressUtil;

    /**
     * Seconds left before another code may be requested: set to 60 when a request starts,
     * decremented by the timer task, and put back to 0 on any failure so the button works again.
     */
    private int i_SecCount = 0;

    Timer m_Timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        m_ProgressUtil = new LoadingDialog(this);
        m_BackButton = (Button) findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_RegButton = (Button) findViewById(R.id.loginbutton);
        m_RegButton.setOnClickListener(this);
        m_SmsButton = (Button) findViewById(R.id.usercodebutton);
        m_SmsButton.setOnClickListener(this);
        m_PhoneEdit = (EditText) findViewById(R.id.useredit);
        m_SmsEdit = (EditText) findViewById(R.id.usercodeedit);
        m_PasswordEdit = (EditText) findViewById(R.id.userpasswordedit);
        m_PasswordAgainEdit = (EditText) findViewById(R.id.userpasswordagainedit);
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and drops queued button messages so neither the timer thread nor
        // the handler touches the SMS button after the activity is gone; m_Timer stays null if no
        // code was ever sent successfully.
        if (m_Timer != null) {
            m_Timer.cancel();
        }
        m_ButtonHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //向服务器获取验证码
    private Handler m_CodeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only replies whose what is 200 are acted on, and the progress dialog is dismissed
            // before the body is examined.
            if(200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                if(m_ResultString != null)
                {
                    try{
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_Result = m_JsonObject.getString("error");
                        // An error flag of "true" means the server refused to send a code, so the
                        // counter is reset and the button may be pressed again at once.
                        if(m_Result.equals("true"))
                        {
                            i_SecCount = 0;
                        }
                        else
                        {
                            // Success: restart at 60 seconds and schedule a fresh task on a daemon
                            // Timer, first tick after 1000 ms and every 1000 ms after, so the
                            // count reaches 0 about 60 seconds later.
                            i_SecCount = 60;
                            m_Timer = new Timer(true);
                            task = newCountdownTask();
                            m_Timer.schedule(task , 1000 , 1000);
                        }
                    }catch (Exception e)
                    {
                        // Unparseable JSON or a missing error key lands here and is treated like a
                        // refused request.
                        e.printStackTrace();
                        i_SecCount = 0;
                        AppUtils.showToast(RegActivity.this , "\u83b7\u53d6\u5931\u8d25");
                    }
                }
                else
                {
                    i_SecCount = 0;
                    AppUtils.showToast(RegActivity.this , "\u83b7\u53d6\u5931\u8d25");
                }
            }
        }
    };

    //进行注册
    private Handler m_RegUserHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                if(m_ResultString != null)
                {
                    try{
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_Result = m_JsonObject.getString("error");
                        // The same error flag decides here: on "true" the server's type text is
                        // shown as a toast, otherwise a dialog opens whose only button closes the
                        // activity.
                        if(m_Result.equals("true"))
                        {
                            String m_Type = m_JsonObject.getString("type");
                            AppUtils.showToast(RegActivity.this , m_Type);
                        }
                        else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this);
                            builder.setTitle("\u6ce8\u518c\u6210\u529f");
                            builder.setMessage("\u611f\u8c22\u60a8\u6ce8\u518c\u77e5\u9519\uff0c\u8bf7\u7528\u624b\u673a\u53f7\u7801\u548c\u5bc6\u7801\u767b\u5f55\uff01");
                            builder.setPositiveButton("\u5b8c\u6210", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            });
                            builder.show();

                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showToast(RegActivity.this , "\u6ce8\u518c\u5931\u8d25");
                    }
                }
                else
                {
                    AppUtils.showToast(RegActivity.this , "\u6ce8\u518c\u5931\u8d25");
                }
            }
        }
    };

    /**
     * Initial task created with the activity; m_CodeHandler replaces it with a new one before each
     * schedule call.
     */
    TimerTask task = newCountdownTask();

    //每次倒计时都需要新的任务，TimerTask不能重复调度
    private TimerTask newCountdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread: counts down, cancels the timer at 0 so no more ticks
                // follow, and posts a message on every tick so the main thread refreshes the
                // label; the 60th tick takes 1 to 0 and the label reverts.
                i_SecCount--;
                if(i_SecCount == 0)
                {
                    m_Timer.cancel();
                }
                m_ButtonHandler.sendEmptyMessage(1);
            }
        };
    }

    protected Handler m_ButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message m)
        {
            // Shows the default caption once the count is 0 or below, otherwise the remaining
            // seconds as plain digits.
            if(i_SecCount <= 0) {
                m_SmsButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            }
            else
            {
                m_SmsButton.setText(i_SecCount + "");
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == m_BackButton) {
            finish();
        } else if (v == m_RegButton) {
            // Checks run in order: phone, code, password, repeated password, then equality; the
            // first failure shows its toast and nothing is sent.
            if (m_PhoneEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            } else if (m_SmsEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            } else if (m_PasswordEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            } else if (m_PasswordAgainEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801");
            } else if (!m_PasswordEdit.getText().toString().equals(m_PasswordAgainEdit.getText().toString())) {
                AppUtils.showToast(this, "\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u76f8\u540c");
            } else {
                m_ProgressUtil.show("\u53d1\u9001\u4e2d");
                JSONObject m_JsonObj = new JSONObject();
                try {
                    m_JsonObj.put("name", m_PhoneEdit.getText().toString());
                    // The password is sent as the digest from MD5Util.getMD5String, not as typed;
                    // a JSONException is only logged and the request still goes out.
                    m_JsonObj.put("password", MD5Util.getMD5String(m_PasswordEdit.getText().toString()));
                    m_JsonObj.put("sms", m_SmsEdit.getText().toString());
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
                AppUtils.postJson("/interface/requser", m_JsonObj.toString(), m_RegUserHandler);
            }
        } else if (v == m_SmsButton) {
            // A positive count means a request or countdown is in progress, so further taps are
            // ignored.
            if(i_SecCount > 0)
                return;
            if (m_PhoneEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "\u8bf7\u8f93\u624b\u673a\u53f7");
            }
            else if(!AppUtils.isNumeric(m_PhoneEdit.getText().toString()))
            {
                AppUtils.showToast(this , "\u624b\u673a\u53f7\u5fc5\u987b\u4e3a\u6570\u5b57");
            }
            else {
                // Set before the request is sent, so a second tap while the reply is pending is
                // blocked by the check above.
                i_SecCount = 60;
                m_ProgressUtil.show("\u53d1\u9001\u4e2d");
                JSONObject m_JsonObj = new JSONObject();
                try {
                    m_JsonObj.put("name", m_PhoneEdit.getText().toString());
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
                AppUtils.postJson("/interface/sendsms", m_JsonObj.toString(), m_CodeHandler);
            }
        }
    }
}
