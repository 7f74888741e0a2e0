/*
 * Shows the user's points balance, invited-user count and membership status, and lets the user
 * trade points for membership. onCreate binds the views and starts two requests, loadPoints and
 * loadMemberStat. Their JSON replies arrive as Message objects in jfListHandler and
 * memberStatHandler, which fill pointsText, requestCountText and timeText. The two exchange
 * buttons post to separate endpoints that share exchangeHandler, which on success reloads both
 * points and status so the screen reflects the trade. The shared LoadingDialog is shown before the
 * points and exchange requests and hidden by their handlers, while the status request runs without
 * it.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分
 */
public class CoinActivity extends Activity implements View.OnClickListener {
	RelativeLayout inviteButton;
	RelativeLayout weixinButton;
	RelativeLayout jfToMemberButton;
	RelativeLayout jfToMember2Button;
	RelativeLayout jfDetailButton;
	TextView pointsText;
	TextView timeText;
	RelativeLayout backButton;
	TextView memberNumberText;
	TextView requestCountText;
	// 导入框
	public LoadingDialog loader = null;

	/**
	 * Chooses the timeText label from the status reply. With stat "true" it shows the membership
	 * end date, or a lifetime label when that year is past 2050; otherwise the trial rules below
	 * apply. A reply whose error is not "false" shows not-opened. Any parse or missing-key
	 * exception is swallowed and leaves timeText as it was.
	 */
	protected Handler memberStatHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (200 == msg.what) {
				String str = (String) msg.obj;
				if (str == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.getString("error").equals("false")) {
						String stat = jsonObject.getString("stat");
						if (stat.equals("true")) {
							String date = jsonObject.getString("date");
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							java.util.Date utilDate = sdf.parse(date);
							// Date.getYear counts from 1900, so a parsed year of 2099 gives 199,
							// and 199 + 1900 = 2099 > 2050 selects the lifetime text.
							int year = utilDate.getYear();
							if (year + 1900 > 2050) {
								timeText.setText("会员有效期:终身会员");
							} else {
								timeText.setText("会员有效期:" + date);
							}

						} else {
							String date = jsonObject.getString("date");
							// With no end date the trial runs 30 days from cdate. addDays returns
							// a string that is parsed again with the same pattern, so it must come
							// back as yyyy-MM-dd.
							if (date.equals("")) {
								date = jsonObject.getString("cdate");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								java.util.Date utilDate = sdf.parse(date);
								date = AppUtils.addDays(utilDate,
										30);
								utilDate = sdf.parse(date);
								java.util.Date curDate = new java.util.Date();
								// Compares epoch milliseconds against midnight at the start of the
								// trial's last day, so on that day itself the trial already shows
								// as not opened.
								if (curDate.getTime() > utilDate.getTime()) {
									timeText.setText("未开通");
								} else {
									timeText.setText("试用期至:"
											+ date);
								}

							} else if (date.equals("NaN-NaN-NaN")) {
								String cdate = jsonObject.getString("cdate");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								java.util.Date utilDate = sdf.parse(cdate);
								date = AppUtils.addDays(utilDate,
										30);
								utilDate = sdf.parse(date);
								java.util.Date curDate = new java.util.Date();
								if (curDate.getTime() > utilDate.getTime()) {
									timeText.setText("未开通");
								} else {
									timeText.setText("试用期至:"
											+ date);
								}

							} else {
								// Any other non-empty date with stat not "true" is shown as
								// expired.
								timeText.setText("会员到期");
							}
						}

					} else {
						timeText.setText("未开通");
					}

				} catch (Exception e) {
				}

			}
		}
	};

	/**
	 * Handles the reply to either exchange request. The dialog is hidden before the what check, so
	 * it closes for every message. On success both loads rerun, and loadPoints shows the dialog
	 * again until the new points arrive; on failure the server's msg text is toasted.
	 */
	protected Handler exchangeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			loader.dismiss();
			if (200 == msg.what) {
				String str = (String) msg.obj;
				if (str == null) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.getString("error").equals("false")) {
						AppUtils.showToast(CoinActivity.this,
								"兑换成功");
						loadPoints();
						loadMemberStat();
					} else {
						String msgstr = jsonObject.getString("msg");
						AppUtils.showToast(CoinActivity.this,
								msgstr);
					}

				} catch (Exception e) {
				}

			}
		}
	};

	/**
	 * Rebuilds the balance from the full list of point records plus the sign value, rather than
	 * reading a stored total.
	 */
	protected Handler jfListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			loader.dismiss();
			if (200 == msg.what) {
				String str = (String) msg.obj;
				if (str == null) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.getString("error").equals("false")) {
						LayoutInflater inflater = LayoutInflater
								.from(getApplicationContext());
						JSONArray array = jsonObject.getJSONArray("data");
						int qdjf = jsonObject.getInt("sign");
						int requestCount = 0;
						int totalJf = 0;
						for (int i = 0; i < array.length(); i++) {

							JSONObject object = array.getJSONObject(i);
							String jfType = object.getString("jftype");
							int jfc = object.getInt("jf");
							// Records of jftype "20" subtract their jf and all others add it.
							// Example: sign 5 with records {jftype "3", jf 10} and {jftype "20",
							// jf 4} gives totalJf 6, a shown balance of 11 and an invite count of
							// 1.
							if (!jfType.equals("20")) {
								totalJf += object.getInt("jf");
							} else {
								totalJf -= jfc;
							}

							// Only jftype "3" records count as successful invitations.
							if (!jfType.equals("20") && !jfType.equals("1")
									&& !jfType.equals("2")) {
								if (jfType.equals("3")) {
									requestCount++;
								} else if (jfType.equals("4")) {

								}
							}

						}
						requestCountText.setText("已成功邀请 "
								+ requestCount + " 人");
						pointsText.setText("积分:" + (qdjf + totalJf));
					}

				} catch (Exception e) {
				}

			}

		}
	};

	/**
	 * Calls showLoading on loader, so it may only run after onCreate has created it; a failure
	 * while building the request is only printed.
	 */
	void loadPoints() {
		try {

			loader.show("载入中");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sendid", MainView.m_SelfID);
			AppUtils.postJson("/if/getalljf",
					jsonObject.toString(), jfListHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void loadMemberStat() {
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sendid", MainView.m_SelfID);
			AppUtils.postJson("/if/getmemberstat",
					jsonObject.toString(), memberStatHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The two exchange methods differ only in endpoint, and both route the reply to
	 * exchangeHandler.
	 */
	void exchangeMember() {
		try {

			loader.show("载入中");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sendid", MainView.m_SelfID);
			AppUtils.postJson("/if/jftomember",
					jsonObject.toString(), exchangeHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void exchangeMember2() {
		try {

			loader.show("载入中");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sendid", MainView.m_SelfID);
			AppUtils.postJson("/if/jftomember2",
					jsonObject.toString(), exchangeHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches by identity against the bound layout fields, so each clickable view must be
	 * assigned in onCreate before any click arrives.
	 */
	@Override
	public void onClick(View v) {
		if (v == inviteButton) {
			Intent intent = new Intent(CoinActivity.this,
					InviteActivity.class);
			startActivity(intent);
		} else if (v == weixinButton) {
			Intent intent = new Intent(CoinActivity.this,
					LoginWeiXinActivity.class);
			startActivity(intent);
		} else if (v == jfToMemberButton) {
			exchangeMember();
		} else if (v == jfToMember2Button) {
			exchangeMember2();
		} else if (v == backButton) {
			finish();
		} else if (v == jfDetailButton) {
			Intent intent = new Intent(CoinActivity.this,
					JFDetailActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin);
		// Created before the loadPoints call at the end of onCreate, which needs it.
		loader = new LoadingDialog(this);
		requestCountText = (TextView) findViewById(R.id.requestcount);
		memberNumberText = (TextView) findViewById(R.id.membernumber);
		String sendIden = "" +MainView.m_SelfNumber;
		memberNumberText.setText(sendIden);

		jfDetailButton = (RelativeLayout) findViewById(R.id.jfdetail);
		jfDetailButton.setOnClickListener(this);

		inviteButton = (RelativeLayout) findViewById(R.id.inviteset);
		inviteButton.setOnClickListener(this);
		weixinButton = (RelativeLayout) findViewById(R.id.weixinset);
		weixinButton.setOnClickListener(this);

		jfToMemberButton = (RelativeLayout) findViewById(R.id.jstomember);
		jfToMemberButton.setClickable(true);
		jfToMemberButton.setOnClickListener(this);

		jfToMember2Button = (RelativeLayout) findViewById(R.id.jstomember2);
		jfToMember2Button.setClickable(true);
		jfToMember2Button.setOnClickListener(this);

		pointsText = (TextView) findViewById(R.id.jf);
		timeText = (TextView) findViewById(R.id.time);

		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		// Both requests start only after every view the handlers write to has been looked up.
		loadPoints();
		loadMemberStat();
	}

}
