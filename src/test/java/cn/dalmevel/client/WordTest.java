/*
 * Robolectric tests for the textbook word screens, run against the Backend that TestHost starts:
 * the word list (select, master, filter, open a word, make a review paper), the limit on how many
 * words one paper may take, the word detail, marking a paper, and the results screen. Each test
 * sets MainView statics that the screens read, then seeds data through AppUtils.postSync or
 * backend.insert. It builds the activity with Robolectric and calls TestHost.settle so posted work
 * and requests finish before asserting on views and on the rows the backend stored. Each test uses
 * its own child id, so lookups by childrenid find only that test's rows.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.textbook.TextBookActivity;
import cn.dalmevel.client.textbook.WordDetailActivity;
import cn.dalmevel.client.textbook.WordListActivity;
import cn.dalmevel.client.textbook.WordPaperDoneActivity;
import cn.dalmevel.client.textbook.WordPaperEXActivity;

@RunWith(RobolectricTestRunner.class)
public class WordTest {

    /**
     * Replaced in every setUp; the tests query it through find and first for rows the screens
     * caused.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // TestHost.backend also points AppUtils.host and the HTTP proxy at the backend, so it has
        // to run before any activity is built.
        backend = TestHost.backend();
        // Matches the userid in the JSON bodies that makePaper and the tests post by hand.
        MainView.m_SelfID = "u-word";
        MainView.scale = 2f;
    }

    /** Opens the child's words of class 1 and makes a paper of the first three, as the word list does. */
    private String makePaper(String child) {
        // Set first because the hub that openOnlyPaper builds later reads MainView for the child.
        MainView.m_ChildrenID = child;
        // After this call the backend holds the child's class 1 words, which the next line reads.
        AppUtils.postSync("/iftextbook/getuseword", "{\"userid\":\"u-word\",\"sendid\":1,\"childrenid\":\"" + child + "\"}");
        List<Map<String, Object>> words = backend.find("childwords", "childrenid", child);
        // Takes the first three rows, so it needs at least three words; fewer would throw
        // IndexOutOfBoundsException.
        AppUtils.postSync("/iftextbook/insertwordpaper", "{\"userid\":\"u-word\",\"classid\":1,\"childrenid\":\"" + child
                + "\",\"sendid\":[" + words.get(0).get("id") + "," + words.get(1).get("id") + "," + words.get(2).get("id") + "]}");
        // Returns the id as a String, the form the done screen receives as its sid extra.
        return Backend.str(backend.first("wordpapers", "childrenid", child), "id");
    }

    /**
     * Returns the first row whose word matches, or null when none does.
     */
    private Map<String, Object> word(String child, String word) {
        for (Map<String, Object> w : backend.find("childwords", "childrenid", child))
            if (w.get("word").equals(word))
                return w;
        return null;
    }

    /** The screen the textbook hub starts for its only paper. */
    private Intent openOnlyPaper() {
        // sid 1 is the class whose words makePaper used, so the hub lists that paper.
        TextBookActivity hub = Robolectric.buildActivity(TextBookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextBookActivity.class).putExtra("sid", 1).putExtra("name", "Unit 1"))
                .setup().get();
        TestHost.settle();
        ListView list = hub.findViewById(R.id.paperlist);
        // Exactly one paper, so position 0 is the one makePaper created.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Gives the hub's intent without starting it; callers build that activity from it.
        return shadowOf(hub).getNextStartedActivity();
    }

    @Test
    public void wordListMastersWordsFiltersAndMakesPaper() {
        MainView.m_ChildrenID = "c-word-list";
        WordListActivity list = Robolectric.buildActivity(WordListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class).putExtra("sid", 1).putExtra("name", "Unit 1"))
                .setup().get();
        TestHost.settle();
        GridView grid = list.findViewById(R.id.listtopic_grid_view);
        // All six class 1 words are shown before any filter is applied.
        assertEquals(6, grid.getAdapter().getCount());

        // A cell built with a null convertView still carries the adapter's check handler, so
        // clicking it selects word 0.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.check).performClick();
        TestHost.settle();
        assertEquals("已选:1", ((TextView) list.findViewById(R.id.selectcount)).getText().toString());
        list.findViewById(R.id.remasterbutton).performClick();
        TestHost.settle();
        Map<String, Object> apple = word("c-word-list", "apple");
        // Word 0 is apple, and the remaster button stored it as mastered.
        assertEquals("1", Backend.str(apple, "master"));

        // With one of six mastered, this filter leaves 1 and the other leaves the 5 that are not
        // mastered.
        list.findViewById(R.id.unreviewbutton).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        list.findViewById(R.id.reviewbutton).performClick();
        assertEquals(5, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.check).performClick();
        list.findViewById(R.id.remasterbutton).performClick();
        TestHost.settle();
        // Remastering inside the filtered view reapplies the filter, so 5 drops to 4.
        assertEquals(4, grid.getAdapter().getCount());
        list.findViewById(R.id.allbuttonolg).performClick();
        assertEquals(6, grid.getAdapter().getCount());

        View cell = grid.getAdapter().getView(0, null, grid);
        // In the all view, position 0 is apple again, so the detail is opened for apple's id.
        grid.performItemClick(cell, 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Backend.str(apple, "id"), String.valueOf(detail.getIntExtra("sid", 0)));

        // The stored paper holds only apple's id, which shows the earlier selections did not carry
        // past the remaster steps.
        cell.findViewById(R.id.check).performClick();
        list.findViewById(R.id.reviewpaperbutton).performClick();
        TestHost.settle();
        Map<String, Object> paper = backend.first("wordpapers", "childrenid", "c-word-list");
        assertEquals(Backend.str(apple, "id"), paper.get("subjectids"));
        // This button stores type 3, and the list closes after the paper is made.
        assertEquals("3", Backend.str(paper, "type"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void wordPaperNeedsOneToFortyTwoWords() {
        MainView.m_ChildrenID = "c-word-many";
        // 43 words, one over the 42 allowed. Class 9 keeps them apart from the class 1 words.
        for (int i = 0; i < 43; i++)
            backend.insert("childwords", Backend.map("id", 90000L + i, "childrenid", "c-word-many", "classid", "9",
                    "word", "w" + i, "error", 0L, "right", 0L, "master", 0L));
        WordListActivity list = Robolectric.buildActivity(WordListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class).putExtra("sid", 9))
                .setup().get();
        TestHost.settle();
        // With nothing selected, the first toast appears and no request is sent.
        list.findViewById(R.id.paperbutton).performClick();
        assertEquals("至少选择一个", ShadowToast.getTextOfLatestToast());
        // Select all takes all 43, so the second toast, the 42-word limit, must fire.
        list.findViewById(R.id.selectall).performClick();
        list.findViewById(R.id.paperbutton).performClick();
        assertEquals("每次复习或背诵不能超过42个单词", ShadowToast.getTextOfLatestToast());
        // Settling first makes sure no late request stored a paper before the two checks below.
        TestHost.settle();
        assertNull(backend.first("wordpapers", "childrenid", "c-word-many"));
        assertFalse(list.isFinishing());
    }

    @Test
    public void wordDetailShowsTheWordAndClosesLoading() {
        MainView.m_ChildrenID = "c-word-detail";
        AppUtils.postSync("/iftextbook/getuseword", "{\"userid\":\"u-word\",\"sendid\":1,\"childrenid\":\"c-word-detail\"}");
        Map<String, Object> banana = word("c-word-detail", "banana");
        // The intent extra is an int, so the backend id string is parsed.
        WordDetailActivity detail = Robolectric.buildActivity(WordDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class)
                        .putExtra("name", "banana").putExtra("sid", Integer.parseInt(Backend.str(banana, "id"))))
                .setup().get();
        TestHost.settle();
        assertEquals("[bəˈnɑːnə]", ((TextView) detail.findViewById(R.id.en)).getText().toString());
        assertEquals("n. 香蕉", ((TextView) detail.findViewById(R.id.paraphrase)).getText().toString());
        // The latest dialog is the loading dialog, which must be closed once the word has loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void markWordPaperSubmitsAndShowsResults() throws Exception {
        makePaper("c-word-mark");
        Intent start = openOnlyPaper();
        // The paper has no results yet, so the hub opens the marking screen rather than the
        // results screen.
        assertEquals(WordPaperEXActivity.class.getName(), start.getComponent().getClassName());
        WordPaperEXActivity ex = Robolectric.buildActivity(WordPaperEXActivity.class, start).setup().get();
        TestHost.settle();
        assertEquals("1/3", ((TextView) ex.findViewById(R.id.currentsubject)).getText().toString());

        // Marks word 1 as a mistake, moves to word 2 and marks it undone.
        ex.findViewById(R.id.mistakerel).performClick();
        ex.findViewById(R.id.nextbutton).performClick();
        ex.findViewById(R.id.undonerel).performClick();
        ex.findViewById(R.id.shotbutton).performClick();
        ShadowActivity.IntentForResult photo = shadowOf(ex).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), photo.intent.getComponent().getClassName());
        // tmp.jpg is written where the camera would leave it, and the file count is taken after
        // writing it. The +1 check therefore counts only the copy the screen keeps on RESULT_OK.
        File images = new File(AppUtils.getRootPath(ex) + "/.dalmevel/images");
        TestHost.write(new File(images, "tmp.jpg"), new byte[]{1, 2, 3});
        int stored = images.list().length;
        shadowOf(ex).receiveResult(photo.intent, Activity.RESULT_OK, new Intent());
        assertEquals(stored + 1, images.list().length);
        ex.findViewById(R.id.rightbutton).performClick();
        // Submitting happens through the done button of the popup that rightbutton shows.
        TestHost.popup().findViewById(R.id.done).performClick();
        TestHost.settle();

        assertEquals(2, ((List<?>) TestHost.last(backend, "/iftextbook/sendwordpaperclientupdateexmaster").get("jsondata")).size());
        // currentPaper was set by the hub when the paper was opened. Its first subject is the word
        // marked as a mistake, whose error count is now 1.
        assertEquals("1", Backend.str(backend.first("childwords", "id",
                TextBookActivity.currentPaper.subjectIds.split(",")[0]), "error"));
        Intent done = shadowOf(ex).getNextStartedActivity();
        assertEquals(WordPaperDoneActivity.class.getName(), done.getComponent().getClassName());
        // The results string the marking screen passes on, checked as it is.
        assertEquals("1_0_2", done.getStringExtra("result"));
        assertTrue(ex.isFinishing());
    }

    @Test
    public void wordPaperResultsComeFromTheServerAndRedoOpensTheMarking() {
        String paperId = makePaper("c-word-done");
        String[] ids = backend.first("wordpapers", "id", paperId).get("subjectids").toString().split(",");
        // Stores results for two of the three words directly on the server, leaving the third
        // unmarked, so the tally must come from the server.
        AppUtils.postSync("/iftextbook/sendwordpaperclientupdateexmaster", "{\"userid\":\"u-word\",\"sendid\":\"" + paperId
                + "\",\"masterdata\":[],\"jsondata\":[{\"subjectid\":\"" + ids[0] + "\",\"result\":\"1\",\"count\":0},"
                + "{\"subjectid\":\"" + ids[1] + "\",\"result\":\"2\",\"count\":0}]}");
        Intent start = openOnlyPaper();
        // A paper with results opens the results screen, and the hub passes the paper id as a
        // String sid.
        assertEquals(paperId, start.getStringExtra("sid"));
        WordPaperDoneActivity done = Robolectric.buildActivity(WordPaperDoneActivity.class, start).setup().get();
        TestHost.settle();
        // One right, one wrong and one undone: one for each result posted plus the word left
        // unmarked.
        assertEquals("正确: 1题    错误: 1题    未做: 1题", ((TextView) done.findViewById(R.id.content)).getText().toString());
        View row = ((LinearLayout) done.findViewById(R.id.contentline)).getChildAt(0);
        // The first row of the list labels questions 2 and 3.
        assertEquals("第2题:", ((TextView) row.findViewById(R.id.label2)).getText().toString());
        assertEquals("第3题:", ((TextView) row.findViewById(R.id.label3)).getText().toString());

        // Redo opens the marking screen again for the same paper.
        done.findViewById(R.id.rightbutton).performClick();
        assertEquals(WordPaperEXActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }
}
