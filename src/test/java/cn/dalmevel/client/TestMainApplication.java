package cn.dalmevel.client;

import com.facebook.soloader.SoLoader;

/**
 * The app's process on the Robolectric host, which has no folder of native libraries: SoLoader
 * is told so before the app starts, and Fresco then works without them.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
