package cn.dalmevel.client;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's process as the host gives it: with the native library folder a device has, and, as in
 * a new process, no file roots that FileProvider kept from the test before.
 */
public class TestApplication extends MainApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
