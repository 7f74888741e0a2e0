/*
 * Robolectric tests of the label screens (keywords and topic types), the detail pickers, the text
 * editor and three custom views. setUp seeds a user, child and class in the backend and copies
 * them into MainView's static lists, so the ids the screens use match the rows. Helpers insert
 * label rows, find them by name within the class, and read label texts back from the laid-out
 * views. Popups come from TestHost.popup(). settle() follows every click whose handler talks to
 * the backend.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.cv.MaxHeightScrollView;
import cn.dalmevel.client.cv.RoundImageView;
import cn.dalmevel.client.cv.TopicRoundImageView;
import cn.dalmevel.client.detail.DetailKeywordActivity;
import cn.dalmevel.client.detail.DetailTextActivity;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

    /**
     * Ids of the rows created in setUp; every label row a test inserts points at them.
     */
    private Backend backend;
    private String uid;
    private String childId;
    private String classId;

    @Before
    public void setUp() {
        backend = TestHost.backend();
        // The phone comes from nanoTime, so each test's user is distinct even on a shared backend.
        // E.g. nanoTime 123456789012 leaves 456789012, giving 13456789012.
        uid = (String) backend.insert("users", Backend.map("phone", "13" + System.nanoTime() % 1000000000L)).get("id");
        Map<String, Object> child = backend.insert("children", Backend.map("userid", uid, "nickname", "小明", "headimage", "a.jpg"));
        childId = (String) child.get("id");
        classId = (String) backend.insert("classify", Backend.map("userid", uid, "childrenid", childId,
                "title", "数学", "image", "nclass2", "sendnotice", 0L, "archive", 0L)).get("id");
        // The screens take the signed-in user, child and classes from these MainView statics. They
        // are set to match the inserted rows, and the topic type list starts empty.
        MainView.m_SelfID = uid;
        MainView.m_ChildrenID = childId;
        ChildData data = new ChildData();
        data.m_ID = childId;
        data.m_Name = "小明";
        data.m_HeadImagePath = "a.jpg";
        MainView.m_ChildList = new ArrayList<ChildData>();
        MainView.m_ChildList.add(data);
        ClassType cls = new ClassType();
        cls.m_id = classId;
        cls.m_Name = "数学";
        cls.m_ImageName = "nclass2";
        cls.m_Childrenid = childId;
        MainView.m_ClassList = new ArrayList<ClassType>();
        MainView.m_ClassList.add(cls);
        MainView.m_TopicTypeList = new ArrayList<LabelData>();
    }

    /**
     * Inserts a row into the given table, tied to this user, child and class. cid is built from
     * the name (平移 gives c-平移), and count is 3.
     */
    private Map<String, Object> label(String table, String name) {
        return backend.insert(table, Backend.map("userid", uid, "childrenid", childId, "classid", classId, "name", name,
                "cid", "c-" + name, "count", "3"));
    }

    /**
     * First row of the table in this class with the given name, or null. Rows with no name are
     * skipped, since equals is called on the wanted name.
     */
    private Map<String, Object> row(String table, String name) {
        for (Map<String, Object> r : backend.find(table, "classid", classId))
            if (name.equals(r.get("name")))
                return r;
        return null;
    }

    /**
     * Clicks, then lets the handler's requests and callbacks finish.
     */
    private static void clickIn(View root, int id) {
        root.findViewById(id).performClick();
        TestHost.settle();
    }

    /**
     * Reads every label text in display order. contentline holds one child per line, and each line
     * holds label views carrying a keytext.
     */
    private static List<String> labels(NewLabelActivity screen) {
        List<String> out = new ArrayList<>();
        LinearLayout lines = screen.findViewById(R.id.contentline);
        for (int i = 0; i < lines.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) lines.getChildAt(i);
            for (int j = 0; j < line.getChildCount(); j++)
                out.add(((TextView) line.getChildAt(j).findViewById(R.id.keytext)).getText().toString());
        }
        return out;
    }

    /**
     * Opens the label screen of the given type and chooses the first class in the class popup. The
     * child name shown must come from MainView.m_ChildList.
     */
    private static NewLabelActivity openWithClass(int type) {
        NewLabelActivity screen = Robolectric.buildActivity(NewLabelActivity.class, new Intent().putExtra("type", type)).setup().get();
        assertEquals("小明", ((TextView) screen.findViewById(R.id.childrenname)).getText().toString());
        screen.findViewById(R.id.classselect).performClick();
        ((ViewGroup) TestHost.popup().findViewById(R.id.childrenrel)).getChildAt(0).performClick();
        TestHost.settle();
        return screen;
    }

    /**
     * The index counts within the first line only, so it works while the labels fit on one line.
     */
    private static View labelView(NewLabelActivity screen, int index) {
        return ((ViewGroup) ((LinearLayout) screen.findViewById(R.id.contentline)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void keywordsLoadForTheClassAddAndDelete() {
        // Two keywords and one source are seeded; only the two keywords may show on the keyword
        // screen.
        label("label", "平移");
        Map<String, Object> old = label("label", "旋转");
        label("source", "作业本");
        NewLabelActivity screen = openWithClass(NewLabelActivity.TYPE_KEYWORD);
        assertEquals("数学", ((TextView) screen.findViewById(R.id.classname)).getText().toString());
        assertEquals(List.of("平移", "旋转"), labels(screen));

        screen.findViewById(R.id.addbutton).performClick();
        View add = TestHost.popup();
        ((EditText) add.findViewById(R.id.textcontent)).setText("一二三四五六七八九十一二三");
        // Thirteen characters exceed the 12-character limit, so the keyword is refused with a
        // toast.
        clickIn(add, R.id.done);
        assertEquals("关键字不能为空或者超过12个字符", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.textcontent)).setText("对称");
        clickIn(add, R.id.done);
        assertEquals(List.of("平移", "旋转", "对称"), labels(screen));
        assertEquals(childId, row("label", "对称").get("childrenid"));

        // Deleting the middle label sets del to 1 on its row rather than removing it, and the
        // screen drops it from the list.
        labelView(screen, 1).performClick();
        View action = TestHost.popup();
        assertEquals("是否确认删除", ((TextView) action.findViewById(R.id.title)).getText().toString());
        clickIn(action, R.id.done);
        assertEquals("1", old.get("del"));
        assertEquals(List.of("平移", "对称"), labels(screen));
    }

    @Test
    public void topicTypeIsAddedAndEditedWithItsBlankLines() {
        // Topic types carry a second field, the number of blank lines, which is stored in count.
        NewLabelActivity screen = openWithClass(NewLabelActivity.TYPE_TOPIC_TYPE);
        screen.findViewById(R.id.addbutton).performClick();
        View add = TestHost.popup();
        ((EditText) add.findViewById(R.id.textcontent)).setText("填空题");
        ((EditText) add.findViewById(R.id.textcontent2)).setText("4");
        clickIn(add, R.id.done);
        Map<String, Object> row = row("topictype", "填空题");
        assertEquals("4", row.get("count"));

        labelView(screen, 0).performClick();
        View action = TestHost.popup();
        assertEquals("编辑与删除题型", ((TextView) action.findViewById(R.id.title)).getText().toString());
        // In the edit-or-delete popup the cancel button opens the edit popup, which is then read
        // from TestHost.popup().
        clickIn(action, R.id.cancel);
        View edit = TestHost.popup();
        assertEquals("4", ((EditText) edit.findViewById(R.id.textcontent2)).getText().toString());
        ((EditText) edit.findViewById(R.id.textcontent2)).setText("x");
        // A non-numeric blank-line count is refused.
        clickIn(edit, R.id.done);
        assertEquals("空行必须为数字", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.textcontent)).setText("填空");
        ((EditText) edit.findViewById(R.id.textcontent2)).setText("25");
        // 25 is over the maximum, so the row is saved with 20 and a warning toast; the renamed
        // label replaces the old one.
        clickIn(edit, R.id.done);
        assertEquals("最大空20行,超过将设为20", ShadowToast.getTextOfLatestToast());
        assertEquals("20", row.get("count"));
        assertEquals(List.of("填空"), labels(screen));
    }

    @Test
    public void classPickerNeedsAChildWithClasses() {
        // With its only class archived the child has no usable class: the picker will not open,
        // and adding asks for a class first.
        MainView.m_ClassList.get(0).m_Archive = "1";
        NewLabelActivity screen = Robolectric.buildActivity(NewLabelActivity.class).setup().get();
        screen.findViewById(R.id.classselect).performClick();
        assertEquals("该孩子下尚无错题集", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.addbutton).performClick();
        assertEquals("请先选择错题集", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keywordPickerReturnsTheCheckedLabelsWithANewOne() {
        label("label", "平移");
        label("label", "旋转");
        // Type 10 opens the keyword picker for the class, with 旋转 checked in advance through the
        // data extra.
        Intent intent = new Intent().putExtra("type", 10).putExtra("classid", classId).putExtra("data", "旋转");
        DetailKeywordActivity picker = Robolectric.buildActivity(DetailKeywordActivity.class, intent).setup().get();
        TestHost.settle();
        ViewGroup row = (ViewGroup) ((LinearLayout) picker.findViewById(R.id.linlay)).getChildAt(0);
        assertEquals("平移", ((TextView) row.findViewById(R.id.label1)).getText().toString());
        // Checking 平移 adds it alongside the preselected 旋转.
        row.findViewById(R.id.label1).performClick();

        picker.findViewById(R.id.addbutton).performClick();
        View add = TestHost.popup();
        ((EditText) add.findViewById(R.id.textcontent)).setText("数列");
        // A keyword added in the picker is saved for this user and ends up in the result.
        clickIn(add, R.id.done);
        assertEquals(uid, row("label", "数列").get("userid"));

        picker.findViewById(R.id.savebutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result joins the checked names with single spaces, in list order with the new one
        // last.
        assertEquals("平移 旋转 数列", shadowOf(picker).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void topicTypePickerAddsToTheSharedTopicTypes() {
        // Type 13 opens the topic type picker; adding there also grows MainView.topicTypeOptions.
        Intent intent = new Intent().putExtra("type", 13).putExtra("classid", classId);
        DetailKeywordActivity picker = Robolectric.buildActivity(DetailKeywordActivity.class, intent).setup().get();
        TestHost.settle();
        int before = MainView.topicTypeOptions.size();
        picker.findViewById(R.id.addbutton).performClick();
        View add = TestHost.popup();
        ((EditText) add.findViewById(R.id.textcontent)).setText("作图题");
        ((EditText) add.findViewById(R.id.textcontent2)).setText("5");
        clickIn(add, R.id.done);
        assertEquals("作图题", MainView.m_TopicTypeList.get(0).m_Name);
        assertEquals(before + 1, MainView.topicTypeOptions.size());
        picker.findViewById(R.id.savebutton).performClick();
        // For topic types the result is the row's cid, not its name.
        assertEquals(row("topictype", "作图题").get("cid"), shadowOf(picker).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void textEditorReturnsTheTextAndSid() {
        // Type 19 opens the editor titled for the correct answer; sid is handed back in the result
        // unchanged.
        Intent intent = new Intent().putExtra("type", 19).putExtra("data", "原答案").putExtra("sid", "s1");
        DetailTextActivity editor = Robolectric.buildActivity(DetailTextActivity.class, intent).setup().get();
        assertEquals("修改正解", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        EditText content = editor.findViewById(R.id.contentedit);
        assertEquals("原答案", content.getText().toString());
        // Empty text is refused and the editor stays open.
        content.setText("");
        editor.findViewById(R.id.rightbutton).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        content.setText("新答案");
        editor.findViewById(R.id.rightbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("新答案", shadowOf(editor).getResultIntent().getStringExtra("data"));
        assertEquals("s1", shadowOf(editor).getResultIntent().getStringExtra("sid"));
    }

    @Test
    public void maxHeightScrollViewCapsItsHeight() {
        // A 5000-pixel child under an unbounded height spec shows the cap: the view must measure
        // to 300dp converted at the current density.
        MaxHeightScrollView scroll = new MaxHeightScrollView(RuntimeEnvironment.getApplication());
        View tall = new View(RuntimeEnvironment.getApplication());
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(AppUtils.dpToPx(300, density), scroll.getMeasuredHeight());
    }

    /**
     * Fills the view with a red drawable stretched over 100 by 100 and draws it into a bitmap, so
     * transparent pixels show where the view clips.
     */
    private static Bitmap drawn(ImageView view) {
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * NATIVE graphics mode draws for real, so clipped pixels read back as 0, fully transparent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundImageViewsClipTheirCorners() {
        Bitmap round = drawn(new RoundImageView(RuntimeEnvironment.getApplication()));
        // (10,10) lies in the rounded top-left corner and must be cut, while the centre and the
        // middle of the top edge stay red.
        assertEquals(0, round.getPixel(10, 10));
        assertEquals(Color.RED, round.getPixel(50, 50));
        assertEquals(Color.RED, round.getPixel(50, 2));
        Bitmap topic = drawn(new TopicRoundImageView(RuntimeEnvironment.getApplication()));
        // TopicRoundImageView's corner is smaller: (1,1) is cut but (10,10) is already red.
        assertEquals(0, topic.getPixel(1, 1));
        assertEquals(Color.RED, topic.getPixel(10, 10));
    }
}
