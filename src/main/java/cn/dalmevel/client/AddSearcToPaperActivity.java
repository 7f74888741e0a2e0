/*
 * Builds the screen that lets a parent pick knowledge points from a subject's knowledge tree and
 * turn the chosen ones into a practice paper. onCreate reads the subject, edition, grade, term and
 * type from the Intent, and initData turns them into a key for the tree file (paperKey). A
 * background thread then loads that tree, flattens it into nodes and posts a search request.
 * resultHandler folds the server's counts into the nodes, and renderTree draws one row per node,
 * with checkable keyword lines under the leaves. The done button passes the checked keywords to
 * PaperCountPopup, which ends in publishPaperByType. Background threads report back through the
 * Handler fields, which run on the main thread.
 */
package cn.dalmevel.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dalmevel.client.popup.PopupDialog;

public class AddSearcToPaperActivity extends AppCompatActivity  implements View.OnClickListener {
    RelativeLayout backButton;
    RelativeLayout doneButton ;
    RelativeLayout allCheckButton;

    LinearLayout listLayout;
    ScrollView scrollView;
    /**
     * Holds one inflated row per entry of nodes, in the same order. childListHandler uses a row's
     * index here as its insert position in listLayout, so the two lists must stay in step.
     */
    ArrayList<View> keywordRows;
    /**
     * Holds the flattened knowledge tree in pre-order, rebuilt by parseNodes in loadPaperTree.
     * typesHandler can also replace its contents with type records.
     */
    ArrayList<KnowledgeNode> nodes;
    boolean dirty = false;
    int questionCount = 0;
    /**
     * Holds keyword records from the "datak" array, each with parentId (the owning node id) and
     * content (the keyword text). renderTree builds each leaf's child lines from it, and
     * resultHandler maps result rows to nodes through it.
     */
    ArrayList<KnowledgeNode> classKeywords = new ArrayList<KnowledgeNode>();
    TextView nextButton;
    RelativeLayout firstLine;
    TextView termText;
    Button addTypeButton;
LoadingDialog loadingDialog;
    /**
     * Holds the term choices from the title file for the current edition and grade, each a term
     * name with any type name appended. It feeds both the term dialog and termsHandler's choice.
     */
    ArrayList<String> terms = new ArrayList<String>();
    public int pendingCount = 0;
    String edition = "";
    String grade = "";
    String termName = "";
    String type = "";
    String subject = "";
    String editionName = "";
    String gradeName = "";
    String selectedTerm = "";
    String typeName = "";
    String subjectName = "";
    String classId = "";
    /**
     * Built up in steps by initData and termsHandler. It is read as a file key by loadPaperTree
     * and sent as "sendid" and "parentname" in requests.
     */
    String paperKey = "";
    /**
     * Every keyword child line currently drawn. The all-check button, the done button and
     * childListHandler walk this list. Each line's check image carries an Integer tag: 1 means
     * checked, 0 means unchecked.
     */
    ArrayList<View> childLines;
    String className= "";
    String classLevel= "";
    String classTerm= "";
    String subjectSend = "";
    String nodeId = "";
    /**
     * The keyword row below which childListHandler inserts its child lines and to which it
     * scrolls.
     */
    View selectedRow = null;
    /**
     * Groups the views for one leaf row: the row itself, the container for its keyword lines, the
     * group check image with its clickable row, and the keyword line views. Its index in
     * knowledgeGroups is stored as the Integer tag on these views so that click listeners can find
     * it again.
     */
    public class KnowledgeGroup {
        public RelativeLayout checkRow;
        public View groupView;
        public LinearLayout childContainer;
        public ImageView checkBox;
        public List<View> children = new ArrayList<>();
    }
    /**
     * Each group's index here equals the tag p given in renderTree, so groups are only ever
     * appended.
     */
    ArrayList<KnowledgeGroup> knowledgeGroups = new ArrayList<KnowledgeGroup>();
    /**
     * One selectable question type in the popup. radio is set by PaperCountPopup.buildContent, and
     * typeId is sent as "type" when publishing.
     */
    public class QuestionType{
        public ImageView radio;
        public String typeName;
        public int typeId;
    }
    /**
     * Index into questionTypes chosen in the popup. Index 0 is the "全部" entry with typeId -1.
     */
    int selectedTypeIndex = 0;
    ArrayList<QuestionType> questionTypes = new ArrayList<QuestionType>();
/**
 * Handles the reply to requestSearchResult. It rebuilds classKeywords, adds the counts from
 * "data", "datacount" and "datas" into the matching nodes, and then asks refreshHandler to redraw.
 * Only what == 200 is handled. A missing key or a malformed body ends in the catch block, which
 * only prints, so the counts stay partly applied.
 */
private Handler resultHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (200 == msg.what) {
            loadingDialog.dismiss();
            String str = (String) msg.obj;
            if (str != null) {
                try {

                    JSONObject jObject = new JSONObject(str);
                    // An "error" of "true" routes to errorHandler, which shows a toast, and the
                    // node counts are left untouched.
                    if (jObject.getString("error").equals("true")) {
                        errorHandler.sendEmptyMessage(200);
                    } else {
                        classKeywords = new ArrayList<KnowledgeNode>();
                        JSONArray parentList = jObject.getJSONArray("datak");
                        for (int i = 0; i < parentList.length(); i++) {
                            KnowledgeNode kn = new KnowledgeNode();
                            JSONObject vo = parentList.getJSONObject(i);
                            kn.parentId = vo.getString("pid");
                            kn.content = vo.getString("name");
                            classKeywords.add(kn);
                        }
                        {
                            // If the last node's id is "classtype", a keyword is added whose
                            // content is that node's name and whose parent is the node itself, so
                            // the node gets a child line of its own. An empty nodes list makes
                            // get(-1) throw, and the catch below swallows it.
                            KnowledgeNode knp = nodes.get(nodes.size() - 1);
                            if (knp.id.equals("classtype")) {
                                KnowledgeNode kn = new KnowledgeNode();
                                kn.parentId = knp.id;
                                kn.content = knp.name;
                                kn.id = knp.id;
                                classKeywords.add(kn);
                            }
                        }
                        // Each result row has a "nodeid" and a "result", where "1" counts as
                        // correct and anything else as wrong. Nodes are scanned in order. A node
                        // whose id equals nodeid is counted and the scan stops. Any node met
                        // before it is counted only when nodeid is the text of one of its
                        // keywords.
                        JSONArray dataArray = jObject.getJSONArray("data");

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject vo = dataArray.getJSONObject(i);
                            String currentid = vo.getString("nodeid");
                            String status = vo.getString("result");
                            for (int j = 0; j < nodes.size(); j++) {
                                KnowledgeNode nodep = nodes.get(j);
                                // Here nodeid is treated as keyword text. For example, nodeid "k"
                                // with a keyword {content "k", parentId "n2"} adds one to n2.
                                // Duplicate keywords under the same parent add one each.
                                if (!nodep.id.equals(currentid)) {
                                    for (int k = 0; k < classKeywords.size(); k++) {
                                        KnowledgeNode kn = classKeywords.get(k);
                                        if (currentid.equals(kn.content)) {
                                            if (nodep.id.equals(kn.parentId)) {
                                                if (status.equals("1")) {
                                                    nodep.correctCount++;
                                                } else {
                                                    nodep.wrongCount++;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (status.equals("1")) {
                                        nodep.correctCount++;
                                    } else {
                                        nodep.wrongCount++;
                                    }
                                    // The scan stops at the first node whose id matches, so nodes
                                    // after it are not checked for keyword matches for this row.
                                    break;
                                }
                            }
                        }
                        // "datacount" sets questionCount, replacing any earlier value, on every
                        // node whose id equals "pid".
                        JSONArray dataCounts = jObject.getJSONArray("datacount");
                        for (int i = 0; i < dataCounts.length(); i++) {
                            JSONObject vo = dataCounts.getJSONObject(i);
                            String currentid = vo.getString("pid");
                            for (int j = 0; j < nodes.size(); j++) {
                                KnowledgeNode nodep = nodes.get(j);
                                if (nodep.id.equals(currentid)) {
                                    nodep.questionCount = vo.getInt("counts");
                                }
                            }
                        }
                        // Each "datas" entry links a question id (sid) to keyword text. The first
                        // keyword with that text picks the parent node, and that node's
                        // wrongSetCount goes up at most once per sid.
                        JSONArray datas = jObject.getJSONArray("datas");
                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject vo = datas.getJSONObject(i);
                            String sid = vo.getString("sid");
                            String ptext = vo.getString("content");
                            for (int j = 0; j < classKeywords.size(); j++) {
                                KnowledgeNode kn = classKeywords.get(j);
                                if (kn.content.equals(ptext)) {
                                    for (int k = 0; k < nodes.size(); k++) {
                                        KnowledgeNode nodep = nodes.get(k);
                                        if (nodep.id.equals(kn.parentId)) {
                                            // The node's sids list keeps a repeated sid from being
                                            // counted twice. sids exists only on nodes built by
                                            // parseNodes.
                                            if (!nodep.sids.contains(sid)) {
                                                nodep.wrongSetCount++;
                                                nodep.sids.add(sid);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // The redraw goes through refreshHandler, which clears listLayout before
                        // drawing again.
                        refreshHandler.sendEmptyMessage(200);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("载入失败");
                }

            } else {
                System.out.println("载入失败");
            }
        }
    }
};

    /**
     * Runs on the main thread after the title-file thread has filled terms. It picks the term to
     * show, appends it to paperKey and starts loadPaperTree. If no term matched, it only hides the
     * loading dialog, so no tree is loaded.
     */
    protected Handler termsHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what){

                if (terms.size() > 0){
                    String  newTerm = "";
                    // The term passed in is kept only if it is not "all" and exists in terms.
                    // Otherwise the first term is used. For example, with terms ["上学期","下学期"],
                    // "下学期" is kept, while "all" or an unknown term gives "上学期".
                    if (!selectedTerm.equals("all")){
                        if (terms.contains(selectedTerm)) {
                            newTerm = selectedTerm;
                        }else{
                            newTerm = terms.get(0);
                        }
                    }else{
                        newTerm = terms.get(0);
                    }
                    firstLine.setVisibility(View.VISIBLE);
                    termText.setText("学期:" + newTerm + "(点击切换)");
                    // Appends to the value initData left, so for a primary grade the key ends up
                    // as base3/base3 followed by edition, grade and term. Here grade is the value
                    // remapped in initData.
                    paperKey += (edition + grade + newTerm);
                    loadPaperTree();
                }else{
                    loadingDialog.dismiss();

                }



            }
        }
    };
    /**
     * Clears the list and redraws it from nodes. It is posted both right after the tree is parsed
     * and again after the search results arrive, so the rows are drawn twice.
     */
    protected Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                resetList();
                renderTree();
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        }
    };
    /**
     * Shows a failure toast and hides the loading dialog. The toast appears only when
     * loadingDialog has been created.
     */
    protected Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {

                if (loadingDialog != null) {
                    AppUtils.showToast(AddSearcToPaperActivity.this, "信息出错");
                    loadingDialog.dismiss();
                }
            }
        }
    };
    /**
     * Removes every row view from listLayout. keywordRows, knowledgeGroups and childLines are
     * emptied by renderTree, not here.
     */
    private void resetList(){
        dirty = false;
        listLayout.removeAllViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addsearchtopaper);
        nodes =  new ArrayList<KnowledgeNode>();
        loadingDialog = new LoadingDialog(this);

