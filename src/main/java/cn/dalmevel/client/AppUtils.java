package cn.dalmevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's one helper: posts to the backend, toasts, sizes, files and times.
 */
public class AppUtils {

    /**
     * The backend's address: every /interface/, /if/ and /iftextbook/ path is posted here, and the
     * object store (answer photo uploads) is served here too.
     */
    public static String host = "http://127.0.0.1:18080";

    /** Requests sent and not yet answered. */
    public static final AtomicInteger pending = new AtomicInteger();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts json to path on a worker thread; h gets what 200 with the reply, or obj null on failure. */
    public static void postJson(final String path, final String json, final Handler h) {
        pending.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = postSync(path, json);
                if (h != null) {
                    Message msg = h.obtainMessage(200, reply);
                    h.sendMessage(msg);
                }
                pending.decrementAndGet();
            }
        }).start();
    }

    /** Posts json to path and returns the reply, or null on failure. Not for the main thread. */
    public static String postSync(String path, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : host + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return new String(readAll(conn.getInputStream()), "UTF-8");
        }
        catch (Exception e) {
            logException(e);
            return null;
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Readies the next request; posts here need no set-up, so this does nothing. */
    public static void prepareRequest() {
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /** Shows a short toast; from a worker thread it is posted to the main thread. */
    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text);
                }
            });
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows a message in the middle of the window. */
    public static void showMessage(String msg, Context context, Window window) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** The script the word page loads into a finished dictionary page: it defines startHide(), which hides the site's own header and footer. */
    public static String getPageUrl() {
        return "javascript:window.startHide=function(){var ids=['b_header','b_footer'];"
                + "for(var i=0;i<ids.length;i++){var e=document.getElementById(ids[i]);if(e)e.style.display='none';}"
                + "return 1;};void(0);";
    }

    public static int dpToPx(float dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    public static int scaleWidth(float dp, int screenWidth) {
        return (int) (dp * screenWidth / 720f + 0.5f);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void logException(Exception e) {
        Log.e("dalmevel", "exception", e);
    }

    /** The bytes of the file, or null when it can't be read. */
    public static byte[] readFileBytes(String path) {
        File file = new File(path);
        if (!file.isFile())
            return null;
        try {
            return readAll(new FileInputStream(file));
        }
        catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** The storage root that holds .dalmevel/images and answerapp/images. */
    public static String getRootPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Reads a data file shipped with the app; "" when absent. Asset names keep to ASCII, so a name
     * with other characters (a knowledge tree named by edition, grade and term) is stored URL-encoded.
     */
    public static String loadText(String fileName) {
        try {
            return new String(readAll(MainApplication.instance.getAssets().open(android.net.Uri.encode(fileName, "/"))), "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME, Locale.CHINA).format(new Date());
    }

    /** Server or local time ("yyyy-MM-dd HH:mm:ss", or ISO with T and Z) as a Date; now when unreadable. */
    public static Date parseDate(String time) {
        if (time != null) {
            String t = time.replace('T', ' ');
            if (t.length() > 19)
                t = t.substring(0, 19);
            try {
                SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.CHINA);
                if (time.endsWith("Z"))
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(t);
            }
            catch (Exception e) {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(t);
                }
                catch (Exception e1) {
                    // falls through
                }
            }
        }
        return new Date();
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }

    /** Server time as display text with the time of day. */
    public static String formatDate(String time) {
        return formatTime(parseDate(time));
    }

    /** Server time as display text, the date alone. */
    public static String ParseTimeNoTime(String time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(parseDate(time));
    }

    public static String addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static boolean checkLength6(String str) {
        return str != null && str.trim().length() > 0 && str.length() <= 6;
    }

    public static boolean checkLength12(String str) {
        return str != null && str.trim().length() > 0 && str.length() <= 12;
    }

    public static boolean beValSchool(String str) {
        return str != null && str.trim().length() > 0;
    }

    /** A paper name of Chinese, English letters or digits. */
    public static boolean isValidName(String str) {
        return str != null && str.matches("[\\u4e00-\\u9fa5A-Za-z0-9]+");
    }

    /** The code of a subject, as the title and knowledge files are named. */
    public static String getSubjectId(String subjectName) {
        String[] names = {"语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治"};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(subjectName))
                return String.valueOf(i + 1);
        return "";
    }

    public static int getSearchModel(Context context) {
        return context.getSharedPreferences("dalmevel", Activity.MODE_PRIVATE).getInt("dalmevel_searchmodel", 0);
    }

    public static boolean isAutoDownload(Context context) {
        return context.getSharedPreferences("dalmevel", Activity.MODE_PRIVATE).getBoolean("dalmevel_downloadtype", false);
    }

    public static int getUseType(Context context) {
        return context.getSharedPreferences("dalmevel", Activity.MODE_PRIVATE).getInt("dalmevel_usetype", 1);
    }

    /** AES with a 16-character key over base64 text. */
    public static String decrypt(String cipher, String key16) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key16.getBytes("UTF-8"), "AES"));
        return new String(c.doFinal(Base64.decode(cipher, Base64.DEFAULT)), "UTF-8");
    }

    /** Shares the app through the system's share sheet. */
    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + host);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }
}
