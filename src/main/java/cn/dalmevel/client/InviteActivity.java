/*
 * Offers a single invite action that records a share event on the server and then opens sharing
 * through AppUtils.share.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends Activity {
	RelativeLayout inviteButton;
	RelativeLayout backButton;

	/**
	 * The event is posted even if a put failed, carrying whatever fields were set. sendid here
	 * carries memberNumber while userid carries userId. The null handler discards the reply, and
	 * sharing starts without waiting for it.
	 */
	void shareInvite() {
		// 统计分享数据
		JSONObject pushProtocal = new JSONObject();
		try {
			pushProtocal.put("userid", MainView.m_SelfID);
			pushProtocal.put("sendid", MainView.m_SelfNumber);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		AppUtils.postJson("/if/sharedata",
				pushProtocal.toString(), null);

		AppUtils.share(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		inviteButton = (RelativeLayout) findViewById(R.id.inviteset);
		inviteButton.setClickable(true);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				shareInvite();
			}
		});

		backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();				
			}});
	}

}
