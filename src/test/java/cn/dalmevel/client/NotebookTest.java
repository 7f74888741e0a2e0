/*
 * Robolectric tests of the question notebook: taking photos, adding and editing questions, the
 * list and detail screens, the keyword screen, and UpdateService's sync. setUp gives each test
 * nanoTime-based user and child ids, so rows left by other tests never match. It also fills
 * MainView's static lists with one topic type and the class k1. storeQuestion writes a question
 * directly into the local database and its upload queue, so tests can start from existing data.
 * The enter and pick helpers answer the app's AlertDialogs.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Images;
import cn.dalmevel.client.db.Upload;

@RunWith(RobolectricTestRunner.class)
public class NotebookTest {

    private Backend backend;
    private String images;
    /**
     * Comment given to questions that storeQuestion writes; a test sets it before calling.
     */
    private String comment = "";

    @Before
    public void setUp() {
        backend = TestHost.backend();
        TestHost.localStore();
        // Fresh ids per test keep this test's backend rows apart from rows other tests left
        // behind.
        MainView.m_SelfID = "u-" + System.nanoTime();
        MainView.m_ChildrenID = "c-" + System.nanoTime();
        MainView.m_LabelList = new ArrayList<>();
        MainView.m_KnowledgeList = new ArrayList<>();
        MainView.m_SourceList = new ArrayList<>();
        MainView.m_TopicTypeList = new ArrayList<>();
        MainView.m_TopicTypeList.add(label("t1", "选择题"));
        MainView.m_ClassList = new ArrayList<>();
        ClassType math = new ClassType();
        math.m_id = "k1";
        math.m_Name = "数学";
        math.m_ImageName = "nclass1";
        MainView.m_ClassList.add(math);
        // Image files live in this hidden directory on external storage; tests place and check
        // files there.
        images = Environment.getExternalStorageDirectory() + "/.dalmevel/images/";
        new File(images).mkdirs();
    }

    private static LabelData label(String id, String name) {
        LabelData l = new LabelData();
        l.m_Id = id;
        l.m_Name = name;
        return l;
    }

    /** Types the text into the latest text dialog and confirms it. */
    private static void enter(String text) {
        // Assumes the dialog's custom panel has the EditText as its first child.
        AlertDialog d = TestHost.alert();
        ViewGroup custom = d.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        TestHost.confirm();
    }

    /**
     * Clicks entry item of the latest alert's list, then idles the main looper so work the click
     * posted runs before the test goes on.
     */
    private static void pick(int item) {
        ListView list = TestHost.alert().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A question of class k1 in the local store, with one stem image on disk. */
    private String storeQuestion(String content) throws Exception {
        // Builds a question of topic type 0 with empty text fields and one stem image (type 1,
        // width 20, height 10). It is written both to the question tables and to the upload queue,
        // and the new sid is returned.
        AllTopicData data = new AllTopicData();
        data.m_Topic = new TopicData();
        data.m_Topic.m_Sid = java.util.UUID.randomUUID().toString();
        data.m_Topic.m_Answerid = java.util.UUID.randomUUID().toString();
        data.m_Topic.m_Classifyid = "k1";
        data.m_Topic.m_Title = "";
        data.m_Topic.m_Content = content;
        data.m_Topic.m_TopicType = "0";
        data.m_Topic.m_Label = "";
        data.m_Topic.m_Source = "";
        data.m_Topic.m_KnowLedge = "";
        data.m_Topic.m_Comment = comment;
        data.m_Topic.m_Date = AppUtils.getCurrentTime();
        data.m_Topic.m_UpdatedAt = data.m_Topic.m_Date;
        data.m_ErrorList = new ArrayList<>();
        data.m_RightList = new ArrayList<>();
        Images image = new Images();
        // imagepath equals sid, so the file name is the same unique value.
        image.sid = image.imagepath = "img" + System.nanoTime();
        image.answerid = data.m_Topic.m_Answerid;
        image.type = "1";
        image.width = "20.0";
        image.heigth = "10.0";
        image.imagedata = TestHost.jpeg();
        ArrayList<Images> list = new ArrayList<>();
        list.add(image);
        DBTool.InsertTopicDataEx(data, list);
        DBTool.InsertUploadTopicData(data, list);
        return data.m_Topic.m_Sid;
    }

    @Test
    public void photoTakenWithTheCameraIsLeftAsTmpJpg() throws Exception {
        // A leftover tmp2.jpg must be deleted when the photo screen opens.
        TestHost.write(new File(images + "tmp2.jpg"), TestHost.jpeg());
        Intent start = new Intent().putExtra("edit", "-1").putExtra("fit", 1).putExtra("subject", 1);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
        assertTrue(!new File(images + "tmp2.jpg").exists());

        photo.findViewById(R.id.camerabutton).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output is played by writing camera.jpg before RESULT_OK is delivered.
        TestHost.write(new File(images + "camera.jpg"), TestHost.jpeg());
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent());

        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // The result carries the picture size as floats, here 20 by 10.
        assertEquals(20f, shadowOf(photo).getResultIntent().getFloatExtra("width", 0), 0.01f);
        assertEquals(10f, shadowOf(photo).getResultIntent().getFloatExtra("height", 0), 0.01f);
        assertTrue(new File(images + "tmp.jpg").length() > 0);
    }

    @Test
    public void addQuestionWithPhotoAndNewKeywordSavesAndQueuesIt() throws Exception {
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class,
                new Intent().putExtra("classid", "k1")).setup().get();
        // Saving without a stem picture is refused.
        add.findViewById(R.id.donebutton).performClick();
        assertEquals("题干必须有题干图片", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.addsubject).performClick();
        Intent photo = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // subject 1 marks the requested photo as a stem picture.
        assertEquals(1, photo.getIntExtra("subject", 0));
        // The photo result is read from tmp.jpg, so the file is placed before the result is
        // delivered.
        TestHost.write(new File(images + "tmp.jpg"), TestHost.jpeg());
        shadowOf(add).receiveResult(photo, Activity.RESULT_OK, new Intent().putExtra("width", 20f).putExtra("height", 10f));
        assertEquals(View.VISIBLE, add.findViewById(R.id.scrollview).getVisibility());

        GridView keywords = add.findViewById(R.id.keyword_grid_view);
        // Item 0 of the keyword grid opens a text dialog. The new label row is tied to the current
        // child and becomes first in MainView.m_LabelList.
        keywords.performItemClick(null, 0, 0);
        enter("函数");
        TestHost.settle();
        Map<String, Object> row = backend.first("label", "name", "函数");
        assertEquals(MainView.m_ChildrenID, row.get("childrenid"));
        assertEquals("函数", MainView.m_LabelList.get(0).m_Name);

        add.findViewById(R.id.donebutton).performClick();
        assertTrue(add.isFinishing());
        ArrayList<AllTopicData> saved = DBTool.FindSubject("k1");
        assertEquals(1, saved.size());
        assertEquals("函数", saved.get(0).m_Topic.m_Label);
        Images image = saved.get(0).m_Topic.m_ImageList.get(0);
        assertEquals("20.0", image.width);
        assertTrue(new File(images + image.imagepath).exists());
        // Saving queues upload rows; at least four are expected.
        assertTrue(DBTool.m_UploadHelper.CountUpload() >= 4);
    }

    @Test
    public void backOnAddQuestionAsksFirst() {
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class).setup().get();
        add.findViewById(R.id.backbutton).performClick();
        assertTrue(!add.isFinishing());
        // The back button first shows a confirmation; only confirming finishes the screen.
        TestHost.confirm();
        assertTrue(add.isFinishing());
    }

    @Test
    public void editingAQuestionThatIsGoneShowsAnErrorAndCloses() {
        // An edit request for a sid with no stored question must show an error and close.
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class,
                new Intent().putExtra("edit", 1).putExtra("sid", "missing")).setup().get();
        assertEquals("发生错误", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
    }

    @Test
    public void editingAQuestionKeepsItsComment() throws Exception {
        // Set before storeQuestion so the stored question carries this comment.
        comment = "看清单位";
        String sid = storeQuestion("求y");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("sid", sid)).setup().get();
        // Item 1 of the add menu asks for text, which becomes a new error-reason row.
        detail.findViewById(R.id.topic_errorheadadd).performClick();
        pick(1);
        enter("漏了单位");
        // Item 0 of the right button's menu starts AddTopicActivity to edit this question.
        detail.findViewById(R.id.rightbutton).performClick();
        pick(0);
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("看清单位", TestHost.text(add, R.id.contentedit));
        LinearLayout rows = add.findViewById(R.id.contentline);
        // Finds the row showing the added error reason and clicks it; item 1 of its menu removes
        // it. After saving, the question has no error rows and still has its comment.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.topictext);
            if (row != null && "漏了单位".equals(row.getText().toString()))
                rows.getChildAt(i).performClick();
        }
        pick(1);
        add.findViewById(R.id.donebutton).performClick();
        assertTrue(add.isFinishing());
        assertEquals("看清单位", DBTool.FindSubject("k1").get(0).m_Topic.m_Comment);
        assertEquals(0, DBTool.FindOneSubject(sid).m_ErrorList.size());
    }

    @Test
    public void listShowsTheClassQuestionsAndFiltersThem() throws Exception {
        String reviewed = storeQuestion("一");
        String commented = storeQuestion("二");
        // Right time 4 marks the first question as reviewed; the second gets a teacher comment on
        // the backend.
        DBTool.m_SubjectHelper.UpdateSubjectRighttime(reviewed, "4");
        backend.insert("comment", Backend.map("userid", MainView.m_SelfID, "m_subjectid", commented));

        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent().putExtra("sid", "k1").putExtra("name", "数学")).setup().get();
        TestHost.settle();
        GridView grid = list.findViewById(R.id.listtopic_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("数学", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.allreview)).getText().toString());

        // Each filter (reviewed, not reviewed, commented) leaves exactly one card; the comment
        // filter leaves 二.
        list.findViewById(R.id.reviewbutton).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        list.findViewById(R.id.unreviewbutton).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        list.findViewById(R.id.commentbutton).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        View card = grid.getAdapter().getView(0, null, grid);
        assertEquals("二", ((TextView) card.findViewById(R.id.topic_gridview_content)).getText().toString());

        grid.performItemClick(card, 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(commented, detail.getStringExtra("sid"));
        list.findViewById(R.id.addbutton).performClick();
        assertEquals("k1", shadowOf(list).getNextStartedActivity().getStringExtra("classid"));
    }

    @Test
    public void detailShowsCommentsReviewsAndAddsAndDeletes() throws Exception {
        String sid = storeQuestion("求x");
        backend.insert("comment", Backend.map("userid", MainView.m_SelfID, "m_subjectid", sid, "teacherid", "t9",
                "m_teachername", "李", "content", "注意符号", "m_date", "2026-01-02 10:00:00",
                "timages", java.util.Arrays.asList(Backend.map("id", "v1", "imagepath", "v1.aac", "type", "aac"))));
        backend.insert("paperrelation", Backend.map("subjectid", sid, "result", "1", "resultdate", "2026-01-03 09:00:00"));
        // Empties the upload queue so that the only rows left later are the ones this test causes.
        while (DBTool.m_UploadHelper.QueryOneUpload() != null)
            DBTool.DeleteUpload(DBTool.m_UploadHelper.QueryOneUpload().sid);

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("sid", sid)).setup().get();
        TestHost.settle();
        assertEquals("求x", ((TextView) detail.findViewById(R.id.topic_content)).getText().toString());
        LinearLayout comment = (LinearLayout) ((LinearLayout) detail.findViewById(R.id.commentlin)).getChildAt(0);
        assertEquals("李老师:", ((Button) comment.getChildAt(0)).getText().toString());
        assertEquals("注意符号", ((TextView) comment.getChildAt(1)).getText().toString());
        String voice = "http://www.app-server.example/subjectimages/v1.aac";
        // The voice file's address is registered with ShadowMediaPlayer so it can be prepared and
        // played; clicking the teacher's name starts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        comment.getChildAt(0).performClick();
        TestHost.settle();
        assertTrue(detail.m_MediaPlayer.isPlaying());
        LinearLayout results = detail.findViewById(R.id.resultlin);
        // The second child of resultlin shows the review date and result 1 as correct (正确).
        assertEquals("2026-01-03复习结果:正确", ((TextView) results.getChildAt(1)).getText().toString());

        ViewGroup image = (ViewGroup) ((LinearLayout) detail.findViewById(R.id.topic_image)).getChildAt(0);
        image.getChildAt(0).performClick();
        Intent zoom = shadowOf(detail).getNextStartedActivity();
        ImageDetailActivity big = Robolectric.buildActivity(ImageDetailActivity.class, zoom).setup().get();
        assertNotNull(((ZoomImageView) big.findViewById(R.id.zoom_image_view)).getCurrentBitmap());

        detail.findViewById(R.id.topic_errorheadadd).performClick();
        pick(1);
        enter("符号写反");
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.errorline)).getChildCount());
        Upload queued = null;
        // Drains the queue, deleting each row after reading it, and keeps the row whose JSON holds
        // the new error text. Type 2 is expected both on the row and in its JSON.
        for (Upload u; (u = DBTool.m_UploadHelper.QueryOneUpload()) != null; DBTool.DeleteUpload(u.sid))
            if (u.jsondata.contains("符号写反"))
                queued = u;
        assertEquals("2", queued.type);
        assertEquals("2", new JSONObject(queued.jsondata).getString("type"));

        // Item 1 of the right button's menu, then confirming, deletes the question locally and
        // queues an upload whose JSON has del 1.
        detail.findViewById(R.id.rightbutton).performClick();
        pick(1);
        TestHost.confirm();
        assertTrue(detail.isFinishing());
        assertNull(DBTool.FindOneSubject(sid));
        assertEquals("1", new JSONObject(DBTool.m_UploadHelper.QueryOneUpload().jsondata).getString("del"));
    }

    @Test
    public void keywordsAreListedAddedAndDeleted() {
        backend.insert("label", Backend.map("userid", MainView.m_SelfID, "childrenid", MainView.m_ChildrenID, "name", "方程"));
        KeywordActivity keywords = Robolectric.buildActivity(KeywordActivity.class).setup().get();
        TestHost.settle();
        LinearLayout rows = keywords.findViewById(R.id.linlay);
        assertEquals(1, rows.getChildCount());

        keywords.findViewById(R.id.addbutton).performClick();
        // Seven characters exceed this screen's 6-character limit.
        enter("一二三四五六七");
        assertEquals("关键字不能为空或者超过6", ShadowToast.getTextOfLatestToast());
        keywords.findViewById(R.id.addbutton).performClick();
        enter("几何");
        TestHost.settle();
        assertEquals(2, rows.getChildCount());

        // The right button enters delete mode and shows a delete button on each row. Deleting sets
        // del to 1 on the backend row, and the row leaves the list.
        keywords.findViewById(R.id.rightbutton).performClick();
        Button delete = rows.getChildAt(0).findViewById(R.id.deletebutton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestHost.confirm();
        TestHost.settle();
        assertEquals(1, rows.getChildCount());
        assertEquals("1", backend.first("label", "name", "方程").get("del"));
    }

    @Test
    public void syncUploadsTheQueueAndBringsTheQuestionsBack() throws Exception {
        backend.insert("classify", Backend.map("id", "k1", "userid", MainView.m_SelfID, "childrenid", MainView.m_ChildrenID));
        String sid = storeQuestion("上传的题");
        DBTool.SendSign(MainView.m_ChildrenID, 1);
        UpdateService service = new UpdateService();

        // A successful pass returns true. It leaves the queue and the static upload counter at
        // zero and stores picture data in the backend's image row.
        assertTrue(service.syncOnce());
        assertEquals(0, DBTool.m_UploadHelper.CountUpload());
        assertEquals(0, UpdateService.g_UploadCount);
        Map<String, Object> image = backend.find("image", "answerid", DBTool.FindOneSubject(sid).m_Topic.m_Answerid).get(0);
        assertTrue(Backend.str(image, "imagedata").length() > 0);

        // Removes the question, its answer, its image row and its file locally, so the next sync
        // must restore all of them from the backend.
        AllTopicData local = DBTool.FindOneSubject(sid);
        Images stem = local.m_Topic.m_ImageList.get(0);
        String path = images + stem.imagepath;
        DBTool.m_SubjectHelper.delete(sid);
        DBTool.m_AnswerHelper.delete(local.m_Topic.m_Answerid);
        DBTool.m_ImageHelper.delete(stem.sid);
        new File(path).delete();
        assertEquals(0, DBTool.FindSubject("k1").size());

        assertTrue(service.syncOnce());
        ArrayList<AllTopicData> back = DBTool.FindSubject("k1");
        assertEquals(1, back.size());
        assertEquals("上传的题", back.get(0).m_Topic.m_Content);
        assertTrue(new File(path).exists());
        assertEquals(0, UpdateService.g_DownloadCount);

        // After a local change to the review times and a server update time far in the future, the
        // next sync must leave the right time at 1.
        DBTool.m_SubjectHelper.UpdateSubjectTimes(sid, false);
        backend.first("subject", "id", sid).put("newupdatedAt", "2099-01-01 08:00:00");
        assertTrue(service.syncOnce());
        assertEquals("1", DBTool.FindOneSubject(sid).m_Topic.m_RightTime);
    }

    @Test
    public void failedUploadKeepsTheRow() throws Exception {
        storeQuestion("留着");
        int queued = DBTool.m_UploadHelper.CountUpload();
        String host = AppUtils.host;
        // Requests to this host fail, so syncOnce returns false and the upload rows stay queued;
        // the saved host is restored in finally.
        AppUtils.host = "http://127.0.0.1:1";
        try {
            assertTrue(!new UpdateService().syncOnce());
        }
        finally {
            AppUtils.host = host;
        }
        assertEquals(queued, DBTool.m_UploadHelper.CountUpload());
    }
}
