/*
 * Robolectric tests drive the paper-making screens end to end: building a paper from the question
 * basket, managing search types, the latest search-paper card, papers made from knowledge points,
 * marking a search paper, smart papers and class papers. Each test seeds the backend with rows
 * through the helpers, builds an activity, clicks its views and popups, and then asserts on
 * toasts, view state and the rows the screens wrote back. setUp resets the static MainView state
 * before each test, and each test then sets its own child id so that only its own seeded rows
 * match. The find and shows helpers walk a view tree depth-first to locate rows by their visible
 * text.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PaperMakingTest {

    /**
     * Backend that the tests seed before opening a screen and read afterwards to check what the
     * screen stored.
     */
    private Backend backend;

    /**
     * MainView fields are static, so they are reset before every test; the self id "u8" matches
     * the userid written into every seeded row.
     */
    @Before
    public void setUp() {
        backend = TestHost.backend();
        MainView.m_SelfID = "u8";
        MainView.m_ClassList = new ArrayList<>();
        MainView.scale = 1f;
    }

    // ---- helpers ----

    /** A class of the child with notebook questions (stem texts) in it; returns their ids. */
    private List<String> classWithQuestions(String child, String classId, String... stems) {
        // The class row carries the child id, so a screen only lists it when MainView.m_ChildrenID
        // is set to the same child.
        backend.insert("classify", Backend.map("id", classId, "userid", "u8", "childrenid", child, "title", "数学",
                "course", "数学", "image", "nclass2", "sendnotice", 0, "archive", 0));
        List<String> ids = new ArrayList<>();
        // Each stem becomes a subject with id classId + "-s" + i and an answer row of type "1"
        // holding the stem text; classWithQuestions("801", "c801", a, b) returns ["c801-s0",
        // "c801-s1"].
        for (int i = 0; i < stems.length; i++) {
            String id = classId + "-s" + i;
            backend.insert("subject", Backend.map("id", id, "classifyid", classId));
            backend.insert("answer", Backend.map("id", id + "-t", "subjectid", id, "type", "1", "content", stems[i]));
            ids.add(id);
        }
        return ids;
    }

    /**
     * Saves a search paper whose questions come as (subjectid, nodeid) pairs and whose title is
     * "数学练习" + id, which the card test later reads back.
     */
    private Map<String, Object> searchPaper(String id, String child, Object... questions) {
        List<Object> relations = new ArrayList<>();
        // Pairs are read two at a time and a trailing odd element is skipped; relation ids use the
        // even index, so ("q1","k11","q3","k12") gives relations id-r0 and id-r2.
        for (int i = 0; i + 1 < questions.length; i += 2)
            relations.add(Backend.map("id", id + "-r" + i, "subjectid", questions[i], "nodeid", questions[i + 1],
                    "parentname", "", "count", 1));
        return backend.insert("searchpaper", Backend.map("id", id, "userid", "u8", "childrenid", child,
                "name", "数学练习" + id, "course", "2", "needdel", 0, "done", "0", "cdone", 1, "osspaper", 0,
                "smartpaper", 0, "createdname", "paper-" + id, "answername", "answer-" + id, "spaper_relations", relations));
    }

    /**
     * Pre-order search that returns the first TextView whose whole text equals the given text, or
     * null when none matches.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /**
     * Like find, but it matches on a substring and only reports whether any TextView in the tree
     * contains it.
     */
    private static boolean shows(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), part))
                    return true;
        return false;
    }

    private static List<?> relations(Map<String, Object> paper, String key) {
        // The cast is unchecked; a missing key gives null.
        return (List<?>) paper.get(key);
    }

    private static String field(Object row, String key) {
        // Writes the row to JSON and parses it back, so Backend.str can read a key from a list
        // element whatever its runtime type.
        return Backend.str(cn.dalmevel.backend.Json.obj(cn.dalmevel.backend.Json.write(row)), key);
    }

    // ---- a. basket to paper ----

    @Test
    public void filterFillsTheBasketAndCheckedQuestionsBecomeANamedPaper() {
        // A second class, c801b, is seeded so that a grid count of 2 shows the filter kept only
        // c801's questions.
        MainView.m_ChildrenID = "801";
        List<String> ids = classWithQuestions("801", "c801", "解方程 2x+1=5", "解不等式 x-3>1");
        classWithQuestions("801", "c801b", "另一本错题");
        // With startfilter set, the screen launches the filter screen for a result as soon as it
        // opens, which the next asserts check.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AddPaperActivity.class)
                .putExtra("startfilter", true).putExtra("classid", "c801");
        ActivityController<AddPaperActivity> controller = Robolectric.buildActivity(AddPaperActivity.class, start).setup();
        AddPaperActivity screen = controller.get();
        Intent filter = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FilterSubjectActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals("c801", filter.getStringExtra("classid"));
        controller.windowFocusChanged(true);
        TestHost.settle();

        // Stands in for the filter screen returning OK with class c801 and an empty master value.
        shadowOf(screen).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("classid", "c801").putExtra("master", ""));
        TestHost.settle();
        GridView grid = screen.findViewById(R.id.listtopic_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Position 1 checks the second question, so the paper must hold ids.get(1) rather than
        // ids.get(0).
        grid.performItemClick(null, 1, 1);
        screen.findViewById(R.id.donebutton).performClick();
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("方程复习");
        TestHost.popup().findViewById(R.id.button2).performClick();
        TestHost.settle();

        assertTrue(screen.isFinishing());
        // The paper is found by the name typed into the popup, which shows that the name entered
        // there is what gets saved.
        Map<String, Object> paper = backend.first("paper", "name", "方程复习");
        assertEquals("1", Backend.str(paper, "type"));
        List<?> rel = backend.find("paperrelation", "paperid", paper.get("id"));
        assertEquals(1, rel.size());
        assertEquals(ids.get(1), field(rel.get(0), "subjectid"));
        // The relation points at the basket row made for the checked question, linking paper,
        // question and basket.
        assertEquals(Backend.str(backend.first("basket", "subjectid", ids.get(1)), "id"), field(rel.get(0), "basketid"));
    }

    @Test
    public void paperNeedsAValidNameAndACheckedQuestionAndTheBasketClears() {
        MainView.m_ChildrenID = "802";
        String id = classWithQuestions("802", "c802", "合并同类项").get(0);
        // The basket row is inserted directly, so the grid fills on opening without going through
        // the filter screen.
        backend.insert("basket", Backend.map("userid", "u8", "childrenid", "802", "subjectid", id, "count", "1"));
        ActivityController<AddPaperActivity> controller = Robolectric.buildActivity(AddPaperActivity.class).setup();
        AddPaperActivity screen = controller.get();
        controller.windowFocusChanged(true);
        TestHost.settle();
        GridView grid = screen.findViewById(R.id.listtopic_grid_view);
        assertEquals(1, grid.getAdapter().getCount());

        // "复习 #1" holds a space and '#', which the name check rejects with its toast.
        screen.findViewById(R.id.donebutton).performClick();
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("复习 #1");
        TestHost.popup().findViewById(R.id.button1).performClick();
        assertEquals("试卷名称只能是中文英文或数字", ShadowToast.getTextOfLatestToast());
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("");
        TestHost.popup().findViewById(R.id.button1).performClick();
        assertEquals("至少出一题", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The clear button asks for confirmation; after done the grid hides and every basket row
        // of child 802 is gone.
        screen.findViewById(R.id.clearbutton).performClick();
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertTrue(backend.find("basket", "childrenid", "802").isEmpty());
    }

    // ---- b. search types and the latest search paper ----

    @Test
    public void searchTypeIsAddedFromTheTitleListsOpenedAndSwipedAway() {
        MainView.m_ChildrenID = "803";
        AddSearchTypeActivity add = Robolectric.buildActivity(AddSearchTypeActivity.class).setup().get();
        LinearLayout grades = add.findViewById(R.id.gradeline);
        LinearLayout editions = add.findViewById(R.id.jcline);
        // Clicking must wait until the edition line has loaded; after a grade is picked, the wait
        // for 北师大版 makes sure the reloaded editions are present before 人教版 is clicked.
        TestHost.until(() -> find(editions, "人教版") != null);
        find(grades, "初一").performClick();
        TestHost.until(() -> find(editions, "北师大版") != null);
        find(editions, "人教版").performClick();
        find(add.findViewById(R.id.xqline), "上学期").performClick();
        add.findViewById(R.id.donebutton).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // Picking edition, grade and term and pressing done stores a searchtype row for this
        // child.
        Map<String, Object> type = backend.first("searchtype", "childrenid", "803");
        assertEquals("初一", type.get("gname"));

        SearcToPaperActivity hub = Robolectric.buildActivity(SearcToPaperActivity.class).setup().get();
        TestHost.settle();
        SwipeMenuListView list = hub.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The hub lists the stored type as edition, grade and term joined by spaces.
        assertTrue(shows(list, "人教版 初一 上学期"));
        // Opening a type passes the subject and the chosen term on to the knowledge-point screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(hub).getNextStartedActivity();
        assertEquals(AddSearcToPaperActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("数学", open.getStringExtra("subject"));
        assertEquals("上学期", open.getStringExtra("tname"));

        // A synthetic right-to-left swipe across the middle of the first row, from near the right
        // edge to x = 10 within 100 ms, opens the row's swipe menu so that its 删除 item can be
        // clicked.
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float right = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
        TestHost.settle();
        find(list, "删除").performClick();
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("1", type.get("del"));
    }

    @Test
    public void latestSearchPaperCardDownloadsChecksAndDeletes() throws Exception {
        MainView.m_ChildrenID = "804";
        // Two (question, node) pairs make the card show 题目数:2.
        searchPaper("sp804", "804", "q1", "k11", "q3", "k12");
        SearcToPaperActivity hub = Robolectric.buildActivity(SearcToPaperActivity.class).setup().get();
        TestHost.settle();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.paper_zoom).getVisibility());
        assertEquals("数学练习sp804", ((TextView) hub.findViewById(R.id.papertitle)).getText().toString());
        assertEquals("数学", ((TextView) hub.findViewById(R.id.classtype)).getText().toString());
        assertEquals("题目数:2", ((TextView) hub.findViewById(R.id.alltext)).getText().toString());

        hub.findViewById(R.id.answerbutton).performClick();
        // The answer file is produced before the viewer is started, so the test waits for a
        // started activity rather than settling once.
        TestHost.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent view = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The answer document is handed to a viewer through the app's own content provider
        // authority.
        assertEquals("cn.dalmevel.client.wordprovider", view.getData().getAuthority());
        File answers = new File(Environment.getExternalStorageDirectory(), "Download/数学练习sp804答案卷.docx");
        // ISO-8859-1 maps each byte to one char, so a .docx zip can be checked for the "PK" header
        // and its word/document.xml entry name as plain text.
        String document = new String(java.nio.file.Files.readAllBytes(answers.toPath()), "ISO-8859-1");
        assertTrue(document.startsWith("PK") && document.contains("word/document.xml"));

        hub.findViewById(R.id.checkpaper).performClick();
        assertEquals(SearchPaperEXActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Opening the marking screen also leaves the chosen paper in the static sharedPaper field.
        assertEquals("sp804", SearcToPaperActivity.sharedPaper.id);

        hub.findViewById(R.id.deletebutton).performClick();
        // Deleting goes through an AlertDialog; pressing its positive button removes the row and
        // hides the card.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.paper_zoom).getVisibility());
        assertTrue(backend.find("searchpaper", "childrenid", "804").isEmpty());
    }

    // ---- c. paper by knowledge points ----

    private static Intent knowledgeTree() {
        // Intent for the knowledge-point screen (subject, edition, grade, term, empty type name),
        // shared by three tests.
        return new Intent(RuntimeEnvironment.getApplication(), AddSearcToPaperActivity.class).putExtra("subject", "数学")
                .putExtra("ename", "人教版").putExtra("gname", "初一").putExtra("tname", "上学期").putExtra("typename", "");
    }

    @Test
    public void checkedKnowledgePointsMakeAPaperOfTheChosenTypeAndCount() {
        MainView.m_ChildrenID = "805";
        AddSearcToPaperActivity tree = Robolectric.buildActivity(AddSearcToPaperActivity.class, knowledgeTree()).setup().get();
        LinearLayout rows = tree.findViewById(R.id.linlay);
        // The tree loads asynchronously; the test waits for the first node's title, which includes
        // its question total, before counting rows.
        TestHost.until(() -> shows(rows, "正数和负数（总计:2题）"));
        assertEquals(6, rows.getChildCount());

        // Clicking a node row shows its expandable child list; a point is checked by clicking the
        // parent of its label.
        View leaf = rows.getChildAt(1);
        leaf.performClick();
        assertEquals(View.VISIBLE, leaf.findViewById(R.id.exlinlay).getVisibility());
        ((View) find(leaf, "正数和负数的概念").getParent()).performClick();
        tree.findViewById(R.id.donebutton).performClick();
        LinearLayout types = TestHost.popup().findViewById(R.id.selecttype);
        // The type popup offers three choices here; index 1 is 选择题, and the count field is then
        // set to 5.
        assertEquals(3, types.getChildCount());
        assertTrue(shows(types.getChildAt(1), "选择题"));
        types.getChildAt(1).findViewById(R.id.selectbutton).performClick();
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("5");
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();

        assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        assertTrue(tree.isFinishing());
        Map<String, Object> paper = backend.first("searchpaper", "childrenid", "805");
        List<?> rel = relations(paper, "spaper_relations");
        // Only q1 belongs to the checked point, so the paper gets one relation even though 5
        // questions were asked for.
        assertEquals(1, rel.size());
        assertEquals("q1", field(rel.get(0), "subjectid"));
    }

    @Test
    public void paperCanBeMadeWhenTheQuestionTypesFailToLoad() {
        MainView.m_ChildrenID = "806";
        String wrong = classWithQuestions("806", "c806", "去括号 -(a-b)").get(0);
        // The question-type table is copied and emptied to make type loading find nothing, then
        // refilled in finally so that later tests see it even if an assert here fails.
        List<Map<String, Object>> bank = new ArrayList<>(backend.table("paperbank"));
        backend.table("paperbank").clear();
        try {
            AddSearcToPaperActivity tree = Robolectric.buildActivity(AddSearcToPaperActivity.class, knowledgeTree()).setup().get();
            LinearLayout rows = tree.findViewById(R.id.linlay);
            // Row 5 is the class-question node; the wait also requires its child list to hold the
            // one notebook entry.
            TestHost.until(() -> rows.getChildCount() == 6
                    && ((ViewGroup) rows.getChildAt(5).findViewById(R.id.exlinlay)).getChildCount() == 1);
            View classType = rows.getChildAt(5);
            classType.performClick();
            ((View) find(classType.findViewById(R.id.exlinlay), "未分类错题(班级错题)").getParent()).performClick();
            tree.findViewById(R.id.donebutton).performClick();
            // With no types loaded, the popup offers a single choice, and the paper is still made.
            assertEquals(1, ((LinearLayout) TestHost.popup().findViewById(R.id.selecttype)).getChildCount());
            ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("3");
            TestHost.popup().findViewById(R.id.done).performClick();
            TestHost.settle();
            assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        }
        finally {
            backend.table("paperbank").addAll(bank);
        }
        Map<String, Object> paper = backend.first("searchpaper", "childrenid", "806");
        List<?> rel = relations(paper, "spaper_relations");
        // A notebook question taken this way is stored under the node id "classtype".
        assertEquals(wrong, field(rel.get(0), "subjectid"));
        assertEquals("classtype", field(rel.get(0), "nodeid"));
    }

    // ---- d. mark a search paper ----

    @Test
    public void searchPaperWithoutQuestionsClosesItsMarkingScreen() {
        MainView.m_ChildrenID = "810";
        // No pairs are given, so the paper has no questions and the marking screen reports 载入失败
        // and finishes.
        searchPaper("sp810", "810");
        SearcToPaperActivity hub = Robolectric.buildActivity(SearcToPaperActivity.class).setup().get();
        TestHost.settle();
        hub.findViewById(R.id.checkpaper).performClick();
        SearchPaperEXActivity mark = Robolectric.buildActivity(SearchPaperEXActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        assertEquals("载入失败", ShadowToast.getTextOfLatestToast());
        assertTrue(mark.isFinishing());
    }

    @Test
    public void searchPaperIsMarkedQuestionByQuestionAndSubmitted() {
        MainView.m_ChildrenID = "807";
        String wrong = classWithQuestions("807", "c807", "3x=12，求x").get(0);
        // Two questions: a bank question q1 and this child's notebook question under the classtype
        // node, giving the counter 1/2.
        searchPaper("sp807", "807", "q1", "k11", wrong, "classtype");
        SearcToPaperActivity hub = Robolectric.buildActivity(SearcToPaperActivity.class).setup().get();
        TestHost.settle();
        hub.findViewById(R.id.checkpaper).performClick();
        SearchPaperEXActivity mark = Robolectric.buildActivity(SearchPaperEXActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        TestHost.settle();
        TextView counter = mark.findViewById(R.id.currentsubject);
        assertEquals("1/2", counter.getText().toString());

        // The first question is marked as a mistake before moving on; the second is then marked
        // undone.
        mark.findViewById(R.id.mistakerel).performClick();
        mark.findViewById(R.id.nextbutton).performClick();
        TestHost.settle();
        assertEquals("2/2", counter.getText().toString());
        // The second fragment renders the notebook stem, which shows that classtype relations load
        // their text from the notebook.
        Fragment second = mark.getSupportFragmentManager().getFragments().get(1);
        assertTrue(shows(second.getView().findViewById(R.id.topic_image), "3x=12，求x"));
        mark.findViewById(R.id.undonerel).performClick();

        // The outline popup jumps back to a question; label1 goes to the first, so the counter
        // returns to 1/2.
        mark.findViewById(R.id.outlinebutton).performClick();
        TestHost.popup().findViewById(R.id.label1).performClick();
        assertEquals("1/2", counter.getText().toString());

        mark.findViewById(R.id.rightbutton).performClick();
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> results = backend.find("searchresult", "spaperid", "sp807");
        // Only the question marked as a mistake produced a result row, stored with result "2", and
        // the paper is flagged done.
        assertEquals(1, results.size());
        assertEquals("q1", results.get(0).get("subjectid"));
        assertEquals("2", results.get(0).get("result"));
        assertEquals("1", backend.first("searchpaper", "id", "sp807").get("done"));
    }

    // ---- e. smart paper ----

    @Test
    public void smartPaperIsAskedForAClassWithACount() {
        MainView.m_ChildrenID = "808";
        classWithQuestions("808", "c808", "因式分解 x²-1", "约分 2/4");
        // A physics class with no questions is added next to the math class, so the list shows two
        // classes and the second one has nothing to draw from.
        backend.insert("classify", Backend.map("id", "c808b", "userid", "u8", "childrenid", "808", "title", "物理",
                "course", "物理", "image", "nclass4", "sendnotice", 0, "archive", 0));
        SmartPaperActivity screen = Robolectric.buildActivity(SmartPaperActivity.class).setup().get();
        TestHost.settle();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // The count field starts at 20; set to 0 here, the paper still gets both of the class's
        // questions.
        assertEquals("20", ((EditText) TestHost.popup().findViewById(R.id.textcontent)).getText().toString());
        ((EditText) TestHost.popup().findViewById(R.id.textcontent)).setText("0");
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> paper = backend.first("searchpaper", "childrenid", "808");
        assertEquals("1", Backend.str(paper, "smartpaper"));
        assertEquals(2, relations(paper, "spaper_relations").size());

        list.performItemClick(null, 1, 1);
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();
        // Picking the empty physics class makes the popup title say that the subject has no
        // notebook questions yet.
        assertEquals("该科目还没有错题", ((TextView) TestHost.popup().findViewById(R.id.title)).getText().toString());
    }

    // ---- f. class paper ----

    @Test
    public void classQuestionsAreReportedCheckedAndMadeIntoAPaper() {
        MainView.m_ChildrenID = "809";
        AddSearcToPaperActivity tree = Robolectric.buildActivity(AddSearcToPaperActivity.class, knowledgeTree()).setup().get();
        // The right button opens the class-paper screen, with a class name built from the stage,
        // subject and edition.
        tree.findViewById(R.id.rightbutton).performClick();
        Intent start = shadowOf(tree).getNextStartedActivity();
        assertEquals("初中数学人教版", start.getStringExtra("classname"));
        ClassAddPaperActivity screen = Robolectric.buildActivity(ClassAddPaperActivity.class, start).setup().get();
        TestHost.settle();
        GridView grid = screen.findViewById(R.id.listtopic_grid_view);
        assertEquals(6, grid.getAdapter().getCount());

        // The report button is taken from a view the adapter builds for position 0; reporting q1
        // removes it, leaving 5 items.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.topic_gridview_report).performClick();
        TestHost.settle();
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(5, grid.getAdapter().getCount());

        screen.findViewById(R.id.donebutton).performClick();
        assertEquals("至少出一题", ShadowToast.getTextOfLatestToast());
        // After q1 is removed the positions shift, so position 0 is q2 and position 3 is q5, which
        // the relations then show.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 3, 3);
        screen.findViewById(R.id.donebutton).performClick();
        TestHost.settle();
        assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        List<?> rel = relations(backend.first("searchpaper", "childrenid", "809"), "spaper_relations");
        assertEquals(Arrays.asList("q2", "q5"), Arrays.asList(field(rel.get(0), "subjectid"), field(rel.get(1), "subjectid")));
        assertEquals("q1", backend.first("report", "userid", "u8").get("subjectid"));
    }
}
