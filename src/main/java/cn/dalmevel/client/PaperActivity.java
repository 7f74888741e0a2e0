/*
 * Shows the question cells of the paper picked in PaperListActivity, lets the user mark each one
 * and attach photos, then stores and sends the marks. onCreate posts the user id and the paper id
 * from PaperListActivity.g_Paper, and m_GetPaperHandler turns the reply into m_RelList and a grid
 * of four cells per row. m_UpList, m_DownList and m_SelectList are filled in the same order, so
 * index i in each refers to m_RelList entry i. Photos taken through PhotoActivity collect in
 * m_List and reach the local database and upload queue only when done is pressed, just before the
 * marks are posted; m_PaperHandler closes the screen on success.
 */
package cn.dalmevel.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Images;
import cn.dalmevel.client.paper.PaperRelation;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Question entries of the paper in reply order; cell number i+1 on screen refers to entry i.
     */
    ArrayList<PaperRelation> m_RelList;
    Button m_BackButton;
    Button m_DoneButton;
    public LoadingDialog progressUtil = null;

    /**
     * Parallel to m_RelList: the numbered button, the photo button and whether the cell is marked,
     * all appended together per cell so their indexes always line up.
     */
    ArrayList<Button> m_UpList;
    ArrayList<Button> m_DownList;
    ArrayList<Boolean> m_SelectList;
    /**
     * Photos captured since the screen opened, held in memory until the done button stores them;
     * leaving through back drops them.
     */
    ArrayList<Images> m_List;

    /**
     * Subject id of the cell whose photo button last launched PhotoActivity, read in
     * onActivityResult to tag the returned photo.
     */
    String m_NowSubjectid = "";
    /**
     * Becomes true once the first send is built, so a second press of done after a failed post
     * does not call UpdateSubjectTimes again for the same marks.
     */
    boolean m_SubjectTimesSaved = false;


    /**
     * Handles the reply to the list request; only msg.what 200 is acted on, and any other code
     * leaves the loading dialog showing.
     */
    protected Handler m_GetPaperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr = m_JsonObject.getString("error");
                        // The server flags failure with the string "true" in error; any other
                        // value is taken as success and data is read.
                        if (m_ErrorStr.equals("true")) {
                            AppUtils.showToast(PaperActivity.this, "载入失败");
                        } else {
                            JSONArray m_JSONArray = m_JsonObject.getJSONArray("data");
                            // Cleared so the list holds only this reply's entries.
                            m_RelList.clear();
                            for (int i = 0; i < m_JSONArray.length(); i++) {
                                JSONObject m_ClassJson = m_JSONArray.getJSONObject(i);
                                PaperRelation m_PaperRelation = new PaperRelation();
                                m_PaperRelation.m_Id = m_ClassJson.getString("id");
                                m_PaperRelation.m_SubjectId = m_ClassJson.getString("subjectid");
                                m_PaperRelation.i_Count = m_ClassJson.getInt("count");
                                System.out.println("id--" + m_PaperRelation.m_Id + "subjectid" + m_PaperRelation.m_SubjectId);
                                m_RelList.add(m_PaperRelation);
                            }
                            //取出控件
                            m_LinearLayout = (LinearLayout) findViewById(R.id.linlay);
                            // Row currently being filled; it stays null only when the reply has no
                            // entries, and then neither loop below runs because 0 % 4 is 0.
                            LinearLayout m_TmpLayout = null;
                            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                            for (int i = 0; i < m_RelList.size(); i++) {
                                // A new row starts at indices 0, 4, 8 and so on, and is inserted
                                // at getChildCount() - 1 so the container's existing last child
                                // stays after all rows.
                                if (i % 4 == 0) {
                                    m_TmpLayout = (LinearLayout) inflater.inflate(
                                            R.layout.paperlinelayout, null);
                                    m_LinearLayout.addView(m_TmpLayout, m_LinearLayout.getChildCount() - 1);
                                }
                                RelativeLayout m_RelativeLayout = new RelativeLayout(PaperActivity.this);
                                // Weight 1.0 on every cell splits the row width evenly across its
                                // four cells.
                                LinearLayout.LayoutParams m_Params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                m_RelativeLayout.setLayoutParams(m_Params2);
                                LayoutInflater inf = LayoutInflater.from(getApplicationContext());
                                View view = inf.inflate(R.layout.paperlayout, null);
                                Button m_UpButton = (Button) view.findViewById(R.id.upbutton);
                                m_UpButton.setOnClickListener(PaperActivity.this);
                                // The tag keeps the number so it can be restored when a marked
                                // cell is unmarked and its text was cleared.
                                m_UpButton.setText(""+(i+1));
                                m_UpButton.setTextColor(Color.parseColor("#000000"));
                                m_UpButton.setTag(""+(i+1));
                                m_UpList.add(m_UpButton);
                                Button m_DownButton = (Button) view.findViewById(R.id.downbutton);
                                m_DownButton.setOnClickListener(PaperActivity.this);
                                m_DownList.add(m_DownButton);
                                // Every cell starts unmarked; adding here keeps m_SelectList
                                // aligned with m_UpList and m_DownList.
                                m_SelectList.add(false);
                                m_RelativeLayout.addView(view);
                                m_TmpLayout.addView(m_RelativeLayout);
                            }
                            // Pads the last row with blank cells so its real cells keep the same
                            // width as in full rows; for example 10 entries leave 10 % 4 = 2 cells
                            // in the last row, so 4 - 2 = 2 blanks are added.
                            if (m_RelList.size() % 4 > 0) {
                                for (int i = 0; i < 4 - m_RelList.size() % 4; i++) {
                                    RelativeLayout m_RelativeLayout = new RelativeLayout(PaperActivity.this);
                                    LinearLayout.LayoutParams m_Params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                    m_RelativeLayout.setLayoutParams(m_Params2);
                                    // 4 is View.INVISIBLE: the blank keeps its space but is not
                                    // drawn; it gets no listener and is not added to the parallel
                                    // lists.
                                    m_RelativeLayout.setVisibility(4);
                                    LayoutInflater inf = LayoutInflater.from(getApplicationContext());
                                    View view = inf.inflate(R.layout.paperlayout, null);
                                    m_RelativeLayout.addView(view);
                                    m_TmpLayout.addView(m_RelativeLayout);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A missing key, wrong value type or malformed JSON lands here and shows
                        // the same load failure toast as an error reply.
                        e.printStackTrace();
                        AppUtils.showToast(PaperActivity.this, "载入失败");
                    }
                } else {
                    AppUtils.showToast(PaperActivity.this, "发送失败");
                }
            }
        }
    };


    LinearLayout m_LinearLayout;

    /**
     * Handles the reply to the marks submission; on success the screen closes, on any failure it
     * stays open so done can be pressed again.
     */
    protected Handler m_PaperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                progressUtil.dismiss();
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null) {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String m_ErrorStr = m_JsonObject.getString("error");
                        if (m_ErrorStr.equals("true")) {
                            AppUtils.showToast(PaperActivity.this, "发送失败");
                        } else {
                            AppUtils.showToast(PaperActivity.this, "发送成功");
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(PaperActivity.this, "发送失败");
                    }
                } else {
                    AppUtils.showToast(PaperActivity.this, "发送失败");
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper);
        progressUtil = new LoadingDialog(this);

        m_BackButton = (Button) findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_DoneButton = (Button) findViewById(R.id.paperdone);
        m_DoneButton.setOnClickListener(this);
        m_RelList = new ArrayList<PaperRelation>();
        m_UpList = new ArrayList<Button>();
        m_DownList = new ArrayList<Button>();
        m_SelectList = new ArrayList<Boolean>();
        m_List = new ArrayList<Images>();
        progressUtil.show("载入中");
        // The lists above are created before posting because the reply handler fills them;
        // PaperListActivity.g_Paper must already be set when this activity starts, as its id is
        // sent here.
        JSONObject m_RootObj = new JSONObject();
        try {
            m_RootObj.put("userid", MainView.m_SelfID);
            m_RootObj.put("sendid", PaperListActivity.g_Paper.m_Id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/interface/getpaperclientlist", m_RootObj.toString(), m_GetPaperHandler);
    }

    @Override
    public void onClick(View v) {
        // Done first stores the captured photos and queues their upload, then sends one result per
        // cell.
        if (v == m_DoneButton) {
            progressUtil.show("发送中");
            String m_NowTime = AppUtils.getCurrentTime();
            // Each photo becomes a type 3 answer whose m_Sid is the subject id kept in the image's
            // md5 field; the image is written to disk under its sid and added to the image table,
            // then two upload records are queued, the answer as kind "2" and the image as kind "4"
            // keyed by sid.
            for (int i = 0; i < m_List.size(); i++) {
                Images m_TmpImages = m_List.get(i);
                TopicData data = new TopicData();
                data.m_Title = "";
                data.m_Content = "";
                data.m_UpdatedAt = m_NowTime;
                data.m_Date = m_NowTime;
                data.m_TopicType = "3";
                data.m_Sid = m_TmpImages.md5;
                data.m_Answerid = m_TmpImages.answerid;
                DBTool.InsertAnswer(data, "2");
                UpdateService.writeImageToDisk(m_TmpImages.imagedata, m_TmpImages.sid);
                DBTool.m_ImageHelper.AddImage(m_TmpImages);
                try {
                    JSONObject m_TmpAnswerJson = new JSONObject();
                    m_TmpAnswerJson.put("id", data.m_Answerid);
                    m_TmpAnswerJson.put("title", data.m_Title);
                    m_TmpAnswerJson.put("content", data.m_Content);
                    m_TmpAnswerJson.put("subjectid", data.m_Sid);
                    m_TmpAnswerJson.put("newupdatedAt", data.m_UpdatedAt);
                    m_TmpAnswerJson.put("newcreatedAt", data.m_Date);
                    m_TmpAnswerJson.put("type", "2");
                    DBTool.InsertUpLoad(m_TmpAnswerJson, "2", "");
                    JSONObject m_ImageJson = new JSONObject();
                    m_ImageJson.put("id", m_TmpImages.sid);
                    m_ImageJson.put("answerid", m_TmpImages.answerid);
                    m_ImageJson.put("type", "2");
                    m_ImageJson.put("md5", "");
                    m_ImageJson.put("newupdatedAt", m_NowTime);
                    m_ImageJson.put("newcreatedAt", m_NowTime);
                    m_ImageJson.put("width", "");
                    m_ImageJson.put("height", "");
                    DBTool.InsertUpLoad(m_ImageJson, "4", m_TmpImages.sid);
                } catch (Exception e) {
                    // A JSON failure only skips the upload records for this photo; its answer and
                    // image were already stored above.
                    e.printStackTrace();
                }
            }


            // Cleared so a second press after a failed send does not store the same photos again.
            m_List.clear();
            JSONArray m_JSONArray = new JSONArray();
            // Builds one entry per cell in m_RelList order with result "2" for marked and "1" for
            // unmarked; for example three cells with only the second marked give 1, 2, 1.
            for (int i = 0; i < m_RelList.size(); i++) {
                PaperRelation m_PaperRelation = m_RelList.get(i);
                Boolean b_Result = m_SelectList.get(i);
                JSONObject m_JsonObj = new JSONObject();
                try {
                    m_JsonObj.put("id", m_PaperRelation.m_Id);
                    m_JsonObj.put("subjectid", m_PaperRelation.m_SubjectId);
                    m_JsonObj.put("paperid", PaperListActivity.g_Paper.m_Id);
                    m_JsonObj.put("count", m_PaperRelation.i_Count);
                    if (b_Result) {
                        m_JsonObj.put("result", "2");
                        // m_Auto holds the paper's needdel value from the list screen; with "0"
                        // the subject's times are updated locally, at most once per screen,
                        // otherwise the entry carries auto "1" instead.
                        if (PaperListActivity.g_Paper.m_Auto.equals("0")) {
                            if (!m_SubjectTimesSaved) DBTool.m_SubjectHelper.UpdateSubjectTimes(m_PaperRelation.m_SubjectId, true);
                        } else {
                            m_JsonObj.put("auto", "1");
                        }
                    } else {
                        m_JsonObj.put("result", "1");
                        if (PaperListActivity.g_Paper.m_Auto.equals("0")) {
                            if (!m_SubjectTimesSaved) DBTool.m_SubjectHelper.UpdateSubjectTimes(m_PaperRelation.m_SubjectId, false);
                        } else {
                            m_JsonObj.put("auto", "1");
                        }
                    }
                    m_JSONArray.put(m_JsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            m_SubjectTimesSaved = true;
            JSONObject m_RootObj = new JSONObject();
            try {
                m_RootObj.put("jsondata", m_JSONArray);
                m_RootObj.put("userid", MainView.m_SelfID);
                m_RootObj.put("sendid", PaperListActivity.g_Paper.m_Id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // m_PaperHandler reports the outcome and closes the screen on success.
            AppUtils.postJson("/interface/sendpaperclient", m_RootObj.toString(), m_PaperHandler);
        } else if (v == m_BackButton) {
            // Back asks for confirmation; confirming finishes without storing the photos in m_List
            // or sending any marks.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("是否放弃修改").setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            // Finds the cell owning the clicked button by scanning the parallel lists; the
            // matching index i then selects the entry in m_RelList and m_SelectList.
            for (int i = 0; i < m_UpList.size(); i++) {
                final Button m_TmpButton = m_UpList.get(i);
                final Button m_TmpDownButton = m_DownList.get(i);
                if (v == m_TmpButton) {
                    Boolean b_Select = m_SelectList.get(i);
                    // Toggles the mark: a marked cell returns to the plain background with its
                    // number taken from the tag, an unmarked cell gets the pressed background and
                    // empty text.
                    if (true == b_Select) {
                        m_TmpButton.setBackgroundResource(R.drawable.paperup);
                        m_TmpButton.setText((String)m_TmpButton.getTag());
                    } else {
                        m_TmpButton.setBackgroundResource(R.drawable.paperuppress);
                        m_TmpButton.setText("");
                    }
                    m_SelectList.set(i, !b_Select);

                } else if (v == m_TmpDownButton) {
                    // The photo button opens PhotoActivity only for a marked cell; on an unmarked
                    // cell it just marks it, the same as a first press of the numbered button.
                    if (true == m_SelectList.get(i)) {
                        Intent intent = new Intent(this, PhotoActivity.class);
                        intent.putExtra("edit", "-1");
                        intent.putExtra("fit", 0);
                        UUID uuid = UUID.randomUUID();
                        String m_uuid = uuid.toString().replaceAll("-", "");
                        // Stored before launch because the photo arrives later in onActivityResult
                        // under request code 2, with no cell index attached.
                        m_NowSubjectid = m_RelList.get(i).m_SubjectId;
                        startActivityForResult(intent, 2);
                    } else {
                        m_TmpButton.setBackgroundResource(R.drawable.paperuppress);
                        m_TmpButton.setText("");
                        m_SelectList.set(i, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled; the photo is read from the fixed file
        // images/tmp.jpg under the external storage directory, and a null read adds nothing.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory() + "/.dalmevel/images/tmp.jpg");
            if (m_Data != null) {
                Images m_TmpImage = new Images();
                UUID uuid = UUID.randomUUID();
                // sid and imagepath share one dash-less UUID, later used as the disk file key and
                // the image upload key; answerid is a separate UUID that keeps its dashes.
                String m_uuid = uuid.toString().replaceAll("-", "");
                m_TmpImage.answerid = UUID.randomUUID().toString();
                m_TmpImage.createdat = "";
                m_TmpImage.heigth = "";
                m_TmpImage.sid = m_uuid;
                m_TmpImage.imagepath = m_uuid;
                m_TmpImage.type = "3";
                m_TmpImage.updatedat = "";
                m_TmpImage.width = "";
                // md5 carries the cell's subject id, which the done handler reads back as the
                // answer's m_Sid.
                m_TmpImage.md5 = m_NowSubjectid;
                m_TmpImage.serverid = "";
                m_TmpImage.imagedata = m_Data;
                m_List.add(m_TmpImage);
            }
        }
    }
}
