/*
 * Robolectric tests for the child and class screens. They cover listing, selecting, deleting and
 * editing children, joining classes and binding children to institutions, the profile counts, and
 * creating, editing and picking classes. Each test seeds rows owned by its user through the child
 * and classify helpers, builds a screen and clicks through it and its dialogs. It then checks
 * toasts, started intents and backend rows, which tests read as live maps. setUp gives each test a
 * phone derived from nanoTime, an empty class list and no selected child id.
 */
package cn.dalmevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.detail.DetailClassActivity;

@RunWith(RobolectricTestRunner.class)
public class ChildrenTest {

    private Backend backend;
    private String uid;

    @Before
    public void setUp() {
        backend = TestHost.backend();
        // The phone is "13" plus nanoTime mod 10^9. For example, remainder 123456789 gives
        // "13123456789"; a smaller remainder gives a shorter number, since there is no zero
        // padding.
        uid = (String) backend.insert("users", Backend.map("phone", "13" + System.nanoTime() % 1000000000L)).get("id");
        MainView.m_SelfID = uid;
        // m_SelfNumber is read back from the row, so it matches the stored phone exactly.
        MainView.m_SelfNumber = (String) backend.first("users", "id", uid).get("phone");
        MainView.m_ClassList = new ArrayList<ClassType>();
        // Cleared so no test starts with an earlier test's child id.
        MainView.m_ChildrenID = "";
        TestHost.localStore();
    }

    /**
     * Inserts a complete child row. name is 王 plus the nickname, and school 一小 and headimage a.jpg
     * are values later tests assert.
     */
    private Map<String, Object> child(String nickname) {
        return backend.insert("children", Backend.map("userid", uid, "nickname", nickname, "name", "王" + nickname,
                "roll", "1", "term", "上", "grade", "三年级", "province", "", "city", "", "district", "",
                "school", "一小", "headimage", "a.jpg", "gender", "男"));
    }

    /**
     * Inserts an active class with notices on and background nclass2, which the edit intent test
     * expects back.
     */
    private Map<String, Object> classify(Object childId, String title) {
        return backend.insert("classify", Backend.map("userid", uid, "childrenid", childId, "title", title,
                "course", "数学", "image", "nclass2", "sendnotice", 1L, "archive", 0L));
    }

