/*
 * Lets the user pick question filters and returns them to the caller as Intent extras. onCreate
 * keeps the non-archived subjects from MainView.m_ClassList and lays them out as toggle labels,
 * three per row. refreshOptions then derives the type, keyword, source and knowledge names from
 * the MainView option lists, limited to the selected subjects when any are selected. Every toggle
 * label keeps its state in an Integer tag (0 off, 1 on), and each label list stays index-aligned
 * with its name list. Toggling a subject rebuilds the four dependent sections; the done handler
 * turns the tags into comma-joined extras and hands the Intent to ClearWrongDialog.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the back layout, the done button and the three mastery buttons;
 * any other view routed to onClick takes the done path.
 */
public class FilterSubjectActivity extends Activity implements  OnClickListener{
	//选择的科目id列表
	ArrayList<String> selectedClassIds = new ArrayList<String>();
	//关键词名称列表
	ArrayList<String> keywordNames;
	//知识点名称列表
	ArrayList<String> knowledgeNames;
	//题目来源名称列表
	ArrayList<String> sourceNames;
	//题目类型名称列表
	ArrayList<String> topicTypeNames;

	//科目列表
	ArrayList<ClassItem> subjectItems;
	//科目选择框列表
    private LinearLayout classLine;
	//所有科目按钮
	TextView allSubjectButton;
	//最掌握按钮
	TextView allMasterButton;
	//最不掌握按钮
	TextView allUnmasterButton;
	//题目类型选择框列表
    private LinearLayout topicTypeLine;
	//知识点选择框列表
    private LinearLayout knowledgeLine;
	
	//题目来源选择框列表
    private LinearLayout sourceLine;

	//关键词选择框列表
    private LinearLayout keywordLine;
	
    
    /**
     * Parallel per-section lists. The RowViews lists hold the inflated three-slot rows. The Labels
     * lists hold only the slots that received an item, in item order, so label i always belongs to
     * element i of the matching name or subject list. Each build method clears both lists before
     * refilling them.
     */
    private ArrayList<View> classRowViews = new ArrayList<View>();
    private ArrayList<TextView> classLabels = new ArrayList<TextView>();
    private ArrayList<View> topicRowViews = new ArrayList<View>();
    private ArrayList<TextView> topicLabels = new ArrayList<TextView>();
    private ArrayList<View> knowledgeRowViews = new ArrayList<View>();
    private ArrayList<TextView> knowledgeLabels = new ArrayList<TextView>();
    private ArrayList<View> sourceRowViews = new ArrayList<View>();
    private ArrayList<TextView> sourceLabels = new ArrayList<TextView>();
    private ArrayList<View> keywordRowViews = new ArrayList<View>();
    private ArrayList<TextView> keywordLabels = new ArrayList<TextView>();
	//开始做题次数输入框
	EditText startCountInput;
	//结束做题次数输入框
	EditText endCountInput;

	
	//筛选完成按钮
	Button doneButton;
	//返回按钮布局
	RelativeLayout backButtonLayout;
	
	//做题次数
	TextView realCountText;
	
	
	//做题次数拖动条
    SeekBar timeSeekBar;
    
    /**
     * Subject id from the caller's "classid" extra; the matching subject label starts selected
     * when the subject rows are built.
     */
    String initialClassId = null;
    /**
     * Cleared once the first label matching initialClassId is preselected, so at most one label is
     * preselected even if ids repeat.
     */
    boolean initialSelectPending = true;

