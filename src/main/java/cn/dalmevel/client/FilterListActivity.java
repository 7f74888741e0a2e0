/*
 * Lets the user pick filter criteria for one class and returns them to the caller as Intent
 * extras. onCreate binds the views and reads classId, then loadData collects that class's option
 * names from MainView's shared lists. The four build*Rows methods turn each names list into rows
 * of labels that can be toggled on and off. Each label keeps its on/off state in its view tag (0
 * or 1), and each views list stays index-aligned with its names list. When done is tapped, onClick
 * reads the tags back, joins the selected names with commas and finishes with RESULT_OK; back
 * finishes without setting a result.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the back, done and three mastery buttons; onClick tells
 * them apart by comparing view identity.
 */
public class FilterListActivity extends Activity implements View.OnClickListener {

    RelativeLayout backButton;
    Button doneButton;

    /**
     * Containers that receive the inflated rows for each filter group; they are looked up in
     * onCreate, so the build methods must only run after that.
     */
    private LinearLayout topicTypeLine;
    private LinearLayout knowledgeLine;
    private LinearLayout sourceLine;
    private LinearLayout keywordLine;
    /**
     * For each group, the inflated rows and the labels that hold an item; a label's position in
     * its views list equals its item's position in the matching names list, and onClick relies on
     * that pairing.
     */
    private ArrayList<View> topicTypeRows = new ArrayList<View>();
    private ArrayList<TextView> topicTypeViews = new ArrayList<TextView>();
    private ArrayList<View> knowledgeRows = new ArrayList<View>();
    private ArrayList<TextView> knowledgeViews = new ArrayList<TextView>();
    private ArrayList<View> sourceRows = new ArrayList<View>();
    private ArrayList<TextView> sourceViews = new ArrayList<TextView>();
    private ArrayList<View> keywordRows = new ArrayList<View>();
    private ArrayList<TextView> keywordViews = new ArrayList<TextView>();

    /**
     * Set from the classid extra in onCreate; options are kept only if their classId equals this,
     * and equals is called on this field, so it must be non-null before loadData runs.
     */
    String classId = null;

    /**
     * Replaces the four names lists with new ones on every call and then rebuilds all four grids
     * from them.
     */
    private void loadData() {
        // 获取所有的筛选选项
        keywords = new ArrayList<String>();
        knowledges = new ArrayList<String>();
        sources = new ArrayList<String>();
        topicTypes = new ArrayList<String>();
        // Each of these loops keeps options whose classId matches and whose name isn't listed yet,
        // so options sharing a name collapse into one label in first-seen order.
        for (int i = 0; i < MainView.topicTypeOptions.size(); i++) {
            FilterOption option = MainView.topicTypeOptions.get(i);

            if (!topicTypes.contains(option.name)) {
                if (classId.equals(option.classId)) {
                    topicTypes.add(option.name);
                }
            }
        }

        for (int i = 0; i < MainView.keywordOptions.size(); i++) {
            FilterOption option = MainView.keywordOptions.get(i);

            if (!keywords.contains(option.name)) {
                if (classId.equals(option.classId)) {
                    keywords.add(option.name);
                }
            }
        }

        // Sources always start with these three fixed entries; a class option with one of those
        // names is dropped by the contains check, so each appears once and first.
        sources.add("考试");
        sources.add("作业");
        sources.add("课外作业");
        for (int i = 0; i < MainView.sourceOptions.size(); i++) {
            FilterOption option = MainView.sourceOptions.get(i);

            if (!sources.contains(option.name)) {
                if (classId.equals(option.classId)) {
                    sources.add(option.name);
                }
            }
        }

        for (int i = 0; i < MainView.knowledgeOptions.size(); i++) {
            FilterOption option = MainView.knowledgeOptions.get(i);

            if (!knowledges.contains(option.name)) {
                if (classId.equals(option.classId)) {
                    knowledges.add(option.name);
                }
            }
        }

        // The grids are built only after every list is filled, since each build method reads its
        // list field.
        buildKeywordRows();
        buildKnowledgeRows();
        buildSourceRows();
        buildTopicTypeRows();
    }

