/*
 * Shows the user's classes from the server as a two-column grid of tiles, with an add tile placed
 * after the last class. GetClass posts the user and child ids to /interface/getclassify.
 * m_ClassHandler parses the reply into m_ClassList, gives each entry its time from the local
 * DBTool store, sorts newest first and rebuilds the grid. The edit toggle shows delete icons. A
 * tile tap opens AddClassActivity for editing or adding, or ListActivity for viewing. A delete
 * icon asks for confirmation, posts to /interface/updateclassify, and m_DeleteClassHandler reloads
 * the list. m_ClassList, m_ButtonList and m_ImageViewList must stay index-aligned for the click
 * handling to work.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ClassActivity extends AppCompatActivity implements View.OnClickListener {
    private Button m_BackButton;
    private Button m_EditButton;
    private Button m_AddButton;
    private LinearLayout m_LinearLayout;
    private LoadingDialog m_ProgressUtil;
    private ArrayList<ClassType> m_ClassList;
    private ArrayList<TextView> m_ButtonList;
    private ArrayList<ImageView> m_ImageViewList;
    private boolean b_Edit=false;
    /**
     * Orders ClassType entries by their m_Date text parsed as "yyyy-MM-dd HH:mm:ss", latest first.
     * Any parse failure, including a null date from the local store, is swallowed and the pair
     * compares as equal (0), so such entries keep no defined position relative to others.
     */
    class SortByDate implements Comparator{
        @Override
        public int compare(Object o1, Object o2) {
            int i = 0;
            try{
                //yyyy-MM-dd HH:mm:ss
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ClassType s1 = (ClassType)o1;//强制转换
                ClassType s2 = (ClassType)o2;
                System.out.println("s1-----"+s1.m_Date);
                System.out.println("s2-----"+s2.m_Date);
                Date date1 = sdf.parse(s1.m_Date);
                Date date2 = sdf.parse(s2.m_Date);
                // The arguments are reversed to sort in descending order: if o1 is later than o2,
                // date2 minus date1 is negative, so o1 sorts before o2.
                i = Long.compare(date2.getTime(), date1.getTime());//降序
            }catch (Exception e)
            {

            }
            return i;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class);
        m_ProgressUtil=new LoadingDialog(this);
        m_ButtonList=new ArrayList<TextView>();
        m_ImageViewList=new ArrayList<ImageView>();
        m_ClassList=new ArrayList<ClassType>();
        m_BackButton=(Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_EditButton=(Button)findViewById(R.id.rightbutton);
        m_EditButton.setOnClickListener(this);
        m_LinearLayout=(LinearLayout)findViewById(R.id.classlinelay);
        GetClass();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate and on every return from AddClassActivity or
        // ListActivity. It leaves edit mode and rebuilds from a fresh server fetch, so changes
        // made on those screens appear here.
        b_Edit=false;
        m_EditButton.setText("编辑");
        RemoveClass();
        GetClass();
    }

    /**
     * Receives the getclassify reply from AppUtils.postJson. Only msg.what 200 is handled, with
     * msg.obj holding the response body as a String; any other code is ignored by this handler.
     */
    protected Handler m_ClassHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if ( 200==msg.what ) {
                m_ProgressUtil.dismiss();
                String m_ResultString =(String)msg.obj ;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        // A reply whose "error" field is the string "true" counts as failure. A
                        // missing field or bad JSON throws and reaches the catch below, which
                        // shows the same failure toast.
                        if (m_JsonObject.getString("error").equals("true"))
                        {
                            AppUtils.showToast(ClassActivity.this,"获取失败");
                        }
                        else
                        {
                            // The list is replaced, not merged, so each successful reply fully
                            // defines what the grid shows.
                            m_ClassList.clear();
                            JSONArray m_JSONArray=m_JsonObject.getJSONArray("data");
                            for(int i=0;i<m_JSONArray.length();i++)
                            {
                                JSONObject m_ClassJson=m_JSONArray.getJSONObject(i);
                                ClassType m_ClassType=new ClassType();
                                m_ClassType.m_id=m_ClassJson.getString("id");
                                m_ClassType.m_Name=m_ClassJson.getString("title");
                                m_ClassType.m_ClassName=m_ClassJson.getString("course");
                                m_ClassType.m_ImageName=m_ClassJson.getString("image");
                                m_ClassType.m_Childrenid=m_ClassJson.getString("childrenid");
                                // sendnotice arrives as a number and is stored as its decimal
                                // text, so 1 becomes "1" for the edit Intent later.
                                m_ClassType.m_SendNotice=""+m_ClassJson.getInt("sendnotice");
                                // The date does not come from the server; it is looked up in the
                                // local subject store by class id and only feeds the sort.
                                m_ClassType.m_Date= DBTool.m_SubjectHelper.QueryTime(m_ClassType.m_id);
                                m_ClassList.add(m_ClassType);
                            }
                            // Sorting must happen before InitClass, because tile order and list
                            // index both follow m_ClassList order.
                            Collections.sort(m_ClassList,new SortByDate());
                            RemoveClass();
                            InitClass();
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showToast(ClassActivity.this,"获取失败");
                    }
                }
                else
                {
                    AppUtils.showToast(ClassActivity.this,"获取失败");
                }
            }
        }
    };
    /**
     * Shows the loading dialog, then starts the asynchronous fetch; m_ClassHandler dismisses the
     * dialog when a 200 reply arrives. If building the JSON fails, the error is only logged and
     * the request is still posted.
     */
    public void GetClass()
    {
        m_ProgressUtil.show("载入中");
        JSONObject m_RootObj=new JSONObject();
        try
        {
            m_RootObj.put("userid",MainView.m_SelfID);
            m_RootObj.put("sendid",MainView.m_ChildrenID);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getclassify",m_RootObj.toString(),m_ClassHandler);
    }
    /**
     * Handles the updateclassify reply after a delete. On success it clears the grid and refetches
     * instead of removing the tile locally, so indexes stay aligned with the server's list.
     */
    protected Handler m_DeleteClassHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if ( 200==msg.what ) {
                m_ProgressUtil.dismiss();
                String m_ResultString =(String)msg.obj ;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (m_JsonObject.getString("error").equals("true"))
                        {
                            AppUtils.showToast(ClassActivity.this,"发送失败");
                        }
                        else
                        {
                            AppUtils.showToast(ClassActivity.this,"发送成功");
                            RemoveClass();
                            GetClass();
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showToast(ClassActivity.this,"发送失败");
                    }
                }
                else
                {
                    AppUtils.showToast(ClassActivity.this,"发送失败");
                }
            }
        }
    };
    /**
     * Empties both view lists together with the layout, so no stale tile or icon can match a later
     * click.
     */
    public void RemoveClass()
    {
        m_ButtonList.clear();
        m_ImageViewList.clear();
        m_LinearLayout.removeAllViews();
    }
    /**
     * Builds one cell per class plus one add cell, two cells per row. For 3 classes: i = 0..3,
     * rows [0,1] and [2,add]. Index m_ClassList.size() is always the add cell, and its TextView is
     * the last entry of m_ButtonList.
     */
    public void InitClass()
    {
        LinearLayout m_TmpLayout=null;
        for(int i=0;i<m_ClassList.size()+1;i++)
        {
            ClassType m_ClassType=null;
            if(i!=m_ClassList.size())
            {
                m_ClassType=m_ClassList.get(i);
            }
            // Each even index opens a new row, and the odd index after it lands in the same row
            // via m_TmpLayout.
            if(i%2==0)
            {
                m_TmpLayout=new LinearLayout(this);
                LinearLayout.LayoutParams m_Params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                m_Params.setMargins(0, AppUtils.dpToPx(8,MainView.scale),0,0);
                m_TmpLayout.setLayoutParams(m_Params);
                m_LinearLayout.addView(m_TmpLayout);
            }
            RelativeLayout m_RelativeLayout=new RelativeLayout(this);
            // Weight 1 makes the cells in a row share its width equally.
            LinearLayout.LayoutParams m_Params2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            m_RelativeLayout.setLayoutParams(m_Params2);
            m_TmpLayout.addView(m_RelativeLayout);
            TextView m_Button=new TextView(this);
            m_Button.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams m_Params3=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            m_Params3.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            m_Params3.setMargins(AppUtils.dpToPx(8,MainView.scale), AppUtils.dpToPx(8,MainView.scale),AppUtils.dpToPx(4,MainView.scale),0);
            m_Button.setLayoutParams(m_Params3);
            m_Button.setTextSize(24);
            m_Button.setGravity(Gravity.CENTER);
            m_Button.setTextColor(Color.parseColor("#ffffff"));
            if(i!=m_ClassList.size())
            {
                m_Button.setText(m_ClassType.m_Name);
                m_Button.setBackgroundResource(MainView.GetRid(m_ClassType.m_ImageName));
            }
            else
            {
                // The add cell has no text, only the add background.
                m_Button.setBackgroundResource(R.drawable.nadd5);
            }
            m_Button.setClickable(true);
            m_Button.setOnClickListener(this);
            m_ButtonList.add(m_Button);
            ImageView m_ImageView=new ImageView(this);
            RelativeLayout.LayoutParams m_Params4=new RelativeLayout.LayoutParams(AppUtils.dpToPx(32,MainView.scale), AppUtils.dpToPx(32,MainView.scale));
            m_Params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
            m_Params4.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
            m_ImageView.setLayoutParams(m_Params4);
            m_ImageView.setBackgroundResource(R.drawable.deletecontent);
            // The add cell also gets a delete icon, but it is always invisible and is not added to
            // m_ImageViewList, so the edit toggle never reveals it.
            m_ImageView.setVisibility((b_Edit && i!=m_ClassList.size()) ? View.VISIBLE : View.INVISIBLE);
            m_ImageView.setOnClickListener(this);
            m_ImageView.setClickable(true);

            m_RelativeLayout.addView(m_Button);
            m_RelativeLayout.addView(m_ImageView);
            if(i!=m_ClassList.size())
            {
                m_ImageViewList.add(m_ImageView);
            }
        }
        // Pads a half-filled last row with one invisible cell so the lone tile keeps half the
        // width. For 2 classes there are 3 cells, (2+1)%2 = 1, and one filler is added. For 3
        // classes there are 4 cells, and 0 fillers are added.
        for(int i=0;i<(m_ClassList.size()+1)%2;i++)
        {
            RelativeLayout m_RelativeLayout=new RelativeLayout(this);
            LinearLayout.LayoutParams m_Params2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            m_RelativeLayout.setLayoutParams(m_Params2);
            m_TmpLayout.addView(m_RelativeLayout);

            Button m_Button=new Button(this);
            RelativeLayout.LayoutParams m_Params3=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            m_Params3.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            m_Button.setLayoutParams(m_Params3);
            m_Button.setTextSize(24);
            // The filler is invisible and has no listener, so it only takes up space.
            m_Button.setVisibility(View.INVISIBLE);
            m_Button.setBackgroundResource(R.drawable.nclass1);
            m_RelativeLayout.addView(m_Button);
        }
    }
    @Override
    public void onClick(View v) {
        if(m_AddButton==v)
        {
            Intent intent=new Intent(this,AddClassActivity.class);
            startActivity(intent);
        }
        else if(m_BackButton==v)
        {
            this.finish();
        }
        else if(m_EditButton==v)
        {
            // Edit mode is toggled in place by showing or hiding the existing icons, with no
            // rebuild. A rebuild through InitClass reads b_Edit to restore the same state.
            b_Edit=!b_Edit;
            for(int i=0;i<m_ImageViewList.size();i++)
            {
                ImageView m_ImageView=m_ImageViewList.get(i);
                if(b_Edit)
                {
                    m_ImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_ImageView.setVisibility(View.INVISIBLE);
                }

            }
            if(b_Edit)
            {
                m_EditButton.setText("完成");
            }
            else
            {
                m_EditButton.setText("编辑");
            }
            return;
        }
        else
        {
            // A tile's position in m_ButtonList equals its index in m_ClassList, and the last
            // position is the add tile.
            for(int i=0;i<m_ButtonList.size();i++)
            {
                TextView m_Button=m_ButtonList.get(i);
                if(v==m_Button)
                {
                    if(i==m_ButtonList.size()-1)
                    {
                        Intent intent=new Intent(this,AddClassActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        // In edit mode every field of the class is passed to AddClassActivity with
                        // edit=1 so it can open prefilled; the "crouse" key carries the course
                        // value.
                        if(b_Edit)
                        {
                            ClassType m_ClassType=m_ClassList.get(i);
                            Intent intent=new Intent(this,AddClassActivity.class);
                            intent.putExtra("edit",1);
                            intent.putExtra("sid",m_ClassType.m_id);
                            intent.putExtra("childrenid",m_ClassType.m_Childrenid);
                            intent.putExtra("crouse",m_ClassType.m_ClassName);
                            intent.putExtra("imagename",m_ClassType.m_ImageName);
                            intent.putExtra("name",m_ClassType.m_Name);
                            intent.putExtra("sendnotice",m_ClassType.m_SendNotice);
                            startActivity(intent);
                        }
                        else
                        {
                            // Outside edit mode only the id and name are passed on, for viewing
                            // that class's items.
                            ClassType m_ClassType=m_ClassList.get(i);
                            Intent intent=new Intent(this,ListActivity.class);
                            intent.putExtra("sid",m_ClassType.m_id);
                            intent.putExtra("name",m_ClassType.m_Name);
                            startActivity(intent);
                        }
                    }
                    return;
                }
            }
            for(int i=0;i<m_ImageViewList.size();i++)
            {
                ImageView m_ImageView=m_ImageViewList.get(i);
                if(v==m_ImageView)
                {
                    // 创建删除确认对话框
                    final int i_NowImage=i;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("是否确认删除错题集").setNegativeButton("取消", null);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_ProgressUtil.show("发送中");
                            ClassType m_ClassType=m_ClassList.get(i_NowImage);
                            JSONObject m_RootObj=new JSONObject();
                            JSONObject m_JsonObj=new JSONObject();
                            try
                            {
                                // A delete is sent as an update whose jsondata is {"del":"1"},
                                // with sendid set to the class id instead of the child id used by
                                // GetClass.
                                m_JsonObj.put("del","1");
                                m_RootObj.put("userid",MainView.m_SelfID);
                                m_RootObj.put("sendid",m_ClassType.m_id);
                                m_RootObj.put("jsondata",m_JsonObj);
                            }catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            AppUtils.postJson("/interface/updateclassify",m_RootObj.toString(),m_DeleteClassHandler);
                        }
                    });
                    builder.show();
                    return;
                }
            }
        }
    }
}
