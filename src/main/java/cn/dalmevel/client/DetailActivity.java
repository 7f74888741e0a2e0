/*
 * Shows one stored subject, looked up by the "sid" intent extra, with its images, wrong and right
 * solutions, counters, labels, teacher comments and review log, and lets the user add new
 * solutions or edit and delete the subject. onCreate binds the views and creates the lists. Each
 * onResume clears and rebuilds the image and solution sections from DBTool.FindOneSubject, then
 * posts two JSON requests whose replies arrive on m_GetCommentHandler and m_GetResultHandler,
 * which fill the comment and review sections. Labels are laid out from onWindowFocusChanged, once
 * the container has a measured width. New solutions are saved locally, queued for upload through
 * DBTool and appended with AddContent instead of a full reload.
 */
package cn.dalmevel.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Images;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the back, add-wrong, add-right and menu buttons itself; onClick tells them
 * apart by comparing the view reference.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Subject id from the "sid" extra, set in onCreate; onResume runs after onCreate, so the id is
     * already set when the lookup happens.
     */
    String              m_Sid;

    TextView            m_Title;            // 页面标题
    TextView            m_Content;          // 试题内容
    TextView            m_Time;             // 错题集用来记录入库时间。
    TextView            m_ErrorTimes;       // 错误次数
    TextView            m_RightTimes;       // 正确次数
    TextView            m_Comment;          // 老师点评

    Button              m_BackButton;       // 返回按钮
    Button              m_RightButton;      // 编辑按钮

    LinearLayout        m_TopicImageLayout; // 图片Layout
    LinearLayout        m_ErrorLine;        // 错解列表
    LinearLayout        m_RightLine;        // 正解列表
    LinearLayout        m_CommentLine;      // 老师点评
    LinearLayout        m_ResultLine;       // 复习结果

    Button              m_AddError;         // 添加错解按钮
    Button              m_AddRight;

    /**
     * Controls whether onWindowFocusChanged calls InitLable; nothing in this class sets it to
     * true, so labels are rebuilt on each focus gain, and InitLable clears its container first so
     * rows do not pile up.
     */
    Boolean             b_Init       = false;

    /**
     * Audio play buttons built from the latest comment reply; cleared before each rebuild in
     * m_GetCommentHandler.
     */
    List<Button>        m_PlayButtonList;

    /**
     * Created in onCreate, replaced by a fresh instance on each PlayComment call, and released in
     * onDestroy.
     */
    MediaPlayer         m_MediaPlayer;
    /**
     * The four lists below are created in onCreate and refilled by the reply handlers; each is
     * cleared before refilling so a repeated reply does not duplicate entries.
     */
    List<ResultData>    m_ResultList;
    List<byte[]>        m_CommentImageList;
    List<TeacherData>   m_TeacherList;
    List<TopicData>     m_AnswerList;
    /**
     * Reloaded on every onResume; GetResultList, GetTeacherComment, the click handlers and
     * InitLable all read it, so they rely on onResume having found the subject.
     */
    AllTopicData        m_AllTopicData;

    /**
     * Pixel gap to the right of each label; InitLable uses it as the right margin and also
     * subtracts it from the space left in the row, so the width check matches what is drawn.
     */
    final int itemMargins = AppUtils.dpToPx(4, MainView.scale);// margin size
    /**
     * Top margin given to each label row after the first, so wrapped rows do not touch.
     */
    final int lineMargins = AppUtils.dpToPx(4, MainView.scale);// margin size

    /**
     * Created on the main thread, so replies handled here can touch views directly. A what of 200
     * means the request succeeded and obj holds the response body. The body is expected as
     * {"error":"false","data":[{"result":..,"resultdate":..}]}; a missing key or bad JSON throws
     * and is only printed.
     */
    private Handler     m_GetResultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        if (m_JsonObject.getString("error").equals("false"))
                        {
                            // Cleared before parsing; if parsing throws partway, the list keeps
                            // only the rows parsed so far and the views below are not rebuilt.
                            m_ResultList.clear();
                            JSONArray m_TJSONArray = m_JsonObject.getJSONArray("data");

                            for (int i = 0; i < m_TJSONArray.length(); i++)
                            {
                                JSONObject   m_ResultObject = m_TJSONArray.getJSONObject(i);
                                ResultData m_ResultData = new ResultData();
                                m_ResultData.m_Result = m_ResultObject.getString("result");
                                m_ResultData.m_ResultDate = m_ResultObject.getString("resultdate");
                                m_ResultList.add(m_ResultData);
                            }

                            // The header line is added only when there is at least one result, so
                            // an empty reply leaves the section blank.
                            m_ResultLine.removeAllViews();
                            if(m_ResultList.size()>0)
                            {
                                TextView m_TextView = new TextView(DetailActivity.this);
                                m_TextView.setText("复习日志:");
                                m_TextView.setTextColor(Color.parseColor("#ffffff"));
                                m_TextView.setTextSize(16);
                                m_ResultLine.addView(m_TextView);
                            }

                            for (int i = 0; i < m_ResultList.size(); i++)
                            {
                                ResultData m_ResultData = m_ResultList.get(i);
                                // Each line is the date plus a verdict: a result of "1" reads as
                                // correct, and any other value, such as "0", reads as wrong.
                                String m_Content = AppUtils.ParseTimeNoTime(m_ResultData.m_ResultDate)+"复习结果:";
                                if(m_ResultData.m_Result.equals("1"))
                                {
                                    m_Content = m_Content+"正确";
                                }
                                else
                                {
                                    m_Content = m_Content+"错误";
                                }

                                TextView m_TextView = new TextView(DetailActivity.this);
                                m_TextView.setText(m_Content);
                                m_TextView.setTextColor(Color.parseColor("#ffffff"));
                                m_TextView.setTextSize(16);
                                m_ResultLine.addView(m_TextView);
                            }
                        }
                        else
                        {
                            AppUtils.showToast(DetailActivity.this,"载入做题结果失败");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Handles the teacher comment reply: "tdata" lists teachers by id and name, and "data" lists
     * comment answers, each with its own "timages" array of attachments. Teachers are parsed first
     * because the render loop below looks up each answer's teacher name in m_TeacherList.
     */
    private Handler m_GetCommentHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (200 == msg.what)
            {
                String m_ResultString = (String) msg.obj;
                if (m_ResultString != null)
                {
                    try
                    {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String     m_ErrorStr   = m_JsonObject.getString("error");
                        if (m_ErrorStr.equals("false"))
                        {
                            m_TeacherList.clear();
                            JSONArray m_TJSONArray = m_JsonObject.getJSONArray("tdata");

                            for (int i = 0; i < m_TJSONArray.length(); i++)
                            {
                                JSONObject   m_TeacherObject = m_TJSONArray.getJSONObject(i);
                                TeacherData m_TeacherData = new TeacherData();
                                m_TeacherData.m_ID = m_TeacherObject.getString("m_sid");
                                m_TeacherData.m_Name = m_TeacherObject.getString("m_name");
                                m_TeacherList.add(m_TeacherData);
                            }

                            JSONArray m_JSONArray = m_JsonObject.getJSONArray("data");
                            m_AnswerList.clear();
                            for (int i = 0; i < m_JSONArray.length(); i++)
                            {
                                JSONObject   m_AnswerObject = m_JSONArray.getJSONObject(i);
                                TopicData m_TmpTopicData = new TopicData();
                                m_TmpTopicData.m_Content = m_AnswerObject.getString("content");
                                m_TmpTopicData.m_Date = m_AnswerObject.getString("newcreatedAt");
                                m_TmpTopicData.m_Answerid = m_AnswerObject.getString("id");
                                m_TmpTopicData.m_Sid = m_AnswerObject.getString("subjectid");
                                m_TmpTopicData.m_Teacherid = m_AnswerObject.getString("teacherid");
                                // m_UpdatedAt is stored formatted, while m_Date keeps the raw
                                // "newcreatedAt" string.
                                m_TmpTopicData.m_UpdatedAt = AppUtils.formatDate(m_AnswerObject.getString("newupdatedAt"));
                                m_TmpTopicData.m_ImageList = new ArrayList<>();

                                JSONArray m_ImageArray = m_AnswerObject.getJSONArray("timages");
                                for (int f = 0; f < m_ImageArray.length(); f++)
                                {
                                    Images     m_TmpImage  = new Images();
                                    JSONObject m_ImageData = m_ImageArray.getJSONObject(f);
                                    m_TmpImage.answerid = m_ImageData.getString("tanswerid");
                                    m_TmpImage.createdat = AppUtils.formatDate(m_ImageData.getString("newcreatedAt"));
                                    m_TmpImage.sid = m_ImageData.getString("id");
                                    m_TmpImage.imagepath = m_ImageData.getString("imagepath");
                                    m_TmpImage.type = m_ImageData.getString("type");
                                    m_TmpImage.updatedat = m_ImageData.getString("newupdatedAt");
                                    m_TmpTopicData.m_ImageList.add(m_TmpImage);
                                }
                                m_AnswerList.add(m_TmpTopicData);
                            }

                            // The whole comment section and the play-button list are rebuilt from
                            // m_AnswerList on each reply.
                            m_CommentLine.removeAllViews();
                            m_PlayButtonList.clear();
                            LayoutInflater inflater = getLayoutInflater();
                            for (int i = 0; i < m_AnswerList.size(); i++)
                            {
                                // Each answer gets its own inflated row. It is inflated without a
                                // parent and gets its layout params when added to m_CommentLine.
                                LinearLayout m_LinearLayout = (LinearLayout) inflater.inflate(R.layout.comlinout, null);
                                TopicData      m_TopicData  = m_AnswerList.get(i);

                                // Linear search of the teacher list by id. If no teacher matches,
                                // the name stays empty and the header shows just the "老师:" suffix.
                                String m_TeacherName = "";
                                for(int j=0;j<m_TeacherList.size();j++)
                                {
                                    TeacherData m_Tmp = m_TeacherList.get(j);
                                    if(m_Tmp.m_ID.equals(m_TopicData.m_Teacherid))
                                    {
                                        m_TeacherName = m_Tmp.m_Name;
                                        break;
                                    }
                                }

                                Boolean b_Find  = false;

                                // Only the first attachment of type "aac" becomes a play button;
                                // the break stops the scan, so further audio attachments of the
                                // same answer get no button.
                                for(int j=0;j<m_TopicData.m_ImageList.size();j++)
                                {
                                    final Images m_TmpImage = m_TopicData.m_ImageList.get(j);
                                    if(m_TmpImage.type.equals("aac"))
                                    {

                                        Button m_Button = new Button(DetailActivity.this);
                                        m_Button.setText(m_TeacherName+"老师:");
                                        m_Button.setWidth(AppUtils.dpToPx(48,MainView.scale));
                                        m_Button.setTextColor(Color.parseColor("#2ca94d"));
                                        m_Button.setTextSize(16);
                                        m_Button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                                        // The tag keeps the attachment's relative path; the click
                                        // listener reads it back from the view to build the URL it
                                        // passes to PlayComment.
                                        m_Button.setTag(m_TmpImage.imagepath);
                                        Drawable drawable = getResources().getDrawable(R.drawable.sound);
                                        // setCompoundDrawables uses the drawable's own bounds, so
                                        // without setBounds the sound icon would have no size and
                                        // would not show.
                                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                        m_Button.setCompoundDrawables(null, null, drawable, null);
                                        m_Button.setBackgroundColor(Color.parseColor("#00000000"));
                                        m_Button.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                PlayComment("http://www.app-server.example/subjectimages/" + v.getTag().toString());
                                            }
                                        });

                                        m_PlayButtonList.add(m_Button);
                                        LinearLayout.LayoutParams m_Params = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        m_Button.setLayoutParams(m_Params);
                                        m_Button.setMinWidth(AppUtils.dpToPx(110,MainView.scale));

                                        m_LinearLayout.addView(m_Button);
                                        b_Find = true;

                                        break;
                                    }
                                }

                                // With no audio attachment, a plain white header with the teacher
                                // name is shown instead; it has no click listener.
                                if(b_Find==false)
                                {
                                    Button m_Button = new Button(DetailActivity.this);
                                    m_Button.setText(m_TeacherName+"老师:");
                                    m_Button.setTextSize(16);
                                    m_Button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    m_Button.setTextColor(Color.parseColor("#ffffff"));
                                    m_Button.setWidth(AppUtils.dpToPx(48,MainView.scale));
                                    m_Button.setBackgroundColor(Color.parseColor("#00000000"));
                                    m_LinearLayout.addView(m_Button);
                                }

                                // Attachments of type "image" are added as ImageViews and filled
                                // by ImageLoader from the server's image path. The post defers the
                                // load to a later main-thread turn, after the view has been added
                                // to the row.
                                for (int j=0;j<m_TopicData.m_ImageList.size();j++)
                                {
                                    final Images m_TmpImage = m_TopicData.m_ImageList.get(j);
                                    if (m_TmpImage.type.equals("image"))
                                    {
                                        final ImageView m_ImageView = new ImageView(DetailActivity.this);
                                        m_LinearLayout.addView(m_ImageView);
                                        m_ImageView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                ImageLoader.getInstance().displayImage("http://www.app-server.example/subjectimages/" + m_TmpImage.imagepath,m_ImageView);
                                            }
                                        });
                                    }
                                }

                                TextView m_TextView = new TextView(DetailActivity.this);
                                m_TextView.setText(m_TopicData.m_Content);
                                m_TextView.setTextColor(Color.parseColor("#ffffff"));
                                m_TextView.setTextSize(16);
                                m_LinearLayout.addView(m_TextView);

                                // An empty text view used only as a spacer between the answer text
                                // and the divider.
                                TextView m_TextView1 = new TextView(DetailActivity.this);
                                m_TextView1.setText("");
                                m_TextView1.setTextColor(Color.parseColor("#ffffff"));
                                m_TextView1.setTextSize(16);
                                m_LinearLayout.addView(m_TextView1);


                                // A 1dp grey divider stretched across the row, separating one
                                // answer from the next.
                                ImageView m_ImageView = new ImageView(DetailActivity.this);
                                m_ImageView.setBackgroundColor(Color.parseColor("#aaaaaa"));
                                LinearLayout.LayoutParams m_Params;
                                m_Params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        AppUtils.dpToPx(1, MainView.scale));
                                m_ImageView.setLayoutParams(m_Params);
                                m_LinearLayout.addView(m_ImageView);
                                m_CommentLine.addView(m_LinearLayout);
                            }
                        }
                        else
                        {
                            AppUtils.showToast(DetailActivity.this, "载入老师点评失败");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    /**
     * Runs again when returning from PhotoActivity or AddTopicActivity, so the three local
     * sections are emptied first to avoid duplicated rows; the comment and review sections are
     * cleared by their own handlers.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        m_TopicImageLayout.removeAllViews();
        m_ErrorLine.removeAllViews();
        m_RightLine.removeAllViews();

        // 刷新显示的内容
        m_AllTopicData = DBTool.FindOneSubject(m_Sid);
        // Without a subject nothing below can run, since every later step dereferences
        // m_AllTopicData, so the screen shows a toast and closes.
        if (m_AllTopicData == null)
        {
            AppUtils.showToast(this, "发生错误");
            finish();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();

        // Finds the largest stored image width across the topic, wrong and right images, as a
        // common scale, so images keep their relative sizes across all three sections. A null or
        // non-numeric width makes Float.valueOf throw; it is logged and that image is skipped.
        float f_BigWidth = 0;
        for (int i = 0; i < m_AllTopicData.m_Topic.m_ImageList.size(); i++)
        {
            Images m_Tmp = m_AllTopicData.m_Topic.m_ImageList.get(i);
            try
            {
                float width = Float.valueOf(m_Tmp.width);
                if (width > f_BigWidth)
                {
                    f_BigWidth = width;
                }
            }
            catch (Exception e)
            {
                AppUtils.logException(e);
                e.printStackTrace();
            }
        }

        for (int i = 0; i < m_AllTopicData.m_ErrorList.size(); i++)
        {
            TopicData m_TopicData = m_AllTopicData.m_ErrorList.get(i);
            for (int z = 0; z < m_TopicData.m_ImageList.size(); z++)
            {
                Images m_Tmp = m_TopicData.m_ImageList.get(z);
                try
                {
                    float width = Float.valueOf(m_Tmp.width);
                    if (width > f_BigWidth)
                    {
                        f_BigWidth = width;
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logException(e);
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < m_AllTopicData.m_RightList.size(); i++)
        {
            TopicData m_TopicData = m_AllTopicData.m_RightList.get(i);
            for (int z = 0; z < m_TopicData.m_ImageList.size(); z++)
            {
                Images m_Tmp = m_TopicData.m_ImageList.get(z);
                try
                {
                    float width = Float.valueOf(m_Tmp.width);
                    if (width > f_BigWidth)
                    {
                        f_BigWidth = width;
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logException(e);
                    e.printStackTrace();
                }
            }
        }

        // Final copy so the posted runnables below can read the maximum width.
        final float m_BigWidth = f_BigWidth;
        if (m_AllTopicData.m_Topic.m_ImageList.size() > 0)
        {
            for (int i = 0; i < m_AllTopicData.m_Topic.m_ImageList.size(); i++)
            {
                // The view is added to the layout before the runnable is posted, and the runnable
                // reads m_View.getWidth(), which is only meaningful after a layout pass; posting
                // defers that read.
                final View   m_View        = inflater.inflate(R.layout.imagelayout, null);
                final Images m_Tmp         = m_AllTopicData.m_Topic.m_ImageList.get(i);
                ImageView    m_ImageView   = (ImageView) m_View.findViewById(R.id.imgview);
                m_TopicImageLayout.addView(m_View);
                final String s = "file:///mnt/sdcard/.dalmevel/images/" + m_Tmp.imagepath;

                m_ImageView.setClickable(true);
                // Tapping an image opens ImageDetailActivity with the absolute file path of the
                // stored image in the "file" extra.
                final String m_ImageDetail = Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath;
                m_ImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(DetailActivity.this, ImageDetailActivity.class);
                        intent.putExtra("file", m_ImageDetail);
                        startActivity(intent);
                    }
                });

                m_ImageView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If no image had a parseable width, m_BigWidth is 0 and nothing is
                        // decoded, so the image view stays empty.
                        if (m_BigWidth > 0)
                        {
                            float                m_Width = m_View.getWidth();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // An inSampleSize of 4 decodes at a quarter of each dimension, one
                            // sixteenth of the pixels, keeping memory use down for large photos.
                            options.inSampleSize = 4;
                            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath);
                            if (m_Data != null)
                            {
                                // Without stored width and height there is nothing to scale
                                // against, so the sampled bitmap is shown at its decoded size.
                                if (m_Tmp.width == null || m_Tmp.width.equals("") || m_Tmp.heigth == null || m_Tmp.heigth.equals(""))
                                {
                                    Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                    m_ImageView.setImageBitmap(m_Bitmap);
                                }
                                else
                                {
                                    Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                    try
                                    {
                                        // Scales by this image's share of the largest width. With
                                        // a stored width of 800, a largest width of 1600 and a
                                        // 1000px view, needwidth is 500; a decoded bitmap of
                                        // 200x150 then gives needheight 150*500/200 = 375.
                                        float needwidth = Float.valueOf(m_Tmp.width) * m_Width / m_BigWidth;
                                        float needheight = (m_Bitmap.getHeight() * needwidth / m_Bitmap.getWidth());
                                        Bitmap m_SmallBitmap = Bitmap.createScaledBitmap(m_Bitmap, Math.round(needwidth), Math.round(needheight), true);
                                        m_ImageView.setImageBitmap(m_SmallBitmap);
                                        // The sampled bitmap is recycled once the scaled copy is
                                        // set on the view.
                                        m_Bitmap.recycle();
                                    }
                                    catch (Exception e)
                                    {
                                        AppUtils.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        m_Comment.setText(m_AllTopicData.m_Topic.m_Comment);
        m_Title.setText("错题详情");
        m_Time.setText(AppUtils.formatDate(m_AllTopicData.m_Topic.m_Date));
        // The wrong count shown is the stored value plus one, so "3" displays as 04; if the stored
        // value is missing or not a number, it stays at 1.
        int i_Error = 1;
        try
        {
            i_Error = Integer.valueOf(m_AllTopicData.m_Topic.m_ErrorTime);
            i_Error = i_Error + 1;
        }
        catch (Exception e)
        {
        }

        // The right count is shown as stored, or 0 when it does not parse.
        int i_Right = 0;
        try
        {
            i_Right = Integer.valueOf(m_AllTopicData.m_Topic.m_RightTime);
        }
        catch (Exception e)
        {
        }
        // %02d pads to two digits, so 4 becomes "04"; values of 100 or more print in full.
        m_ErrorTimes.setText(String.format("%02d", i_Error));
        m_RightTimes.setText(String.format("%02d", i_Right));

        m_Content.setText(m_AllTopicData.m_Topic.m_Content);
        // Subjects with no text hide the content view rather than leaving a blank line.
        if (m_AllTopicData.m_Topic.m_Content.equals(""))
        {
            m_Content.setVisibility(View.GONE);
        }
        // One inflated row per wrong solution, headed "错解N" with a 1-based N and the formatted
        // update time, then its text and scaled images.
        for (int i = 0; i < m_AllTopicData.m_ErrorList.size(); i++)
        {
            TopicData m_TopicData = m_AllTopicData.m_ErrorList.get(i);
            final View     m_View        = inflater.inflate(R.layout.topicextarlayout, null);
            // This local m_Time hides the field of the same name, so the field keeps showing the
            // subject's date.
            TextView       m_Time        = (TextView) m_View.findViewById(R.id.time);
            m_Time.setText("错解" + (i + 1) + ":  " + m_TopicData.m_UpdatedAt);
            TextView       m_Content     = (TextView) m_View.findViewById(R.id.content);
            if (m_TopicData.m_Content.equals(""))
            {
                m_Content.setVisibility(View.GONE);
            }
            m_Content.setText(m_TopicData.m_Content);

            // Image container inside the row; each attachment is added to it as its own inflated
            // imagelayout view.
            LinearLayout m_Layout = (LinearLayout) m_View.findViewById(R.id.imageline);
            for (int z = 0; z < m_TopicData.m_ImageList.size(); z++)
            {
                final View   m_SubView   = inflater.inflate(R.layout.imagelayout, null);
                final Images m_Tmp       = m_TopicData.m_ImageList.get(z);
                final ImageView    m_ImageView = (ImageView) m_SubView.findViewById(R.id.imgview);
                m_ImageView.setClickable(true);
                final String m_ImageDetail = Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath;
                m_ImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(DetailActivity.this, ImageDetailActivity.class);
                        intent.putExtra("file", m_ImageDetail);
                        startActivity(intent);
                    }
                });

                final String s = "file:///mnt/sdcard/.dalmevel/images/" + m_Tmp.imagepath;

                m_ImageView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        System.out.println("---" + m_ImageView.getWidth());
                        if (m_BigWidth > 0)
                        {

                            // Scaling uses the sub view's width with the same shared m_BigWidth as
                            // the topic images, so the worked example at the topic image loop
                            // applies here too.
                            float                m_Width = m_SubView.getWidth();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 4;
                            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath);
                            if (m_Data != null)
                            {
                                if (m_Tmp.width == null || m_Tmp.width.equals("") || m_Tmp.heigth == null || m_Tmp.heigth.equals(""))
                                {
                                    Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                    m_ImageView.setImageBitmap(m_Bitmap);
                                }
                                else
                                {
                                    try
                                    {
                                        Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                        float  needwidth = Float.valueOf(m_Tmp.width) * m_Width / m_BigWidth;
                                        float  needheight = (m_Bitmap.getHeight() * needwidth / m_Bitmap.getWidth());
                                        Bitmap m_SmallBitmap = Bitmap
                                                .createScaledBitmap(m_Bitmap, Math.round(needwidth), Math.round(needheight),
                                                        true);
                                        m_ImageView.setImageBitmap(m_SmallBitmap);
                                        m_Bitmap.recycle();
                                    }
                                    catch (Exception e)
                                    {
                                        AppUtils.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
                m_Layout.addView(m_SubView);
            }
            m_ErrorLine.addView(m_View);
        }

        // Same as the wrong-solution loop, but for right solutions headed "正解N" and added to
        // m_RightLine.
        for (int i = 0; i < m_AllTopicData.m_RightList.size(); i++)
        {
            TopicData m_TopicData = m_AllTopicData.m_RightList.get(i);
            final View     m_View        = inflater.inflate(R.layout.topicextarlayout, null);
            TextView       m_Time        = (TextView) m_View.findViewById(R.id.time);
            m_Time.setText("正解" + (i + 1) + ":  " + m_TopicData.m_UpdatedAt);
            TextView       m_Content     = (TextView) m_View.findViewById(R.id.content);
            m_Content.setText(m_TopicData.m_Content);
            if (m_TopicData.m_Content.equals(""))
            {
                m_Content.setVisibility(View.GONE);
            }
            LinearLayout m_Layout = (LinearLayout) m_View.findViewById(R.id.imageline);


            for (int z = 0; z < m_TopicData.m_ImageList.size(); z++)
            {
                final View   m_SubView   = inflater.inflate(R.layout.imagelayout, null);
                final Images m_Tmp       = m_TopicData.m_ImageList.get(z);
                final ImageView    m_ImageView = (ImageView) m_SubView.findViewById(R.id.imgview);
                m_ImageView.setClickable(true);
                final String m_ImageDetail = Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath;
                m_ImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(DetailActivity.this, ImageDetailActivity.class);
                        intent.putExtra("file", m_ImageDetail);
                        startActivity(intent);
                    }
                });
                final String s = "file:///mnt/sdcard/.dalmevel/images/" + m_Tmp.imagepath;

                m_ImageView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        System.out.println("---" + m_ImageView.getWidth());
                        if (m_BigWidth > 0)
                        {
                            float                m_Width = m_SubView.getWidth();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 4;
                            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath);
                            if (m_Data != null)
                            {
                                if (m_Tmp.width == null || m_Tmp.width.equals("") || m_Tmp.heigth == null || m_Tmp.heigth.equals(""))
                                {
                                    Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                    m_ImageView.setImageBitmap(m_Bitmap);
                                }
                                else
                                {
                                    try
                                    {
                                        Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0, m_Data.length, options);
                                        float  needwidth = Float.valueOf(m_Tmp.width) * m_Width / m_BigWidth;
                                        float  needheight = (m_Bitmap.getHeight() * needwidth / m_Bitmap.getWidth());
                                        Bitmap m_SmallBitmap = Bitmap
                                                .createScaledBitmap(m_Bitmap, Math.round(needwidth), Math.round(needheight),
                                                        true);
                                        m_ImageView.setImageBitmap(m_SmallBitmap);
                                        m_Bitmap.recycle();
                                    }
                                    catch (Exception e)
                                    {
                                        AppUtils.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
                m_Layout.addView(m_SubView);
            }
            m_RightLine.addView(m_View);
        }




        // Both requests are sent after the local sections are built. The replies come back
        // asynchronously in no fixed order, and each one rebuilds only its own section.
        GetTeacherComment();
        GetResultList();
    }

    /**
     * Posts {"sendid": subject sid, "userid": MainView.m_SelfID} to the review-log endpoint; the
     * reply goes to m_GetResultHandler. Any failure while building or sending is only logged.
     */
    private void GetResultList()
    {
        try
        {
            JSONObject m_RootObj = new JSONObject();
            m_RootObj.put("sendid", m_AllTopicData.m_Topic.m_Sid);
            m_RootObj.put("userid", MainView.m_SelfID);
            AppUtils.postJson("/interface/getsubjectresultlist", m_RootObj.toString(), m_GetResultHandler);
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same payload as GetResultList, sent to the teacher comment endpoint, with the reply handled
     * by m_GetCommentHandler.
     */
    private void GetTeacherComment()
    {
        try
        {
            JSONObject m_RootObj = new JSONObject();
            m_RootObj.put("sendid", m_AllTopicData.m_Topic.m_Sid);
            m_RootObj.put("userid", MainView.m_SelfID);
            AppUtils.postJson("/interface/findteachercommentclient", m_RootObj.toString(), m_GetCommentHandler);
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * Each call releases the current player and starts a fresh one on the new URL, so tapping
     * another comment stops the one already playing. prepareAsync keeps the main thread free, and
     * playback starts in onPrepared. A bad URL or player state is only logged.
     */
    private synchronized void PlayComment(String url)
    {
        try
        {
            if (m_MediaPlayer != null)
            {
                m_MediaPlayer.reset();
                m_MediaPlayer.release();
                m_MediaPlayer = new MediaPlayer();
            }

            m_MediaPlayer.setDataSource(url);
            m_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mp.start();
                }
            });
            m_MediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stops playback if it is running and then frees the player; any error during this is printed
     * and ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            if (m_MediaPlayer.isPlaying())
            {
                m_MediaPlayer.stop();
            }
            m_MediaPlayer.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the lists and binds the views before onResume, which clears and fills them right
     * after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        m_CommentImageList = new ArrayList<>();
        m_AnswerList       = new ArrayList<>();
        m_PlayButtonList   = new ArrayList<>();


        m_TeacherList      = new ArrayList<>();
        m_ResultList       = new ArrayList<>();
        m_TopicImageLayout = (LinearLayout) findViewById(R.id.topic_image);
        // Created here so the first PlayComment has a player to reset and release.
        m_MediaPlayer = new MediaPlayer();
        m_CommentLine = (LinearLayout)findViewById(R.id.commentlin);
        m_ResultLine = (LinearLayout) findViewById(R.id.resultlin);

        m_Comment  = (TextView)findViewById(R.id.topic_commentcontent);
        m_Title    = (TextView)findViewById(R.id.title);
        m_Content  = (TextView)findViewById(R.id.topic_content);
        m_Time     = (TextView)findViewById(R.id.topictitle);
        m_RightTimes    = (TextView)findViewById(R.id.topic_gridview_correctnumber);
        m_ErrorTimes    = (TextView)findViewById(R.id.topic_gridview_mistakenumber);
        m_BackButton    = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);
        m_RightButton   = (Button)findViewById(R.id.rightbutton);
        m_RightButton.setOnClickListener(this);
        m_ErrorLine     = (LinearLayout) findViewById(R.id.errorline);
        m_RightLine     = (LinearLayout) findViewById(R.id.rightline);
        m_AddError      = (Button)findViewById(R.id.topic_errorheadadd);
        m_AddError.setOnClickListener(this);
        m_AddRight      = (Button)findViewById(R.id.topic_rightheadadd);
        m_AddRight.setOnClickListener(this);

        m_Sid = getIntent().getStringExtra("sid");
    }

    @Override
    public void onClick(View v)
    {
        if(v==m_BackButton)
        {
            finish();
        }
        else if( v == m_AddError)
        {
            // Item 0 takes a photo and item 1 opens a text box; the same pair is used when adding
            // right solutions.
            String[] arrayFruit = new String[] { "拍摄图片", "手动输入"};
            Dialog    alertDialog = new AlertDialog.Builder(this)
                    .setTitle("添加错解")
                    .setItems(arrayFruit, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which==0)
                            {
                                // Request code 2 is handled by onActivityResult, which reads the
                                // photo and stores it as a wrong solution.
                                Intent i = new Intent(DetailActivity.this, PhotoActivity.class);
                                i.putExtra("edit", "-1");
                                i.putExtra("fit", 0);
                                i.putExtra("subject", 2);   // 表示错解
                                startActivityForResult(i, 2);
                            }
                            else
                            {
                                final EditText inputServer = new EditText(DetailActivity.this);
                                inputServer.setFocusable(true);
                                AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                                builder.setTitle("手动添加错解").setView(inputServer)
                                        .setNegativeButton("取消", null);
                                builder.setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which)
                                            {// 获取编辑框内容
                                                // Empty input is rejected with a toast, and the
                                                // return skips the save; the dialog still closes,
                                                // because the positive button dismisses it.
                                                String data = inputServer.getText().toString();

                                                if(!AppUtils.beValSchool(data))
                                                {
                                                    AppUtils.showToast(DetailActivity.this,"内容不能为空");
                                                    return;
                                                }

                                                // A typed wrong solution gets topic type "3", which
                                                // AddContent uses to put it in the wrong list, and
                                                // is saved with the "2" code for InsertAnswer.
                                                String m_NowTime = AppUtils.getCurrentTime();
                                                TopicData m_TopicData = new TopicData();
                                                m_TopicData.m_Title = "";
                                                m_TopicData.m_Content = data;
                                                m_TopicData.m_UpdatedAt = m_NowTime;
                                                m_TopicData.m_Date   = m_NowTime;
                                                m_TopicData.m_TopicType = "3";
                                                m_TopicData.m_Sid       = m_AllTopicData.m_Topic.m_Sid;
                                                // A new random answer id; the same id goes into the
                                                // upload record below, linking the local row to the
                                                // queued upload.
                                                m_TopicData.m_Answerid  = UUID.randomUUID().toString();
                                                m_TopicData.m_Images    = null;
                                                DBTool.InsertAnswer(m_TopicData,"2");

                                                try
                                                {
                                                    JSONObject m_TmpAnswerJson  = new JSONObject();  // 添加错题解答内容
                                                    m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
                                                    m_TmpAnswerJson.put("title",m_TopicData.m_Title);
                                                    m_TmpAnswerJson.put("content",m_TopicData.m_Content);
                                                    m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
                                                    m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
                                                    m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
                                                    m_TmpAnswerJson.put("type","2");
                                                    // The upload record is queued between SendSign calls
                                                    // with 1 and 0 for MainView.m_ChildrenID; if put or
                                                    // InsertUpLoad throws, the catch skips the second
                                                    // SendSign call.
                                                    DBTool.SendSign(MainView.m_ChildrenID,1);
                                                    DBTool.InsertUpLoad(m_TmpAnswerJson,"2","");
                                                    DBTool.SendSign(MainView.m_ChildrenID,0);
                                                }
                                                catch (Exception e)
                                                {
                                                    AppUtils.logException(e);
                                                    e.printStackTrace();
                                                }

                                                // Appends the new row at once without reloading; it
                                                // runs even when queuing the upload failed, because
                                                // it sits after the catch.
                                                AddContent(m_TopicData);
                                            }
                                        });
                                builder.show();
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create();
            alertDialog.show();
        }
        else if( v== m_AddRight)
        {
            String[] arrayFruit = new String[] { "拍摄图片", "手动输入"};
            Dialog    alertDialog = new AlertDialog.Builder(this)
                    .setTitle("添加正解")
                    .setItems(arrayFruit, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which==0)
                            {
                                // Request code 3 is handled by onActivityResult, which stores the
                                // photo as a right solution.
                                Intent i = new Intent(DetailActivity.this, PhotoActivity.class);
                                i.putExtra("edit", "-1");
                                i.putExtra("fit", 0);
                                i.putExtra("subject", 3);   // 表示正解
                                startActivityForResult(i, 3);
                            }
                            else
                            {
                                final EditText inputServer = new EditText(DetailActivity.this);
                                inputServer.setFocusable(true);
                                AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                                builder.setTitle("手动添加正解").setView(inputServer)
                                        .setNegativeButton("取消", null);
                                builder.setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which)
                                            {// 获取编辑框内容
                                                String data = inputServer.getText().toString();
                                                if(!AppUtils.beValSchool(data))
                                                {
                                                    AppUtils.showToast(DetailActivity.this, "内容不能为空");
                                                    return;
                                                }

                                                String m_NowTime = AppUtils.getCurrentTime();
                                                TopicData m_TopicData = new TopicData();
                                                m_TopicData.m_Title = "";
                                                m_TopicData.m_Content = data;
                                                m_TopicData.m_UpdatedAt = m_NowTime;
                                                m_TopicData.m_Date   = m_NowTime;
                                                // Topic type "2" sends this row to m_RightLine in
                                                // AddContent, and it is saved with the "3" code for
                                                // InsertAnswer.
                                                m_TopicData.m_TopicType = "2";
                                                m_TopicData.m_Sid       = m_AllTopicData.m_Topic.m_Sid;
                                                m_TopicData.m_Answerid  = UUID.randomUUID().toString();
                                                m_TopicData.m_Images    = null;
                                                DBTool.InsertAnswer(m_TopicData,"3");

                                                try
                                                {
                                                    JSONObject m_TmpAnswerJson  = new JSONObject();  // 添加错题解答内容
                                                    m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
                                                    m_TmpAnswerJson.put("title",m_TopicData.m_Title);
                                                    m_TmpAnswerJson.put("content",m_TopicData.m_Content);
                                                    m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
                                                    m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
                                                    m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
                                                    m_TmpAnswerJson.put("type","3");
                                                    DBTool.SendSign(MainView.m_ChildrenID,1);
                                                    DBTool.InsertUpLoad(m_TmpAnswerJson,"3","");
                                                    DBTool.SendSign(MainView.m_ChildrenID,0);
                                                }
                                                catch (Exception e)
                                                {
                                                    AppUtils.logException(e);
                                                    e.printStackTrace();
                                                }
                                                AddContent(m_TopicData);
                                            }
                                        });
                                builder.show();
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .create();
            alertDialog.show();
        }
        else if( v == m_RightButton)
        {
            // The title-bar button offers edit (item 0) and delete (item 1).
            String[] arrayFruit = new String[] { "编辑", "删除"};
            Dialog    alertDialog = new AlertDialog.Builder(this)
                    .setTitle("错题详情")
                    .setItems(arrayFruit, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which==0)
                            {
                                // Flags ListActivity to reload its list, then opens
                                // AddTopicActivity in edit mode for this sid; when the user
                                // returns, onResume reloads this screen from the database.
                                ListActivity.b_NeedReLoad = true;
                                Intent intent = new Intent(DetailActivity.this, AddTopicActivity.class);
                                intent.putExtra("edit", 1);
                                intent.putExtra("sid", m_AllTopicData.m_Topic.m_Sid);
                                startActivity(intent);
                            }
                            else if(which==1)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                                builder.setTitle("是否确认删除").setNegativeButton("取消", null);
                                builder.setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which)
                                            {
                                                // Deletion queues an upload record with "del" set to
                                                // "1" and code "0", removes the local subject row,
                                                // flags the list for reload and closes. Only
                                                // JSONException is caught, so an error from the
                                                // database calls is not handled here.
                                                JSONObject m_RootObj = new JSONObject();
                                                try
                                                {
                                                    m_RootObj.put("id",m_AllTopicData.m_Topic.m_Sid);
                                                    m_RootObj.put("del","1");
                                                    DBTool.InsertUpLoad(m_RootObj,"0","");
                                                    DBTool.m_SubjectHelper.delete(m_AllTopicData.m_Topic.m_Sid);
                                                    ListActivity.b_NeedReLoad = true;
                                                    finish();
                                                }
                                                catch (JSONException e)
                                                {
                                                    AppUtils.logException(e);
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                builder.show();
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo taken for a wrong solution; a cancelled capture has a result other than
        // RESULT_OK and is ignored.
        if(requestCode==2 && resultCode==RESULT_OK)    // 添加错解
        {
            // Size extras from PhotoActivity; missing ones default to 0 and are still stored as
            // the strings "0.0".
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height", 0);
            // The photo is read from the fixed tmp.jpg path; if the file is missing, the method
            // returns and nothing is saved.
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data==null)
            {
                return;
            }

            String m_NowTime = AppUtils.getCurrentTime();
            Images m_TmpImage = new Images();
            // The dashless UUID serves as both the image id and its file name, so the name given
            // to writeImageToDisk is the same one the display code appends to the images
            // directory; the answer id is a separate UUID with dashes.
            String m_uuid = UUID.randomUUID().toString().replaceAll("-", "");
            m_TmpImage.answerid = UUID.randomUUID().toString();
            m_TmpImage.createdat = "";
            m_TmpImage.heigth = String.valueOf(f_Height);
            m_TmpImage.sid = m_uuid;
            m_TmpImage.imagepath = m_uuid;
            m_TmpImage.type = "3";
            m_TmpImage.updatedat = "";
            m_TmpImage.width = String.valueOf(f_Width);
            m_TmpImage.md5 = "";
            m_TmpImage.serverid = "";
            m_TmpImage.imagedata = m_Data;

            TopicData m_TopicData = new TopicData();
            m_TopicData.m_Title = "";
            m_TopicData.m_Content = "";
            m_TopicData.m_UpdatedAt = m_NowTime;
            m_TopicData.m_Date   = m_NowTime;
            m_TopicData.m_TopicType = "3";
            m_TopicData.m_Sid       = m_AllTopicData.m_Topic.m_Sid;
            m_TopicData.m_Answerid  = m_TmpImage.answerid;
            m_TopicData.m_Images    = m_TmpImage;
            // The answer row is saved first, then the image file and image row, then both upload
            // records.
            DBTool.InsertAnswer(m_TopicData,"2");

            UpdateService.writeImageToDisk(m_Data,m_TmpImage.sid);
            DBTool.m_ImageHelper.AddImage(m_TmpImage);
            try
            {
                JSONObject m_TmpAnswerJson  = new JSONObject();  // 添加错题解答内容
                m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
                m_TmpAnswerJson.put("title",m_TopicData.m_Title);
                m_TmpAnswerJson.put("content",m_TopicData.m_Content);
                m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
                m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
                m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
                m_TmpAnswerJson.put("type","2");
                // The answer is queued with code "2", and the image with code "4" plus the image
                // id as the third argument.
                DBTool.InsertUpLoad(m_TmpAnswerJson, "2", "");
                if(m_TopicData.m_Images !=null )          // 添加图片
                {
                    Images     m_ImageData = m_TopicData.m_Images;
                    JSONObject m_ImageJson = new JSONObject();
                    m_ImageJson.put("id", m_ImageData.sid);
                    m_ImageJson.put("answerid",m_TopicData.m_Answerid);
                    m_ImageJson.put("type", "2");
                    m_ImageJson.put("md5", "");
                    m_ImageJson.put("newupdatedAt", m_TopicData.m_UpdatedAt);
                    m_ImageJson.put("newcreatedAt", m_TopicData.m_Date);
                    m_ImageJson.put("width", m_ImageData.width);
                    m_ImageJson.put("height", m_ImageData.heigth);
                    DBTool.SendSign(MainView.m_ChildrenID,1);
                    DBTool.InsertUpLoad(m_ImageJson, "4", m_ImageData.sid);
                    DBTool.SendSign(MainView.m_ChildrenID,0);
                }
            }
            catch (Exception e)
            {
                AppUtils.logException(e);
                e.printStackTrace();
            }

            AddContent(m_TopicData);
        }
        else if(requestCode==3 && resultCode==RESULT_OK)
        {
            // Same flow as request code 2, but the image type, topic type and InsertAnswer code
            // mark it as a right solution, and its updatedat is set to the current time.
            float f_Width = data.getFloatExtra("width",0);
            float f_Height = data.getFloatExtra("height", 0);
            byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory()+"/.dalmevel/images/tmp.jpg");
            if(m_Data==null)
            {
                return;
            }

            String m_NowTime = AppUtils.getCurrentTime();
            Images m_TmpImage = new Images();
            String m_uuid = UUID.randomUUID().toString().replaceAll("-", "");
            m_TmpImage.answerid = UUID.randomUUID().toString();
            m_TmpImage.createdat = "";
            m_TmpImage.heigth = String.valueOf(f_Height);
            m_TmpImage.sid = m_uuid;
            m_TmpImage.imagepath = m_uuid;
            m_TmpImage.type = "2";
            m_TmpImage.updatedat = m_NowTime;
            m_TmpImage.width = String.valueOf(f_Width);
            m_TmpImage.md5 = "";
            m_TmpImage.serverid = "";
            m_TmpImage.imagedata = m_Data;

            TopicData m_TopicData = new TopicData();
            m_TopicData.m_Title = "";
            m_TopicData.m_Content = "";
            m_TopicData.m_UpdatedAt = m_NowTime;
            m_TopicData.m_Date   = m_NowTime;
            m_TopicData.m_TopicType = "2";
            m_TopicData.m_Sid       = m_AllTopicData.m_Topic.m_Sid;
            m_TopicData.m_Answerid  = m_TmpImage.answerid;
            m_TopicData.m_Images    = m_TmpImage;
            DBTool.InsertAnswer(m_TopicData,"3");

            UpdateService.writeImageToDisk(m_Data,m_TmpImage.sid);
            DBTool.m_ImageHelper.AddImage(m_TmpImage);
            try
            {
                JSONObject m_TmpAnswerJson  = new JSONObject();  // 添加错题解答内容
                m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
                m_TmpAnswerJson.put("title",m_TopicData.m_Title);
                m_TmpAnswerJson.put("content",m_TopicData.m_Content);
                m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
                m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
                m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
                m_TmpAnswerJson.put("type","3");
                DBTool.SendSign(MainView.m_ChildrenID,1);
                DBTool.InsertUpLoad(m_TmpAnswerJson, "3", "");
                DBTool.SendSign(MainView.m_ChildrenID,0);
                if(m_TopicData.m_Images !=null )          // 添加图片
                {
                    Images     m_ImageData = m_TopicData.m_Images;
                    JSONObject m_ImageJson = new JSONObject();
                    m_ImageJson.put("id", m_ImageData.sid);
                    m_ImageJson.put("answerid",m_TopicData.m_Answerid);
                    m_ImageJson.put("type", "3");
                    m_ImageJson.put("md5", "");
                    m_ImageJson.put("newupdatedAt", m_TopicData.m_UpdatedAt);
                    m_ImageJson.put("newcreatedAt", m_TopicData.m_Date);
                    m_ImageJson.put("width", m_ImageData.width);
                    m_ImageJson.put("height", m_ImageData.heigth);
                    DBTool.InsertUpLoad(m_ImageJson, "4", m_ImageData.sid);
                }
            }
            catch (Exception e)
            {
                AppUtils.logException(e);
                e.printStackTrace();
            }
            AddContent(m_TopicData);
        }
    }

    /**
     * Builds one solution row like those in onResume, but the header shows the raw m_Date without
     * a "错解N" or "正解N" number. The single attached image is loaded by ImageLoader from its local
     * file URL, with no scaling against m_BigWidth. Topic type "3" puts the row in the wrong list
     * and anything else in the right list. Callers set m_Content to the typed text or "", never
     * null.
     */
    private void AddContent(TopicData topicdata)
    {
        LayoutInflater inflater = getLayoutInflater();
        View m_View = inflater.inflate(R.layout.topicextarlayout, null);
        TextView m_Time = (TextView) m_View.findViewById(R.id.time);
        m_Time.setText(topicdata.m_Date);
        TextView m_Content = (TextView) m_View.findViewById(R.id.content);
        if(topicdata.m_Content.equals(""))
        {
            m_Content.setVisibility(View.GONE);
        }
        m_Content.setText(topicdata.m_Content);

        LinearLayout m_Layout = (LinearLayout) m_View.findViewById(R.id.imageline);
        // Only the one image in m_Images is shown; typed solutions set it to null and show text
        // alone.
        if(topicdata.m_Images!=null)
        {
            final View   m_SubView = inflater.inflate(R.layout.imagelayout, null);
            final Images m_Tmp     = topicdata.m_Images;
            final ImageView    m_ImageView = (ImageView) m_SubView.findViewById(R.id.imgview);
            m_ImageView.setClickable(true);
            final String m_ImageDetail = Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Tmp.imagepath;
            m_ImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(DetailActivity.this, ImageDetailActivity.class);
                    intent.putExtra("file", m_ImageDetail);
                    startActivity(intent);
                }
            });

            final String m_Url = "file:///mnt/sdcard/.dalmevel/images/" + m_Tmp.imagepath;
            m_ImageView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ImageLoader.getInstance().displayImage(m_Url,m_ImageView);
                }
            });

            m_Layout.addView(m_SubView);
        }
        if(topicdata.m_TopicType.equals("3"))
        {
            m_ErrorLine.addView(m_View);
        }
        else
        {
            m_RightLine.addView(m_View);
        }
    }

    /**
     * Label layout needs the container's measured width, which is 0 before the first layout pass;
     * window focus arrives after the window has been laid out, so the width is known here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && b_Init ==false)
        {
            InitLable();
        }
    }


    /**
     * Builds a color list in the same order as the label tokens: type, source, each knowledge
     * word, then each label word. It joins those texts with spaces, splits them again and pairs
     * each non-empty token with the next color. Chips are measured with a Paint at the chip text
     * size and wrapped into new horizontal rows when the current row runs out of room.
     */
    private void InitLable()
    {
        ArrayList<String> m_ColorList = new ArrayList<String>();
        if(!m_AllTopicData.m_Topic.m_TopicType.equals(""))
        {
            m_ColorList.add("#52a4f0");
        }

        if(!m_AllTopicData.m_Topic.m_Source.equals(""))
        {
            m_ColorList.add("#12979c");
        }

        // split(" ") on "a  b" gives "a", "", "b"; empty parts are skipped here and again in the
        // layout loop, so colors and tokens are counted the same way.
        String[] m_KLList = m_AllTopicData.m_Topic.m_KnowLedge.split(" ");
        for(int i=0;i<m_KLList.length;i++)
        {
            if(!m_KLList[i].equals(""))
            {
                m_ColorList.add("#f48276");
            }
        }

        String[] m_LList = m_AllTopicData.m_Topic.m_Label.split(" ");
        for(int i=0;i<m_LList.length;i++)
        {
            if(!m_LList[i].equals(""))
            {
                m_ColorList.add("#895d98");
            }
        }

        // 类型中文名字 来源 知识点 考点
        String m_TopicType = "";
        try
        {
            // The stored type is an index into MainView.m_TopicTypeList; for example "2" shows the
            // name at index 2. An index past the end, or a non-number, leaves the name empty; a
            // negative index throws on get and is logged.
            int TopicTypeValue = Integer.valueOf(m_AllTopicData.m_Topic.m_TopicType);
            if(TopicTypeValue < MainView.m_TopicTypeList.size())
            {
                LabelData m_Tmp = MainView.m_TopicTypeList.get(TopicTypeValue);
                m_TopicType = m_Tmp.m_Name;
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }

        String m_LableStr = m_TopicType+" "+
                m_AllTopicData.m_Topic.m_Source+" "+
                m_AllTopicData.m_Topic.m_KnowLedge+" "+
                m_AllTopicData.m_Topic.m_Label;

        String[] m_LabelStrList = m_LableStr.split(" ");
        LinearLayout container = (LinearLayout) findViewById(R.id.labelline);
        container.removeAllViews();
        // Usable row width is the measured width minus left and right padding.
        int containerWidth = container.getMeasuredWidth() - container.getPaddingRight() - container.getPaddingLeft();
        LayoutInflater inflater = getLayoutInflater();

        Paint paint = new Paint();
        // This template view is inflated only to read the chip's padding and text size, and is
        // never added to the layout.
        TextView m_TextView = (TextView) inflater.inflate(R.layout.buttonlayout, null);
        final int itemPadding = m_TextView.getCompoundPaddingLeft() + m_TextView.getCompoundPaddingRight();
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(0, 0, itemMargins, 0);
        paint.setTextSize(m_TextView.getTextSize());

        // The first row is added at once without a top margin; later rows use params, which adds
        // lineMargins on top.
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, lineMargins, 0, 0);

        int remainWidth = containerWidth;
        Boolean b_Do = false;
        int c = 0;
        // The loop stops at whichever runs out first, tokens or colors. Example with a 300px row,
        // itemMargins 8 and chip widths 120, 100, 90: 300>120 fits, leaving 172; 172>100 fits,
        // leaving 64; 64 is not above 90, so a new row starts, leaving 202.
        for (int i = 0; i < m_LabelStrList.length && c < m_ColorList.size(); ++i)
        {
            String text = m_LabelStrList[i];
            if(text.equals(""))
            {
                continue;
            }
            b_Do = true;
            String colortext = m_ColorList.get(c++);
            float itemWidth = paint.measureText(text) + itemPadding;
            if (remainWidth > itemWidth)
            {
                addItemView(inflater, layout, tvParams, text, itemWidth,colortext);
            }
            else
            {
                // Before a row is closed, its last chip loses its right margin, so rows do not end
                // with a gap.
                resetTextViewMarginsRight(layout);
                layout = new LinearLayout(this);
                layout.setLayoutParams(params);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                addItemView(inflater, layout, tvParams, text, itemWidth,colortext);
                container.addView(layout);
                remainWidth = containerWidth;
            }
            // Rounds the remaining width to the nearest pixel before taking off the margin.
            remainWidth = (int) (remainWidth - itemWidth + 0.5f);
            remainWidth -= itemMargins;
        }

        // Only when at least one chip was placed does the last row get its trailing margin
        // removed.
        if (b_Do)
        {
            resetTextViewMarginsRight(layout);
        }
    }

    /**
     * Swaps the last child's params for fresh WRAP_CONTENT ones with no margins. An empty group
     * returns null from getChildAt(-1) and is left alone; a child that is not a TextView throws
     * and is logged.
     */
    private void resetTextViewMarginsRight(ViewGroup viewGroup)
    {
        try
        {
            TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            if (tempTextView != null)
            {
                tempTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds one colored chip whose width is fixed to the measured text width plus padding, cut to
     * an int, so 87.6 becomes 87. The same params object is shared by every chip in the row.
     */
    private void addItemView(LayoutInflater inflater,
                             ViewGroup viewGroup,
                             ViewGroup.LayoutParams params, String text, float length, String colortext)
    {
        TextView tvItem = (TextView) inflater.inflate(R.layout.buttonlayout, null);
        tvItem.setText(text);
        tvItem.setBackgroundColor(Color.parseColor(colortext));
        int i_Length = (int)length;
        tvItem.setWidth(i_Length);
        viewGroup.addView(tvItem, params);
    }
}