    /**
     * Lays keywords out three per row in the fixed slots label1 to label3, with no width check;
     * the container and both lists are cleared first so repeated calls don't stack old rows.
     */
    private void buildKeywordRows() {
        keywordLine.removeAllViews();
        keywordRows.clear();
        keywordViews.clear();

        // Row count is the ceiling of size/3: 7 keywords give 7/3 = 2 plus 1 for the remainder, so
        // 3 rows with one label in the last.
        int rows = keywords.size() / 3;
        if (keywords.size() % 3 > 0) {
            rows += 1;
        }

        // Index of the next keyword to place; it advances only when a slot is filled.
        int knowledgeIndex = 0;
        for (int i = 0; i < rows; i++) {
            View oneTypeLine = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            // Width -1 is MATCH_PARENT; the height comes from AppUtils.dpToPx with 48 and the
            // display density and is the same for every row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(48.0F,
                    getResources().getDisplayMetrics().density));
            oneTypeLine.setLayoutParams(params);

            keywordLine.addView(oneTypeLine);
            keywordRows.add(oneTypeLine);

            // Each slot is guarded on its own, so the last row fills only as many slots as items
            // remain and only those labels are made visible.
            if (knowledgeIndex < keywords.size()) {
                String text = keywords.get(knowledgeIndex);
                TextView view1 = (TextView) oneTypeLine.findViewById(R.id.label1);
                view1.setText(text);
                view1.setTextColor(Color.parseColor("#4E4E4E"));
                view1.setBackgroundResource(R.drawable.ztypebg);
                view1.setVisibility(View.VISIBLE);
                // Tag 0 means not selected; onClick casts this tag to Integer, so every label
                // added to a views list must carry an Integer tag.
                view1.setTag(0);

                // Toggles between tag 0 (gray text, ztypebg) and tag 1 (blue text, ztypebgclick);
                // the tag, not the color, is what onClick reads.
                view1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Added in the same order as keywords, which keeps keywordViews.get(i) paired with
                // keywords.get(i).
                keywordViews.add(view1);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < keywords.size()) {
                String text = keywords.get(knowledgeIndex);
                TextView view2 = (TextView) oneTypeLine.findViewById(R.id.label2);
                view2.setText(text);
                view2.setTextColor(Color.parseColor("#4E4E4E"));
                view2.setBackgroundResource(R.drawable.ztypebg);
                view2.setVisibility(View.VISIBLE);
                view2.setTag(0);

                view2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                keywordViews.add(view2);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < keywords.size()) {
                String text = keywords.get(knowledgeIndex);
                TextView view3 = (TextView) oneTypeLine.findViewById(R.id.label3);
                view3.setText(text);
                view3.setTextColor(Color.parseColor("#4E4E4E"));
                view3.setBackgroundResource(R.drawable.ztypebg);
                view3.setVisibility(View.VISIBLE);
                view3.setTag(0);

                view3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                keywordViews.add(view3);
                knowledgeIndex += 1;
            }
        }
    }

    /**
     * Unlike the other groups, knowledge labels are packed by measured width in layout
     * onetypelineex: rows starts at ceil(size/3) and grows by one each time a label doesn't fit,
     * so a row can hold fewer than three items.
     */
    private void buildKnowledgeRows() {
        knowledgeLine.removeAllViews();
        knowledgeRows.clear();
        knowledgeViews.clear();

        int rows = knowledges.size() / 3;
        if (knowledges.size() % 3 > 0) {
            rows += 1;
        }

        int knowledgeIndex = 0;
        for (int i = 0; i < rows; i++) {

            String text = "";

            // Usable row width is the screen width minus 16 dp; blank is the space left in the
            // current row and starts over for every row.
            float lineWidth = getResources().getDisplayMetrics().widthPixels;
            lineWidth -= dipToPx(16);
            float blank = lineWidth;

            View oneTypeLine = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.onetypelineex, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(48.0F, getResources()
                    .getDisplayMetrics().density));
            oneTypeLine.setLayoutParams(params);

            // Once every item has been placed, the remaining planned rows are skipped, so no empty
            // row is ever added.
            if (knowledgeIndex < knowledges.size()) {
                knowledgeLine.addView(oneTypeLine);
                knowledgeRows.add(oneTypeLine);
            } else {
                continue;
            }

            if (knowledgeIndex < knowledges.size()) {
                text = knowledges.get(knowledgeIndex);

                TextView view1 = (TextView) oneTypeLine.findViewById(R.id.label1);
                view1.setText(text);
                // measure(0, 0) passes UNSPECIFIED specs, giving the label's natural width for its
                // text so it can be compared with blank.
                view1.measure(0, 0);

                if (blank < (view1.getMeasuredWidth() + dipToPx(16)) && blank != blank) {
                    rows += 1;
                    continue;
                }

                // Each placed label uses its width plus 16 dp of spacing; the first label of a row
                // is always placed, so every added row holds at least one item.
                blank -= (view1.getMeasuredWidth() + dipToPx(16));

                view1.setTextColor(Color.parseColor("#4E4E4E"));
                view1.setBackgroundResource(R.drawable.ztypebg);
                view1.setVisibility(View.VISIBLE);
                view1.setTag(0);

                view1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                knowledgeViews.add(view1);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < knowledges.size()) {
                text = knowledges.get(knowledgeIndex);
                TextView view2 = (TextView) oneTypeLine.findViewById(R.id.label2);
                view2.setText(text);
                view2.measure(0, 0);

                // Label does not fit the remaining width: add a row and continue there
                if (blank < (view2.getMeasuredWidth() + dipToPx(16)) && blank != lineWidth) {
                    // The extra loop pass puts this same item into label1 of a new row, because
                    // knowledgeIndex wasn't advanced and nothing was added to knowledgeViews,
                    // which also keeps the pairing with knowledges. Example: 1080 px screen at
                    // density 3 gives 48 px for 16 dp and 1032 px usable; a 400 px label1 leaves
                    // 584, and a 600 px label2 needs 648, so it moves down.
                    rows += 1;

                    text = lineWidth + "-----------" + view2.getMeasuredWidth();
                    continue;
                }

                blank -= (view2.getMeasuredWidth() + dipToPx(16));

                text = blank + "-----------" + view2.getMeasuredWidth();
                view2.setTextColor(Color.parseColor("#4E4E4E"));
                view2.setBackgroundResource(R.drawable.ztypebg);
                view2.setVisibility(View.VISIBLE);
                view2.setTag(0);

                view2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                knowledgeViews.add(view2);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < knowledges.size()) {
                text = knowledges.get(knowledgeIndex);
                TextView view3 = (TextView) oneTypeLine.findViewById(R.id.label3);
                view3.setText(text);
                view3.measure(0, 0);

                // Same fit test as for label2; since label1 already used space, blank is below
                // lineWidth here, so a third item that is too wide always moves to a new row.
                if (blank < (view3.getMeasuredWidth() + dipToPx(16)) && blank != lineWidth) {
                    rows += 1;
                    text = lineWidth + "-----------" + view3.getMeasuredWidth();

                    continue;
                }

                blank -= (view3.getMeasuredWidth() + dipToPx(16));
                text = blank + "-----------" + view3.getMeasuredWidth();
                view3.setTextColor(Color.parseColor("#4E4E4E"));
                view3.setBackgroundResource(R.drawable.ztypebg);
                view3.setVisibility(View.VISIBLE);
                view3.setTag(0);

                view3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // Added only when the label is actually placed, so knowledgeViews stays aligned
                // with knowledges even after rows wrap.
                knowledgeViews.add(view3);
                knowledgeIndex += 1;
            }
        }
    }

    /**
     * Same fixed three-per-row layout as keywords; with only the three built-in sources it yields
     * one full row.
     */
    private void buildSourceRows() {
        sourceLine.removeAllViews();
        sourceRows.clear();
        sourceViews.clear();

        int rows = sources.size() / 3;
        if (sources.size() % 3 > 0) {
            rows += 1;
        }

        int knowledgeIndex = 0;
        for (int i = 0; i < rows; i++) {
            View oneTypeLine = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(48.0F,
                    getResources().getDisplayMetrics().density));
            oneTypeLine.setLayoutParams(params);

            sourceLine.addView(oneTypeLine);
            sourceRows.add(oneTypeLine);

            if (knowledgeIndex < sources.size()) {
                String text = sources.get(knowledgeIndex);
                TextView view1 = (TextView) oneTypeLine.findViewById(R.id.label1);
                view1.setText(text);
                view1.setTextColor(Color.parseColor("#4E4E4E"));
                view1.setBackgroundResource(R.drawable.ztypebg);
                view1.setVisibility(View.VISIBLE);
                view1.setTag(0);

                view1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                // sourceViews.get(i) pairs with sources.get(i); onClick builds the source extra
                // from that pairing.
                sourceViews.add(view1);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < sources.size()) {
                String text = sources.get(knowledgeIndex);
                TextView view2 = (TextView) oneTypeLine.findViewById(R.id.label2);
                view2.setText(text);
                view2.setTextColor(Color.parseColor("#4E4E4E"));
                view2.setBackgroundResource(R.drawable.ztypebg);
                view2.setVisibility(View.VISIBLE);
                view2.setTag(0);

                view2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                sourceViews.add(view2);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < sources.size()) {
                String text = sources.get(knowledgeIndex);
                TextView view3 = (TextView) oneTypeLine.findViewById(R.id.label3);
                view3.setText(text);
                view3.setTextColor(Color.parseColor("#4E4E4E"));
                view3.setBackgroundResource(R.drawable.ztypebg);
                view3.setVisibility(View.VISIBLE);
                view3.setTag(0);

                view3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                sourceViews.add(view3);
                knowledgeIndex += 1;
            }

        }
    }

    /**
     * Same three-per-row layout; topicTypes holds names only, and onClick maps the selected names
     * back to option ids.
     */
    private void buildTopicTypeRows() {
        topicTypeLine.removeAllViews();
        topicTypeRows.clear();
        topicTypeViews.clear();

        int rows = topicTypes.size() / 3;
        if (topicTypes.size() % 3 > 0) {
            rows += 1;
        }

        int knowledgeIndex = 0;
        for (int i = 0; i < rows; i++) {
            View oneTypeLine = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(48.0F,
                    getResources().getDisplayMetrics().density));
            oneTypeLine.setLayoutParams(params);

            topicTypeLine.addView(oneTypeLine);
            topicTypeRows.add(oneTypeLine);

            if (knowledgeIndex < topicTypes.size()) {
                String text = topicTypes.get(knowledgeIndex);
                TextView label1 = (TextView) oneTypeLine.findViewById(R.id.label1);
                label1.setText(text);
                label1.setTextColor(Color.parseColor("#4E4E4E"));
                label1.setBackgroundResource(R.drawable.ztypebg);
                label1.setVisibility(View.VISIBLE);
                label1.setTag(0);

                label1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                topicTypeViews.add(label1);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < topicTypes.size()) {
                String text = topicTypes.get(knowledgeIndex);
                TextView label2 = (TextView) oneTypeLine.findViewById(R.id.label2);
                label2.setText(text);
                label2.setTextColor(Color.parseColor("#4E4E4E"));
                label2.setBackgroundResource(R.drawable.ztypebg);
                label2.setVisibility(View.VISIBLE);
                label2.setTag(0);

                label2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                topicTypeViews.add(label2);
                knowledgeIndex += 1;
            }

            if (knowledgeIndex < topicTypes.size()) {
                String text = topicTypes.get(knowledgeIndex);
                TextView label3 = (TextView) oneTypeLine.findViewById(R.id.label3);
                label3.setText(text);
                label3.setTextColor(Color.parseColor("#4E4E4E"));
                label3.setBackgroundResource(R.drawable.ztypebg);
                label3.setVisibility(View.VISIBLE);
                label3.setTag(0);

                label3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        int select = (Integer) button.getTag();
                        if (select == 0) {
                            button.setTag(1);
                            button.setTextColor(Color.parseColor("#4285F4"));
                            button.setBackgroundResource(R.drawable.ztypebgclick);
                        } else {
                            button.setTag(0);
                            button.setTextColor(Color.parseColor("#4E4E4E"));
                            button.setBackgroundResource(R.drawable.ztypebg);
                        }
                    }
                });
                topicTypeViews.add(label3);
                knowledgeIndex += 1;
            }

        }

    }

    private void setup() {

    }

    /**
     * Re-reads the shared options and rebuilds all grids, which drops every label selection
     * because new labels start at tag 0.
     */
    private void refresh() {
        loadData();
    }

    /**
     * Dispatches by view identity: back finishes, each mastery button makes itself the one with
     * tag 1, and any other registered view, which in onCreate is only the done button, collects
     * the selections and returns them.
     */
    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (allMasterButton == v) {
            // The mastery choices are mutually exclusive: the clicked one gets tag 1 and
            // ztypebgclick, and the other two are reset to tag 0 and ztypebg.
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
            // Both range fields must parse as integers or both fall back to 0. Example: start 5
            // and end 3 shows a toast and returns, leaving the screen open; start 3 with an empty
            // end parses start, then throws on end.
            int start = 0, end = 0;
            String smin = startCountInput.getText().toString();
            String smax = endCountInput.getText().toString();

            String ss = smin + "========" + smax;

            try {
                start = Integer.parseInt(smin);
                end = Integer.parseInt(smax);
                if (start > end) {
                    AppUtils.showToast(this, "结束编号小于起始编号");
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Both are reset here because start may already hold a parsed value when end
                // fails.
                start = 0;
                end = 0;
            }

            List<String> typenames = new ArrayList<String>();
            List<String> typenameses = new ArrayList<String>();

            // Selected sources are joined with commas in list order; selecting the first and third
            // gives "考试,课外作业", and nothing selected leaves an empty string.
            String source = "";
            for (int i = 0; i < sourceViews.size(); i++) {
                TextView button = sourceViews.get(i);
                int select = (Integer) button.getTag();
                if (select == 1) {
                    if (source.equals("")) {
                        source = sources.get(i);
                    } else {
                        source += "," + sources.get(i);
                    }
                }
            }

            // Same joining for knowledge points, which relies on knowledgeViews staying aligned
            // with knowledges after width wrapping.
            String knowledge = "";
            for (int i = 0; i < knowledgeViews.size(); i++) {
                TextView button = knowledgeViews.get(i);
                int select = (Integer) button.getTag();
                if (select == 1) {
                    if (knowledge.equals("")) {
                        knowledge = knowledges.get(i);
                    } else {
                        knowledge += "," + knowledges.get(i);
                    }
                }
            }

            String keyword = "";
            for (int i = 0; i < keywordViews.size(); i++) {
                TextView button = keywordViews.get(i);
                int select = (Integer) button.getTag();
                if (select == 1) {
                    if (keyword.equals("")) {
                        keyword = keywords.get(i);
                    } else {
                        keyword += "," + keywords.get(i);
                    }
                }
            }

            // Topic types are collected as names first and turned into ids below.
            for (int i = 0; i < topicTypeViews.size(); i++) {
                TextView button = topicTypeViews.get(i);
                int select = (Integer) button.getTag();
                if (select == 1) {
                    typenames.add(topicTypes.get(i));
                }

            }

            // Every option for this class whose name matches a selected name adds its id, so a
            // name shared by two options yields both ids and appears twice in typename. Example:
            // one selected name whose options have ids a and b gives type "a,b" and that name
            // repeated in typename. The emptiness of type decides the separator for both strings.
            String type = "";
            String typename = "";
            for (int j = 0; j < typenames.size(); j++) {
                String forType = typenames.get(j);
                for (int i = 0; i < MainView.topicTypeOptions.size(); i++) {
                    FilterOption option = MainView.topicTypeOptions.get(i);

                    if (option.name.equals(forType)) {
                        if (classId.equals(option.classId)) {
                            if (type.equals("")) {
                                type = option.id;
                                typename = option.name;
                            } else {
                                type += "," + option.id;
                                typename += "," + option.name;
                            }
                        }
                    }

                }

            }

            String classid = classId;

            // All extras are strings, and a category with nothing selected is sent as an empty
            // string.
            Intent intent = new Intent();
            intent.putExtra("classid", classid);
            intent.putExtra("source", source);
            intent.putExtra("type", type);
            intent.putExtra("typename", typename);
            intent.putExtra("knowledge", knowledge);
            intent.putExtra("keyword", keyword);
            // Exactly one mastery tag is 1, because all-subject starts selected and each mastery
            // click keeps exactly one selected; the choices map to "", "01" and "10".
            if (((Integer) allSubjectButton.getTag()).intValue() == 1) {
                intent.putExtra("master", "");
            } else if (((Integer) allMasterButton.getTag()).intValue() == 1) {
                intent.putExtra("master", "01");
            } else if (((Integer) allUnmasterButton.getTag()).intValue() == 1) {
                intent.putExtra("master", "10");
            }
            // end 0 covers both a failed parse and a typed 0, and in that case both counts are
            // sent empty. Example: 2 and 8 send "2" and "8".
            if (end == 0) {
                intent.putExtra("startcount", "");
                intent.putExtra("endcount", "");
            } else {
                intent.putExtra("startcount", "" + start);
                intent.putExtra("endcount", "" + end);
            }
            // Seek bar progress goes out as a decimal string under "time".
            intent.putExtra("time", seekBar.getProgress() + "");
            // The launching activity receives RESULT_OK and these extras only if it started this
            // screen for a result.
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Three mutually exclusive mastery choices; the selected one carries tag 1, which is read when
     * setting the master extra.
     */
    TextView allMasterButton;
    TextView allSubjectButton;
    TextView allUnmasterButton;

    /**
     * Its progress is shown in realCountView while it changes and is sent as the time extra.
     */
    SeekBar seekBar;
    TextView realCountView;

    /**
     * Start and end of a number range; they are parsed with Integer.parseInt only when done is
     * tapped.
     */
    EditText startCountInput;
    EditText endCountInput;

    /**
     * Names shown in each grid, rebuilt by loadData; their indices line up with the matching views
     * lists.
     */
    ArrayList<String> keywords;
    ArrayList<String> knowledges;
    ArrayList<String> sources;
    ArrayList<String> topicTypes;

    boolean loaded = true;

    /**
     * Order matters: the line containers and classId must be set before loadData, because the
     * build methods write into the containers and the option filters compare against classId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_list);

        topicTypeLine = (LinearLayout) findViewById(R.id.topictypeline);
        knowledgeLine = (LinearLayout) findViewById(R.id.knowledgeline);
        sourceLine = (LinearLayout) findViewById(R.id.sourceline);
        keywordLine = (LinearLayout) findViewById(R.id.keywordline);
        realCountView = (TextView) findViewById(R.id.realcount);

        seekBar = (SeekBar) findViewById(R.id.SubjectSeekBar);

        startCountInput = (EditText) findViewById(R.id.posstart);
        endCountInput = (EditText) findViewById(R.id.posend);

        // If the launching intent has no classid extra, this stays null and the classId.equals
        // calls in loadData throw.
        classId = getIntent().getStringExtra("classid");

        allMasterButton = (TextView) findViewById(R.id.allmasterbutton);
        allMasterButton.setOnClickListener(this);
        // All-subject starts as the selected mastery choice, so the master extra is "" unless the
        // user picks another.
        allMasterButton.setTag(0);
        allSubjectButton = (TextView) findViewById(R.id.allsubjectbutton);
        allSubjectButton.setOnClickListener(this);
        allSubjectButton.setTag(1);
        allUnmasterButton = (TextView) findViewById(R.id.allunmasterbutton);
        allUnmasterButton.setOnClickListener(this);
        allUnmasterButton.setTag(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                // Shows the threshold as the number followed by a fixed suffix; before the first
                // change the text is whatever the layout provides.
                realCountView.setText(progress + "次及以上");

            }
        });

        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        doneButton = (Button) findViewById(R.id.donebutton);
        // The done button has no branch of its own in onClick and is handled by the final else.
        doneButton.setOnClickListener(this);

        setup();

        loadData();
    }

    /**
     * Converts dp to pixels using the display density through TypedValue; for example 16 dp at
     * density 3.0 gives 48.0 px, and the float result lets widths be compared without rounding.
     */
    private float dipToPx(int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
        return px;
    }

}