        scrollView = (ScrollView)findViewById(R.id.classlay);
        backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        allCheckButton = (RelativeLayout)findViewById(R.id.allcheckbutton);
        allCheckButton.setOnClickListener(this);

        doneButton = (RelativeLayout)findViewById(R.id.donebutton);
        doneButton.setOnClickListener(this);
        nextButton = (TextView)findViewById(R.id.rightbutton);
        nextButton.setOnClickListener(this);
        keywordRows = new ArrayList<View>();
        childLines = new ArrayList<View>();
        listLayout = (LinearLayout)findViewById(R.id.linlay);
        firstLine = (RelativeLayout)findViewById(R.id.firstline);
        termText = (TextView)findViewById(R.id.xqsign);
        termText.setOnClickListener(this);

        // initData compares grade with equals without a null check, so the "gname" extra must be
        // present.
        Intent it = getIntent();
        subjectName =  it.getStringExtra("subject");
        editionName =  it.getStringExtra("ename");
        gradeName =   it.getStringExtra("gname");
        selectedTerm =  it.getStringExtra("tname");
        typeName =   it.getStringExtra("typename");
        classId =   it.getStringExtra("classid");

        initData();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Derives the request fields from the Intent values and starts loading. paperKey is set again
     * from getSubjectId at the start, so calling this again after a term change does not add to
     * the old key.
     */
    void initData(){
        subject = subjectName;
        edition = editionName;
        grade = gradeName;
       termName =selectedTerm;
        type =typeName;
        paperKey = AppUtils.getSubjectId(subject);
        subjectSend = paperKey;
        // The three grade bands set className and classLevel and add a suffix to paperKey: "3" for
        // the six primary grades, nothing for 初一 to 初三, "2" for 高一 to 高三. For any other grade the
        // fields stay empty and no suffix is added.
        if (grade.equals("一年级")
                || grade.equals("二年级")
                || grade.equals("三年级")
                || grade.equals("四年级") ||
                grade.equals("五年级")
                || grade.equals("六年级")
                ){
            className = "小学";
            classLevel = "小学";
            classTerm = grade;
            paperKey += "3";

        }else if (grade.equals("初一")
                || grade.equals("初二")
                || grade.equals("初三")){
            className = "初中";
            classLevel ="初中";
            classTerm = grade;
            paperKey +="";
        }
        else if (grade.equals("高一")
                || grade.equals("高二")
                || grade.equals("高三")){
            className = "高中";
            classLevel ="高中";
            classTerm = grade;
            paperKey +="2";
        }
        // className becomes band + subject + edition, for example "初中" + subject + edition. It is
        // sent as "classname" in loadPaperTree and passed on by nextButton.
        className += subject;
        className += edition;
        // Doubles the key around a slash. For example, a subject id s with the primary suffix
        // gives "s3/s3".
        paperKey  = paperKey  + "/" + paperKey;

        // The remap happens after className and classTerm were set, so classTerm keeps 初一 to 初三.
        // The title-file filter and paperKey use 七年级 to 九年级.
        if (grade.equals("初一")){
            grade = "七年级";
        }
        if (grade.equals("初二")){
            grade = "八年级";
        }
        if (grade.equals("初三")){
            grade = "九年级";
        }

        // With a real classId (not null, not empty and not the text "null"), the term list comes
        // from a title file first, and termsHandler then loads the tree. Without one, the tree is
        // loaded straight away using the term and type from the Intent.
        if (classId != null && !classId.equals("") && !classId.equals("null")){

            String fileName = AppUtils.getSubjectId(subject);
            if (grade.equals("一年级")
                    || grade.equals("二年级")
                    || grade.equals("三年级")
                    || grade.equals("四年级") ||
                    grade.equals("五年级")
                    || grade.equals("六年级")
                    ){
                fileName +="3";

            }else if (grade.equals("七年级")
                    || grade.equals("八年级")
                    || grade.equals("九年级")){
                fileName +="";

            }
            else if (grade.equals("高一")
                    || grade.equals("高二")
                    || grade.equals("高三")){
                fileName +="2";

            }
            // The title file name is the subject id plus the same band suffix used for paperKey,
            // with the remapped grade names, followed by "title.txt".
            fileName = fileName  + "title.txt";


            loadingDialog.show("载入中");




                final String titleFile = fileName;
                // The file is read off the main thread. Results return only through termsHandler
                // or errorHandler, because views may only be touched on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String value = AppUtils.loadText(titleFile);
                        // An empty or missing file goes to errorHandler, so termsHandler never
                        // runs and no tree is loaded.
                        if (value != null && !value.equals("")){
                            try{
                                JSONArray array = new JSONArray(value);
                                terms.clear();
                                for (int i = 0; i < array.length(); i++){
                                    JSONObject vo = array.getJSONObject(i);
                                    KnowledgeNode node = new KnowledgeNode();
                                    node.editionName = vo.getString("EditionName");
                                    node.gradeName = vo.getString("GradeName");
                                    node.termName= vo.getString("TermName");
                                    node.typeName = vo.getString("TypeName");
                                    // Only entries whose edition and grade both match are kept.
                                    // The type name is appended unless it is null, empty or the
                                    // text "null". For example, term "上学期" with type "A" becomes
                                    // "上学期A".
                                    if (node.editionName.equals(edition)){
                                        if (node.gradeName.equals(grade)){
                                            String name = node.termName;
                                            if (node.typeName != null && !node.typeName.equals("null") && !node.typeName.equals("")){
                                                name += node.typeName;
                                            }
                                            terms.add(name);
                                        }
                                    }
                                }
                                termsHandler.sendEmptyMessage(200);



                            }catch ( Exception ex){
                                ex.printStackTrace();
                                errorHandler.sendEmptyMessage(200);
                            }



                        }else{
                            errorHandler.sendEmptyMessage(200);

                        }
                    }

                }).start();
            }else{
                if (classId != null && !classId.equals("") && !classId.equals("null")) {
                    firstLine.setVisibility(View.VISIBLE);
                    termText.setText("学期:" + termName + "(点击切换)");
                }

            // Adds edition, grade, term and type to the key in that order, then shows the loading
            // dialog and loads the tree.
            paperKey += (edition + grade + termName+type);
            loadingDialog.show("载入中");
            loadPaperTree();
        }

    }

    /**
     * Runs in the background. It reads the tree file named by paperKey, fetches the question types
     * with a synchronous post, flattens the tree into nodes, and sends the search request whose
     * reply goes to resultHandler.
     */
    void loadPaperTree(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A missing or empty tree file goes to errorHandler, and nothing else is
                // requested.
                String value = AppUtils.loadText(paperKey);
                //请求数量
                if (value != null &&!value.equals("")){
                        try{
                            JSONObject postData = new JSONObject();
                            postData.put("sendid",AppUtils.getSubjectId( subject));
                            postData.put("classname",className);
                            postData.put("xj",classLevel);
                            postData.put("xq",classTerm);

                            // The "全部" entry with typeId -1 is always placed at index 0, ahead
                            // of the server's types. This matches the default
                            // selectedTypeIndex and the radio that PaperCountPopup checks
                            // first, and it stays when the type request fails.
                            questionTypes.clear();
                            QuestionType all = new QuestionType();
                            all.typeName = "全部";
                            all.typeId = -1;
                            questionTypes.add(all);
                            // postSync blocks this worker thread. Any failure while fetching or
                            // parsing the types is swallowed by the empty catch below, which
                            // leaves questionCount as it was.
                            String result = AppUtils.postSync("/if/searchsubjecttypeex", postData.toString());
                            JSONObject jObject = new JSONObject(result);
                            if (!jObject.getString("error").equals("true")) {

                                JSONArray types =jObject.getJSONArray("data");
                                for (int i = 0; i < types.length(); i++){
                                    QuestionType type = new QuestionType();
                                    JSONObject vo = types.getJSONObject(i);
                                    type.typeName = vo.getString("topictypename");
                                    type.typeId = vo.getInt("topictype");
                                    questionTypes.add(type);
                                }
                                questionCount = jObject.getInt("count");

                            }

                        }catch (Exception ex){

                        }


                        // The tree is parsed whatever happened with the type request.
                        try{
                            JSONObject jsonObject = new JSONObject(value);
                            final ArrayList<KnowledgeNode> parsed = new ArrayList<KnowledgeNode>();
                            // Starts at depth 0 with the top-level object's "Children". The rows
                            // are indented by this depth.
                            parseNodes(parsed, jsonObject, 0);
                            refreshHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nodes = parsed;
                                }
                            });

                            // Only leaf nodes (childCount 0) have their ids sent as "list" in the
                            // search request.
                            ArrayList<String> kids = new ArrayList<String>();
                            for (int i = 0; i < parsed.size(); i++){
                                KnowledgeNode node = parsed.get(i);
                                if (node.childCount == 0){
                                    kids.add(node.id);
                                }
                            }
                            // Class ids not archived ("1") are sent as "classlist".
                            ArrayList<String> classes = new ArrayList<String>();
                            for (int k = 0; k < MainView.m_ClassList.size(); k++){
                                ClassType c = MainView.m_ClassList.get(k);
                                if (!"1".equals(c.m_Archive)){
                                    classes.add(c.m_id);
                                }
                            }

                            // paperKey is sent as "sendid". The reply is handled later on
                            // resultHandler, which redraws again once the counts are in.
                            requestSearchResult(paperKey, kids, classes);

                            // Draws the bare tree straight away, before any counts arrive.
                            refreshHandler.sendEmptyMessage(200);

                        }catch ( Exception ex){
                            ex.printStackTrace();
                            errorHandler.sendEmptyMessage(200);
                        }


                }else{
                    errorHandler.sendEmptyMessage(200);

                }
            }

        }).start();
    }

    /**
     * Handles the reply to sendSearchChild. It replaces all previously inserted child lines with
     * one line per "data" entry, placed under selectedRow, and then scrolls there.
     */
    private Handler childListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();

                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jObject = new JSONObject(str);
                        if (jObject.getString("error").equals("true")) {
                            AppUtils.showToast(AddSearcToPaperActivity.this,"载入失败");
                        } else {

                            // All child lines are removed from the layout and the list, including
                            // those drawn by renderTree inside the groups. removeView does nothing
                            // for a view whose parent is a group container rather than listLayout.
                            for (int i = 0; i < childLines.size(); i++){
                               View v =  childLines.get(i);
                                listLayout.removeView(v);
                            }
                            childLines.clear();


                            JSONArray array = jObject.getJSONArray("data");

                            // The row's index in keywordRows is used as its index in listLayout.
                            // This holds only while listLayout contains exactly the rendered rows.
                            // If selectedRow is not found, nothing is inserted.
                            int position = -1;
                            for (int i = 0; i < keywordRows.size(); i++){
                                View row =  keywordRows.get(i);
                                if (selectedRow == row){
                                    position = i;
                                    break;
                                }
                            }
                            if (position >= 0){
                                for (int j = 0; j < array.length(); j++){
                                    JSONObject vo = array.getJSONObject(j);
                                    String childname = vo.getString("name");

                                    View view1 = getLayoutInflater().inflate(R.layout.searchchildline, null);
                                    ImageView imageView = (ImageView)view1.findViewById(R.id.checkbutton);
                                    // New lines start with tag 1 (checked) and get the same
                                    // check-toggle listener as in renderTree.
                                    imageView.setTag(1);
                                    childLines.add(view1);
                                    view1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ImageView imageView = (ImageView)view.findViewById(R.id.checkbutton) ;
                                            if ( (Integer) (imageView.getTag()) == 0){
                                                imageView.setTag(1);
                                                imageView.setBackgroundResource(R.mipmap.zcheck);

                                            }else{
                                                imageView.setBackgroundResource(R.mipmap.zuncheck);
                                                imageView.setTag(0);

                                            }
                                        }
                                    });
                                    TextView textView = (TextView)view1.findViewById(R.id.keytext);

                                    textView.setText(childname);
                                    // Every line is inserted at the same index, so later entries
                                    // end up above earlier ones. For example, with position 2 and
                                    // entries a, b, the result is b at index 3 and a at index 4.
                                    listLayout.addView(view1, position + 1);


                                }
                                // Posting delays the scroll until after layout, when
                                // selectedRow.getTop() has its final value.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, selectedRow.getTop());
                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(AddSearcToPaperActivity.this,"载入失败");
                    }

                } else {
                    AppUtils.showToast(AddSearcToPaperActivity.this,"载入失败");
                }
            }
        }
    };

    /**
     * Handles the reply to a publish request. On error it shows the server's "msg". On success it
     * shows a toast and closes the activity.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();

                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jObject = new JSONObject(str);
                        // A reply with "error" "true" but no "msg" key throws into the catch
                        // below, which shows the generic failure toast.
                        if (jObject.getString("error").equals("true")) {
                            String content = jObject.getString("msg");

                            AppUtils.showToast(AddSearcToPaperActivity.this,content);
                        } else {
                            System.out.println("添加成功");

                            AppUtils.showToast(AddSearcToPaperActivity.this,"生成成功");

                            finish();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                        AppUtils.showToast(AddSearcToPaperActivity.this,"生成失败");

                    }

                } else {
                    System.out.println("载入失败");
                    AppUtils.showToast(AddSearcToPaperActivity.this,"生成失败");

                }
            }
        }
    };

    /**
     * After adding a search type succeeds, the type list is reloaded through loadSearchTypes.
     * Failures are only printed.
     */
    private Handler addTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();

                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jObject = new JSONObject(str);
                        if (jObject.getString("error").equals("true")) {
                            System.out.println("载入失败");
                        } else {
                            System.out.println("添加成功");

                            loadSearchTypes();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                    }

                } else {
                    System.out.println("载入失败");
                }
            }
        }
    };
    /**
     * Mirrors addTypeHandler for a delete: success reloads the type list, and failures are only
     * printed.
     */
    private Handler deleteTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();

                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jObject = new JSONObject(str);
                        if (jObject.getString("error").equals("true")) {
                            System.out.println("发送失败");
                        } else {
                            System.out.println("删除成功");

                            loadSearchTypes();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("发送失败");
                    }

                } else {
                    System.out.println("发送失败");
                }
            }
        }
    };

    /**
     * Replaces nodes with search-type records (id, edition, grade, term, type) and redraws them as
     * rows.
     */
    private Handler typesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();

                String str = (String) msg.obj;
                if (str != null) {
                    try {
                        JSONObject jObject = new JSONObject(str);
                        if (jObject.getString("error").equals("true")) {
                            System.out.println("载入失败");
                        } else {
                            JSONArray data = jObject.getJSONArray("data");
                            nodes.clear();
                            for (int i = 0; i < data.length(); i++){
                                JSONObject jOb = data.getJSONObject(i);
                                KnowledgeNode node = new KnowledgeNode();
                                node.id = jOb.getString("id");
                                node.editionName = jOb.getString("ename");
                                node.gradeName = jOb.getString("gname");
                                node.termName = jOb.getString("tname");
                                node.typeName = jOb.getString("typename");
                                // A null or "null" type name becomes an empty string, so later
                                // string use does not hit null.
                                if (node.typeName == null || node.typeName.equals("null")){
                                    node.typeName = "";
                                }
                                nodes.add(node);
                            }

                            // These records have childCount 0 and depth 0, so renderTree draws
                            // each one as a flat leaf row.
                            resetList();
                            renderTree();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("载入失败");
                    }

                } else {
                    System.out.println("载入失败");
                }
            }
        }
    };

    /**
     * Requests the user's search types for the current child. The reply goes to typesHandler,
     * which also hides the loading dialog shown here.
     */
    private void loadSearchTypes() {
        loadingDialog.show("载入中");
        JSONObject ob1 = new JSONObject();

        try {

            ob1.put("userid", MainView.m_SelfID);
            ob1.put("sendid", MainView.m_ChildrenID);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/findsearchtype", ob1.toString(),
                typesHandler);




    }

    /**
     * Appends one row per node to listLayout. Nodes with children get the root layout and an
     * empty-string tag. Leaf nodes get a KnowledgeGroup whose expandable container holds one
     * checkable line per distinct keyword of that node. Each row's label shows its indent, name
     * and counts.
     */
    private  void renderTree(){


        LayoutInflater layoutInflater = getLayoutInflater();
        View lineView = null;
        // keywordRows, knowledgeGroups and childLines are rebuilt here, so group tags index the
        // rows drawn now.
        keywordRows.clear();
        knowledgeGroups.clear();
        childLines.clear();
        for (int i = 0; i < nodes.size(); i++){
            KnowledgeNode node = nodes.get(i);

            if (node.childCount > 0){
               lineView = layoutInflater.inflate(R.layout.searchkeywordlineroot, null);

            }else{

                lineView = layoutInflater.inflate(R.layout.searchkeywordlineex,null);
            }
            keywordRows.add(lineView);
            if (node.childCount > 0){

                // The empty-string tag marks a row with no group. The row click listener checks
                // for it.
                lineView.setTag("");
            }else{
                // p is this group's future index in knowledgeGroups. It is tagged on the
                // container, check row, check image, row and each child line before the group is
                // added at the end of the loop.
                int p = knowledgeGroups.size();
                KnowledgeGroup group = new KnowledgeGroup();
                group.childContainer = (LinearLayout)lineView.findViewById(R.id.exlinlay);
                group.childContainer.setTag(p);
                group.checkRow = (RelativeLayout)lineView.findViewById(R.id.checkrel);
                group.checkRow.setTag(p);
                // Clicking the group check toggles all of its lines. If every line is checked, all
                // are unchecked. Otherwise all are checked. A group with no lines counts as all
                // checked, so it shows unchecked.
                group.checkRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int t = (Integer)(view.getTag());
                        KnowledgeGroup group = knowledgeGroups.get(t);
                        int checkCount = 0;
                        for (int i = 0; i < group.children.size(); i++){
                            View lineView = group.children.get(i);
                            ImageView imageView = (ImageView) lineView.findViewById(R.id.checkbutton);
                            if ((int)imageView.getTag() == 1) {
                                checkCount++;
                            }
                        }
                        if (checkCount == group.children.size()){
                            group.checkBox.setBackgroundResource(R.mipmap.zuncheck);
                            for (int i = 0; i < group.children.size(); i++){
                                View lineView = group.children.get(i);
                                ImageView imageView = (ImageView) lineView.findViewById(R.id.checkbutton);
                                imageView.setBackgroundResource(R.mipmap.zuncheck);
                                imageView.setTag(0);

                            }
                        }else{
                            group.checkBox.setBackgroundResource(R.mipmap.zcheck);
                            for (int i = 0; i < group.children.size(); i++){
                                View lineView = group.children.get(i);
                                ImageView imageView = (ImageView) lineView.findViewById(R.id.checkbutton);
                                imageView.setBackgroundResource(R.mipmap.zcheck);
                                imageView.setTag(1);

                            }
                        }
                    }
                });
                group.checkBox = (ImageView)lineView.findViewById(R.id.checkbutton);
                group.checkBox.setTag(p);
                lineView.setTag(p);
                // Collects this node's keyword texts without duplicates, in the order of
                // classKeywords.
                ArrayList<String> vs = new ArrayList<String>();
                for (int m = 0; m < classKeywords.size(); m++){
                    KnowledgeNode kn = classKeywords.get(m);
                    if (kn.parentId.equals(node.id)){
                        if (!vs.contains(kn.content)) {
                            vs.add(kn.content);
                        }
                    }
                }
                for (int k = 0; k < vs.size(); k++) {

                    final String content = vs.get(k);
                    View view1 = layoutInflater.inflate(R.layout.searchchildline, null);
                    view1.setTag(p);
                    childLines.add(view1);
                    group.children.add(view1);
                    // Toggles one line and then sets the group check to checked only when every
                    // line in the group is checked. Unlike the all-check button, it leaves the
                    // group image's tag unchanged.
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImageView imageView = (ImageView)view.findViewById(R.id.checkbutton) ;
                            if ( (Integer) (imageView.getTag()) == 0){
                                imageView.setTag(1);
                                imageView.setBackgroundResource(R.mipmap.zcheck);

                            }else{
                                imageView.setBackgroundResource(R.mipmap.zuncheck);
                                imageView.setTag(0);

                            }
                            int t = (Integer)(view.getTag());
                            KnowledgeGroup group = knowledgeGroups.get(t);
                            int checkCount = 0;
                            for (int i = 0; i < group.children.size(); i++){
                                View lineView = group.children.get(i);
                                imageView = (ImageView) lineView.findViewById(R.id.checkbutton);
                                if ((int)imageView.getTag() == 1) {
                                    checkCount++;
                                }
                            }
                            if (checkCount == group.children.size()){
                                group.checkBox.setBackgroundResource(R.mipmap.zcheck);
                            }else{
                                group.checkBox.setBackgroundResource(R.mipmap.zuncheck);
                            }
                        }
                    });
                    TextView textView = (TextView) view1.findViewById(R.id.keytext);
                    ImageView imageView = (ImageView)view1.findViewById(R.id.checkbutton);
                    // Lines drawn here start unchecked, with tag 0.
                    imageView.setTag(0);
                    textView.setText(content);
                    group.childContainer.addView(view1);


                }
                knowledgeGroups.add(group);


            }
            // Clicking a leaf row shows or hides its keyword container.
            lineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // root rows carry an empty string tag and have no group to expand
                    if (!(view.getTag() instanceof Integer)) {
                        return;
                    }
                    int t = (Integer)(view.getTag());
                    KnowledgeGroup group = knowledgeGroups.get(t);

                        if (group.childContainer.getVisibility() == View.VISIBLE){

                            group.childContainer.setVisibility(View.GONE);
                        }else{
                            group.childContainer.setVisibility(View.VISIBLE);

                        }



                }
            });

            TextView textView = (TextView) lineView.findViewById(R.id.keytext);
            String content = "";
            // Three spaces per depth level are added before the name. For example, depth 2, name
            // "A", questionCount 10, correctCount 3 and wrongCount 1 give "      A（总计:10题）（√3/4）".
            // Each count part appears only when its value is above zero.
            for (int j = 0; j < node.depth; j++){
                content += "   ";
            }
            content += node.name;
            if (node.questionCount > 0){
                content += ("（总计:" + node.questionCount + "题）");
            }
            if (node.wrongSetCount > 0){
                content += ("（错题集:" + node.wrongSetCount + "题）");
            }
            if (node.wrongCount > 0 || node.correctCount > 0){
                content += ("（√" + node.correctCount + "/" + (node.wrongCount + node.correctCount) + "）");
            }
            textView.setText(content);
            listLayout.addView(lineView);
        }




    }

    /**
     * Sends each click to the action for the view that was clicked. addTypeButton is compared like
     * the others, but it is never assigned here, so that branch only runs if it is set elsewhere.
     */
    @Override
    public void onClick(View view) {
        if (view == backButton){
            finish();
        }else    if (view == termText){

            AlertDialog termDialog;
            // The dialog lists the terms found by the title-file thread. If terms is empty, the
            // list is empty.
            final String[] types = new String[terms.size()];
            String[] termsret = terms.toArray(types);
            termDialog = new AlertDialog.Builder(AddSearcToPaperActivity.this)
                    .setTitle("请选择学期")
                    .setItems(termsret,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // The chosen term becomes selectedTerm, which initData copies
                                    // into termName and termsHandler keeps when it is in terms.
                                    selectedTerm = terms.get(which);
                                    termText.setText("学期:" + selectedTerm + "(点击切换)");



                                    // With a class selected, the chosen term is also posted as the
                                    // class's default. No reply is handled.
                                    if (classId != null && !classId.equals("") && !classId.equals("null")) {
                                        setDefaultType(classId, selectedTerm);

                                    }



                                    // Recomputes paperKey and reloads everything for the new term.
                                    initData();


                                }

                            }).show();
        }
        else if (view == allCheckButton){

           // If any line is unchecked, everything is checked. If all are checked, everything is
           // unchecked. With no lines, isAllCheck stays true, so everything goes to unchecked.
           boolean isAllCheck = true;
            for (int i = 0; i < childLines.size(); i++){
                View v =  childLines.get(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.checkbutton) ;
                TextView textView = (TextView) v.findViewById(R.id.keytext) ;
                if ( (Integer) (imageView.getTag()) == 0){
                    isAllCheck = false;
                    break;
                }
            }

            // Both the group images and the lines get their tag and image set, keeping the tag and
            // the picture in step.
            for (int i = 0; i < knowledgeGroups.size(); i++){
                KnowledgeGroup group = knowledgeGroups.get(i);
                if (!isAllCheck) {
                    group.checkBox.setTag(1);
                    group.checkBox.setBackgroundResource(R.mipmap.zcheck);
                }else{
                    group.checkBox.setTag(0);
                    group.checkBox.setBackgroundResource(R.mipmap.zuncheck);
                }
            }

            for (int i = 0; i < childLines.size(); i++){
                View v =  childLines.get(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.checkbutton) ;
                if (!isAllCheck) {
                    imageView.setTag(1);
                    imageView.setBackgroundResource(R.mipmap.zcheck);
                }else{
                    imageView.setTag(0);

                    imageView.setBackgroundResource(R.mipmap.zuncheck);

                }
            }

        }
        else if (view == doneButton) {
            // isAllCheck here means that at least one line is checked. Checked line texts are
            // collected in the order of childLines.
            ArrayList keywords = new ArrayList<String>();
            boolean isAllCheck = false;
            for (int i = 0; i < childLines.size(); i++) {
                View v = childLines.get(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.checkbutton);
                TextView textView = (TextView) v.findViewById(R.id.keytext);
                if ((Integer) (imageView.getTag()) == 1) {
                    // A line whose text starts with "未分类错题(" is sent as the marker "classtype"
                    // instead of its text. publishPaperByType looks for this marker.
                    if (textView.getText().toString().startsWith("未分类错题(")){
                        keywords.add("classtype");
                    }else {
                        keywords.add(textView.getText().toString());
                    }
                    isAllCheck = true;

                }
            }

            // The popup gets the keyword list, and its done listener later passes that same list
            // to publishPaperByType. outsideTouchable is turned off, so only its own buttons close it.
            if (isAllCheck) {
                PopupDialog popupDialog = new PaperCountPopup(this, this, R.layout.popup_gravityforsearchpaper,
                        -2, -2, this.getWindow(), keywords);
                popupDialog.getConfig().outsideTouchable = false;
                popupDialog.show(getWindow().getDecorView(), 0, -200);
            } else {
                AppUtils.showToast(this, "至少选择一个知识点");
            }
        }else if (view == addTypeButton){

            Intent it = new Intent(this, AddSearchTypeActivity.class);

            startActivity(it);

        }

        else if (view == nextButton){

            // Hands the class fields and subjectSend to ClassAddPaperActivity and closes this
            // screen.
            Intent it = new Intent(this, ClassAddPaperActivity.class);
            it.putExtra("classname",className );
            it.putExtra("xj",classLevel);
            it.putExtra("xq",classTerm);
            it.putExtra("subjectsend",subjectSend);

            startActivity(it);
            finish();
        }
    }


    /**
     * Flattens the "Children" arrays into array in pre-order, so each node comes right before its
     * descendants, with depth counting nesting levels from the given start. For example,
     * {Children:[A{Children:[B{Children:[]}]},C{Children:[]}]} gives A(depth 0, childCount 1),
     * B(1, 0), C(0, 0).
     */
    void parseNodes(ArrayList<KnowledgeNode> array, JSONObject jsonObject, int depth){

        try{
            JSONArray children = jsonObject.getJSONArray("Children");
            for (int i = 0; i < children.length(); i++){
                JSONObject vo = children.getJSONObject(i);
                KnowledgeNode node = new KnowledgeNode();
                node.sids= new ArrayList<String>();
                node.name = vo.getString("Name");
                node.id = vo.getString("ID");
                // Every node must have its own "Children" array, even an empty one. A missing key
                // throws before the node is added, which ends this level's loop while keeping the
                // nodes added so far.
                JSONArray vs = vo.getJSONArray("Children");
                node.childCount = vs.length();
                node.depth = depth;
                array.add(node);
                // Depth goes up for the recursive call and back down afterwards, so siblings share
                // the same depth.
                depth++;
                parseNodes(array, vo,depth);
                depth--;

            }


        }catch ( Exception ex){
            // Only the level where the error happened stops. Callers higher up carry on with their
            // next sibling.
            ex.printStackTrace();
        }

    }

    /**
     * Posts a new search type named content. It is wrapped under "jsondata" with a random UUID as
     * its id, with userid at the outer level. The reply goes to addTypeHandler.
     */
    private void addSearchType(String content){
        loadingDialog.show("发送中");
        JSONObject ob1 = new JSONObject();



        JSONObject ob = new JSONObject();

        try {

            ob.put("name", content);
            ob.put("id",  UUID.randomUUID());
            ob.put("childrenid", MainView.m_ChildrenID);
            ob.put("childId", MainView.m_ChildrenID);
            ob1.put("userid", MainView.m_SelfID);
            ob1.put("jsondata", ob);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/insertsearchtype", ob1.toString(),
                addTypeHandler);



    }

    /**
     * Posts the child, sendId and user ids as one flat object. The reply goes to childListHandler,
     * which inserts the returned names under selectedRow.
     */
    private void sendSearchChild(String sendId){
        loadingDialog.show("发送中");
        JSONObject ob1 = new JSONObject();



        JSONObject ob = new JSONObject();

        try {

            ob.put("childrenid", MainView.m_ChildrenID);
            ob.put("sendid", sendId);
            ob.put("userid", MainView.m_SelfID);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the inner object is posted. ob1 stays empty.
        AppUtils.postJson("/if/sendsearchchild", ob.toString(),
                childListHandler);



    }

    /**
     * Posts the leaf node ids and open class ids for the given key without blocking. A
     * JSONException while building the payload is only printed, and whatever was put so far is
     * still sent.
     */
    private void requestSearchResult(String sendid, ArrayList<String> kids, ArrayList<String> classes){

        JSONObject postTemp = new JSONObject();

        try{
            JSONArray array = new JSONArray(kids);
            JSONArray classArr = new JSONArray(classes);

            postTemp.put("sendid", sendid);
            postTemp.put("childrenid", MainView.m_ChildrenID);
            postTemp.put("userid", MainView.m_SelfID);
            postTemp.put("list", array);
            postTemp.put("classlist", classArr);

        }catch ( JSONException ex){
            ex.printStackTrace();
        }


        AppUtils.postJson("/if/searchresultexnew", postTemp.toString(), resultHandler);

    }

    /**
     * Posts a request for a paper built from a single keyword, with the given question count. The
     * reply goes to submitHandler.
     */
    private void publishPaper(int count, String keyword) {
        loadingDialog.show("发送中");
        JSONObject ob1 = new JSONObject();



        JSONObject ob = new JSONObject();

        try {

            ob.put("childrenid", MainView.m_ChildrenID);
            ob.put("sendid", keyword);
            ob.put("number", count);
            ob.put("subjectsend", subjectSend);
            ob.put("parentname", paperKey);
            ob.put("userid", MainView.m_SelfID);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/sendsearchtopaper", ob.toString(),
                submitHandler);



    }

    /**
     * Called by DoneListener with a count from 1 to 50 and the checked keywords. It posts them as
     * a JSON array together with the selected question type. submitHandler closes the activity on
     * success.
     */
    void publishPaperByType(int count, ArrayList<String> keywords) {
        loadingDialog.show("发送中");


        String classtype = "";
        // The "classtype" flag is sent separately whenever the marker is among the keywords. The
        // marker also stays inside the keyword array.
        if (keywords.contains("classtype")){
            classtype = "classtype";
        }
        JSONObject ob = new JSONObject();

        try {
            // selectedTypeIndex must be a valid index. It is 0 by default and is set by
            // TypeSelectListener from the radio tags; index 0 ("全部") is always there.
            QuestionType type = questionTypes.get(selectedTypeIndex);
            ob.put("childrenid", MainView.m_ChildrenID);
            JSONArray  array = new JSONArray(keywords);
            ob.put("sendid",array);
            ob.put("number", count);
            ob.put("nodeid", nodeId);
            ob.put("subjectsend", subjectSend);
            ob.put("parentname", paperKey);
            ob.put("userid", MainView.m_SelfID);
            ob.put("type", type.typeId);
            ob.put("classtype", classtype);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/sendsearchtopaperexfortypeex", ob.toString(),
                submitHandler);




    }

    /**
     * Posts the chosen term as the class's default so a later visit can start with it.
     */
    public void setDefaultType(String classId, String name) {

        JSONObject postTemp = new JSONObject();

        try{

            postTemp.put("userid", MainView.m_SelfID);
            postTemp.put("sendid", classId);
            postTemp.put("name", name);



        }catch ( JSONException ex){
            ex.printStackTrace();
        }



        // A null handler means the reply is never handled.
        AppUtils.postJson("/if/setclassdefaulttype", postTemp.toString(), null);

    }
}
