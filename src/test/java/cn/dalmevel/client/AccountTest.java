/*
 * Robolectric tests for the account screens, run against a Backend object from TestHost. They
 * cover WeChat phone binding, SMS code limits, print settings and logout, points and membership,
 * invites, the store screenshot upload, institution classes, study settings, messages and replies.
 * Each test seeds backend rows, builds an activity, clicks its views and waits with
 * TestHost.settle or until. It then checks toasts, started intents, view text and the stored rows.
 * setUp logs in one user with one child, in both the preferences and the static MainView fields,
 * and screens read both of these.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Rows inserted here are what the screens' requests read and write. Tests read them back with
     * first, keyed by a column and value.
     */
    private Backend backend;
    private String user;
    private String child;

    @Before
    public void setUp() {
        backend = TestHost.backend();
        // insert returns the stored row as a map. Its generated id names the user in every row
        // seeded later.
        user = (String) backend.insert("users", Backend.map("phone", "13300000000")).get("id");
        child = (String) backend.insert("children", Backend.map("userid", user, "nickname", "小红")).get("id");
        // The same id and phone go into the preferences and into MainView's static fields. Screens
        // that read either source then see one logged-in user, whose current child is child.
        TestHost.prefs().edit().putString("dalmevel_id", user).putString("dalmevel_number", "13300000000").commit();
        MainView.m_SelfID = user;
        MainView.m_SelfNumber = "13300000000";
        MainView.m_ChildrenID = child;
    }

    /**
     * Builds date text plusDays days from today through AppUtils.addDays. Tests compare it with
     * expiry dates shown on screen, for example day(30) for a thirty-day period.
     */
    private static String day(int plusDays) {
        return AppUtils.addDays(new Date(), plusDays);
    }

    @Test
    public void weChatBindingByPhoneAndCodeReturnsTheAccount() {
        // The WeChat ids arrive as extras. The openid is the value the bound user row must end up
        // holding.
        Intent intent = new Intent().putExtra("WXUID", "wx-u1").putExtra("WXOPENID", "wx-o1");
        RegWXActivity reg = Robolectric.buildActivity(RegWXActivity.class, intent).setup().get();
        reg.findViewById(R.id.loginbutton).performClick();
        // Login with an empty phone field is refused with the empty-phone toast.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) reg.findViewById(R.id.useredit)).setText("13911112222");
        ((EditText) reg.findViewById(R.id.valcodeedit)).setText(TestHost.captcha(backend, reg.sendId));
        // The captcha field is filled from TestHost for this screen's sendId, then the SMS code is
        // requested.
        reg.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());

        // The code is read from the smscode row the backend stored for this phone number.
        String code = (String) backend.first("smscode", "phone", "13911112222").get("code");
        ((EditText) reg.findViewById(R.id.usercodeedit)).setText(code);
        reg.findViewById(R.id.loginbutton).performClick();
        TestHost.settle();

        // Binding writes the openid onto the user row with this phone. The screen returns that
        // row's id as sid with RESULT_OK and also saves it as dalmevel_id.
        Map<String, Object> bound = backend.first("users", "phone", "13911112222");
        assertEquals("wx-o1", bound.get("wxopenid"));
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals(bound.get("id"), shadowOf(reg).getResultIntent().getStringExtra("sid"));
        assertEquals(bound.get("id"), TestHost.prefs().getString("dalmevel_id", ""));
    }

    @Test
    public void codeRequestsPastFiveAnHourAreRefused() {
        // A count of 5 stamped with the current time puts the device at its hourly limit. The next
        // request is refused and no smscode row appears for the phone.
        TestHost.prefs().edit().putString("dalmevel_counttime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .putInt("dalmevel_count", 5).commit();
        RegWXActivity reg = Robolectric.buildActivity(RegWXActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.useredit)).setText("13911113333");
        ((EditText) reg.findViewById(R.id.valcodeedit)).setText("1234");
        reg.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        assertEquals("您请求的过于频繁,如遇到问题请联系示例App客服", ShadowToast.getTextOfLatestToast());
        assertEquals(null, backend.first("smscode", "phone", "13911113333"));

        // once the hour has passed, the same screen asks for a code again
        TestHost.prefs().edit().putString("dalmevel_counttime", "2000-11-11 11:11:11").commit();
        ((EditText) reg.findViewById(R.id.valcodeedit)).setText(TestHost.captcha(backend, reg.sendId));
        // With the stamp moved far into the past, the count no longer blocks, and a valid captcha
        // gets the code sent.
        reg.findViewById(R.id.usercodebutton).performClick();
        TestHost.settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printSettingsLoadAndSaveAndLogoutClearsTheAccount() {
        // classshow is seeded off and the rest on, so after loading, the first two switches must
        // show opposite states.
        backend.insert("printset", Backend.map("userid", user, "classshow", 0L, "countshow", 1L, "timeshow", 1L,
                "typeshow", 1L, "sourceshow", 1L, "topic", 1L, "error", 1L));
        GenActivity gen = Robolectric.buildActivity(GenActivity.class).setup().get();
        TestHost.settle();
        assertFalse(((Switch) gen.findViewById(R.id.classshow)).isChecked());
        assertTrue(((Switch) gen.findViewById(R.id.countshow)).isChecked());

        ((Switch) gen.findViewById(R.id.countshow)).setChecked(false);
        // Unchecking a switch saves at once: the stored countshow becomes 0 with no save button
        // pressed.
        TestHost.settle();
        assertEquals(0L, backend.first("printset", "userid", user).get("countshow"));

        gen.findViewById(R.id.resetpasswordbutton).performClick();
        assertEquals(ForgetActivity.class.getName(), shadowOf(gen).getNextStartedActivity().getComponent().getClassName());
        // Logout empties dalmevel_id rather than removing it, starts MainActivity and finishes
        // this screen.
        gen.findViewById(R.id.exitbutton).performClick();
        assertEquals("", TestHost.prefs().getString("dalmevel_id", null));
        assertEquals(MainActivity.class.getName(), shadowOf(gen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gen.isFinishing());
    }

    @Test
    public void openingPrintSettingsLeavesThemAndAChangeStoresTheWholeSet() {
        Map<String, Object> set = backend.insert("printset", Backend.map("userid", user, "classshow", 0L, "countshow", 0L,
                "timeshow", 1L, "typeshow", 1L, "sourceshow", 0L, "topic", 1L, "error", 0L));
        // This copy of the row is taken before the screen opens, so later equality shows what, if
        // anything, was written.
        Map<String, Object> stored = new HashMap<>(set);
        // Captured before the screen opens. assertSame below passes only if TestHost.last still
        // gives this same object, which means loading posted nothing new there.
        Map<String, Object> lastPost = TestHost.last(backend, "/if/doprintset");
        GenActivity gen = Robolectric.buildActivity(GenActivity.class).setup().get();
        TestHost.settle();
        assertSame(lastPost, TestHost.last(backend, "/if/doprintset"));
        // set is the map insert returned and reflects later writes, so equality with the copy
        // shows the row unchanged by loading.
        assertEquals(stored, set);

        ((Switch) gen.findViewById(R.id.errorshow)).setChecked(true);
        TestHost.settle();
        // After one switch, the stored set differs only in error, and the other six values match
        // what was loaded. The save therefore carries the whole set, not a single field.
        stored.put("error", 1L);
        assertEquals(stored, set);
    }

    @Test
    public void pointsShowAndBuyMembership() {
        // sign 10 plus the point rows 150 and 50 give the expected total: 10 + 150 + 50 = 210.
        backend.first("users", "id", user).put("sign", 10L);
        backend.insert("jf", Backend.map("userid", user, "jftype", "3", "jf", 150L));
        backend.insert("jf", Backend.map("userid", user, "jftype", "4", "jf", 50L));
        CoinActivity coin = Robolectric.buildActivity(CoinActivity.class).setup().get();
        TestHost.settle();
        assertEquals("积分:210", TestHost.text(coin, R.id.jf));
        assertEquals("已成功邀请 1 人", TestHost.text(coin, R.id.requestcount));
        // With no membership row, the time line shows a trial ending 30 days from today.
        assertEquals("试用期至:" + day(30), TestHost.text(coin, R.id.time));

        // This exchange costs 100 points, taking 210 to 110. The time line becomes a membership
        // line ending 30 days ahead.
        coin.findViewById(R.id.jstomember).performClick();
        TestHost.settle();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals("积分:110", TestHost.text(coin, R.id.jf));
        assertEquals("会员有效期:" + day(30), TestHost.text(coin, R.id.time));

        // With 110 points left, the second exchange is refused for lack of points.
        coin.findViewById(R.id.jstomember2).performClick();
        TestHost.settle();
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());

        JFDetailActivity detail = Robolectric.buildActivity(JFDetailActivity.class).setup().get();
        TestHost.settle();
        LinearLayout lines = detail.findViewById(R.id.jfline);
        // The detail list has four lines, and the fourth shows the exchange just made at minus
        // 100.
        assertEquals(4, lines.getChildCount());
        assertEquals("兑换会员", ((TextView) lines.getChildAt(3).findViewById(R.id.name)).getText().toString());
        assertEquals("-100积分", ((TextView) lines.getChildAt(3).findViewById(R.id.jf)).getText().toString());

        coin.findViewById(R.id.weixinset).performClick();
        Intent weixin = shadowOf(coin).getNextStartedActivity();
        assertEquals(LoginWeiXinActivity.class.getName(), weixin.getComponent().getClassName());
        // The login screen is built from the intent the coin screen started. The test expects the
        // install-WeChat toast and the screen finishing.
        LoginWeiXinActivity login = Robolectric.buildActivity(LoginWeiXinActivity.class, weixin).setup().get();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void inviteLogsTheShareAndOpensSharing() {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.inviteset).performClick();
        TestHost.settle();
        // The click stores a share row whose sendid is the user's phone, and starts a chooser
        // intent.
        assertEquals("13300000000", backend.first("share", "userid", user).get("sendid"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite).getNextStartedActivity().getAction());
    }

    @Test
    public void membershipOrderIsNotPaidAndFeedbackIsSent() {
        // The seeded member row makes the screen show lifetime membership.
        backend.insert("member", Backend.map("userid", user, "jftype", "2", "jf", 36500L));
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        TestHost.settle();
        assertEquals("会员有效期:终身会员", TestHost.text(member, R.id.memberdesc));

        // Payment is expected to fail, yet an alipayorder row is left for the user. For this
        // button, its days must be 93.
        member.findViewById(R.id.m30button).performClick();
        // Waits with TestHost.until for the failure toast instead of a single settle.
        TestHost.until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("93", String.valueOf(backend.first("alipayorder", "userid", user).get("days")));

        // The feedback popup is reached through TestHost.popup. Done stores the text as a feedback
        // row, and the popup title then reads as thanks.
        member.findViewById(R.id.feedbackrel).performClick();
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("很好用");
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        assertEquals("很好用", backend.first("feedback", "userid", user).get("content"));
        assertEquals("感谢您的反馈", ((TextView) TestHost.popup().findViewById(R.id.title)).getText().toString());

        member.findViewById(R.id.rightbutton).performClick();
        Intent history = shadowOf(member).getNextStartedActivity();
        // History is built from the intent the right button started. It lists two lines, and the
        // second names lifetime membership.
        MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, history).setup().get();
        TestHost.settle();
        LinearLayout lines = detail.findViewById(R.id.jfline);
        assertEquals(2, lines.getChildCount());
        assertEquals("终身会员", ((TextView) lines.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void storeScreenshotIsUploadedAndSubmitted() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        // A JPEG written into the cache directory is what the pick result hands back.
        TestHost.write(file, TestHost.jpeg());

        StoreInfoActivity store = Robolectric.buildActivity(StoreInfoActivity.class).setup().get();
        TestHost.settle();
        store.findViewById(R.id.uploadbutton).performClick();
        Intent pick = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Once the pick result is fed back with the file's uri, the button reads as the upload
        // action.
        shadowOf(store).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("上传", TestHost.text(store, R.id.uploadbutton));

        store.findViewById(R.id.uploadbutton).performClick();
        // The test waits for the success toast. Then the storeinfo row names the image, and an
        // ossobject exists under info/ plus that name.
        TestHost.until(() -> "发送成功,请等待管理员审核".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("发送成功,请等待管理员审核", ShadowToast.getTextOfLatestToast());
        String image = (String) backend.first("storeinfo", "userid", user).get("imagepath");
        assertTrue(backend.first("ossobject", "key", "info/" + image) != null);
        assertTrue(store.isFinishing());

        // Reopening finds the earlier upload: it toasts that review is pending, offers to choose
        // again and loads the preview.
        StoreInfoActivity again = Robolectric.buildActivity(StoreInfoActivity.class).setup().get();
        TestHost.settle();
        assertEquals("您的截图已上传,请等待管理员审核", ShadowToast.getTextOfLatestToast());
        assertEquals("重新选择图片", TestHost.text(again, R.id.uploadbutton));
        TestHost.until(() -> again.previewView.getDrawable() != null);
    }

    @Test
    public void institutionClassesShowCountsAndRepliesAndOpenWithTheirQuestions() {
        // One institution class with the child as a member and two questions in it. The first
        // question gets an answer and a comment.
        backend.insert("jgclass", Backend.map("id", "jc1", "jgid", "jg1", "title", "五年级数学"));
        backend.insert("classmember", Backend.map("classid", "jc1", "childrenid", child));
        String s1 = (String) backend.insert("subject", Backend.map("classifyid", "jc1", "serviceid", "4")).get("id");
        backend.insert("answer", Backend.map("subjectid", s1, "type", "1", "content", "老师出的题"));
        backend.insert("subject", Backend.map("classifyid", "jc1", "serviceid", "1"));
        backend.insert("comment", Backend.map("m_subjectid", s1, "content", "看清题目"));

        JGSetActivity jg = Robolectric.buildActivity(JGSetActivity.class).setup().get();
        TestHost.settle();
        ListView list = jg.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        ClassItem item = (ClassItem) list.getAdapter().getItem(0);
        // The expected counts are 2 questions, 1 counted as mastered and 1 with a reply; the reply
        // mark must be visible.
        assertEquals(2, item.count);
        assertEquals(1, item.masterCount);
        assertEquals(1, item.replied);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.replymark).getVisibility());

        // A click opens the question list, with the class id as sid and its title as name.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(jg).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("jc1", open.getStringExtra("sid"));
        assertEquals("五年级数学", open.getStringExtra("name"));

        // The list screen is built after a local store is set up and one syncOnce succeeds; it
        // then counts 1.
        TestHost.localStore();
        assertTrue(new UpdateService().syncOnce());
        ListActivity questions = Robolectric.buildActivity(ListActivity.class, open).setup().get();
        assertEquals("1", TestHost.text(questions, R.id.allsubjects));
    }

    @Test
    public void institutionLoadFailureOffersARetry() {
        backend.insert("jgclass", Backend.map("id", "jc2", "jgid", "jg2", "title", "英语班"));
        backend.insert("classmember", Backend.map("classid", "jc2", "childrenid", child));
        // AppUtils.host is static and used by every request. It is saved here and restored in
        // finally so later tests reach the backend.
        String host = AppUtils.host;
        // A local address on port 1, where the test expects loading to fail.
        AppUtils.host = "http://127.0.0.1:1";
        try {
            JGSetActivity jg = Robolectric.buildActivity(JGSetActivity.class).setup().get();
            TestHost.settle();
            assertEquals("加载信息失败", ((TextView) TestHost.popup().findViewById(R.id.title)).getText().toString());
            // The host is restored before Done, so the retry reaches the backend and fills the
            // list with one class.
            AppUtils.host = host;
            TestHost.popup().findViewById(R.id.done).performClick();
            TestHost.settle();
            assertEquals(1, ((ListView) jg.findViewById(R.id.listView)).getAdapter().getCount());
        }
        finally {
            AppUtils.host = host;
        }
    }

    @Test
    public void studySettingsLoadAndSave() {
        TestHost.localStore();
        // The first class is active with limit 3. The second is archived and is kept out of the
        // list.
        String cls = (String) backend.insert("classify", Backend.map("userid", user, "childrenid", child, "title", "数学",
                "course", "数学", "image", "nclass1", "sendnotice", 0L, "archive", 0L, "limit", 3L)).get("id");
        backend.insert("classify", Backend.map("userid", user, "childrenid", child, "title", "旧书",
                "course", "语文", "image", "nclass2", "sendnotice", 0L, "archive", 1L));
        // A ChildData for the child is put into MainView.m_ChildList. After saving, its count must
        // read "30".
        ChildData c = new ChildData();
        c.m_ID = child;
        MainView.m_ChildList = new ArrayList<ChildData>();
        MainView.m_ChildList.add(c);

        StudySetActivity set = Robolectric.buildActivity(StudySetActivity.class).setup().get();
        TestHost.settle();
        // No study value is stored on the child, and the field starts at 40.
        assertEquals("40", TestHost.text(set, R.id.edittext));
        ListView list = set.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the class opens a popup. Its limit 8 and notice switch are found stored once the
        // final save is done.
        shadowOf(list).performItemClick(0);
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("8");
        ((Switch) TestHost.popup().findViewById(R.id.switch1)).setChecked(true);
        TestHost.popup().findViewById(R.id.done).performClick();

        ((EditText) set.findViewById(R.id.edittext)).setText("3");
        // 3 is refused by the more-than-5 rule, with no save.
        set.findViewById(R.id.rightbutton).performClick();
        assertEquals("出题数量必须大于5", ShadowToast.getTextOfLatestToast());

        ((EditText) set.findViewById(R.id.edittext)).setText("30");
        // 30 passes: the child's study becomes 30, the class holds limit 8 and notice 1, and the
        // screen finishes.
        set.findViewById(R.id.rightbutton).performClick();
        TestHost.settle();
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(30L, backend.first("children", "id", child).get("study"));
        Map<String, Object> saved = backend.first("classify", "id", cls);
        assertEquals(8L, saved.get("limit"));
        assertEquals(1L, saved.get("sendnotice"));
        assertEquals("30", c.count);
        assertTrue(set.isFinishing());
    }

    @Test
    public void messagesForTheUserTypeOpenAndAreMarkedRead() {
        // The user type is 2. Of the three seeded messages, only m2 has usertype 2.
        TestHost.prefs().edit().putInt("dalmevel_usetype", 2).commit();
        backend.insert("message", Backend.map("id", "m1", "comment", "欢迎使用", "messagetype", "3", "interval", "",
                "picname", "w.jpg", "pichead", "wh.jpg", "usertype", "1"));
        backend.insert("message", Backend.map("id", "m2", "comment", "新功能", "messagetype", "3", "interval", "",
                "picname", "n.jpg", "pichead", "nh.jpg", "usertype", "2"));
        backend.insert("message", Backend.map("id", "m3", "comment", "机构通知", "messagetype", "3", "interval", "",
                "picname", "j.jpg", "pichead", "jh.jpg", "usertype", "3"));

        org.robolectric.android.controller.ActivityController<MessageListActivity> ctl =
                Robolectric.buildActivity(MessageListActivity.class).setup();
        MessageListActivity list = ctl.get();
        TestHost.settle();
        LinearLayout lines = list.findViewById(R.id.listView);
        assertEquals(4, lines.getChildCount());   // the two seeded messages first
        assertEquals("新功能", ((TextView) lines.getChildAt(3).findViewById(R.id.title)).getText().toString());

        // Opening m2 writes a messageuser row with type "1" for that message.
        lines.getChildAt(3).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("m2", open.getStringExtra("sid"));
        MessageContentActivity content = Robolectric.buildActivity(MessageContentActivity.class, open).setup().get();
        TestHost.settle();
        assertEquals("新功能", TestHost.text(content, R.id.title));
        assertEquals("1", backend.first("messageuser", "messageid", "m2").get("type"));

        // Pausing and resuming reloads the list. m2's read sign is then hidden while the line
        // above it still shows one.
        ctl.pause().resume();
        TestHost.settle();
        assertEquals(View.INVISIBLE, lines.getChildAt(3).findViewById(R.id.readsign).getVisibility());
        assertEquals(View.VISIBLE, lines.getChildAt(2).findViewById(R.id.readsign).getVisibility());
    }

    @Test
    public void repliesOfTheItemAreShown() {
        // Three replies: two for sid a and one for sid b. Only the two for a are shown, and the
        // first one's time fills the time field.
        String data = "[{\"sid\":\"a\",\"time\":\"2024-05-01 10:00\",\"headImage\":\"\",\"name\":\"王老师\",\"type\":\"1\",\"fileName\":\"p.jpg\"},"
                + "{\"sid\":\"a\",\"time\":\"2024-05-01 10:01\",\"headImage\":\"\",\"name\":\"王老师\",\"type\":\"2\",\"fileName\":\"v.amr\"},"
                + "{\"sid\":\"b\",\"time\":\"2024-05-02 09:00\",\"headImage\":\"\",\"name\":\"李老师\",\"type\":\"1\",\"fileName\":\"q.jpg\"}]";
        RelayShowActivity show = Robolectric.buildActivity(RelayShowActivity.class,
                new Intent().putExtra("sid", "a").putExtra("data", data)).setup().get();
        assertEquals("2024-05-01 10:00", TestHost.text(show, R.id.time));
        LinearLayout lines = show.findViewById(R.id.linlay);
        assertEquals(2, lines.getChildCount());
        assertEquals("王老师", ((TextView) lines.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // A type "1" reply shows an image and a type "2" reply shows a play-sound control.
        assertEquals(View.VISIBLE, lines.getChildAt(0).findViewById(R.id.img).getVisibility());
        assertEquals(View.VISIBLE, lines.getChildAt(1).findViewById(R.id.playsound).getVisibility());
    }
}
