package cn.dalmevel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.dalmevel.backend.Backend;
import cn.dalmevel.client.db.DBTool;

/**
 * Points the app at the backend stand-in and runs the main looper until the replies are in; holds
 * the small steps the tests share (dialogs, popups, files, preferences, the local store).
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Starts the stand-in once and points the app at it. The other addresses the code names (its
     * CDN and image hosts) reach the stand-in too, as the HTTP proxy, so no request leaves loopback.
     */
    public static Backend backend() {
        try {
            Backend b = Backend.start(0);
            AppUtils.host = b.url();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(URI.create(b.url()).getPort()));
            return b;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs posted work until no request is pending and the looper is idle. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (AppUtils.pending.get() == 0)
                quiet++;
            else
                quiet = 0;
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds (work on the app's own threads, outside AppUtils.pending). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            settle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The AlertDialog shown last (a loading dialog may have shown after it), or null. */
    public static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog)
                return (AlertDialog) shown.get(i);
        return null;
    }

    /** The title of that AlertDialog, or null. */
    public static String alertTitle() {
        AlertDialog d = alert();
        TextView title = d == null ? null : d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** Clicks that AlertDialog's positive button and settles. */
    public static void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A new local store for this test's app, as a new process opens it. */
    public static void localStore() {
        DBTool.m_SubjectHelper = null;
        DBTool.m_AnswerHelper = null;
        DBTool.m_ImageHelper = null;
        DBTool.m_UploadHelper = null;
        MainView.m_DBTool = new DBTool();
        MainView.m_DBTool.Init(RuntimeEnvironment.getApplication());
    }

    /** A small JPEG, as a camera leaves one. */
    public static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes the bytes to the file, making its folders. */
    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The app's preferences, where a login keeps the account. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dalmevel", Context.MODE_PRIVATE);
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView with the id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The digits of the captcha picture the screen loaded for the sendid, once it has loaded it. */
    public static String captcha(Backend backend, String sendId) {
        until(() -> backend.first("captcha", "sendid", sendId) != null);
        return (String) backend.first("captcha", "sendid", sendId).get("digits");
    }

    /** The request the stand-in received last on the path, or null. */
    public static Map<String, Object> last(Backend backend, String path) {
        List<Map<String, Object>> all = backend.received.get(path);
        return all == null ? null : all.get(all.size() - 1);
    }
}
