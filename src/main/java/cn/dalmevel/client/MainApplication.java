package cn.dalmevel.client;

import android.app.Application;

/**
 * The app's process: sets up what every screen needs before any of them starts.
 */
public class MainApplication extends Application {

    static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
