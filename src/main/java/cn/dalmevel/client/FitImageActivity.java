/*
 * Shows an image so the user can zoom it, then reports the resulting displayed size to the server.
 * onCreate reads the target id (extra "sid") and the image path (extra "path") from the Intent and
 * decodes the file into zoomImageView. The next button posts the current width and height, each
 * divided by 24, together with both ids to /if/fitimagesize. The reply goes to uploadHandler,
 * which returns the sent size as RESULT_OK and closes on success, and otherwise keeps the activity
 * open with the server's message.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dalmevel.client.cropper.FitView;

import org.json.JSONObject;

public class FitImageActivity extends Activity{
	RelativeLayout backButton;
	FitView cropView;
	private ImageView rectImage;
	private ZoomImageView zoomImageView;
	String sendId;
	Button fitNextButton;
	String imagePath;
	LoadingDialog loader;
	/** The size sent to the server, returned to the caller as width and height. */
	float fitWidth, fitHeight;
	/**
	 * A null reply body or an unparsable reply both show the send-failed toast. A reply with error
	 * "false" toasts success and finishes the activity.
	 */
	private Handler uploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loader.dismiss();
				String str = (String) msg.obj;
				if (str == null) {
					AppUtils.showToast(FitImageActivity.this, "发送失败");
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.getString("error").equals("false")) {

						AppUtils.showToast(FitImageActivity.this, "发送成功");
						Intent data = new Intent();
						data.putExtra("width", fitWidth);
						data.putExtra("height", fitHeight);
						setResult(RESULT_OK, data);
						finish();
					} else {
						String msgstr = jsonObject.getString("msg");
						AppUtils.showToast(FitImageActivity.this, msgstr);
					}
				} catch (Exception e) {
					AppUtils
							.showToast(FitImageActivity.this, "发送失败");
				}

			}

					
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fit_image);
		loader = new LoadingDialog(this);
		cropView = (FitView) this.findViewById(R.id.cropimage);
		rectImage = (ImageView) this.findViewById(R.id.rectimage);
		zoomImageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
		Intent intent = getIntent();
		sendId = intent.getStringExtra("sid");
		imagePath = intent.getStringExtra("path");

		Bitmap srcBmp = BitmapFactory.decodeFile(imagePath);
		zoomImageView.setImageBitmapex(srcBmp);
		zoomImageView.setVisibility(View.VISIBLE);
		rectImage.setVisibility(View.VISIBLE);

		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fitNextButton = (Button) findViewById(R.id.fitnext);
		fitNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The bitmap and scale are read only for the console trace below; the request
					// itself uses getCurWidth and getCurHeight.
					Bitmap bitmap = zoomImageView.getCurrentBitmap();
					float scale = zoomImageView.getScale();
					System.out.println("scale"+MainView.scale);
					System.out.println("实际大小" + bitmap.getWidth() + "----"
							+ bitmap.getHeight());
					System.out.println("计算后大小" + bitmap.getWidth() * scale / 24.f
							+ "----" + bitmap.getHeight() * scale / 24.f);
					System.out.println("Cur计算后大小" + zoomImageView.getCurWidth()
							/ 24.f + "----"
							+ zoomImageView.getCurHeight() / 24.f);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("sendid", sendId);
					jsonObject.put("userid", MainView.m_SelfID);
					// Sizes are sent as strings of a float division, so a current width of 480 is
					// sent as "20.0".
					fitWidth = zoomImageView.getCurWidth() / 24.f;
					fitHeight = zoomImageView.getCurHeight() / 24.f;
					jsonObject.put("fwidth", ""+ fitWidth);
					jsonObject.put("fheight", ""+ fitHeight);
					loader.show("发送中");
					AppUtils.postJson("/if/fitimagesize",
							jsonObject.toString(), uploadHandler);
				} catch (Exception ex) {
					AppUtils.logException(ex);
					ex.printStackTrace();
				}

			}
		});
	}

	/**
	 * Computes an aspect-preserving fit of a width by height image to the screen by scaling with
	 * the smaller of the two screen-to-image ratios, and writes the result into the params object
	 * of cropView. Example: a 1000 by 2000 image on a 1080 by 1920 screen gives ratios 1.08 and
	 * 0.96, so the height fills at 1920 and the width becomes 960.
	 */
	public void fitToScreen(int width, int height) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect displayRect = new Rect();
		float screenWidth = dm.widthPixels;
		float screenHeight = dm.heightPixels + 0;
		cropView.getWindowVisibleDisplayFrame(displayRect);
		int viewWidth = cropView.getWidth();
		int viewHeight = cropView.getHeight();
		ViewGroup.LayoutParams params = cropView.getLayoutParams();

		float fwidth = screenWidth / (float) width;
		float fheight = screenHeight / (float) height;
		if (fwidth > fheight) {
			params.width = (int) (fheight * width);
			params.height = (int) screenHeight;
		} else {
			params.width = (int) screenWidth;
			params.height = (int) (fwidth * height);
		}

	}

}
