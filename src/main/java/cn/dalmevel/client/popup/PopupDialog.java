package cn.dalmevel.client.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * The one popup base: inflates its layout at once, lets the subclass fill it when first shown,
 * dims the window behind it while it is open and tells the subclass when it closes.
 */
public abstract class PopupDialog {

    /** The placement flags of an anchored popup; it always opens below its anchor. */
    public static class PopupParams {
        public PopupParams(int flags) {
        }
    }

    /** Set before show: false keeps the popup open on an outside touch or the back key. */
    public static class Config {
        public boolean outsideTouchable = true;
    }

    private final View contentView;
    private final PopupWindow popupWindow;
    private final Window window;
    private final Config config = new Config();
    private boolean viewReady;

    public PopupDialog(Context ctx, int layoutRes, int width, int height, Window window) {
        this.window = window;
        contentView = LayoutInflater.from(ctx).inflate(layoutRes, null);
        popupWindow = new PopupWindow(contentView, width, height, true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setDim(1f);
                onDismissed();
            }
        });
    }

    /** Fills the inflated layout; runs before the first show. */
    protected abstract void initView();

    /** Runs when the popup has closed. */
    protected abstract void onDismissed();

    public View getContentView() {
        return contentView;
    }

    public Config getConfig() {
        return config;
    }

    public void show(View parent, int x, int y) {
        prepare();
        popupWindow.showAtLocation(parent, Gravity.CENTER, x, y);
    }

    public void showAtAnchor(View anchor, PopupParams params, int x, int y) {
        prepare();
        popupWindow.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    private void prepare() {
        if (!viewReady) {
            viewReady = true;
            initView();
        }
        popupWindow.setOutsideTouchable(config.outsideTouchable);
        popupWindow.setBackgroundDrawable(config.outsideTouchable ? new ColorDrawable(Color.TRANSPARENT) : null);
        setDim(0.5f);
    }

    private void setDim(float alpha) {
        if (window == null)
            return;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }
}
