/*
 * Shows the current user's points history. loadData posts the user id to /if/getalljf, and the
 * reply arrives on dataHandler, which rebuilds the list. The reply is JSON with an "error" flag, a
 * "sign" total and a "data" array. Each array entry becomes one inflated jfinfoline row, added to
 * listLayout in array order. The handler closes the loading dialog opened by loadData on every
 * message, whatever its code.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class JFDetailActivity extends Activity{

	LoadingDialog loadingDialog;
	RelativeLayout backButton;
	LinearLayout listLayout;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so rows
	 * are added on the main thread. Only a message whose what is 200 and whose obj is a non-null
	 * String is parsed. Any other message just closes the dialog and leaves the list as it was.
	 */
	protected Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if (200 == msg.what) {
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        // Clearing first makes a reload replace rows instead of appending to them.
                        // Because it happens before parsing, a malformed reply leaves the list
                        // empty and falls through to the toast in the catch.
                        listLayout.removeAllViews();

                        JSONObject jsonObj = new JSONObject(content);
                        String errorResult = jsonObj.getString("error");
                        // Only the exact string "false" counts as success. Any other value leaves
                        // the list empty and shows no message.
                        if (errorResult.equals("false")) {
                            LayoutInflater factory = LayoutInflater.from(getApplicationContext());

                            JSONArray dataArray = jsonObj.getJSONArray("data");

                            // A non-zero sign total gets one summary row at the top, with no date
                            // set. For example, sign 15 shows "15积分" next to the fixed label.
                            int sign = jsonObj.getInt("sign");
                            if (sign != 0) {
                                View lineView = factory.inflate(R.layout.jfinfoline, null);
                                TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                nameText.setText("签到积分");
                                TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                jfText.setText(sign + "积分");

                                listLayout.addView(lineView);
                            }

                            for (int i = 0; i < dataArray.length(); i ++) {
                                JSONObject dataObj = dataArray.getJSONObject(i);
                                String jfitemtype = dataObj.getString("jftype");
                                int jf = dataObj.getInt("jf");
                                if (!jfitemtype.equals("20")) {
                                    dataObj.getInt("jf");
                                }

                                // The date stays empty when createdAt is missing or
                                // AppUtils.formatDate throws. A bad timestamp therefore blanks
                                // only that row's date and does not abort the list.
                                String dateString = "";
                                try {
                                    dateString = AppUtils.formatDate(dataObj.getString("createdAt"));
                                }
                                catch (Exception ex) {

                                }

                                View lineView = factory.inflate(R.layout.jfinfoline, null);
                                // Type "20" is shown as a spend with a minus sign, and types "1"
                                // to "4" as gains with a plus. For example, jf 30 with type "2"
                                // reads "+30积分". Any other type still adds a row, but it keeps the
                                // layout's default texts.
                                if (jfitemtype.equals("20")) {
                                    TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                    nameText.setText("兑换会员");
                                    TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                    jfText.setText("-" + jf + "积分");
                                    TextView dateText = (TextView)lineView.findViewById(R.id.date);
                                    dateText.setText(dateString);
                                }
                                else if (jfitemtype.equals("1")) {
                                    TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                    nameText.setText("关注微信公众号");
                                    TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                    jfText.setText("+" + jf + "积分");
                                    TextView dateText = (TextView)lineView.findViewById(R.id.date);
                                    dateText.setText(dateString);
                                }
                                else if (jfitemtype.equals("2")) {
                                    TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                    nameText.setText("邀请注册");
                                    TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                    jfText.setText("+" + jf + "积分");
                                    TextView dateText = (TextView)lineView.findViewById(R.id.date);
                                    dateText.setText(dateString);
                                }
                                else if (jfitemtype.equals("3")) {
                                    TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                    nameText.setText("付费用户奖励");
                                    TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                    jfText.setText("+" + jf + "积分");
                                    TextView dateText = (TextView)lineView.findViewById(R.id.date);
                                    dateText.setText(dateString);
                                }
                                else if (jfitemtype.equals("4")) {
                                    TextView nameText = (TextView)lineView.findViewById(R.id.name);
                                    nameText.setText("注册奖励");
                                    TextView jfText = (TextView)lineView.findViewById(R.id.jf);
                                    jfText.setText("+" + jf + "积分");
                                    TextView dateText = (TextView)lineView.findViewById(R.id.date);
                                    dateText.setText(dateString);
                                }

                                listLayout.addView(lineView);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(JFDetailActivity.this, "载入失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
	};

	/**
	 * The dialog is shown before posting so that dataHandler has something to dismiss when the
	 * reply arrives. An exception thrown here is only printed, which would leave the dialog
	 * showing.
	 */
	void loadData() {
        try {
            loadingDialog.show("载入中");

            JSONObject json = new JSONObject();
            json.put("sendid", MainView.m_SelfID);

            AppUtils.postJson("/if/getalljf", json.toString(), dataHandler);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jfdetail);
		
		// The dialog and listLayout must be assigned before loadData runs at the end of onCreate,
		// because the handler uses both. The list loads once per creation, not on resume.
		loadingDialog = new LoadingDialog(this);
		
		listLayout = (LinearLayout)findViewById(R.id.jfline);
		
		backButton = (RelativeLayout)findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

		loadData();
	}
}
