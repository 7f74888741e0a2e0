/*
 * Registers a phone number against the wxUid and wxOpenId passed in the launching Intent, in two
 * steps: request an SMS code, then submit it. onResume loads a captcha image keyed by a random
 * sendId. The code button checks the phone and captcha fields, applies an hourly request limit
 * stored in SharedPreferences, and posts to the SMS endpoint, whose reply reaches smsHandler.
 * smsHandler either reloads the captcha on error or starts a 60-second countdown shared by
 * createCountdownTask and countdownHandler. The submit button posts to a second endpoint whose
 * reply goes to loginHandler, which stores the returned sid and name and finishes with RESULT_OK.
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

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegWXActivity extends Activity implements View.OnClickListener {

	TextView loginButton;
	RelativeLayout backButton;
	EditText phoneEdit;
	EditText smsCodeEdit;
	EditText passwordEdit;
	LoadingDialog loadingDialog;
	Button codeButton;
	// 认证码获取按钮的计时
	Timer countdownTimer;
	/**
	 * Seconds left before another code request is allowed; any value above zero makes a tap on the
	 * code button return early, and countdownHandler shows it on the button.
	 */
	private int countdownSeconds = 0;
	/**
	 * Makes onResume load the captcha only on the first resume, so coming back from another screen
	 * keeps the image the user is reading.
	 */
	boolean firstResume = true;

	/**
	 * Random id sent both in the captcha image query and as datasid with the SMS request, so the
	 * server can pair the typed captcha with the image shown; it is replaced each time a new image
	 * is loaded.
	 */
	String sendId = "";
	ImageView captchaImage;
	EditText captchaEdit;


	/**
	 * Filled from the WXUID and WXOPENID Intent extras in onCreate and sent with the final submit;
	 * getStringExtra gives null when an extra is absent.
	 */
	String wxUid = "";
	String wxOpenId = "";

	/**
	 * Receives the SMS request result on the main thread; only messages whose what equals HTTP_OK
	 * are handled, with the response body in obj, and others are ignored.
	 */
	private Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (HttpURLConnection.HTTP_OK == msg.what) {
				loadingDialog.dismiss();
				String str = (String) msg.obj;
				// A null body counts as failure; resetting countdownSeconds lets the user tap the
				// code button again at once.
				if (str == null) {
					countdownSeconds = 0;
					AppUtils.showToast(RegWXActivity.this, "获取失败");
					return;
				}
				try {
					JSONObject obj = new JSONObject(str);
					// The server reports failure as an error field equal to the string "true" with
					// the message in type; a missing field throws JSONException and lands in the
					// catch below.
					if (obj.getString("error").equals("true")) {
						// 说明有错误
						String errInfo = obj.getString("type");
						countdownSeconds = 0;
						AppUtils.showToast(RegWXActivity.this,errInfo);
						
						// After an error a new sendId and image are loaded, so the next attempt is
						// checked against a fresh captcha.
						sendId = UUID.randomUUID().toString();
						captchaImage.post(new Runnable() {
							public void run() {
								com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
										"http://www.app-server.example/if/showdatainfo?sendid=" + sendId,captchaImage);
							}
						});						
						
					} else {
						AppUtils.showToast(RegWXActivity.this, "验证码已发送");
						// The first tick comes after one second and then every second, so the
						// label runs 59, 58 … 1 and, on the sixtieth tick, countdownSeconds
						// reaches 0, the timer is cancelled and the default prompt returns.
						countdownSeconds = 60;
						countdownTimer = new Timer(true);
						// TimerTask 只能调度一次，每次重新创建
						countdownTask = createCountdownTask();
						countdownTimer.schedule(countdownTask, 1000, 1000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					countdownSeconds = 0;
					AppUtils.showToast(RegWXActivity.this, "获取失败");
				}
			}
		}
	};

	/**
	 * Same response shape as smsHandler, but it only shows a toast; it stores nothing and does not
	 * close the screen.
	 */
	private Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (HttpURLConnection.HTTP_OK == msg.what) {
				loadingDialog.dismiss();
				String str = (String) msg.obj;
				if (str == null) {
					AppUtils.showToast(RegWXActivity.this, "注册失败");
					return;
				}
				try {
					JSONObject obj = new JSONObject(str);
					if (obj.getString("error").equals("true")) {
						// 说明有错误
						String errInfo = obj.getString("type");
						AppUtils.showToast(RegWXActivity.this,errInfo);
					} else {
						AppUtils.showToast(RegWXActivity.this, "感谢您注册示例App，请用手机号码和密码登录！");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					AppUtils.showToast(RegWXActivity.this, "注册失败");
				}
			}
		}
	};

	/**
	 * Built during field initialization, before countdownHandler is assigned; this works because
	 * run reads countdownHandler only when the timer fires.
	 */
	TimerTask countdownTask = createCountdownTask();

	// 每秒递减倒计时，到 0 时停止计时器
	private TimerTask createCountdownTask() {
		return new TimerTask() {
			public void run() {
				// Runs on the timer's background thread, so the button is updated by messaging
				// countdownHandler rather than touched here; the timer is cancelled on the tick
				// that reaches zero.
				countdownSeconds--;
				if (countdownSeconds == 0)
					countdownTimer.cancel();

				countdownHandler.sendEmptyMessage(1);
			}
		};
	}

	/**
	 * Redraws the code button from countdownSeconds on the main thread: zero or below restores the
	 * default prompt, any positive value shows the seconds left.
	 */
	protected Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (countdownSeconds <= 0) {
				codeButton.setText("获取验证码");
			} else {
				codeButton.setText("" + countdownSeconds);
			}
		}
	};
	
	/**
	 * Handles the reply to the final submit; on success the sid and name are saved under
	 * dalmevel_id and dalmevel_number, returned to the caller as extras with RESULT_OK, and the
	 * screen closes.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (HttpURLConnection.HTTP_OK == msg.what) {
				loadingDialog.dismiss();
				String str = (String) msg.obj;
				if (str == null) {
					AppUtils.showToast(RegWXActivity.this, "注册失败");
					return;
				}
				try {
					JSONObject obj = new JSONObject(str);
					if (obj.getString("error").equals("true")) {
						// 说明有错误
						String errInfo = obj.getString("type");
						AppUtils.showToast(RegWXActivity.this, errInfo);
					} else {
						String sid = obj.getString("sid");
						String name = obj.getString("name");

						SharedPreferences preferences = getSharedPreferences("dalmevel", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("dalmevel_id", sid);
						editor.putString("dalmevel_number", name);
						// apply updates the in-memory preferences at once and writes to disk in
						// the background, so the caller can read the values as soon as it gets the
						// result.
						editor.apply();

						Intent intent = new Intent();
						intent.putExtra("name", name);
						intent.putExtra("sid", sid);
						setResult(RESULT_OK, intent);
						// 返回到另外Activity
						RegWXActivity.this.finish();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					AppUtils.showToast(RegWXActivity.this, "注册失败");
				}
			}
		}
	};	


	/**
	 * Reads the launching Intent and binds views; three views share this activity as click
	 * listener, and onClick tells them apart by identity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_wx);
		loadingDialog = new LoadingDialog(this);

		wxUid = getIntent().getStringExtra("WXUID");
		wxOpenId = getIntent().getStringExtra("WXOPENID");

	    backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(this);

		codeButton = (Button) findViewById(R.id.usercodebutton);
		codeButton.setOnClickListener(this);

		captchaEdit = (EditText) findViewById(R.id.valcodeedit);
		captchaImage = (ImageView) findViewById(R.id.valcodeimg);

		phoneEdit = (EditText) findViewById(R.id.useredit);
		smsCodeEdit = (EditText) findViewById(R.id.usercodeedit);
		passwordEdit = (EditText) findViewById(R.id.userpasswordedit);
	}

	/**
	 * Stops the timer thread and drops queued label updates so no message reaches the button after
	 * the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// 首次显示时加载图形验证码
		if (firstResume == true) {
			firstResume = false;

			// Posting to the image view queues the load on the main thread behind pending layout
			// work for that view.
			sendId = UUID.randomUUID().toString();
			captchaImage.post(new Runnable() {
				public void run() {
					// 设置显示
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
							"http://www.app-server.example/if/showdatainfo?sendid=" + sendId,captchaImage);

				}

			});

		}
	}

	/**
	 * Each activity started from here plays the push-down transition.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// 切换动画效果
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	};

	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == loginButton) {
			// 用户点击【提交】按钮
			if (phoneEdit.getText().toString().equals("")) {
				AppUtils.showToast(this, "手机号码不能为空");
				return;
			}
			if (smsCodeEdit.getText().toString().equals("")) {
				AppUtils.showToast(this, "验证码不能为空");
				return;
			}
			loadingDialog.show("发送中");

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("name", phoneEdit.getText().toString());
				jsonObj.put("wxuid", wxUid);
				jsonObj.put("wxopenid", wxOpenId);
				jsonObj.put("sms", smsCodeEdit.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AppUtils.postJson("/if/requserwx", jsonObj.toString(), loginHandler);
		} else if (v == codeButton) {
			// 用户点击【获取验证码】
			// 倒计时中不重复发送
			if (countdownSeconds > 0)
				return;
			// 对输入的手机号进行检测
			if (phoneEdit.getText().toString().equals("")) {
				AppUtils.showToast(this, "请输手机号");
				return;
			}
			// 手机号需为数字
			if (!AppUtils.isNumeric(phoneEdit.getText().toString())) {
				AppUtils.showToast(this, "手机号必须为数字");
				return;
			}
			// 需要检测是否要求填写验证码了
			if (captchaEdit.getText().toString().equals("")) {
				AppUtils.showToast(this, "请输入图中数字");
				return;
			}
			// 进入倒计时
			countdownSeconds = 60;

			try {
				SharedPreferences dalmevel_prefs = getSharedPreferences("dalmevel",
						Context.MODE_PRIVATE);
				// The default timestamp lies far in the past, so the first request ever takes the
				// reset branch and stores count 1.
				String last_request = dalmevel_prefs.getString(
						"dalmevel_counttime", "2000-11-11 11:11:11");
				int request_count = dalmevel_prefs.getInt("dalmevel_count", 0);

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				Date last_time = sdf.parse(last_request);
				Date now_time = new Date(System.currentTimeMillis());

				long delta = now_time.getTime() - last_time.getTime();

				// Example: a request at 10:00 stores count 1; taps at 10:10, 10:20, 10:30 and
				// 10:40 raise it to 5 and pass; at 10:50 it becomes 6 and is refused. Each tap
				// inside the hour also moves the stored time to now, refused taps included, so the
				// hour is measured from the latest tap, not the first.
				if (delta < 60 * 60 * 1000) {
					// 距上次发送不到1小时，次数增加1次
					++request_count;
					// 修改缓存
					SharedPreferences.Editor editor = dalmevel_prefs.edit();
					editor.putInt("dalmevel_count", request_count);
					editor.putString("dalmevel_counttime",
							sdf.format(now_time));
					editor.commit();
					// 比较次数，是否超限
					if (request_count > 5) {
						// 次数过高的情况，
						AppUtils.showToast(this, "您请求的过于频繁,如遇到问题请联系示例App客服");
						countdownSeconds = 0;
						return;
					}
				} else {
					// 超过1小时，重新计数
					SharedPreferences.Editor editor = dalmevel_prefs.edit();
					editor.putInt("dalmevel_count", 1);
					editor.putString("dalmevel_counttime",
							sdf.format(now_time));
					editor.commit();
				}
			} catch (Exception e) {

			}

			// 请求发送短信验证码
			loadingDialog.show("发送中");
			// data hashes the current time to the minute, with fields not zero-padded (09:05
			// formats as 9:5), joined to a fixed suffix and passed through HashUtil.hash with
			// SHA-1, then that result with MD5; it therefore changes every minute.
			JSONObject jsonObj = new JSONObject();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-M-d H:m");
				String timeStr = sdf.format(new Date(System.currentTimeMillis()));
				
				jsonObj.put("name", phoneEdit.getText().toString());
				jsonObj.put("data",HashUtil.hash(HashUtil.hash(timeStr+"YOUR_SALT", "SHA-1"), "MD5"));
				jsonObj.put("dataex", captchaEdit.getText().toString());
				jsonObj.put("datasid", sendId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The reply goes to smsHandler, which starts the countdown or reloads the captcha.
			AppUtils.postJson("/if/sendsmsdataexwx", jsonObj.toString(), smsHandler);
		}
	}
}
