/*
 * Shows the current user's membership activation history as a list of rows. onCreate wires the
 * back control and calls loadMemberInfo, which shows the loading dialog and posts the user id
 * through AppUtils.postJson with handler as the reply target. handler closes the dialog. When the
 * status is 200 and "error" is "false", it rebuilds the jfline container as a header row followed
 * by one row per entry in "data". A parse failure prints the stack trace and shows a short toast.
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

public class MemberDetailActivity extends Activity {

    /**
     * Shown by loadMemberInfo and dismissed on every message handler receives, whatever its
     * status.
     */
    LoadingDialog loadingDialog;
    LinearLayout memberInfoLayout;

    RelativeLayout backButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        loadingDialog = new LoadingDialog(this);
        // Cleared and refilled by handler on every 200 reply.
        memberInfoLayout = (LinearLayout)findViewById(R.id.jfline);

        backButtonLayout = (RelativeLayout)findViewById(R.id.backbutton);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        loadMemberInfo();
    }

    /**
     * Created as a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. The code reads the HTTP status from msg.what and the response body, as a
     * String, from msg.obj.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Runs before the status check, so the dialog also closes on a non-200 reply.
            loadingDialog.dismiss();

            if(200 == msg.what) {
                String json = (String) msg.obj;
                if (null != json) {
                    try {
                        // The container is emptied before parsing. A malformed body or an "error"
                        // value other than "false" therefore leaves it empty rather than showing
                        // stale rows.
                        memberInfoLayout.removeAllViews();

                        JSONObject response = new JSONObject(json);
                        String error = response.getString("error");
                        if (error.equals("false")) {
                            LayoutInflater layoutFlater = LayoutInflater.from(getApplicationContext());

                            JSONArray results = response.getJSONArray("data");
                            // The header reuses the data-row layout, so its two text views line up
                            // with the columns of the rows below.
                            View onelayout = layoutFlater.inflate(R.layout.memberinfoline, null);
                            TextView nameText = (TextView)onelayout.findViewById(R.id.name);
                            nameText.setText("开通类型");

                            TextView dateText = (TextView)onelayout.findViewById(R.id.jf);
                            // Visibility is set explicitly here and in every data row, so the
                            // layout's default visibility for this view is not relied on.
                            dateText.setVisibility(View.VISIBLE);
                            dateText.setText("开通日期");

                            memberInfoLayout.addView(onelayout);

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                String jftype = item.getString("jftype");
                                // getInt and getString throw when a key is missing or jf is not
                                // numeric. That ends the loop in the catch, so rows already added
                                // stay and the toast is shown.
                                int jf = item.getInt("jf");
                                String createAt = item.getString("createdAt");

                                onelayout = layoutFlater.inflate(R.layout.memberinfoline, null);

                                // Type "1" shows jf as a plain day count. Type "2" maps certain jf
                                // values to fixed labels. A row with any other type is still
                                // added, but its text views keep their layout defaults.
                                if(jftype.equals("1")) {
                                    TextView jftypeText = (TextView)onelayout.findViewById(R.id.name);
                                    jftypeText.setText("兑换"+jf+"天会员");

                                    TextView jfText = (TextView)onelayout.findViewById(R.id.jf);
                                    jfText.setVisibility(View.VISIBLE);
                                    jfText.setText(AppUtils.formatDate(createAt));
                                } else if(jftype.equals("2")) {
                                    TextView jftypeText = (TextView)onelayout.findViewById(R.id.name);
                                    // Three exact jf values get fixed labels. Any other value
                                    // falls through to the generic label, so jf 30 shows "30"
                                    // followed by the day suffix.
                                    if(jf == 1095) {
                                        jftypeText.setText("3年会员");
                                    } else if(jf == 93) {
                                        jftypeText.setText("3个月会员");
                                    } else if(jf == 36500) {
                                        jftypeText.setText("终身会员");
                                    } else {
                                        jftypeText.setText("" + jf + "天会员");
                                    }

                                    TextView jfText = (TextView)onelayout.findViewById(R.id.jf);
                                    jfText.setVisibility(View.VISIBLE);
                                    jfText.setText(AppUtils.formatDate(createAt));
                                }

                                memberInfoLayout.addView(onelayout);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MemberDetailActivity.this, "载入失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    };

    void loadMemberInfo() {
        try {
            // Shown before the request goes out. Only handler dismisses it.
            loadingDialog.show("载入中");

            JSONObject json = new JSONObject();
            // The request body is a single field, {"sendid": <current user id>}.
            json.put("sendid", MainView.m_SelfID);

            AppUtils.postJson("/if/getallmember", json.toString(), handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
