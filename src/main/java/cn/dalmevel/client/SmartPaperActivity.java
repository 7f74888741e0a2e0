/*
 * Lists class items fetched from the server and lets the user request a generated paper for one of
 * them. onCreate wires the back button and the list, binds a ClassListAdapter to the shared papers
 * list, and then calls loadClassCount. loadPapersHandler rebuilds papers from the reply's data
 * array, fills count and masterCount from two more arrays, and refreshes the adapter. Tapping a
 * row goes through PaperItemClickListener, CountInputPopup and DoneClickListener, which ends in
 * addSmartPaper. addPaperHandler then shows either the server's message in a popup or a success
 * message.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dalmevel.client.popup.PopupDialog;

public class SmartPaperActivity extends Activity implements View.OnClickListener{
    private RelativeLayout backButton;
    private LoadingDialog loadingDialog;
    /**
     * Backing list shared with ClassListAdapter and read by position in PaperItemClickListener, so its
     * order must match the rows shown; it is only changed in place, never replaced.
     */
    ArrayList<ClassItem> papers;
    ListView listView;
    ClassListAdapter adapter;
    boolean pending =false;
    @Override
    public void onClick(View v) {
        if(v==backButton){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_paper);
        loadingDialog=new LoadingDialog(this);
        papers=new ArrayList<>();
        backButton=(RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        listView=(ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new PaperItemClickListener(this));
        adapter=new ClassListAdapter(this,papers);
        // Because the adapter holds this same list, loadPapersHandler only has to call
        // notifyDataSetChanged after editing papers.
        listView.setAdapter(adapter);

        // The list stays empty until loadPapersHandler receives a reply with what equal to 200.
        loadClassCount();
    }

    /**
     * Called by DoneClickListener with the parsed count and the tapped item's id, and sends them
     * with the MainView ids. A JSONException from put is only printed, so the request still goes
     * out with the fields set so far; the loading dialog stays up until addPaperHandler handles a
     * 200 reply.
     */
    final void addSmartPaper(int num,String classid){
        loadingDialog.show("发送中");
        JSONObject data = new JSONObject();
        try {
            data.put("classid", classid);
            data.put("number", num);
            data.put("childrenid", MainView.m_ChildrenID);
            data.put("userid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/addsmartpaper", data.toString(), addPaperHandler);
    }

    /**
     * Handles the posted reply on the main thread; only what equal to 200 is handled, and only
     * that case dismisses the loading dialog.
     */
    private Handler addPaperHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String result = (String) msg.obj;
                if (result != null) {
                    try {
                        JSONObject ret = new JSONObject(result);
                        // Only an error value of "true" shows the server's msg in a popup; any
                        // other value counts as success. A missing error or msg field throws and
                        // ends in the catch, which only prints.
                        if(ret.getString("error").equals("true")){
                            final String msgs = ret.getString("msg");
                            PopupDialog popupWindow = new PopupDialog(SmartPaperActivity.this, R.layout.popup_gravityyes, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, getWindow()) {
                                @Override
                                protected void initView() {
                                    final View contentView = this.getContentView();
                                    ((TextView)contentView.findViewById(R.id.title)).setText(msgs);

                                    ((TextView)contentView.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dismiss();
                                        }
                                    });
                                }

                                @Override
                                protected void onDismissed() {
                            }};
                            popupWindow.getConfig().outsideTouchable = false;
                            popupWindow.show(getWindow().getDecorView(), 0, 0);
                        }else{
                            AppUtils.showToast(SmartPaperActivity.this, "生成成功");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("载入失败");
                    }
                } else {
                    AppUtils.showToast(SmartPaperActivity.this, "载入失败");
                }
            }
        }
    };

    /**
     * Requests the class list and counts; here MainView.m_ChildrenID travels as sendid, whereas
     * addSmartPaper sends it as childrenid.
     */
    public void loadClassCount(){
        loadingDialog.show("载入中");
        JSONObject parm = new JSONObject();
        try {
            parm.put("userid", MainView.m_SelfID);
            parm.put("sendid", MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/getclasscount",parm.toString(),loadPapersHandler);
    }

    private Handler loadPapersHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String result = (String) msg.obj;
                if (result != null) {
                    try {
                        JSONObject ret = new JSONObject(result);
                        // Success here is an error value of "false", the opposite test from
                        // addPaperHandler; any other value shows the failure toast.
                        if(ret.getString("error").equals("false")){

                            JSONArray arrayResult = ret.getJSONArray("data");
                            // Cleared before rebuilding so that a repeated load does not duplicate
                            // rows.
                            papers.clear();
                            for (int i=0;i<arrayResult.length();i++){
                                JSONObject object = arrayResult.getJSONObject(i);
                                ClassItem courseItem = new ClassItem();
                                courseItem.id=object.getString("id");
                                courseItem.name=object.getString("title");
                                courseItem.course=object.getString("course");
                                courseItem.image=object.getString("image");
                                courseItem.childrenId=object.getString("childrenid");
                                // The integer fields are stored as text so that archive can be
                                // compared with "1" below; a non-integer value throws into the
                                // catch, leaving papers as built so far, which the catch then
                                // shows.
                                courseItem.sendNotice=""+object.getInt("sendnotice");
                                courseItem.archive=""+object.getInt("archive");
                                courseItem.createdAt=""+object.getString("createdAt");
                                System.out.println("时间是"+courseItem.createdAt);
                                // Items whose archive is "1" are skipped. An item with an empty id
                                // goes to the front and the others keep server order, e.g. ids
                                // arriving as "7", "", "9" end up as "", "7", "9".
                                if(!courseItem.archive.equals("1")){
                                    if(courseItem.id.equals("")){
                                        papers.add(0, courseItem);
                                    }else {
                                        papers.add(courseItem);
                                    }
                                }
                            }

                            // Each dataall entry sets count on the first item whose id equals its
                            // classifyid and then stops; entries matching no kept item, such as
                            // archived ones, are ignored.
                            JSONArray arrayResultAll = ret.getJSONArray("dataall");
                            for (int i=0;i<arrayResultAll.length();i++){
                                JSONObject object = arrayResultAll.getJSONObject(i);
                                String classId=object.getString("classifyid");
                                int count=object.getInt("count");
                                for(int j=0;j<papers.size();j++){
                                    ClassItem classItem=papers.get(j);
                                    if(classItem.id.equals(classId)){
                                        classItem.count=count;
                                        break;
                                    }
                                }
                            }

                            // Same matching as dataall, but the value fills masterCount.
                            JSONArray arrayResultMaster = ret.getJSONArray("datamaster");
                            for (int i=0;i<arrayResultMaster.length();i++){
                                JSONObject object = arrayResultMaster.getJSONObject(i);
                                String classId=object.getString("classifyid");
                                int count=object.getInt("count");
                                for(int j=0;j<papers.size();j++){
                                    ClassItem classItem=papers.get(j);
                                    if(classItem.id.equals(classId)){
                                        classItem.masterCount=count;
                                        break;
                                    }
                                }
                            }

                            // Called here once all three arrays have parsed; the catch below also
                            // notifies so the rows always match papers.
                            adapter.notifyDataSetChanged();

                        }else{
                            AppUtils.showToast((Context) SmartPaperActivity.this, "载入失败");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        adapter.notifyDataSetChanged();
                        AppUtils.showToast((Context) SmartPaperActivity.this, "载入失败");
                    }
                } else {
                    AppUtils.showToast((Context) SmartPaperActivity.this, "载入失败");
                }
            }
        }
    };
}
