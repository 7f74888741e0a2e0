/*
 * Runs a background loop that ticks once a second and, when the interval has passed or a screen
 * asks, runs syncOnce. A pass first drains the upload queue, then asks the backend for the child's
 * questions and downloads those the local store reports as outdated, writing each question's
 * images to the image folder. Two broadcasts bracket every pass, and the second one carries the
 * pass's outcome. The static parse and download helpers are used without the service running; they
 * share only the image folder layout under external storage.
 */
package cn.dalmevel.client;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dalmevel.client.db.DBTool;
import cn.dalmevel.client.db.Images;
import cn.dalmevel.client.db.Upload;
import cn.dalmevel.client.model.ImageInfo;

/**
 * Keeps the local notebook and the backend in step: every i_Time seconds, or at once when a
 * screen sets syncCounter high, it runs one sync pass (only on Wi-Fi while the setting
 * "dalmevel_wifi" is on) and tells MainView by the "cn.dalmevel.re" broadcast whether it is
 * running ("update") and whether the last pass failed ("error").
 */
public class UpdateService extends Service {

    /** Seconds between two sync passes. */
    public static int i_Time = 360;
    /** A screen sets it to i_Time or more to ask for a pass now. */
    public static volatile int syncCounter = 0;
    /**
     * Rows still queued during the current upload loop, recounted before each row and reset to 0
     * once the queue is empty.
     */
    public static int g_UploadCount = 0;
    /**
     * Questions still to download in the current pass, counted down as each one is saved.
     */
    public static int g_DownloadCount = 0;

    /**
     * Written on the main thread in onDestroy and read by the worker loop, hence volatile.
     */
    private volatile boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the local store only if no screen has done so already.
        if (DBTool.m_UploadHelper == null)
            new DBTool().Init(this);
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting at i_Time makes the first tick run a pass at once, if mayRun allows it.
                int elapsed = i_Time;
                while (running) {
                    // While mayRun refuses, elapsed keeps growing, so a pass runs on the first
                    // tick after Wi-Fi appears. Both counters are reset before the pass, so a
                    // request made during the pass waits for the next one.
                    if ((elapsed >= i_Time || syncCounter >= i_Time) && mayRun()) {
                        elapsed = 0;
                        syncCounter = 0;
                        sendState(true, false);
                        // The second broadcast is sent only after the pass returns, so listeners
                        // see update=true for the whole pass.
                        sendState(false, !syncOnce());
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the worker thread for good.
                        return;
                    }
                    // With i_Time 360 and one-second sleeps, passes start about six minutes apart
                    // plus the time each pass takes.
                    elapsed++;
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // The loop checks this only between ticks, so a pass that is running finishes first.
        running = false;
        super.onDestroy();
    }

