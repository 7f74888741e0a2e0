/*
 * Drives the client's exercise screens end to end under Robolectric: each test seeds rows into an
 * in-process backend, builds activities, clicks their views, then checks toasts, started or result
 * intents and backend rows. setUp creates a fresh user and child and writes them into MainView's
 * static fields, which the activities read as shared state. paper() builds a three-question paper
 * and ends by clicking it in the paper list. The marking tests then start PaperEXActivity with no
 * extras, so it finds the paper only through that earlier selection (PaperListActivity.g_Paper).
 * The filter tests instead fill MainView's static option lists by hand before building their
 * activity.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.paper.CompletedView;

/**
 * The Robolectric runner gives each test a simulated Android environment, so activities can be
 * built, clicked and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    /**
     * Tests both seed this backend and read its tables back to check what the client sent.
     */
    private Backend backend;
    private String user;
    private String child;

    @Before
    public void setUp() {
        // Runs before every test, so each test gets its own user and child ids.
        backend = TestHost.backend();
        user = (String) backend.insert("users", Backend.map("phone", "13600000000")).get("id");
        child = (String) backend.insert("children", Backend.map("userid", user, "nickname", "小明")).get("id");
        // Activities read the current user and child from these statics, not from intents, so they
        // must be set before any activity is built.
        MainView.m_SelfID = user;
        MainView.m_ChildrenID = child;
        MainView.scale = 1f;
    }

    /** A paper of three questions s1..s3 (s1 in a class of the child), picked in the paper list. */
    private String paper() {
        // Subject s1 is linked to this class below, which is why the first question page labels
        // its class "数学:".
        String classId = (String) backend.insert("classify", Backend.map("childrenid", child, "title", "数学",
                "course", "数学", "image", "nclass1", "sendnotice", "0", "archive", "0")).get("id");
        // Inserted with done "0", the paper is seeded as not yet completed.
        String paperId = (String) backend.insert("paper", Backend.map("userid", user, "childrenid", child,
                "name", "第一单元", "course", "错题篓", "type", "0", "needdel", 0, "done", "0")).get("id");
        // Relation ids are fixed as r1..r3, with count 1..3, so resultsFromServerGoToBasket can
        // seed answers against r1 and r2 directly.
        for (int i = 1; i <= 3; i++)
            backend.insert("paperrelation", Backend.map("id", "r" + i, "paperid", paperId, "subjectid", "s" + i,
                    "count", i, "sim", ""));
        // Only s1 gets a subject row and a class; s2 and s3 exist only through their relations.
        backend.insert("subject", Backend.map("id", "s1", "childrenid", child, "classifyid", classId));
        // The paper list works from MainView.m_ChildList, so it gets one entry carrying this
        // child's id.
        ChildData c = new ChildData();
        c.m_ID = child;
        MainView.m_ChildList = new ArrayList<>(List.of(c));
        PaperListActivity list = Robolectric.buildActivity(PaperListActivity.class).setup().get();
        // Lets the list's background loading finish before the grid is read; without it the
        // adapter may still be empty.
        TestHost.settle();
        GridView grid = list.findViewById(R.id.listpaper_grid_view);
        // Clicking the first item selects the paper that the activities started afterwards will
        // work on.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return paperId;
    }

    @Test
    public void markPaperAndSubmit() throws Exception {
        String paperId = paper();
        // An answer of type "1" holds plain text, and the first page shows it as a text view
        // inside topic_image.
        backend.insert("answer", Backend.map("subjectid", "s1", "type", "1", "content", "1+1=?"));
        TestHost.localStore();
        PaperEXActivity ex = Robolectric.buildActivity(PaperEXActivity.class).setup().get();
        TestHost.settle();
        // The counter reads current position over total, so "1/3" is the first of the three
        // relations.
        assertEquals("1/3", ((TextView) ex.findViewById(R.id.currentsubject)).getText().toString());
        View first = ((ViewPager) ex.findViewById(R.id.viewflipper)).getChildAt(0);
        assertEquals("数学:", ((TextView) first.findViewById(R.id.classtxt)).getText().toString());
        LinearLayout stem = (LinearLayout) first.findViewById(R.id.topic_image);
        assertEquals("1+1=?", ((TextView) stem.getChildAt(0).findViewById(R.id.imgview)).getText().toString());

        // Back while marking asks for confirmation first; cancelling must leave the activity
        // running.
        ex.onBackPressed();
        assertEquals("是否放弃修改", ((TextView) TestHost.popup().findViewById(R.id.title)).getText().toString());
        TestHost.popup().findViewById(R.id.cancel).performClick();
        assertFalse(ex.isFinishing());

        // s1 is marked as a mistake, then the shot button starts PhotoActivity for a result.
        ex.findViewById(R.id.mistakerel).performClick();
        ex.findViewById(R.id.shotbutton).performClick();
        Intent photo = shadowOf(ex).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo file is written before the result is delivered, because the activity reads it
        // while handling RESULT_OK.
        TestHost.write(new File(Environment.getExternalStorageDirectory(), ".dalmevel/images/tmp.jpg"), TestHost.jpeg());
        shadowOf(ex).receiveResult(photo, Activity.RESULT_OK, new Intent());

        // Moves to s2 and marks it undone, then opens the outline sheet to jump straight to
        // question three.
        ex.findViewById(R.id.nextbutton).performClick();
        ex.findViewById(R.id.undonerel).performClick();
        ex.findViewById(R.id.outlinebutton).performClick();
        LinearLayout sheet = (LinearLayout) TestHost.popup().findViewById(R.id.content);
        sheet.getChildAt(0).findViewById(R.id.label3).performClick();
        assertEquals("3/3", ((TextView) ex.findViewById(R.id.currentsubject)).getText().toString());

        // The confirm popup's done button submits; settle waits for the network calls to finish.
        ex.findViewById(R.id.rightbutton).performClick();
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();

        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> marks = backend.find("paperanswer", "paperid", paperId);
        // Only two answers are stored: s2, marked undone, gets no row.
        assertEquals(2, marks.size());
        // Stored result "2" is a mistake and "1" is correct, so s3, which got no mark click,
        // counts as correct.
        assertEquals("2", backend.first("paperanswer", "subjectid", "s1").get("result"));
        assertEquals("1", backend.first("paperanswer", "subjectid", "s3").get("result"));
        Map<String, Object> sent = TestHost.last(backend, "/if/sendpaperclientupdateexmaster");
        // The request carries one subjectdata entry per stored answer, again two.
        assertEquals(2, ((List<?>) sent.get("subjectdata")).size());
        // The captured photo sits as one pending local upload until a sync sends it.
        assertEquals(1, DBTool.m_UploadHelper.CountUpload());
        assertTrue(new UpdateService().syncOnce());
        assertEquals(0, DBTool.m_UploadHelper.CountUpload());
        // The uploaded JSON names the image id, and the matching backend image row must hold
        // non-empty image data.
        Object photoId = Backend.obj(TestHost.last(backend, "/interface/uploaddata").get("jsondata")).get("id");
        assertTrue(Backend.str(backend.first("image", "id", photoId), "imagedata").length() > 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("sid", "s1")).setup().get();
        TestHost.settle();
        String marked = Backend.str(backend.first("paperanswer", "subjectid", "s1"), "createdAt");
        // The detail screen's second result line joins the date of the stored mark with the review
        // result, here the mistake label.
        assertEquals(AppUtils.ParseTimeNoTime(marked) + "复习结果:错误",
                ((TextView) ((LinearLayout) detail.findViewById(R.id.resultlin)).getChildAt(1)).getText().toString());
        Intent done = shadowOf(ex).getNextStartedActivity();
        assertEquals(PaperDoneActivity.class.getName(), done.getComponent().getClassName());
        // The intent codes differ from the stored ones: in question order s1, s2, s3, 1 is wrong,
        // 0 undone and 2 correct.
        assertEquals("1_0_2", done.getStringExtra("result"));
        // Subject ids are joined with underscores in the same order as the result codes.
        assertEquals("s1_s2_s3", done.getStringExtra("subject"));
    }

    @Test
    public void resultsFromServerGoToBasket() throws Exception {
        String paperId = paper();
        // The seeded results are correct for s1 ("1") and wrong for s2 ("2"); s3 has no answer and
        // counts as not done.
        backend.insert("paperanswer", Backend.map("paperid", paperId, "relationid", "r1", "subjectid", "s1",
                "count", 1, "result", "1", "createdAt", "2026-12-01 10:00:00"));
        backend.insert("paperanswer", Backend.map("paperid", paperId, "relationid", "r2", "subjectid", "s2",
                "count", 2, "result", "2", "createdAt", "2026-12-01 10:00:00"));
        PaperDoneActivity done = Robolectric.buildActivity(PaperDoneActivity.class,
                new Intent().putExtra("sid", paperId)).setup().get();
        // Progress is the share of correct answers as a whole percent: 1 of 3 gives 33. The wait
        // covers its asynchronous update.
        TestHost.until(() -> ((CompletedView) done.findViewById(R.id.tasks_view)).getProgress() == 33);

        assertEquals("正确: 1题    错误: 1题    未做: 1题", ((TextView) done.findViewById(R.id.content)).getText().toString());
        assertEquals(33, ((CompletedView) done.findViewById(R.id.tasks_view)).getProgress());
        // Opened from stored results, the screen offers the button that redoes the paper.
        assertEquals(View.VISIBLE, done.findViewById(R.id.rightbutton).getVisibility());

        LinearLayout rows = (LinearLayout) done.findViewById(R.id.contentline);
        // The first row opens s2, not s1, so the correct question is not the first row listed.
        rows.getChildAt(0).findViewById(R.id.label2).performClick();
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s2", detail.getStringExtra("sid"));

        done.findViewById(R.id.adderrorbutton).performClick();
        TestHost.settle();
        // The wrong s2 and the undone s3 both go into the basket, in that order; the correct s1 is
        // left out.
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> basket = backend.find("basket", "childrenid", child);
        assertEquals(2, basket.size());
        assertEquals("s2", basket.get(0).get("subjectid"));
        assertEquals("s3", basket.get(1).get("subjectid"));

        // The right button starts the exercise screen again.
        done.findViewById(R.id.rightbutton).performClick();
        assertEquals(PaperEXActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void masteredQuestionIsReviewedAfterSync() {
        String paperId = paper();
        // The class id comes from the paper selected in paper(), so the new subject joins the same
        // class.
        String classId = PaperListActivity.g_Paper.m_ClassId;
        Object sid = backend.insert("subject", Backend.map("classifyid", classId,
                "newupdatedAt", "2026-12-01 10:00:00", "newcreatedAt", "2026-12-01 10:00:00")).get("id");
        // The first relation is repointed from s1 to the new subject, so that subject becomes
        // question one.
        backend.find("paperrelation", "paperid", paperId).get(0).put("subjectid", sid);
        backend.insert("answer", Backend.map("subjectid", sid, "type", "1", "content", "1+1=?"));
        TestHost.localStore();
        UpdateService sync = new UpdateService();
        // A first sync runs before the exercise screen is built, so the client works on the
        // freshly seeded subject.
        assertTrue(sync.syncOnce());
        PaperEXActivity ex = Robolectric.buildActivity(PaperEXActivity.class).setup().get();
        TestHost.settle();
        // Marks the question mastered, then submits through the confirm popup.
        ex.findViewById(R.id.masterrel).performClick();
        ex.findViewById(R.id.rightbutton).performClick();
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();

        // A second sync is needed before the class list shows the submitted result.
        assertTrue(sync.syncOnce());
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent().putExtra("sid", classId).putExtra("name", "数学")).setup().get();
        TestHost.settle();
        // The class list then counts one question in its review total.
        assertEquals("1", TestHost.text(list, R.id.allreview));
    }

    @Test
    public void markingAPaperThatFailedToLoadKeepsTheScreen() {
        // A bare paper with only a name stands in for a selection whose details could not be
        // fetched.
        PaperListActivity.g_Paper = new cn.dalmevel.client.paper.Paper();
        PaperListActivity.g_Paper.m_Name = "第一单元";
        String host = AppUtils.host;
        // Port 1 on localhost refuses connections, so every request fails; the finally block
        // restores the host for later tests.
        AppUtils.host = "http://127.0.0.1:1";
        try {
            PaperEXActivity ex = Robolectric.buildActivity(PaperEXActivity.class).setup().get();
            TestHost.settle();
            // The failed load is reported with the send-failure toast.
            assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
            ex.findViewById(R.id.mistakerel).performClick();
            // Marking a question on such a paper must not close the screen.
            assertFalse(ex.isFinishing());
        }
        finally {
            AppUtils.host = host;
        }
    }

    @Test
    public void resultsOfJustMarkedPaper() throws Exception {
        // With donepaper set, results come from the intent rather than the backend: codes 2_2_1_2
        // give three correct and one wrong, so progress is 3 of 4, or 75.
        PaperDoneActivity done = Robolectric.buildActivity(PaperDoneActivity.class, new Intent()
                .putExtra("donepaper", true).putExtra("result", "2_2_1_2").putExtra("subject", "a_b_c_d")
                .putExtra("name", "第二单元").putExtra("time", "2026-12-18 10:00:00")).setup().get();
        TestHost.until(() -> ((CompletedView) done.findViewById(R.id.tasks_view)).getProgress() == 75);
        assertEquals("正确: 3题    错误: 1题    未做: 0题", ((TextView) done.findViewById(R.id.content)).getText().toString());
        assertEquals(75, ((CompletedView) done.findViewById(R.id.tasks_view)).getProgress());
        // After a fresh marking, the add-to-basket row is shown and the redo button is hidden, the
        // opposite of the stored-results case.
        assertEquals(View.VISIBLE, done.findViewById(R.id.adderrorrel).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.rightbutton).getVisibility());
    }

    /**
     * Builds a filter option bound to one class, as the filter screens list only the options whose
     * classId matches the chosen class.
     */
    private static FilterOption option(String id, String name, String classId) {
        FilterOption o = new FilterOption();
        o.id = id;
        o.name = name;
        o.classId = classId;
        return o;
    }

    @Test
    public void filterSubjectsAsksToClearBasket() {
        MainView.m_ClassList = new ArrayList<>();
        for (String id : new String[]{"c1", "c2"}) {
            ClassType c = new ClassType();
            c.m_id = id;
            // Two classes, c1 and c2; only c1 is chosen below.
            c.m_Name = id.equals("c1") ? "数学" : "语文";
            MainView.m_ClassList.add(c);
        }
        MainView.topicTypeOptions.clear();
        // t1 and t2 share a name but belong to different classes, so the result must carry the id
        // to tell them apart.
        MainView.topicTypeOptions.add(option("t1", "选择题", "c1"));
        MainView.topicTypeOptions.add(option("t2", "选择题", "c2"));
        MainView.topicTypeOptions.add(option("t3", "填空题", "c2"));

        FilterSubjectActivity filter = Robolectric.buildActivity(FilterSubjectActivity.class).setup().get();
        LinearLayout classes = (LinearLayout) filter.findViewById(R.id.classline);
        ((LinearLayout) classes.getChildAt(0)).findViewById(R.id.label1).performClick();
        LinearLayout types = (LinearLayout) filter.findViewById(R.id.topictypeline);
        TextView type = (TextView) types.getChildAt(0).findViewById(R.id.label1);
        assertEquals("选择题", type.getText().toString());
        // Before it is chosen, the type row's second label is invisible.
        assertEquals(View.INVISIBLE, types.getChildAt(0).findViewById(R.id.label2).getVisibility());
        type.performClick();
        filter.findViewById(R.id.allmasterbutton).performClick();
        filter.findViewById(R.id.donebutton).performClick();

        // Finishing with the mastery filter asks whether to clear the basket; cancel answers no
        // but still finishes.
        assertEquals("是否清空错题篓", ((TextView) TestHost.popup().findViewById(R.id.title)).getText().toString());
        TestHost.popup().findViewById(R.id.cancel).performClick();
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("c1", result.getStringExtra("classid"));
        assertEquals("t1", result.getStringExtra("type"));
        // The master extra is set by the allmaster button and is passed through as it stands.
        assertEquals("01", result.getStringExtra("master"));
        // The default of true makes this fail unless the activity explicitly sends clear as false.
        assertFalse(result.getBooleanExtra("clear", true));
    }

    @Test
    public void filterListRejectsEndBeforeStart() {
        MainView.keywordOptions.clear();
        MainView.keywordOptions.add(option("k1", "易错", "c1"));
        MainView.keywordOptions.add(option("k2", "难题", "c2"));
        FilterListActivity filter = Robolectric.buildActivity(FilterListActivity.class,
                new Intent().putExtra("classid", "c1")).setup().get();
        LinearLayout keywords = (LinearLayout) filter.findViewById(R.id.keywordline);
        // Only k1 belongs to class c1, so exactly one keyword row is built.
        assertEquals(1, keywords.getChildCount());
        keywords.getChildAt(0).findViewById(R.id.label1).performClick();
        ((EditText) filter.findViewById(R.id.posstart)).setText("5");
        ((EditText) filter.findViewById(R.id.posend)).setText("3");
        filter.findViewById(R.id.donebutton).performClick();
        // End 3 below start 5 is rejected with a toast and the screen stays open.
        assertEquals("结束编号小于起始编号", ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        ((EditText) filter.findViewById(R.id.posend)).setText("8");
        filter.findViewById(R.id.donebutton).performClick();
        Intent result = shadowOf(filter).getResultIntent();
        // Keywords come back by name, not id, and the range numbers as the strings typed in.
        assertEquals("易错", result.getStringExtra("keyword"));
        assertEquals("5", result.getStringExtra("startcount"));
        assertEquals("8", result.getStringExtra("endcount"));
    }

    @Test
    public void homeFillsTheFilterChoicesOfItsClasses() {
        String classId = (String) backend.insert("classify", Backend.map("childrenid", child, "title", "数学",
                "course", "数学", "image", "nclass1", "sendnotice", 0L)).get("id");
        for (String[] kind : new String[][]{{"topictype", "选择题"}, {"label", "易错"}, {"knowledge", "方程"}})
            backend.insert(kind[0], Backend.map("userid", user, "childrenid", child, "classid", classId, "name", kind[1]));
        // The stored id makes MainView load as this user, and starting it fills the static option
        // lists the filter screen reads.
        TestHost.prefs().edit().putString("dalmevel_id", user).commit();
        Robolectric.buildActivity(MainView.class).setup();
        TestHost.settle();

        FilterListActivity filter = Robolectric.buildActivity(FilterListActivity.class,
                new Intent().putExtra("classid", classId)).setup().get();
        for (Object[] line : new Object[][]{{R.id.topictypeline, "选择题"}, {R.id.keywordline, "易错"}, {R.id.knowledgeline, "方程"}})
            assertEquals(line[1], TestHost.text(((LinearLayout) filter.findViewById((Integer) line[0])).getChildAt(0), R.id.label1));
    }

    @Test
    public void answerPhotosGoToObjectStore() throws Exception {
        UploadPaperAnswerActivity up = Robolectric.buildActivity(UploadPaperAnswerActivity.class,
                new Intent().putExtra("paperid", "p1")).setup().get();
        // Submitting with no photo is refused with a toast.
        up.findViewById(R.id.rightbutton).performClick();
        assertEquals("至少上传一个答题结果", ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) up.findViewById(R.id.listpaper_grid_view);
        // The grid starts with a single item, the one that adds a photo.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        TestHost.popup().findViewById(R.id.button1).performClick();
        Intent camera = shadowOf(up).getNextStartedActivityForResult().intent;
        // The camera intent must name an output file; the test writes a JPEG to currentImagePath
        // before returning the result.
        assertNotNull(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        TestHost.write(new File(up.currentImagePath), TestHost.jpeg());
        shadowOf(up).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(2, grid.getAdapter().getCount());

        up.findViewById(R.id.rightbutton).performClick();
        // Upload runs in the background, so the test waits until the activity finishes itself.
        TestHost.until(up::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        String name = up.answerImages.get(0).imageName;
        Map<String, Object> object = backend.first("ossobject", "key", "paperanswer/" + name + ".jpg");
        byte[] sent = up.readImageBytes(name);
        // The stored object's md5 is the Base64 of the MD5 digest of the exact bytes read back for
        // that image.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(sent)), object.get("md5"));
        // The paper keeps the image name, not the object key, as its upload path.
        assertEquals(name, backend.first("paperansweruploads", "paperid", "p1").get("imagepath"));
    }

    @Test
    public void fitImageSendsSize() throws Exception {
        // The image lives in the app's files directory and is passed to the activity by path.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fit.jpg");
        TestHost.write(image, TestHost.jpeg());
        FitImageActivity fit = Robolectric.buildActivity(FitImageActivity.class,
                new Intent().putExtra("sid", "img1").putExtra("path", image.getPath())).setup().get();
        assertEquals(View.VISIBLE, fit.findViewById(R.id.zoom_image_view).getVisibility());
        fit.findViewById(R.id.fitnext).performClick();
        TestHost.settle();

        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(fit).getResultCode());
        Map<String, Object> row = backend.first("fitsize", "sid", "img1");
        // The width stored by the backend must equal the float width returned in the result
        // intent; -1 marks a missing extra.
        assertEquals(row.get("fwidth"), "" + shadowOf(fit).getResultIntent().getFloatExtra("width", -1));
    }
}
