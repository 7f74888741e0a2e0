/*
 * Settings screen that mixes print options held on the server with preferences kept on the device.
 * Seven switches (class, count, time, type, source, topic, error) mirror a server record: onCreate
 * requests it from /if/findprintset, and printSetHandler sets the switches from 0/1 values. Any
 * later toggle of one of these seven posts all of them back to /if/doprintset. Paper display,
 * download type and use type are stored only in the "dalmevel" SharedPreferences. The exit button
 * clears the stored login id and the session, then returns to MainActivity.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import org.json.JSONObject;

public class GenActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	Switch classShow;
	Switch countShow;
	Switch timeShow;
	Switch typeShow;
	Switch sourceShow;
	Switch paperShow;
	Switch downloadType;
	Switch useType;
	RelativeLayout backButton;
	Switch topicShow;
	Switch errorShow;
	// 退出按钮
	RelativeLayout exitButton;
	RelativeLayout resetPasswordButton;
	// 导入框
	LoadingDialog loader;
	/** True while printSetHandler shows the stored set, so its setChecked calls post nothing back. */
	boolean loading;
	/**
	 * Each key maps 0 to off and any other integer to on. A missing key throws, and the catch
	 * leaves that switch and all later ones unchanged. The listeners are already attached; while
	 * loading is set, onCheckedChanged posts nothing back.
	 */
	private Handler printSetHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (200 == msg.what) {
				loader.dismiss();
				String str = (String) msg.obj;
				if (str == null) {
					return;
				}
				loading = true;
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.getString("error").equals("false")) {
						if (jsonObject.has("data")) {
							Object object = jsonObject.get("data");
							if (object != null) {
								// jsonObject is replaced by the nested data object, so all reads
								// below come from it.
								jsonObject = jsonObject.getJSONObject("data");
								if (jsonObject != null) {
									int temp = jsonObject.getInt("classshow");
									if (temp == 0) {
										classShow.setChecked(false);
									} else {
										classShow.setChecked(true);
									}
									temp = jsonObject.getInt("sourceshow");
									if (temp == 0) {
										sourceShow.setChecked(false);
									} else {
										sourceShow.setChecked(true);
									}
									temp = jsonObject.getInt("countshow");
									if (temp == 0) {
										countShow.setChecked(false);
									} else {
										countShow.setChecked(true);
									}
									temp = jsonObject.getInt("timeshow");
									if (temp == 0) {
										timeShow.setChecked(false);
									} else {
										timeShow.setChecked(true);
									}
									temp = jsonObject.getInt("typeshow");
									if (temp == 0) {
										typeShow.setChecked(false);
									} else {
										typeShow.setChecked(true);
									}
									temp = jsonObject.getInt("topic");
									if (temp == 0) {
										topicShow.setChecked(false);
									} else {
										topicShow.setChecked(true);
									}
									// This error is the print option inside data, not the
									// top-level string error checked above.
									temp = jsonObject.getInt("error");
									if (temp == 0) {
										errorShow.setChecked(false);
									} else {
										errorShow.setChecked(true);
									}
								}
							}
						}

					} else {
						AppUtils.showToast(GenActivity.this,
								"载入失败");
					}

				} catch (Exception e) {
				}
				loading = false;

			}

		}
	};

	/**
	 * Three switches write only local preferences, using apply, which saves asynchronously. Every
	 * other switch falls through to the server branch.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == paperShow) {
			boolean showpaper = paperShow.isChecked();
			SharedPreferences sharedPreferences = getSharedPreferences(
					"dalmevel", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("dalmevel_papershow", showpaper);
			editor.apply();
		} else if(buttonView == downloadType){
			boolean auto = downloadType.isChecked();
			
			 SharedPreferences sharedPreferences= getSharedPreferences("dalmevel",
			 MODE_PRIVATE);
			 SharedPreferences.Editor editor=sharedPreferences.edit();
			 editor.putBoolean("dalmevel_downloadtype", auto);
			
			 editor.apply();
		}else if(buttonView == useType){
			boolean useset = useType.isChecked();
			// Use type is stored as 1 when the switch is off and 2 when it is on; onCreate reads 0
			// or 1 back as off.
			int usetype = 1;
			if(useset) {
				usetype = 2;	
			}
			 SharedPreferences sharedPreferences= getSharedPreferences("dalmevel",
			 MODE_PRIVATE);
			 SharedPreferences.Editor editor=sharedPreferences.edit();
			 editor.putInt("dalmevel_usetype", usetype);
			
			 editor.apply();
		}
		else if (!loading) {
			// Sends all seven states, not just the one that changed, wrapped under jsondata beside
			// the user id. The null handler means the reply is ignored.
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", MainView.m_SelfID);
				if (classShow.isChecked()) {
					jsonObject.put("classshow", 1);
				} else {
					jsonObject.put("classshow", 0);
				}
				if (countShow.isChecked()) {
					jsonObject.put("countshow", 1);
				} else {
					jsonObject.put("countshow", 0);
				}
				if (timeShow.isChecked()) {
					jsonObject.put("timeshow", 1);
				} else {
					jsonObject.put("timeshow", 0);
				}
				if (typeShow.isChecked()) {
					jsonObject.put("typeshow", 1);
				} else {
					jsonObject.put("typeshow", 0);
				}
				if (sourceShow.isChecked()) {
					jsonObject.put("sourceshow", 1);
				} else {
					jsonObject.put("sourceshow", 0);
				}
				if (topicShow.isChecked()) {
					jsonObject.put("topic", 1);
				} else {
					jsonObject.put("topic", 0);
				}
				if (errorShow.isChecked()) {
					jsonObject.put("error", 1);
				} else {
					jsonObject.put("error", 0);
				}
				JSONObject js = new JSONObject();
				js.put("sendid", MainView.m_SelfID);
				js.put("jsondata", jsonObject);
				AppUtils.postJson("/if/doprintset",
						js.toString(), null);
			} catch (Exception ex) {
				AppUtils.logException(ex);
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gen);

		exitButton = (RelativeLayout) findViewById(R.id.exitbutton);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"dalmevel", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("dalmevel_id", "");
				// commit writes synchronously, so the cleared id is on disk before MainActivity
				// starts.
				editor.commit();
				Intent intent = new Intent(GenActivity.this, MainActivity.class);
				// CLEAR_TOP finishes any activities above an existing MainActivity in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				UserSession.getInstance().clear();
				finish();
			}
		});

		resetPasswordButton = (RelativeLayout) findViewById(R.id.resetpasswordbutton);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GenActivity.this,
						ForgetActivity.class);
				intent.putExtra("set", 1);
				startActivity(intent);

			}
		});

		classShow = (Switch) findViewById(R.id.classshow);
		classShow.setOnCheckedChangeListener(this);
		countShow = (Switch) findViewById(R.id.countshow);
		countShow.setOnCheckedChangeListener(this);
		timeShow = (Switch) findViewById(R.id.timeshow);
		timeShow.setOnCheckedChangeListener(this);
		typeShow = (Switch) findViewById(R.id.typeshow);
		typeShow.setOnCheckedChangeListener(this);
		topicShow = (Switch) findViewById(R.id.topicshow);
		topicShow.setOnCheckedChangeListener(this);
		errorShow = (Switch) findViewById(R.id.errorshow);
		errorShow.setOnCheckedChangeListener(this);
		useType=(Switch) findViewById(R.id.usetype);
		useType.setOnCheckedChangeListener(this);
		sourceShow = (Switch) findViewById(R.id.sourceshow);
		sourceShow.setOnCheckedChangeListener(this);
		paperShow = (Switch) findViewById(R.id.papershow);
		paperShow.setOnCheckedChangeListener(this);
		
		downloadType = (Switch) findViewById(R.id.downloadtype);
		downloadType.setOnCheckedChangeListener(this);

		// The local switches are restored after their listeners are attached. A restored value
		// that differs from the layout default therefore triggers onCheckedChanged, which rewrites
		// the same preference.
		SharedPreferences sharedPreferences = getSharedPreferences("dalmevel",
				MODE_PRIVATE);
		boolean showpaper = sharedPreferences.getBoolean("dalmevel_papershow",
				true);
		if (showpaper) {
			paperShow.setChecked(true);
		} else {
			paperShow.setChecked(false);
		}
		boolean isAutoDown =AppUtils.isAutoDownload(this);
		
		if (isAutoDown) {
			downloadType.setChecked(true);
		} else {
			downloadType.setChecked(false);
		}
		// getUseType returning 2 turns the switch on, while 0 or 1 leave it off.
		int usetype=AppUtils.getUseType(this);
		if(usetype==0 || usetype==1){			
				useType.setChecked(false);			
		} else
			useType.setChecked(true);
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// The loader must exist before showLoading below, and printSetHandler hides it when a
		// message with what 200 arrives.
		loader = new LoadingDialog(this);
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sendid", MainView.m_SelfID);
			loader.show("载入中");
			AppUtils.postJson("/if/findprintset",
					jsonObject.toString(), printSetHandler);
		} catch (Exception ex) {
			AppUtils.logException(ex);
			ex.printStackTrace();
		}

	}

}
