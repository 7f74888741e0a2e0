/*
 * Shows one child's profile and study statistics. onCreate fills the header at once from intent
 * extras, and each resume posts a request for all of the user's children. childrenHandler rebuilds
 * the children list, refreshes the header for the child whose id matches childId, and then sends a
 * second request whose reply logHandler turns into count texts. The loading dialog opened by
 * loadChildren stays open across both requests. It is closed by logHandler or by an error branch
 * in childrenHandler. Tapping the header opens AddChildrenActivity with the matching child's
 * stored fields, and the belong button opens ChildrenBelongActivity.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.cv.RoundImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildrenInfoActivity extends Activity {

    LoadingDialog loadingDialog;

    RelativeLayout backButton;
    RoundImageView headImage;

    TextView nameView;
    TextView gradeView;
    TextView schoolView;
    TextView planDayView;
    TextView classCountView;
    TextView subjectCountView;
    TextView masterSubjectCountView;
    TextView paperCountView;
    TextView planRelCountView;

    TextView threeSubjectCountView;
    TextView twoSubjectCountView;
    TextView oneSubjectCountView;

    RelativeLayout belongButton;

    RelativeLayout headLayout;

    /**
     * Comes from the "id" extra. It decides which child in the server list updates the header and
     * which child the header tap passes on for editing.
     */
    String childId;

    /**
     * Shows the dialog and posts only the user id. The reply is handled by childrenHandler, which
     * chains the next request.
     */
    public void loadChildren()
    {
        loadingDialog.show("载入中");
        JSONObject data = new JSONObject();
        try {
            data.put("userid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/getchildren", data.toString(), childrenHandler);
    }

    /**
     * Rebuilt on every reply. The header tap searches this list, so before the first reply arrives
     * the tap finds nothing and opens nothing.
     */
    ArrayList<ChildData>    children = new ArrayList<ChildData>();

    /**
     * Expects a top-level JSON array of child objects. Any required key that is missing makes
     * getString or getInt throw, and that stops the whole parse: the catch closes the dialog,
     * shows a toast, and the statistics request is never sent.
     */
    protected Handler childrenHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String rec = (String)msg.obj;
                if(rec != null)
                {
                    try
                    {
                        JSONArray datas = new JSONArray(rec);
                        // Clearing first keeps repeated resumes from adding the same children
                        // twice.
                        children.clear();
                        for(int i=0;i<datas.length();i++)
                        {
                            JSONObject data = datas.getJSONObject(i);
                            ChildData childInfo = new ChildData();
                            childInfo.m_Name = data.getString("nickname");
                            childInfo.m_XJ = data.getString("roll");
                            childInfo.m_XQ = data.getString("term");
                            childInfo.m_NJ = data.getString("grade");
                            childInfo.m_Provice = data.getString("province");
                            childInfo.m_City = data.getString("city");
                            childInfo.m_County = data.getString("district");
                            childInfo.m_School = data.getString("school");
                            childInfo.m_ID = data.getString("id");
                            childInfo.m_HeadImagePath = data.getString("headimage");
                            childInfo.m_Gender = data.getString("gender");
                            childInfo.m_RealName = data.getString("name");
                            childInfo.exChild = data.getInt("exchild");
                            childInfo.childMemberTime = data.getString("childmembertime");
                            // "examday" is optional. If it is missing, the field is set to an
                            // empty string instead of failing the whole parse.
                            try {
                                childInfo.examDay = data.getString("examday");
                            }
                            catch (Exception w){
                                childInfo.examDay = "";
                            }

                            // Each child is stored before the id filter, so the list holds every
                            // child and not only the one shown.
                            children.add(childInfo);

                            // Only the child whose id matches childId updates the views. Other
                            // children are only stored.
                            if(!childInfo.m_ID.equals(childId))
                                continue;

                            headImage = (RoundImageView) findViewById(R.id.childrenhead);
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://cdn.example/headexdata/"+childInfo.m_HeadImagePath+"?x-oss-process=image/resize,w_360,limit_1/format,jpg", headImage);
                            // When exChild is 1, the name gets a suffix with the extension expiry
                            // date formatted by AppUtils.formatDate. Any other value shows the
                            // nickname alone.
                            if(childInfo.exChild == 1)
                            {
                                nameView.setText(childInfo.m_Name + "(扩展"+AppUtils.formatDate(childInfo.childMemberTime)+"到期)");
                            }
                            else
                            {
                                nameView.setText(childInfo.m_Name);
                            }
                            gradeView = (TextView)findViewById(R.id.gradename);
                            gradeView.setText(childInfo.m_NJ);
                            // schoolView and nameView are looked up only in onCreate, so these
                            // updates reuse the views found there.
                            schoolView.setText(childInfo.m_School);
                        }

                        // Runs after the loop even when no child matched childId. It sends
                        // MainView.m_ChildrenID and MainView.m_SelfID, and the dialog stays open until
                        // logHandler closes it.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("sendid", MainView.m_ChildrenID);
                            data.put("userid", MainView.m_SelfID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AppUtils.postJson("/if/getzhicuoexlogchildrenex", data.toString(), logHandler);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        AppUtils.showToast(ChildrenInfoActivity.this, "载入错误");
                    }
                }
                else
                {
                    loadingDialog.dismiss();
                    AppUtils.showToast(ChildrenInfoActivity.this, "载入错误");
                }
            }
        }
    };

    /**
     * Closes the dialog before reading the reply. It expects "error" equal to "false", top-level
     * counts, and a nested "data" object. A missing required key throws, and the catch shows the
     * failure toast.
     */
    protected Handler logHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            if (200 == msg.what) {
                loadingDialog.dismiss();
                String rec = (String)msg.obj;
                if(rec != null)
                {
                    try
                    {
                        JSONObject root = new JSONObject(rec);
                        System.out.println(rec);
                        if(root.getString("error").equals("false"))
                        {
                            JSONObject data = root.getJSONObject("data");
                            int master = root.getInt("master");
                            int unmaster = root.getInt("unmaster");

                            int master_no = root.getInt("masternoplan");
                            int unmaster_no = root.getInt("unmasternoplan");

                            int master_ar = root.getInt("masterarchive");
                            int unmaster_ar = root.getInt("unmasterarchive");

                            // Java evaluates left to right, so the two ints are added before the
                            // text is joined. With unmaster 3 and master 2 the text starts as
                            // "5道(复习中)", not "32道(复习中)".
                            String subjects = unmaster + master +"道(复习中)";
                            // Counts that add up to zero are left out. Example: masternoplan 1 and
                            // unmasternoplan 0 add " 1道(未加入)". Archived counts of 0 and 0 add
                            // nothing.
                            int noplanCount = unmaster_no + master_no;
                            if(noplanCount > 0)
                                subjects = subjects +" " + noplanCount + "道(未加入)";
                            int arCount = unmaster_ar + master_ar;
                            if(arCount > 0)
                                subjects = subjects +" " +arCount+"道(归档)";

                            subjectCountView.setText(subjects);
                            // Reuses the variable to build a second line from the master counts
                            // only. With master 2, masternoplan 1 and masterarchive 0 it reads
                            // "2道(复习中) 1道(未加入)".
                            subjects = master + "道(复习中)";
                            if(master_no > 0)
                                subjects = subjects+" " +master_no + "道(未加入)";
                            if(master_ar > 0)
                                subjects = subjects+" " + master_ar + "道(归档)";
                            masterSubjectCountView.setText(subjects);

                            threeSubjectCountView.setText(data.getInt("timethree") + "道");
                            twoSubjectCountView.setText(data.getInt("timetwo") + "道");
                            oneSubjectCountView.setText(data.getInt("timeone") + "道");
                            // "time" may be missing or not an int. In that case the view shows 0
                            // instead of the failure toast.
                            try {
                                planRelCountView.setText(data.getInt("time") + "");
                            }
                            catch (Exception e)
                            {
                                planRelCountView.setText(0 + "");
                            }

                            planDayView.setText(data.getInt("day")+"");
                            paperCountView.setText(data.getInt("day")+"");
                            // The class count comes from the size of the static
                            // MainView.m_ClassList, not from this reply.
                            classCountView.setText(MainView.m_ClassList.size()+"");
                        }
                        else
                        {
                            AppUtils.showToast(ChildrenInfoActivity.this, "加载失败");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showToast(ChildrenInfoActivity.this, "加载失败");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_info);

        // Created before onResume triggers loadChildren, which shows this dialog.
        loadingDialog = new LoadingDialog(ChildrenInfoActivity.this);

        planDayView = findViewById(R.id.planday);
        classCountView = findViewById(R.id.classcount);
        subjectCountView = findViewById(R.id.subjectcount);

        twoSubjectCountView = findViewById(R.id.twosubjectcount);
        threeSubjectCountView = findViewById(R.id.threesubjectcount);
        oneSubjectCountView = findViewById(R.id.onesubjectcount);

        masterSubjectCountView = findViewById(R.id.mastersubjectcount);
        paperCountView = findViewById(R.id.papercount);
        planRelCountView = findViewById(R.id.planrelcount);
        belongButton = (RelativeLayout) findViewById(R.id.belongbutton);
        belongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subIntent = null;
                subIntent = new Intent(ChildrenInfoActivity.this, ChildrenBelongActivity.class);
                startActivity(subIntent);
            }
        });
        headLayout = (RelativeLayout) findViewById(R.id.headlayout);
        headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks up the child matching childId in the list filled by childrenHandler. Its
                // stored fields are passed as extras with "edit" set to 1 and its id sent as
                // "sid".
                for(int i=0;i<children.size();i++)
                {
                    ChildData childInfo = children.get(i);
                    if(childId.equals(childInfo.m_ID))
                    {
                        Intent intent = new Intent(ChildrenInfoActivity.this, AddChildrenActivity.class);
                        intent.putExtra("edit", 1);
                        intent.putExtra("nickname", childInfo.m_Name); // 昵称
                        intent.putExtra("roll", childInfo.m_XJ);// 考号
                        intent.putExtra("grade", childInfo.m_NJ); // 年级
                        intent.putExtra("name", childInfo.m_RealName);// 真实姓名
                        intent.putExtra("term", childInfo.m_XQ);// 学期
                        intent.putExtra("gender", childInfo.m_Gender);
                        intent.putExtra("province", childInfo.m_Provice);
                        intent.putExtra("city", childInfo.m_City);
                        intent.putExtra("district", childInfo.m_County);
                        intent.putExtra("school", childInfo.m_School);
                        intent.putExtra("headimage", childInfo.m_HeadImagePath);
                        intent.putExtra("sid", childInfo.m_ID);
                        intent.putExtra("examday", childInfo.examDay);
                        startActivity(intent);
                    }
                }
            }
        });
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildrenInfoActivity.this.finish();
            }
        });
        // Fills the header from the extras sent by the calling screen, so the name, grade and
        // school show before any network reply. Any exception in this block shows a toast and
        // closes the screen.
        Intent intent = getIntent();
        try {
            childId = intent.getStringExtra("id");
            // The image view is looked up here and looked up again in childrenHandler when the
            // server data arrives.
            headImage = (RoundImageView) findViewById(R.id.childrenhead);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://cdn.example/headexdata/"+intent.getStringExtra("imagepath")+"?x-oss-process=image/resize,w_360,limit_1/format,jpg", headImage);
            nameView = (TextView) findViewById(R.id.childrenname);
            if(intent.getIntExtra("exchild", 0) == 1)
            {
                nameView.setText(intent.getStringExtra("name") + "(扩展"+AppUtils.formatDate(intent.getStringExtra("childmembertime"))+"到期)");
            }
            else
            {
                nameView.setText(intent.getStringExtra("name"));
            }
            gradeView = (TextView)findViewById(R.id.gradename);
            gradeView.setText(intent.getStringExtra("grade"));
            schoolView = (TextView)findViewById(R.id.schoolname);
            schoolView.setText(intent.getStringExtra("school"));
        } catch (Exception e) {
            AppUtils.showToast(this, "出现错误");
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows any changes made in the edit or belong screens when the
        // user comes back.
        loadChildren();
    }
}
