/*
 * Manages one kind of label (keyword, source, topic type or knowledge point, chosen by the
 * intent's type extra) for a selected child and class. Picking a child narrows MainView.m_ClassList
 * into papers (or loads another child's classes), and picking a class calls loadItems, whose reply goes to loadHandler. loadHandler
 * fills items, and buildLines renders them as rows that wrap inside contentLine. Adding goes
 * through a type-specific input popup to addItem or addTopicType. Deleting and editing go through
 * LabelItemClickListener and its popups to deleteItem or updateTopicType. Every successful insert,
 * delete or update reply reloads the list for the current classId, and an empty childId or classId
 * means nothing is chosen yet.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.cv.RoundImageView;
import cn.dalmevel.client.popup.PopupDialog;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons; onClick tells them apart by comparing the
 * clicked view against the stored fields.
 */
public class NewLabelActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView typeSign;
    RelativeLayout backButton;
    RelativeLayout addButton;
    /**
     * Values for type, read from the "type" intent extra in onCreate; type picks the endpoints in
     * loadItems, addItem and deleteItem and the title and input rules of the add popup.
     */
    public static final int TYPE_KEYWORD = 1;
    public static final int TYPE_SOURCE = 2;
    public static final int TYPE_TOPIC_TYPE = 3;
    public static final int TYPE_KNOWLEDGE = 4;

    LoadingDialog loadingDialog;

    /**
     * Labels of the current class as last returned by the server; created in onCreate and refilled
     * by loadHandler, so row order on screen follows the order here.
     */
    ArrayList<FilterOption> items;

    /**
     * Delete targets created by buildLines, one per inflated label view, and emptied together with
     * the rows in clearLines; the fallback branch of onClick looks a clicked view up here.
     */
    ArrayList<RelativeLayout> deleteLines = new ArrayList<RelativeLayout>();

    /**
     * Classes of the selected child whose closed flag is not "1", rebuilt from MainView.m_ClassList
     * whenever the child changes (by loadClasses for a child other than MainView's); the class
     * picker refuses to open while it is empty.
     */
    ArrayList<ClassType> papers = new ArrayList<ClassType>();
    /**
     * Position taken from deleteLines in the fallback branch of onClick and read back by that
     * branch's confirm button to pick the label in items.
     */
    public int selectedIndex = 0;
    public int type = TYPE_KEYWORD;
    /**
     * Ids of the chosen child and class; an empty string means none is chosen, and choosing a
     * different child resets classId to empty.
     */
    String childId = "";
    String classId = "";

    private RelativeLayout childrenSelect;
    private RelativeLayout classSelect;
    private PopupDialog.PopupParams childrenParams;
    private PopupDialog.PopupParams classParams;

    private PopupDialog childrenPopup;
    private PopupDialog classPopup;

    private RoundImageView childrenHead;
    private TextView childrenName;
    private TextView childrenNameTips;
    private ImageView classHead;
    private TextView className;
    private TextView classNameTips;
    private LinearLayout contentLine;

    private ArrayList<View> contentViews = new ArrayList<View>();
    private ArrayList<TextView> textViews = new ArrayList<TextView>();


    /**
     * Finds the item by a full scan of items, so with duplicate ids the last match wins; an
     * unknown id only shows an error toast and no popup opens.
     */
    void showEditPopup(String id) {
        FilterOption t = null;
        for (int i = 0;i<items.size();i++) {
            FilterOption item = items.get(i);
            if (item.id.equals(id)) {
                t = item;
            }
        }
        if (null == t) {
            AppUtils.showToast(this, "数据出错");
            return;
        }
        // The activity is passed twice, once as the owner EditDoneListener calls back into and
        // once as the Context.
        PopupDialog editPopup = new EditTypePopup(this,this, R.layout.popup_gravityaddtext2,
                -2, -2, getWindow(), t);
        editPopup.getConfig().outsideTouchable = false;
        editPopup.show(getWindow().getDecorView(),0,-200);
    }

    /**
     * Sends an edited topic type (id, new name and blank-line count, all as strings) to the
     * topic-type update endpoint. The reply reuses deleteHandler, which reloads the current class
     * on success, so the edit appears once the list is fetched again.
     */
    void updateTopicType(String id, String typeName, String emptycount) {
        loadingDialog.show("发送中");
        JSONObject json = new JSONObject();
        JSONObject para = new JSONObject();
        try {

            json.put("count", emptycount);
            json.put("name", typeName);
            json.put("id", id);
            para.put("userid", MainView.m_SelfID);
            para.put("jsondata", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/updatetopictype", para.toString(), this.deleteHandler);
    }

    /**
     * Handles replies to addItem and addTopicType. Only messages whose what equals 200 are acted
     * on. A null body, an error field of "true", or a body that is not JSON is logged and shown as
     * a failure and leaves the list as it is. On success the labels of classId are fetched again so
     * the new one shows up.
     */
    private Handler insertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                loadingDialog.dismiss();
                String r = (String)msg.obj;
                if (null == r) {
                    System.out.println("载入失败");
                    AppUtils.showToast(NewLabelActivity.this, "添加失败");
                    return;
                }

                try {
                    JSONObject data = new JSONObject(r);
                    // getString throws when the error field is missing, which lands in the catch
                    // below, so such a reply also counts as a failure.
                    if (data.getString("error").equals("true")) {
                        System.out.println("载入失败");
                        AppUtils.showToast(NewLabelActivity.this, "添加失败");
                        return;
                    } else {
                        System.out.println("添加成功");
                        loadItems(classId);
                    }
                } catch (Exception je) {
                    je.printStackTrace();
                    System.out.println("载入失败");
                    AppUtils.showToast(NewLabelActivity.this, "添加失败");
                    return;
                }
            }
        }
    };

    /**
     * Same reply checks as insertHandler, shared by deleteItem and updateTopicType; on success,
     * reloading classId redraws the rows without the removed label or with the edited one.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                loadingDialog.dismiss();
                String r = (String)msg.obj;
                if (null == r) {
                    System.out.println("发送失败");
                    AppUtils.showToast(NewLabelActivity.this, "发送失败");
                    return;
                }

                try {
                    JSONObject data = new JSONObject(r);
                    if (data.getString("error").equals("true")) {
                        System.out.println("发送失败");
                        AppUtils.showToast(NewLabelActivity.this, "发送失败");
                        return;
                    } else {
                        System.out.println("删除成功");
                        loadItems(classId);
                    }
                } catch (Exception je) {
                    je.printStackTrace();
                    System.out.println("发送失败");
                    AppUtils.showToast(NewLabelActivity.this, "发送失败");
                    return;
                }
            }
        }
    };

    /**
     * Parses a reply shaped as an error flag plus a data array of objects with id and name (and
     * count for topic types) into items, then redraws the rows from scratch.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                loadingDialog.dismiss();
                String r = (String)msg.obj;
                if (null == r) {
                    System.out.println("载入失败");
                    return;
                }

                try {
                    JSONObject data = new JSONObject(r);
                    if (data.getString("error").equals("true")) {
                        System.out.println("载入失败");
                        return;
                    } else {
                        JSONArray array = data.getJSONArray("data");
                        // Clearing first means the list is replaced, not appended to; if an
                        // element fails to parse, the catch leaves items holding the labels read
                        // so far and skips the redraw.
                        items.clear();
                        for (int i = 0;i<array.length();i++) {
                            JSONObject j = array.getJSONObject(i);
                            FilterOption it = new FilterOption();
                            it.id = j.getString("id");
                            it.name = j.getString("name");
                            // count is read only for topic types; for the other types it is left
                            // unset on the FilterOption.
                            if (type == TYPE_TOPIC_TYPE) {
                                it.count = j.getString("count");
                            }
                            items.add(it);
                        }

                        // Both steps are needed because buildLines only appends to contentLine and
                        // deleteLines, so without clearing, the old rows and targets would remain
                        // next to the new ones.
                        clearLines();
                        refreshLines();
                    }
                } catch (Exception je) {
                    je.printStackTrace();
                    System.out.println("载入失败");
                    return;
                }
            }
        }
    };


    /**
     * Empties deleteLines and contentLine together so the delete targets always match the rows on
     * screen.
     */
    private void clearLines() {
        deleteLines.clear();
        contentLine.removeAllViews();
    }

    private void refreshLines() {
        buildLines();
    }

    /**
     * Full display width in pixels; buildLines subtracts 30 dp from it to get the usable row
     * width.
     */
    private float screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics; at a density
     * of 3, dp(8) gives 24 px.
     */
    private float dp(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    // lays the labels out in rows that wrap at the screen width
    private void buildLines() {
        // The row being filled is not attached until the next item needs a fresh row (hadLine) or
        // the loop ends. Example with maxWidth 990 px and labels of 400, 400 and 300 px at 24 px
        // spacing: the first leaves 566, the second leaves 142. The third does not fit, so the row
        // is closed and the third is retried on a new row, leaving 666.
        LinearLayout line = new LinearLayout(this);
        LinearLayout.LayoutParams paramsline = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsline.setMargins(0, (int) dp(10), 0, 0);
        line.setLayoutParams(paramsline);

        // Usable row width; lastWidth tracks what is left of it in the row being filled.
        float maxWidth = screenWidth() - dp(15*2);
        float lastWidth = maxWidth;

        LinearLayout.LayoutParams otherparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left margin for every label after the first in a row; the first keeps the default params
        // so each row starts flush.
        otherparams.setMargins((int) dp(8), 0,0, 0);

        boolean hadLine = false;

        for (int i = 0;i<items.size();i++) {
            // A row break requested by the previous iteration is applied before inflating, so the
            // finished row is attached and an empty one begins.
            if (hadLine) {
                contentLine.addView(line);
                line = new LinearLayout(this);
                line.setLayoutParams(paramsline);
                hadLine = false;
            }
            View view = getLayoutInflater().inflate(R.layout.newlabline, null);

            // Each delete target carries its label id as the tag, and LabelItemClickListener reads
            // it back, so the id, not the row position, selects the label to edit or delete.
            RelativeLayout delete = view.findViewById(R.id.deleteline);
            FilterOption fitem = items.get(i);
            delete.setOnClickListener(new LabelItemClickListener(this));
            delete.setTag(fitem.id);//id
            deleteLines.add(delete);
            TextView title = view.findViewById(R.id.keytext);
            title.setText(fitem.name);
            // A spec of 0 means unspecified with size zero, so the view reports its natural
            // wrap-content width for the fit checks below.
            view.measure(0, 0);
            if (maxWidth < view.getMeasuredWidth()) {
                // wider than a whole row: give it a row of its own
                hadLine = true;
                // The row built so far, if it holds any label, is attached and the oversized label
                // starts a row by itself; hadLine makes the next label open another row after it.
                if (line.getChildCount() > 0) {
                    contentLine.addView(line);
                }
                lastWidth = maxWidth;

                line = new LinearLayout(this);
                line.setLayoutParams(paramsline);
                line.addView(view);
            } else if (lastWidth < view.getMeasuredWidth()) {
                // does not fit into the current row: retry this item on a new row
                hadLine = true;
                // Stepping i back makes the loop handle the same label again after the row break.
                // With lastWidth reset to maxWidth, and the label no wider than maxWidth, the
                // retry fits, so this cannot loop forever.
                i--;
                lastWidth = maxWidth;
            } else {
                // Remaining width drops by the label width plus the 8 dp spacing, counted even for
                // the first label in a row.
                lastWidth = lastWidth - (view.getMeasuredWidth() + dp(8));
                if (line.getChildCount() == 0) {
                    line.addView(view);
                } else {
                    view.setLayoutParams(otherparams);
                    line.addView(view);
                }
            }
        }

        // Attaches the last row being filled; removing it first keeps addView from throwing on a
        // view that already has contentLine as its parent.
        contentLine.removeView(line);
        contentLine.addView(line);
    }

    /**
     * Back, child picker, class picker and add are matched by identity; any other view is searched
     * for among deleteLines.
     */
    @Override
    public void onClick(View view) {


        if (view == backButton) {
            this.finish();
        } else if (view == childrenSelect) {
            // Created only while childrenPopup is null and reused on later clicks.
            if (null == childrenPopup) {
                childrenPopup = new PopupDialog(this, R.layout.popup_gravitychildren, -2, -2, getWindow()) {
                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        LinearLayout childrenline = getContentView().findViewById(R.id.childrenrel);
                        LayoutInflater inflater = LayoutInflater.from(NewLabelActivity.this.getApplicationContext());
                        // One 64 dp row per child in MainView.m_ChildList; the ChildData is stored
                        // as the row tag so the click handler below can read it back.
                        for (int i = 0;i<MainView.m_ChildList.size();i++) {
                            final ChildData info = MainView.m_ChildList.get(i);
                            View newline = inflater.inflate(R.layout.oneselectline, null);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(64.0F, NewLabelActivity.this.getResources().getDisplayMetrics().density));
                            ImageView classhead = newline.findViewById(R.id.classhead);
                            classhead.setVisibility(View.INVISIBLE);
                            ImageView childrenhead = newline.findViewById(R.id.childrenhead);
                            childrenhead.setVisibility(View.VISIBLE);
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://cdn.example/headexdata/" + info.m_HeadImagePath + "?x-oss-process=image/resize,w_360,limit_1/format,jpg", childrenhead);

                            TextView name = newline.findViewById(R.id.name);
                            name.setText(info.m_Name);

                            newline.setLayoutParams(params);
                            childrenline.addView(newline);
                            newline.setTag(info);
                            newline.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ChildData cinfo = (ChildData)view.getTag();

                                    childrenName.setVisibility(View.VISIBLE);
                                    childrenHead.setVisibility(View.VISIBLE);
                                    childrenNameTips.setVisibility(View.INVISIBLE);
                                    childrenName.setText(cinfo.m_Name);
                                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://cdn.example/headexdata/" + cinfo.m_HeadImagePath + "?x-oss-process=image/resize,w_360,limit_1/format,jpg", childrenHead);

                                    // a different child resets the selected class
                                    if (!childId.equals(cinfo.m_ID)) {
                                        childId = cinfo.m_ID;
                                        // Clearing classId forces a new class choice before
                                        // anything can be added; the label rows already shown are
                                        // not reloaded here.
                                        classId = "";
                                        className.setVisibility(View.INVISIBLE);
                                        classHead.setVisibility(View.INVISIBLE);
                                        classNameTips.setVisibility(View.VISIBLE);
                                        className.setText("");


                                        // Keeps classes of this child whose closed flag is not
                                        // "1"; for example, three classes where one is closed and
                                        // one belongs to another child leave a single entry.
                                        papers = new ArrayList<ClassType>();
                                        for (int ia = 0; ia < MainView.m_ClassList.size(); ia++) {
                                            ClassType item = MainView.m_ClassList.get(ia);
                                            if (!item.m_Archive.equals("1")) {
                                                if (item.m_Childrenid.equals(childId))
                                                    papers.add(item);
                                            }
                                        }
                                        // MainView.m_ClassList holds only MainView's chosen child's
                                        // classes; another child's are loaded into papers
                                        classPopup = null;
                                        if (!childId.equals(MainView.m_ChildrenID))
                                            loadClasses(childId);
                                    }

                                    childrenPopup.dismiss();
                                }
                            });
                        }
                    }
                };
            }
            childrenPopup.show(contentLine, 0, -200);
        } else if (view == classSelect) {
            // A class can be picked only after a child, and only when that child has at least one
            // entry in papers.
            if (null == childId || childId.equals("")) {
                AppUtils.showToast(this, "请先选择孩子");
                return;
            }
            if (papers.size() <= 0) {
                AppUtils.showToast(this, "该孩子下尚无错题集");
                return;
            }

            // Built again after papers change (a new child), else reused; its rows list papers, and
            // clicking a row loads that class's labels unless it is already the current class.
            if (null == classPopup) {
                classPopup = new PopupDialog(this, R.layout.popup_gravitychildren, -2, -2, getWindow()) {
                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        LinearLayout childrenline = getContentView().findViewById(R.id.childrenrel);
                        LayoutInflater inflater = LayoutInflater.from(NewLabelActivity.this.getApplicationContext());
                        for (int i = 0; i < papers.size(); i++) {
                            final ClassType info = papers.get(i);
                            View newline = inflater.inflate(R.layout.oneselectline, null);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(64.0F, NewLabelActivity.this.getResources().getDisplayMetrics().density));
                            ImageView classhead = newline.findViewById(R.id.classhead);
                            classhead.setVisibility(View.VISIBLE);
                            ImageView childrenhead = newline.findViewById(R.id.childrenhead);
                            childrenhead.setVisibility(View.INVISIBLE);
                            classhead.setImageResource(MainView.GetRid(info.m_ImageName));

                            TextView name = newline.findViewById(R.id.name);
                            name.setText(info.m_Name);

                            newline.setLayoutParams(params);
                            childrenline.addView(newline);
                            newline.setTag(info);
                            newline.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClassType pinfo = (ClassType) view.getTag();

                                    className.setVisibility(View.VISIBLE);
                                    classHead.setVisibility(View.VISIBLE);
                                    classNameTips.setVisibility(View.INVISIBLE);
                                    className.setText(pinfo.m_Name);
                                    classHead.setImageResource(MainView.GetRid(pinfo.m_ImageName));

                                    // reload only when another class was chosen
                                    if (!classId.equals(pinfo.m_id)) {
                                        classId = pinfo.m_id;
                                        loadItems(classId);
                                    }
                                    classPopup.dismiss();
                                }
                            });
                        }
                    }
                };
            }
            classPopup.show(contentLine, 0, -200);
        } else if (view == addButton) {
            // Adding needs both a child and a class because the insert payloads carry childId and
            // classId.
            if (childId.equals("")) {AppUtils.showToast(this, "请先选择孩子");return;}
            if (classId.equals("")) {AppUtils.showToast(this, "请先选择错题集");return;}


            //根据状态不同展示的界面不同
            if (type == TYPE_KEYWORD) {
                // Keyword input: text that passes AppUtils.checkLength12 closes the popup and goes
                // to addItem; anything else shows a toast and keeps the popup open.
                PopupDialog addPopup = new PopupDialog(this,R.layout.popup_gravityaddtext, -2, -2, getWindow()) {

                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        View view = getContentView();

                        TextView title = view.findViewById(R.id.title);
                        title.setText("添加关键字");

                        EditText et = view.findViewById(R.id.textcontent);
                        et.setHint("请输入关键字");

                        TextView cancel = view.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });

                        TextView done = view.findViewById(R.id.done);
                        done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditText text = getContentView().findViewById(R.id.textcontent);

                                String t = text.getText().toString();
                                if (AppUtils.checkLength12(t)) {
                                    dismiss();
                                    addItem(t);
                                } else {
                                    AppUtils.showToast(NewLabelActivity.this, "关键字不能为空或者超过12个字符");
                                }
                            }
                        });
                    }
                };
                addPopup.getConfig().outsideTouchable = false;
                addPopup.show(getWindow().getDecorView(), 0, -200);
            } else if (type == TYPE_KNOWLEDGE) {
                // Knowledge points follow the same flow and the same checkLength12 rule as
                // keywords.
                PopupDialog addPopup = new PopupDialog(this,R.layout.popup_gravityaddtext, -2, -2, getWindow()) {

                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        View view = getContentView();

                        TextView title = view.findViewById(R.id.title);
                        title.setText("添加知识点");

                        EditText et = view.findViewById(R.id.textcontent);
                        et.setHint("请输入知识点");

                        TextView cancel = view.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });

                        TextView done = view.findViewById(R.id.done);
                        done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditText text = getContentView().findViewById(R.id.textcontent);

                                String t = text.getText().toString();
                                if (AppUtils.checkLength12(t)) {
                                    dismiss();
                                    addItem(t);
                                } else {
                                    AppUtils.showToast(NewLabelActivity.this, "知识点不能为空或者超过12个字符");
                                }
                            }
                        });
                    }
                };
                addPopup.getConfig().outsideTouchable = false;
                addPopup.show(getWindow().getDecorView(), 0, -200);
            } else if (type == TYPE_SOURCE) {
                // Sources follow the same flow but use the stricter AppUtils.checkLength6 check.
                PopupDialog addPopup = new PopupDialog(this,R.layout.popup_gravityaddtext, -2, -2, getWindow()) {

                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        View view = getContentView();

                        TextView title = view.findViewById(R.id.title);
                        title.setText("添加错题来源");

                        EditText et = view.findViewById(R.id.textcontent);
                        et.setHint("请输入错题来源");

                        TextView cancel = view.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });

                        TextView done = view.findViewById(R.id.done);
                        done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditText text = getContentView().findViewById(R.id.textcontent);

                                String t = text.getText().toString();
                                if (AppUtils.checkLength6(t)) {
                                    dismiss();
                                    addItem(t);
                                } else {
                                    AppUtils.showToast(NewLabelActivity.this, "错题来源不能为空或者超过6");
                                }
                            }
                        });
                    }
                };
                addPopup.getConfig().outsideTouchable = false;
                addPopup.show(getWindow().getDecorView(), 0, -200);
            } else if (type == TYPE_TOPIC_TYPE) {
                // Topic types use the two-field layout: a name in the first field and a blank-line
                // count in the second, and they go to addTopicType instead of addItem.
                PopupDialog addPopup = new PopupDialog(this,R.layout.popup_gravityaddtext2, -2, -2, getWindow()) {

                    @Override
                    protected void onDismissed() {
                    }

                    @Override
                    protected void initView() {
                        View view = getContentView();

                        TextView title = view.findViewById(R.id.title);
                        title.setText("添加题型");

                        EditText et = view.findViewById(R.id.textcontent);
                        et.setHint("请输入题型");

                        EditText et2 = view.findViewById(R.id.textcontent2);

                        TextView cancel = view.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });

                        TextView done = view.findViewById(R.id.done);
                        done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditText text = getContentView().findViewById(R.id.textcontent);
                                EditText ctext = getContentView().findViewById(R.id.textcontent2);

                                String ts = text.getText().toString();
                                String ts2 = ctext.getText().toString();
                                // Besides checkLength6, a name made only of whitespace is rejected
                                // here.
                                if (AppUtils.checkLength6(ts) && !text.getText().toString().trim().equals("")) {
                                    //处理并检测ts2

                                    if (!AppUtils.isNumeric(ts2)) {
                                        // A count that isNumeric rejects keeps the popup open with
                                        // a toast.
                                        AppUtils.showToast(NewLabelActivity.this, "空行必须为数字");
                                        return;
                                    }
                                    dismiss();
                                    // The count falls back to 20 if parseInt still throws, for
                                    // example on a digit string too large for an int.
                                    int tss = 20;
                                    try {
                                        tss = Integer.parseInt(ts2);
                                    } catch (Exception e) {
                                        tss = 20;
                                    }

                                    // Values outside 0 to 20 become 20 with a toast; 35 is sent as
                                    // 20, while 0 and 20 pass unchanged.
                                    if (tss < 0 || tss > 20) {
                                        tss = 20;
                                        AppUtils.showToast(NewLabelActivity.this, "最大空20行,超过将设为20");
                                    }

                                    // The count is sent as a string, matching the string that
                                    // loadHandler reads back into count.
                                    addTopicType(ts,tss + "");
                                } else {
                                    AppUtils.showToast(NewLabelActivity.this, "题型不能为空或者超过6个字符");
                                }
                            }
                        });
                    }
                };
                addPopup.getConfig().outsideTouchable = false;
                addPopup.show(getWindow().getDecorView(), 0, -200);
            }
        } else {
            // Matches the clicked view by identity and takes its index in deleteLines as the
            // position in items used by the confirm button.
            for (int i = 0;i<deleteLines.size();i++) {
                RelativeLayout item = deleteLines.get(i);
                if (view == item) {
                    selectedIndex = i;

                    PopupDialog deletePopup = new PopupDialog(this,R.layout.popup_gravityyesno, -2, -2, getWindow()) {

                        @Override
                        protected void onDismissed() {
                        }

                        @Override
                        protected void initView() {
                            View view = getContentView();

                            TextView title = view.findViewById(R.id.title);
                            title.setText("是否确认删除");

                            TextView cancel = view.findViewById(R.id.cancel);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                }
                            });

                            TextView done = view.findViewById(R.id.done);
                            done.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                    loadingDialog.show("发送中");
                                    // Reads the label at selectedIndex at confirm time, so the id
                                    // comes from whatever items holds at that moment.
                                    FilterOption t = items.get(selectedIndex);
                                    deleteItem(t.id);
                                }
                            });
                        }
                    };
                    deletePopup.show(getWindow().getDecorView(), 0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Binds views and listeners, and reads the type extra (defaulting to keywords) to set the
     * title and type sign. No labels are requested here; the list stays empty until a class is
     * chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newlabel);
        items = new ArrayList<FilterOption>();

        loadingDialog = new LoadingDialog(this);

        titleText = findViewById(R.id.title);
        typeSign = findViewById(R.id.typesign);
        Intent intent = this.getIntent();
        type = intent.getIntExtra("type", TYPE_KEYWORD);

        backButton =  findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        addButton = findViewById(R.id.addbutton);
        addButton.setOnClickListener(this);

        childrenSelect = findViewById(R.id.childrenselect);
        childrenSelect.setOnClickListener(this);
        classSelect = findViewById(R.id.classselect);
        classSelect.setOnClickListener(this);
        childrenParams = new PopupDialog.PopupParams(768);
        classParams = new PopupDialog.PopupParams(768);

        childrenHead = findViewById(R.id.childrenhead);
        childrenName = findViewById(R.id.childrenname);
        childrenNameTips = findViewById(R.id.childrennametips);
        classHead = findViewById(R.id.classhead);
        className = findViewById(R.id.classname);
        classNameTips = findViewById(R.id.classnametips);

        contentLine = findViewById(R.id.contentline);


        if (this.type == TYPE_KEYWORD) {
            titleText.setText("添加关键字");
            typeSign.setText("关键字");
        } else if (this.type == TYPE_SOURCE) {
            titleText.setText("添加错题来源");
            typeSign.setText("错题来源");
        } else if (this.type == TYPE_TOPIC_TYPE) {
            titleText.setText("添加题型");
            typeSign.setText("题型");
        } else if (this.type == TYPE_KNOWLEDGE) {
            titleText.setText("添加知识点");
            typeSign.setText("知识点");
        }

        // with a single child, select it right away
        if (MainView.m_ChildList.size() == 1) {
            // With childId still empty at this point, this selects the only child and fills papers
            // for it; the class still has to be chosen by hand.
            ChildData item = MainView.m_ChildList.get(0);

            childrenName.setVisibility(View.VISIBLE);
            childrenHead.setVisibility(View.VISIBLE);
            childrenNameTips.setVisibility(View.INVISIBLE);
            childrenName.setText(item.m_Name);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://cdn.example/headexdata/" + item.m_HeadImagePath + "?x-oss-process=image/resize,w_360,limit_1/format,jpg", childrenHead);
            if (!childId.equals(item.m_ID)) {
                childId = item.m_ID;
                classId = "";
                className.setVisibility(View.INVISIBLE);
                classHead.setVisibility(View.INVISIBLE);
                classNameTips.setVisibility(View.VISIBLE);
                className.setText("");

                papers = new ArrayList<ClassType>();
                for (int i = 0; i < MainView.m_ClassList.size(); i++) {
                    ClassType pitem = MainView.m_ClassList.get(i);
                    if (!pitem.m_Archive.equals("1")) {
                        if (pitem.m_Childrenid.equals(childId))
                            papers.add(pitem);
                    }
                }
            }
        }
    }

    /**
     * Deletes by sending an update with del "1" and the id to the update endpoint for the current
     * type; the reply goes to deleteHandler. Called from DeleteButtonListener and from the confirm
     * popup in onClick.
     */
    void deleteItem(String id) {
        loadingDialog.show("发送中");
        JSONObject json = new JSONObject();
        JSONObject para = new JSONObject();
        try {

            json.put("del", "1");
            json.put("id", id);
            para.put("userid", MainView.m_SelfID);
            para.put("jsondata", json);

        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever had been
            // put before it.
            e.printStackTrace();
        }

        if (type == TYPE_KEYWORD) {
            AppUtils.postJson("/if/updatelabel", para.toString(), this.deleteHandler);
        } else if (type == TYPE_SOURCE) {
            AppUtils.postJson("/if/updatesource", para.toString(), this.deleteHandler);
        } else if (type == TYPE_KNOWLEDGE) {
            AppUtils.postJson("/if/updateknowledge", para.toString(), this.deleteHandler);
        } else if (type == TYPE_TOPIC_TYPE) {
            AppUtils.postJson("/if/updatetopictype", para.toString(), this.deleteHandler);
        }
    }



    private void deleteItem(String cid, String id) {

    }

    /**
     * Requests the classes of a child (the endpoint MainView loads its classes from); the reply goes
     * to classHandler.
     */
    private void loadClasses(String newChildID) {
        loadingDialog.show("载入中");
        JSONObject para = new JSONObject();
        try {
            para.put("userid", MainView.m_SelfID);
            para.put("sendid", newChildID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getclassify", para.toString(), this.classHandler);
    }

    /**
     * Refills papers with the open classes of the picked child, as the child picker does from
     * MainView.m_ClassList, and has the class popup built again from them.
     */
    private Handler classHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                loadingDialog.dismiss();
                try {
                    JSONArray array = new JSONObject((String)msg.obj).getJSONArray("data");
                    papers = new ArrayList<ClassType>();
                    for (int i = 0;i<array.length();i++) {
                        JSONObject j = array.getJSONObject(i);
                        ClassType item = new ClassType();
                        item.m_id = j.getString("id");
                        item.m_Name = j.getString("title");
                        item.m_ImageName = j.getString("image");
                        if (!j.optString("archive", "0").equals("1") && j.getString("childrenid").equals(childId))
                            papers.add(item);
                    }
                    classPopup = null;
                } catch (Exception je) {
                    je.printStackTrace();
                    System.out.println("载入失败");
                }
            }
        }
    };

    /**
     * Requests the labels of newClassID for the selected child, sent as sendid; each type has its
     * own endpoint, and the reply goes to loadHandler.
     */
    private void loadItems(String newClassID) {
        loadingDialog.show("载入中");
        JSONObject para = new JSONObject();
        try {
            para.put("classid", newClassID);
            para.put("userid", MainView.m_SelfID);
            para.put("sendid", childId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == TYPE_KEYWORD) {
            AppUtils.postJson("/if/getlabelex", para.toString(), this.loadHandler);
        } else if (type == TYPE_SOURCE) {
            AppUtils.postJson("/if/gettopicsourceex", para.toString(), this.loadHandler);
        } else  if (type == TYPE_TOPIC_TYPE) {
            AppUtils.postJson("/if/gettopictype", para.toString(), this.loadHandler);
        } else if (type == TYPE_KNOWLEDGE) {
            AppUtils.postJson("/if/getknowledgeex", para.toString(), this.loadHandler);
        }

    }

    /**
     * Inserts a keyword, source or knowledge point under a fresh random id; topic types never
     * reach here because they use addTopicType. The child id is sent under both the childrenid and
     * childId keys.
     */
    private void addItem(String title) {
        loadingDialog.show("发送中");
        JSONObject json = new JSONObject();
        JSONObject para = new JSONObject();
        try {
            json.put("name", title);
            json.put("id", UUID.randomUUID());
            json.put("childrenid", childId);
            json.put("classid", classId);
            json.put("childId", childId);
            para.put("userid", MainView.m_SelfID);
            para.put("jsondata", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == TYPE_KEYWORD) {
            AppUtils.postJson("/if/insertlabel", para.toString(), this.insertHandler);
        } else if (type == TYPE_SOURCE) {
            AppUtils.postJson("/if/insertsource", para.toString(), this.insertHandler);
        } else if (type == TYPE_KNOWLEDGE) {
            AppUtils.postJson("/if/insertknowledge", para.toString(), this.insertHandler);
        }
    }

    /**
     * Inserts a topic type with its blank-line count; one random UUID string fills both id and
     * cid, and insertHandler reloads the list on success.
     */
    private void addTopicType(String title, String count) {
        loadingDialog.show("发送中");
        JSONObject json = new JSONObject();
        JSONObject para = new JSONObject();
        try {
            UUID uid = UUID.randomUUID();
            json.put("name", title);
            String uidstring = uid.toString();
            json.put("id", uidstring);
            json.put("cid", uidstring);
            json.put("childrenid", childId);
            json.put("classid", classId);
            json.put("childId", childId);
            json.put("count", count);
            para.put("userid", MainView.m_SelfID);
            para.put("jsondata", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/inserttopictype", para.toString(), this.insertHandler);

    }

}
