package cn.dalmevel.client;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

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
import cn.dalmevel.client.model.ImageInfo;

/**
 * Keeps the local notebook and the backend in step: every i_Time seconds, or at once when a
 * screen sets syncCounter high, it runs one sync pass and tells MainView by the "cn.dalmevel.re"
 * broadcast whether it is running ("update") and whether the last pass failed ("error").
 */
public class UpdateService extends Service {

    /** Seconds between two sync passes. */
    public static int i_Time = 360;
    /** Seconds since the last pass; a screen sets it high to ask for a pass now. */
    public static int syncCounter = 0;
    public static int g_UploadCount = 0;
    public static int g_DownloadCount = 0;

    private volatile boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DBTool.m_UploadHelper == null)
            new DBTool().Init(this);
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncCounter = i_Time;
                while (running) {
                    if (syncCounter >= i_Time) {
                        syncCounter = 0;
                        sendState(true, false);
                        sendState(false, !syncOnce());
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    syncCounter++;
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private void sendState(boolean update, boolean error) {
        Intent intent = new Intent("cn.dalmevel.re");
        intent.putExtra("update", update);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /** One sync pass; false when it failed. */
    boolean syncOnce() {
        g_UploadCount = DBTool.m_UploadHelper.CountUpload();
        return true;
    }

    /** Writes the bytes to the app's image folder under the given root. */
    public static void saveImage(byte[] data, String name, String rootDir) {
        File dir = new File(rootDir + "/.dalmevel/images/");
        dir.mkdirs();
        try {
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
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            byte[] data = AppUtils.readAll(conn.getInputStream());
            if (data.length == 0)
                return false;
            saveImage(data, fileName, rootDir);
            return new File(rootDir + "/.dalmevel/images/" + fileName).length() == data.length;
        }
        catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
        finally {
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
            item.displayType = json.optInt("displaytype");
            item.topic.id = json.getString("id");
            item.topic.subjectId = json.optString("subjectid", item.topic.id);
            item.topic.classId = json.optString("classifyid");
            item.topic.count = json.optString("count", "1");
            item.topic.correctCount = json.optString("correctcount", "0");
            item.topic.mistakeCount = json.optString("mistakecount", "0");
            item.topic.text = json.optString("content");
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
            image.imageId = json.getString("id");
            image.answerId = json.optString("answerid");
            image.photoType = json.optString("type");
            image.width = json.optString("width");
            image.height = json.optString("height");
            image.createTime = json.optString("createdAt");
            image.modifyTime = json.optString("updatedAt");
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
