/*
 * Runs once per process before any activity is created. It stores the application for static
 * access, configures and starts Universal Image Loader, then initializes Fresco.
 */
package cn.dalmevel.client;

import android.app.Application;
import android.graphics.Bitmap;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * The app's process: sets up what every screen needs before any of them starts.
 */
public class MainApplication extends Application {

    static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppUtils.loadText reaches the assets through this, so it is set before anything else.
        instance = this;
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // Below normal priority, so image work yields to the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps one decoded size per image in memory instead of several.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 512 * 1024 * 1024 = 536,870,912 bytes on disk.
        config.diskCacheSize(512*1024*1024); // 512MiB
        // LIFO loads the most recently requested image first, such as rows just scrolled into
        // view.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        config.defaultDisplayImageOptions(defaultOptions);
        config.writeDebugLogs(); // Remove for release app
        ImageLoader.getInstance().init(config.build());
        Fresco.initialize(this);
    }
}