	/**
	 * Replaces the subject section with rows of three toggle labels filled in order from
	 * subjectItems. Clicking a label flips its tag between 0 and 1, restyles it, and calls
	 * onSubjectSelectionChanged, which rebuilds the other four sections from the new selection.
	 */
	private void buildSubjectRows() {
        // The views and both lists are cleared together, so classLabels never keeps labels from an
        // earlier build that would shift its indexes against subjectItems.
        classLine.removeAllViews();
        classLabels.clear();
        classRowViews.clear();
        // Ceiling of size / 3. For 7 subjects this is 7 / 3 = 2, plus 1 for the remainder, giving
        // 3 rows with the last using only label1. An empty list gives zero rows and leaves the
        // section blank.
        int rowCount = subjectItems.size() / 3;
        if (subjectItems.size() % 3 > 0) {
            rowCount++;
        }
        int itemIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            // Inflating with a null parent drops the root layout params from the XML, so the row's
            // size has to be set explicitly below.
            View rowView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            // Rows fill the width and get a fixed height from AppUtils.dpToPx with 48 and the
            // display density.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParams);
            classLine.addView(rowView);
            classRowViews.add(rowView);

            // Each slot is guarded on its own because the last row may hold only one or two items;
            // slots past the end of the list are left untouched.
            if (itemIndex < subjectItems.size()) {
                ClassItem item = subjectItems.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label1);
                label.setText(item.name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                // Tag 0 marks the label unselected. The click handler, onSubjectSelectionChanged
                // and the done handler all unbox this tag as an Integer, so it must be set before
                // the label can be clicked.
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        // Toggle: an unselected label becomes selected with the highlight style,
                        // and a selected one returns to the default style.
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                        // Runs after the tag has flipped, so the recomputed selectedClassIds
                        // includes this click.
                        onSubjectSelectionChanged();
                    }
                });
                // Preselection only sets the tag and style; selectedClassIds is not updated here.
                // onCreate derives selectedClassIds from the tags after the rows are built.
                if (initialSelectPending && initialClassId != null && item.id.equals(initialClassId)) {
                    initialSelectPending = false;
                    label.setTag(1);
                    label.setTextColor(Color.parseColor("#4285F4"));
                    label.setBackgroundResource(R.drawable.ztypebgclick);
                }
                // Added in the same order as subjectItems, which keeps classLabels index i tied to
                // subjectItems.get(i).
                classLabels.add(label);
                itemIndex++;
            }
            // Second slot of the row, set up the same way using label2.
            if (itemIndex < subjectItems.size()) {
                ClassItem item = subjectItems.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label2);
                label.setText(item.name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                        onSubjectSelectionChanged();
                    }
                });
                if (initialSelectPending && initialClassId != null && item.id.equals(initialClassId)) {
                    initialSelectPending = false;
                    label.setTag(1);
                    label.setTextColor(Color.parseColor("#4285F4"));
                    label.setBackgroundResource(R.drawable.ztypebgclick);
                }
                classLabels.add(label);
                itemIndex++;
            }
            // Third slot of the row, using label3; after it, itemIndex has advanced by up to three
            // for the next row.
            if (itemIndex < subjectItems.size()) {
                ClassItem item = subjectItems.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label3);
                label.setText(item.name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                        onSubjectSelectionChanged();
                    }
                });
                if (initialSelectPending && initialClassId != null && item.id.equals(initialClassId)) {
                    initialSelectPending = false;
                    label.setTag(1);
                    label.setTextColor(Color.parseColor("#4285F4"));
                    label.setBackgroundResource(R.drawable.ztypebgclick);
                }
                classLabels.add(label);
                itemIndex++;
            }
        }
    }

    /**
     * Lays out keywordNames three per row, the same way buildSubjectRows does. The toggle here
     * only changes the tag and style and triggers no recalculation; the selections matter only
     * when the done handler reads keywordLabels.
     */
    private void buildKeywordRows() {
        // Called on every refreshOptions, so each rebuild discards keyword selections made before
        // a subject was toggled.
        keywordLine.removeAllViews();
        keywordRowViews.clear();
        keywordLabels.clear();
        // Same ceiling division as the subject rows; for 4 keywords this gives 2 rows.
        int rowCount = keywordNames.size() / 3;
        if (keywordNames.size() % 3 > 0) {
            rowCount++;
        }
        int itemIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParams);
            keywordLine.addView(rowView);
            keywordRowViews.add(rowView);

            if (itemIndex < keywordNames.size()) {
                String name = keywordNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label1);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                // Plain toggle with no callback; keywords do not narrow any other section.
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Index-aligned with keywordNames; the done handler looks up the name by this
                // index.
                keywordLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < keywordNames.size()) {
                String name = keywordNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label2);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                keywordLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < keywordNames.size()) {
                String name = keywordNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label3);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                keywordLabels.add(label);
                itemIndex++;
            }
        }
    }

    /**
     * Same three-per-row layout and plain toggle as buildKeywordRows, fed from knowledgeNames and
     * recorded in knowledgeLabels.
     */
    private void buildKnowledgeRows() {
        // Rebuilt on each subject toggle, which resets every knowledge label to unselected.
        knowledgeLine.removeAllViews();
        knowledgeRowViews.clear();
        knowledgeLabels.clear();
        int rowCount = knowledgeNames.size() / 3;
        if (knowledgeNames.size() % 3 > 0) {
            rowCount++;
        }
        int itemIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParams);
            knowledgeLine.addView(rowView);
            knowledgeRowViews.add(rowView);

            if (itemIndex < knowledgeNames.size()) {
                String name = knowledgeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label1);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Kept index-aligned with knowledgeNames for the done handler.
                knowledgeLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < knowledgeNames.size()) {
                String name = knowledgeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label2);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                knowledgeLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < knowledgeNames.size()) {
                String name = knowledgeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label3);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                knowledgeLabels.add(label);
                itemIndex++;
            }
        }
    }

    /**
     * Same layout fed from sourceNames. Because refreshOptions always puts the three fixed source
     * names first, the first row always shows those three.
     */
    private void buildSourceRows() {
        // Like the other dependent sections, source selections are lost whenever a subject is
        // toggled.
        sourceLine.removeAllViews();
        sourceRowViews.clear();
        sourceLabels.clear();
        int rowCount = sourceNames.size() / 3;
        if (sourceNames.size() % 3 > 0) {
            rowCount++;
        }
        int itemIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParams);
            sourceLine.addView(rowView);
            sourceRowViews.add(rowView);

            if (itemIndex < sourceNames.size()) {
                String name = sourceNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label1);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Kept index-aligned with sourceNames, whose entries become the "source" extra
                // directly.
                sourceLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < sourceNames.size()) {
                String name = sourceNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label2);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                sourceLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < sourceNames.size()) {
                String name = sourceNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label3);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                sourceLabels.add(label);
                itemIndex++;
            }
        }
    }

    /**
     * Same layout fed from topicTypeNames. The labels carry type names only; the done handler
     * later maps them back to type ids through MainView.topicTypeOptions.
     */
    private void buildTypeRows() {
        // Cleared and refilled on every refreshOptions, so type selections reset when the subject
        // selection changes.
        topicTypeLine.removeAllViews();
        topicRowViews.clear();
        topicLabels.clear();
        int rowCount = topicTypeNames.size() / 3;
        if (topicTypeNames.size() % 3 > 0) {
            rowCount++;
        }
        int itemIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
            rowView.setLayoutParams(rowParams);
            topicTypeLine.addView(rowView);
            topicRowViews.add(rowView);

            if (itemIndex < topicTypeNames.size()) {
                String name = topicTypeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label1);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Kept index-aligned with topicTypeNames for the name lookup in the done handler.
                topicLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < topicTypeNames.size()) {
                String name = topicTypeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label2);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                topicLabels.add(label);
                itemIndex++;
            }
            if (itemIndex < topicTypeNames.size()) {
                String name = topicTypeNames.get(itemIndex);
                TextView label = (TextView)rowView.findViewById(R.id.label3);
                label.setText(name);
                label.setTextColor(Color.parseColor("#4E4E4E"));
                label.setBackgroundResource(R.drawable.ztypebg);
                label.setVisibility(View.VISIBLE);
                label.setTag(0);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView clicked = (TextView)v;
                        if ((Integer)clicked.getTag() == 0) {
                            clicked.setTag(1);
                            clicked.setTextColor(Color.parseColor("#4285F4"));
                            clicked.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            clicked.setTag(0);
                            clicked.setTextColor(Color.parseColor("#4E4E4E"));
                            clicked.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                topicLabels.add(label);
                itemIndex++;
            }
        }
    }

    /**
     * Rebuilds selectedClassIds from scratch by reading the classLabels tags, relying on
     * classLabels index i matching subjectItems index i. refreshOptions then narrows and redraws
     * the other four sections. For example, with three subjects where the first and third are on,
     * selectedClassIds becomes those two ids in list order; with none on, it is empty and nothing
     * is filtered.
     */
    private void onSubjectSelectionChanged() {
        selectedClassIds.clear();
        for (int i = 0; i < classLabels.size(); i++) {
            if ((Integer)classLabels.get(i).getTag() == 1) {
                ClassItem item = subjectItems.get(i);
                selectedClassIds.add(item.id);
            }
        }
        // This discards any selections already made in the keyword, knowledge, source and type
        // sections.
        refreshOptions();
    }

    /**
     * Back finishes without setting a result. The three mastery buttons behave as a radio group.
     * Every other view builds the result Intent and shows the confirmation dialog, whose buttons
     * set the result and finish.
     */
    @Override
    public void onClick(View v) {
        if (backButtonLayout == v) {
            finish();
        } else if (allMasterButton == v) {
            allMasterButton.setTextColor(Color.parseColor("#4E4E4E"));
            allMasterButton.setTag(1);
            allMasterButton.setBackgroundResource(R.drawable.ztypebgclick);
            allSubjectButton.setTag(0);
            allSubjectButton.setTextColor(Color.parseColor("#4E4E4E"));
            allSubjectButton.setBackgroundResource(R.drawable.ztypebg);
            allUnmasterButton.setTag(0);
            allUnmasterButton.setTextColor(Color.parseColor("#4E4E4E"));
            allUnmasterButton.setBackgroundResource(R.drawable.ztypebg);
        } else if (allUnmasterButton == v) {
            allMasterButton.setTag(0);
            allMasterButton.setTextColor(Color.parseColor("#4E4E4E"));
            allMasterButton.setBackgroundResource(R.drawable.ztypebg);
            allSubjectButton.setTag(0);
            allSubjectButton.setTextColor(Color.parseColor("#4E4E4E"));
            allSubjectButton.setBackgroundResource(R.drawable.ztypebg);
            allUnmasterButton.setTag(1);
            allUnmasterButton.setBackgroundResource(R.drawable.ztypebgclick);
        } else if (allSubjectButton == v) {
            allMasterButton.setTag(0);
            allMasterButton.setTextColor(Color.parseColor("#4E4E4E"));
            allMasterButton.setBackgroundResource(R.drawable.ztypebg);
            allSubjectButton.setTag(1);
            allSubjectButton.setBackgroundResource(R.drawable.ztypebgclick);
            allUnmasterButton.setTag(0);
            allUnmasterButton.setTextColor(Color.parseColor("#4E4E4E"));
            allUnmasterButton.setBackgroundResource(R.drawable.ztypebg);
        } else {
            // Done path: for each section, walk its label list and read the matching name or
            // subject by the same index whenever the tag is 1.
            List<String> selectedSubjectNames = new ArrayList<String>();
            List<String> checkedClassIds = new ArrayList<String>();
            // Joined with commas in label order; for selected sources A and C this yields "A,C".
            // With none selected it stays empty.
            String sourceIdValue = "";
            for (int i = 0; i < sourceLabels.size(); i++) {
                if ((Integer)sourceLabels.get(i).getTag() == 1) {
                    if (sourceIdValue.equals("")) {
                        sourceIdValue = sourceNames.get(i);
                    } else {
                        sourceIdValue = sourceIdValue + "," + sourceNames.get(i);
                    }
                }
            }
            String knowledgeValue = "";
            for (int i = 0; i < knowledgeLabels.size(); i++) {
                if ((Integer)knowledgeLabels.get(i).getTag() == 1) {
                    if (knowledgeValue.equals("")) {
                        knowledgeValue = knowledgeNames.get(i);
                    } else {
                        knowledgeValue = knowledgeValue + "," + knowledgeNames.get(i);
                    }
                }
            }
            String keywordValue = "";
            for (int i = 0; i < keywordLabels.size(); i++) {
                if ((Integer)keywordLabels.get(i).getTag() == 1) {
                    if (keywordValue.equals("")) {
                        keywordValue = keywordNames.get(i);
                    } else {
                        keywordValue = keywordValue + "," + keywordNames.get(i);
                    }
                }
            }
            // Type labels give names, not ids. The names are collected here and mapped to ids
            // further down.
            for (int i = 0; i < topicLabels.size(); i++) {
                if ((Integer)topicLabels.get(i).getTag() == 1) {
                    selectedSubjectNames.add(topicTypeNames.get(i));
                }
            }
            // checkedClassIds collects the same ids as classValue and is used by the type-id
            // lookup below.
            String classValue = "";
            for (int i = 0; i < classLabels.size(); i++) {
                if ((Integer)classLabels.get(i).getTag() == 1) {
                    ClassItem item = subjectItems.get(i);
                    if (classValue.equals("")) {
                        classValue = item.id;
                    } else {
                        classValue = classValue + "," + item.id;
                    }
                    checkedClassIds.add(item.id);
                }
            }
            // Each selected type name is matched against every entry of MainView.topicTypeOptions.
            // An entry contributes its id when its classId is among the checked subjects, or
            // whenever no subject is checked. A name shared by two checked subjects therefore adds
            // two ids, for example "t1,t2".
            String subjectIdValue = "";
            for (int i = 0; i < selectedSubjectNames.size(); i++) {
                String subjectName = selectedSubjectNames.get(i);
                for (int j = 0; j < MainView.topicTypeOptions.size(); j++) {
                    FilterOption option = MainView.topicTypeOptions.get(j);
                    if (option.name.equals(subjectName) && (checkedClassIds.contains(option.classId) || checkedClassIds.size() == 0)) {
                        if (subjectIdValue.equals("")) {
                            subjectIdValue = option.id;
                        } else {
                            subjectIdValue = subjectIdValue + "," + option.id;
                        }
                    }
                }
            }
            // With no subject checked, classid carries every visible subject id, comma-joined,
            // instead of nothing; if subjectItems is empty it stays empty.
            if (classValue.equals("")) {
                for (int i = 0; i < subjectItems.size(); i++) {
                    ClassItem item = subjectItems.get(i);
                    if (classValue.equals("")) {
                        classValue = item.id;
                    } else {
                        classValue = classValue + "," + item.id;
                    }
                }
            }
            // All extras are strings. startcount and endcount are the raw input text and are not
            // parsed or range-checked here.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("startcount", startCountInput.getText().toString());
            resultIntent.putExtra("endcount", endCountInput.getText().toString());
            resultIntent.putExtra("classid", classValue);
            resultIntent.putExtra("source", sourceIdValue);
            resultIntent.putExtra("type", subjectIdValue);
            resultIntent.putExtra("knowledge", knowledgeValue);
            resultIntent.putExtra("keyword", keywordValue);
            // The seek bar progress as decimal text, for example "3".
            resultIntent.putExtra("time", "" + timeSeekBar.getProgress());
            // The "master" extra is "" for the all button, "01" for the mastered button and "10"
            // for the unmastered button.
            if ((Integer)allSubjectButton.getTag() == 1) {
                resultIntent.putExtra("master", "");
            } else if ((Integer)allMasterButton.getTag() == 1) {
                resultIntent.putExtra("master", "01");
            } else if ((Integer)allUnmasterButton.getTag() == 1) {
                resultIntent.putExtra("master", "10");
            }
            // The dialog receives this activity as both owner and context, plus the result Intent,
            // which its button listeners complete with the clear flag before returning it.
            ClearWrongDialog dialog = new ClearWrongDialog(this, this, R.layout.popup_gravityyesnoreal,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, getWindow(), resultIntent);
            // Shown against the window's decor view with zero offsets; the activity stays open
            // until a dialog button finishes it.
            dialog.show(getWindow().getDecorView(), 0, 0);
        }
    }

	/**
	 * Binds views and sets the initial tags before anything can be clicked. It reads the classid
	 * extra before buildSubjectRows so the preselection can match, then fills subjectItems and
	 * builds the subject section. onSubjectSelectionChanged runs last, so a preselected subject
	 * narrows the options.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_subject);
		classLine = (LinearLayout)findViewById(R.id.classline);
		topicTypeLine = (LinearLayout)findViewById(R.id.topictypeline);
		knowledgeLine = (LinearLayout)findViewById(R.id.knowledgeline);
		sourceLine = (LinearLayout)findViewById(R.id.sourceline);
		keywordLine = (LinearLayout)findViewById(R.id.keywordline);
		startCountInput = (EditText)findViewById(R.id.posstart);
		endCountInput = (EditText)findViewById(R.id.posend);
		allMasterButton = (TextView)findViewById(R.id.allmasterbutton);
		allMasterButton.setOnClickListener(this);
		// Starting tags: all on, mastered and unmastered off, so exactly one mastery button is
		// selected from the start.
		allMasterButton.setTag(0);
		allSubjectButton = (TextView)findViewById(R.id.allsubjectbutton);
		allSubjectButton.setOnClickListener(this);
		allSubjectButton.setTag(1);
		allUnmasterButton = (TextView)findViewById(R.id.allunmasterbutton);
		allUnmasterButton.setOnClickListener(this);
		allUnmasterButton.setTag(0);
		// Filled only by the copy loop below, which must run before buildSubjectRows.
		subjectItems = new ArrayList<ClassItem>();

		realCountText = (TextView)findViewById(R.id.realcount);
		timeSeekBar = (SeekBar)this.findViewById(R.id.SubjectSeekBar);
		// Null when the caller passes no classid; then no subject is preselected.
		initialClassId = getIntent().getStringExtra("classid");
		timeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shows the progress followed by a fixed suffix. It updates only when the progress
				// changes, so until then the text is whatever the layout sets.
				realCountText.setText(""+progress +"次及以上");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
        }
        );
		
		backButtonLayout = (RelativeLayout)findViewById(R.id.backbutton);
		backButtonLayout.setOnClickListener(this);
		doneButton = (Button)findViewById(R.id.donebutton);
		doneButton.setOnClickListener(this);
		// Keeps the current child's subjects whose archive flag is anything other than "1", in
		// MainView.m_ClassList order.
		for(int i=0;i<MainView.m_ClassList.size();i++)
		{
			ClassType cType = MainView.m_ClassList.get(i);
			ClassItem cItem = new ClassItem();
			cItem.id = cType.m_id;
			cItem.name = cType.m_Name;
			cItem.archive = cType.m_Archive;
			if(!cItem.archive.equals("1"))
				subjectItems.add(cItem);
		}
        buildSubjectRows();

		// Builds the keyword, knowledge, source and type sections, filtered by any preselected
		// subject.
		onSubjectSelectionChanged();
	}
	
	/**
	 * Rebuilds the four name lists as new lists and redraws their sections. Each list keeps
	 * distinct names in first-seen order from its MainView option list. An option is taken only
	 * when no subject is selected or its classId is in selectedClassIds, and the option's
	 * name field serves as the display name for every kind. For example, options (m,
	 * Algebra), (p, Algebra) and (p, Optics) with only m selected give just Algebra.
	 */
	private void refreshOptions(){
		keywordNames = new ArrayList<String>();
		knowledgeNames = new ArrayList<String>();
		sourceNames = new ArrayList<String>();
		topicTypeNames = new ArrayList<String>();
		FilterOption option;
		
		for(int i=0;i<MainView.topicTypeOptions.size();i++)
		{
			option = MainView.topicTypeOptions.get(i);
			if(!topicTypeNames.contains(option.name)
					&&(selectedClassIds.size() == 0||selectedClassIds.contains(option.classId)))
			{
				topicTypeNames.add(option.name);
			}
		}
		for(int i=0;i<MainView.keywordOptions.size();i++)
		{
			option = MainView.keywordOptions.get(i);
			if(!keywordNames.contains(option.name)
					&&(selectedClassIds.size() == 0||selectedClassIds.contains(option.classId)))
			{
				keywordNames.add(option.name);
			}
		}
		// The three fixed source names always come first regardless of the subject filter; options
		// repeating one of them are skipped by the contains check.
		sourceNames.add("考试");
		sourceNames.add("作业");
		sourceNames.add("课外作业");
		for(int i=0;i<MainView.sourceOptions.size();i++)
		{
			option = MainView.sourceOptions.get(i);
			if(!sourceNames.contains(option.name)
					&&(selectedClassIds.size() == 0||selectedClassIds.contains(option.classId)))
			{
				sourceNames.add(option.name);
			}
		}
		
		for(int i=0;i<MainView.knowledgeOptions.size();i++)
		{
			option = MainView.knowledgeOptions.get(i);
			if(!knowledgeNames.contains(option.name)
					&&(selectedClassIds.size() == 0||selectedClassIds.contains(option.classId)))
			{
				knowledgeNames.add(option.name);
			}
		}

        // Each build clears its section, so earlier selections in these four sections are lost on
        // every call.
        buildKeywordRows();
        buildKnowledgeRows();
        buildSourceRows();
        buildTypeRows();
	}

}