    /** Whether a pass may run now: with the Wi-Fi-only setting on, only on Wi-Fi. */
    private boolean mayRun() {
        // With the setting off, any connection, or none, is allowed.
        if (!getSharedPreferences("dalmevel", MODE_PRIVATE).getBoolean("dalmevel_wifi", false))
            return true;
        NetworkInfo m_Info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network also counts as not Wi-Fi.
        return m_Info != null && m_Info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void sendState(boolean update, boolean error) {
        Intent intent = new Intent("cn.dalmevel.re");
        intent.putExtra("update", update);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * One sync pass; false when it failed. It sends the upload queue to the backend oldest row
     * first, each row removed once the backend has it, and then fetches the child's questions that
     * are newer on the backend than here, and the review state (serviceid) of each.
     */
    boolean syncOnce() {
        Upload m_Upload;
        // Each successful row is deleted, so the next query returns the following row. Any failure
        // returns at once, leaving that row and all later ones for the next pass and skipping the
        // download step.
        while ((m_Upload = DBTool.m_UploadHelper.QueryOneUpload()) != null) {
            g_UploadCount = DBTool.m_UploadHelper.CountUpload();
            try {
                JSONObject m_RootObj = new JSONObject();
                m_RootObj.put("userid", MainView.m_SelfID);
                m_RootObj.put("type", m_Upload.type);
                // jsondata is stored as JSON text; text that does not parse throws here and fails
                // the pass at this row.
                m_RootObj.put("jsondata", new JSONObject(m_Upload.jsondata));
                m_RootObj.put("imagename", m_Upload.imagename);
                // When the named file cannot be read, the record is still sent, just without
                // imagedata.
                if (m_Upload.imagename != null && !m_Upload.imagename.equals("")) {
                    byte[] m_Data = AppUtils.readFileBytes(Environment.getExternalStorageDirectory() + "/.dalmevel/images/" + m_Upload.imagename);
                    if (m_Data != null)
                        m_RootObj.put("imagedata", Base64.encodeToString(m_Data, Base64.NO_WRAP));
                }
                String m_Result = AppUtils.postSync("/interface/uploaddata", m_RootObj.toString());
                // Only an "error" value of the string "false" counts as success; a reply without
                // that key throws and fails the pass.
                if (m_Result == null || !new JSONObject(m_Result).getString("error").equals("false"))
                    return false;
                // The row is deleted only after the backend confirmed it, so a failed send is
                // retried rather than lost.
                DBTool.DeleteUpload(m_Upload.sid);
            }
            catch (JSONException e) {
                AppUtils.logException(e);
                return false;
            }
        }
        g_UploadCount = 0;

        try {
            JSONObject m_RootObj = new JSONObject();
            m_RootObj.put("userid", MainView.m_SelfID);
            m_RootObj.put("sendid", MainView.m_ChildrenID);
            String m_Result = AppUtils.postSync("/interface/getsubjectclient", m_RootObj.toString());
            if (m_Result == null)
                return false;
            JSONObject m_JsonObject = new JSONObject(m_Result);
            if (!m_JsonObject.getString("error").equals("false"))
                return false;
            JSONArray m_JsonArray = m_JsonObject.getJSONArray("data");
            ArrayList<JSONObject> m_NeedList = new ArrayList<JSONObject>();
            for (int i = 0; i < m_JsonArray.length(); i++) {
                JSONObject m_Subject = m_JsonArray.getJSONObject(i);
                // Only questions the local store reports as outdated are downloaded; the rest are
                // left as they are.
                if (DBTool.FindNeedUpdate(m_Subject.getString("id"), m_Subject.getString("newupdatedAt")))
                    m_NeedList.add(m_Subject);
            }
            g_DownloadCount = m_NeedList.size();
            for (int i = 0; i < m_NeedList.size(); i++) {
                // A JSONException here aborts the pass. Questions saved earlier in this pass stay
                // saved, and the review-state loop below does not run.
                saveSubject(m_NeedList.get(i));
                g_DownloadCount--;
            }
            // Review state is refreshed for every question returned, not only the downloaded ones;
            // optString yields "" when serviceid is absent.
            for (int i = 0; i < m_JsonArray.length(); i++)
                DBTool.m_SubjectHelper.UpdateSubjectRighttime(m_JsonArray.getJSONObject(i).getString("id"), m_JsonArray.getJSONObject(i).optString("serviceid"));
        }
        catch (JSONException e) {
            AppUtils.logException(e);
            return false;
        }
        return true;
    }

    /** Stores one downloaded question, its stem, answers and images, in the local store. */
    private static void saveSubject(JSONObject m_Subject) throws JSONException {
        AllTopicData m_TopicData = new AllTopicData();
        m_TopicData.m_Topic = new TopicData();
        m_TopicData.m_Topic.m_Sid = m_Subject.getString("id");
        m_TopicData.m_Topic.m_Classifyid = m_Subject.getString("classifyid");
        m_TopicData.m_Topic.m_TopicType = m_Subject.getString("subjecttype");
        m_TopicData.m_Topic.m_Label = m_Subject.getString("tag");
        m_TopicData.m_Topic.m_Comment = m_Subject.getString("comment");
        m_TopicData.m_Topic.m_KnowLedge = m_Subject.getString("knowledge");
        m_TopicData.m_Topic.m_Source = m_Subject.getString("source");
        m_TopicData.m_Topic.m_UpdatedAt = m_Subject.getString("newupdatedAt");
        m_TopicData.m_Topic.m_Date = m_Subject.getString("newcreatedAt");
        m_TopicData.m_ErrorList = new ArrayList<TopicData>();
        m_TopicData.m_RightList = new ArrayList<TopicData>();

        JSONArray m_AnswerArray = m_Subject.getJSONArray("answers");
        for (int i = 0; i < m_AnswerArray.length(); i++) {
            JSONObject m_AnswerObject = m_AnswerArray.getJSONObject(i);
            String m_Type = m_AnswerObject.getString("type");
            // The record typed DBTool.TOPIC carries the question's own stem, so its id, title and
            // content go into the question itself. Records typed DBTool.ANSWER go to the error
            // list, and any other type goes to the right list.
            TopicData m_Answer = m_Type.equals(DBTool.TOPIC) ? m_TopicData.m_Topic : new TopicData();
            m_Answer.m_Answerid = m_AnswerObject.getString("id");
            m_Answer.m_Title = m_AnswerObject.getString("title");
            m_Answer.m_Content = m_AnswerObject.getString("content");
            if (!m_Type.equals(DBTool.TOPIC)) {
                m_Answer.m_Sid = m_AnswerObject.getString("subjectid");
                m_Answer.m_Date = m_AnswerObject.getString("newcreatedAt");
                m_Answer.m_UpdatedAt = m_AnswerObject.getString("newupdatedAt");
                if (m_Type.equals(DBTool.ANSWER))
                    m_TopicData.m_ErrorList.add(m_Answer);
                else
                    m_TopicData.m_RightList.add(m_Answer);
            }

            JSONArray m_ImageArray = m_AnswerObject.getJSONArray("images");
            for (int f = 0; f < m_ImageArray.length(); f++) {
                JSONObject m_ImageObject = m_ImageArray.getJSONObject(f);
                Images m_Images = new Images();
                m_Images.sid = m_ImageObject.getString("id");
                // An image already in the store is neither rewritten nor re-added.
                if (DBTool.m_ImageHelper.HaveImages(m_Images.sid))
                    continue;
                m_Images.answerid = m_ImageObject.getString("answerid");
                m_Images.type = m_ImageObject.getString("type");
                // The file on disk is named by the image id, and imagepath stores that id.
                m_Images.imagepath = m_Images.sid;
                m_Images.width = m_ImageObject.getString("width");
                m_Images.heigth = m_ImageObject.getString("height");
                m_Images.createdat = m_ImageObject.getString("newcreatedAt");
                m_Images.updatedat = m_ImageObject.getString("newupdatedAt");
                byte[] m_Bytes = Base64.decode(m_ImageObject.getString("imagedata"), Base64.DEFAULT);
                writeImageToDisk(m_Bytes, m_Images.sid);
                // saveImage only logs write errors, so comparing the file size with the decoded
                // byte count is how a failed write is noticed. It fails the pass before the image
                // row is added.
                if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dalmevel/images/" + m_Images.sid).length() != m_Bytes.length)
                    throw new JSONException("image " + m_Images.sid + " not written");
                DBTool.m_ImageHelper.AddImage(m_Images);
            }
        }

        // A sid of null on the returned record means the question is not stored yet.
        if (DBTool.m_SubjectHelper.QueryOneSubject(m_TopicData.m_Topic.m_Sid).sid == null)
            DBTool.InsertTopicData(m_TopicData);
        else
            DBTool.UpdateTopicData(m_TopicData);
    }

    /** Writes the bytes to the app's image folder under the given root. */
    public static void saveImage(byte[] data, String name, String rootDir) {
        File dir = new File(rootDir + "/.dalmevel/images/");
        dir.mkdirs();
        try {
            // An existing file of the same name is overwritten; errors are only logged, so callers
            // check the file size.
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(data);
            out.close();
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /** Writes the bytes to the app's image folder on external storage. */
    public static void writeImageToDisk(byte[] data, String name) {
        saveImage(data, name, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Downloads url into rootDir/.dalmevel/images/fileName; true when the file was saved. */
    public static boolean downloadFile(String url, String fileName, String rootDir) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout 10 s, read timeout 30 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            byte[] data = AppUtils.readAll(conn.getInputStream());
            // An empty body is treated as a failure rather than saved as an empty file.
            if (data.length == 0)
                return false;
            saveImage(data, fileName, rootDir);
            // Success requires the file on disk to be exactly as long as the body received.
            return new File(rootDir + "/.dalmevel/images/" + fileName).length() == data.length;
        }
        catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
        finally {
            // The connection is released on every path, including early returns and exceptions.
            if (conn != null)
                conn.disconnect();
        }
    }
    /**
     * One question as the /if/ endpoints give it (basket rows, class data, /if/onesubject):
     * {id, subjectid, classifyid, count, correctcount, mistakecount, sendid, displaytype, content,
     * images:[image], wrong:[{content, images}], right:[{content, images}]}, where an image is
     * {id, answerid, type, width, height, createdAt, updatedAt, subjectid, topicid}. Null when the
     * record can't be read, so that the caller skips it.
     */
    public static PaperItem parsePaperItem(JSONObject json) {
        try {
            PaperItem item = new PaperItem();
            item.sendId = json.optString("sendid");
            // A missing displaytype becomes 0.
            item.displayType = json.optInt("displaytype");
            // id is the only required field here; without it the whole item is null.
            item.topic.id = json.getString("id");
            // With no subjectid the question's own id is used; missing counts become "1", "0" and
            // "0".
            item.topic.subjectId = json.optString("subjectid", item.topic.id);
            item.topic.classId = json.optString("classifyid");
            item.topic.count = json.optString("count", "1");
            item.topic.correctCount = json.optString("correctcount", "0");
            item.topic.mistakeCount = json.optString("mistakecount", "0");
            item.topic.text = json.optString("content");
            // Missing image or answer arrays become empty lists.
            item.topic.images = parseImages(json.optJSONArray("images"));
            item.wrongAnswers = parseAnswers(json.optJSONArray("wrong"));
            item.rightAnswers = parseAnswers(json.optJSONArray("right"));
            return item;
        }
        catch (JSONException e) {
            AppUtils.logException(e);
            return null;
        }
    }

    private static List<AnswerRecord> parseAnswers(JSONArray array) throws JSONException {
        List<AnswerRecord> answers = new ArrayList<AnswerRecord>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AnswerRecord answer = new AnswerRecord();
            answer.text = json.optString("content");
            answer.images = parseImages(json.optJSONArray("images"));
            answers.add(answer);
        }
        return answers;
    }

    private static List<ImageInfo> parseImages(JSONArray array) throws JSONException {
        List<ImageInfo> images = new ArrayList<ImageInfo>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ImageInfo image = new ImageInfo();
            // An image without an id throws, which makes parsePaperItem return null for the whole
            // question.
            image.imageId = json.getString("id");
            image.answerId = json.optString("answerid");
            image.width = json.optString("width");
            image.height = json.optString("height");
            image.subjectId = json.optString("subjectid");
            image.topicId = json.optString("topicid");
            images.add(image);
        }
        return images;
    }
    /** ClientDealType of a marked paper's answer record and of its photo record (upload queue kinds). */
    public static final String updatePaperExMainsubject = DBTool.ANSWER;
    public static final String updatePaperExAttachmentList = DBTool.IMAGES;
}
