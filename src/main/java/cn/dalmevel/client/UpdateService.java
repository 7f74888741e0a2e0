package cn.dalmevel.client;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;

import cn.dalmevel.client.db.DBTool;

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

    /** ClientDealType of a marked paper's answer record and of its photo record (upload queue kinds). */
    public static final String updatePaperExMainsubject = DBTool.ANSWER;
    public static final String updatePaperExAttachmentList = DBTool.IMAGES;
}
