/*
 * Drives the home dashboard: on create it restores saved ids from private preferences, ensures
 * UpdateService runs, reports the app version and starts upgrade-check and counter-refresh
 * threads. Each onResume starts a main-thread request chain: the children response picks the
 * selected child, then fires review-plan, comment, paper and classify requests, and each of the
 * classify, label and source handlers fires the next request only if its own response parses.
 * Results land in public static lists that other screens read. Upgrades flow from TimerThread
 * through m_uploader to downloadRunnable, whose progress codes drive downloadHandler.
 */
package cn.dalmevel.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.paper.Paper;
import cn.dalmevel.client.tool.MD5Util;
import cn.dalmevel.client.tool.ServiceUtil;
import cn.dalmevel.client.tool.SlidingMenu;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every view registered with this activity, and it tells them apart by
 * reference. Most data fields are public statics, so other screens read the lists this activity
 * fills. Those lists outlive any single instance, and a recreated activity replaces them in
 * onCreate.
 */
public class MainView extends AppCompatActivity implements View.OnClickListener  {
    public static String userType = "";
    public static final String TYPE_2 = "2";
    public static final String TYPE_3 = "3";
    public static final String TYPE_4 = "4";
    public static zennelix.api.Service zennelixService;
    public static String zennelixToken = "";
    /**
     * Read once at class load from Resources.getSystem(), so it holds the system display width in
     * pixels, not a value taken from this activity's window or configuration.
     */
    public static int screenWidth = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * The four filter-option lists are cleared together in m_ClassHandler and then refilled by
     * GetOptions responses for every class. Each entry keeps its classId, so a reader can pick out
     * one class's options from the combined list.
     */
    public static ArrayList<FilterOption> topicTypeOptions = new ArrayList<FilterOption>();
    public static ArrayList<FilterOption> keywordOptions = new ArrayList<FilterOption>();
    public static ArrayList<FilterOption> sourceOptions = new ArrayList<FilterOption>();
    public static ArrayList<FilterOption> knowledgeOptions = new ArrayList<FilterOption>();

    // 科目代码对应的名称
    public static String courseName(String course) {
        // Each subject name is passed through AppUtils.getSubjectId and compared with the given
        // code, and the first match wins. If no name maps to the code, the code itself is
        // returned, so callers get a raw code instead of a blank label.
        String[] names = {"语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治"};
        for (String name : names) {
            if (AppUtils.getSubjectId(name).equals(course))
                return name;
        }
        return course;
    }

    // 科目代码对应的图标
    public static int courseIcon(String course) {
        // The code is appended to "nclass" and resolved through GetRid, so "3" becomes "nclass3"
        // and yields R.drawable.nclass3. A code with no matching drawable falls back to nclass1.
        return GetRid("nclass" + course);
    }

    /**
     * Set in onCreate from the display density and kept static so other code can convert dp to
     * pixels without a Context.
     */
    public static float scale;
    /**
     * Created and initialised in onCreate. The subject counts read through DBTool's static
     * members, which must be ready before LoadSubjectThread runs.
     */
    public static DBTool m_DBTool;
    private ImageView m_AddChildButton;
    /**
     * Reset to false at the start of every children response and set when the saved child id
     * appears in the new list.
     */
    private boolean b_Find = false; // 是否在原来选定的孩子中找到了
    private View m_View;
    private TextView m_AllClassesText; // 全部的班级数
    private TextView m_AllSubjectText; // 全部题目的数量
    private TextView m_TodaySubjectText; // 今日新加题目数量
    private TextView m_WeekSubjectText; // 本周新加题目数量
    private TextView m_MonthSubjectText; // 本月新加题目数量
    private RelativeLayout m_ChildrenRel;
    private LinearLayout m_ClassLay;
    private RelativeLayout m_InfoRel;
    private TextView m_ReviewText;
    private TextView m_AllCommentText;
    private TextView m_AllUnCommentText;
    private LinearLayout m_TeacherLay;
    private LinearLayout m_PaperLay;
    private TextView m_AllPapersText;
    private TextView m_UnReadPapersText;
    private TextView m_FirstChildrenName;
    private TextView m_SecChildrenName;
    private Button m_ReButton;
    private Button m_SetButton;
    private Button m_AddButton;
    /**
     * Cleared and refilled by every children response. The review-plan and class handlers search
     * it to turn a child id into a display name.
     */
    public static ArrayList<ChildData> m_ChildList;
    /**
     * Cleared and refilled by every classify response. LoadSubjectThread iterates it to sum
     * counts, and onClick checks whether it is empty to choose between adding a question and
     * adding a class.
     */
    public static ArrayList<ClassType> m_ClassList;
    private SlidingMenu m_Menu;
    /**
     * Loaded from preferences in onCreate. If the saved id is missing from the children response,
     * it is replaced by the first child's id, and most later requests send it as sendid.
     */
    public static String m_ChildrenID;
    public static String m_SelfID;
    public static String m_SelfNumber;
    public static ArrayList<LabelData> m_LabelList; // 标签列表
    public static ArrayList<LabelData>m_KnowledgeList; // 知识点列表
    public static ArrayList<LabelData>m_SourceList; // 来源列表
    /**
     * Holds seven fixed question types added in onCreate. Only names are set and ids stay unset;
     * no server response changes this list.
     */
    public static ArrayList<LabelData>m_TopicTypeList; // 题目类型列表
    Animation m_ReAnimation;
    private TextView m_UploadText;
    private TextView m_DownloadText;
    private ImageView m_ChildHeadImage;
    private Dialog dialog;
    /**
     * The receiver writes b_Error, and onCreate reads both flags to restore the refresh button's
     * colour or spin on a new instance.
     */
    public static boolean b_Error = false;
    public static boolean b_Update = false;
    private boolean b_FirstLoad = false;

