package cn.dalmevel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import cn.dalmevel.backend.Backend;

/** Points the app at the backend stand-in and runs the main looper until the replies are in. */
public final class TestHost {

    private TestHost() {
    }

    public static Backend backend() {
        try {
            Backend b = Backend.start(0);
            AppUtils.host = b.url();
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
}
