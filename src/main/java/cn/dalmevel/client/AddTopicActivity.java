/*
 * Builds one question entry, new or loaded for editing, and writes it through DBTool. The entry
 * has a stem, wrong answers and right answers, each a photo or typed text, plus tag selections. A
 * ViewFlipper holds two pages, the content list and the tag page, and i_NowPos tracks which one is
 * shown. Photos return from PhotoActivity as a temp file read in onActivityResult. Each piece
 * becomes an Images record in one of three lists plus a row in m_DataLine, and m_ViewList keeps
 * the rows in the same stem, wrong, right order so a tapped row maps back to its record. New tags
 * are posted to the server and added to the grids when a handler receives the reply.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Images;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTopicActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,View.OnClickListener,AdapterView.OnItemClickListener {

    /**
     * Request codes passed to PhotoActivity and matched in onActivityResult. Codes 1 to 3 add a
     * new stem, wrong-answer or right-answer photo. Codes 4 to 6 replace the photo of the row
     * tapped last, in the same stem, wrong, right order.
     */
    public static final int SUBJECTREQUSET = 1;
    public static final int ERRORREQUSET = 2;
    public static final int RIGHTREQUSET = 3;
    public static final int SUBJECTREQUSETEDIT = 4;
    public static final int ERRORREQUSETEDIT = 5;
    public static final int RIGHTREQUSETEDIT = 6;

    final int itemMargins = 50;
    final int lineMargins = 50;

    /**
     * Each of the five tag selectors is a single-row GridView inside a HorizontalScrollView. The
     * Init methods give each grid one column per item and a fixed total width, so the row scrolls
     * sideways instead of wrapping.
     */
    private HorizontalScrollView m_TopicTypeScrollView;
    private GridView m_TopicTypeGridView;

    private HorizontalScrollView m_KeywordScrollView;
    private GridView m_KeywordGridView;

    private HorizontalScrollView m_SourceScrollView;
    private GridView m_SourceGridView;

    private HorizontalScrollView m_KnowledgeScrollView;
    private GridView m_KnowledgeGridView;

    private HorizontalScrollView m_ClassScrollView;
    private GridView m_ClassGridView;

    /**
     * Index of the ViewFlipper child on screen: 0 for the content page and 1 for the tag page.
     * DoNext, DoLast and HeadClick update it together with the flipper, and onFling reads it to
     * stop at either end.
     */
    private int i_NowPos = 0;
    private ViewFlipper viewFlipper = null; //动画
    private GestureDetector gestureDetector = null; //用户滑动
    /**
     * view is the content page and typeview is the tag page. Both are inflated without a parent
     * and added to the flipper in that order, so their child indexes are 0 and 1.
     */
    private View view, typeview;

    /**
     * The first three are set only by addtopicdatatext, so they stay null until hand-entry mode
     * starts. The save path for that mode reads them.
     */
    private EditText m_TopicEditText;
    private EditText m_ErrorEditText;
    private EditText m_AnswerEditText;
    /**
     * Free comment on the tag page. It is saved into m_Topic.m_Comment and filled from the stored
     * subject in edit mode.
     */
    private EditText m_CommentEdit;

    private Button m_FirstAddSubjectButton;
    private Button m_AddSubjectButton;
    private Button m_FirstAddSubjectByHandButton;
    private Button m_AddErrorButton;
    private Button m_AddErrorButtonEx;
    private Button m_AddAnswerButton;
    private Button m_AddAnswerTextButton;
    private Button m_TopicNextButton;
    private Button m_TypeNextButton;
    private Button m_HeadTopicButton;
    private Button m_HeadTypeButton;
    private Button m_BackButton;

    private LinearLayout m_FirstShowLine;//选择题目线性布局
    private LinearLayout m_DataLine;//题目等数据显示线性布局
    private ScrollView m_DataScrollView;
    private LinearLayout m_DoneLine2;//完成&添加答案按钮布局

    /**
     * Name and id of the tag currently being added on the server. All three add dialogs write this
     * one pair before posting, and whichever handler answers builds its LabelData from it.
     */
    private String m_TmpName = "";
    private String m_TmpID = "";
    /**
     * Shown while a tag add request is pending, and dismissed by the reply handlers.
     */
    public LoadingDialog progressUtil = null;
    /**
     * Class to preselect: the classid extra for a new entry, or the stored subject's classify id
     * in edit mode. A null or empty value leaves the first class selected.
     */
    private String m_ClassID = "";

    /**
     * Random ids for a new subject and for its stem answer. In edit mode onCreate replaces both
     * with the stored ids, so the saved rows keep their identities. Stem photos use m_AnswerID as
     * their answerid.
     */
    private String m_SubjectID;
    private String m_AnswerID;

    /**
     * Stored subject loaded in edit mode, and left null otherwise. The Init methods and the save
     * path only touch it when b_Edit is 1.
     */
    private AllTopicData m_AllTopicDataEdit;

    /**
     * 1 when editing an existing subject and 0 for a new one, read from the edit extra with a
     * default of 0. It decides whether dates are kept or set to now, and whether old rows are
     * deleted before inserting.
     */
    private int b_Edit = 0;

    /**
     * Records for stem, wrong-answer and right-answer pieces. A typed piece is an Images with an
     * empty imagepath, null imagedata and its text in serverid. The save code tests the empty
     * imagepath, and the row-click code tests the null imagedata, to tell text from photo. The
     * type strings are 1 for stem, 3 for wrong and 2 for right.
     */
    private   ArrayList<Images> m_TopicImageList;
    private   ArrayList<Images> m_TopicErrorImageList;
    private   ArrayList<Images> m_TopicRightImageList;

    /**
     * Rows that can be tapped, in stem, wrong, right order. Index i belongs to the stem list while
     * i is below its size, then to the wrong list, then to the right list. Every insert and delete
     * must touch this list and the matching record list at the same position, or later taps pick
     * the wrong record.
     */
    private ArrayList<View> m_ViewList = new ArrayList<View>();

    /**
     * Any EditText in m_ErrorEditTextList or m_RightEditTextList that is empty at save time stops
     * the save with a toast.
     */
    private ArrayList<Button> m_ErrorButtonList;
    private ArrayList<EditText> m_ErrorEditTextList;
    private ArrayList<Button> m_ErrorDeleteList;
    private ArrayList<View> m_ErrorViewList;
    /**
     * TopicData built at save time for each wrong answer, whether typed or taken from the record
     * list. It is handed over as the AllTopicData wrong-answer list.
     */
    private ArrayList<TopicData> m_ErrorList;

    private ArrayList<Button> m_RightButtonList;
    private ArrayList<EditText> m_RightEditTextList;
    private ArrayList<Button> m_RightDeleteList;
    private ArrayList<View> m_RightViewList;

    /**
     * Same role as m_ErrorList, for right answers.
     */
    private ArrayList<TopicData> m_RightList;

    /**
     * Set by the hand-entry button. It selects the save path that requires typed stem text. It
     * also shifts where addtopicdata inserts photo rows, because three edit rows sit at the front
     * of m_DataLine.
     */
    private boolean b_AddText = false;

    private boolean b_Init = false;

    /**
     * The one stem row showing text. When addtopicdata is called with text for the stem, it
     * updates this row instead of adding a second one. addtopicdatatext points it at the stem edit
     * row, and deleting a text stem row clears it.
     */
    private View m_TopicView = null;

    /**
     * Row the user tapped last, paired with the record behind it in m_LastImagesData. The edit
     * dialogs and the photo-replacement results write to these two, so they must still refer to
     * the same piece when PhotoActivity returns.
     */
    private View m_LastView = null;

    /**
     * Checked and cleared in onResume; a true value rebuilds the class grid from
     * MainView.m_ClassList.
     */
    private boolean b_NeedReload = false;

    private Images m_LastImagesData = null;

    /**
     * Wires both flipper pages and reads the intent. In edit mode it then rebuilds every stored
     * piece as rows and records before the tag grids are set up, because the grids read the stored
     * tags and class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_topic);

        viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
        progressUtil = new LoadingDialog(AddTopicActivity.this);

        //创建手势识别
        gestureDetector = new GestureDetector(this);

        // New ids are created first; edit mode overwrites them below once the stored subject is
        // found.
        m_SubjectID = UUID.randomUUID().toString();
        m_AnswerID = UUID.randomUUID().toString();

        // All record and view lists must exist before any addtopicdata call, because that method
        // reads their sizes to choose insert positions.
        m_ErrorButtonList = new ArrayList<Button>();
        m_ErrorEditTextList = new ArrayList<EditText>();
        m_ErrorDeleteList = new ArrayList<Button>();
        m_ErrorViewList = new ArrayList<View>();
        m_ErrorList = new ArrayList<TopicData>();

        m_RightButtonList = new ArrayList<Button>();
        m_RightEditTextList = new ArrayList<EditText>();
        m_RightDeleteList = new ArrayList<Button>();
        m_RightViewList = new ArrayList<View>();
        m_RightList = new ArrayList<TopicData>();

        m_TopicImageList = new ArrayList<Images>();
        m_TopicErrorImageList = new ArrayList<Images>();
        m_TopicRightImageList = new ArrayList<Images>();


        Intent m_Intent = getIntent();
        // May be null when the caller passes no class; InitClass checks for that.
        m_ClassID = m_Intent.getStringExtra("classid");

        b_Edit = m_Intent.getIntExtra("edit",0);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent, so its widgets are looked up on this view rather than on the
        // activity.
        view = inflater.inflate(R.layout.topicpagenew, null);

        // The back and header buttons live in the activity layout, so they are found on the
        // activity itself.
        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_DataScrollView = (ScrollView)view.findViewById(R.id.scrollview);

        m_FirstShowLine = (LinearLayout)view.findViewById(R.id.firstshow);

        m_DataLine = (LinearLayout)view.findViewById(R.id.contentline);

        m_FirstAddSubjectButton = (Button)view. findViewById(R.id.addsubject);
        m_FirstAddSubjectButton.setOnClickListener(this);
        m_FirstAddSubjectByHandButton = (Button)view.findViewById(R.id.addsubjectbyhand);
        m_FirstAddSubjectByHandButton.setOnClickListener(this);

        m_AddSubjectButton=(Button)view.findViewById(R.id.addsubjectdown);
        m_AddSubjectButton.setOnClickListener(this);



        m_AddErrorButton = (Button)view.findViewById(R.id.adderrordown);
        m_AddErrorButton.setOnClickListener(this);
        // Photo button for wrong answers, made visible when hand-entry mode starts. It launches
        // the same request as m_AddErrorButton.
        m_AddErrorButtonEx = (Button)view.findViewById(R.id.adderrordownex);
        m_AddErrorButtonEx.setOnClickListener(this);

        // Hidden when hand-entry mode starts.
        m_DoneLine2 = (LinearLayout)view.findViewById(R.id.downlin3);

        m_AddAnswerButton = (Button)view.findViewById(R.id.addanswerdown);
        m_AddAnswerButton.setOnClickListener(this);

        // Opens a dialog for a typed right answer; it is hidden in hand-entry mode.
        m_AddAnswerTextButton = (Button)view.findViewById(R.id.addanswerdowntext);
        m_AddAnswerTextButton.setOnClickListener(this);

        m_TopicNextButton=(Button)view.findViewById(R.id.topicnext);
        m_TopicNextButton.setOnClickListener(this);

        //添加一个子View
        viewFlipper.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT)
        );

        // The tag page is added second, so it is flipper child 1.
        typeview = inflater.inflate(R.layout.typepage,null);
        m_CommentEdit = (EditText)typeview.findViewById(R.id.contentedit);
        m_TypeNextButton = (Button)typeview.findViewById(R.id.donebutton);
        m_TypeNextButton.setOnClickListener(this);
        //添加一个子View
        viewFlipper.addView(typeview, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT)
        );

        // The header buttons jump straight to page 0 or page 1 through HeadClick.
        m_HeadTopicButton=(Button)findViewById(R.id.headtopic);
        m_HeadTopicButton.setOnClickListener(this);
        m_HeadTypeButton=(Button)findViewById(R.id.headtype);
        m_HeadTypeButton.setOnClickListener(this);

        if(b_Edit==1){
            String sid = m_Intent.getStringExtra("sid");
            // Looks up the stored subject by the sid extra. A null result shows an error toast and
            // finishes. The return also skips the Init methods, which would read the missing data.
            m_AllTopicDataEdit = DBTool.FindOneSubject(sid);
            if(m_AllTopicDataEdit==null){
                AppUtils.showToast(AddTopicActivity.this, "发生错误");
                finish();
                return;
            }else{
                // Class, ids and comment come from the stored subject, so the save writes the
                // entry again under the same ids.
                m_ClassID = m_AllTopicDataEdit.m_Topic.m_Classifyid;
                m_AnswerID = m_AllTopicDataEdit.m_Topic.m_Answerid;
                m_SubjectID = m_AllTopicDataEdit.m_Topic.m_Sid;
                m_CommentEdit.setText(m_AllTopicDataEdit.m_Topic.m_Comment);
                // Each stored stem photo is reloaded from the images folder by its imagepath and
                // shown before it is appended to the list. This order matters because addtopicdata
                // uses the list's current size as the insert position. For example, with two stems
                // already added, the third row goes to index 2, and only then does the list grow
                // to three.
                for(int i=0;i<m_AllTopicDataEdit.m_Topic.m_ImageList.size();i++){
                    Images m_TmpImage = m_AllTopicDataEdit.m_Topic.m_ImageList.get(i);
                    m_TmpImage.imagedata = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/"+m_TmpImage.imagepath);
                    addtopicdata(1,m_TmpImage.imagedata);
                    m_TopicImageList.add(m_TmpImage);
                }

                // Stored stem text becomes one text record with a fresh hyphen-free id and the
                // text in serverid. The save path later folds it back into the subject content.
                if(!m_AllTopicDataEdit.m_Topic.m_Content.equals("")){
                    Images m_TmpImage = new Images();
                    String m_uuid = UUID.randomUUID().toString();
                    // Removing the hyphens leaves the 32 hexadecimal characters of the UUID.
                    m_uuid=m_uuid.replaceAll("-","");
                    m_TmpImage.answerid = m_AnswerID;
                    m_TmpImage.createdat = "";
                    m_TmpImage.heigth = "";
                    m_TmpImage.sid = m_uuid;
                    m_TmpImage.imagepath = "";
                    m_TmpImage.type = "1";
                    m_TmpImage.updatedat = "";
                    m_TmpImage.width = "";
                    m_TmpImage.md5 = "";
                    m_TmpImage.serverid = m_AllTopicDataEdit.m_Topic.m_Content;
                    m_TmpImage.imagedata= null;
                    // Text stem rows go through the String overload, which also records the row as
                    // m_TopicView.
                    addtopicdata(1,m_AllTopicDataEdit.m_Topic.m_Content);
                    m_TopicImageList.add(m_TmpImage);
                }

                // Each stored wrong answer yields one record per photo, plus one for its text if
                // it has any. All of them keep the stored answer id, which saving then reuses.
                for(int i=0;i<m_AllTopicDataEdit.m_ErrorList.size();i++){
                    TopicData m_TopicData = m_AllTopicDataEdit.m_ErrorList.get(i);
                    for(int z=0;z<m_TopicData.m_ImageList.size();z++){
                        Images m_TmpImage = m_TopicData.m_ImageList.get(z);
                        m_TmpImage.imagedata = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/"+m_TmpImage.imagepath);
                        addtopicdata(2,m_TmpImage.imagedata);
                        m_TopicErrorImageList.add(m_TmpImage);
                    }

                    if(!m_TopicData.m_Content.equals("")){
                        Images m_TmpImage = new Images();
                        String m_uuid = UUID.randomUUID().toString();
                        m_uuid=m_uuid.replaceAll("-","");
                        m_TmpImage.answerid = m_TopicData.m_Answerid;
                        m_TmpImage.createdat = "";
                        m_TmpImage.heigth = "";
                        m_TmpImage.sid = m_uuid;
                        m_TmpImage.imagepath = "";
                        m_TmpImage.type = "3";
                        m_TmpImage.updatedat = "";
                        m_TmpImage.width = "";
                        m_TmpImage.md5 = "";
                        m_TmpImage.serverid = m_TopicData.m_Content;
                        m_TmpImage.imagedata= null;
                        addtopicdata(2,m_TopicData.m_Content);
                        m_TopicErrorImageList.add(m_TmpImage);
                    }
                }

                // Right answers follow the same pattern, with type 2.
                for(int i=0;i<m_AllTopicDataEdit.m_RightList.size();i++){
                    TopicData m_TopicData = m_AllTopicDataEdit.m_RightList.get(i);
                    for(int z=0;z<m_TopicData.m_ImageList.size();z++){
                        Images m_TmpImage = m_TopicData.m_ImageList.get(z);
                        m_TmpImage.imagedata = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/"+m_TmpImage.imagepath);
                        addtopicdata(3,m_TmpImage.imagedata);
                        m_TopicRightImageList.add(m_TmpImage);
                    }

                    if(!m_TopicData.m_Content.equals("")){
                        Images m_TmpImage = new Images();
                        String m_uuid = UUID.randomUUID().toString();
                        m_uuid=m_uuid.replaceAll("-","");
                        m_TmpImage.answerid = m_TopicData.m_Answerid;
                        m_TmpImage.createdat = "";
                        m_TmpImage.heigth = "";
                        m_TmpImage.sid = m_uuid;
                        m_TmpImage.imagepath = "";
                        m_TmpImage.type = "2";
                        m_TmpImage.updatedat = "";
                        m_TmpImage.width = "";
                        m_TmpImage.md5 = "";
                        m_TmpImage.serverid = m_TopicData.m_Content;
                        m_TmpImage.imagedata= null;
                        addtopicdata(3,m_TopicData.m_Content);
                        m_TopicRightImageList.add(m_TmpImage);
                    }
                }
            }
        }


        // Called after the edit data is loaded, because each Init method reads m_AllTopicDataEdit
        // in edit mode and InitClass reads m_ClassID.
        InitTopicType();
        InitKnowledgeType();
        InitSourceType();
        InitKeyword();
        InitClass();
    }

    /**
     * Lists the shared sources plus a trailing add entry in a one-row grid, and in edit mode
     * reselects the stored ones. The grid's list is a shallow clone of MainView.m_SourceList with
     * the add entry appended. So index i of a real item is also its index in
     * MainView.m_SourceList, which the save path relies on.
     */
    private void InitSourceType(){
        m_SourceScrollView = (HorizontalScrollView)findViewById(R.id.sourcelay);
        m_SourceGridView = (GridView)findViewById(R.id.source_grid_view);
        m_SourceScrollView.setHorizontalScrollBarEnabled(false);

        ArrayList<LabelData> m_TmpTopicList = (ArrayList<LabelData>) MainView.m_SourceList.clone();

        LabelData m_TmpLabelData = new LabelData();
        m_TmpLabelData.m_Name = "+添加来源";
        m_TmpTopicList.add(m_TmpLabelData);

        KeywordAdapter adapter = new KeywordAdapter(AddTopicActivity.this,m_TmpTopicList, "#12979c");
        m_SourceGridView.setAdapter(adapter);

        // Total width is the 140 dp column width times the item count, with one column per item so
        // nothing wraps. For example, four sources plus the add entry give five columns, five
        // times dpToPx(140) wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density) * m_TmpTopicList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
        m_SourceGridView.setLayoutParams(params);
        m_SourceGridView.setColumnWidth(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density));
        m_SourceGridView.setStretchMode(GridView.NO_STRETCH);
        m_SourceGridView.setNumColumns(m_TmpTopicList.size());
        m_SourceGridView.setOnItemClickListener(this);

        if(b_Edit==1){
            // Stored sources are one space-separated string, the same format the save path builds.
            // Any item whose name equals one of the parts is selected.
            String[] sourceNames = m_AllTopicDataEdit.m_Topic.m_Source.split(" ");
            for(int i=0;i<m_TmpTopicList.size();i++)
            {
                LabelData m_LabelData = m_TmpTopicList.get(i);
                for(int j=0;j<sourceNames.length;j++)
                {
                    if(m_LabelData.m_Name.equals(sourceNames[j]))
                    {
                        adapter.setSeclection(i);
                    }
                }
            }
        }
    }

    /**
     * Same layout and edit-mode reselection as InitSourceType, for knowledge points taken from
     * MainView.m_KnowledgeList.
     */
    private void InitKnowledgeType(){
        m_KnowledgeScrollView = (HorizontalScrollView)findViewById(R.id.knowledgelay);
        m_KnowledgeGridView = (GridView)findViewById(R.id.knowledge_grid_view);
        m_KnowledgeScrollView.setHorizontalScrollBarEnabled(false);

        ArrayList<LabelData> m_TmpTopicList = (ArrayList<LabelData>) MainView.m_KnowledgeList.clone();

        LabelData m_TmpLabelData = new LabelData();
        m_TmpLabelData.m_Name = "+添加知识点";
        m_TmpTopicList.add(m_TmpLabelData);

        KeywordAdapter adapter = new KeywordAdapter(AddTopicActivity.this,m_TmpTopicList, "#f48276");
        m_KnowledgeGridView.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density) * m_TmpTopicList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
        m_KnowledgeGridView.setLayoutParams(params);
        m_KnowledgeGridView.setColumnWidth(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density));
        m_KnowledgeGridView.setStretchMode(GridView.NO_STRETCH);
        m_KnowledgeGridView.setNumColumns(m_TmpTopicList.size());
        m_KnowledgeGridView.setOnItemClickListener(this);

        if(b_Edit==1){
            String[] knowledgeNames = m_AllTopicDataEdit.m_Topic.m_KnowLedge.split(" ");
            for(int i=0;i<m_TmpTopicList.size();i++)
            {
                LabelData m_LabelData = m_TmpTopicList.get(i);
                for(int j=0;j<knowledgeNames.length;j++){
                    if(m_LabelData.m_Name.equals(knowledgeNames[j])){
                        adapter.setSeclection(i);
                    }
                }
            }
        }
    }

    /**
     * Topic types have no add entry. The stored type is the selected index as a string, not a
     * name.
     */
    private void InitTopicType(){
        m_TopicTypeScrollView = (HorizontalScrollView)findViewById(R.id.topiclay);
        m_TopicTypeGridView = (GridView)findViewById(R.id.topic_grid_view);
        m_TopicTypeScrollView.setHorizontalScrollBarEnabled(false);

        ArrayList<LabelData> m_TmpTopicList = (ArrayList<LabelData>) MainView.m_TopicTypeList.clone();


        KeywordAdapter adapter = new KeywordAdapter(AddTopicActivity.this,m_TmpTopicList, "#52a4f0");
        m_TopicTypeGridView.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density) * m_TmpTopicList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
        m_TopicTypeGridView.setLayoutParams(params);
        m_TopicTypeGridView.setColumnWidth(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density));
        m_TopicTypeGridView.setStretchMode(GridView.NO_STRETCH);
        m_TopicTypeGridView.setNumColumns(m_TmpTopicList.size());
        m_TopicTypeGridView.setOnItemClickListener(this);

        try{
            if(b_Edit==1){
                String m_Type = m_AllTopicDataEdit.m_Topic.m_TopicType;
                // An empty or non-numeric stored type makes valueOf throw; the catch below logs it
                // and the grid stays unselected. An index at or past the list size is skipped.
                int i_Type = Integer.valueOf(m_Type);
                if(i_Type<m_TmpTopicList.size())
                {
                    adapter.setSeclection(i_Type);
                    // Scrolls so the preselected type is in view.
                    m_TopicTypeGridView.smoothScrollToPosition(i_Type);
                }
            }
        }catch (Exception e){
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Keyword grid built like the source grid: an add entry at the end, and every stored label in
     * the space-separated string reselected.
     */
    private void InitKeyword(){
        m_KeywordScrollView = (HorizontalScrollView)findViewById(R.id.keywordlay);
        m_KeywordGridView = (GridView)findViewById(R.id.keyword_grid_view);
        m_KeywordScrollView.setHorizontalScrollBarEnabled(false);

        ArrayList<LabelData> m_TmpList = (ArrayList<LabelData>) MainView.m_LabelList.clone();

        LabelData m_TmpLabelData = new LabelData();
        m_TmpLabelData.m_Name = "+添加关键字";
        m_TmpList.add(m_TmpLabelData);
        KeywordAdapter m_KeywordAdapter = new KeywordAdapter(AddTopicActivity.this,m_TmpList, "#895d98");
        m_KeywordGridView.setAdapter(m_KeywordAdapter);

        LinearLayout.LayoutParams m_KeywordParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density) * m_TmpList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
        m_KeywordGridView.setLayoutParams(m_KeywordParams);
        m_KeywordGridView.setColumnWidth(AppUtils.dpToPx(140, this.getResources().getDisplayMetrics().density));
        m_KeywordGridView.setStretchMode(GridView.NO_STRETCH);
        m_KeywordGridView.setNumColumns(m_TmpList.size());
        m_KeywordGridView.setOnItemClickListener(this);

        if(b_Edit==1) {
            String[] labelNames = m_AllTopicDataEdit.m_Topic.m_Label.split(" ");
            for (int i = 0; i < m_TmpList.size(); i++) {
                LabelData m_LabelData = m_TmpList.get(i);
                for (int j = 0; j < labelNames.length; j++) {
                    if (m_LabelData.m_Name.equals(labelNames[j])) {
                        m_KeywordAdapter.setSeclection(i);
                    }
                }
            }
        }
    }

    /**
     * The class grid has no add entry here and uses 170 dp columns. The preselected index is the
     * class whose id equals m_ClassID, taking the last match if ids repeat. It is 0 when none
     * match or no class id was given.
     */
    private void InitClass(){
        m_ClassScrollView = (HorizontalScrollView)findViewById(R.id.classlay);
        m_ClassGridView = (GridView)findViewById(R.id.class_grid_view);
        m_ClassScrollView.setHorizontalScrollBarEnabled(false);

        ArrayList<ClassType> m_TmpList = (ArrayList<ClassType>) MainView.m_ClassList.clone();

        int i_Select = 0;

        if(m_ClassID!=null&&!m_ClassID.equals("")){
            for(int i=0;i<m_TmpList.size();i++){
                ClassType m_Tmp = m_TmpList.get(i);
                if(m_Tmp.m_id.equals(m_ClassID)){
                    i_Select = i;
                }
            }
        }

        // ClassAdapter keeps the selected index in i_NowSelect, which the save path uses to index
        // MainView.m_ClassList.
        ClassAdapter m_ClassAdapter = new ClassAdapter(AddTopicActivity.this,m_TmpList,i_Select);
        m_ClassGridView.setAdapter(m_ClassAdapter);

        LinearLayout.LayoutParams m_KeywordParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(170, this.getResources().getDisplayMetrics().density) * m_TmpList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
        m_ClassGridView.setLayoutParams(m_KeywordParams);
        m_ClassGridView.setColumnWidth(AppUtils.dpToPx(170, this.getResources().getDisplayMetrics().density));
        m_ClassGridView.setStretchMode(GridView.NO_STRETCH);
        m_ClassGridView.setNumColumns(m_TmpList.size());
        m_ClassGridView.setOnItemClickListener(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * A horizontal fling of more than 120 pixels between the down and up events changes page. For
     * example, starting at x 500 and ending at 300 gives 200, a leftward swipe that shows the next
     * page unless the last page is on screen. The opposite sign shows the previous page unless the
     * first page is on screen. Vertical movement is ignored, and the fling is always reported as
     * handled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(e1.getX()-e2.getX()>120){
            if(viewFlipper.getChildCount()-1!=i_NowPos) {
                DoNext();
            }
        }else if(e1.getX()-e2.getX()<-120){
            if(i_NowPos!=0) {
                DoLast();
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Only touches that no child view consumes reach the activity, so swipes are detected only
     * where no child handles them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Dispatches every click: flipper buttons, photo and text add buttons, save and back. Content
     * rows match none of the named buttons and are looked up in m_ViewList at the end.
     */
    @Override
    public void onClick(View v) {
        if (v == m_TopicNextButton){
            DoNext();
        } else if(v == m_TypeNextButton){
            if(b_AddText){
                // Hand-entry mode needs typed stem text; otherwise the toast in the else branch
                // says the stem is missing.
                if(!m_TopicEditText.getText().toString().equals("")){
                    for(int i=0;i<m_RightEditTextList.size();i++){
                        EditText m_TmpEditText = m_RightEditTextList.get(i);
                        String m_TmpContent = m_TmpEditText.getText().toString();
                        if(m_TmpContent.equals("")){
                            AppUtils.showToast(AddTopicActivity.this,"正解必须有图片或者文字内容");
                            return;
                        }
                    }
                    // One timestamp is used for every new date and update time in this save.
                    String m_NowTime = AppUtils.getCurrentTime();
                    // Typed wrong and right answers become TopicData with type 3 or 2, a fresh
                    // answer id and no image.
                    if(!m_ErrorEditText.getText().toString().equals("")){
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        data.m_Date = m_NowTime;
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "3";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = UUID.randomUUID().toString();
                        data.m_Images = null;
                        data.m_Content = m_ErrorEditText.getText().toString();
                        m_ErrorList.add(data);
                    }

                    if(!m_AnswerEditText.getText().toString().equals("")){
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        data.m_Date = m_NowTime;
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "2";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = UUID.randomUUID().toString();
                        data.m_Images = null;
                        data.m_Content = m_AnswerEditText.getText().toString();
                        m_RightList.add(data);
                    }
                    AllTopicData m_AllTopicData = new AllTopicData();
                    // Each wrong-answer record becomes a TopicData. A new entry is dated now,
                    // while an edited one keeps the record's createdat. A text record, with an
                    // empty imagepath, passes its text from serverid into m_Content; a photo
                    // record is attached as m_Images.
                    for(int i=0;i<m_TopicErrorImageList.size();i++){
                        Images m_TmpImages = m_TopicErrorImageList.get(i);
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        if(b_Edit==0){
                            data.m_Date = m_NowTime;
                        }else{
                            data.m_Date = m_TmpImages.createdat;
                        }
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "3";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = m_TmpImages.answerid;
                        if(m_TmpImages.imagepath.equals("")){
                            data.m_Images = null;
                            data.m_Content = m_TmpImages.serverid;
                        }else{
                            data.m_Images = m_TmpImages;
                        }
                        m_ErrorList.add(data);
                    }
                    // Right-answer records are converted the same way, with type 2.
                    for(int i=0;i<m_TopicRightImageList.size();i++){
                        Images m_TmpImages = m_TopicRightImageList.get(i);
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        if(b_Edit==0){
                            data.m_Date = m_NowTime;
                        }else{
                            data.m_Date = m_TmpImages.createdat;
                        }
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "2";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = m_TmpImages.answerid;
                        if(m_TmpImages.imagepath.equals("")){
                            data.m_Images = null;
                            data.m_Content = m_TmpImages.serverid;
                        }else{
                            data.m_Images = m_TmpImages;
                        }
                        m_RightList.add(data);
                    }
                    m_AllTopicData.m_ErrorList = m_ErrorList;
                    m_AllTopicData.m_RightList = m_RightList;

                    // The subject header; its content is filled below from the text stems.
                    m_AllTopicData.m_Topic = new TopicData();
                    m_AllTopicData.m_Topic.m_Title = "";
                    m_AllTopicData.m_Topic.m_Content = "";
                    m_AllTopicData.m_Topic.m_Sid = m_SubjectID;
                    m_AllTopicData.m_Topic.m_TopicType = "";
                    m_AllTopicData.m_Topic.m_Answerid = m_AnswerID;
                    m_AllTopicData.m_Topic.m_Date = m_NowTime;

                    // Text stem records are folded into the content and removed, so
                    // m_TopicImageList holds only photos when it is passed to the inserts. The i--
                    // keeps the index on the element that slid into the removed slot: for photo,
                    // text, photo, removing index 1 leaves two photos and the next check is index
                    // 1. Joining texts a then b gives ab followed by a newline.
                    for(int i=0;i<m_TopicImageList.size();i++){
                        Images m_Tmp = m_TopicImageList.get(i);
                        if(m_Tmp.imagepath.equals("")){
                            if(m_AllTopicData.m_Topic.m_Content.equals("")){
                                m_AllTopicData.m_Topic.m_Content = m_Tmp.serverid;
                            }else{
                                m_AllTopicData.m_Topic.m_Content = m_AllTopicData.m_Topic.m_Content + m_Tmp.serverid + "\n";
                            }
                            m_TopicImageList.remove(i);
                            i--;
                        }
                    }
                    // In hand-entry mode the typed stem text is what ends up as the content.
                    m_AllTopicData.m_Topic.m_Content = m_TopicEditText.getText().toString();

                    // An edited subject keeps its original date; only the update time changes.
                    if(b_Edit==0){
                        m_AllTopicData.m_Topic.m_Date = m_NowTime;
                    }else{
                        m_AllTopicData.m_Topic.m_Date = m_AllTopicDataEdit.m_Topic.m_Date;
                    }
                    m_AllTopicData.m_Topic.m_UpdatedAt = m_NowTime;

                    // The class grid list is built from MainView.m_ClassList without shifting
                    // indexes, so the selected position indexes that list directly.
                    ClassAdapter m_TmpAdapter = (ClassAdapter)m_ClassGridView.getAdapter();
                    ClassType m_TmpType = MainView.m_ClassList.get(m_TmpAdapter.i_NowSelect);
                    m_AllTopicData.m_Topic.m_Classifyid = m_TmpType.m_id;

                    m_AllTopicData.m_Topic.m_TopicType ="";
                    // Stores the first selected type index as a string, or an empty string when
                    // none is selected.
                    KeywordAdapter m_TopicTypeAdapter = (KeywordAdapter)m_TopicTypeGridView.getAdapter();
                    for(int i=0;i<m_TopicTypeAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_TopicTypeAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            m_AllTopicData.m_Topic.m_TopicType = i+"";
                            break;
                        }
                    }

                    m_AllTopicData.m_Topic.m_Label ="";
                    // Every selected keyword is joined with single spaces, the format InitKeyword
                    // splits on. Adapter index i maps to MainView.m_LabelList index i because the
                    // add entry is last. New labels are inserted just before that entry while
                    // being appended to the shared list.
                    KeywordAdapter m_LabelAdapter = (KeywordAdapter)m_KeywordGridView.getAdapter();
                    for(int i=0;i<m_LabelAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_LabelAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_LabelList.get(i);
                            if(m_AllTopicData.m_Topic.m_Label.equals("")){
                                m_AllTopicData.m_Topic.m_Label = m_LabelData.m_Name;
                            }else {
                                m_AllTopicData.m_Topic.m_Label = m_AllTopicData.m_Topic.m_Label + " " + m_LabelData.m_Name;
                            }
                        }
                    }

                    m_AllTopicData.m_Topic.m_Source ="";
                    // Only the first selected source is kept.
                    KeywordAdapter m_SourceAdapter = (KeywordAdapter)m_SourceGridView.getAdapter();
                    for(int i=0;i<m_SourceAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_SourceAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_SourceList.get(i);
                            m_AllTopicData.m_Topic.m_Source = m_LabelData.m_Name;
                            break;
                        }
                    }

                    m_AllTopicData.m_Topic.m_KnowLedge ="";
                    // Knowledge points are joined with spaces, like keywords.
                    KeywordAdapter m_KnowAdapter = (KeywordAdapter)m_KnowledgeGridView.getAdapter();
                    for(int i=0;i<m_KnowAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_KnowAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_KnowledgeList.get(i);
                            if(m_AllTopicData.m_Topic.m_KnowLedge.equals("")){
                                m_AllTopicData.m_Topic.m_KnowLedge =m_LabelData.m_Name;
                            }else{
                                m_AllTopicData.m_Topic.m_KnowLedge =m_AllTopicData.m_Topic.m_KnowLedge + " " + m_LabelData.m_Name;
                            }
                        }
                    }

                    // Comment from the tag page.
                    m_AllTopicData.m_Topic.m_Comment = m_CommentEdit.getText().toString();

                    // Edit mode reuses the stored subject and stem answer ids, so old rows are
                    // deleted before the insert below. That covers the old subject, the stem
                    // answer, the stem photo image rows, and every current answer with its image.
                    // deleteOldAnswers then removes every stored answer and image, which also
                    // covers pieces removed from the screen.
                    if(b_Edit==1){
                        MainView.m_DBTool.m_SubjectHelper.delete(m_AllTopicDataEdit.m_Topic.m_Sid);
                        MainView.m_DBTool.m_AnswerHelper.delete(m_AllTopicDataEdit.m_Topic.m_Answerid);
                        for(int i=0;i<m_TopicImageList.size();i++){
                            Images m_Images = m_TopicImageList.get(i);
                            MainView.m_DBTool.m_ImageHelper.delete(m_Images.sid);
                        }
                        for(int i=0;i<m_ErrorList.size();i++){
                            TopicData m_TopicData = m_ErrorList.get(i);
                            MainView.m_DBTool.m_AnswerHelper.delete(m_TopicData.m_Answerid);
                            if(m_TopicData.m_Images!=null){
                                MainView.m_DBTool.m_ImageHelper.delete(m_TopicData.m_Images.sid);
                            }
                        }
                        for(int i=0;i<m_RightList.size();i++){
                            TopicData m_TopicData = m_RightList.get(i);
                            MainView.m_DBTool.m_AnswerHelper.delete(m_TopicData.m_Answerid);
                            if(m_TopicData.m_Images!=null){
                                MainView.m_DBTool.m_ImageHelper.delete(m_TopicData.m_Images.sid);
                            }
                        }
                        deleteOldAnswers();
                    }

                    // Sets ListActivity's static reload flag, then inserts the entry with its
                    // photo list and sends a sign of 1. The upload copy follows with a sign of 0.
                    // The text stems were already stripped from the photo list above.
                    ListActivity.b_NeedReLoad = true;
                    MainView.m_DBTool.InsertTopicDataEx(m_AllTopicData,m_TopicImageList);
                    MainView.m_DBTool.SendSign(MainView.m_ChildrenID,1);

                    MainView.m_DBTool.InsertUploadTopicData(m_AllTopicData, m_TopicImageList);
                    MainView.m_DBTool.SendSign(MainView.m_ChildrenID,0);

                    // When the count of today's subjects is over 10, a toast advises limiting how
                    // many questions are added per day.
                    if(MainView.m_DBTool.FindSubjectAllToday()>10){
                        AppUtils.showToast(AddTopicActivity.this, "您今天已经上传超过10到错题,我们推荐您控制每天上传的错题量,已达到最好的复习效果");
                    }

                    finish();
                }else{
                    AppUtils.showToast(AddTopicActivity.this,"题干必须有题干图片");
                }
            }else{
                // Photo mode needs at least one stem record, photo or text; otherwise the toast in
                // the else branch says the stem is missing. Then every wrong or right EditText in
                // the lists must be non-empty.
                if(m_TopicImageList.size()>0){
                    for(int i=0;i<m_ErrorEditTextList.size();i++){
                        EditText m_TmpEditText = m_ErrorEditTextList.get(i);
                        String m_TmpContent = m_TmpEditText.getText().toString();
                        if(m_TmpContent.equals("")){
                            AppUtils.showToast(AddTopicActivity.this,"错解必须有图片或者文字内容");
                            return;
                        }
                    }

                    for(int i=0;i<m_RightEditTextList.size();i++){
                        EditText m_TmpEditText = m_RightEditTextList.get(i);
                        String m_TmpContent = m_TmpEditText.getText().toString();
                        if(m_TmpContent.equals("")){
                            AppUtils.showToast(AddTopicActivity.this,"正解必须有图片或者文字内容");
                            return;
                        }
                    }
                    String m_NowTime = AppUtils.getCurrentTime();

                    AllTopicData m_AllTopicData = new AllTopicData();

                    // From here the build matches the hand-entry path, except that no typed
                    // answers are added and the content comes only from text stem records.
                    for(int i=0;i<m_TopicErrorImageList.size();i++){
                        Images m_TmpImages = m_TopicErrorImageList.get(i);
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        if(b_Edit==0){
                            data.m_Date = m_NowTime;
                        }else{
                            data.m_Date = m_TmpImages.createdat;
                        }
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "3";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = m_TmpImages.answerid;
                        if(m_TmpImages.imagepath.equals("")){
                            data.m_Images = null;
                            data.m_Content = m_TmpImages.serverid;
                        }else{
                            data.m_Images = m_TmpImages;
                        }
                        m_ErrorList.add(data);
                    }
                    for(int i=0;i<m_TopicRightImageList.size();i++){
                        Images m_TmpImages = m_TopicRightImageList.get(i);
                        TopicData data = new TopicData();
                        data.m_Title = "";
                        data.m_Content = "";
                        if(b_Edit==0){
                            data.m_Date = m_NowTime;
                        }else{
                            data.m_Date = m_TmpImages.createdat;
                        }
                        data.m_UpdatedAt = m_NowTime;
                        data.m_TopicType = "2";
                        data.m_Sid = m_SubjectID;
                        data.m_Answerid = m_TmpImages.answerid;
                        if(m_TmpImages.imagepath.equals("")){
                            data.m_Images = null;
                            data.m_Content = m_TmpImages.serverid;
                        }else{
                            data.m_Images = m_TmpImages;
                        }
                        m_RightList.add(data);
                    }

                    m_AllTopicData.m_ErrorList = m_ErrorList;
                    m_AllTopicData.m_RightList = m_RightList;

                    m_AllTopicData.m_Topic = new TopicData();
                    m_AllTopicData.m_Topic.m_Title = "";
                    m_AllTopicData.m_Topic.m_Content = "";
                    m_AllTopicData.m_Topic.m_Sid = m_SubjectID;
                    m_AllTopicData.m_Topic.m_TopicType = "";
                    m_AllTopicData.m_Topic.m_Answerid = m_AnswerID;
                    m_AllTopicData.m_Topic.m_Date = m_NowTime;

                    for(int i=0;i<m_TopicImageList.size();i++){
                        Images m_Tmp = m_TopicImageList.get(i);
                        if(m_Tmp.imagepath.equals("")){
                            if(m_AllTopicData.m_Topic.m_Content.equals("")){
                                m_AllTopicData.m_Topic.m_Content = m_Tmp.serverid;
                            }else{
                                m_AllTopicData.m_Topic.m_Content = m_AllTopicData.m_Topic.m_Content + m_Tmp.serverid + "\n";
                            }
                            m_TopicImageList.remove(i);
                            i--;
                        }
                    }

                    if(b_Edit==0){
                        m_AllTopicData.m_Topic.m_Date = m_NowTime;
                    }else{
                        m_AllTopicData.m_Topic.m_Date = m_AllTopicDataEdit.m_Topic.m_Date;
                    }
                    m_AllTopicData.m_Topic.m_UpdatedAt = m_NowTime;

                    ClassAdapter m_TmpAdapter = (ClassAdapter)m_ClassGridView.getAdapter();
                    ClassType m_TmpType = MainView.m_ClassList.get(m_TmpAdapter.i_NowSelect);
                    m_AllTopicData.m_Topic.m_Classifyid = m_TmpType.m_id;

                    m_AllTopicData.m_Topic.m_TopicType ="";
                    KeywordAdapter m_TopicTypeAdapter = (KeywordAdapter)m_TopicTypeGridView.getAdapter();
                    for(int i=0;i<m_TopicTypeAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_TopicTypeAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            m_AllTopicData.m_Topic.m_TopicType = i+"";
                            break;
                        }
                    }

                    m_AllTopicData.m_Topic.m_Label ="";
                    KeywordAdapter m_LabelAdapter = (KeywordAdapter)m_KeywordGridView.getAdapter();
                    for(int i=0;i<m_LabelAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_LabelAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_LabelList.get(i);
                            if(m_AllTopicData.m_Topic.m_Label.equals("")){
                                m_AllTopicData.m_Topic.m_Label = m_LabelData.m_Name;
                            }else {
                                m_AllTopicData.m_Topic.m_Label = m_AllTopicData.m_Topic.m_Label + " " + m_LabelData.m_Name;
                            }
                        }
                    }

                    m_AllTopicData.m_Topic.m_Source ="";
                    KeywordAdapter m_SourceAdapter = (KeywordAdapter)m_SourceGridView.getAdapter();
                    for(int i=0;i<m_SourceAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_SourceAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_SourceList.get(i);
                            m_AllTopicData.m_Topic.m_Source = m_LabelData.m_Name;
                            break;
                        }
                    }

                    m_AllTopicData.m_Topic.m_KnowLedge ="";
                    KeywordAdapter m_KnowAdapter = (KeywordAdapter)m_KnowledgeGridView.getAdapter();
                    for(int i=0;i<m_KnowAdapter.m_BeSelect.size();i++)
                    {
                        Boolean b_Select = m_KnowAdapter.m_BeSelect.get(i);
                        if(b_Select)
                        {
                            LabelData m_LabelData = MainView.m_KnowledgeList.get(i);
                            if(m_AllTopicData.m_Topic.m_KnowLedge.equals("")){
                                m_AllTopicData.m_Topic.m_KnowLedge =m_LabelData.m_Name;
                            }else{
                                m_AllTopicData.m_Topic.m_KnowLedge =m_AllTopicData.m_Topic.m_KnowLedge + " " + m_LabelData.m_Name;
                            }
                        }
                    }

                    m_AllTopicData.m_Topic.m_Comment = m_CommentEdit.getText().toString();

                    // Same delete-then-insert order as the hand-entry path, for the same reuse of
                    // stored ids.
                    if(b_Edit==1){
                        MainView.m_DBTool.m_SubjectHelper.delete(m_AllTopicDataEdit.m_Topic.m_Sid);
                        MainView.m_DBTool.m_AnswerHelper.delete(m_AllTopicDataEdit.m_Topic.m_Answerid);
                        for(int i=0;i<m_TopicImageList.size();i++){
                            Images m_Images = m_TopicImageList.get(i);
                            MainView.m_DBTool.m_ImageHelper.delete(m_Images.sid);
                        }
                        for(int i=0;i<m_ErrorList.size();i++){
                            TopicData m_TopicData = m_ErrorList.get(i);
                            MainView.m_DBTool.m_AnswerHelper.delete(m_TopicData.m_Answerid);
                            if(m_TopicData.m_Images!=null){
                                MainView.m_DBTool.m_ImageHelper.delete(m_TopicData.m_Images.sid);
                            }
                        }
                        for(int i=0;i<m_RightList.size();i++){
                            TopicData m_TopicData = m_RightList.get(i);
                            MainView.m_DBTool.m_AnswerHelper.delete(m_TopicData.m_Answerid);
                            if(m_TopicData.m_Images!=null){
                                MainView.m_DBTool.m_ImageHelper.delete(m_TopicData.m_Images.sid);
                            }
                        }
                        deleteOldAnswers();
                    }

                    ListActivity.b_NeedReLoad = true;
                    MainView.m_DBTool.InsertTopicDataEx(m_AllTopicData,m_TopicImageList);
                    MainView.m_DBTool.SendSign(MainView.m_ChildrenID,1);

                    MainView.m_DBTool.InsertUploadTopicData(m_AllTopicData,m_TopicImageList);
                    MainView.m_DBTool.SendSign(MainView.m_ChildrenID,0);

                    if(MainView.m_DBTool.FindSubjectAllToday()>10){
                        AppUtils.showToast(AddTopicActivity.this, "您今天已经上传超过10到错题,我们推荐您控制每天上传的错题量,已达到最好的复习效果");
                    }

                    finish();
                }else{
                    AppUtils.showToast(AddTopicActivity.this,"题干必须有题干图片");
                }
            }
        }else if(v == m_FirstAddSubjectButton){
            Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
            intent.putExtra("edit","-1");
            intent.putExtra("fit",1);
            intent.putExtra("subject",1);
            startActivityForResult(intent, SUBJECTREQUSET);
        }else if(v == m_FirstAddSubjectByHandButton){
            b_AddText = true;
            m_AddErrorButtonEx.setVisibility(View.VISIBLE);
            m_AddAnswerTextButton.setVisibility(View.GONE);
            m_DoneLine2.setVisibility(View.GONE);
            addtopicdatatext();
        }else if(v == m_AddSubjectButton){
            Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
            intent.putExtra("edit","-1");
            intent.putExtra("fit",1);
            intent.putExtra("subject",1);
            startActivityForResult(intent, SUBJECTREQUSET);
        }else if(v == m_AddErrorButton){
            Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
            intent.putExtra("edit","-1");
            intent.putExtra("fit",0);
            intent.putExtra("subject",2);
            startActivityForResult(intent, ERRORREQUSET);
        }else if(v == m_AddErrorButtonEx){
            Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
            intent.putExtra("edit","-1");
            intent.putExtra("fit",0);
            intent.putExtra("subject",2);
            startActivityForResult(intent, ERRORREQUSET);
        }else if(v == m_AddAnswerButton){
            Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
            intent.putExtra("edit","-1");
            intent.putExtra("fit",0);
            intent.putExtra("subject",3);
            startActivityForResult(intent, RIGHTREQUSET);
        }else if(v == m_AddAnswerTextButton){
            final EditText inputServer = new EditText(AddTopicActivity.this);
            inputServer.setFocusable(true);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(AddTopicActivity.this);
            builder1.setTitle("手动添加正解").setView(inputServer).setNegativeButton(
                    "取消", null);
            builder1.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String data = inputServer.getText().toString();
                            if(!AppUtils.beValSchool(data))
                            {
                                AppUtils.showToast(AddTopicActivity.this, "内容不能为空");
                            }else{
                                // The row is added before the record is appended, because the
                                // insert position is the current count of all three lists.
                                addtopicdata(3,inputServer.getText().toString());
                                String m_uuid = UUID.randomUUID().toString();
                                m_uuid=m_uuid.replaceAll("-","");

                                Images m_TmpImage = new Images();
                                // Each typed right answer gets its own answer id, with its text in
                                // serverid and an empty imagepath.
                                m_TmpImage.answerid =  UUID.randomUUID().toString();
                                m_TmpImage.createdat = "";
                                m_TmpImage.heigth = "";
                                m_TmpImage.sid = m_uuid;
                                m_TmpImage.imagepath = "";
                                m_TmpImage.type = "2";
                                m_TmpImage.updatedat = "";
                                m_TmpImage.width = "";
                                m_TmpImage.md5 = "";
                                m_TmpImage.serverid = data;
                                m_TmpImage.imagedata=null;
                                m_TopicRightImageList.add(m_TmpImage);
                            }
                        }
                    });
            // Typed wrong answers have no button of their own here; wrong answers are added as
            // photos.
            builder1.show();
        }else if(v==m_HeadTopicButton){
            HeadClick(0);
        }else if(v==m_HeadTypeButton){
            HeadClick(1);
        }else if(v==m_BackButton){
            AlertDialog.Builder builder1 = new AlertDialog.Builder(AddTopicActivity.this);
            builder1.setTitle("是否放弃修改").setNegativeButton(
                    "取消", null);
            builder1.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder1.show();
        }else{
            // Maps the tapped row to a record by position. With two stems, one wrong and three
            // rights, positions 0 and 1 are stems and 2 is wrong answer 0. Position 4 is right
            // answer 4 minus 2 minus 1, which is 1. A row not in m_ViewList, such as an edit row
            // from hand-entry mode, matches nothing.
            for(int i=0;i<m_ViewList.size();i++){
                View m_View = m_ViewList.get(i);
                if(m_View==v){
                    m_LastView = m_View;
                    if(i<m_TopicImageList.size()){
                        // pos indexes the record list and allpos indexes m_ViewList. Both are
                        // captured now because the dialog runs later.
                        final int pos = i;
                        final int allpos = i;
                        m_LastImagesData = m_TopicImageList.get(i);

                        // A record without bytes is text, so editing opens a text dialog; a photo
                        // record relaunches PhotoActivity instead.
                        if(m_LastImagesData.imagedata==null)
                        {
                            final String[] arrayFruit = new String[] { "编辑", "删除" };
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit,new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,int which) {
                                    if(which==0){
                                        final EditText inputServer = new EditText(AddTopicActivity.this);
                                        inputServer.setFocusable(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
                                        builder.setTitle("手动添加题干").setView(inputServer).setNegativeButton(
                                                "取消", null);
                                        builder.setPositiveButton("确认",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int which) {

                                                        String data = inputServer.getText().toString();
                                                        if(!AppUtils.beValSchool(data))
                                                        {
                                                            AppUtils.showToast(AddTopicActivity.this, "内容不能为空");
                                                        }else{
                                                            // Updates the record in place and the row's text;
                                                            // the record stays at the same position in both
                                                            // lists.
                                                            m_LastImagesData.serverid = data;
                                                            TextView m_Tmp =(TextView) m_LastView.findViewById(R.id.topictext);
                                                            m_Tmp.setText(data);
                                                        }
                                                    }
                                                });
                                        builder.show();
                                    }else{
                                        // Delete removes the same position from m_ViewList, the
                                        // layout and the stem list, keeping their order aligned.
                                        // It also clears m_TopicView, so a later typed stem adds a
                                        // new row.
                                        m_ViewList.remove(allpos);
                                        m_TopicView = null;
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }else{
                            final String[] arrayFruit = new String[] { "编辑", "删除" };
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit,new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,int which) {
                                    if(which==0){
                                        // For a new entry, the bytes are passed to
                                        // writeImageToDisk with sid before PhotoActivity receives
                                        // imagepath. Records created in onActivityResult set
                                        // imagepath to that same uuid. Edit-mode photos were read
                                        // from the images folder at start.
                                        if(b_Edit==0){
                                            UpdateService.writeImageToDisk(m_LastImagesData.imagedata,m_LastImagesData.sid);
                                        }
                                        Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
                                        intent.putExtra("edit","1");
                                        intent.putExtra("fit",1);
                                        intent.putExtra("data",m_LastImagesData.imagepath);
                                        intent.putExtra("subject",1);
                                        startActivityForResult(intent, SUBJECTREQUSETEDIT);
                                    }else{
                                        m_ViewList.remove(allpos);
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }
                    }else if(i<m_TopicImageList.size()+m_TopicErrorImageList.size()){
                        // Wrong-answer rows sit after all stem rows, so the record index is the
                        // row index minus the stem count.
                        m_LastImagesData = m_TopicErrorImageList.get(i-m_TopicImageList.size());
                        final int pos = i-m_TopicImageList.size();
                        final int allpos = i;
                        if(m_LastImagesData.imagedata==null){
                            final String[] arrayFruit = new String[] { "编辑", "删除" };
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit,new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,int which) {
                                    if(which==0){
                                        final EditText inputServer = new EditText(AddTopicActivity.this);
                                        inputServer.setFocusable(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
                                        builder.setTitle("手动添加错解").setView(inputServer).setNegativeButton(
                                                "取消", null);
                                        builder.setPositiveButton("确认",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int which) {

                                                        String data = inputServer.getText().toString();
                                                        if(!AppUtils.beValSchool(data))
                                                        {
                                                            AppUtils.showToast(AddTopicActivity.this, "内容不能为空");
                                                        }else{
                                                            m_LastImagesData.serverid = data;
                                                            TextView m_Tmp =(TextView) m_LastView.findViewById(R.id.topictext);
                                                            m_Tmp.setText(data);
                                                        }
                                                    }
                                                });
                                        builder.show();
                                    }else{
                                        m_ViewList.remove(allpos);
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicErrorImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }else{
                            // Photo edit for a wrong answer: the same disk write and relaunch as
                            // the stem case, with fit 0 and subject 2.
                            final String[] arrayFruit = new String[] { "编辑", "删除" };
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit,new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,int which) {
                                    if(which==0){
                                        if(b_Edit==0){
                                            UpdateService.writeImageToDisk(m_LastImagesData.imagedata,m_LastImagesData.sid);
                                        }
                                        Intent intent = new Intent(AddTopicActivity.this,PhotoActivity.class);
                                        intent.putExtra("edit","1");
                                        intent.putExtra("fit",0);
                                        intent.putExtra("data",m_LastImagesData.imagepath);
                                        intent.putExtra("subject",2);
                                        startActivityForResult(intent, ERRORREQUSETEDIT);
                                    }else{
                                        m_ViewList.remove(allpos);
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicErrorImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }
                    }else if(i<m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size()){
                        // Right-answer rows follow the stems and wrong answers, so both counts are
                        // subtracted.
                        m_LastImagesData = m_TopicRightImageList.get(i-m_TopicImageList.size()-m_TopicErrorImageList.size());
                        final int pos = i-m_TopicImageList.size()-m_TopicErrorImageList.size();
                        final int allpos = i;
                        if(m_LastImagesData.imagedata==null) {
                            final String[] arrayFruit = new String[]{"编辑", "删除"};
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        final EditText inputServer = new EditText(AddTopicActivity.this);
                                        inputServer.setFocusable(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
                                        builder.setTitle("手动添加正解").setView(inputServer).setNegativeButton(
                                                "取消", null);
                                        builder.setPositiveButton("确认",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        String data = inputServer.getText().toString();
                                                        if (!AppUtils.beValSchool(data)) {
                                                            AppUtils.showToast(AddTopicActivity.this, "内容不能为空");
                                                        } else {
                                                            m_LastImagesData.serverid = data;
                                                            TextView m_Tmp = (TextView) m_LastView.findViewById(R.id.topictext);
                                                            m_Tmp.setText(data);
                                                        }
                                                    }
                                                });
                                        builder.show();
                                    } else {
                                        m_ViewList.remove(allpos);
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicRightImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }else{
                            // Photo edit for a right answer, with subject 3.
                            final String[] arrayFruit = new String[]{"编辑", "删除"};
                            new AlertDialog.Builder(this).setTitle("修改").setItems(arrayFruit, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        if(b_Edit==0){
                                            UpdateService.writeImageToDisk(m_LastImagesData.imagedata,m_LastImagesData.sid);
                                        }
                                        Intent intent = new Intent(AddTopicActivity.this, PhotoActivity.class);
                                        intent.putExtra("edit", "1");
                                        intent.putExtra("fit", 0);
                                        intent.putExtra("data", m_LastImagesData.imagepath);
                                        intent.putExtra("subject", 3);
                                        startActivityForResult(intent, RIGHTREQUSETEDIT);
                                    } else {
                                        m_ViewList.remove(allpos);
                                        m_DataLine.removeView(m_LastView);
                                        m_TopicRightImageList.remove(pos);
                                    }

                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }

                            }).create().show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every answer row and image row of the stored subject, whether or not the piece is
     * still on screen. The save inserts the current pieces afterwards.
     */
    private void deleteOldAnswers(){
        ArrayList<TopicData> m_OldList = new ArrayList<TopicData>(m_AllTopicDataEdit.m_ErrorList);
        m_OldList.addAll(m_AllTopicDataEdit.m_RightList);
        for(int i=0;i<m_OldList.size();i++){
            TopicData m_TopicData = m_OldList.get(i);
            MainView.m_DBTool.m_AnswerHelper.delete(m_TopicData.m_Answerid);
            for(int z=0;z<m_TopicData.m_ImageList.size();z++){
                MainView.m_DBTool.m_ImageHelper.delete(m_TopicData.m_ImageList.get(z).sid);
            }
        }
    }

    /**
     * Shows page headpos, using the push_right animations when moving to a lower index and
     * push_left when moving to a higher one. Tapping the current page's header leaves the
     * animations as they were and only resets the child.
     */
    private void HeadClick(int headpos){
        if(i_NowPos>headpos)
        {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        }else if(i_NowPos<headpos){
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        }
        viewFlipper.setDisplayedChild(headpos);
        i_NowPos = headpos;
    }

    /**
     * Advances without a bounds check. onFling checks for the last page first, and the next button
     * sits on page 0.
     */
    private void DoNext(){
            i_NowPos++;
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            viewFlipper.showNext();
    }
    /**
     * Goes back without a bounds check; onFling calls it only when i_NowPos is not 0.
     */
    private void DoLast(){
        i_NowPos--;
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        viewFlipper.showPrevious();
    }

    /**
     * Each branch acts only on RESULT_OK, reads the captured photo from tmp.jpg in the images
     * folder, and uses the width and height extras, which default to 0. Add codes create a record;
     * edit codes change m_LastImagesData and m_LastView.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SUBJECTREQUSET && resultCode == RESULT_OK)
        {
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);
            System.out.println("大小为"+f_Width+"--"+f_Height);
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null)
            {
                // Row first, then record, because the insert position is the stem count before the
                // append.
                addtopicdata(1,m_Data);
                String m_uuid = UUID.randomUUID().toString();
                m_uuid=m_uuid.replaceAll("-","");

                Images m_TmpImage = new Images();
                // Stem photos share the subject's stem answer id, while each wrong or right photo
                // gets its own. imagepath and sid are the same hyphen-free uuid.
                m_TmpImage.answerid = m_AnswerID;
                m_TmpImage.createdat = AppUtils.getCurrentTime();
                m_TmpImage.heigth = String.valueOf(f_Height);
                m_TmpImage.sid = m_uuid;
                m_TmpImage.imagepath = m_uuid;
                m_TmpImage.type = "1";
                m_TmpImage.updatedat = m_TmpImage.createdat;
                m_TmpImage.width = String.valueOf(f_Width);
                m_TmpImage.md5 = "";
                m_TmpImage.serverid = "";
                m_TmpImage.imagedata=m_Data;
                m_TopicImageList.add(m_TmpImage);

                // A second file, tmp2.jpg, becomes a wrong-answer photo when present, with the
                // same size and time as the stem. If it is absent, this step is skipped.
                byte[] m_Data2 = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp2.jpg");
                if(m_Data2!=null) {
                    addtopicdata(2, m_Data2);

                    Images m_TmpImage2 = new Images();
                    String m_uuid2 = UUID.randomUUID().toString();
                    m_uuid2 = m_uuid2.replaceAll("-", "");
                    m_TmpImage2.answerid =  UUID.randomUUID().toString();
                    m_TmpImage2.createdat = m_TmpImage.createdat;
                    m_TmpImage2.heigth = String.valueOf(f_Height);
                    m_TmpImage2.sid = m_uuid2;
                    m_TmpImage2.imagepath = m_uuid2;
                    m_TmpImage2.type = "3";
                    m_TmpImage2.updatedat = m_TmpImage.createdat;
                    m_TmpImage2.width = String.valueOf(f_Width);
                    m_TmpImage2.md5 = "";
                    m_TmpImage2.serverid = "";
                    m_TmpImage2.imagedata=m_Data2;
                    m_TopicErrorImageList.add(m_TmpImage2);
                }
            }
        }else if (requestCode == ERRORREQUSET && resultCode == RESULT_OK) {
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);

            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null)
            {
                // Row before record, as in the stem branch.
                addtopicdata(2,m_Data);
                String m_uuid = UUID.randomUUID().toString();
                m_uuid=m_uuid.replaceAll("-","");

                Images m_TmpImage = new Images();
                // Each wrong-answer photo is its own answer, with a fresh id and type 3.
                m_TmpImage.answerid = UUID.randomUUID().toString();
                m_TmpImage.createdat = AppUtils.getCurrentTime();
                m_TmpImage.heigth = String.valueOf(f_Height);
                m_TmpImage.sid = m_uuid;
                m_TmpImage.imagepath = m_uuid;
                m_TmpImage.type = "3";
                m_TmpImage.updatedat = m_TmpImage.createdat;
                m_TmpImage.width = String.valueOf(f_Width);
                m_TmpImage.md5 = "";
                m_TmpImage.serverid = "";
                m_TmpImage.imagedata=m_Data;
                m_TopicErrorImageList.add(m_TmpImage);
            }
        }else if (requestCode == RIGHTREQUSET && resultCode == RESULT_OK) {
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null)
            {
                addtopicdata(3,m_Data);
                String m_uuid = UUID.randomUUID().toString();
                m_uuid=m_uuid.replaceAll("-","");

                Images m_TmpImage = new Images();
                // Right-answer photos likewise get a fresh answer id, with type 2.
                m_TmpImage.answerid = UUID.randomUUID().toString();
                m_TmpImage.createdat = AppUtils.getCurrentTime();
                m_TmpImage.heigth = String.valueOf(f_Height);
                m_TmpImage.sid = m_uuid;
                m_TmpImage.imagepath = m_uuid;
                m_TmpImage.type = "2";
                m_TmpImage.updatedat = m_TmpImage.createdat;
                m_TmpImage.width = String.valueOf(f_Width);
                m_TmpImage.md5 = "";
                m_TmpImage.serverid = "";
                m_TmpImage.imagedata=m_Data;
                m_TopicRightImageList.add(m_TmpImage);
            }
        }else if (requestCode == SUBJECTREQUSETEDIT && resultCode == RESULT_OK) {
            // Replaces the tapped stem photo: the thumbnail, size and bytes change on the same
            // record.
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);
            System.out.println("大小为"+f_Width+"--"+f_Height);
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null) {
                ImageView m_ImageView =(ImageView) m_LastView.findViewById(R.id.topicimg);
                BitmapFactory.Options options  = new  BitmapFactory.Options();
                // Sample size 4 decodes a quarter of the width and height, so a 2000 by 1600 photo
                // shows as 500 by 400, one sixteenth of the pixels. The full bytes stay in the
                // record.
                options.inSampleSize  =   4 ;
                m_ImageView.setImageBitmap(BitmapFactory.decodeByteArray(m_Data,0,m_Data.length,options));
                m_LastImagesData.width = String.valueOf(f_Width);
                m_LastImagesData.heigth = String.valueOf(f_Height);
                m_LastImagesData.imagedata=m_Data;
                // The new bytes replace the old ones in the record and are passed to
                // writeImageToDisk with sid. The record keeps its position, so m_ViewList needs no
                // change.
                UpdateService.writeImageToDisk(m_LastImagesData.imagedata, m_LastImagesData.sid);
            }
        }else if (requestCode == ERRORREQUSETEDIT && resultCode == RESULT_OK) {
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);

            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null)
            {
                ImageView m_ImageView =(ImageView) m_LastView.findViewById(R.id.topicimg);
                BitmapFactory.Options options  = new  BitmapFactory.Options();
                options.inSampleSize  =   4 ;
                m_ImageView.setImageBitmap(BitmapFactory.decodeByteArray(m_Data,0,m_Data.length,options));
                m_LastImagesData.width = String.valueOf(f_Width);
                m_LastImagesData.heigth = String.valueOf(f_Height);
                m_LastImagesData.imagedata=m_Data;
                UpdateService.writeImageToDisk(m_LastImagesData.imagedata, m_LastImagesData.sid);
            }
        }else if (requestCode == RIGHTREQUSETEDIT && resultCode == RESULT_OK) {
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height",0);
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data!=null)
            {
                ImageView m_ImageView =(ImageView) m_LastView.findViewById(R.id.topicimg);
                BitmapFactory.Options options  = new  BitmapFactory.Options();
                options.inSampleSize  =   4 ;
                m_ImageView.setImageBitmap(BitmapFactory.decodeByteArray(m_Data,0,m_Data.length,options));
                m_LastImagesData.width = String.valueOf(f_Width);
                m_LastImagesData.heigth = String.valueOf(f_Height);
                m_LastImagesData.imagedata=m_Data;
                UpdateService.writeImageToDisk(m_LastImagesData.imagedata, m_LastImagesData.sid);
            }
        }
    }

    /**
     * Inserts a photo row at the end of its group in m_DataLine and at the matching place in
     * m_ViewList. The caller appends the record afterwards, so the current list sizes give the
     * position. The row uses this activity as its click listener, which sends taps to the row
     * branch of onClick.
     */
    public void addtopicdata(int type,byte[] data){
        try{
            LayoutInflater m_Inflater = LayoutInflater.from(getApplicationContext());
            View m_View = m_Inflater.inflate(R.layout.onetopiclayout,null);

            m_View.setClickable(true);
            m_View.setOnClickListener(this);

            m_FirstShowLine.setVisibility(View.GONE);
            m_DataScrollView.setVisibility(View.VISIBLE);
            TextView m_TextView =(TextView) m_View.findViewById(R.id.typename);
            ImageView m_ImageView = (ImageView)m_View.findViewById(R.id.topicimg);

            if(type==1){
                m_TextView.setText("题干:");
                m_TextView.setTextColor(Color.parseColor("#727771"));

                // In hand-entry mode three edit rows sit at the front, so offsets shift the index.
                // If m_DataLine holds only those rows, a stem photo goes to index 3, after all
                // three. A wrong photo goes to index 2, between the wrong and right edit rows.
                // m_ViewList holds no edit rows, so its index has no offset.
                if(!b_AddText){
                    m_DataLine.addView(m_View,m_TopicImageList.size());
                }else{
                    m_DataLine.addView(m_View,m_TopicImageList.size()+3);
                }
                m_ViewList.add(m_TopicImageList.size(),m_View);

            }else if(type==2){
                m_TextView.setText("错解:");
                m_TextView.setTextColor(Color.parseColor("#fc6164"));

                if(!b_AddText){
                    m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size());
                }else{
                    m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size()+2);
                }
                m_ViewList.add(m_TopicImageList.size()+m_TopicErrorImageList.size(),m_View);

            }else if(type==3){
                m_TextView.setText("正解:");
                m_TextView.setTextColor(Color.parseColor("#22a62e"));

                if(!b_AddText){
                    m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size());
                }else{
                    m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size()+3);
                }
                m_ViewList.add(m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size(),m_View);
            }

            // Decoding happens after the row is inserted. An exception or OutOfMemoryError from
            // here is caught, and the row already inserted stays in place.
            BitmapFactory.Options options  = new  BitmapFactory.Options();
            options.inSampleSize  =   4 ;
            //加载一个缩略图，压缩
            m_ImageView.setImageBitmap( BitmapFactory.decodeByteArray(data,0,data.length,options));
        }catch(Exception e){
            AppUtils.logException(e);
            e.printStackTrace();
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * Text version of addtopicdata: it hides the image, shows the text, and inserts at the end of
     * the group.
     */
    public void addtopicdata(int type,String data){
        LayoutInflater m_Inflater = LayoutInflater.from(getApplicationContext());
        View m_View = m_Inflater.inflate(R.layout.onetopiclayout,null);

        m_View.setClickable(true);
        m_View.setOnClickListener(this);

        m_FirstShowLine.setVisibility(View.GONE);
        m_DataScrollView.setVisibility(View.VISIBLE);
        TextView m_TextView =(TextView) m_View.findViewById(R.id.typename);
        ImageView m_ImageView = (ImageView)m_View.findViewById(R.id.topicimg);
        // Text rows carry no picture.
        m_ImageView.setVisibility(View.GONE);

        TextView m_TextContent =(TextView) m_View.findViewById(R.id.topictext);
        m_TextContent.setText(data);
        m_TextContent.setVisibility(View.VISIBLE);

        if(type==1){
            m_TextView.setText("题干:");
            m_TextView.setTextColor(Color.parseColor("#727771"));

            // Only the first stem text gets a row; later ones rewrite that row's text.
            if(m_TopicView==null)
            {
                m_DataLine.addView(m_View,m_TopicImageList.size());
                m_ViewList.add(m_TopicImageList.size(),m_View);
                m_TopicView=m_View;
            }else{
                TextView m_Tmp =(TextView) m_TopicView.findViewById(R.id.topictext);
                m_Tmp.setText(data);
            }

        }else if(type==2){
            m_TextView.setText("错解:");
            m_TextView.setTextColor(Color.parseColor("#fc6164"));

            // Wrong and right text rows take no hand-entry offset.
            m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size());
            m_ViewList.add(m_TopicImageList.size()+m_TopicErrorImageList.size(),m_View);
        }else if(type==3){
            m_TextView.setText("正解:");
            m_TextView.setTextColor(Color.parseColor("#22a62e"));

            m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size());
            m_ViewList.add(m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size(),m_View);

        }
    }

    /**
     * Inserts three edit rows for typed right, wrong and stem text, each before the previous one,
     * so they read stem, wrong, right from the top. Their EditTexts go to the fields the save path
     * reads. The rows are never added to m_ViewList, so tapping them selects no record.
     */
    public void addtopicdatatext(){
        LayoutInflater m_Inflater = LayoutInflater.from(getApplicationContext());

        View m_View = m_Inflater.inflate(R.layout.onetopiclayout,null);

        m_View.setClickable(true);
        m_View.setOnClickListener(this);

        m_FirstShowLine.setVisibility(View.GONE);
        m_DataScrollView.setVisibility(View.VISIBLE);
        TextView m_TextView =(TextView) m_View.findViewById(R.id.typename);
        ImageView m_ImageView = (ImageView)m_View.findViewById(R.id.topicimg);
        m_ImageView.setVisibility(View.GONE);

        TextView m_TextContent =(TextView) m_View.findViewById(R.id.topictext);
        m_TextContent.setVisibility(View.GONE);

        EditText m_EditText =(EditText) m_View.findViewById(R.id.topictextedit);
        m_EditText.setVisibility(View.VISIBLE);
        m_EditText.setHint("请输入正解");
        // Typed right answer, read at save.
        m_AnswerEditText=m_EditText;

        m_TextView.setText("正解:");
        m_TextView.setTextColor(Color.parseColor("#22a62e"));

        m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size()+m_TopicRightImageList.size());

        m_View = m_Inflater.inflate(R.layout.onetopiclayout,null);

        m_View.setClickable(true);
        m_View.setOnClickListener(this);

        m_FirstShowLine.setVisibility(View.GONE);
        m_DataScrollView.setVisibility(View.VISIBLE);
        m_TextView =(TextView) m_View.findViewById(R.id.typename);
        m_ImageView = (ImageView)m_View.findViewById(R.id.topicimg);
        m_ImageView.setVisibility(View.GONE);

        m_TextContent =(TextView) m_View.findViewById(R.id.topictext);
        m_TextContent.setVisibility(View.GONE);

        m_EditText =(EditText) m_View.findViewById(R.id.topictextedit);
        m_EditText.setVisibility(View.VISIBLE);
        m_EditText.setHint("请输入错解");
        m_ErrorEditText=m_EditText;

        m_TextView.setText("错解:");
        m_TextView.setTextColor(Color.parseColor("#fc6164"));

        m_DataLine.addView(m_View,m_TopicImageList.size()+m_TopicErrorImageList.size());


        m_View = m_Inflater.inflate(R.layout.onetopiclayout,null);

        m_View.setClickable(true);
        m_View.setOnClickListener(this);

        m_FirstShowLine.setVisibility(View.GONE);
        m_DataScrollView.setVisibility(View.VISIBLE);
        m_TextView =(TextView) m_View.findViewById(R.id.typename);
        m_ImageView = (ImageView)m_View.findViewById(R.id.topicimg);
        m_ImageView.setVisibility(View.GONE);

        m_TextContent =(TextView) m_View.findViewById(R.id.topictext);
        m_TextContent.setVisibility(View.GONE);

        m_EditText =(EditText) m_View.findViewById(R.id.topictextedit);
        m_EditText.setVisibility(View.VISIBLE);
        m_EditText.setHint("请输入题干文字");
        m_TopicEditText=m_EditText;

        m_TextView.setText("题干:");
        m_TextView.setTextColor(Color.parseColor("#727771"));

        m_DataLine.addView(m_View,m_TopicImageList.size());
        // Marks the stem edit row as the stem text row.
        m_TopicView=m_View;
    }

    /**
     * Routes taps on the five grids. In grids with an add entry, the last position opens the add
     * dialog. Source and topic type clear other selections first, so each holds one choice.
     * Keywords and knowledge call setSeclection without clearing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if(parent == m_KeywordGridView){
            KeywordAdapter m_TmpAdapter = (KeywordAdapter)parent.getAdapter();
            // i_Count includes the add entry, so the last position is that entry.
            if(position!=m_TmpAdapter.i_Count-1){
                m_TmpAdapter.setSeclection(position);
                m_TmpAdapter.notifyDataSetChanged();
            }else{
                AddKeyword();
            }
        }else if(parent == m_SourceGridView){
            KeywordAdapter m_TmpAdapter = (KeywordAdapter)parent.getAdapter();
            if(position!=m_TmpAdapter.i_Count-1){
                m_TmpAdapter.setUnSeclect();
                m_TmpAdapter.setSeclection(position);
                m_TmpAdapter.notifyDataSetChanged();
            }else{
                AddSource();
            }
        }else if(parent == m_KnowledgeGridView){
            KeywordAdapter m_TmpAdapter = (KeywordAdapter)parent.getAdapter();
            if(position!=m_TmpAdapter.i_Count-1){
                m_TmpAdapter.setSeclection(position);
                m_TmpAdapter.notifyDataSetChanged();
            }else{
                AddKnowledge();
            }
        }else if(parent == m_TopicTypeGridView){
            KeywordAdapter m_TmpAdapter = (KeywordAdapter)parent.getAdapter();
            // Topic type is single-choice: clear, then select.
            m_TmpAdapter.setUnSeclect();
            m_TmpAdapter.setSeclection(position);
            m_TmpAdapter.notifyDataSetChanged();
        }else if(parent == m_ClassGridView){
            ClassAdapter m_TmpAdapter = (ClassAdapter)parent.getAdapter();
            m_TmpAdapter.setSeclection(position);
            m_TmpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When b_NeedReload is set, rebuilds the class grid with an extra entry at the end, with an
     * empty name and image nadd5. It selects the entry just before the extra one: three classes
     * plus the extra make four items, so index 2, the last real class, is selected. The item click
     * listener set in InitClass stays on the grid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(b_NeedReload){
            b_NeedReload = false;
            ArrayList<ClassType> m_TmpList = (ArrayList<ClassType>) MainView.m_ClassList.clone();
            int i_Select = 0;
            ClassType m_ClassType = new ClassType();
            m_ClassType.m_Name = "";
            m_ClassType.m_ImageName  = "nadd5";
            m_TmpList.add(m_ClassType);
            if(m_TmpList.size()>=2){
                i_Select = m_TmpList.size()-2;
            }

            ClassAdapter m_ClassAdapter = new ClassAdapter(AddTopicActivity.this,m_TmpList,i_Select);
            m_ClassGridView.setAdapter(m_ClassAdapter);

            LinearLayout.LayoutParams m_KeywordParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(170, this.getResources().getDisplayMetrics().density) * m_TmpList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
            m_ClassGridView.setLayoutParams(m_KeywordParams);
            m_ClassGridView.setColumnWidth(AppUtils.dpToPx(170, this.getResources().getDisplayMetrics().density));
            m_ClassGridView.setStretchMode(GridView.NO_STRETCH);
            m_ClassGridView.setNumColumns(m_TmpList.size());
        }
    }

    /**
     * Handles the reply to an add-keyword post, on the looper of the thread that constructed the
     * activity. Only what 200 is handled. The progress dialog closes, and an error field of true,
     * a missing field, unparsable JSON or a null body all end in a failure toast.
     */
    protected Handler m_KeywordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                //取得返回的字符串
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject jsonObjs = new JSONObject(m_ResultString);
                        // getString throws when the field is missing, which lands in the catch.
                        String b_Error = jsonObjs.getString("error");
                        if(b_Error.equals("true")){
                            AppUtils.showToast(AddTopicActivity.this, "添加失败");
                        }else{
                            LabelData m_LabelData = new LabelData();
                            m_LabelData.m_Name = m_TmpName;
                            m_LabelData.m_Id = m_TmpID;
                            // The new label is appended to the shared list and inserted, selected,
                            // into the grid just before the add entry, so adapter and shared-list
                            // indexes keep matching. Both inserts use the size before it grows.
                            // With three labels plus the add entry, size is 4, so the label lands
                            // at index 3, the add entry moves to 4 and i_Count becomes 5.
                            MainView.m_LabelList.add(m_LabelData);

                            KeywordAdapter m_Adapter = (KeywordAdapter)m_KeywordGridView.getAdapter();
                            m_Adapter.m_BeSelect.add(m_Adapter.m_AllLabel.size()-1,true);
                            m_Adapter.m_AllLabel.add(m_Adapter.m_AllLabel.size()-1,m_LabelData);
                            m_Adapter.i_Count = m_Adapter.m_AllLabel.size();
                            // Width and column count are recomputed for the extra item.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140,AddTopicActivity.this.getResources().getDisplayMetrics().density) * m_Adapter.m_AllLabel.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            m_KeywordGridView.setLayoutParams(params);
                            m_KeywordGridView.setNumColumns(m_Adapter.m_AllLabel.size());

                            m_Adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        e.printStackTrace();
                        AppUtils.showToast(AddTopicActivity.this, "添加失败");
                    }
                }else{
                    AppUtils.showToast(AddTopicActivity.this, "添加失败");
                }

            }
        }
    };

    /**
     * Same reply handling for a knowledge point, updating MainView.m_KnowledgeList and the
     * knowledge grid.
     */
    protected Handler m_KnowledgeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                //取得返回的字符串
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject jsonObjs = new JSONObject(m_ResultString);
                        String b_Error = jsonObjs.getString("error");
                        if(b_Error.equals("true")){
                            AppUtils.showToast(AddTopicActivity.this, "添加失败");
                        }else{
                            LabelData m_LabelData = new LabelData();
                            m_LabelData.m_Name = m_TmpName;
                            m_LabelData.m_Id = m_TmpID;
                            MainView.m_KnowledgeList.add(m_LabelData);

                            KeywordAdapter m_Adapter = (KeywordAdapter)m_KnowledgeGridView.getAdapter();
                            m_Adapter.m_BeSelect.add(m_Adapter.m_AllLabel.size()-1,true);
                            m_Adapter.m_AllLabel.add(m_Adapter.m_AllLabel.size()-1,m_LabelData);
                            m_Adapter.i_Count = m_Adapter.m_AllLabel.size();
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140,AddTopicActivity.this.getResources().getDisplayMetrics().density) * m_Adapter.m_AllLabel.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            m_KnowledgeGridView.setLayoutParams(params);
                            m_KnowledgeGridView.setNumColumns(m_Adapter.m_AllLabel.size());
                            m_Adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        e.printStackTrace();
                        AppUtils.showToast(AddTopicActivity.this, "添加失败");
                    }
                }else{
                    AppUtils.showToast(AddTopicActivity.this, "添加失败");
                }
            }
        }
    };

    /**
     * Same reply handling for a source. The new source is marked selected without clearing the
     * previous choice, and the save path keeps only the first selected source.
     */
    protected Handler m_SourceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                //取得返回的字符串
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject jsonObjs = new JSONObject(m_ResultString);
                        String b_Error = jsonObjs.getString("error");
                        if(b_Error.equals("true")){
                            AppUtils.showToast(AddTopicActivity.this, "添加失败");
                        }else{
                            LabelData m_LabelData = new LabelData();
                            m_LabelData.m_Name = m_TmpName;
                            m_LabelData.m_Id = m_TmpID;
                            MainView.m_SourceList.add(m_LabelData);

                            KeywordAdapter m_Adapter = (KeywordAdapter)m_SourceGridView.getAdapter();
                            m_Adapter.m_BeSelect.add(m_Adapter.m_AllLabel.size()-1,true);
                            m_Adapter.m_AllLabel.add(m_Adapter.m_AllLabel.size()-1,m_LabelData);
                            m_Adapter.i_Count = m_Adapter.m_AllLabel.size();
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(140,AddTopicActivity.this.getResources().getDisplayMetrics().density) * m_Adapter.m_AllLabel.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
                            m_SourceGridView.setLayoutParams(params);
                            m_SourceGridView.setNumColumns(m_Adapter.m_AllLabel.size());
                            m_Adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        e.printStackTrace();
                        AppUtils.showToast(AddTopicActivity.this, "添加失败");
                    }
                }else{
                    AppUtils.showToast(AddTopicActivity.this, "添加失败");
                }
            }
        }
    };

    /**
     * Asks for a source name and posts it with a new id, the child id and the user id. Names that
     * are empty or longer than six characters are refused with a toast. Length counts UTF-16
     * units, so six Chinese characters pass and seven do not.
     */
    private void AddSource(){
        final EditText inputServer = new EditText(AddTopicActivity.this);
        inputServer.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
        builder.setTitle("添加错题来源").setView(inputServer).setNegativeButton(
                "取消", null);
        builder.setPositiveButton("确认",
                new

                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String inputName = inputServer.getText().toString();
                                if (inputName.equals("") || inputName.length() > 6) {
                                    AppUtils.showToast(AddTopicActivity.this, "错题来源不能为空或者超过6个字符");
                                } else {
                                    progressUtil.show("载入中");
                                    JSONObject m_RootObj = new JSONObject();
                                    JSONObject m_JsonObj = new JSONObject();
                                    try {
                                        // Id and name are stored before posting so m_SourceHandler
                                        // can build the LabelData from the reply.
                                        m_TmpID = UUID.randomUUID().toString();
                                        m_TmpName = inputName;

                                        m_JsonObj.put("name", inputName);
                                        m_JsonObj.put("childrenid", MainView.m_ChildrenID);
                                        m_JsonObj.put("id", m_TmpID);

                                        // Request body: a jsondata object with name, childrenid
                                        // and id, plus userid at the top level. A JSONException is
                                        // only logged, and the post still goes out.
                                        m_RootObj.put("jsondata", m_JsonObj);
                                        m_RootObj.put("userid", MainView.m_SelfID);
                                    } catch (JSONException e) {
                                        AppUtils.logException(e);
                                        e.printStackTrace();
                                    }

                                    // The reply arrives in m_SourceHandler; the progress dialog
                                    // stays up until then.
                                    AppUtils.postJson("/interface/insertsource", m_RootObj.toString(), m_SourceHandler);

                                }
                            }
                        });
        builder.show();
    }

    /**
     * Same dialog and request shape for knowledge points, posted to the insert-knowledge endpoint
     * and answered by m_KnowledgeHandler.
     */
    private void AddKnowledge(){
        final EditText inputServer = new EditText(AddTopicActivity.this);
        inputServer.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
        builder.setTitle("添加知识点").setView(inputServer).setNegativeButton(
                "取消", null);
        builder.setPositiveButton("确认",
                new

                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String inputName = inputServer.getText().toString();
                                if (inputName.equals("") || inputName.length() > 6) {
                                    AppUtils.showToast(AddTopicActivity.this, "知识点不能为空或者超过6个字符");
                                } else {
                                    progressUtil.show("载入中");
                                    JSONObject m_RootObj = new JSONObject();
                                    JSONObject m_JsonObj = new JSONObject();
                                    try {
                                        m_TmpID = UUID.randomUUID().toString();
                                        m_TmpName = inputName;

                                        m_JsonObj.put("name", inputName);
                                        m_JsonObj.put("childrenid", MainView.m_ChildrenID);
                                        m_JsonObj.put("id", m_TmpID);

                                        m_RootObj.put("jsondata", m_JsonObj);
                                        m_RootObj.put("userid", MainView.m_SelfID);
                                    } catch (JSONException e) {
                                        AppUtils.logException(e);
                                        e.printStackTrace();
                                    }

                                    AppUtils.postJson("/interface/insertknowledge", m_RootObj.toString(), m_KnowledgeHandler);
                                }

                            }
                        });
        builder.show();
    }

    /**
     * Same for keywords, answered by m_KeywordHandler, which adds the label to the keyword grid.
     */
    private void AddKeyword(){
        final EditText inputServer = new EditText(AddTopicActivity.this);
        inputServer.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
        builder.setTitle("添加关键字").setView(inputServer).setNegativeButton(
                "取消", null);
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        String inputName = inputServer.getText().toString();
                        if(inputName.equals("")||inputName.length()>6){
                            AppUtils.showToast(AddTopicActivity.this,"关键字不能为空或者超过6个字符");
                        }else{
                            progressUtil.show("载入中");
                            JSONObject m_RootObj = new JSONObject();
                            JSONObject m_JsonObj = new JSONObject();
                            try {
                                m_TmpID = UUID.randomUUID().toString();
                                m_TmpName = inputName;

                                m_JsonObj.put("name",inputName);
                                m_JsonObj.put("childrenid",MainView.m_ChildrenID);
                                m_JsonObj.put("id",m_TmpID);

                                m_RootObj.put("jsondata",m_JsonObj);
                                m_RootObj.put("userid",MainView.m_SelfID);
                            } catch (JSONException e) {
                                AppUtils.logException(e);
                                e.printStackTrace();
                            }

                            AppUtils.postJson("/interface/insertlabel",m_RootObj.toString(),m_KeywordHandler);

                        }

                    }
                });
        builder.show();
    }

    /**
     * Replaces the layout params of the group's last child with wrap-content LinearLayout params,
     * which drops any margins it had. The group must have at least one child and that child must
     * be a TextView, or the cast or call fails.
     */
    private  void resetTextViewMarginsRight(ViewGroup viewGroup)
    {
        TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tempTextView.setLayoutParams(params);
    }

    /**
     * Inflates one TextView from buttonlayout, sets its text and a width truncated from length,
     * and adds it to the group with the given params. For example, a length of 87.9 becomes 87
     * pixels.
     */
    private void addItemView(LayoutInflater inflater ,ViewGroup viewGroup,ViewGroup.LayoutParams params,String text,float length){
        TextView tvItem = (TextView)inflater.inflate(R.layout.buttonlayout, null);
        tvItem.setText(text);
        int i_Length = (int)length;
        tvItem.setWidth(i_Length);
        viewGroup.addView(tvItem, params);
    }
}
