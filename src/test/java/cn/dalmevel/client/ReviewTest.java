/*
 * Drives the review screens (review plans, the paper list, marking one paper and teacher comments)
 * in Robolectric against the in-process backend from TestHost. Each test's setUp seeds one user
 * and one child and copies their ids and a one-child list into MainView's static fields, which the
 * activities read in place of a login. The paper helper writes a paper row and one paperrelation
 * row per subject id, and the tests then check both the rendered views and the rows the screens
 * changed. PaperListActivity.g_Paper and AppUtils.host are static too, so a test that alters the
 * host puts it back in a finally block.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    private Backend backend;
    private String uid;
    private String childId;

    @Before
    public void setUp() {
        // Each test takes the backend from TestHost and seeds its own user and child, so ids
        // differ between tests.
        backend = TestHost.backend();
        uid = (String) backend.insert("users", Backend.map("phone", "13600000009")).get("id");
        childId = (String) backend.insert("children", Backend.map("userid", uid, "nickname", "小刚",
                "headimage", "g.jpg")).get("id");
        // The screens read the current user, child and child list from MainView statics, not from
        // prefs. The single ChildData's name "小刚" is what the rows later show as "[小刚]".
        MainView.m_SelfID = uid;
        MainView.m_ChildrenID = childId;
        ChildData child = new ChildData();
        child.m_ID = childId;
        child.m_Name = "小刚";
        child.m_HeadImagePath = "g.jpg";
        MainView.m_ChildList = new ArrayList<>();
        MainView.m_ChildList.add(child);
    }

    /** A paper of the child with one question per subject id. */
    private Map<String, Object> paper(String name, String done, String... subjectIds) {
        // In these tests done "" marks a paper still to be reviewed and "1" one already reviewed.
        // Every paper has needdel 0 and course 数学.
        Map<String, Object> paper = backend.insert("paper", Backend.map("userid", uid, "childrenid", childId,
                "name", name, "course", "数学", "type", "0", "needdel", 0L, "done", done));
        // Each subject id becomes one question of the paper, so passing no ids yields a paper with
        // no questions.
        for (String sid : subjectIds)
            backend.insert("paperrelation", Backend.map("paperid", paper.get("id"), "subjectid", sid, "count", 0L));
        return paper;
    }

    /**
     * Builds a fresh row view from the adapter and fires the grid's item-click listener with that
     * position as both position and id. Only the grid's OnItemClickListener runs, not listeners
     * set on the row's own children.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /**
     * One paper gives two grid entries. Tapping entry 0 starts nothing, while entry 1 is the
     * paper's row and opens PaperActivity.
     */
    @Test
    public void reviewPlansOpenTheUnmarkedPaper() {
        Map<String, Object> p = paper("复习二", "", "s1");
        ReviewListActivity list = Robolectric.buildActivity(ReviewListActivity.class).setup().get();
        TestHost.settle();
        GridView grid = list.findViewById(R.id.listtopic_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        android.view.View longRow = grid.getAdapter().getView(1, null, grid);
        assertEquals("[小刚]", TestHost.text(longRow, R.id.childrentext));
        assertEquals("复习二", TestHost.text(longRow, R.id.papername));
        assertEquals("点击前往>>", TestHost.text(longRow, R.id.fourtext));

        tap(grid, 0);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        tap(grid, 1);
        assertEquals(PaperActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The tap leaves the chosen paper in the static g_Paper, which is how PaperActivity learns
        // which paper to load.
        assertEquals(p.get("id"), PaperListActivity.g_Paper.m_Id);
    }

    @Test
    public void paperListSplitsToReviewAndReviewed() {
        paper("待卷", "", "s1", "s2");
        Map<String, Object> done = paper("完卷", "1", "s3");
        PaperListActivity list = Robolectric.buildActivity(PaperListActivity.class).setup().get();
        TestHost.settle();
        assertEquals("带回顾试卷(1)", TestHost.text(list, R.id.unreadcount));
        assertEquals("已回顾试卷(1)", TestHost.text(list, R.id.readcount));
        GridView toReview = list.findViewById(R.id.listpaper_grid_view);
        android.view.View card = toReview.getAdapter().getView(0, null, toReview);
        assertEquals("待卷", TestHost.text(card, R.id.paper_gridview_title));
        assertEquals("2", TestHost.text(card, R.id.paper_gridview_mistake));

        // Reviewed papers sit in their own grid, and tapping one still sets g_Paper and opens
        // PaperActivity.
        tap((GridView) list.findViewById(R.id.readlistpaper_grid_view), 0);
        assertEquals(done.get("id"), PaperListActivity.g_Paper.m_Id);
        assertEquals(PaperActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * g_Paper is filled by hand here, as the list would have done, with m_Auto "0", before
     * PaperActivity starts.
     */
    @Test
    public void markAPaperWithAPhotoOfAWrongAnswer() throws Exception {
        TestHost.localStore();
        Map<String, Object> p = paper("复习三", "", "s1", "s2");
        PaperListActivity.g_Paper = new cn.dalmevel.client.paper.Paper();
        PaperListActivity.g_Paper.m_Id = (String) p.get("id");
        PaperListActivity.g_Paper.m_Auto = "0";

        PaperActivity paper = Robolectric.buildActivity(PaperActivity.class).setup().get();
        TestHost.settle();
        LinearLayout rows = paper.findViewById(R.id.linlay);
        // Both questions of the paper fit in the single row of linlay.
        assertEquals(1, rows.getChildCount());
        // Each question has an upper button holding its number. Clicking it clears the text, which
        // is the state the test reads back as the toggled mark.
        Button first = paper.m_UpList.get(0);
        assertEquals("1", first.getText().toString());
        first.performClick();
        assertEquals("", first.getText().toString());

        // The lower button opens PhotoActivity for a result. The test then writes the image file
        // into external storage itself, because the result intent only carries width and height
        // extras.
        paper.m_DownList.get(0).performClick();
        Intent shot = shadowOf(paper).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), shot.getComponent().getClassName());
        TestHost.write(new File(Environment.getExternalStorageDirectory(), ".dalmevel/images/tmp.jpg"), new byte[]{1, 2, 3});
        shadowOf(paper).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("width", 10f).putExtra("height", 10f));

        // After a successful send the paper row's done turns "1". The first question, toggled and
        // photographed, is stored with result "2", and the untouched second with "1".
        paper.findViewById(R.id.paperdone).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(paper.isFinishing());
        assertEquals("1", p.get("done"));
        List<Map<String, Object>> marks = backend.find("paperrelation", "paperid", p.get("id"));
        assertEquals("2", marks.get(0).get("result"));
        assertEquals("1", marks.get(1).get("result"));

        // The answer is also queued locally in rrs.db's t_upload table as a type "2" row. Its
        // jsondata names the subject and carries a newupdatedAt 19 characters long, the length of
        // a time such as 2024-05-01 10:00:00.
        Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("rrs.db", 0, null)
                .rawQuery("select * from t_upload where type = ?", new String[]{"2"});
        assertTrue(c.moveToFirst());
        JSONObject answer = new JSONObject(c.getString(c.getColumnIndex("jsondata")));
        c.close();
        assertEquals("s1", answer.getString("subjectid"));
        assertTrue(answer.getString("newupdatedAt").length() == 19);
    }

    /**
     * Sending fails once and then succeeds, and afterwards exactly one type "2" upload row exists.
     * A retry therefore must not queue the same photo a second time.
     */
    @Test
    public void sendingAMarkedPaperAgainAfterAFailureStoresItsPhotoOnce() throws Exception {
        TestHost.localStore();
        Map<String, Object> p = paper("复习四", "", "s1");
        PaperListActivity.g_Paper = new cn.dalmevel.client.paper.Paper();
        PaperListActivity.g_Paper.m_Id = (String) p.get("id");
        PaperListActivity.g_Paper.m_Auto = "0";
        PaperActivity paper = Robolectric.buildActivity(PaperActivity.class).setup().get();
        TestHost.settle();
        paper.m_UpList.get(0).performClick();
        paper.m_DownList.get(0).performClick();
        Intent shot = shadowOf(paper).getNextStartedActivityForResult().intent;
        TestHost.write(new File(Environment.getExternalStorageDirectory(), ".dalmevel/images/tmp.jpg"), new byte[]{1, 2, 3});
        // The photo result here has no width or height extras at all.
        shadowOf(paper).receiveResult(shot, Activity.RESULT_OK, new Intent());

        String host = AppUtils.host;
        // Port 1 on the loopback address refuses the connection, so the first send fails. The
        // finally block restores the host even if an assertion throws.
        AppUtils.host = "http://127.0.0.1:1";
        try {
            paper.findViewById(R.id.paperdone).performClick();
            TestHost.settle();
            assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        }
        finally {
            AppUtils.host = host;
        }
        paper.findViewById(R.id.paperdone).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("rrs.db", 0, null)
                .rawQuery("select * from t_upload where type = ?", new String[]{"2"});
        assertEquals(1, c.getCount());
        c.close();
    }

    /**
     * A g_Paper id with no backend row makes PaperActivity show 载入失败.
     */
    @Test
    public void unknownPaperFailsToLoad() {
        PaperListActivity.g_Paper = new cn.dalmevel.client.paper.Paper();
        PaperListActivity.g_Paper.m_Id = "gone";
        Robolectric.buildActivity(PaperActivity.class).setup();
        TestHost.settle();
        assertEquals("载入失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * m_read "0" puts a comment in the unread grid and "1" in the read grid. The unread row shows
     * the teacher and child names in brackets, and tapping it opens DetailActivity with the
     * comment's m_subjectid as "sid".
     */
    @Test
    public void commentsSplitUnreadAndReadAndOpenTheQuestion() {
        backend.insert("comment", Backend.map("userid", uid, "m_subjectid", "q1", "m_read", "0",
                "m_date", "2024-05-01 10:00:00", "m_teachername", "王老师", "m_classname", "数学", "m_childrenid", childId));
        backend.insert("comment", Backend.map("userid", uid, "m_subjectid", "q2", "m_read", "1",
                "m_date", "2024-04-01 10:00:00", "m_teachername", "李老师", "m_classname", "语文", "m_childrenid", childId));
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        TestHost.settle();
        assertEquals("未读评语(1)", TestHost.text(list, R.id.unreadcount));
        assertEquals("已读评语(1)", TestHost.text(list, R.id.readcount));
        GridView unread = list.findViewById(R.id.unread_grid_view);
        android.view.View row = unread.getAdapter().getView(0, null, unread);
        assertEquals("[王老师]", TestHost.text(row, R.id.teachertext));
        assertEquals("[小刚]", TestHost.text(row, R.id.childrentext));

        tap(unread, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("q1", open.getStringExtra("sid"));
    }
}
