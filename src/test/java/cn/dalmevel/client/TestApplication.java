package cn.dalmevel.client;

/** The app's process as the host gives it: with the native library folder a device has. */
public class TestApplication extends MainApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        super.onCreate();
    }
}
