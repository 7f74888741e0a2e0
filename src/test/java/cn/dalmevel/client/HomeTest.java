/*
 * Robolectric tests of sign-in and the home screen, run against the in-process Backend that
 * TestHost supplies. Each test builds activities with Robolectric and drives them by clicking
 * views, sending broadcasts or key events. It then checks toasts, started intents and Backend
 * rows. Sign-in state travels through the SharedPreferences from TestHost.prefs(). Tests that
 * change shared state (AppUtils.host, the update row) put it back in finally blocks, so later
 * tests see the defaults.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.backend.HomeApi;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Fetched again before each test; tests seed rows in it and read back what the app wrote.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = TestHost.backend();
    }

    /**
     * Marks a user as signed in for screens built afterwards. commit() writes synchronously,
     * unlike apply(), so the values are already stored when the next activity is created.
     */
    private static void login(String userId) {
        TestHost.prefs().edit()
                .putString("dalmevel_id", userId).putString("dalmevel_number", "13800000000").commit();
    }

    @Test
    public void startLogsInBySmsCodeAndOpensHome() {
        // setup() runs create, start and resume. With no stored id, the start screen has therefore
        // already asked for the SMS login screen for a result when get() returns.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(LoginSmsActivity.class.getName(), loginIntent.getComponent().getClassName());

        // Building the login activity from the captured intent gives it the component and extras
        // that MainActivity sent.
        LoginSmsActivity login = Robolectric.buildActivity(LoginSmsActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.loginbutton).performClick();
        // Clicking login with no phone typed must stop at the empty-phone check.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.useredit)).setText("13912345678");
        ((EditText) login.findViewById(R.id.valcodeedit)).setText(TestHost.captcha(backend, login.sendId));
        // The captcha answer for the current sendId is read from the backend, so the code request
        // passes the picture check. settle() lets the request and its callback finish before the
        // toast is read.
        login.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The SMS code never appears in the UI, so it is read from the smscode row the backend
        // stored for this phone.
        String code = (String) backend.first("smscode", "phone", "13912345678").get("code");

        ((EditText) login.findViewById(R.id.usercodeedit)).setText(code);
        login.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored id must equal the users row for this phone, which ties the login to that
        // backend user.
        String userId = TestHost.prefs().getString("dalmevel_id", "");
        assertEquals(backend.first("users", "phone", "13912345678").get("id"), userId);

        // Delivering RESULT_OK to the start screen plays the return from login; the start screen
        // must then open MainView.
        shadowOf(start).receiveResult(loginIntent, Activity.RESULT_OK, new Intent());
        assertEquals(MainView.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongSmsCodeDoesNotLogIn() {
        // A code exists for this phone, so the failure below comes from the mismatched code
        // 222222, not from a missing row.
        backend.insert("smscode", Backend.map("phone", "13700000000", "code", "111111"));
        LoginSmsActivity login = Robolectric.buildActivity(LoginSmsActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.useredit)).setText("13700000000");
        ((EditText) login.findViewById(R.id.usercodeedit)).setText("222222");
        login.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCaptchaDigitsSendNoCodeAndLoadANewPicture() {
        LoginSmsActivity login = Robolectric.buildActivity(LoginSmsActivity.class).setup().get();
        // sendId names the captcha picture on screen; it is kept to prove that a wrong answer
        // replaces it.
        String first = login.sendId;
        ImageView picture = login.findViewById(R.id.valcodeimg);
        // Waits for the first picture to load before the wrong answer triggers a reload.
        TestHost.until(() -> picture.getDrawable() != null);
        ((EditText) login.findViewById(R.id.useredit)).setText("13912340000");
        ((EditText) login.findViewById(R.id.valcodeedit)).setText(TestHost.captcha(backend, first) + "0");
        // Appending a digit makes the answer wrong for the first sendId, e.g. an answer 1234
        // becomes 12340.
        login.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        assertEquals("图中数字不正确", ShadowToast.getTextOfLatestToast());
        // No smscode row may exist: a wrong captcha must not lead to an SMS being sent.
        assertNull(backend.first("smscode", "phone", "13912340000"));
        assertNotEquals(first, login.sendId);
        // Looks up the captcha for the new sendId on the backend as a last check of the reload.
        TestHost.captcha(backend, login.sendId);
    }

    @Test
    public void loggedInStartGoesStraightHome() {
        // With an id already stored, the start screen skips login and opens MainView directly.
        login("someone");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainView.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheChildAndItsCounts() {
        // Seeds one user with one child, one class (classify row) and one paper, all keyed by the
        // generated user id.
        Map<String, Object> user = backend.insert("users", Backend.map("phone", "13600000000"));
        String uid = (String) user.get("id");
        Map<String, Object> child = backend.insert("children", Backend.map("userid", uid, "nickname", "小明",
                "name", "王小明", "roll", "1", "term", "上", "grade", "三年级", "province", "", "city", "", "district", "",
                "school", "", "headimage", "a.jpg"));
        backend.insert("classify", Backend.map("userid", uid, "childrenid", child.get("id"), "title", "数学",
                "course", "数学", "image", "nclass1", "sendnotice", 0L));
        backend.insert("paper", Backend.map("userid", uid, "childrenid", child.get("id"), "name", "复习一",
                "course", "数学", "needdel", 0L, "done", ""));
        login(uid);

        // Snapshot of live threads taken before the screen starts, so threads it spawns can be
        // told apart later.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        org.robolectric.android.controller.ActivityController<MainView> screen = Robolectric.buildActivity(MainView.class).setup();
        MainView home = screen.get();
        TestHost.settle();
        // The selected child and the class list are static fields of MainView, so they are checked
        // on the class.
        assertEquals(child.get("id"), MainView.m_ChildrenID);
        assertEquals(1, MainView.m_ClassList.size());
        assertEquals("您有2条\"知错\"复习计划", ((TextView) home.findViewById(R.id.reviewtext)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.allpapers)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.unreadpapers)).getText().toString());
        // Loading home writes the client version into the user's comment column on the backend.
        assertEquals("android1.0", backend.first("users", "id", uid).get("comment"));

        home.findViewById(R.id.paperlay).performClick();
        assertEquals(PaperListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the counters stop refreshing once the screen is gone
        screen.destroy();
        // Threads present before the screen started are ignored, so only threads the screen
        // created count. Passing needs every one with UpdateUiThread in its stack to have ended.
        TestHost.until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && java.util.Arrays.toString(t.getValue()).contains("UpdateUiThread")));
    }

    @Test
    public void noChildAsksToAddOne() {
        // A user with no children: home must show a dialog whose add button leads to
        // AddChildrenActivity.
        Map<String, Object> user = backend.insert("users", Backend.map("phone", "13500000000"));
        login((String) user.get("id"));
        MainView home = Robolectric.buildActivity(MainView.class).setup().get();
        TestHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.addbutton).performClick();
        assertEquals(AddChildrenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedChildrenLoadLogsOut() {
        login("someone");
        // Nothing normally listens on port 1 of localhost, so every request fails at once. The
        // saved host is put back in finally so later tests reach the backend again.
        String host = AppUtils.host;
        AppUtils.host = "http://127.0.0.1:1";
        try {
            MainView home = Robolectric.buildActivity(MainView.class).setup().get();
            TestHost.settle();
            assertEquals("载入个人信息错误", ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // The stored id is reset to an empty string rather than removed; removal would return
            // the null default here.
            assertEquals("", TestHost.prefs().getString("dalmevel_id", null));
        }
        finally {
            AppUtils.host = host;
        }
    }

    @Test
    public void syncStateSwitchesTheStatusButtonAndItTogglesTheMenu() {
        login("someone");
        MainView home = Robolectric.buildActivity(MainView.class).setup().get();
        // Drops intents started during setup, so the final null check sees only what the two
        // clicks start.
        shadowOf(home).clearNextStartedActivities();
        Button status = home.findViewById(R.id.rebutton);
        // The cn.dalmevel.re broadcast carries sync state. error true must show the red icon.
        // update true must show the normal icon with an animation attached.
        home.sendBroadcast(new Intent("cn.dalmevel.re").putExtra("update", false).putExtra("error", true));
        TestHost.settle();
        assertEquals(R.drawable.rered, shadowOf(status.getBackground()).getCreatedFromResId());
        home.sendBroadcast(new Intent("cn.dalmevel.re").putExtra("update", true).putExtra("error", false));
        TestHost.settle();
        assertEquals(R.drawable.re, shadowOf(status.getBackground()).getCreatedFromResId());
        assertNotNull(status.getAnimation());

        cn.dalmevel.client.tool.SlidingMenu menu = home.findViewById(R.id.id_menu);
        // The status button opens the sliding menu and the menu button closes it; neither starts
        // an activity.
        status.performClick();
        assertTrue(menu.GetOpenState());
        home.findViewById(R.id.menubutton).performClick();
        assertTrue(!menu.GetOpenState());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // Server version 9.0 is newer than the app's, which brings up the update prompt. finally
        // restores 1.0 so later tests get no prompt.
        backend.table("update").get(0).put("vnum", "9.0");
        try {
            login("someone");
            Robolectric.buildActivity(MainView.class).setup();
            // The prompt appears only after the version request returns, so the test polls for its
            // title.
            TestHost.until(() -> "升级提示".equals(TestHost.alertTitle()));
            assertEquals("升级提示", TestHost.alertTitle());

            // Confirming downloads the package to dalmevel/upload/zhi.apk on external storage. Its
            // MD5 must equal HomeApi's digest of the package it serves, proving the whole file
            // arrived.
            TestHost.confirm();
            File apk = new File(android.os.Environment.getExternalStorageDirectory(), "dalmevel/upload/zhi.apk");
            TestHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(HomeApi.md5(HomeApi.PACKAGE), cn.dalmevel.client.tool.MD5Util.getFileMD5String(apk));
            // the stand-in's package is no signed package of this app, so it is not installed
            assertEquals("安装包不完整，请重新下载", ShadowToast.getTextOfLatestToast());
        }
        finally {
            backend.table("update").get(0).put("vnum", "1.0");
        }
    }

    @Test
    public void backKeyAsksBeforeExit() {
        login("someone");
        MainView home = Robolectric.buildActivity(MainView.class).setup().get();
        // Back is sent straight to onKeyDown, so the activity's own handler runs and asks before
        // finishing.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否确认退出", TestHost.alertTitle());
        TestHost.confirm();
        assertTrue(home.isFinishing());
    }
}
