/*
 * Lets the user pick an image, upload it to OSS object storage and register it with the server.
 * onCreate queries /if/getstoreinfo, and checkHandler shows any earlier image. The upload button
 * first opens the gallery; onActivityResult scales the chosen bitmap so its longer side is at most
 * 1920 and switches the button to upload mode. A second tap runs uploadImage on a background
 * thread, which builds ossClient from temporary credentials when it is null, stores a JPEG under a
 * random name and posts that name. uploadHandler reports the outcome.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;

public class StoreInfoActivity extends Activity implements View.OnClickListener{

    private LoadingDialog loadingDialog;

    RelativeLayout backButton;
    Button uploadButton;
    ImageView previewView;
    /**
     * Written by onActivityResult on the main thread and read by the upload thread in uploadImage.
     */
    Bitmap selectedBitmap;
    /**
     * Matched in onActivityResult to recognise the gallery pick result.
     */
    final int pickRequestCode=72;
    /**
     * Decides what the upload button does; once set by a pick it is never cleared here, so later
     * taps upload rather than pick.
     */
    boolean hasImage=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        loadingDialog=new LoadingDialog(this);
        backButton=(RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        previewView=(ImageView)findViewById(R.id.preimageview);
        uploadButton=(Button)findViewById(R.id.uploadbutton);
        uploadButton.setOnClickListener(this);

        loadStoreInfo();
    }

    private void loadStoreInfo(){
        loadingDialog.show("载入中");
        JSONObject parm = new JSONObject();
        try {
            parm.put("sendid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/getstoreinfo",parm.toString(),checkHandler);
    }

    protected Handler checkHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String result = (String) msg.obj;
                if (result != null) {
                    try {
                        JSONObject ret = new JSONObject(result);
                        // Types 1 and 2 both show the stored image and relabel the button,
                        // differing only in the toast text; an error value other than "false",
                        // another type, or a parse failure leaves the screen unchanged.
                        if(ret.getString("error").equals("false")){
                            int type=ret.getInt("type");
                            if(type==1){
                                JSONObject data=ret.getJSONObject("data");
                                String imagepath=data.getString("imagepath");
                                // imagepath is the bare name that uploadImage sent, so the display
                                // path adds the same info/ folder that uploadToOss writes to.
                                ImageLoader.getInstance().displayImage("http://cdn.sample.example/info/" + imagepath, previewView);
                                AppUtils.showToast((Context) StoreInfoActivity.this, "您的截图已上传,请等待管理员审核");
                                uploadButton.setText("重新选择图片");
                            }else if(type==2){
                                JSONObject data=ret.getJSONObject("data");
                                String imagepath=data.getString("imagepath");
                                ImageLoader.getInstance().displayImage("http://cdn.sample.example/info/" + imagepath, previewView);
                                AppUtils.showToast((Context) StoreInfoActivity.this, "您的截图已审核失败,请重新上传");
                                uploadButton.setText("重新选择图片");
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==pickRequestCode){
            if(resultCode==RESULT_OK){
                if(data!=null){
                    try{
                        Uri uri = data.getData();
                        // Loads the full-size image; any failure here or while scaling is caught
                        // silently, keeping the previous selection and button state.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        Bitmap scale;
                        // Scales so the longer side becomes 1920 and keeps the aspect ratio, e.g.
                        // 3840x2160 gives multiple 2.0 and a new size of 1920x1080. A square image
                        // takes the else branch, so 2400x2400 becomes 1920x1920, and images within
                        // 1920 on both sides are used as they are.
                        if(bm.getWidth()>1920||bm.getHeight()>1920){
                            if(bm.getWidth()>bm.getHeight()){
                                final float multiple = (float)bm.getWidth() / (float)1920;
                                final int newWidth = 1920;
                                final int newHeight =(int) ((float)bm.getHeight() /  multiple);
                                scale=scaleBitmap(bm,newWidth,newHeight);
                            }else{
                                final float multiple = (float)bm.getHeight() / (float)1920;
                                final int newHeight = 1920;
                                final int newWidth =(int) ((float)bm.getWidth() /  multiple);
                                scale=scaleBitmap(bm,newWidth,newHeight);
                            }
                        }else{
                            scale=bm;
                        }
                        selectedBitmap=scale;
                        previewView.setImageBitmap(scale);
                        hasImage=true;
                        uploadButton.setText("上传");
                    }catch (Exception ex){
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(backButton==view){
            finish();
        }else if(uploadButton==view){
            // The first tap picks an image; after a successful pick every tap uploads instead.
            if(!hasImage) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, pickRequestCode);
            }else{
                uploadImage();
            }
        }
    }

    /**
     * Runs on a new thread because postSync and putObject block. Every failure is reported to
     * uploadHandler as what 200 with the text {error:true}, which parses to an error value of
     * true, so all failures share the handler's failure toast.
     */
    void uploadImage(){
        loadingDialog.show("发送中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Chosen once so that the same name is used for the stored object and for
                // /if/updatestoreinfo.
                String fileName = UUID.randomUUID().toString();
                try{
                    // Credentials are fetched only when no client exists; each failure path below
                    // sets ossClient to null, so the next attempt fetches new ones.
                    if(ossClient==null){
                        JSONObject parm = new JSONObject();
                        parm.put("sendid", MainView.m_SelfID);
                        String result = AppUtils.postSync("/if/getimagekey", parm.toString());
                        JSONObject ret = new JSONObject(result);
                        if(ret.getString("error").equals("true")){
                            Message msg = new Message();
                            msg.obj = "{error:true}";
                            msg.what = 200;
                            uploadHandler.sendMessage(msg);
                            return;
                        }else{
                            JSONObject connectData = ret.getJSONObject("data");
                            String aKeyId = connectData.getString("AccessKeyId");
                            String aKeySec = connectData.getString("AccessKeySecret");
                            String aKeyToken = connectData.getString("SecurityToken");
                            initOssClient(aKeyId,aKeySec,aKeyToken);
                        }
                    }
                    // Compresses selectedBitmap, the scaled image from onActivityResult.
                    byte[] uploadBytes = compressBitmap(selectedBitmap);
                    boolean upResult=uploadToOss(ossClient,fileName,uploadBytes);
                    if(!upResult){
                        ossClient=null;
                        Message msg = new Message();
                        msg.obj = "{error:true}";
                        msg.what = 200;
                        uploadHandler.sendMessage(msg);
                        return;
                    }
                }catch (Exception ex){
                    ossClient=null;
                    Message msg = new Message();
                    msg.obj = "{error:true}";
                    msg.what = 200;
                    uploadHandler.sendMessage(msg);
                    return;
                }

                //发送到平台
                JSONObject parm = new JSONObject();
                try {
                    parm.put("imagepath", fileName);
                    parm.put("sendid", MainView.m_SelfID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after a successful put; the server's reply arrives at
                // uploadHandler, whose success branch finishes the activity.
                AppUtils.postJson("/if/updatestoreinfo", parm.toString(), uploadHandler);
            }
        }).start();
    }

    /**
     * Dismisses the loading dialog for every what 200 message. An error of "true" or unparsable
     * text is treated as failure and keeps the screen; any other value shows the success toast and
     * finishes the activity.
     */
    protected Handler uploadHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String result = (String) msg.obj;
                try {
                    JSONObject data = new JSONObject(result);
                    if (data.getString("error").equals("true")) {
                        AppUtils.showToast((Context) StoreInfoActivity.this, "发送失败");
                    } else {
                        AppUtils.showToast((Context) StoreInfoActivity.this, "发送成功,请等待管理员审核");
                        finish();
                    }
                } catch (Exception ex) {
                    AppUtils.showToast((Context) StoreInfoActivity.this, "发送失败");
                }
            }
        }
    };

    public byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 90 trades a little fidelity for a smaller upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] data = bos.toByteArray();
        return data;
    }

    /**
     * Reused across uploads while valid; set by initOssClient on the upload thread and reset to
     * null after any failure.
     */
    public OSS ossClient=null;
    /**
     * Builds a client from temporary STS credentials with 15 s connection and socket timeouts, at
     * most 5 concurrent requests and 2 retries per failed request.
     */
    private void initOssClient(String AccessKeyId,String AccessKeySecret,String SecurityToken){
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId, AccessKeySecret, SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        ossClient = new OSSClient(getApplicationContext(),AppUtils.host, credentialProvider, conf);
    }

    /**
     * Puts data under info/ plus fileName with a Content-MD5 header, so the service can reject a
     * corrupted body. It returns true only if putObject returns; any exception yields false and
     * its details are dropped.
     */
    private boolean uploadToOss(OSS client,String fileName,byte[] data){
        String bucket="exampleimg";
        PutObjectRequest put = new PutObjectRequest(bucket, "info/"+fileName, data);
        try {
            ObjectMetadata objectMeta = new ObjectMetadata();
            objectMeta.setContentMD5(BinaryUtil.calculateBase64Md5(data));
            put.setMetadata(objectMeta);
            client.putObject(put);
            return true;
        } catch (ClientException e) {
            e.printStackTrace();
            return false;
        } catch (ServiceException e) {
            return false;
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Stretches origin to exactly newWidth by newHeight with separate x and y factors and
     * filtering. Callers keep the aspect ratio, e.g. 3840x2160 to 1920x1080 gives both factors
     * 0.5.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

}
