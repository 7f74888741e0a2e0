/*
 * Covers the settings screen and the screens reached from it (overview, account, about, help,
 * statistics), plus registration, password reset and the logout-then-login restart. setUp creates
 * a user with a random phone number and a child, puts them into MainView's statics, and opens the
 * local store. The question helper writes Subject rows straight into the local database through
 * DBTool, so overview and statistics counts come from local data, while switches, registration and
 * reset are checked against backend rows. Tests that point AppUtils.host at an unreachable port
 * restore it in a finally block.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Subject;
import cn.dalmevel.client.tool.MD5Util;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Backend backend;
    private String uid;
    private String childId;
    private String phone;

    @Before
    public void setUp() {
        backend = TestHost.backend();
        // Math.random()*1e8 lies in [0, 1e8), so the cast gives 0 to 99999999, and %08d pads it to
        // eight digits. For example 42 gives "13600000042", always eleven characters.
        phone = String.format("136%08d", (int) (Math.random() * 1e8));
        uid = (String) backend.insert("users", Backend.map("phone", phone)).get("id");
        childId = (String) backend.insert("children", Backend.map("userid", uid, "nickname", "小红")).get("id");
        MainView.m_SelfID = uid;
        MainView.m_ChildrenID = childId;
        MainView.m_SelfNumber = phone;
        TestHost.localStore();
    }

    /**
     * Returns the class name of the next activity the given one started, and consumes that start.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A local question of the class, entered at the time given. */
    private static Subject question(String classId, String createdAt) {
        Subject s = new Subject();
        s.sid = java.util.UUID.randomUUID().toString();
        s.classifyid = classId;
        s.createdat = createdAt;
        s.updatedat = createdAt;
        s.serviceid = "";
        DBTool.m_SubjectHelper.AddSubject(s);
        return s;
    }

    /**
     * The account line is "账号  " with two spaces before the number. The wifi switch writes
     * dalmevel_wifi to prefs at once, whereas the push switch only updates users.sendpaper after
     * the request settles.
     */
    @Test
    public void settingsSaveWifiAndPushAndOpenEachRow() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals("账号  " + phone, ((TextView) setting.findViewById(R.id.zhanghao)).getText().toString());
        ((Switch) setting.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(TestHost.prefs().getBoolean("dalmevel_wifi", false));

        Switch push = setting.findViewById(R.id.switch2);
        push.setChecked(true);
        TestHost.settle();
        assertEquals("1", Backend.str(backend.first("users", "id", uid), "sendpaper"));
        assertTrue(push.isChecked());

        // The two arrays pair each row with the screen it opens by index, so they must stay the
        // same length and in the same order.
        int[] rows = {R.id.userid, R.id.childset, R.id.typeset, R.id.keywordset, R.id.knowledgeset, R.id.sourceset, R.id.about};
        Class<?>[] screens = {AccountsActivity.class, ChildActivity.class, ClassActivity.class, KeywordActivity.class,
                KnowledgeActivity.class, SourceActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(setting));
        }
    }

    /**
     * With an unknown user id the update fails and the switch turns itself back off. Only one
     * updateuser request for that id is recorded, so turning the switch back does not send the
     * update again.
     */
    @Test
    public void failedPushUpdateFlipsTheSwitchBackOnce() {
        MainView.m_SelfID = "nobody";
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        Switch push = setting.findViewById(R.id.switch2);
        push.setChecked(true);
        TestHost.settle();
        assertFalse(push.isChecked());
        assertEquals(1, backend.received.get("/interface/updateuser").stream()
                .filter(r -> "nobody".equals(r.get("userid"))).count());
    }

    /**
     * Three questions entered today should make the share title say 3. The private api field is
     * swapped by reflection for a proxy of IWXAPI that records every sendReq argument, returns
     * true from boolean methods and null from all others.
     */
    @Test
    public void shareBuildsTheMomentsRequestWithTodaysCount() throws Exception {
        question("c1", AppUtils.getCurrentTime());
        question("c1", AppUtils.getCurrentTime());
        question("c1", AppUtils.getCurrentTime());
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        List<BaseReq> sent = new ArrayList<>();
        Field api = Setting.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(setting, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq"))
                        sent.add((BaseReq) args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        // Pressing the right button sends one Timeline-scene request whose title holds today's
        // count, and the request passes its own checkArgs.
        setting.findViewById(R.id.rightbutton).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.title.contains("今天录入了3道错题"));
        assertTrue(req.checkArgs());
    }

    /**
     * The class whose questions are newer, 数学 from 2024, is on the first button and 语文 on the
     * second, and the third button is blank. Four questions in two classes give the totals 4 and
     * 2. The one question given a right time through UpdateSubjectRighttime is the only one
     * counted in allreview.
     */
    @Test
    public void overviewShowsRecentClassesAndCounts() {
        Map<String, Object> old = backend.insert("classify", Backend.map("userid", uid, "childrenid", childId,
                "title", "语文", "course", "语文", "image", "nclass2", "sendnotice", 0L));
        Map<String, Object> recent = backend.insert("classify", Backend.map("userid", uid, "childrenid", childId,
                "title", "数学", "course", "数学", "image", "nclass1", "sendnotice", 0L));
        question((String) old.get("id"), "2020-01-01 08:00:00");
        question((String) recent.get("id"), "2024-05-01 08:00:00");
        question((String) recent.get("id"), "2024-05-02 08:00:00");
        DBTool.m_SubjectHelper.UpdateSubjectRighttime(question((String) old.get("id"), "2019-01-01 08:00:00").sid, "4");

        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        TestHost.settle();
        assertEquals("数学", ((Button) set.findViewById(R.id.classbutton1)).getText().toString());
        assertEquals("语文", ((Button) set.findViewById(R.id.classbutton2)).getText().toString());
        assertEquals("", ((Button) set.findViewById(R.id.classbutton3)).getText().toString());
        assertEquals("4", ((TextView) set.findViewById(R.id.allsubjects)).getText().toString());
        assertEquals("2", ((TextView) set.findViewById(R.id.allclass)).getText().toString());
        assertEquals("1", ((TextView) set.findViewById(R.id.allreview)).getText().toString());

        // A filled class button opens ListActivity with that class's id and title. The blank third
        // button opens AddClassActivity instead, and the fourth opens the class manager.
        set.findViewById(R.id.classbutton1).performClick();
        Intent open = shadowOf(set).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(recent.get("id"), open.getStringExtra("sid"));
        assertEquals("数学", open.getStringExtra("name"));
        set.findViewById(R.id.classbutton3).performClick();
        assertEquals(AddClassActivity.class.getName(), started(set));
        set.findViewById(R.id.classbutton4).performClick();
        assertEquals(ClassActivity.class.getName(), started(set));
        set.findViewById(R.id.addtopic).performClick();
        assertEquals(AddTopicActivity.class.getName(), started(set));
    }

    /**
     * With the host unreachable, the overview reports 加载信息失败 as an alert title, not a toast.
     */
    @Test
    public void overviewLoadFailureOffersRetry() {
        String host = AppUtils.host;
        AppUtils.host = "http://127.0.0.1:1";
        try {
            Robolectric.buildActivity(SetActivity.class).setup();
            TestHost.settle();
            assertEquals("加载信息失败", TestHost.alertTitle());
        }
        finally {
            AppUtils.host = host;
        }
    }

    /**
     * dalmevel_id is put in prefs first, because logging out is checked by that key becoming ""
     * afterwards.
     */
    @Test
    public void accountShowsTheNumberAndLogsOut() {
        TestHost.prefs().edit()
                .putString("dalmevel_id", uid).commit();
        AccountsActivity account = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        assertEquals("账号  " + phone, ((TextView) account.findViewById(R.id.zhanghao)).getText().toString());
        account.findViewById(R.id.exitbutton).performClick();
        assertEquals("", TestHost.prefs().getString("dalmevel_id", null));
        assertEquals(MainActivity.class.getName(), started(account));
        assertTrue(account.isFinishing());
    }

    /**
     * The MainActivity opened by logout finishes at once and restarts itself with both NEW_TASK
     * and CLEAR_TASK. The mask checks those two bits and ignores any others.
     */
    @Test
    public void logoutLeavesOnlyTheLoginScreenAndLoginOpensHomeForTheNewAccount() {
        TestHost.prefs().edit().putString("dalmevel_id", uid).commit();
        AccountsActivity account = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        account.findViewById(R.id.exitbutton).performClick();
        MainActivity logout = Robolectric.buildActivity(MainActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        assertTrue(logout.isFinishing());
        Intent restart = shadowOf(logout).getNextStartedActivity();
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clear, restart.getFlags() & clear);

        // Started from that restart intent, MainActivity asks for login through LoginSmsActivity,
        // and cancelling that login finishes it.
        MainActivity start = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Intent login = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(LoginSmsActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(start).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());

        start = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        login = shadowOf(start).getNextStartedActivityForResult().intent;
        // The new account's id goes into prefs before the OK result, and MainView started
        // afterwards takes its m_SelfID from there.
        String other = (String) backend.insert("users", Backend.map("phone", "13700000001")).get("id");
        TestHost.prefs().edit().putString("dalmevel_id", other).commit();
        shadowOf(start).receiveResult(login, Activity.RESULT_OK, new Intent());
        Robolectric.buildActivity(MainView.class, shadowOf(start).getNextStartedActivity()).setup();
        assertEquals(other, MainView.m_SelfID);
        TestHost.settle();
    }

    @Test
    public void aboutShowsTextAndVersion() {
        // The version text is expected to be "1.0".
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.updatecontent), ((TextView) about.findViewById(R.id.updatetext)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.abouttext)).getText().toString());
    }

    @Test
    public void helpLoadsThePageAndBackCloses() {
        // The help screen loads a fixed help page URL, and its back button finishes it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
        WebView web = help.findViewById(R.id.webView);
        assertEquals("http://www.app.example/help/help.html", shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.backbutton).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Of the two 数学 questions only one is dated today, so the totals read 2 overall and 1 today,
     * and the single per-class line shows 2.
     */
    @Test
    public void statisticsCountsLocalQuestionsPerClass() {
        Map<String, Object> math = backend.insert("classify", Backend.map("userid", uid, "childrenid", childId,
                "title", "数学", "course", "数学", "image", "nclass1", "sendnotice", 0L));
        question((String) math.get("id"), AppUtils.getCurrentTime());
        question((String) math.get("id"), "2020-01-01 08:00:00");

        StatActivity stat = Robolectric.buildActivity(StatActivity.class, new Intent()).setup().get();
        TestHost.settle();
        assertEquals("2", ((TextView) stat.findViewById(R.id.alltitlelabel)).getText().toString());
        assertEquals("1", ((TextView) stat.findViewById(R.id.todaylabel)).getText().toString());
        LinearLayout lines = stat.findViewById(R.id.linelay);
        assertEquals(1, lines.getChildCount());
        assertEquals("数学", ((TextView) lines.getChildAt(0).findViewById(R.id.typename)).getText().toString());
        assertEquals("2", ((TextView) lines.getChildAt(0).findViewById(R.id.typecount)).getText().toString());
    }

    /**
     * After the code is requested the button shows a countdown number below 60. The test reads the
     * code the backend stored in its smscode table, as a user would read it from the text message.
     */
    @Test
    public void registerBySmsCode() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.useredit, "13900000002");
        Button codeButton = reg.findViewById(R.id.usercodebutton);
        codeButton.performClick();
        TestHost.until(() -> codeButton.getText().toString().matches("\\d+"));
        assertTrue(Integer.parseInt(codeButton.getText().toString()) < 60);
        String code = (String) backend.first("smscode", "phone", "13900000002").get("code");

        type(reg, R.id.usercodeedit, code);
        type(reg, R.id.userpasswordedit, "secret");
        // Mismatched passwords are rejected on the device with a toast.
        type(reg, R.id.userpasswordagainedit, "other");
        reg.findViewById(R.id.loginbutton).performClick();
        assertEquals("两次输入密码不相同", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.userpasswordagainedit, "secret");
        reg.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();
        assertEquals("注册成功", TestHost.alertTitle());
        // The backend stores the MD5 of the password, not the password itself.
        assertEquals(MD5Util.getMD5String("secret"), backend.first("users", "phone", "13900000002").get("password"));
        TestHost.confirm();
        assertTrue(reg.isFinishing());
    }

    /**
     * With a wrong code the screen shows the server's own message as a toast, and no user row is
     * created.
     */
    @Test
    public void registerWithAWrongCodeShowsTheServersText() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.useredit, "13900000003");
        type(reg, R.id.usercodeedit, "000000");
        type(reg, R.id.userpasswordedit, "secret");
        type(reg, R.id.userpasswordagainedit, "secret");
        reg.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, backend.first("users", "phone", "13900000003"));
    }

    /**
     * The reset writes the MD5 of the new password over the old stored hash for the same user id.
     */
    @Test
    public void resetPasswordBySmsCode() {
        backend.first("users", "id", uid).put("password", MD5Util.getMD5String("old"));
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        type(forget, R.id.useredit, phone);
        forget.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        String code = (String) backend.first("smscode", "phone", phone).get("code");
        type(forget, R.id.usercodeedit, code);
        type(forget, R.id.userpasswordedit, "newer");
        type(forget, R.id.userpasswordagainedit, "newer");
        forget.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();
        assertEquals("密码重置", TestHost.alertTitle());
        assertEquals(MD5Util.getMD5String("newer"), backend.first("users", "id", uid).get("password"));
    }
}
