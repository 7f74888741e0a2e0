/*
 * Shows a summary screen of the user's classifications. onResume shows a loading dialog and posts
 * the user and child ids to the getclassify endpoint, and m_ClassHandler parses the reply into
 * m_ClassList. The list is sorted by a time the local subject database holds for each id, the
 * first three entries fill the three class buttons, and a LoadSubjectThread then fills the three
 * count labels from the database. Tapping a filled button opens that entry's list, while tapping
 * an empty slot, or add with no entries, opens the add-class screen. A failed or unparsable reply
 * shows a retry dialog that repeats the same request.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalmevel.client.db.DBTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends AppCompatActivity  implements View.OnClickListener
{
	private TextView m_AllSubjectsText;
	private TextView m_AllClassText;
	private TextView m_AllReviewText;
	private Button m_Class1Button;
	private Button m_Class2Button;
	private Button m_Class3Button;
	private Button m_ClassMoreButton;	
	private Button m_AddButton;
	Animation m_ReAnimation;
	private Button m_ReButton;
	private Button m_BackButton;
	/**
	 * Filled only by m_ClassHandler and kept sorted newest first; onClick and the two count
	 * methods index into it, so its order decides which entry each button opens.
	 */
	public  ArrayList<ClassType> m_ClassList;
	public  LoadingDialog progressUtil=null;
	private ImageView m_HeadImageView;
	public static boolean b_Update=false;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);	
		// The list must exist before the first reply reaches m_ClassHandler, which clears and
		// refills it rather than creating it.
		m_ClassList=new ArrayList<ClassType>();
		progressUtil=new LoadingDialog(this);		
		InitUI();		
	}
	/**
	 * Runs on every return to this screen, not only after creation, so the buttons and counts
	 * refresh after classes change elsewhere; the reply is handed to m_ClassHandler.
	 */
	protected void onResume()
	{
		super.onResume();
		progressUtil.show("载入中");
		JSONObject m_JsonObj=new JSONObject();
		try {
			m_JsonObj.put("userid",MainView.m_SelfID);
			m_JsonObj.put("sendid", MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson("/interface/getclassify", m_JsonObj.toString(), m_ClassHandler);
		
	}
	void InitUI()
	{
     	m_ReAnimation=AnimationUtils.loadAnimation(this, R.anim.re);
    	m_ReAnimation.setInterpolator(new LinearInterpolator());    	
    	m_ReButton=(Button)findViewById(R.id.rebutton);
    	m_AddButton=(Button)findViewById(R.id.addtopic);
    	m_AddButton.setOnClickListener(this);
    	
    	m_Class1Button=(Button)findViewById(R.id.classbutton1);
    	m_Class1Button.setOnClickListener(this);
    	m_Class2Button=(Button)findViewById(R.id.classbutton2);
    	m_Class2Button.setOnClickListener(this);
    	m_Class3Button=(Button)findViewById(R.id.classbutton3);
    	m_Class3Button.setOnClickListener(this);
    	m_ClassMoreButton=(Button)findViewById(R.id.classbutton4);
    	m_ClassMoreButton.setOnClickListener(this);
    	m_BackButton=(Button)findViewById(R.id.backbutton);
    	m_BackButton.setOnClickListener(this);
    	
    	m_AllClassText=(TextView)findViewById(R.id.allclass);
    	m_AllSubjectsText=(TextView)findViewById(R.id.allsubjects);
    	m_AllReviewText=(TextView)findViewById(R.id.allreview);
	}
	/**
	 * Only a message whose what is 200 is handled. The dialog is then dismissed, and a null body,
	 * an error field other than "false", a missing key or any parsing exception all lead to the
	 * same retry dialog.
	 */
	private Handler m_ClassHandler=new Handler() {
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);	       
	       if(200==msg.what)
	       {
	    	   progressUtil.dismiss();
	    	   String m_ResultString=(String)msg.obj;
	    	   if(m_ResultString!=null)
	    	   {
	    		   try
	    		   {
	    			   JSONObject m_JsonObject=new JSONObject(m_ResultString);
	    			   if(m_JsonObject.getString("error").equals("false"))
	    			   {
	    				   JSONArray m_JSONArray=m_JsonObject.getJSONArray("data");
	    				   // Cleared first so a repeated request replaces the entries instead of
	    				   // appending; if parsing fails partway through the array, the entries
	    				   // read so far stay in the list.
	    				   m_ClassList.clear();
	    				   for(int i=0;i<m_JSONArray.length();i++)
	    				   {
	    					   JSONObject m_ClassJson=m_JSONArray.getJSONObject(i);
	    					   ClassType m_ClassType=new ClassType();
	    					   m_ClassType.m_id=m_ClassJson.getString("id");
	    					   m_ClassType.m_Name=m_ClassJson.getString("title");
	    					   m_ClassType.m_ClassName=m_ClassJson.getString("course");
	    					   m_ClassType.m_ImageName=m_ClassJson.getString("image");
	    					   m_ClassType.m_Childrenid=m_ClassJson.getString("childrenid");
	    					   // sendnotice is read as an int and stored as text, so 1 becomes
	    					   // "1"; a value that is not numeric throws and goes to the retry
	    					   // path.
	    					   m_ClassType.m_SendNotice=""+m_ClassJson.getInt("sendnotice");
	    					   // The date is not in the reply but is looked up in the local
	    					   // subject database by id, and SortByDate expects it in the
	    					   // yyyy-MM-dd HH:mm:ss form.
	    					   m_ClassType.m_Date=DBTool.m_SubjectHelper.QueryTime(m_ClassType.m_id);
	    					   System.out.println("时间是"+m_ClassType.m_Date);
	    					   m_ClassList.add(m_ClassType);
	    				   }
	    				   // Sorting before the buttons are filled is what puts the three most
	    				   // recent entries on the three buttons.
	    				   Collections.sort(SetActivity.this.m_ClassList,new SortByDate());
	    				   // All three buttons are reset to their empty images and text first, so
	    				   // a slot with no entry in this reply does not keep an old name; for
	    				   // example, with two entries the third button shows the empty image.
	    				   m_Class1Button.setBackgroundResource(R.drawable.nadd1);
	    		 		   m_Class2Button.setBackgroundResource(R.drawable.nadd2);
	    				   m_Class3Button.setBackgroundResource(R.drawable.nadd3);
	    				   m_Class1Button.setText("");
	    		 		   m_Class2Button.setText("");
	    				   m_Class3Button.setText("");
	    				   if(m_ClassList.size()>=1)
	    				   {
	    					   ClassType m_ClassType=m_ClassList.get(0);
	    					   m_Class1Button.setBackgroundResource(MainView.GetRid(m_ClassType.m_ImageName));
	    					   m_Class1Button.setText(m_ClassType.m_Name);
	    				   }
	    				   if(m_ClassList.size()>=2)
	    				   {
	    					   ClassType m_ClassType=m_ClassList.get(1);
	    					   m_Class2Button.setBackgroundResource(MainView.GetRid(m_ClassType.m_ImageName));
	    					   m_Class2Button.setText(m_ClassType.m_Name);
	    				   }
	    				   if(m_ClassList.size()>=3)
	    				   {
	    					   ClassType m_ClassType=m_ClassList.get(2);
	    					   m_Class3Button.setBackgroundResource(MainView.GetRid(m_ClassType.m_ImageName));
	    					   m_Class3Button.setText(m_ClassType.m_Name);
	    				   }    

	    				   // The counts need a database query per entry, so they run on a separate
	    				   // thread that starts only after the list is complete.
	    				   new LoadSubjectThread().start();
	    			   }
	    			   else
	    			   {
	    				   ShowError(0);
	    			   }
	    		   }
	    		   catch(Exception e)
	    		   {	    			 
	    			   e.printStackTrace();	    			  
	    			   ShowError(0);
	    		   }	    		   
	    	   }
	    	   else
	    	   {
	    		   ShowError(0);
	    	   }	    	   
	       }
		};
	};
	public void onClick(View v) 
	{
		// Each class button opens the entry at its own index, 0, 1 or 2, only when the list is
		// long enough; with two entries, for example, the third button opens the add-class screen
		// instead.
		if(v==m_Class1Button)
		{
			if(m_ClassList.size()>0)
			{
				ClassType m_ClassType=m_ClassList.get(0);
				Intent intent=new Intent(SetActivity.this, ListActivity.class);
				intent.putExtra("sid",m_ClassType.m_id);
				intent.putExtra("name",m_ClassType.m_Name);
				startActivity(intent);	
			}
			else
			{
				Intent intent=new Intent(this,AddClassActivity.class);
				startActivity(intent);
			}
		}
		else if(v==m_BackButton)
		{
			this.finish();
		}
		else if(v==m_Class2Button)
		{
			if(m_ClassList.size()>1)
			{
				ClassType m_ClassType=m_ClassList.get(1);
				Intent intent=new Intent(SetActivity.this, ListActivity.class);
				intent.putExtra("sid",m_ClassType.m_id);
				intent.putExtra("name",m_ClassType.m_Name);
				startActivity(intent);	
			}
			else
			{
				Intent intent=new Intent(this,AddClassActivity.class);
				startActivity(intent);
			}
		}
		else if(v==m_Class3Button)
		{
			if(m_ClassList.size()>2)
			{
				ClassType m_ClassType=m_ClassList.get(2);
				Intent intent=new Intent(SetActivity.this, ListActivity.class);
				intent.putExtra("sid",m_ClassType.m_id);
				intent.putExtra("name",m_ClassType.m_Name);
				startActivity(intent);	
			}
			else
			{
				Intent intent=new Intent(this,AddClassActivity.class);
				startActivity(intent);
			}
		}
		else if(v==m_ClassMoreButton)
		{			
			// The fourth button opens the full class screen whatever the list size.
			Intent intent=new Intent(this,ClassActivity.class);
			startActivity(intent);
		}
		
		else if(v==m_AddButton)
		{
			// Adding a topic needs at least one class, so with an empty list the user is sent to
			// add a class first.
			if(m_ClassList.size()>0)
			{
				Intent intent=new Intent(this,AddTopicActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent=new Intent(this,AddClassActivity.class);
				startActivity(intent);
			}
		}
		
		
	}	
	/**
	 * Sums a per-id count from the database across all entries; an empty list gives 0.
	 */
	private int FindAllSubjectCount()
	{
		int i_AllSubject=0;
		for(int i=0;i<m_ClassList.size();i++)
		{
			ClassType m_ClassType=m_ClassList.get(i);
			i_AllSubject+=DBTool.FindSubjectClass(m_ClassType.m_id);
		}
		return i_AllSubject;
	}	
	/**
	 * Same summation as FindAllSubjectCount, but over the per-id right-answer counts, for the
	 * review label.
	 */
	private int FindAllSubjectCountRight()
	{
		int i_AllSubject=0;
		for(int i=0;i<m_ClassList.size();i++)
		{
			ClassType m_ClassType=m_ClassList.get(i);
			i_AllSubject+=DBTool.m_SubjectHelper.QuerySubjectRightTimes(m_ClassType.m_id);
		}
		return i_AllSubject;
	}	
    /**
     * Runs the database sums off the UI thread and passes each result to its label through
     * View.post, because views may only be changed on the UI thread. An exception ends the run and
     * leaves the labels after it unchanged.
     */
    private class LoadSubjectThread extends Thread
    {
    	public void run() 
    	{
    		try
    		{    			
    			// Results go into final locals so the posted runnables can capture them.
    			final int  i_AllSubject=FindAllSubjectCount();
    			m_AllSubjectsText.post(new Runnable(){
    				public void run() 
    				{
    					m_AllSubjectsText.setText(""+i_AllSubject);
    				}});    		
    			
    			m_AllClassText.post(new Runnable(){
    				public void run() 
    				{
    					// The size is read when this runnable runs on the UI thread, not when it
    					// was posted.
    					m_AllClassText.setText(""+m_ClassList.size());
    				}});    					
    			
    			final int i_AllSubjectRight=FindAllSubjectCountRight();
    			m_AllReviewText.post(new Runnable(){
    				public void run() 
    				{
    					m_AllReviewText.setText(""+i_AllSubjectRight);
    				}});    				

    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }   
    /**
     * Only type 0 has a retry action, which rebuilds the same body as onResume and sends it to
     * m_ClassHandler; any other type shows the dialog, but retry then sends nothing.
     */
    private void ShowError(int type)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        final int i_Type=type;
    	builder.setTitle("加载信息失败");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			JSONObject m_JsonObj=new JSONObject();
			try {
				m_JsonObj.put("userid",MainView.m_SelfID);
				m_JsonObj.put("sendid", MainView.m_ChildrenID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(i_Type==0)
			{
				AppUtils.postJson("/interface/getclassify", m_JsonObj.toString(), m_ClassHandler);
			}
		}
        });
        builder.show();
    } 
    // 按时间从新到旧排序
    class SortByDate implements Comparator
	{
     /**
      * Both arguments must be ClassType, and a new formatter is built on each call. If o1 is older
      * than o2, date2 is later, compareTo is positive and o1 sorts after o2. A null date or one
      * not in this format is swallowed by the catch, and the pair counts as equal.
      */
     public int compare(Object o1, Object o2) 
    	{     
         int compareFlag = 0;     
         try
         {
        	 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        	 ClassType s1 = (ClassType) o1;     
        	 ClassType s2 = (ClassType) o2;     
        	 System.out.println("s1-----"+s1.m_Date);
        	 System.out.println("s2-----"+s2.m_Date);
        	 Date date1=sdf.parse(s1.m_Date);  
        	 Date date2=sdf.parse(s2.m_Date);  
        	 compareFlag=date2.compareTo(date1);     
        	 
         }
         catch(Exception e)
         {
        	 
         }
         return compareFlag;
    	}     
	}
}