    /**
     * Searches depth-first for the first EditText under v and returns null when there is none. The
     * tests use it for dialog inputs, since they have no id for them.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    @Test
    public void childrenListSelectsAChildAndJoinsAClassByCode() {
        child("小明");
        Map<String, Object> red = child("小红");
        backend.insert("jgclass", Backend.map("title", "三年级一班", "code", "A1B2"));
        ChildActivity screen = Robolectric.buildActivity(ChildActivity.class).setup().get();
        TestHost.settle();
        LinearLayout rows = screen.findViewById(R.id.linlay);
        // There is one row per child, in insert order, so the second row is 小红 with its id.
        assertEquals(2, rows.getChildCount());
        assertEquals("小红 ID:" + red.get("id"), TestHost.text(rows.getChildAt(1), R.id.childrenname));

        // Tapping a name stores that child in MainView.m_ChildrenID and the dalmevel_childrenid
        // preference, and relabels the class heading.
        rows.getChildAt(1).findViewById(R.id.childrenname).performClick();
        TestHost.settle();
        assertEquals(red.get("id"), MainView.m_ChildrenID);
        assertEquals(red.get("id"), TestHost.prefs().getString("dalmevel_childrenid", ""));
        assertEquals("小红所属班级", TestHost.text(screen, R.id.classign));

        screen.findViewById(R.id.addclassbutton).performClick();
        // The code typed into the dialog matches the jgclass row's code, so joining succeeds and
        // the class title becomes the first class line.
        editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("A1B2");
        TestHost.confirm();
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        LinearLayout classes = screen.findViewById(R.id.classlinlay);
        assertEquals("三年级一班", ((TextView) classes.getChildAt(0)).getText().toString());

        screen.findViewById(R.id.addclassbutton).performClick();
        // An unknown code gets the toast saying the invite code does not exist.
        editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("NOPE");
        TestHost.confirm();
        assertEquals("邀请码不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void childIsDeletedAfterConfirmAndEditOpensTheForm() {
        Map<String, Object> red = child("小红");
        Map<String, Object> ming = child("小明");
        MainView.m_ChildrenID = (String) ming.get("id");
        ChildActivity screen = Robolectric.buildActivity(ChildActivity.class).setup().get();
        TestHost.settle();
        // The right button puts the rows into edit mode. A name tap then opens the form with edit
        // 1 and the child's id as sid.
        screen.findViewById(R.id.rightbutton).performClick();
        LinearLayout rows = screen.findViewById(R.id.linlay);
        rows.getChildAt(1).findViewById(R.id.childrenname).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddChildrenActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("edit", 0));
        assertEquals(ming.get("id"), edit.getStringExtra("sid"));

        // Delete plus confirmation marks the row with del "1" rather than removing it, and the
        // list is rebuilt with one row.
        rows.getChildAt(1).findViewById(R.id.deletebutton).performClick();
        TestHost.confirm();
        assertEquals("1", ming.get("del"));
        // linlay is looked up again after the rebuild instead of relying on the earlier reference.
        rows = screen.findViewById(R.id.linlay);
        assertEquals(1, rows.getChildCount());

        // A tap on the remaining row selects 小红 as the current child.
        rows.getChildAt(0).findViewById(R.id.childrenname).performClick();
        TestHost.settle();
        assertEquals(red.get("id"), MainView.m_ChildrenID);
    }

    @Test
    public void addChildSavesTheFormAndFinishes() {
        AddChildrenActivity form = Robolectric.buildActivity(AddChildrenActivity.class).setup().get();
        // Saving with an empty nickname only toasts.
        form.findViewById(R.id.rightbutton).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.nickname)).setText("小刚");
        ((EditText) form.findViewById(R.id.grade)).setText("四年级");
        form.findViewById(R.id.rightbutton).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // The new row is owned by this test's user id.
        Map<String, Object> row = backend.find("children", "userid", uid).get(0);
        assertEquals("小刚", row.get("nickname"));
        assertEquals("四年级", row.get("grade"));
    }

    @Test
    public void editFromTheChildrenListUpdatesItsRowAndKeepsTheExamDay() {
        Map<String, Object> ming = child("小明");
        // examday is set straight on the live row, to check that the update keeps it.
        ming.put("examday", "2025-06-20");
        MainView.m_ChildrenID = (String) ming.get("id");
        ChildActivity list = Robolectric.buildActivity(ChildActivity.class).setup().get();
        TestHost.settle();
        list.findViewById(R.id.rightbutton).performClick();
        ((LinearLayout) list.findViewById(R.id.linlay)).getChildAt(0).findViewById(R.id.childrenname).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        AddChildrenActivity form = Robolectric.buildActivity(AddChildrenActivity.class, intent).setup().get();
        // The form opens filled from the row. Only school changes, and headimage and examday keep
        // their values after saving.
        assertEquals("一小", ((EditText) form.findViewById(R.id.school)).getText().toString());
        ((EditText) form.findViewById(R.id.school)).setText("二小");
        form.findViewById(R.id.rightbutton).performClick();
        TestHost.settle();
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals("二小", ming.get("school"));
        assertEquals("a.jpg", ming.get("headimage"));
        assertEquals("2025-06-20", ming.get("examday"));
    }

    @Test
    public void profileShowsTheChildsCountsAndOpensEditAndBelonging() {
        Map<String, Object> ming = child("小明");
        MainView.m_ChildrenID = (String) ming.get("id");
        Object math = classify(ming.get("id"), "数学").get("id");
        // Two active questions, one with times 3, plus one archived question give 2 in review and
        // 1 archived.
        backend.insert("subject", Backend.map("classifyid", math, "serviceid", "4", "times", 3L));
        backend.insert("subject", Backend.map("classifyid", math, "serviceid", "1", "times", 1L));
        backend.insert("subject", Backend.map("classifyid", math, "serviceid", "1", "archive", "1"));
        // The name extra is 小明, yet the edit form below receives 王小明, the full name stored in the
        // row.
        Intent intent = new Intent().putExtra("id", (String) ming.get("id")).putExtra("name", "小明")
                .putExtra("grade", "三年级").putExtra("school", "一小").putExtra("imagepath", "a.jpg");
        ChildrenInfoActivity screen = Robolectric.buildActivity(ChildrenInfoActivity.class, intent).setup().get();
        TestHost.settle();
        View root = screen.getWindow().getDecorView();
        assertEquals("小明", TestHost.text(root, R.id.childrenname));
        assertEquals("2道(复习中) 1道(归档)", TestHost.text(root, R.id.subjectcount));
        assertEquals("1道(复习中)", TestHost.text(root, R.id.mastersubjectcount));
        assertEquals("1道", TestHost.text(root, R.id.threesubjectcount));
        assertEquals("4", TestHost.text(root, R.id.planrelcount));

        screen.findViewById(R.id.headlayout).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddChildrenActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("王小明", edit.getStringExtra("name"));
        screen.findViewById(R.id.belongbutton).performClick();
        assertEquals(ChildrenBelongActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void belongingBindsTheChildToAnInstitution() {
        MainView.m_ChildrenID = (String) child("小明").get("id");
        // An institution whose phone equals the user's number is the single one the grid lists.
        backend.insert("jg", Backend.map("comment", "启明培训", "phone", MainView.m_SelfNumber));
        ChildrenBelongActivity screen = Robolectric.buildActivity(ChildrenBelongActivity.class).setup().get();
        TestHost.settle();
        GridView grid = screen.findViewById(R.id.listbelong_grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("启明培训", TestHost.text(cell, R.id.orgname));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.orgbound).getVisibility());

        // A tap on an unbound institution asks for confirmation, and the positive button stores a
        // jgbelong row for the child.
        grid.performItemClick(cell, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(MainView.m_ChildrenID, backend.find("jgbelong", "childrenid", MainView.m_ChildrenID).get(0).get("childrenid"));
        // A freshly built cell now shows the bound mark, and tapping again only toasts that the
        // institution is already bound.
        cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.orgbound).getVisibility());
        grid.performItemClick(cell, 0, 0);
        assertEquals("已绑定该机构", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classesOpenAddAndDelete() {
        MainView.m_ChildrenID = (String) child("小明").get("id");
        Map<String, Object> math = classify(MainView.m_ChildrenID, "数学");
        ClassActivity screen = Robolectric.buildActivity(ClassActivity.class).setup().get();
        TestHost.settle();
        // classlinelay holds rows of tiles. Each tile's child 0 is its title and child 1 its
        // delete control, and the tile after the last class adds a class.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.classlinelay)).getChildAt(0);
        ViewGroup first = (ViewGroup) tiles.getChildAt(0);
        assertEquals("数学", ((TextView) first.getChildAt(0)).getText().toString());
        first.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(math.get("id"), open.getStringExtra("sid"));
        ((ViewGroup) tiles.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(AddClassActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // In edit mode, the title opens the form with edit 1 and the background name. The delete
        // control plus confirm then marks the row del "1".
        screen.findViewById(R.id.rightbutton).performClick();
        first.getChildAt(0).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("edit", 0));
        assertEquals("nclass2", edit.getStringExtra("imagename"));
        first.getChildAt(1).performClick();
        TestHost.confirm();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", math.get("del"));
    }

    @Test
    public void addClassSavesNameCourseAndBackground() {
        MainView.m_ChildrenID = (String) child("小明").get("id");
        AddClassActivity form = Robolectric.buildActivity(AddClassActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.classname)).setText("错题集名字太长了");
        form.findViewById(R.id.rightbutton).performClick();
        assertEquals("错题集名称不能为空或者超过6个字符", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.classname)).setText("英语");
        ((CustomerSpinner) form.findViewById(R.id.classtypeedit)).setSelection(2);
        // Spinner position 2 gives course 英语, and background button 3 gives image nclass3 in the
        // saved row.
        form.findViewById(R.id.classbutton3).performClick();
        form.findViewById(R.id.rightbutton).performClick();
        TestHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = backend.find("classify", "userid", uid).get(0);
        assertEquals("英语", row.get("title"));
        assertEquals("nclass3", row.get("image"));
        assertEquals("英语", row.get("course"));
        assertEquals(MainView.m_ChildrenID, row.get("childrenid"));
        // The new class also becomes the first entry of MainView.m_ClassList, with the row's id.
        assertEquals(row.get("id"), MainView.m_ClassList.get(0).m_id);
    }

    @Test
    public void backgroundPickerReturnsTheBackground() {
        AddClassSelectActivity picker = Robolectric.buildActivity(AddClassSelectActivity.class).setup().get();
        picker.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Button 1 returns nclass8 as the bg extra with RESULT_OK.
        assertEquals("nclass8", shadowOf(picker).getResultIntent().getStringExtra("bg"));
    }

    @Test
    public void classPickerShowsCountsAndReturnsTheClass() {
        MainView.m_ChildrenID = (String) child("小明").get("id");
        Object math = classify(MainView.m_ChildrenID, "数学").get("id");
        backend.insert("subject", Backend.map("classifyid", math, "serviceid", "4"));
        backend.insert("subject", Backend.map("classifyid", math, "serviceid", "1"));
        DetailClassActivity picker = Robolectric.buildActivity(DetailClassActivity.class).setup().get();
        TestHost.settle();
        ListView list = picker.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("数学", TestHost.text(row, R.id.classname));
        // Two questions, one counted as mastered, read as "2道 已掌握1道".
        assertEquals("2道 已掌握1道", TestHost.text(row, R.id.classcount));
        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Picking a row returns the class id in the data extra with RESULT_OK.
        assertEquals(math, shadowOf(picker).getResultIntent().getStringExtra("data"));
    }
}
