/*
 * Runs a settings screen with two switches, rows that open other settings screens, and a button
 * that shares the day's count through the WeChat Open SDK. The first switch is stored under the
 * dalmevel_wifi preference key. The second switch's listener posts the new sendpaper value to the
 * updateuser endpoint; on an error reply m_UpdateHandler flips the switch back with b_Revert set,
 * so the listener skips that change. m_GetHandler sets the second switch from a sendpaper value in
 * a reply, and Bitmap2Bytes turns the share thumbnail into PNG bytes.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.dalmevel.client.db.DBTool;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class Setting extends AppCompatActivity implements View.OnClickListener 
{
	private RelativeLayout m_AccountsLayout;
	private RelativeLayout m_ChildLayout;
	private RelativeLayout m_KeywordLayout;
	private RelativeLayout m_SourceLayout;
	private RelativeLayout m_KnowledgeLayout;
	private RelativeLayout m_ClassLayout;
	private RelativeLayout m_AboutLayout;
	private TextView m_Zhanghao;
	private Switch m_Switch;
	private Switch m_StudySwitch;
	LoadingDialog m_ProgressUtil;
	Button m_BackButton;
	private Button m_RightButton;
	private IWXAPI api;
	/**
	 * Set only by m_UpdateHandler just before it flips the study switch back; the listener clears
	 * it on the next change and returns, so the revert sends no second update.
	 */
	private boolean b_Revert=false;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_setting);
		m_ProgressUtil=new LoadingDialog(this);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");		
		m_Switch=(Switch)findViewById(R.id.switch1);		
		// The stored value, default false, is applied before the listener is attached, so
		// restoring it does not write it back.
		SharedPreferences  sp=getSharedPreferences("dalmevel",MODE_PRIVATE);;
		m_Switch.setChecked(sp.getBoolean("dalmevel_wifi", false));
		m_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				SharedPreferences  sp=getSharedPreferences("dalmevel",MODE_PRIVATE);
				SharedPreferences.Editor editor=sp.edit();
				editor.putBoolean("dalmevel_wifi",isChecked);
				// commit writes synchronously on the UI thread, and each toggle overwrites the
				// same single key.
				editor.commit();
			}
			
		});		
		
		// Unlike the first switch, its starting state is not read here; it keeps the layout's
		// value until the user or m_GetHandler changes it.
		m_StudySwitch=(Switch)findViewById(R.id.switch2);
		m_StudySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(b_Revert)
				{
					b_Revert=false;
					return;
				}
				try
				{
					m_ProgressUtil.show("发送中");
					// Both branches send the same body except sendpaper, 1 when checked and 0 when
					// not; sendid and userid are both the user's own id.
					if(isChecked)
					{
						JSONObject m_OneObj=new JSONObject();
						m_OneObj.put("sendpaper",1);
				        JSONObject m_RootObj=new JSONObject();
				        m_RootObj.put("sendid",MainView.m_SelfID);
				        m_RootObj.put("userid",MainView.m_SelfID);
				        m_RootObj.put("jsondata", m_OneObj);
						AppUtils.postJson("/interface/updateuser", m_RootObj.toString(), m_UpdateHandler);
					}
					else
					{
						JSONObject m_OneObj=new JSONObject();
						m_OneObj.put("sendpaper",0);
				        JSONObject m_RootObj=new JSONObject();
				        m_RootObj.put("sendid",MainView.m_SelfID);
				        m_RootObj.put("userid",MainView.m_SelfID);
				        m_RootObj.put("jsondata", m_OneObj);
						AppUtils.postJson("/interface/updateuser", m_RootObj.toString(), m_UpdateHandler);		
						
					}
				}
				catch(Exception e)
				{					
				}
			}			
		});
		
		m_AccountsLayout=(RelativeLayout)findViewById(R.id.userid);
		m_AccountsLayout.setOnClickListener(this);
		m_Zhanghao=(TextView)findViewById(R.id.zhanghao);
		m_Zhanghao.setText("账号  "+MainView.m_SelfNumber);
		m_ChildLayout=(RelativeLayout)findViewById(R.id.childset);
		m_ChildLayout.setOnClickListener(this);
		m_ClassLayout=(RelativeLayout)findViewById(R.id.typeset);
		m_ClassLayout.setOnClickListener(this);		
		m_KeywordLayout=(RelativeLayout)findViewById(R.id.keywordset);
		m_KeywordLayout.setOnClickListener(this);
		m_KnowledgeLayout=(RelativeLayout)findViewById(R.id.knowledgeset);
		m_KnowledgeLayout.setOnClickListener(this);
		m_SourceLayout=(RelativeLayout)findViewById(R.id.sourceset);
		m_SourceLayout.setOnClickListener(this);
		m_AboutLayout=(RelativeLayout)findViewById(R.id.about);
		m_AboutLayout.setOnClickListener(this);
		
		m_BackButton=(Button)findViewById(R.id.backbutton);
		m_BackButton.setOnClickListener(this);
		
		m_RightButton=(Button)findViewById(R.id.rightbutton);
		m_RightButton.setOnClickListener(this);
	}		
	@Override
	public void onClick(View v)
	{
		if(v==m_AccountsLayout)
		{
			Intent intent=new Intent(Setting.this,AccountsActivity.class);
			startActivity(intent);
		}	
		else if(v==m_ChildLayout)
		{
			Intent intent=new Intent(Setting.this,ChildActivity.class);
			startActivity(intent);
		}
		else if(v==m_KeywordLayout)
		{
			Intent intent=new Intent(Setting.this,KeywordActivity.class);
			startActivity(intent);
		}
		else if(v==m_SourceLayout)
		{
			Intent intent=new Intent(Setting.this,SourceActivity.class);
			startActivity(intent);
		}
		else if(v==m_KnowledgeLayout)
		{
			Intent intent=new Intent(Setting.this,KnowledgeActivity.class);
			startActivity(intent);
		}
		else if(v==m_ClassLayout)
		{
			Intent intent=new Intent(Setting.this,ClassActivity.class);
			startActivity(intent);
		}
		else if(v==m_AboutLayout)
		{
			Intent intent=new Intent(Setting.this,AboutActivity.class);
			startActivity(intent);
		}
		else if(v==m_BackButton)
		{
			this.finish();
		}
		else if(v==m_RightButton)
		{
			// Today's count from the database is raised to at least 2 for the share text: 0 or 1
			// becomes 2, while 5 stays 5.
			int i_Today=DBTool.FindSubjectAllToday();
			if(i_Today<2)
			{
				i_Today=2;
			}
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.share.example/weixin/weixin.html";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title="我在使用\"知错\"错题本APP,今天录入了"+i_Today+"道错题";
			msg.description="我在使用\"知错\"错题本APP,今天录入了"+i_Today+"道错题";
			// thumbData takes raw bytes, so the drawable is decoded and then re-encoded as PNG by
			// Bitmap2Bytes.
			Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.a108);
			msg.thumbData=Bitmap2Bytes(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request its own transaction tag.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// 分享到朋友圈
			req.scene =1;
			api.sendReq(req);
		}
	}		
	
	/**
	 * Dismisses the loading dialog for every message, then acts only on a what of 200 with a body
	 * whose error is "true"; a success or unparsable reply leaves the switch as the user set it.
	 */
	protected Handler m_UpdateHandler = new Handler()
    {
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
	        m_ProgressUtil.dismiss();
	    	if(200==msg.what)
		    {
	    		String m_ResultString=(String)msg.obj;
		    	if(m_ResultString!=null)
		    	{
			    	try
			    	{    	
			    		JSONObject m_JsonObject=new JSONObject(m_ResultString);
			    		// 更新失败时恢复开关状态
					    if(m_JsonObject.getString("error").equals("true"))
					    {					    	
					    	b_Revert=true;
					    	// This setChecked fires the listener again, and b_Revert, set on the
					    	// line above, makes that call return without posting.
					    	m_StudySwitch.setChecked(!m_StudySwitch.isChecked());
					    }			
				 	 }
			    	 catch(Exception e)
			    	 {
			    
			    	 }
		    	}
		    }
		}
    };
    
    /**
     * Reads sendpaper from a reply whose error is not "true": 1 checks the study switch and any
     * other number unchecks it, while a missing key or bad JSON is ignored.
     */
    protected Handler m_GetHandler = new Handler()
    {
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
	        m_ProgressUtil.dismiss();
	    	if(200==msg.what)
		    {
	    		String m_ResultString=(String)msg.obj;
		    	if(m_ResultString!=null)
		    	{
			    	try
			    	{    	
			    		JSONObject m_JsonObject=new JSONObject(m_ResultString);
					    if(!m_JsonObject.getString("error").equals("true"))
					    {
					    	int i_Result=m_JsonObject.getInt("sendpaper");
					    	if(i_Result==1)
					    	{
					    		// b_Revert is not set here, so if this call changes the state, the
					    		// listener treats it like a user toggle.
					    		m_StudySwitch.setChecked(true);
					    	}
					    	else
					    	{
					    		m_StudySwitch.setChecked(false);
					    	}
					    }				    
				 	 }
			    	 catch(Exception e)
			    	 {
			    
			    	 }
		    	}
		    }
		}
    };
    /**
     * Builds and sends a page share like the right button's, but with fixed texts, setThumbImage
     * for the thumbnail and the scene taken from flag.
     */
    private void share2weixin(int flag){
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://baidu.com";
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title="title";
        msg.description="title";
        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.a108);
        msg.setThumbImage(thumb);
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag;
        // 调用api接口发送数据到微信
        api.sendReq(req);                   
    }
    /**
     * Returns the millisecond timestamp alone when type is null, otherwise type followed by the
     * timestamp, for example "img" then the digits.
     */
    private String buildTransaction(final String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
  /**
   * PNG is lossless, so the quality of 100 has no effect; the whole encoded image is built in
   * memory and returned as one array.
   */
  public byte[] Bitmap2Bytes(Bitmap bm) 
  {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
      return baos.toByteArray();  
 }

}
