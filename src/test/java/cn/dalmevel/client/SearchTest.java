/*
 * Exercises the question-bank search screens (photo search, similar questions, keyword search and
 * recommended questions) against the in-process backend. setUp seeds a user and child into both
 * the shared prefs and MainView's statics. It also clears MainView.zennelixService and
 * zennelixToken, so each test starts with no service object and an empty token that a search then
 * has to fill. The screens load in the background, so the tests poll with TestHost.until before
 * reading views. Several tests then check what the screen sent, through TestHost.last on a request
 * path or through the tikusubject rows it wrote.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.dalmevel.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Seed bank: physics questions on speed (1, 2) and the speed of sound (3). */
    private static final String Q1 = "6f1d3a52-8c1e-4b7a-9d2e-1a0b3c4d5e01";
    /**
     * Q2 is what the backend returns as the similar or recommended question for an item matched to
     * Q1.
     */
    private static final String Q2 = "6f1d3a52-8c1e-4b7a-9d2e-1a0b3c4d5e02";
    private static final String Q3 = "6f1d3a52-8c1e-4b7a-9d2e-1a0b3c4d5e03";

    private Backend backend;
    private String userId;
    private String childId;

    @Before
    public void setUp() {
        backend = TestHost.backend();
        userId = (String) backend.insert("users", Backend.map("phone", "13600000000")).get("id");
        childId = (String) backend.insert("children", Backend.map("userid", userId, "nickname", "小明")).get("id");
        TestHost.prefs().edit()
                .putString("dalmevel_id", userId).putString("dalmevel_childrenid", childId).commit();
        MainView.m_SelfID = userId;
        MainView.m_ChildrenID = childId;
        // Without these resets a token or service left by an earlier test would carry over through
        // the statics and hide the fetch that keywordSearchShowsHits relies on.
        MainView.zennelixService = null;
        MainView.zennelixToken = "";
    }

    /** An item of the child's notebook that was matched to a bank question. */
    private String matchedItem(String bankId) {
        // Writes a notebook item whose sim points at a bank question and returns the item's id,
        // which the tests pass as the "sid" extra. The subject value "21" is the same one the
        // keyword add later stores.
        return (String) backend.insert("tikusubject", Backend.map("sim", bankId, "subject", "21", "chid", childId)).get("id");
    }

    /**
     * Returns the most recent PopupWindow the Robolectric application has seen, or null when none
     * has been shown.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The photo is stored as an image row whose id equals the "filepath" extra. Even with neither
     * engine finding a hit, the request to /if/getsimdatadetailnewdata still carries that path and
     * the user id from setUp.
     */
    @Test
    public void photoSearchWithNoHitFromEitherEngineSaysSo() throws Exception {
        // the notebook photo, as the app's sync uploads it
        backend.insert("image", Backend.map("id", "q1.jpg", "imagedata", java.util.Base64.getEncoder().encodeToString(TestHost.jpeg())));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuActivity.class)
                .putExtra("sid", "item-1").putExtra("aid", "a-1").putExtra("clid", "c-1").putExtra("filepath", "q1.jpg");
        SearchTikuActivity activity = Robolectric.buildActivity(SearchTikuActivity.class, intent).setup().get();
        TestHost.until(activity::isFinishing);

        assertEquals("对不起，没有搜到这道题", ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = TestHost.last(backend, "/if/getsimdatadetailnewdata");
        assertEquals("q1.jpg", sent.get("path"));
        assertEquals(userId, sent.get("userid"));
    }

    /**
     * With no image row for gone.jpg the screen ends the same way as a search that found nothing,
     * with the same toast and by finishing.
     */
    @Test
    public void photoSearchWhosePhotoCannotBeHadEndsAsNotFound() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuActivity.class)
                .putExtra("sid", "item-5").putExtra("aid", "a-5").putExtra("clid", "c-5").putExtra("filepath", "gone.jpg");
        SearchTikuActivity activity = Robolectric.buildActivity(SearchTikuActivity.class, intent).setup().get();
        TestHost.until(activity::isFinishing);
        assertEquals("对不起，没有搜到这道题", ShadowToast.getTextOfLatestToast());
    }

    /**
     * For an item matched to Q1 the pager gets two pages, and the first page's WebView loads the
     * bank page for Q2. The answer row stays hidden until showanswer is clicked, and that click
     * also hides the showanswerrel block. Adopting the question returns RESULT_OK with the item's
     * id and writes a new tikusubject row whose oldsendid is that item.
     */
    @Test
    public void similarQuestionsShowAsServerPagesAndOneIsAdopted() throws Exception {
        String item = matchedItem(Q1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuSimActivity.class)
                .putExtra("sid", item).putExtra("aid", "a-2").putExtra("clid", "c-2").putExtra("filepath", "q2.jpg");
        SearchTikuSimActivity activity = Robolectric.buildActivity(SearchTikuSimActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewflipper);
        // All three conditions are needed: the adapter is set after loading, it must hold both
        // pages, and a page view must be inflated before its WebView can be found.
        TestHost.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.findViewById(R.id.topicimg) != null);

        WebView page = pager.findViewById(R.id.topicimg);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/if/onetitleexxes?sendid=" + Q2));
        View answerRow = pager.findViewById(R.id.show1);
        assertEquals(View.GONE, answerRow.getVisibility());
        pager.findViewById(R.id.showanswer).performClick();
        assertEquals(View.VISIBLE, answerRow.getVisibility());
        assertEquals(View.GONE, pager.findViewById(R.id.showanswerrel).getVisibility());

        activity.findViewById(R.id.addbutton).performClick();
        TestHost.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(item, shadowOf(activity).getResultIntent().getStringExtra("sid"));
        Map<String, Object> adopted = backend.find("tikusubject", "oldsendid", item).get(0);
        assertEquals(Q2, adopted.get("sim"));
        assertEquals(childId, adopted.get("chid"));
    }

    /**
     * An item id with no tikusubject row ends the screen with 未匹配到相似题.
     */
    @Test
    public void itemWithoutMatchHasNoSimilarQuestions() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuSimActivity.class).putExtra("sid", "unmatched");
        SearchTikuSimActivity activity = Robolectric.buildActivity(SearchTikuSimActivity.class, intent).setup().get();
        TestHost.until(activity::isFinishing);
        assertEquals("未匹配到相似题", ShadowToast.getTextOfLatestToast());
    }

    /** The keyword search screen for the class, with the hits for 速度 shown. */
    private SearchTikuStrActivity keywordSearch(String classId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuStrActivity.class)
                .putExtra("subjecttype", "物理").putExtra("classid", classId);
        SearchTikuStrActivity activity = Robolectric.buildActivity(SearchTikuStrActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.searchcontent)).setText("速度");
        activity.findViewById(R.id.searchbutton).performClick();
        ViewPager pager = activity.findViewById(R.id.viewflipper);
        TestHost.until(() -> pager.getAdapter() != null);
        return activity;
    }

    /**
     * A search with an empty box only shows a toast asking for text. The real search for 速度 yields
     * all three seeded questions, shows the count in the title with the position counter at "1",
     * and leaves a token of at least 200 characters in MainView.zennelixToken.
     */
    @Test
    public void keywordSearchShowsHits() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuStrActivity.class);
        SearchTikuStrActivity empty = Robolectric.buildActivity(SearchTikuStrActivity.class, intent).setup().get();
        empty.findViewById(R.id.searchbutton).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        SearchTikuStrActivity activity = keywordSearch("c-3");
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewflipper)).getAdapter().getCount());
        assertEquals("共为您匹配 3 道题目，当前为第 ", TestHost.text(activity, R.id.infotitle));
        assertEquals("1", TestHost.text(activity, R.id.infotitlecount));
        assertTrue(MainView.zennelixToken.length() >= 200);
    }

    /**
     * The added question has to land in a real class row, so one is created for this child before
     * the search.
     */
    @Test
    public void questionAddedFromKeywordSearchIsInTheClassAfterSync() throws Exception {
        String classId = (String) backend.insert("classify", Backend.map("userid", userId, "childrenid", childId)).get("id");
        TestHost.localStore();
        SearchTikuStrActivity activity = keywordSearch(classId);
        activity.findViewById(R.id.addbutton).performClick();
        // Adding first asks for confirmation in an AlertDialog, and only TestHost.confirm
        // completes the add.
        TestHost.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TestHost.confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // After the add, UpdateService.syncCounter holds 99999.
        assertEquals(99999, UpdateService.syncCounter);
        Map<String, Object> added = backend.find("tikusubject", "clid", classId).get(0);
        assertEquals(Q1, added.get("sim"));
        // Backend.str reads the stored subject as a string, so the check does not depend on the
        // type the row holds.
        assertEquals("21", Backend.str(added, "subject"));

        // One sync pulls the new row into the local store. The class list then shows one question,
        // and its detail shows the bank text and the right answer B with its explanation.
        assertTrue(new UpdateService().syncOnce());
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent().putExtra("sid", classId).putExtra("name", "物理")).setup().get();
        GridView grid = list.findViewById(R.id.listtopic_grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(TestHost.text(detail, R.id.topic_content).startsWith("一个物体做匀速直线运动，5 s 内通过的路程是 20 m，它的速度是\nA:2 m/s"));
        View right = ((LinearLayout) detail.findViewById(R.id.rightline)).getChildAt(0);
        assertEquals("B\n速度等于路程除以时间。", TestHost.text(right, R.id.content));
    }

    /**
     * For an item matched to Q1 the recommended pager shows two pages, titled "1/2". Confirming
     * the popup first checks Q2 through /if/chechcontentsubject and then stores it under the item
     * with simtype 推荐题.
     */
    @Test
    public void relatedQuestionIsUploadedAsRecommended() throws Exception {
        String item = matchedItem(Q1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuRecommentActivity.class)
                .putExtra("sid", item).putExtra("clid", "c-4");
        SearchTikuRecommentActivity activity = Robolectric.buildActivity(SearchTikuRecommentActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewflipper);
        TestHost.until(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", TestHost.text(activity, R.id.infotitle));

        activity.findViewById(R.id.donebutton).performClick();
        TestHost.until(() -> latestPopup() != null && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Q2, TestHost.last(backend, "/if/chechcontentsubject").get("tid"));
        Map<String, Object> uploaded = backend.find("tikusubject", "oldsendid", item).get(0);
        assertEquals(Q2, uploaded.get("sim"));
        assertEquals("推荐题", uploaded.get("simtype"));
    }

    /**
     * When the item has no match, loading shows 获取推荐题失败. Pressing done afterwards shows no newer
     * toast, so that message is still the latest.
     */
    @Test
    public void itemWithoutMatchHasNoRelatedQuestionToUpload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuRecommentActivity.class).putExtra("sid", "unmatched");
        SearchTikuRecommentActivity activity = Robolectric.buildActivity(SearchTikuRecommentActivity.class, intent).setup().get();
        TestHost.until(() -> "获取推荐题失败".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.donebutton).performClick();
        TestHost.settle();
        assertEquals("获取推荐题失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An existing tikusubject row with sim Q2 for the same child makes the check report a
     * duplicate. The popup asks before adding, and cancelling leaves no row for the item even
     * though the check request was sent.
     */
    @Test
    public void questionAlreadyInNotebookAsksBeforeUploadingAgain() throws Exception {
        String item = matchedItem(Q1);
        backend.insert("tikusubject", Backend.map("sim", Q2, "chid", childId));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTikuRecommentActivity.class).putExtra("sid", item);
        SearchTikuRecommentActivity activity = Robolectric.buildActivity(SearchTikuRecommentActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewflipper);
        TestHost.until(() -> pager.getAdapter() != null);

        activity.findViewById(R.id.donebutton).performClick();
        TestHost.until(() -> latestPopup() != null && latestPopup().isShowing());
        View popup = latestPopup().getContentView();
        assertEquals("这道题已在错题本中,是否继续添加?", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        popup.findViewById(R.id.cancel).performClick();
        TestHost.settle();
        assertTrue(backend.find("tikusubject", "oldsendid", item).isEmpty());
        assertNotNull(TestHost.last(backend, "/if/chechcontentsubject"));
    }
}
