/*
 * Shows the user's children as rows with an avatar, lets one be picked as the current child, and
 * lists the classes that child belongs to. onResume calls GetData, whose reply handler rebuilds
 * the rows and then calls GetClassData for the selected child; that reply rebuilds the class list.
 * The edit button toggles delete buttons, and tapping a row either selects it or opens
 * AddChildrenActivity to edit it. Delete and join-class requests also go through AppUtils.postJson
 * and reload when they succeed. The chosen child is shared through the static
 * MainView.m_ChildrenID and saved to preferences.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildActivity extends AppCompatActivity  implements View.OnClickListener{

    Button 			m_AddButton;
    Button 			m_BackButton;
    Button 			m_EditButton;
    Button 			m_AddClassButton;
    LinearLayout	m_LinearLayout;
    /**
     * Kept in step with m_List: index i of m_DeleteList, m_TextViewList and m_SelectList all
     * belong to the row that InitLayout built from m_List.get(i), and onClick maps a tapped view
     * back to its child by that shared index.
     */
    ArrayList<Button>		m_DeleteList;
    ArrayList<TextView>		m_TextViewList;
    ArrayList<ChildData>	m_List;
    ArrayList<ImageView>	m_SelectList;
    ArrayList<String>		m_ClassList;
    /**
     * True while delete buttons are showing and the add button is hidden; row taps then open the
     * edit screen instead of changing the selection.
     */
    boolean			b_Edit = false;
    LoadingDialog	m_ProgressUtil;
    /**
     * Row index of the delete awaiting confirmation, stored in a field so the dialog's listener
     * can read it when the user confirms.
     */
    public int		i_Pos = 0;
    LinearLayout	m_ClassLayout;
    /**
     * Row index of the current child; the children reply resets it to 0 and then moves it to the
     * row whose id matches MainView.m_ChildrenID.
     */
    public int		i_NowSelect = 0;
    Button          m_FirstDelButton;
    TextView        m_ClassSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);

        m_ProgressUtil = new LoadingDialog(this);
        m_DeleteList = new ArrayList<Button>();
        m_List = new ArrayList<ChildData>();
        m_TextViewList = new ArrayList<TextView>();
        m_SelectList = new ArrayList<ImageView>();
        m_EditButton = (Button)findViewById(R.id.rightbutton);
        m_EditButton.setOnClickListener(this);
        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_AddButton = (Button)findViewById(R.id.addbutton);
        m_AddButton.setOnClickListener(this);
        m_LinearLayout = (LinearLayout)findViewById(R.id.linlay);
        m_ClassLayout = (LinearLayout)findViewById(R.id.classlinlay);
        m_ClassList = new ArrayList<String>();
        m_AddClassButton = (Button)findViewById(R.id.addclassbutton);
        m_AddClassButton.setOnClickListener(this);
        m_ClassSign = (TextView)findViewById(R.id.classign);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloading on every resume means rows added or edited in AddChildrenActivity appear as
        // soon as the user comes back.
        GetData();
    }

    /**
     * Empties the rows and the three per-row view lists together, so InitLayout can append fresh
     * views with matching indexes; it also leaves edit mode, restoring the edit label and the add
     * button.
     */
    private void ClearLayout()
    {
        b_Edit = false;
        m_EditButton.setText("编辑");
        m_DeleteList.clear();
        m_TextViewList.clear();
        m_SelectList.clear();
        m_AddButton.setVisibility(View.VISIBLE);
        m_LinearLayout.removeAllViews();
    }

    private void ClearClassLayout()
    {
        m_ClassLayout.removeAllViews();
    }

    /**
     * Adds one large text line per class title in m_ClassList; callers must run ClearClassLayout
     * first or the titles pile up.
     */
    private void  InitClassLayout()
    {
        LayoutInflater lif = getLayoutInflater();
        for(int i =0;i<m_ClassList.size();i++)
        {
            String m_Str = m_ClassList.get(i);
            TextView m_TextView = new TextView(this);
            m_TextView.setText(m_Str);
            m_TextView.setTextSize(24);
            m_ClassLayout.addView(m_TextView);
        }

    }

    /**
     * Builds one inflated row per child in m_List order, adding its delete button, name label and
     * select marker to the per-row lists at the same index. Only the row at i_NowSelect has its
     * select marker made visible here.
     */
    private void InitLayout()
    {
        LayoutInflater lif = getLayoutInflater();
        for(int i = 0;i<m_List.size();i++)
        {
            ChildData m_ChildData = m_List.get(i);
            View view = lif.inflate(R.layout.childrenline,null);
            Button m_Button = (Button)view.findViewById(R.id.deletebutton);
            m_Button.setOnClickListener(this);
            m_DeleteList.add(m_Button);
            TextView m_TextView = (TextView)view.findViewById(R.id.childrenname);
            m_TextView.setText(m_ChildData.m_Name +" ID:"+m_ChildData.m_ID);
            m_TextView.setClickable(true);
            m_TextView.setOnClickListener(this);
            m_TextViewList.add(m_TextView);
            ImageView m_HeadImage = (ImageView)view.findViewById(R.id.childrenimage);
            System.out.println("http://www.edu-portal.example/childimages/"+m_ChildData.m_HeadImagePath);
            // The avatar is the child's headimage value appended to a fixed image base path,
            // loaded asynchronously by ImageLoader into the row's image view.
            ImageLoader.getInstance().displayImage("http://www.edu-portal.example/childimages/"+m_ChildData.m_HeadImagePath,m_HeadImage);
            ImageView m_ImageView = (ImageView)view.findViewById(R.id.selectimage);
            m_SelectList.add(m_ImageView);
            if(i == i_NowSelect)
            {
                m_ImageView.setVisibility(View.VISIBLE);
            }
            m_LinearLayout.addView(view);
        }
    }

    /**
     * Asks for an invitation code in a dialog; on confirm the text is checked with
     * AppUtils.beValSchool and, if it passes, sent with the current child's id to AddIntoClass.
     */
    public void AddClass()
    {
        final EditText inputServer = new EditText(this);
        inputServer.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入班级邀请码").setView(inputServer).setNegativeButton(
                "取消", null);
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String data = inputServer.getText().toString();
                        if(!AppUtils.beValSchool(data))
                        {
                            AppUtils.showToast(ChildActivity.this,"内容不能为空");
                        }
                        else
                        {
                            AddIntoClass(MainView.m_ChildrenID,data);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Takes a View visibility constant, such as View.GONE or View.VISIBLE, and applies it to every
     * row's delete button.
     */
    public void ShowDeleteButton(int show)
    {
        for(int i = 0;i<m_DeleteList.size();i++)
        {
            Button m_Button = m_DeleteList.get(i);
            m_Button.setVisibility(show);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == m_EditButton)
        {
            // Flips between normal and edit mode: edit mode shows delete buttons and hides the add
            // button, and b_Edit is flipped last so the branch sees the old mode.
            if(b_Edit)
            {
                ShowDeleteButton(View.GONE);
                m_AddButton.setVisibility(View.VISIBLE);
                m_EditButton.setText("编辑");
            }
            else
            {
                ShowDeleteButton(View.VISIBLE);
                m_AddButton.setVisibility(View.GONE);
                m_EditButton.setText("完成");
            }
            b_Edit = !b_Edit;
        }
        else if(v == m_BackButton)
        {
            finish();
        }
        else if(v == m_AddButton)
        {
            Intent intent = new Intent(this, AddChildrenActivity.class);
            startActivity(intent);
        }
        else if(v == m_AddClassButton)
        {
            AddClass();
        }
        else
        {
            // Anything else is a row view, found by comparing against each stored label and then
            // each delete button.
            for(int i = 0;i<m_TextViewList.size();i++) {
                TextView m_TextView = m_TextViewList.get(i);
                if (v == m_TextView) {
                    if (b_Edit == false) {
                        // Hides the old marker before changing i_NowSelect, then shows the new
                        // one, so only one row is ever marked after a tap.
                        ImageView m_ImageView = m_SelectList.get(i_NowSelect);
                        m_ImageView.setVisibility(View.INVISIBLE);
                        i_NowSelect = i;
                        m_ImageView = m_SelectList.get(i_NowSelect);
                        m_ImageView.setVisibility(View.VISIBLE);
                        ChildData m_ChildData = m_List.get(i_NowSelect);
                        MainView.m_ChildrenID = m_ChildData.m_ID;
                        // Saves the chosen id under dalmevel_childrenid in the dalmevel
                        // preferences, alongside updating MainView.m_ChildrenID, and then reloads
                        // the class list for that child.
                        SharedPreferences sp = getSharedPreferences("dalmevel",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("dalmevel_childrenid",m_ChildData.m_ID);
                        editor.commit();
                        m_ClassSign.setText(m_ChildData.m_Name+"所属班级");
                        GetClassData(MainView.m_ChildrenID);
                        // Returning here skips the delete-button loop, since the tapped view was
                        // already matched.
                        return;
                    } else {
                        // In edit mode the row's stored fields are passed as extras with edit set
                        // to 1, so AddChildrenActivity opens with this child filled in; the sid
                        // extra carries the child id.
                        ChildData m_ChildData = m_List.get(i);
                        Intent intent = new Intent(this, AddChildrenActivity.class);
                        intent.putExtra("edit", 1);
                        intent.putExtra("nickname", m_ChildData.m_Name);
                        intent.putExtra("roll", m_ChildData.m_XJ);
                        intent.putExtra("grade", m_ChildData.m_NJ);
                        intent.putExtra("name", m_ChildData.m_RealName);
                        intent.putExtra("term", m_ChildData.m_XQ);
                        intent.putExtra("gender", m_ChildData.m_Gender);
                        intent.putExtra("province", m_ChildData.m_Provice);
                        intent.putExtra("city", m_ChildData.m_City);
                        intent.putExtra("district", m_ChildData.m_County);
                        intent.putExtra("school", m_ChildData.m_School);
                        intent.putExtra("headimage", m_ChildData.m_HeadImagePath);
                        intent.putExtra("sid", m_ChildData.m_ID);
                        startActivity(intent);
                    }
                }
            }
            for(int i = 0 ;i<m_DeleteList.size();i++)
            {
                final Button m_DeleteButton = m_DeleteList.get(i);
                if(v == m_DeleteButton)
                {
                    // Example: tapping the delete button of the third row sets i_Pos to 2, so
                    // confirming deletes m_List.get(2).m_ID.
                    i_Pos = i;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("是否确认删除").setNegativeButton(
                            "取消", null);
                    builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_ProgressUtil.show("发送中");
                            ChildData m_ChildData = m_List.get(i_Pos);
                            Delete(m_ChildData.m_ID);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Opens an HTTP connection to the given address, reads the stream and decodes it with
     * BitmapFactory, returning null when the IO fails or the data can't be decoded as an image.
     */
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Posts the child id as sendid and the user id, with a jsondata object whose del is 1, to the
     * updatechildren endpoint; m_DeleteChildrenHandler reloads the list on success.
     */
    private void Delete(String sid)
    {
        m_ProgressUtil.show("删除中");
        JSONObject m_JsonObj = new JSONObject();
        JSONObject m_RootObj = new JSONObject();
        try
        {
            m_JsonObj.put("del","1");
            m_RootObj.put("sendid",sid);
            m_RootObj.put("userid",MainView.m_SelfID);
            m_RootObj.put("jsondata",m_JsonObj);
        }catch(JSONException e){e.printStackTrace();}
        AppUtils.postJson("/interface/updatechildren",m_RootObj.toString(),m_DeleteChildrenHandler);
    }

    /**
     * Requests all children of MainView.m_SelfID; the reply goes to m_ChildrenHandler, which
     * expects a JSON array of child objects.
     */
    public void GetData()
    {
        m_ProgressUtil.show("载入中");
        JSONObject m_JsonObj = new JSONObject();
        try
        {
            m_JsonObj.put("userid",MainView.m_SelfID);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getchildren",m_JsonObj.toString(),m_ChildrenHandler);
    }

    /**
     * Requests the classes of the given child for the current user; m_BeLongClassHandler rebuilds
     * the class list from the reply.
     */
    public void GetClassData(String childrenid)
    {
        m_ProgressUtil.show("载入中");
        JSONObject m_JsonObj = new JSONObject();
        try
        {
            m_JsonObj.put("userid",MainView.m_SelfID);
            m_JsonObj.put("sendid",childrenid);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/childrenbelongclass",m_JsonObj.toString(),m_BeLongClassHandler);

    }

    /**
     * Sends the invitation code for the given child; the reply goes to m_AddIntoClassHandler.
     */
    public void AddIntoClass(String childrenid,String code)
    {
        m_ProgressUtil.show("载入中");
        JSONObject m_JsonObj = new JSONObject();
        try
        {
            m_JsonObj.put("userid",MainView.m_SelfID);
            m_JsonObj.put("sendid",childrenid);
            m_JsonObj.put("sendcode",code);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/childrenintoclass",m_JsonObj.toString(),m_AddIntoClassHandler);

    }

    /**
     * Handles the delete reply. Only messages with what 200 are processed, and obj is read as the
     * response text. An error field of anything but true triggers a full reload through GetData;
     * failures are only printed.
     */
    protected Handler m_DeleteChildrenHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JSONObj = new JSONObject(m_ResultString);
                        String m_Result = m_JSONObj.getString("error");
                        if (m_Result.equals("true"))
                        {
                            System.out.println("删除失败");
                        }
                        else
                        {
                            GetData();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        System.out.println("删除失败");
                    }
                }
                else
                {
                    System.out.println("删除失败");
                }
            }
        }
    };



    /**
     * Handles the join-class reply: when error is false the child's classes are fetched again, and
     * in either case the server's data text is shown as a toast. A missing field or bad JSON falls
     * into the catch and shows a send-failed toast.
     */
    protected Handler m_AddIntoClassHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if(m_JsonObject != null)
                        {
                            String m_Error = m_JsonObject.getString("error");
                            String m_Msg = m_JsonObject.getString("data");
                            if(m_Error.equals("false"))
                            {
                                GetClassData(MainView.m_ChildrenID);
                            }
                            AppUtils.showToast(ChildActivity.this,m_Msg);
                        }
                        else {
                            m_ProgressUtil.dismiss();
                            AppUtils.showToast(ChildActivity.this,"发送失败");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        m_ProgressUtil.dismiss();
                        AppUtils.showToast(ChildActivity.this,"发送失败");
                    }
                }
                else{
                    m_ProgressUtil.dismiss();
                    AppUtils.showToast(ChildActivity.this,"发送失败");
                }
            }
        }
    };

    /**
     * Handles the class-list reply by replacing m_ClassList with the title of each entry in the
     * data array, then redrawing the class layout.
     */
    protected Handler m_BeLongClassHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if(m_JsonObject != null)
                        {
                            String m_Result = m_JsonObject.getString("error");
                            // Cleared before the error check, so an error reply leaves an empty
                            // class list rather than the previous child's classes.
                            m_ClassList.clear();
                            if(m_Result.equals("false"))
                            {
                                JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                                for(int i = 0;i<m_JsonArray.length();i++)
                                {
                                    JSONObject path_json = m_JsonArray.getJSONObject(i);
                                    String m_Name = path_json.getString("title");
                                    m_ClassList.add(m_Name);
                                }
                            }
                            ClearClassLayout();
                            InitClassLayout();
                        }
                        else {
                            m_ProgressUtil.dismiss();
                            AppUtils.showToast(ChildActivity.this,"载入错误");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        m_ProgressUtil.dismiss();
                        AppUtils.showToast(ChildActivity.this,"载入错误");
                    }
                }
                else{
                    m_ProgressUtil.dismiss();
                    AppUtils.showToast(ChildActivity.this,"载入错误");
                }
            }
        }
    };

    /**
     * Handles the children reply, a top-level JSON array. Each element must have every key read
     * below, since getString throws on a missing key and the catch then shows a load-error toast
     * with the list only partly rebuilt.
     */
    protected Handler m_ChildrenHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                m_ProgressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONArray m_JSONArray = new JSONArray(m_ResultString);
                        if(m_JSONArray != null)
                        {
                            m_List.clear();
                            i_NowSelect = 0;
                            for(int i = 0;i<m_JSONArray.length();i++)
                            {
                                JSONObject m_ChildJson = m_JSONArray.getJSONObject(i);
                                ChildData m_ChildData = new ChildData();
                                m_ChildData.m_Name = m_ChildJson.getString("nickname");
                                m_ChildData.m_XJ = m_ChildJson.getString("roll");
                                m_ChildData.m_XQ = m_ChildJson.getString("term");
                                m_ChildData.m_NJ = m_ChildJson.getString("grade");
                                m_ChildData.m_Provice = m_ChildJson.getString("province");
                                m_ChildData.m_City = m_ChildJson.getString("city");
                                m_ChildData.m_County = m_ChildJson.getString("district");
                                m_ChildData.m_School = m_ChildJson.getString("school");
                                m_ChildData.m_ID = m_ChildJson.getString("id");
                                m_ChildData.m_HeadImagePath = m_ChildJson.getString("headimage");
                                m_ChildData.m_Gender = m_ChildJson.getString("gender");
                                m_ChildData.m_RealName = m_ChildJson.getString("name");
                                // Keeps the previous selection across reloads. For example, with
                                // three children where the second matches MainView.m_ChildrenID,
                                // i_NowSelect ends as 1; with no match it stays 0, selecting the
                                // first child.
                                if(m_ChildData.m_ID.equals(MainView.m_ChildrenID))
                                {
                                    i_NowSelect = i;
                                }
                                m_List.add(m_ChildData);
                            }
                            // The rows must be rebuilt after m_List is refilled and i_NowSelect
                            // set, since InitLayout reads both.
                            ClearLayout();
                            InitLayout();
                            // False only when the array is empty (0 < 0 fails), so no class
                            // request is made when there are no children.
                            if(i_NowSelect<m_List.size())
                            {
                                ChildData m_Data = m_List.get(i_NowSelect);
                                // Writes the selection back to the shared id, so the first child
                                // becomes current when the stored id matched no row.
                                MainView.m_ChildrenID = m_Data.m_ID;
                                m_ClassSign.setText(m_Data.m_Name+"所属班级");
                                GetClassData(m_Data.m_ID);
                            }
                        }
                        else {
                            m_ProgressUtil.dismiss();
                            AppUtils.showToast(ChildActivity.this,"载入错误");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        m_ProgressUtil.dismiss();
                        AppUtils.showToast(ChildActivity.this,"载入错误");
                    }
                }
                else{
                    m_ProgressUtil.dismiss();
                    AppUtils.showToast(ChildActivity.this,"载入错误");
                }
            }
        }
    };
}
