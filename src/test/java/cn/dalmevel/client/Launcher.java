/*
 * Uses the Robolectric runner to get a device-like environment for manual runs rather than for
 * assertions. launch builds a chain of activities, each from the intent the previous one started.
 * printTexts then walks the final view tree, and the decor view is rendered to a PNG.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the backend stand-in, then an Activity by its
 * Intent (-Dlaunch.activity, MainActivity by default; -Dlaunch.extras=key=value,key=value), following
 * the screens it opens; prints the texts on screen and writes target/screen.png. Not a test: the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        System.out.println("backend stand-in at " + TestHost.backend().url());
        Intent intent = new Intent();
        intent.setClassName("cn.dalmevel.client", System.getProperty("launch.activity", MainActivity.class.getName()));
        // Each comma-separated pair is split at its first '=', so a value may contain '='. Entries
        // without '=' are skipped, and every extra is put as a String.
        for (String pair : System.getProperty("launch.extras", "").split(","))
            if (pair.contains("="))
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        Activity activity = null;
        // Stops when a screen starts nothing or after five screens, so screens that keep opening
        // one another cannot loop forever; activity holds the last one built.
        for (int i = 0; intent != null && i < 5; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            TestHost.settle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        Thread.sleep(1500); // pictures arrive on the image loader's own threads
        TestHost.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        // Width and height are clamped to at least 1 because createBitmap rejects zero sizes, e.g.
        // a view never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getPath());
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE together with its subtree. It
     * prints each non-empty TextView text, Buttons included since they are TextViews.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