    // 需要推送试卷时检查是否允许消息推送
    protected Handler m_GetHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what 200 are parsed, and any other code is ignored without
            // feedback. The body must be a JSON object whose "error" is not the string "true" and
            // whose "sendpaper" is 1 before the notification check runs.
            if (200 == msg.what) {
                String m_ResultString = (String)msg.obj;
                try {
                    if (m_ResultString != null) {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (!m_JsonObject.getString("error").equals("true")) {
                            int i_Result = m_JsonObject.getInt("sendpaper");
                            if (i_Result == 1) {
                                try {
                                    // When notifications are off, a non-cancelable prompt is shown
                                    // whose only button just closes it. NoClassDefFoundError is
                                    // caught separately because isNotificationEnabled refers to
                                    // AppOpsManager, a class that exists only from API 19.
                                    if (!isNotificationEnabled(MainView.this)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
                                        builder.setCancelable(false);
                                        builder.setTitle("您已启用了知错学习方法,请在设置里开启允许消息推送").setPositiveButton("确认",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                catch (NoClassDefFoundError e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // Assigned before the service is started below, so a service created by this onCreate
        // already sees the new value of the static field.
        UpdateService.i_Time = 360;

        // Runs first so the runtime permission dialog appears before any screen content loads.
        checkPermission();

        InitUI();

        // A linear interpolator keeps the refresh animation at an even rate with no easing at its
        // ends.
        m_ReAnimation = AnimationUtils.loadAnimation(this, R.anim.re);
        m_ReAnimation.setInterpolator(new LinearInterpolator());
        m_ReButton = (Button)findViewById(R.id.rebutton);
        m_ReButton.setOnClickListener(this);
        // Restores the last known sync state. If an update is running, the icon spins; otherwise
        // it shows red after an error and green after success.
        if (b_Update) {
            m_ReButton.setBackgroundResource(R.drawable.re);
            m_ReButton.startAnimation(m_ReAnimation);
        }
        else {
            if (!b_Error)
                m_ReButton.setBackgroundResource(R.drawable.regreen);
            else if (b_Error)
                m_ReButton.setBackgroundResource(R.drawable.rered);
        }

        // Must be initialised before any classify response starts LoadSubjectThread, which reads
        // subject counts through DBTool.
        m_DBTool = new DBTool();
        m_DBTool.Init(this);

        // Inflated without a parent and kept for reuse. It becomes the content of the no-child
        // dialog, and its add button is wired into this activity's onClick.
        m_View = LayoutInflater.from(this).inflate(R.layout.nochild, null);
        m_AddChildButton = (ImageView)m_View.findViewById(R.id.addbutton);
        m_AddChildButton.setClickable(true);
        m_AddChildButton.setOnClickListener(this);

        // 孩子的列表
        m_ChildList = new ArrayList<>();
        // 班级的列表
        m_ClassList = new ArrayList<>();
        // Each onCreate assigns new static lists. From then on the handlers clear and refill these
        // same objects in place, so references taken by other screens after this point stay
        // current.
        m_LabelList = new ArrayList<>();
        m_KnowledgeList = new ArrayList<>();
        m_SourceList = new ArrayList<>();
        m_TopicTypeList = new ArrayList<>();
        m_ChildHeadImage = (ImageView)findViewById(R.id.mychildrenhead);

        // Seven question types with names only. Their order here is the order in which they appear
        // wherever m_TopicTypeList is listed.
        LabelData m_LabelData = new LabelData();
        m_LabelData.m_Name = "填空题";
        m_TopicTypeList.add(m_LabelData);

        LabelData m_LabelData1 = new LabelData();
        m_LabelData1.m_Name = "选择题";
        m_TopicTypeList.add(m_LabelData1);

        LabelData m_LabelData2 = new LabelData();
        m_LabelData2.m_Name = "问答题";
        m_TopicTypeList.add(m_LabelData2);

        LabelData m_LabelData3 = new LabelData();
        m_LabelData3.m_Name = "判断题";
        m_TopicTypeList.add(m_LabelData3);

        LabelData m_LabelData4 = new LabelData();
        m_LabelData4.m_Name = "应用题";
        m_TopicTypeList.add(m_LabelData4);

        LabelData m_LabelData5 = new LabelData();
        m_LabelData5.m_Name = "实验题";
        m_TopicTypeList.add(m_LabelData5);

        LabelData m_LabelData6 = new LabelData();
        m_LabelData6.m_Name = "计算题";
        m_TopicTypeList.add(m_LabelData6);

        // An empty string is the default for each key, so without a saved login the requests below
        // send an empty userid.
        SharedPreferences sp = getSharedPreferences("dalmevel", Activity.MODE_PRIVATE);
        m_SelfID = sp.getString("dalmevel_id", "");
        m_SelfNumber = sp.getString("dalmevel_number", "");
        m_ChildrenID = sp.getString("dalmevel_childrenid", "");
        // 取得屏幕密度信息
        MainView.scale = this.getResources().getDisplayMetrics().density;
        // Must exist before onResume calls show on it. Every response handler calls dismiss on it,
        // possibly more than once per refresh.
        progressUtil = new LoadingDialog(this);

        m_SetButton = (Button)findViewById(R.id.menubutton);
        m_SetButton.setOnClickListener(this);

        m_AddButton = (Button)findViewById(R.id.addtopicbutton);
        m_AddButton.setOnClickListener(this);

        // Registered here and unregistered in onDestroy. Broadcasts carrying this action update
        // the refresh button through m_Receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dalmevel.re");
        registerReceiver(m_Receiver, intentFilter);
        // 判断服务是否在运行
        if (!ServiceUtil.checkServiceIsRun(this, UpdateService.class.getName())) {
            Intent intent = new Intent(this, UpdateService.class);
            startService(intent);
        }
        // 上传用户信息
        String m_channel = sp.getString("dalmevel_channel", "");
        // If the version lookup fails, this stays empty and the report's comment field becomes
        // just "android".
        String m_Code = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            m_Code = pi.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The profile report wraps the per-user fields in "jsondata". "channel" is added only when
        // a non-empty channel was saved. The null handler means the response is never examined.
        try {
            JSONObject m_OneObj = new JSONObject();
            m_OneObj.put("userid", m_SelfID);
            if (!m_channel.equals(""))
                m_OneObj.put("channel", m_channel);
            m_OneObj.put("comment", "android"+m_Code);

            JSONObject m_RootObj = new JSONObject();
            m_RootObj.put("sendid", m_SelfID);
            m_RootObj.put("userid", m_SelfID);
            m_RootObj.put("jsondata", m_OneObj);
            AppUtils.postJson("/interface/updateuser", m_RootObj.toString(), null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // 检查更新
        new Thread(new TimerThread()).start();
        // 显示上传以后的数据
        new Thread(new UpdateUiThread()).start();

    }

    /**
     * Looks up every view that later handlers fill. The five clickable sections are routed to this
     * activity's onClick, where a click only closes the side menu if it is open.
     */
    private void InitUI() {
        m_FirstChildrenName = (TextView)findViewById(R.id.childfirstname);
        m_SecChildrenName = (TextView)findViewById(R.id.childrenname);
        m_AllClassesText = (TextView)findViewById(R.id.allclasses);
        m_AllSubjectText = (TextView)findViewById(R.id.allsubjects);
        m_TodaySubjectText = (TextView)findViewById(R.id.subjecttoday);
        m_WeekSubjectText = (TextView)findViewById(R.id.subjectweek);
        m_MonthSubjectText = (TextView)findViewById(R.id.subjectmonth);

        m_ChildrenRel = (RelativeLayout)findViewById(R.id.childrenrel);
        m_ChildrenRel.setClickable(true);
        m_ChildrenRel.setOnClickListener(this);

        m_ClassLay = (LinearLayout)findViewById(R.id.classlay);
        m_ClassLay.setClickable(true);
        m_ClassLay.setOnClickListener(this);

        m_TeacherLay = (LinearLayout)findViewById(R.id.teacherlay);
        m_TeacherLay.setClickable(true);
        m_TeacherLay.setOnClickListener(this);

        m_PaperLay = (LinearLayout)findViewById(R.id.paperlay);
        m_PaperLay.setClickable(true);
        m_PaperLay.setOnClickListener(this);

        m_InfoRel = (RelativeLayout)findViewById(R.id.inforel);
        m_InfoRel.setClickable(true);
        m_InfoRel.setOnClickListener(this);

        m_ReviewText = (TextView)findViewById(R.id.reviewtext);
        m_AllCommentText = (TextView)findViewById(R.id.allcomment);
        m_AllUnCommentText = (TextView)findViewById(R.id.alluncomment);
        m_UploadText = (TextView)findViewById(R.id.uploadtext);
        m_DownloadText = (TextView)findViewById(R.id.downloadtext);
        m_AllPapersText = (TextView)findViewById(R.id.allpapers);
        m_UnReadPapersText = (TextView)findViewById(R.id.unreadpapers);
        // 侧滑菜单
        m_Menu = (SlidingMenu)findViewById(R.id.id_menu);
    }

    /**
     * Adds DBTool.FindSubjectClass over every class id in m_ClassList, and an empty class list
     * gives 0. It runs on LoadSubjectThread and so stays off the main thread.
     */
    private int FindAllSubjectCount() {
        int i_AllSubject = 0;
        for (int i = 0; i < m_ClassList.size(); i++) {
            ClassType m_ClassType = m_ClassList.get(i);
            i_AllSubject += DBTool.FindSubjectClass(m_ClassType.m_id);
        }
        return i_AllSubject;
    }

    /**
     * This method and the next two use the same summing pattern as FindAllSubjectCount, each
     * calling a different DBTool.m_SubjectHelper query per class id. For classes returning 2, 0
     * and 5, the sum is 7.
     */
    private int FindTodaySubjectCount() {
        int i_TodaySubject = 0;
        for (int i = 0; i < m_ClassList.size(); i++) {
            ClassType m_ClassType = m_ClassList.get(i);
            i_TodaySubject += DBTool.m_SubjectHelper.QuerySubjectToday(m_ClassType.m_id);
        }
        return i_TodaySubject;
    }

    private int FindWeekSubjectCount() {
        int i_WeekSubject = 0;
        for (int i = 0; i < m_ClassList.size(); i++) {
            ClassType m_ClassType = m_ClassList.get(i);
            i_WeekSubject += DBTool.m_SubjectHelper.QuerySubjectWeek(m_ClassType.m_id);
        }
        return i_WeekSubject;
    }

    private int FindMonthSubjectCount() {
        int i_MonthSubject = 0;
        for (int i = 0; i < m_ClassList.size(); i++) {
            ClassType m_ClassType = m_ClassList.get(i);
            i_MonthSubject += DBTool.m_SubjectHelper.QuerySubjectMonth(m_ClassType.m_id);
        }
        return i_MonthSubject;
    }

    /**
     * Reads AppOpsManager's OP_POST_NOTIFICATION constant and calls its checkOpNoThrow method by
     * reflection with that op, the app uid and the package name. It returns true only when the
     * result equals MODE_ALLOWED; any reflective failure is logged and gives false, which callers
     * treat as notifications being off.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {

        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so Field.get ignores the Integer.class argument and returns the
            // constant, which is then unboxed to int.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Every return to this screen reruns the whole refresh starting from the children list. The
     * loading dialog shown here is dismissed by whichever handler receives a what 200 reply first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        progressUtil.show("载入中");
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", m_SelfID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getchildren", m_JsonObj.toString(), m_ChildrenHandler);
    }

    // 取得"知错"复习计划列表
    private void GetReviewPlan() {
        // Only userid is sent. The handler groups the returned papers by their childrenid, so
        // results are not limited to the selected child here.
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", m_SelfID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getreviewplan", m_JsonObj.toString(), m_ReviewPlanHandler);
    }

    // 取得所有的点评
    private void GetCommentList() {
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", m_SelfID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getcommentlist", m_JsonObj.toString(), m_CommentListHandler);
    }

    // 取得所有的试卷
    private void GetPaperList() {
        // Self id is sent as both sendid and userid. m_PaperHandler counts the result into total
        // and unread figures.
        JSONObject m_RootObj = new JSONObject();
        try {
            m_RootObj.put("sendid", m_SelfID);
            m_RootObj.put("userid", m_SelfID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // 取得试卷列表
        AppUtils.postJson("/interface/getpaperclientex", m_RootObj.toString(), m_PaperHandler);
    }

    // 取得一个错题集的题型、关键字、来源或知识点，作为筛选选项
    private void GetOptions(String path, final ArrayList<FilterOption> list, final String classId) {
        // Appends to a list shared by all classes. Responses for different classes can return in
        // any order, so entries are not grouped by class; each entry's classId identifies its
        // class. The list is not cleared here because m_ClassHandler clears it before firing the
        // per-class requests.
        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("classid", classId);
            m_JsonObj.put("userid", m_SelfID);
            m_JsonObj.put("sendid", m_ChildrenID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson(path, m_JsonObj.toString(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // A null body or a missing "data" array throws and is only logged, which
                    // leaves the list unchanged for that class.
                    JSONArray m_JsonArray = new JSONObject((String)msg.obj).getJSONArray("data");
                    for (int i = 0; i < m_JsonArray.length(); i++) {
                        FilterOption m_Option = new FilterOption();
                        m_Option.id = m_JsonArray.getJSONObject(i).getString("id");
                        m_Option.name = m_JsonArray.getJSONObject(i).getString("name");
                        m_Option.classId = classId;
                        list.add(m_Option);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity finishes only through the dialog's
        // confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("是否确认退出")
                    .setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(m_Receiver);
    }

    // 加载失败时重新请求对应的数据
    private void ShowError(int type) {
        // The type picks the step at which the request chain restarts: 0 classify, 1 label, 2
        // source, 3 knowledge. Each handler fires the next step itself, so type 1 reruns getlabel,
        // then getsource, then getknowledge. Any other type makes the retry button do nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int i_Type = type;
        builder.setTitle("加载信息失败");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject m_JsonObj = new JSONObject();
                try {
                    m_JsonObj.put("userid", m_SelfID);
                    m_JsonObj.put("sendid", m_ChildrenID);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (i_Type == 0)
                    AppUtils.postJson("/interface/getclassify", m_JsonObj.toString(), m_ClassHandler);
                else if (i_Type == 1)
                    AppUtils.postJson("/interface/getlabel", m_JsonObj.toString(), m_LabelHandler);
                else if (i_Type == 2)
                    AppUtils.postJson("/interface/getsource", m_JsonObj.toString(), m_SourceHandler);
                else if (i_Type == 3)
                    AppUtils.postJson("/interface/getknowledge", m_JsonObj.toString(), m_KnowledgeHandler);
            }
        });
        builder.show();
    }

    /**
     * Reacts only to the action registered in onCreate. The "update" and "error" extras default to
     * false when absent.
     */
    protected BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("cn.dalmevel.re")) {
                System.out.println("收到数据");
                // These locals drive the icon for this broadcast. The static MainView.b_Error is
                // written as well, so a later onCreate restores the same colour.
                Boolean b_Update = intent.getBooleanExtra("update", false);
                Boolean b_Error = intent.getBooleanExtra("error", false);
                MainView.b_Error = intent.getBooleanExtra("error", false);

                // When no update is running, the spin stops and the icon shows the error state.
                // While an update runs, the spin starts only if no animation is attached, so
                // repeated broadcasts do not restart it.
                if (!b_Update) {
                    m_ReButton.clearAnimation();
                    if (b_Error)
                        m_ReButton.setBackgroundResource(R.drawable.rered);
                    else
                        m_ReButton.setBackgroundResource(R.drawable.regreen);
                }
                else {
                    if (m_ReButton.getAnimation() == null) {
                        m_ReButton.setBackgroundResource(R.drawable.re);
                        m_ReButton.startAnimation(m_ReAnimation);
                    }
                }
            }
        }
    };

    // 取得所有的试卷数据
    protected Handler m_PaperHandler = new Handler(){
        // The loading dialog is dismissed before parsing, so it closes even when the body cannot
        // be parsed.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (m_JsonObject.getString("error").equals("false")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            int i_UnRead = 0;
                            int i_Read = 0;
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                // A paper counts as read only when "done" is "1", and any other
                                // value, including JSON null read back as the string "null",
                                // counts as unread. With done values "1", "0" and null, the screen
                                // shows 3 papers with 2 unread. A missing "done" key throws and
                                // leaves both fields unchanged.
                                String m_Done = m_JsonArray.getJSONObject(i).getString("done");
                                if (m_Done != null && m_Done.equals("1"))
                                    i_Read++;
                                else
                                    i_UnRead++;
                            }
                            m_AllPapersText.setText(""+m_JsonArray.length());
                            m_UnReadPapersText.setText(""+i_UnRead);

                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Counts a comment as unread only when "m_read" is exactly "0". For values "0", "1" and "0",
     * it shows 3 comments with 2 unread.
     */
    protected Handler m_CommentListHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String m_ResultString = (String)msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (m_JsonObject.getString("error").equals("false")) {
                            int i_Unread = 0;
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                String m_Read = m_JsonArray.getJSONObject(i).getString("m_read");
                                if (m_Read.equals("0"))
                                    i_Unread++;
                            }
                            m_AllCommentText.setText(""+m_JsonArray.length());
                            m_AllUnCommentText.setText(""+i_Unread);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Counts review-plan entries per child rather than per paper. The first paper seen for a child
     * adds one entry, plus a second entry if that paper's "done" is null, "null" or empty; later
     * papers for the same child add nothing. So papers A (child 1, done empty), B (child 1) and C
     * (child 2, done "1") give 3. Only the count is shown, and both lists are cleared afterwards.
     */
    protected Handler m_ReviewPlanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String m_ResultString = (String)msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (m_JsonObject.getString("error").equals("false")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            List<ReviewInfoData> m_List = new ArrayList<ReviewInfoData>();
                            List<Paper> m_PaperList = new ArrayList<Paper>();
                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_PaperJson = m_JsonArray.getJSONObject(i);
                                Paper m_Paper = new Paper();
                                m_Paper.m_Id = m_PaperJson.getString("id");
                                m_Paper.m_Name = m_PaperJson.getString("name");
                                m_Paper.m_ChildrenID = m_PaperJson.getString("childrenid");
                                m_Paper.m_Course = "学科:" + m_PaperJson.getString("course");
                                m_Paper.m_Date = AppUtils.formatDate(m_PaperJson.getString("createdAt"));
                                // getInt throws if "needdel" is missing or not numeric, which
                                // aborts the whole response and leaves the review text as it was.
                                m_Paper.m_Auto = "" + m_PaperJson.getInt("needdel");
                                m_Paper.m_Done = m_PaperJson.getString("done");
                                m_PaperList.add(m_Paper);

                                boolean b_Find = false;
                                for (int j = 0; j < m_List.size(); j++) {
                                    ReviewInfoData m_Tmp = m_List.get(j);
                                    if (m_Tmp.m_ChildrenID.equals(m_Paper.m_ChildrenID)) {
                                        b_Find = true;
                                        break;
                                    }
                                }
                                if (!b_Find) {
                                    String m_ChildrenName = "";

                                    // A child id not present in m_ChildList leaves the name empty
                                    // and does not skip the entry.
                                    for (int j = 0; j < m_ChildList.size(); j++) {
                                        ChildData m_Tmp = m_ChildList.get(j);
                                        if (m_Tmp.m_ID.equals(m_Paper.m_ChildrenID)) {
                                            m_ChildrenName = m_Tmp.m_Name;
                                            break;
                                        }
                                    }

                                    ReviewInfoData m_Tmp = new ReviewInfoData();
                                    m_Tmp.b_Web = true;
                                    m_Tmp.b_ShowImage = true;
                                    m_Tmp.b_Long = false;
                                    m_Tmp.m_ChildrenName = m_ChildrenName;
                                    m_Tmp.m_ChildrenID = m_Paper.m_ChildrenID;
                                    m_Tmp.m_PaperName = m_Paper.m_Name;
                                    m_Tmp.m_PaperID = m_Paper.m_Id;
                                    m_Tmp.m_Time = m_Paper.m_Date;
                                    m_List.add(m_Tmp);
                                    if (m_Paper.m_Done == null || m_Paper.m_Done.equals("null") || m_Paper.m_Done.equals("")) {
                                        ReviewInfoData m_Tmp1 = new ReviewInfoData();
                                        m_Tmp1.b_Web = false;
                                        m_Tmp1.b_ShowImage = false;
                                        m_Tmp1.b_Long = true;
                                        m_Tmp1.m_ChildrenName = m_ChildrenName;
                                        m_Tmp1.m_PaperName = m_Paper.m_Name;
                                        m_Tmp1.m_ChildrenID = m_Paper.m_ChildrenID;
                                        m_Tmp1.m_Time = m_Paper.m_Date;
                                        m_Tmp1.m_PaperID = m_Paper.m_Id;
                                        m_List.add(m_Tmp1);
                                    }
                                }
                            }
                            if (m_List.size() > 0)
                                m_ReviewText.setText("您有" + m_List.size() + "条\"知错\"复习计划");
                            else
                                m_ReviewText.setText("您暂无\"知错\"复习计划");

                            m_List.clear();
                            m_PaperList.clear();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Unlike the other endpoints, this response is a bare JSON array of children, not an object
     * with "error" and "data". A null body or a parse failure shows a toast and logs out, so any
     * malformed children response ends the session.
     */
    protected Handler m_ChildrenHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONArray m_JSONArray = new JSONArray(m_ResultString);
                        if (m_JSONArray != null) {
                            m_ChildList.clear();
                            b_Find = false;

                            for (int i = 0; i < m_JSONArray.length(); i++) {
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
                                // Only a child whose id equals the saved id counts as selected,
                                // and its head image is loaded into the header. An empty saved id
                                // never matches a non-empty child id, so the first child is chosen
                                // below.
                                if (m_ChildData.m_ID.equals(m_ChildrenID)) {
                                    b_Find = true;
                                    m_ChildrenID = m_ChildData.m_ID;
                                    ImageLoader.getInstance().displayImage("http://www.learnapp.example/childimages/"+m_ChildData.m_HeadImagePath, m_ChildHeadImage);
                                }
                                m_ChildList.add(m_ChildData);
                            }

                            if (!b_Find) {
                                if (m_ChildList.size() > 0) {
                                    ChildData m_ChildData = m_ChildList.get(0);
                                    m_ChildrenID = m_ChildData.m_ID;
                                    ImageLoader.getInstance().displayImage("http://www.learnapp.example/childimages/"+m_ChildData.m_HeadImagePath, m_ChildHeadImage);
                                }
                            }
                            // With no children, a full-size, non-cancelable dialog holding the
                            // add-child view is shown. It is built once and shown again on later
                            // refreshes, and it can only be left through its add button, which
                            // hides it in onClick.
                            if (m_ChildList.size() == 0) {
                                if (dialog == null) {
                                    dialog = new Dialog(MainView.this);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    dialog.addContentView(m_View, params);
                                }
                                else
                                    dialog.show();
                            }
                            else {
                                // The three summary requests and the classify chain start
                                // together. Their responses arrive independently, so no handler
                                // may rely on another having run first.
                                GetReviewPlan();
                                GetCommentList();
                                GetPaperList();

                                JSONObject m_JsonObj = new JSONObject();
                                try {
                                    m_JsonObj.put("userid", m_SelfID);
                                    m_JsonObj.put("sendid", m_ChildrenID);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                AppUtils.postJson("/interface/getclassify", m_JsonObj.toString(), m_ClassHandler);
                            }
                        }
                        else {
                            progressUtil.dismiss();
                            AppUtils.showToast(MainView.this, "载入个人信息错误");
                            Logout();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        progressUtil.dismiss();
                        AppUtils.showToast(MainView.this, "载入个人信息错误");
                        Logout();
                    }
                }
                else {
                    progressUtil.dismiss();
                    AppUtils.showToast(MainView.this, "载入个人信息错误");
                    Logout();
                }
            }
        }
    };

    /**
     * Public and shared by all response handlers. It is initialised in onCreate, and onResume
     * needs it to exist.
     */
    public LoadingDialog progressUtil = null;

    /**
     * Rebuilds the class list and all four option lists. Each class fires four GetOptions
     * requests, so 3 classes send 12 requests. If any class has "sendnotice" set to 1, the
     * notification prompt follows. It then sets the child's name, starts the local counting thread
     * and finally requests labels, the next step of the chain.
     */
    private Handler m_ClassHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                try {
                    if (m_ResultString != null) {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (!m_JsonObject.getString("error").equals("true")) {
                            JSONArray m_JSONArray = m_JsonObject.getJSONArray("data");
                            m_ClassList.clear();
                            topicTypeOptions.clear();
                            keywordOptions.clear();
                            sourceOptions.clear();
                            knowledgeOptions.clear();
                            boolean b_NeedSend = false;
                            for (int i = 0; i < m_JSONArray.length(); i++) {
                                JSONObject m_ClassJson = m_JSONArray.getJSONObject(i);
                                ClassType m_ClassType = new ClassType();
                                m_ClassType.m_id = m_ClassJson.getString("id");
                                m_ClassType.m_Name = m_ClassJson.getString("title");
                                m_ClassType.m_ClassName = m_ClassJson.getString("course");
                                m_ClassType.m_ImageName = m_ClassJson.getString("image");
                                // "archive" may be absent, and optString defaults it to "0". Every
                                // other field uses a strict getter, so one missing key drops the
                                // rest of the class list and stops the chain.
                                m_ClassType.m_Archive = m_ClassJson.optString("archive", "0");
                                m_ClassType.m_Childrenid = m_ClassJson.getString("childrenid");
                                m_ClassType.m_SendNotice = "" + m_ClassJson.getInt("sendnotice");
                                if (m_ClassType.m_SendNotice.equals("1"))
                                    b_NeedSend = true;
                                m_ClassList.add(m_ClassType);
                                GetOptions("/if/gettopictype", topicTypeOptions, m_ClassType.m_id);
                                GetOptions("/if/getlabelex", keywordOptions, m_ClassType.m_id);
                                GetOptions("/if/gettopicsourceex", sourceOptions, m_ClassType.m_id);
                                GetOptions("/if/getknowledgeex", knowledgeOptions, m_ClassType.m_id);
                            }

                            // Both name views show the currently selected child's name. If no
                            // child matches, they keep their previous text.
                            for (int i = 0; i < m_ChildList.size(); i++) {
                                ChildData m_ChildData = m_ChildList.get(i);
                                if (m_ChildData.m_ID.equals(m_ChildrenID)) {
                                    m_FirstChildrenName.setText(m_ChildData.m_Name);
                                    m_SecChildrenName.setText(m_ChildData.m_Name);
                                }
                            }
                            // The subject counts come from the local database, so they are
                            // computed off the main thread and posted back through each view.
                            LoadSubjectThread m_Thread = new LoadSubjectThread();
                            m_Thread.start();
                            if (true == b_NeedSend) {
                                try {

                                    if (!isNotificationEnabled(MainView.this)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
                                        builder.setCancelable(false);
                                        builder.setTitle("您已启用了知错学习方法,请在设置里开启允许消息推送").setPositiveButton("确认",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                catch (NoClassDefFoundError e) {
                                    e.printStackTrace();
                                }
                            }
                            JSONObject m_JsonObj = new JSONObject();
                            try {
                                m_JsonObj.put("userid", m_SelfID);
                                m_JsonObj.put("sendid", m_ChildrenID);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The chain goes on only after the class list is ready, so labels are
                            // always requested for the same child as the classes.
                            AppUtils.postJson("/interface/getlabel", m_JsonObj.toString(), m_LabelHandler);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Replaces the label list with the server's id and name pairs, then requests sources. A parse
     * failure stops the chain here and keeps the old labels.
     */
    private Handler m_LabelHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                try {
                    if (m_ResultString != null) {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (!m_JsonObject.getString("error").equals("true")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            m_LabelList.clear();

                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_LabelJson = m_JsonArray.getJSONObject(i);
                                LabelData m_LabelData = new LabelData();
                                m_LabelData.m_Id = m_LabelJson.getString("id");
                                m_LabelData.m_Name =m_LabelJson.getString("name");
                                m_LabelList.add(m_LabelData);
                            }
                            JSONObject m_JsonObj = new JSONObject();
                            try {
                                m_JsonObj.put("userid", m_SelfID);
                                m_JsonObj.put("sendid", m_ChildrenID);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AppUtils.postJson("/interface/getsource", m_JsonObj.toString(), m_SourceHandler);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Three fixed sources with empty ids always come first, followed by the server's entries, so 2
     * server entries give 5 items. An entry's empty id marks it as one of the built-in sources.
     */
    private Handler m_SourceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                try {
                    if (m_ResultString != null) {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (!m_JsonObject.getString("error").equals("true")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            m_SourceList.clear();
                            LabelData m_LabelData = new LabelData();
                            m_LabelData.m_Id = "";
                            m_LabelData.m_Name = "考试";
                            m_SourceList.add(m_LabelData);

                            LabelData m_LabelData1 = new LabelData();
                            m_LabelData1.m_Id = "";
                            m_LabelData1.m_Name = "作业";
                            m_SourceList.add(m_LabelData1);

                            LabelData m_LabelData2 = new LabelData();
                            m_LabelData2.m_Id = "";
                            m_LabelData2.m_Name = "课外作业";
                            m_SourceList.add(m_LabelData2);

                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_LabelJson = m_JsonArray.getJSONObject(i);
                                LabelData m_LabelData3 = new LabelData();
                                m_LabelData3.m_Id = m_LabelJson.getString("id");
                                m_LabelData3.m_Name =m_LabelJson.getString("name");
                                m_SourceList.add(m_LabelData3);
                            }
                            JSONObject m_JsonObj = new JSONObject();
                            try {
                                m_JsonObj.put("userid", m_SelfID);
                                m_JsonObj.put("sendid", m_ChildrenID);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AppUtils.postJson("/interface/getknowledge", m_JsonObj.toString(), m_KnowledgeHandler);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The last step of the chain, so no further request is sent. On failure the previous knowledge
     * list is kept.
     */
    private Handler m_KnowledgeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String)msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (!m_JsonObject.getString("error").equals("true")) {
                            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
                            m_KnowledgeList.clear();

                            for (int i = 0; i < m_JsonArray.length(); i++) {
                                JSONObject m_LabelJson = m_JsonArray.getJSONObject(i);
                                LabelData m_LabelData = new LabelData();
                                m_LabelData.m_Id = m_LabelJson.getString("id");
                                m_LabelData.m_Name =m_LabelJson.getString("name");
                                m_KnowledgeList.add(m_LabelData);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Each count is computed on this thread and handed to its TextView with View.post, which runs
     * the update on the main thread. The class count is read only when its Runnable runs, so it
     * reflects m_ClassList at that moment.
     */
    private class LoadSubjectThread extends Thread {
        @Override
        public void run() {
            try {
                final int i_AllSubject = FindAllSubjectCount();
                m_AllSubjectText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_AllSubjectText.setText(""+i_AllSubject);
                    }
                });
                final int i_TodaySubject = FindTodaySubjectCount();
                m_TodaySubjectText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_TodaySubjectText.setText(""+i_TodaySubject);
                    }
                });
                final int i_WeekSubject = FindWeekSubjectCount();
                m_WeekSubjectText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_WeekSubjectText.setText(""+i_WeekSubject);
                    }
                });
                final int i_MonthSubject = FindMonthSubjectCount();
                m_MonthSubjectText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_MonthSubjectText.setText(""+i_MonthSubject);
                    }
                });
                m_AllClassesText.post(new Runnable() {
                    @Override
                    public void run() {
                        m_AllClassesText.setText(""+m_ClassList.size());
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a fixed set of resource names to drawable ids. Any other name, including an unknown
     * course code passed through courseIcon, gives nclass1.
     */
    public static int GetRid(String name){
        int i_Result = R.drawable.nclass1;
        if (name.equals("nclass1"))
            i_Result = R.drawable.nclass1;
        else if (name.equals("nclass2"))
            i_Result = R.drawable.nclass2;
        else if (name.equals("nclass3"))
            i_Result = R.drawable.nclass3;
        else if (name.equals("nclass4"))
            i_Result = R.drawable.nclass4;
        else if (name.equals("nclass5"))
            i_Result = R.drawable.nclass5;
        else if (name.equals("nclass6"))
            i_Result = R.drawable.nclass6;
        else if (name.equals("nclass7"))
            i_Result = R.drawable.nclass7;
        else if (name.equals("nclass8"))
            i_Result = R.drawable.nclass8;
        else if (name.equals("nclass9"))
            i_Result = R.drawable.nclass9;
        else if (name.equals("nclass10"))
            i_Result = R.drawable.nclass10;
        else if (name.equals("nadd5"))
            i_Result = R.drawable.nadd5;
        return i_Result;
    }

    /**
     * Clears only the saved user id and number; the saved child id and channel stay. commit writes
     * synchronously before the login screen opens, and finish removes this screen, so back does
     * not return to it.
     */
    public void Logout() {
        SharedPreferences sp = getSharedPreferences("dalmevel", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dalmevel_id", "");
        editor.putString("dalmevel_number", "");
        editor.commit();
        Intent intent = new Intent(MainView.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // While the side menu is open, any click only closes it, so a section cannot be opened
        // from behind the menu.
        if (m_Menu.GetOpenState())
            m_Menu.toggle();
        else {
            if (v == m_SetButton) {
                Intent intent = new Intent(this, Setting.class);
                startActivity(intent);
            } else if (v == m_ChildrenRel) {
                Intent intent = new Intent(this, ChildActivity.class);
                startActivity(intent);
            } else if (v == m_ClassLay) {
                Intent intent = new Intent(this, SetActivity.class);
                startActivity(intent);
            } else if (v == m_InfoRel) {
                Intent intent = new Intent(this, ReviewListActivity.class);
                startActivity(intent);
            } else if (v == m_TeacherLay) {
                Intent intent = new Intent(this, CommentListActivity.class);
                startActivity(intent);
            } else if (v == m_PaperLay) {
                Intent intent = new Intent(this, PaperListActivity.class);
                startActivity(intent);
            } else if (v == m_ReButton) {
                // The refresh button does not start a sync; it only opens the side menu.
                m_Menu.toggle();
            } else if (v == m_AddButton) {
                // With no classes yet, the add button leads to creating a class first, because a
                // question needs a class to go into.
                if (m_ClassList.size() > 0) {
                    Intent intent = new Intent(this, AddTopicActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, AddClassActivity.class);
                    startActivity(intent);
                }
            } else if (v == m_AddChildButton) {
                // hide keeps the dialog and its view for reuse. If the user returns with still no
                // children, the children handler shows the same dialog again.
                dialog.hide();
                Intent intent = new Intent(this, AddChildrenActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * A blocking GET with 7-second connect and read timeouts. It returns the body only for HTTP
     * 200, and null for any other status or an IOException. It must run off the main thread, which
     * is why TimerThread calls it.
     */
    public static String GetData(String strUrlPath) {
        String strResult = null;
        try {
            URL url = new URL(strUrlPath);
            // 创建HttpURLConnection对象
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置连接超时时间
            urlConnection.setConnectTimeout(7000);
            // 设置读取数据超时时间
            urlConnection.setReadTimeout(7000);
            // 设置请求方法
            urlConnection.setRequestMethod("GET");
            // 设置是否缓存
            urlConnection.setUseCaches(false);
            // 得到响应码
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 获得服务器的响应结果和状态码
                InputStream inStream = urlConnection.getInputStream();
                strResult = dealResponseResult(inStream);
                inStream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return strResult;
    }

    /**
     * Reads in 500 KB chunks into memory. A read error stops the loop but keeps the bytes already
     * read, and the bytes are decoded with the platform default charset.
     */
    public static String dealResponseResult(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[500 * 1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        String resultData = new String(byteArrayOutputStream.toByteArray());
        return resultData;
    }

    protected Handler m_uploader = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Shows a non-cancelable upgrade prompt. Its confirm button starts the download thread
            // before it assigns progressDialog, which is safe because downloadHandler's messages
            // wait on the main looper until this click callback returns.
            if (200 == msg.what){
                String versionname = (String) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
                builder.setTitle("升级提示");
                builder.setCancelable(false);
                builder.setMessage("有新版本："+versionname+"需要强制升级\n如果不升级将无法继续使用\n");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread(downloadRunnable).start();
                        progressDialog = new ProgressDialog(MainView.this);
                        progressDialog.setTitle("正在下载升级文件");
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Mirrors UpdateService's static counters once a second until the activity is destroyed. Both
     * values are read on the main thread when each posted Runnable runs.
     */
    public class UpdateUiThread implements Runnable {
        @Override
        public void run() {
            while (!isDestroyed()) {
                try {
                    m_UploadText.post(new Runnable() {
                        @Override
                        public void run() {
                            m_UploadText.setText("" + UpdateService.g_UploadCount);
                        }
                    });
                    m_DownloadText.post(new Runnable() {
                        @Override
                        public void run() {
                            m_DownloadText.setText(""+UpdateService.g_DownloadCount);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Downloads the update descriptor and compares "vnum" with the installed versionName, both
     * parsed as floats. For example, "2.3" against "2.1" triggers the prompt. A versionName such
     * as "2.1.5" fails to parse, so the exception is logged and no prompt appears. "vcode" is kept
     * for the digest check after download.
     */
    public class TimerThread implements Runnable {
        @Override
        public void run() {
            try {
                String m_UrlString = AppUtils.host + "/update/update2.json";
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                String m_NowCode = pi.versionName;
                String s_Result = GetData(m_UrlString);
                if (s_Result != null){
                    JSONObject m_Verson = new JSONObject(s_Result);
                    m_CodeString = m_Verson.getString("vnum");
                    float f_Code = Float.parseFloat(m_CodeString);
                    m_UpdateMD5 = m_Verson.getString("vcode");
                    float f_NowCode = Float.parseFloat(m_NowCode);
                    if (f_Code > f_NowCode) {
                        Message msg = new Message();
                        msg.obj = m_CodeString;
                        msg.what = 200;
                        m_uploader.sendMessage(msg);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared between the download thread and downloadHandler. i_ApkSize is the declared content
     * length used for the percentage, and apkPath is set only after a complete download.
     */
    private ProgressDialog progressDialog = null;
    int i_ApkSize = 0;
    private String apkPath = "";
    private String m_UpdateMD5 = "";
    private String m_DownLoadMD5 = "";
    private String m_CodeString = "";

    // 下载apk
    private Runnable downloadRunnable = new Runnable(){
        // Reports progress through downloadHandler using arg1 codes: 301 start, 302 progress with
        // the byte count in arg2, 303 complete, 307 unusable length. Exceptions send 304 or 305 in
        // what and leave arg1 at 0, so they reach the handler's default branch.
        @Override
        public void run() {
            try {
                URL url = new URL(AppUtils.host + "/update/dalmevel2.apk");
                URLConnection conn = url.openConnection();
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                int fileSize = conn.getContentLength();
                // getContentLength returns -1 when the length is unknown, so both a missing and a
                // trivial length are treated as a failed download.
                if (fileSize <= 1 || inputStream == null) {
                    Message msg = new Message();
                    msg.arg1 = 307;
                    downloadHandler.sendMessage(msg);
                    return;
                }
                String downloadPath = Environment.getExternalStorageDirectory().getPath() + "/dalmevel/upload/";
                File downloadPathDir = new File(downloadPath);
                // Creates the download folder if needed and deletes any old copy, so the new file
                // is written from empty.
                if (!downloadPathDir.exists() || !downloadPathDir.isDirectory())
                    downloadPathDir.mkdirs();
                File apkFile = new File(downloadPath+"zhi.apk");
                if (apkFile.exists() && apkFile.isFile())
                    apkFile.delete();
                i_ApkSize = fileSize;
                Message msg = new Message();
                msg.arg1 = 301;
                msg.arg2 = 0;
                downloadHandler.sendMessage(msg);
                int position = 0;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(downloadPath+"zhi.apk");
                    int read = 0;
                    byte[] buffer = new byte[1024*10];
                    // Each chunk of up to 10 KB is flushed and reported, so a 2 MB file produces
                    // about 200 progress messages.
                    while ((read = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                        fos.flush();
                        position += read;
                        msg = new Message();
                        msg.arg1 = 302;
                        msg.arg2 = position;
                        downloadHandler.sendMessage(msg);
                    }
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    inputStream.close();
                }
                // Completion needs the byte count to equal the declared length. A short read sends
                // no 303, so nothing is verified or installed.
                if (position == fileSize) {
                    apkPath =  downloadPath + "zhi.apk";
                    try {
                        // A digest failure, including running out of memory on a large file,
                        // leaves the digest empty.
                        m_DownLoadMD5 = MD5Util.getFileMD5String(new File(apkPath));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        m_DownLoadMD5 = "";
                    }
                    catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        m_DownLoadMD5 = "";
                    }
                    i_ApkSize = fileSize;
                    msg = new Message();
                    msg.arg1 = 303;
                    downloadHandler.sendMessage(msg);
                }
            }
            catch (MalformedURLException e) {
                AppUtils.logException(e);
                Message msg = new Message();
                msg.what = 304;
                downloadHandler.sendMessage(msg);
            } catch (IOException e) {
                AppUtils.logException(e);
                Message msg = new Message();
                msg.what = 305;
                downloadHandler.sendMessage(msg);
            } catch (Exception e) {
                AppUtils.logException(e);
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 305;
                downloadHandler.sendMessage(msg);
            }
        }
    };

    private Handler downloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Switches on arg1, not what, so the 304 and 305 failures, whose arg1 is 0, and code
            // 307 all reach the default error toast.
            switch (msg.arg1) {
                case 301:
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgress(0);
                    break;
                case 302:
                    // Percentage of the declared size: 512000 of 2048000 bytes gives 100 × 0.25 =
                    // 25.
                    progressDialog.setProgress((int)(100*(Double.valueOf(msg.arg2)/ Double.valueOf(i_ApkSize))));
                    break;
                case 303:
                    progressDialog.dismiss();
                    System.out.println(m_DownLoadMD5+"|||"+m_UpdateMD5);
                    // A non-empty digest that differs from "vcode" rejects the file. An empty
                    // digest skips this comparison, leaving the signer check to decide. Only a
                    // file that passes both checks is opened with the package installer.
                    if (!m_DownLoadMD5.equals("") && !m_DownLoadMD5.equals(m_UpdateMD5)) {
                        showToast("安装包不完整，请重新下载");
                        progressDialog.dismiss();
                    }
                    else if (!hasSameSigner(apkPath)) {
                        showToast("安装包不完整，请重新下载");
                        progressDialog.dismiss();
                    }
                    else {
                        File file = new File(apkPath);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                    break;
                default:
                    showToast("下载地址出错，无法下载文件");
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // 安装包必须与当前应用同名且使用相同签名
    private boolean hasSameSigner(String path) {
        // Accepts the file only if it parses, names this app's package and has a non-empty signer
        // list equal element by element to the installed app's. Any exception counts as a
        // mismatch.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || self == null || archive.signatures == null || self.signatures == null
                    || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName))
                return false;
            return Arrays.equals(archive.signatures, self.signatures);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves a string resource id against this activity's resources.
     */
    protected String getResuceString(int strId) {
        return getResources().getString(strId);
    }

    private void checkPermission()
    {
        // Runtime permissions exist only from API 23. If any of the four is missing, all four are
        // requested at once under request code 300; older versions only log.
        if(Build.VERSION.SDK_INT >= 23){
            int REQUEST_CODE_WRITE_SETTINGS = 300;

            int write = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int camera = checkSelfPermission(Manifest.permission.CAMERA);

            if(write != PackageManager.PERMISSION_GRANTED || read != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED || mic != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};

                requestPermissions(permissions,REQUEST_CODE_WRITE_SETTINGS);
            }
        }else{
            Log.i("MainView","------------- Build.VERSION.SDK_INT < 23 ------------");
        }
    }

    void showError(Throwable ex)
    {
        // Writes the throwable's stack trace and then each nested cause's trace, in order, into
        // one string buffer.
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null)
        {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = info.toString();
    }
}
