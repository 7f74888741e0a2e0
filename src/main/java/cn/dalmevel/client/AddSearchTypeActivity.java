/*
 * Lets the user pick a subject, grade, textbook edition, term and an optional type from rows of
 * tappable labels, then posts that choice to the server. Subject and grade lists are fixed in
 * onCreate. Choosing either one reloads a title file on a worker thread into entries, and
 * dataHandler then derives the edition, term and type lists from entries on the main thread. Each
 * row is rebuilt with its first label selected, and that choice cascades: a new edition refreshes
 * terms, and a new term refreshes types. Selection lives both in the selected* fields and in each
 * label's Integer tag (1 selected, 0 not); the done button reads the tags, builds a JSON request
 * and lets submitHandler report the reply.
 */
package cn.dalmevel.client;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.dalmevel.client.popup.PopupDialog;

/**
 * Also serves as the click listener for the back and done buttons registered in onCreate; every
 * label in the generated rows gets its own anonymous listener instead.
 */
public class AddSearchTypeActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout backButton;
    private RelativeLayout doneButton;
    LinearLayout subjectLine;
    LinearLayout gradeLine;
    LinearLayout termLine;
    LinearLayout editionLine;
    LinearLayout typeLine;
    /**
     * Shown together with typeLine when there are types and made INVISIBLE when there are none, so
     * they still take up their space.
     */
    RelativeLayout typeArea;
    RelativeLayout typeAreaLine;
    /**
     * Rows parsed from the current title file. They are parsed on the worker thread in
     * refreshSubjectTitles, swapped in by dataHandler on the main thread when it receives 200, and
     * then read by the three refresh*List methods on the main thread.
     */
    private ArrayList<KnowledgeNode> entries = new ArrayList<KnowledgeNode>();

    /**
     * Each category keeps three parallel lists: the names to show, the inflated row views, and the
     * labels in name order, so label i shows name i. The rebuild* methods clear and refill the
     * view and label lists; the refresh*List methods replace the name lists.
     */
    private ArrayList<String> subjectNames = new ArrayList<String>();
    private ArrayList<View> subjectViews = new ArrayList<View>();
    private ArrayList<TextView> subjectLabels = new ArrayList<TextView>();
    private ArrayList<String> gradeNames = new ArrayList<String>();
    private ArrayList<View> gradeViews = new ArrayList<View>();
    private ArrayList<TextView> gradeLabels = new ArrayList<TextView>();
    private ArrayList<String> editionNames = new ArrayList<String>();
    private ArrayList<View> editionViews = new ArrayList<View>();
    private ArrayList<TextView> editionLabels = new ArrayList<TextView>();
    private ArrayList<String> termNames = new ArrayList<String>();
    private ArrayList<View> termViews = new ArrayList<View>();
    private ArrayList<TextView> termLabels = new ArrayList<TextView>();
    private ArrayList<String> typeNames = new ArrayList<String>();
    private ArrayList<View> typeViews = new ArrayList<View>();
    private ArrayList<TextView> typeLabels = new ArrayList<TextView>();

    /**
     * Defaults equal the first entries of the fixed lists filled in onCreate;
     * rebuildSubjectButtons and rebuildGradeButtons overwrite them with those first entries
     * anyway.
     */
    public String selectedSubject = "数学";
    public String selectedGrade = "三年级";
    /**
     * Set by the edition, term and type rows once loaded data is shown; refreshTermList and
     * refreshTypeList filter on these values as they stand.
     */
    public String selectedEdition = "";
    public String selectedTerm = "";
    public String selectedType = "";

    /**
     * Created in onCreate, shown by refreshSubjectTitles and by the done button, and dismissed by
     * the two handlers.
     */
    public LoadingDialog loadingDialog = null;
    /**
     * Runs on the main thread when the worker in refreshSubjectTitles finishes. 200 is posted
     * after a successful parse, after a parse error and after an empty file alike, so every load
     * ends in a rebuild and a dismissed dialog.
     */
    protected Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                if (msg.obj != null) {
                    entries = (ArrayList<KnowledgeNode>) msg.obj;
                }
                // loadingDialog is created in onCreate before any load can start, so this check
                // passes for every load started by this activity.
                if (loadingDialog != null) {
                    // Rebuilding editions selects the first edition, which already cascades into
                    // terms and types. When the edition list comes out empty nothing is selected
                    // and nothing cascades, so the explicit term and type refreshes still rebuild
                    // those rows, filtering on whatever selectedEdition and selectedTerm held
                    // before.
                    refreshEditionList();
                    refreshTermList();
                    refreshTypeList();
                    loadingDialog.dismiss();
                }
            }
        }
    };

    /**
     * Receives the server reply to the post made in onClick, with the response text as msg.obj;
     * only what == 200 is acted on.
     */
    protected Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (200 == msg.what) {
                // Dismissed first, so the dialog closes whatever the reply turns out to be.
                loadingDialog.dismiss();

                String returnstring = (String) msg.obj;
                if (returnstring != null) {
                    try {
                        // The reply must be a JSON object with a string field error. The send
                        // counts as successful whenever that field is anything other than "true",
                        // and then the activity closes. A missing field or malformed text throws
                        // and ends in the failure toast.
                        JSONObject array = new JSONObject(returnstring);
                        String error = array.getString("error");
                        boolean b = error.equals("true");
                        if (b == false) {
                            AppUtils.showToast(AddSearchTypeActivity.this, "发送成功");
                            finish();
                        } else {
                            AppUtils.showToast(AddSearchTypeActivity.this, "发送失败");
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                        ex.printStackTrace();
                        AppUtils.showToast(AddSearchTypeActivity.this, "发送失败");
                    }
                } else {
                    // A null reply also counts as a failed send.
                    AppUtils.showToast(AddSearchTypeActivity.this, "发送失败");
                }

            }
        }
    };

    /**
     * Lays subjectNames out three per row, inflating one onetypeline row per three names and
     * filling label1, label2 and label3 in order. The first name becomes selectedSubject and is
     * highlighted, but no reload starts here; the grade row built right after it in onCreate
     * starts the load. Tapping an unselected label stores its text, reloads titles through
     * refreshSubjectTitles, highlights it and resets every other label to tag 0.
     */
    private void rebuildSubjectButtons() {
        // Clearing first keeps the view and label lists in step with subjectNames, so index i of
        // subjectLabels is name i.
        subjectLine.removeAllViews();
        subjectViews.clear();
        subjectLabels.clear();

        // The row count is the name count divided by three, rounded up. The seven subjects give 7
        // / 3 = 2 with remainder 1, so 3 rows, and the last row holds only one name, in label1.
        int linecount = subjectNames.size() / 3;
        if (subjectNames.size() % 3 > 0) {
            linecount++;
        }

        // Index into subjectNames of the next name to place. It advances once per filled label
        // across all rows, not once per row.
        int curid = 0;
        for (int i = 0; i < linecount; i++) {
            // Inflated without a parent, so the row's own layout size is not applied; the explicit
            // MATCH_PARENT by 48 dp params below set the row size instead.
            View addview = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48,
                    getResources().getDisplayMetrics().density));
            addview.setLayoutParams(params);
            subjectLine.addView(addview);
            subjectViews.add(addview);

            // Each of the three slots is filled only while names remain, so a short last row
            // leaves its later labels as they were inflated.
            if (curid < subjectNames.size()) {
                String curText = subjectNames.get(curid);

                TextView typeat1 = (TextView) addview.findViewById(R.id.label1);
                typeat1.setText(curText);
                typeat1.setVisibility(View.VISIBLE);

                // Only the very first name starts selected. Its Integer tag 1 marks the selection,
                // and the listeners and deselect loops read that tag.
                if (curid == 0) {
                    selectedSubject = curText;
                    typeat1.setTag(Integer.valueOf(1));
                    // Selected labels get the #4285F4 text and the ztypebgclick background;
                    // unselected ones get #4E4E4E and ztypebg. Every row in this activity uses the
                    // same pair.
                    typeat1.setTextColor(Color.parseColor("#4285F4"));
                    typeat1.setBackgroundResource(R.drawable.ztypebgclick);
                } else {
                    typeat1.setTag(Integer.valueOf(0));
                    typeat1.setTextColor(Color.parseColor("#4E4E4E"));
                    typeat1.setBackgroundResource(R.drawable.ztypebg);
                }

                typeat1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        // Tapping the label that is already selected (tag 1) changes nothing.
                        // Tapping an unselected one stores its text and reloads the title data for
                        // the new subject and the current grade.
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedSubject = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        // Deselects every other label so exactly one stays tagged 1. The bound
                        // subjectNames.size() equals subjectLabels.size() once the build has
                        // finished, because every name gets a label.
                        for (int i = 0; i < subjectNames.size(); i++) {
                            TextView curtext = subjectLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                // Labels are appended in name order, which the deselect loops rely on when they
                // walk this list.
                subjectLabels.add(typeat1);
                curid++;
            }

            // The second and third slots are never the first name, so they always start unselected
            // with tag 0 and the plain style. Their listeners behave like the first slot's.
            if (curid < subjectNames.size()) {
                String curText = subjectNames.get(curid);

                TextView typeat2 = (TextView) addview.findViewById(R.id.label2);
                typeat2.setText(curText);
                typeat2.setTextColor(Color.parseColor("#4E4E4E"));
                typeat2.setBackgroundResource(R.drawable.ztypebg);
                typeat2.setVisibility(View.VISIBLE);
                typeat2.setTag(Integer.valueOf(0));

                typeat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedSubject = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < subjectLabels.size(); i++) {
                            TextView curtext = subjectLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                subjectLabels.add(typeat2);
                curid++;
            }

            if (curid < subjectNames.size()) {
                String curText = subjectNames.get(curid);

                TextView typeat3 = (TextView) addview.findViewById(R.id.label3);
                typeat3.setText(curText);
                typeat3.setTextColor(Color.parseColor("#4E4E4E"));
                typeat3.setBackgroundResource(R.drawable.ztypebg);
                typeat3.setVisibility(View.VISIBLE);
                typeat3.setTag(Integer.valueOf(0));

                typeat3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedSubject = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < subjectLabels.size(); i++) {
                            TextView curtext = subjectLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                subjectLabels.add(typeat3);
                curid++;
            }
        }
    }

    /**
     * Builds the grade rows the same way as the subject rows. Here, selecting a grade, including
     * the automatic selection of the first grade during the build, calls refreshSubjectTitles,
     * because the title file name depends on the grade's school stage as well as on the subject.
     * Ten grades give 10 / 3 = 3 with remainder 1, so four rows.
     */
    private void rebuildGradeButtons() {
        gradeLine.removeAllViews();
        gradeViews.clear();
        gradeLabels.clear();

        int linecount = gradeNames.size() / 3;
        if (gradeNames.size() % 3 > 0) {
            linecount++;
        }

        int curid = 0;
        for (int i = 0; i < linecount; i++) {
            View addview = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48,
                    getResources().getDisplayMetrics().density));
            addview.setLayoutParams(params);
            gradeLine.addView(addview);
            gradeViews.add(addview);

            if (curid < gradeNames.size()) {
                String curText = gradeNames.get(curid);

                TextView typeat1 = (TextView) addview.findViewById(R.id.label1);
                typeat1.setText(curText);
                typeat1.setVisibility(View.VISIBLE);

                if (curid == 0) {
                    selectedGrade = curText;
                    // Starts the first title load for onCreate's defaults. The dialog shown by
                    // that load is dismissed when dataHandler gets 200.
                    refreshSubjectTitles();

                    typeat1.setTag(Integer.valueOf(1));
                    typeat1.setTextColor(Color.parseColor("#4285F4"));
                    typeat1.setBackgroundResource(R.drawable.ztypebgclick);
                } else {
                    typeat1.setTag(Integer.valueOf(0));
                    typeat1.setTextColor(Color.parseColor("#4E4E4E"));
                    typeat1.setBackgroundResource(R.drawable.ztypebg);
                }

                typeat1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            // Changing grade reloads titles; the edition, term and type rows are
                            // rebuilt only when that load posts to dataHandler, not here.
                            selectedGrade = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < gradeNames.size(); i++) {
                            TextView curtext = gradeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                // Kept in name order so the done button's tag scan and the deselect loops see
                // labels in the order shown.
                gradeLabels.add(typeat1);
                curid++;
            }

            if (curid < gradeNames.size()) {
                String curText = gradeNames.get(curid);

                TextView typeat2 = (TextView) addview.findViewById(R.id.label2);
                typeat2.setText(curText);
                typeat2.setTextColor(Color.parseColor("#4E4E4E"));
                typeat2.setBackgroundResource(R.drawable.ztypebg);
                typeat2.setVisibility(View.VISIBLE);
                typeat2.setTag(Integer.valueOf(0));

                typeat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedGrade = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < gradeLabels.size(); i++) {
                            TextView curtext = gradeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                gradeLabels.add(typeat2);
                curid++;
            }

            if (curid < gradeNames.size()) {
                String curText = gradeNames.get(curid);

                TextView typeat3 = (TextView) addview.findViewById(R.id.label3);
                typeat3.setText(curText);
                typeat3.setTextColor(Color.parseColor("#4E4E4E"));
                typeat3.setBackgroundResource(R.drawable.ztypebg);
                typeat3.setVisibility(View.VISIBLE);
                typeat3.setTag(Integer.valueOf(0));

                typeat3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedGrade = temptext.getText().toString();
                            refreshSubjectTitles();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < gradeLabels.size(); i++) {
                            TextView curtext = gradeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                gradeLabels.add(typeat3);
                curid++;
            }
        }
    }

    /**
     * Builds the edition rows from editionNames the same way. The first edition is selected and
     * refreshTermList runs at once, so rebuilding editions always rebuilds terms and, through the
     * first term, types. With no editions, no rows are added, nothing is selected and
     * selectedEdition keeps its old value.
     */
    private void rebuildEditionButtons() {
        editionLine.removeAllViews();
        editionViews.clear();
        editionLabels.clear();

        int linecount = editionNames.size() / 3;
        if (editionNames.size() % 3 > 0) {
            linecount++;
        }

        int curid = 0;
        for (int i = 0; i < linecount; i++) {
            View addview = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48,
                    getResources().getDisplayMetrics().density));
            addview.setLayoutParams(params);
            editionLine.addView(addview);
            editionViews.add(addview);

            if (curid < editionNames.size()) {
                String curText = editionNames.get(curid);

                TextView typeat1 = (TextView) addview.findViewById(R.id.label1);
                typeat1.setText(curText);
                typeat1.setVisibility(View.VISIBLE);

                if (curid == 0) {
                    selectedEdition = curText;
                    // Selecting the first edition during the build immediately rebuilds the term
                    // row, and through it the type row, from the loaded entries.
                    refreshTermList();

                    typeat1.setTag(Integer.valueOf(1));
                    typeat1.setTextColor(Color.parseColor("#4285F4"));
                    typeat1.setBackgroundResource(R.drawable.ztypebgclick);
                } else {
                    typeat1.setTag(Integer.valueOf(0));
                    typeat1.setTextColor(Color.parseColor("#4E4E4E"));
                    typeat1.setBackgroundResource(R.drawable.ztypebg);
                }

                typeat1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            // Choosing a different edition only re-filters the loaded entries; no
                            // file is reloaded.
                            selectedEdition = temptext.getText().toString();
                            refreshTermList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < editionNames.size(); i++) {
                            TextView curtext = editionLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                editionLabels.add(typeat1);
                curid++;
            }

            if (curid < editionNames.size()) {
                String curText = editionNames.get(curid);

                TextView typeat2 = (TextView) addview.findViewById(R.id.label2);
                typeat2.setText(curText);
                typeat2.setTextColor(Color.parseColor("#4E4E4E"));
                typeat2.setBackgroundResource(R.drawable.ztypebg);
                typeat2.setVisibility(View.VISIBLE);
                typeat2.setTag(Integer.valueOf(0));

                typeat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedEdition = temptext.getText().toString();
                            refreshTermList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < editionLabels.size(); i++) {
                            TextView curtext = editionLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                editionLabels.add(typeat2);
                curid++;
            }

            if (curid < editionNames.size()) {
                String curText = editionNames.get(curid);

                TextView typeat3 = (TextView) addview.findViewById(R.id.label3);
                typeat3.setText(curText);
                typeat3.setTextColor(Color.parseColor("#4E4E4E"));
                typeat3.setBackgroundResource(R.drawable.ztypebg);
                typeat3.setVisibility(View.VISIBLE);
                typeat3.setTag(Integer.valueOf(0));

                typeat3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedEdition = temptext.getText().toString();
                            refreshTermList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < editionLabels.size(); i++) {
                            TextView curtext = editionLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                editionLabels.add(typeat3);
                curid++;
            }
        }
    }

    /**
     * Same three-per-row layout for termNames. Selecting the first term calls refreshTypeList, and
     * tapping a different term re-filters types from the loaded entries. With no terms, nothing is
     * selected and selectedTerm keeps its previous value.
     */
    private void rebuildTermButtons() {
        termLine.removeAllViews();
        termViews.clear();
        termLabels.clear();

        int linecount = termNames.size() / 3;
        if (termNames.size() % 3 > 0) {
            linecount++;
        }

        int curid = 0;
        for (int i = 0; i < linecount; i++) {
            View addview = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48,
                    getResources().getDisplayMetrics().density));
            addview.setLayoutParams(params);
            termLine.addView(addview);
            termViews.add(addview);

            if (curid < termNames.size()) {
                String curText = termNames.get(curid);

                TextView typeat1 = (TextView) addview.findViewById(R.id.label1);
                typeat1.setText(curText);
                typeat1.setVisibility(View.VISIBLE);

                if (curid == 0) {
                    selectedTerm = curText;
                    // The type row is rebuilt for the first term as soon as it is selected, before
                    // the remaining term labels exist.
                    refreshTypeList();

                    typeat1.setTag(Integer.valueOf(1));
                    typeat1.setTextColor(Color.parseColor("#4285F4"));
                    typeat1.setBackgroundResource(R.drawable.ztypebgclick);
                } else {
                    typeat1.setTag(Integer.valueOf(0));
                    typeat1.setTextColor(Color.parseColor("#4E4E4E"));
                    typeat1.setBackgroundResource(R.drawable.ztypebg);
                }

                typeat1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedTerm = temptext.getText().toString();
                            refreshTypeList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < termNames.size(); i++) {
                            TextView curtext = termLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                termLabels.add(typeat1);
                curid++;
            }

            if (curid < termNames.size()) {
                String curText = termNames.get(curid);

                TextView typeat2 = (TextView) addview.findViewById(R.id.label2);
                typeat2.setText(curText);
                typeat2.setTextColor(Color.parseColor("#4E4E4E"));
                typeat2.setBackgroundResource(R.drawable.ztypebg);
                typeat2.setVisibility(View.VISIBLE);
                typeat2.setTag(Integer.valueOf(0));

                typeat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedTerm = temptext.getText().toString();
                            refreshTypeList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < termLabels.size(); i++) {
                            TextView curtext = termLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                termLabels.add(typeat2);
                curid++;
            }

            if (curid < termNames.size()) {
                String curText = termNames.get(curid);

                TextView typeat3 = (TextView) addview.findViewById(R.id.label3);
                typeat3.setText(curText);
                typeat3.setTextColor(Color.parseColor("#4E4E4E"));
                typeat3.setBackgroundResource(R.drawable.ztypebg);
                typeat3.setVisibility(View.VISIBLE);
                typeat3.setTag(Integer.valueOf(0));

                typeat3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedTerm = temptext.getText().toString();
                            refreshTypeList();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < termLabels.size(); i++) {
                            TextView curtext = termLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                termLabels.add(typeat3);
                curid++;
            }
        }
    }

    /**
     * Builds the optional type rows. Unlike the other rows, it clears selectedType first and shows
     * or hides the whole type area depending on whether any types exist. Type taps only record the
     * choice; no refresh follows, because type is the last level.
     */
    private void rebuildTypeButtons() {
        typeLine.removeAllViews();
        typeViews.clear();
        typeLabels.clear();
        // Cleared before anything else so that no earlier type survives a rebuild that finds no
        // types.
        selectedType = "";

        if (typeNames.size() > 0) {
            // The area, its divider line and the rows are toggled together; INVISIBLE keeps their
            // space in the layout.
            typeLine.setVisibility(View.VISIBLE);
            typeAreaLine.setVisibility(View.VISIBLE);
            typeArea.setVisibility(View.VISIBLE);
        } else {
            typeAreaLine.setVisibility(View.INVISIBLE);
            typeArea.setVisibility(View.INVISIBLE);
            typeLine.setVisibility(View.INVISIBLE);
        }

        int linecount = typeNames.size() / 3;
        if (typeNames.size() % 3 > 0) {
            linecount++;
        }

        int curid = 0;
        for (int i = 0; i < linecount; i++) {
            View addview = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.onetypeline, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48,
                    getResources().getDisplayMetrics().density));
            addview.setLayoutParams(params);
            typeLine.addView(addview);
            typeViews.add(addview);

            if (curid < typeNames.size()) {
                String curText = typeNames.get(curid);

                TextView typeat1 = (TextView) addview.findViewById(R.id.label1);
                typeat1.setText(curText);
                typeat1.setVisibility(View.VISIBLE);

                // The first type starts selected, and tapping a selected label never clears it, so
                // whenever types exist exactly one is chosen.
                if (curid == 0) {
                    selectedType = curText;
                    typeat1.setTag(Integer.valueOf(1));
                    typeat1.setTextColor(Color.parseColor("#4285F4"));
                    typeat1.setBackgroundResource(R.drawable.ztypebgclick);
                } else {
                    typeat1.setTag(Integer.valueOf(0));
                    typeat1.setTextColor(Color.parseColor("#4E4E4E"));
                    typeat1.setBackgroundResource(R.drawable.ztypebg);
                }

                typeat1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            // Type is the last level, so no refresh follows here. The done button
                            // reads the choice from the label tags, not from this field.
                            selectedType = temptext.getText().toString();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < typeNames.size(); i++) {
                            TextView curtext = typeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                typeLabels.add(typeat1);
                curid++;
            }

            if (curid < typeNames.size()) {
                String curText = typeNames.get(curid);

                TextView typeat2 = (TextView) addview.findViewById(R.id.label2);
                typeat2.setText(curText);
                typeat2.setTextColor(Color.parseColor("#4E4E4E"));
                typeat2.setBackgroundResource(R.drawable.ztypebg);
                typeat2.setVisibility(View.VISIBLE);
                typeat2.setTag(Integer.valueOf(0));

                typeat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedType = temptext.getText().toString();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < typeLabels.size(); i++) {
                            TextView curtext = typeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                typeLabels.add(typeat2);
                curid++;
            }

            if (curid < typeNames.size()) {
                String curText = typeNames.get(curid);

                TextView typeat3 = (TextView) addview.findViewById(R.id.label3);
                typeat3.setText(curText);
                typeat3.setTextColor(Color.parseColor("#4E4E4E"));
                typeat3.setBackgroundResource(R.drawable.ztypebg);
                typeat3.setVisibility(View.VISIBLE);
                typeat3.setTag(Integer.valueOf(0));

                typeat3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TextView temptext = (TextView) arg0;
                        if (((Integer) temptext.getTag()).intValue() == 0) {
                            selectedType = temptext.getText().toString();

                            temptext.setTag(Integer.valueOf(1));
                            temptext.setTextColor(Color.parseColor("#4285F4"));
                            temptext.setBackgroundResource(R.drawable.ztypebgclick);
                        }

                        for (int i = 0; i < typeLabels.size(); i++) {
                            TextView curtext = typeLabels.get(i);
                            if (curtext != arg0) {
                                curtext.setTag(Integer.valueOf(0));
                                curtext.setTextColor(Color.parseColor("#4E4E4E"));
                                curtext.setBackgroundResource(R.drawable.ztypebg);
                            }
                        }
                    }
                });

                typeLabels.add(typeat3);
                curid++;
            }
        }
    }

    /**
     * Handles only the back and done buttons registered in onCreate.
     */
    @Override
    public void onClick(View arg0) {
        if (arg0 == backButton) {
            // Back asks for confirmation in a yes/no popup instead of closing at once. Cancel only
            // dismisses the popup; yes finishes the activity and then dismisses the popup.
            new PopupDialog(this, R.layout.popup_gravityyesno,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    getWindow()) {
                @Override
                protected void onDismissed() {
                }

                @Override
                protected void initView() {
                    View contentView = getContentView();

                    TextView titleView = (TextView) contentView.findViewById(R.id.title);
                    titleView.setText("是否放弃修改");

                    TextView cancelButton = (TextView) contentView.findViewById(R.id.cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dismiss();// 销毁弹出框
                        }
                    });

                    TextView yesButton = (TextView) contentView.findViewById(R.id.done);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Finishes the activity before dismissing the popup that belongs to
                            // it.
                            AddSearchTypeActivity.this.finish();
                            dismiss();// 销毁弹出框
                        }
                    });
                }
            }.show(getWindow().getDecorView(), 0, 0);

        } else if (arg0 == doneButton) {
            //获取grade
            String newgrade = "";
            // The done path reads choices from the label tags rather than from the selected*
            // fields. An empty grade does not block the send, while edition and term are required.
            for (int i = 0; i < gradeLabels.size(); i++) {
                TextView curtext = gradeLabels.get(i);
                // Tag 1 marks the one selected label in a row; with no labels in the row the value
                // stays empty.
                if (((Integer) curtext.getTag()).intValue() == 1) {
                    newgrade = curtext.getText().toString();
                    break;
                }
            }

            //获取edition
            String newedition = "";
            for (int i = 0; i < editionLabels.size(); i++) {
                TextView curtext = editionLabels.get(i);
                if (((Integer) curtext.getTag()).intValue() == 1) {
                    newedition = curtext.getText().toString();
                    break;
                }
            }
            // A built row always has one selected label, so this is empty only when the loaded
            // data gave no editions for the chosen subject and grade; the send is refused with a
            // toast.
            if (newedition.equals("")) {
                AppUtils.showToast(this, "请选择教材");
                return;
            }

            //获取term
            String newterm = "";
            for (int i = 0; i < termLabels.size(); i++) {
                TextView curtext = termLabels.get(i);
                if (((Integer) curtext.getTag()).intValue() == 1) {
                    newterm = curtext.getText().toString();
                    break;
                }
            }
            // Same rule for terms: empty only when no term row exists for the chosen grade and
            // edition.
            if (newterm.equals("")) {
                AppUtils.showToast(this, "请选择学期");
                return;
            }

            //获取type
            String newtype = "";
            // Type is optional, so with no types the request carries an empty type name.
            if (typeNames.size() > 0) {
                for (int i = 0; i < typeLabels.size(); i++) {
                    TextView curtext = typeLabels.get(i);
                    if (((Integer) curtext.getTag()).intValue() == 1) {
                        newtype = curtext.getText().toString();
                        break;
                    }
                }
            }

            // The dialog stays up until submitHandler receives 200.
            loadingDialog.show("发送中");

            // The request body has the shape {userid, jsondata:{children, userid, ename, gname,
            // tname, subject, typename}}. The subject comes from selectedSubject because no
            // subject tag is read.
            JSONObject jsonSubmit = new JSONObject();
            JSONObject object = new JSONObject();
            try {
                object.put("children", MainView.m_ChildrenID);
                object.put("userid", MainView.m_SelfID);
                object.put("ename", newedition);
                object.put("gname", newgrade);
                object.put("tname", newterm);
                object.put("subject", selectedSubject);
                object.put("typename", newtype);

                jsonSubmit.put("userid", MainView.m_SelfID);
                jsonSubmit.put("jsondata", object);
                // The reply is delivered to submitHandler, which is passed in here.
                AppUtils.postJson("/if/insertsearchtype", jsonSubmit.toString(), submitHandler);
            } catch (Exception e) {
                // If building the JSON throws, the error is only logged and no request is sent.
                AppUtils.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the views, fills the fixed subject and grade lists and builds their rows, which
     * selects the first of each. The order matters: subjects are built before grades, because
     * selecting the first grade starts the title load, which reads selectedSubject and shows
     * loadingDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_searchtype);

        // Must exist before rebuildGradeButtons, because its first grade selection shows this
        // dialog.
        loadingDialog = new LoadingDialog(this);

        subjectLine = (LinearLayout) findViewById(R.id.subjectline);
        gradeLine = (LinearLayout) findViewById(R.id.gradeline);
        typeLine = (LinearLayout) findViewById(R.id.typeline);
        termLine = (LinearLayout) findViewById(R.id.xqline);
        editionLine = (LinearLayout) findViewById(R.id.jcline);
        typeArea = (RelativeLayout) findViewById(R.id.typearea);
        typeAreaLine = (RelativeLayout) findViewById(R.id.typearealine);

        backButton = (RelativeLayout) this.findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        doneButton = (RelativeLayout) this.findViewById(R.id.donebutton);
        doneButton.setOnClickListener(this);

        //subjects
        subjectNames = new ArrayList<String>();
        // List order matters: rebuildSubjectButtons selects the first subject added.
        subjectNames.add("数学");
        subjectNames.add("物理");
        subjectNames.add("化学");
        subjectNames.add("政治");
        subjectNames.add("生物");
        subjectNames.add("地理");
        subjectNames.add("历史");

        //grades
        gradeNames.add("三年级");
        // The first grade, added just above, is the one rebuildGradeButtons selects.
        // refreshSubjectTitles maps each name to a file suffix by school stage.
        gradeNames.add("四年级");
        gradeNames.add("五年级");
        gradeNames.add("六年级");
        gradeNames.add("初一");
        gradeNames.add("初二");
        gradeNames.add("初三");
        gradeNames.add("高一");
        gradeNames.add("高二");
        gradeNames.add("高三");

        //显示按钮
        rebuildSubjectButtons();
        // Runs after the subject build, so the title load it triggers sees the subject already
        // chosen.
        rebuildGradeButtons();

        // Starts another load for the same defaults. rebuildGradeButtons has already started one,
        // so the file is read twice and dataHandler rebuilds the derived rows once per load.
        refreshSubjectTitles();
    }

    /**
     * Ignores both selection callbacks, so any AdapterView given this listener reacts to nothing.
     */
    class EmptyItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Picks the title file for the current subject and grade, shows the loading dialog and parses
     * the file into entries on a new thread. The name is the code from AppUtils.getSubjectCode,
     * then a stage suffix, then title.txt. For example, grade 三年级 adds "3", so subject code S
     * gives S3title.txt; a middle-school grade adds nothing (Stitle.txt); a high-school grade adds
     * "2". Every outcome posts 200 to dataHandler.
     */
    void refreshSubjectTitles() {
        String selected_subject = AppUtils.getSubjectId(selectedSubject);
        String selected_grade = selectedGrade;

        // file name suffix depends on the school stage of the selected grade
        String curgrade = "";
        // A grade outside all three groups also leaves the suffix empty, the same as middle
        // school.
        if (selected_grade.equals("一年级") || selected_grade.equals("二年级")
                || selected_grade.equals("三年级") || selected_grade.equals("四年级")
                || selected_grade.equals("五年级") || selected_grade.equals("六年级")) {
            curgrade = "3";
        } else if (selected_grade.equals("初一") || selected_grade.equals("初二")
                || selected_grade.equals("初三")) {
            curgrade = "";
        } else if (selected_grade.equals("高一") || selected_grade.equals("高二")
                || selected_grade.equals("高三")) {
            curgrade = "2";
        }

        final String titleFile = selected_subject + curgrade + "title.txt";

        // Shown on the main thread before the worker starts; dataHandler dismisses it.
        loadingDialog.show("载入中");

        // Loading runs off the main thread into a local list; dataHandler swaps it into entries
        // on the main thread when it handles the message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = AppUtils.loadText(titleFile);
                // A null or empty file clears entries, so the edition, term and type rows all come
                // out empty.
                if (result != null && !result.equals("")) {
                    ArrayList<KnowledgeNode> loaded = null;
                    try {
                        JSONArray array = new JSONArray(result);
                        // Replaced only after the text parses as an array, so malformed text leaves
                        // the previous entries in place. An object that fails part-way ends the
                        // loop and keeps the rows parsed before it.
                        loaded = new ArrayList<KnowledgeNode>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            KnowledgeNode tempnode = new KnowledgeNode();
                            // Each object needs all four fields; a missing one throws into the
                            // catch below.
                            tempnode.editionName = obj.getString("EditionName");
                            tempnode.gradeName = obj.getString("GradeName");
                            tempnode.termName = obj.getString("TermName");
                            tempnode.typeName = obj.getString("TypeName");

                            loaded.add(tempnode);
                        }

                        dataHandler.obtainMessage(200, loaded).sendToTarget();
                    } catch (Exception ex) {
                        // Parse errors still post 200, so the dialog is dismissed and the rows are
                        // rebuilt from whatever entries hold.
                        dataHandler.obtainMessage(200, loaded).sendToTarget();
                    }
                } else {
                    dataHandler.obtainMessage(200, new ArrayList<KnowledgeNode>()).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Collects distinct edition names, in first-seen order, from entries whose grade matches
     * selectedGrade, then rebuilds the edition row. Primary and high-school grades need an exact
     * grade match; each middle-school grade also accepts two alternative spellings. For example,
     * selectedGrade 初一 accepts entries marked 初一, 7年级 or 七年级. Duplicates are skipped before the
     * grade test.
     */
    void refreshEditionList() {//教材列表
        String selected_grade = selectedGrade;

        // A fresh list each time, so editions from a previous subject or grade never linger.
        editionNames = new ArrayList<String>();
        for (int i = 0; i < entries.size(); i++) {
            KnowledgeNode curnode = entries.get(i);
            // Entries without an edition name contribute nothing.
            if (curnode == null || curnode.editionName == null) {
                continue;
            }

            if (curnode != null && curnode.editionName != null && !editionNames.contains(curnode.editionName)) {
                if (selected_grade.equals("一年级") || selected_grade.equals("二年级")
                        || selected_grade.equals("三年级") || selected_grade.equals("四年级")
                        || selected_grade.equals("五年级") || selected_grade.equals("六年级")) {
                    if (curnode.gradeName.equals(selected_grade)) {
                        editionNames.add(curnode.editionName);
                    }
                } else if (selected_grade.equals("初一")) {
                    // An entry marked 七年级 with edition E adds E when 初一 is selected, and a later
                    // 初一 entry with edition E is skipped as a duplicate.
                    if (curnode.gradeName.equals("初一") || curnode.gradeName.equals("7年级") || curnode.gradeName.equals("七年级")) {
                        editionNames.add(curnode.editionName);
                    }
                } else if (selected_grade.equals("初二")) {
                    if (curnode.gradeName.equals("初二") || curnode.gradeName.equals("8年级") || curnode.gradeName.equals("八年级")) {
                        editionNames.add(curnode.editionName);
                    }
                } else if (selected_grade.equals("初三")) {
                    if (curnode.gradeName.equals("初三") || curnode.gradeName.equals("9年级") || curnode.gradeName.equals("九年级")) {
                        editionNames.add(curnode.editionName);
                    }
                } else if (selected_grade.equals("高一") || selected_grade.equals("高二") || selected_grade.equals("高三")) {
                    if (curnode.gradeName.equals(selected_grade)) {
                        editionNames.add(curnode.editionName);
                    }
                }
            }
        }
        rebuildEditionButtons();
    }

    /**
     * Uses the same grade matching as refreshEditionList and also requires the entry's edition to
     * equal selectedEdition. It yields distinct term names in first-seen order and rebuilds the
     * term row, which selects the first term and so refreshes types. Example: entries (初二, E, T1),
     * (八年级, E, T2), (初二, F, T3), with grade 初二 and edition E, give terms T1 and T2.
     */
    void refreshTermList() {
        String selected_grade = selectedGrade;
        String selected_edition = selectedEdition;

        // Replaced rather than cleared; rebuildTermButtons reads the new list.
        termNames = new ArrayList<String>();
        for (int i = 0; i < entries.size(); i++) {
            KnowledgeNode curnode = entries.get(i);
            if (curnode == null || curnode.termName == null) {
                continue;
            }

            if (curnode != null && curnode.termName != null && !termNames.contains(curnode.termName)) {
                if (selected_grade.equals("一年级") || selected_grade.equals("二年级")
                        || selected_grade.equals("三年级") || selected_grade.equals("四年级")
                        || selected_grade.equals("五年级") || selected_grade.equals("六年级")) {
                    if (curnode.gradeName.equals(selected_grade) && curnode.editionName.equals(selected_edition)) {
                        termNames.add(curnode.termName);
                    }
                } else if (selected_grade.equals("初一")) {
                    if ((curnode.gradeName.equals("初一") || curnode.gradeName.equals("7年级") || curnode.gradeName.equals("七年级"))
                            && selected_edition.equals(curnode.editionName)) {
                        termNames.add(curnode.termName);
                    }
                } else if (selected_grade.equals("初二")) {
                    if ((curnode.gradeName.equals("初二") || curnode.gradeName.equals("8年级") || curnode.gradeName.equals("八年级"))
                            && selected_edition.equals(curnode.editionName)) {
                        termNames.add(curnode.termName);
                    }
                } else if (selected_grade.equals("初三")) {
                    if ((curnode.gradeName.equals("初三") || curnode.gradeName.equals("9年级") || curnode.gradeName.equals("九年级"))
                            && selected_edition.equals(curnode.editionName)) {
                        termNames.add(curnode.termName);
                    }
                } else if (selected_grade.equals("高一") || selected_grade.equals("高二") || selected_grade.equals("高三")) {
                    if (curnode.gradeName.equals(selected_grade) && curnode.editionName.equals(selected_edition)) {
                        termNames.add(curnode.termName);
                    }
                }
            }
        }
        rebuildTermButtons();
    }

    /**
     * Filters entries on grade, edition and term together, using the same grade spellings, and
     * collects distinct type names. The result may be empty, in which case rebuildTypeButtons
     * hides the type area and the done button sends an empty type.
     */
    void refreshTypeList() {
        String selected_grade = selectedGrade;
        String selected_edition = selectedEdition;
        String selected_term = selectedTerm;

        typeNames = new ArrayList<String>();
        for (int i = 0; i < entries.size(); i++) {
            KnowledgeNode curnode = entries.get(i);
            if (curnode == null || curnode.editionName == null) {
                continue;
            }

            // Duplicates are checked by type name before the grade, edition and term tests.
            if (curnode != null && curnode.editionName != null && !typeNames.contains(curnode.typeName)) {
                if (selected_grade.equals("一年级") || selected_grade.equals("二年级")
                        || selected_grade.equals("三年级") || selected_grade.equals("四年级")
                        || selected_grade.equals("五年级") || selected_grade.equals("六年级")) {
                    if (curnode.gradeName.equals(selected_grade) && curnode.editionName.equals(selected_edition)
                            && curnode.termName.equals(selected_term)) {
                        // getString turns a JSON null TypeName into the text "null", so both that
                        // text and a null name are left out.
                        if (curnode.typeName != null && !curnode.typeName.equals("null")) {
                            typeNames.add(curnode.typeName);
                        }
                    }
                } else if (selected_grade.equals("初一")) {
                    if ((curnode.gradeName.equals("初一") || curnode.gradeName.equals("7年级") || curnode.gradeName.equals("七年级"))
                            && curnode.editionName.equals(selected_edition) && selected_term.equals(curnode.termName)) {
                        if (curnode.typeName != null && !curnode.typeName.equals("null")) {
                            typeNames.add(curnode.typeName);
                        }
                    }
                } else if (selected_grade.equals("初二")) {
                    if ((curnode.gradeName.equals("初二") || curnode.gradeName.equals("8年级") || curnode.gradeName.equals("八年级"))
                            && curnode.editionName.equals(selected_edition) && selected_term.equals(curnode.termName)) {
                        if (curnode.typeName != null && !curnode.typeName.equals("null")) {
                            typeNames.add(curnode.typeName);
                        }
                    }
                } else if (selected_grade.equals("初三")) {
                    if ((curnode.gradeName.equals("初三") || curnode.gradeName.equals("9年级") || curnode.gradeName.equals("九年级"))
                            && curnode.editionName.equals(selected_edition) && selected_term.equals(curnode.termName)) {
                        if (curnode.typeName != null && !curnode.typeName.equals("null")) {
                            typeNames.add(curnode.typeName);
                        }
                    }
                } else if (selected_grade.equals("高一") || selected_grade.equals("高二") || selected_grade.equals("高三")) {
                    if (curnode.gradeName.equals(selected_grade) && curnode.editionName.equals(selected_edition)
                            && curnode.termName.equals(selected_term)) {
                        if (curnode.typeName != null && !curnode.typeName.equals("null")) {
                            typeNames.add(curnode.typeName);
                        }
                    }
                }
            }
        }

        // Always rebuilt, even when empty, so selectedType is reset and the area's visibility
        // follows the new list.
        rebuildTypeButtons();
    }

}
