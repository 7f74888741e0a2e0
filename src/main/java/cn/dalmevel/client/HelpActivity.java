/*
 * Shows help content in a WebView with JavaScript enabled, loading a fixed page when the screen
 * opens and destroying the WebView on exit.
 */
package cn.dalmevel.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class HelpActivity extends Activity implements View.OnClickListener {
	RelativeLayout backButton;
	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);
		webView = (WebView) findViewById(R.id.webView);
		try {
			webView.getSettings().setJavaScriptEnabled(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		webView.loadUrl("http://www.app.example/help/help.html");

		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// The catch absorbs any exception from destroy, including when the back button has already
		// destroyed the WebView.
		try {
			webView.destroy();
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// The back button destroys the WebView before finishing, and onDestroy then calls destroy
		// again inside its try.
		if (view == backButton) {
			webView.destroy();
			finish();
		}
	}

}
