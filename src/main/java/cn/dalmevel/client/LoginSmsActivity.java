/*
 * Logs a user in with a phone number and an SMS code. Requesting a code needs the digits from a
 * server image fetched for a random sendId. A counter kept in SharedPreferences limits how often
 * codes are requested. A successful send starts a one-second countdown shown on the send button,
 * and a refused send loads a new image with a new sendId. Logging in posts the phone and code to
 * /if/loginsms. A non-empty userid in the reply is stored with the phone number, and the activity
 * finishes with RESULT_OK. countdown is shared by the click handler, the timer thread and the
 * handlers.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSmsActivity extends Activity implements View.OnClickListener{
	RelativeLayout backButton;
	TextView loginButton;
    Button sendCodeButton;
    EditText phoneEdit;
    EditText codeEdit;
    EditText extraEdit;
    LoadingDialog loadingDialog;
    /**
     * While countdown is above 0, new code requests are ignored. It is set to 60 before the
     * request goes out and reset to 0 on every failure path.
     */
    private int countdown = 0;
    Timer countdownTimer;
    ImageView valCodeImage;
    EditText valCodeEdit;
    /**
     * This flag makes onResume fetch the image code only on the first resume of this instance.
     * Later refreshes happen only after a refused send.
     */
    boolean needRefreshCode = true;
    /**
     * sendId names the image the user read, and it is sent back with the digits as "datasid".
     */
    String sendId = "";
    
    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
        else if (view == loginButton) {
            // Login checks only that the fields are not empty. The numeric phone check is applied
            // only when requesting a code.
            if (phoneEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "手机号码不能为空");
                return;
            }
            
            if (codeEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "验证码不能为空");
                return;
            }
            
            loadingDialog.show("发送中");
            
            JSONObject json = new JSONObject();
            try {
                json.put("name", phoneEdit.getText().toString());
                json.put("sms", codeEdit.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            AppUtils.postJson("/if/loginsms", json.toString(), loginHandler);
        }

        else if (view == sendCodeButton) {
            // The countdown guard comes first, so taps during a running countdown or while a send
            // is in flight do nothing.
            if (countdown > 0) {
                return;
            }
            
            if (phoneEdit.getText().toString().equals("")) {
                AppUtils.showToast(this, "请输手机号");
                return;
            }
            
            if (!AppUtils.isNumeric(phoneEdit.getText().toString())) {
                AppUtils.showToast(this, "手机号必须为数字");
                return;
            }
            
            if (valCodeEdit.getText().toString().equals("")) {
            	AppUtils.showToast(this, "请输入图中数字");
                return;
            }
            
            // countdown is claimed before the rate check so repeated taps cannot pass the guard.
            // It is released again if the limit refuses the request.
            countdown = 60;
            
            try {
                // The code counts requests that come within an hour of the previous one, and it
                // rewrites the stored time on every request, so the hour slides. For example, six
                // taps five minutes apart give counts 1 to 6, and the sixth is refused. Refused
                // taps still raise the count and the time. The default date puts the first request
                // in the else branch with a count of 1. Any exception skips the limit and the code
                // is still requested.
                SharedPreferences preferences = getSharedPreferences("dalmevel", Context.MODE_PRIVATE);
                String dateString = preferences.getString("dalmevel_counttime", "2000-11-11 11:11:11");
                int countValue = preferences.getInt("dalmevel_count", 0);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date prevDate = format.parse(dateString);
                Date nowDate = new Date(System.currentTimeMillis());
                if (nowDate.getTime() - prevDate.getTime() < 1000l * 60 * 60) {
                    countValue += 1;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("dalmevel_count", countValue);
                    editor.putString("dalmevel_counttime", format.format(nowDate));
                    editor.commit();
                    
                    if (countValue > 5) {
                        AppUtils.showToast(this, "您请求的过于频繁,如遇到问题请联系示例应用客服");
                        countdown = 0;
                        return;
                    }
                }
                else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("dalmevel_count", 1);
                    editor.putString("dalmevel_counttime", format.format(nowDate));
                    editor.commit();
                }
            }
            catch (Exception ex1) {
                
            }
            
            loadingDialog.show("发送中");
            
            JSONObject json = new JSONObject();
            try {
                // request token derived from the current minute
                String nowTimeString = new SimpleDateFormat("yyyy-M-d H:m").format(new Date(System.currentTimeMillis()));
                json.put("name", phoneEdit.getText().toString());
                // The minute string, with the salt appended, goes through HashUtil.hash twice,
                // first with SHA-1 and then MD5. The value therefore changes every minute. The
                // time fields are not zero-padded, so 3:04 is written as "3:4".
                json.put("data", HashUtil.hash(HashUtil.hash(nowTimeString + "YOUR_SALT", "SHA-1"), "MD5"));
                json.put("dataex", valCodeEdit.getText().toString());
                json.put("datasid", sendId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            AppUtils.postJson("/if/sendsmsdataexwx", json.toString(), sendSmsHandler);
        }
    }
    
    /**
     * This task runs on the timer's thread, so it does not touch views and hands each tick to
     * countdownHandler instead. When it reaches zero it cancels its timer, but it still sends that
     * last message, which restores the button label.
     */
    TimerTask countdownTask = new TimerTask() {

        @Override
        public void run() {
            countdown --;
            
            if (0 == countdown) {
                countdownTimer.cancel();
            }
            
            countdownHandler.sendEmptyMessage(1);
        }
    };
    
    protected Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (countdown <= 0) {
                sendCodeButton.setText("获取验证码");
            } else {
                sendCodeButton.setText("" + countdown);
            }
            
        }
    };
    
    private Handler sendSmsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        String errorResult = jsonObj.getString("error");
                        // A reported error frees the button and shows the server's "type" text. It
                        // also loads a fresh sendId and image, so the next attempt uses a new
                        // image code.
                        if (errorResult.equals("true")) {
                            String error = jsonObj.getString("type");
                            
                            countdown = 0;
                            AppUtils.showToast(LoginSmsActivity.this, error);
                            
                            sendId = UUID.randomUUID().toString();
                            valCodeImage.post(new Runnable()  { 
                                @Override 
                                public void run() 
                                { 
                                	com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://www.app.example/if/showdatainfo?sendid=" + sendId, valCodeImage);
                                }
                            });
                        } else {
                        	AppUtils.showToast(LoginSmsActivity.this, "验证码已发送");
                 
                            // Timer(true) runs on a daemon thread, and the first tick comes after
                            // one second. The button therefore shows 59 down to 1, then returns to
                            // its label at 0. A new Timer is created only after the guard sees
                            // countdown at 0, when the previous timer has already cancelled
                            // itself.
                            countdown = 60;
                            countdownTimer = new Timer(true);
                            // a TimerTask can only be scheduled once, so wrap it for each new countdown
                            countdownTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    countdownTask.run();
                                }
                            }, 1000, 1000);
                        }
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                        countdown = 0;
                        AppUtils.showToast(LoginSmsActivity.this, "获取失败");
                    }
                } else {
                    countdown = 0;
                    AppUtils.showToast(LoginSmsActivity.this, "获取失败");
                }
            }
        }
    };
    
    /**
     * Any non-empty userid counts as a successful login. A reply without that key throws and shows
     * the network-error toast. The id and phone are saved with apply, which writes them
     * asynchronously, before the result is returned to the caller.
     */
    protected Handler loginHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        String userId = jsonObj.getString("userid");
                        if (userId != null && !userId.equals("")) {
                            SharedPreferences preferences = getSharedPreferences("dalmevel", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("dalmevel_id", userId);
                            editor.putString("dalmevel_number", phoneEdit.getText().toString());
                            editor.apply();
                            
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                        	AppUtils.showToast(LoginSmsActivity.this, "登录失败");
                        }
                    } catch (Exception ex){
                    	AppUtils.showToast(LoginSmsActivity.this, "网络错误");
                        ex.printStackTrace();
                    }
                } else {
                	AppUtils.showToast(LoginSmsActivity.this, "网络错误");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sms);

        loadingDialog = new LoadingDialog(this);

        backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        loginButton = (TextView)findViewById(R.id.loginbutton);
        loginButton.setOnClickListener(this);

        sendCodeButton = (Button)findViewById(R.id.usercodebutton);
        sendCodeButton.setOnClickListener(this);
        
        valCodeEdit = (EditText)findViewById(R.id.valcodeedit);
        
        valCodeImage = (ImageView)findViewById(R.id.valcodeimg);
        
        phoneEdit = (EditText)findViewById(R.id.useredit);

        codeEdit = (EditText)findViewById(R.id.usercodeedit);
    }
    
    /**
     * Every startActivity call from this screen uses the push-down enter and exit animations.
     */
    @Override  
    public void startActivity(Intent intent){  
        super.startActivity(intent);  
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }  

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefreshCode) {
        	needRefreshCode = false;
        	sendId = UUID.randomUUID().toString();
        	valCodeImage.post(new Runnable()  { 
                @Override 
                public void run() 
                { 
                	com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://www.app.example/if/showdatainfo?sendid=" + sendId, valCodeImage);
                }
            });
        }
    }

    /**
     * Cancelling the timer and clearing pending messages stops ticks from updating sendCodeButton
     * after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
