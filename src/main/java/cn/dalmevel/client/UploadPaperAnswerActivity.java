/*
 * Lets the user collect photos of answers for one paper from the camera or the gallery, show them
 * in a grid, and send them. A grid tap opens a popup that picks a source or deletes a picture.
 * onActivityResult then decodes the picture, shrinks it so neither side exceeds 1920 pixels, saves
 * it as a JPEG under a random UUID name and adds or replaces an entry in answerImages. Sending
 * runs on background threads: it fetches temporary credentials when no OSS client is cached,
 * uploads each saved file under its name, then posts the list to the server. Every outcome reaches
 * resultHandler as a message with what 200.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import cn.dalmevel.client.popup.PopupDialog;
import cn.dalmevel.client.upload.ImageGridAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPaperAnswerActivity extends Activity {

	private SimpleDateFormat dateFormat;
	private Uri imageUri;
	private GridView imageGrid;
	private ImageGridAdapter imageAdapter;
	private TextView rightButton;
	private RelativeLayout backButton;
	private static final int DEFAULT_FLAG = 0;
	public static final int REQUEST_CAMERA = 1;
	private static final int RESULT_NONE = 0;
	public static final String IMAGE_LIST_KEY = "image_list";
	public static final String BUCKET_NAME_KEY = "buck_name";
	public static final String CAN_ADD_IMAGE_SIZE_KEY = "can_add_image_size";
	public static final String CURRENT_IMG_POSITION_KEY = "current_img_position";
	public static final int MAX_IMAGES = 9;
	public static final String APP_NAME = "myApp";
	public static final String TEMP_IMAGES_PREF_KEY = "pref_temp_images";
	/**
	 * Backs the grid adapter and drives the upload loop, so its order decides the "count" sent for
	 * each image. Every edit is followed by notifyDataSetChanged so the grid stays in step.
	 */
	public List<AnswerImage> answerImages = new ArrayList<AnswerImage>();
	private boolean itemClicked = false;
	private String pendingText = "";
	private String paperId = "";
	/**
	 * -1 means the next picked image is appended. Any other value is the list position that the
	 * next image replaces or that the delete button removes.
	 */
	int selectedIndex = -1;
	/**
	 * Kept between sends. It is set back to null after any failure, so the next send asks the
	 * server for fresh credentials.
	 */
	public OSS ossClient = null;
	LoadingDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_paper_answer);
		// The paper id is sent both as "paperid" in each entry and as "pid" in the upload payload.
		paperId = this.getIntent().getStringExtra("paperid");

		if(paperId == null){
			AppUtils.showToast(this, "载入错误");
			finish();
		}
		progressDialog = new LoadingDialog(this);
		rightButton = (TextView)findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list is rejected here, so uploadAnswers always has at least one image
				// to send.
				if(answerImages.size() <= 0){
					AppUtils.showToast(UploadPaperAnswerActivity.this, "至少上传一个答题结果");
				}else{
					uploadAnswers();
				}
			}
		});
		backButton = (RelativeLayout)findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupGridView();
	}

	private void setupGridView()
	{
		imageGrid = (GridView) findViewById(R.id.listpaper_grid_view);
		imageGrid.setSelector(new ColorDrawable(Color.GRAY));
		imageAdapter = new ImageGridAdapter(this, answerImages);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
			{
				itemClicked = true;
				// 点击最后一格为新增图片，否则为替换或删除所选图片
				if(position == answerImages.size()){
					selectedIndex = -1;
				}else{
					selectedIndex = position;
				}
				// Shown over the whole window with a vertical offset of -200 from the decor view.
				new PopupDialog(UploadPaperAnswerActivity.this, R.layout.popup_gravityaddanswer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getWindow()) {

					@Override
					protected void initView() {
						final View contentView = getContentView();
						TextView tv2 = (TextView)contentView.findViewById(R.id.title);
						tv2.setText("拍摄答题结果");
						final EditText et = (EditText)contentView.findViewById(R.id.textcontent);
						TextView cancelbutton = (TextView)contentView.findViewById(R.id.cancel);
						cancelbutton.setOnClickListener(new View.OnClickListener() {  
							@Override  
							public void onClick(View v) {  
								dismiss();
							}
						});
						RelativeLayout btn1 = (RelativeLayout)contentView.findViewById(R.id.button1);
						btn1.setOnClickListener(new View.OnClickListener() {  
							@Override  
							public void onClick(View v) {  
								dismiss(); 
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes the full photo to the file named by
								// putOutputUri, and currentImagePath keeps that path for
								// onActivityResult.
								putOutputUri(intent);
								startActivityForResult(intent,REQUEST_CAMERA);
							}
						});
						RelativeLayout btn2 = (RelativeLayout)contentView.findViewById(R.id.button2);
						btn2.setOnClickListener(new View.OnClickListener() {  
							@Override  
							public void onClick(View v) {  
								dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								putOutputUri(intent);
								// 72 is the request code that onActivityResult matches for gallery
								// picks. That branch reads the image from the returned Uri, not
								// from the output file set above.
								startActivityForResult(intent,72);
							}
						});
						// The delete button is only made visible when an existing picture was
						// tapped.
						if(selectedIndex != -1){
							RelativeLayout btn3 = (RelativeLayout)contentView.findViewById(R.id.button3);
							btn3.setVisibility(View.VISIBLE);
							btn3.setOnClickListener(new View.OnClickListener() {  
								@Override  
								public void onClick(View v) {  
									dismiss();
									// Removal shifts later entries down. selectedIndex is reset so
									// a following pick appends instead of replacing.
									answerImages.remove(selectedIndex);
									imageAdapter.notifyDataSetChanged();
									selectedIndex = -1;
								}
							});
						}
					}

					@Override
					protected void onDismissed() {
					}
				}.show(getWindow().getDecorView(), DEFAULT_FLAG, -200);
			}
		});
	}
	private File tempFile;
	String currentImagePath;

	/**
	 * Ensures the images directory exists, names a new file after the current millisecond time,
	 * and passes it to the launched app as a content Uri. A content Uri is used because
	 * FileProvider only grants access under an authority configured for the app, here the package
	 * name plus ".childrenimg".
	 */
	private void putOutputUri(Intent intent)
	{
		String sdCardPath= "";
		sdCardPath = AppUtils.getRootPath(getApplicationContext());
		sdCardPath += File.separator + "answerapp" + File.separator + "images";
		File filePath = new File(sdCardPath);
		if (!filePath.isDirectory() && !filePath.exists()) {
			filePath.mkdirs();
		}
		currentImagePath = sdCardPath +File.separator + System.currentTimeMillis() + ".jpg";

		File file = new File(currentImagePath);
		Uri uriForFile = FileProvider.getUriForFile(this, this.getPackageName()+".childrenimg", file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
	}
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) 
		{
		case REQUEST_CAMERA: 
			// -1 is Activity.RESULT_OK. A cancelled capture adds nothing.
			if (resultCode == -1)
			{
				try
				{
					Bitmap bm = null;
					try{
						// Reads back the file the camera wrote. If it is missing or cannot be
						// decoded, the method returns and the list is left unchanged.
						byte[] bitmapBytes = AppUtils.readFileBytes(currentImagePath);
						if(bitmapBytes == null){
							return ;
						}
						bm = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
					}catch(Exception e){
						return ;
					}
					try 
					{
						// Keeps the aspect ratio while capping the longer side. For a 4000x3000
						// photo, tempscale is 4000/1920 ≈ 2.083, so the result is 1920x1440. A
						// 3000x4000 photo becomes 1440x1920.
						if(bm.getWidth() > 1920 || bm.getHeight() > 1920){
							float scale = 1920f;
							if(bm.getWidth() > bm.getHeight()){
								float tempscale = bm.getWidth() / scale;
								bm = scaleBitmap(bm,1920,(int)(bm.getHeight()/tempscale));
							}else{
								float tempscale = bm.getHeight() / scale;
								bm = scaleBitmap(bm,(int)(bm.getWidth()/tempscale),1920);
							}
						}
						
						AnswerImage ai = new AnswerImage();
						ai.imageName = UUID.randomUUID().toString();
						// sequence is list size plus one even when an entry is being replaced.
						ai.sequence = answerImages.size()+1;
						// The re-encoded copy saved under the UUID name is what gets uploaded, not
						// the original camera file.
						saveBitmap(bm,ai.imageName);

						if(selectedIndex == -1){
							answerImages.add(ai);
						}else{
							answerImages.set(selectedIndex, ai);
						}
						imageAdapter.notifyDataSetChanged();
					} catch (Exception ee) 
					{
					}


				}
				catch(Exception e)
				{
				}            
			}
			break;
		// 从相册选择的图片
		case 72:
			if (resultCode == -1)
			{
				try
				{
					Uri uri = imageReturnedIntent.getData();

					// Gallery images are loaded at full size and then capped by the same 1920 rule
					// as camera photos.
					Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
					if(bm.getWidth() > 1920 || bm.getHeight() > 1920){
						float scale = 1920f;
						if(bm.getWidth() > bm.getHeight()){
							float tempscale = bm.getWidth() / scale;
							bm = scaleBitmap(bm,1920,(int)(bm.getHeight()/tempscale));
						}else{
							float tempscale = bm.getHeight() / scale;
							bm = scaleBitmap(bm,(int)(bm.getWidth()/tempscale),1920);
						}
					}
					AnswerImage ai = new AnswerImage();
					ai.imageName = UUID.randomUUID().toString();
					ai.sequence = answerImages.size()+1;
					saveBitmap(bm,ai.imageName);
					
					if(selectedIndex == -1){
						answerImages.add(ai);
					}else{
						answerImages.set(selectedIndex, ai);
					}
					imageAdapter.notifyDataSetChanged();
				}
				catch(Exception e)
				{
				}            
			}
			break;
		}
	}
	public class AnswerImage{
		public String imageName;
		public boolean checked = false;
		public int sequence = 0;
		public String label;
		public String description;
		public String remark;
	}
	public void saveBitmap(Bitmap bitmap,String imageName) {
		// Same directory that putOutputUri creates, so readImageBytes finds the file by the same
		// imageName.
		File f = new File( AppUtils.getRootPath(getApplicationContext()) + "/answerapp/images/" + imageName + ".jpg");
		try {
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
		    // 把位图输出到指定的文件中
		    bitmap.compress(CompressFormat.JPEG, 90, bos);
		    bos.flush();
		    bos.close();

		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * Reads the whole saved JPEG in 1 KB chunks and reuses buffer to return the collected bytes.
	 * Returns null when the file cannot be opened or read.
	 */
	public byte[] readImageBytes(String imageName){
		byte[] buffer = new byte[1024];
		File f = new File( AppUtils.getRootPath(getApplicationContext()) + "/answerapp/images/" + imageName + ".jpg");
		try {
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			int n;
			while ((n =fis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return buffer;
	}
	/**
	 * Shows the progress dialog, then does all network work off the UI thread. The outer thread
	 * gets credentials when needed, and the inner thread uploads and reports.
	 */
	void uploadAnswers(){
		progressDialog.show("发送中");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// Credentials are fetched only when no client is cached. A client kept from an
					// earlier send is reused.
					if(ossClient == null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("sendid", MainView.m_SelfID);
						String result = AppUtils.postSync("/if/getimagekey",jsonObject.toString());
						JSONObject obj = new JSONObject(result);
						// The server flags failure with the string "true" in "error". The same
						// "{error:true}" reply is built locally, so resultHandler handles both the
						// same way.
						if (obj.getString("error").equals("true")) {
							Message msg = new Message();
							msg.obj = "{error:true}";
							msg.what = 200;
							resultHandler.sendMessage(msg);
							return;
						}
						JSONObject dataobject = obj.getJSONObject("data");
						String accessId = dataobject.getString("AccessKeyId");
						String accessKey = dataobject.getString("AccessKeySecret");
						String accessToken = dataobject.getString("SecurityToken");
						// Any exception while fetching or parsing credentials falls to the outer
						// catch, which reports failure.
						initOssClient(accessId, accessKey, accessToken);
					}
					new Thread(new Runnable(){
						@Override
						public void run() {
							try{
								// Uploads run one after another and stop at the first failure.
								// Images sent before that stay in storage.
								for(int i = 0; i< answerImages.size();i++){
									AnswerImage ai = answerImages.get(i);
									// The object name comes from the same imageName that is later
									// sent as "imagepath", which ties each stored file to its list
									// entry.
									boolean ret = uploadImage(ossClient,ai.imageName,readImageBytes(ai.imageName));
									if(!ret){
										ossClient = null;
										Message msg = new Message();
										msg.obj = "{error:true}";
										msg.what = 200;
										resultHandler.sendMessage(msg);
										return;
									}
								}
								JSONObject jsonobj = new JSONObject();
								try {
									JSONArray list = new JSONArray();
									for(int i=0;i<answerImages.size();i++){
										AnswerImage answer = answerImages.get(i);
										JSONObject jsonobjs = new JSONObject();
										jsonobjs.put("imagepath", answer.imageName);
										jsonobjs.put("paperid", paperId);
										// count is the list index from 0, not the sequence field.
										jsonobjs.put("count", i);
										list.put(jsonobjs);
									}
									jsonobj.put("jsondata", list);
									jsonobj.put("userid", MainView.m_SelfID);
									jsonobj.put("pid", paperId);
									jsonobj.put("sendid", MainView.m_ChildrenID);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The server reply goes to resultHandler, which expects it as a
								// JSON string under what 200.
								AppUtils.postJson("/if/uploadanswer",jsonobj.toString(),resultHandler);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}).start();
				}catch(Exception e){
					// Clearing the client here means a retry starts by requesting new credentials.
					ossClient = null;
					Message msg = new Message();
					msg.obj = "{error:true}";
					msg.what = 200;
					resultHandler.sendMessage(msg);
					return;
				}
			}
		}).start();
	}
	/**
	 * Encodes a bitmap as JPEG at quality 90 in memory, the same settings saveBitmap uses for
	 * files.
	 */
	public byte[] bitmapToBytes(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();   
		bitmap.compress(CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();   
	}
	/**
	 * Builds a client that signs requests with the temporary key id, secret and security token
	 * from the server. Connections and sockets time out after 15 s, at most 5 requests run at
	 * once, and a failed request is retried up to 2 times.
	 */
	private void initOssClient(String accessKeyId, String accessKeySecret, String securityToken) {
		OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

		ClientConfiguration config = new ClientConfiguration();
		config.setConnectionTimeout(15 * 1000); // 连接超时
		config.setSocketTimeout(15 * 1000); // socket超时
		config.setMaxConcurrentRequest(5); // 最大并发请求数
		config.setMaxErrorRetry(2); // 失败后最大重试次数
		ossClient = new OSSClient(getApplicationContext(),AppUtils.host, credentialProvider,config);
	}

	/**
	 * Stores the bytes under "paperanswer/<imageName>.jpg". Returns true only when putObject
	 * completes without throwing, and false on service, client or any other exception.
	 */
	private boolean uploadImage(OSS ossClient, String imageName, byte[] imageBytes) {
		String testBucket = "answerappimg";
		String testObject = "paperanswer/" + imageName + ".jpg";

		PutObjectRequest put = new PutObjectRequest(testBucket, testObject, imageBytes);
		try {
			ObjectMetadata meta = new ObjectMetadata();
			// The Content-MD5 header lets the storage service check that the received bytes match
			// what was sent.
			meta.setContentMD5(BinaryUtil.calculateBase64Md5(imageBytes));
			put.setMetadata(meta);

			ossClient.putObject(put);
		} catch (ServiceException e) {
			return false;
		} catch (ClientException e) {
			e.printStackTrace();
			return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Scale factors come from target size over source size, e.g. 1920/4000 = 0.48 for both axes of
	 * a 4000x3000 image. The result is a new bitmap and origin is left as it is.
	 */
	public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {            
		int width = origin.getWidth();              
		int height = origin.getHeight();           
		float scaleWidth = ((float) newWidth) / width;            
		float scaleHeight = ((float) newHeight) / height;            
		Matrix matrix = new Matrix();            
		matrix.postScale(scaleWidth, scaleHeight);              
		// Passing true turns on bilinear filtering, which smooths the downscaled image.
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);            
		return newBM;        
	}

	/**
	 * Created when the activity is constructed, so its messages are handled on the UI thread,
	 * where dialogs and toasts can be used.
	 */
	protected Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// 200: 发送请求的结果
			if (200 == msg.what) 
			{
				// The dialog is dismissed for every reply, success or failure, before the reply is
				// parsed.
				progressDialog.dismiss();
				String replyString = (String)msg.obj;
				JSONObject obj;
				try {
					obj = new JSONObject(replyString);

					// Only a parsable reply without error "true" counts as success and closes the
					// screen. A parse failure or a missing "error" key shows the failure message.
					if (obj.getString("error").equals("true")) {
						AppUtils.showToast(UploadPaperAnswerActivity.this, "发送失败");
					}else{
						AppUtils.showToast(UploadPaperAnswerActivity.this, "发送成功");
						finish();
					}
				} catch (Exception e) {
					AppUtils.showToast(UploadPaperAnswerActivity.this, "发送失败");
				}

			}
		}
	};
}
