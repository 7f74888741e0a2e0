/*
 * Shows the replies whose sid matches the sid extra, parsed with Gson from a JSON array passed as
 * the data extra, one inflated row each with avatar and name. Rows of type "1" show a remote image
 * that, when tapped, is downloaded to local storage on a worker thread and opened in
 * ImageDetailActivity. Other rows play remote audio through a single MediaPlayer that playVoice
 * rebuilds on each tap, telling VoicePlayer when playback starts and stops; onDestroy releases the
 * last player.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.tool.VoicePlayer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RelayShowActivity extends AppCompatActivity implements
		android.view.View.OnClickListener {
	public LoadingDialog loadingDialog = null;
	ArrayList<ReplyItem> replyItems = new ArrayList<ReplyItem>();
	RelativeLayout backButton;
	LinearLayout replyContainer;
	String sid = "";
	TextView timeView;
	VoicePlayer voicePlayer;
	/**
	 * At most one player exists at a time: playVoice releases the previous one before creating the
	 * next, and onDestroy releases the last.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * stop is called only while playing, then release frees the native player; the catch keeps an
	 * exception here from escaping onDestroy.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// 释放
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * synchronized makes overlapping calls take turns. Preparation is asynchronous and the
	 * prepared listener starts playback, so onPlayStart is signalled before audio begins.
	 * Returning false from onError also makes MediaPlayer call the completion listener.
	 */
	private synchronized void playVoice(String path) {
		try {
			if (mediaPlayer != null) {
				// reset stops any current playback, so tapping another row switches audio instead
				// of mixing it.
				mediaPlayer.reset();
				mediaPlayer.release();
			}

			mediaPlayer = new MediaPlayer();

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer arg0) {
							voicePlayer.onPlayStop();
						}
					});
			
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int arg1, int arg2) {
                	voicePlayer.onPlayStop();
                	return false;
                }
            });			
			
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
			
			// If setDataSource throws, the catch logs it and onPlayStart is not reached.
			voicePlayer.onPlayStart();
			
		} catch (Exception e) {
			AppUtils.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * A null or non-array data extra makes parse or getAsJsonArray throw here; rows are built in
	 * array order, one per item whose sid matches.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replyshow);
		loadingDialog = new LoadingDialog(this);
		voicePlayer = new VoicePlayer(this);

		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		sid = this.getIntent().getStringExtra("sid");

		String data = this.getIntent().getStringExtra("data");
		
		timeView = (TextView)this.findViewById(R.id.time);

		JsonParser jsonParser = new JsonParser();
		JsonArray jsonws = jsonParser.parse(data).getAsJsonArray();
		Gson gson = new Gson();
		for (JsonElement elem : jsonws) {
			ReplyItem item = gson.fromJson(elem, ReplyItem.class);
			replyItems.add(item);
		}

		for (int i = 0; i < replyItems.size(); ++i) {
			ReplyItem item = replyItems.get(i);
			// Only the first matching item's time is shown.
			if (item.sid.equals(sid)) {
				// 找到了。
				timeView.setText(item.time);
				break;
			}
		}
		
		replyContainer = (LinearLayout) this.findViewById(R.id.linlay);
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		LayoutInflater factory = getLayoutInflater();
		for (int i = 0; i < replyItems.size(); ++i) {
			ReplyItem item = replyItems.get(i);
			// 只取出，与当前要回复Item一样的数据即可
			if (item.sid.equals(sid)) {
				final View line = factory.inflate(R.layout.onereplyline, null);
				SimpleDraweeView headImgView = (SimpleDraweeView) line
						.findViewById(R.id.headimage);
				headImgView.setImageURI(item.headImage);
				TextView nameView = (TextView) line.findViewById(R.id.name);
				nameView.setText(item.name);
				
				final ImageView imageView = (ImageView) line.findViewById(R.id.img);
				final RelativeLayout playSound = (RelativeLayout)line.findViewById(R.id.playsound);
				// type equal to "1" means image, anything else is handled as audio; the unused
				// widget is INVISIBLE, so it still takes its space in the row.
				if (item.type.equals("1")) {
					// Copied to a final local so the Runnable and the click listener can capture
					// it.
					final String imageName = item.fileName;
					// 图片数据
					imageView.setVisibility(View.VISIBLE);
					playSound.setVisibility(View.INVISIBLE);
					
					imageView.post(new Runnable() {
						public void run() {
							String imageUrl = "http://cdn.app-server.example/wximg/"
									+ imageName;
							// 设置显示
							com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl,imageView);
						}
					});
					imageView.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							showImage(imageName);
						}							
					});
				} else {
					// 语音数据
					imageView.setVisibility(View.INVISIBLE);
					playSound.setVisibility(View.VISIBLE);
					// The audio URL is kept in the view tag, and the click listener reads it back
					// from the clicked view.
					playSound.setTag("http://cdn.app-server.example/wxvoice/"
							+ item.fileName);
					
					playSound.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View view) {
							RelativeLayout v = (RelativeLayout)view;
							// 点击播放语音
							String filePath = (String) v.getTag();
							playVoice(filePath);
						}
					});
				}
				replyContainer.addView(line);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links; appending the separator stops a
	 * sibling such as images2 from passing as inside images, and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rejects null names and names that resolve outside the images folder before any network work.
	 * Concatenating a null name gives the text "null" rather than throwing, so imagePath can be
	 * built before the check. Each outcome of the worker thread goes back to the UI thread to
	 * dismiss the dialog.
	 */
	void showImage(final String fileName) {
		final String imageDir = AppUtils.getRootPath(getApplicationContext())
				+ "/.dalmevel/images/";
		final String imagePath = imageDir + fileName;
		if (fileName == null || !isInsideFolder(imageDir, imagePath)) {
			AppUtils.showToast(RelayShowActivity.this, "载入失败");
			return;
		}
		loadingDialog.show("载入中");
		new Thread(new Runnable() {
			public void run() {
				try {
					String urlStr = "http://cdn.app-server.example/wximg/"
							+ fileName;
					if (UpdateService
							.downloadFile(urlStr, fileName, AppUtils
									.getRootPath(getApplicationContext()))) {
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.dismiss();
								Intent intent = new Intent(RelayShowActivity.this,
										ImageDetailActivity.class);
								intent.putExtra("file", imagePath);
								RelayShowActivity.this.startActivity(intent);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.dismiss();
								AppUtils.showToast(RelayShowActivity.this, "载入失败");
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							AppUtils.showToast(RelayShowActivity.this, "载入失败");
						}
					});
				}
			}
		}).start();
	}
}
