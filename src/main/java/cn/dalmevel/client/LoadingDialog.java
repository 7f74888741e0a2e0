package cn.dalmevel.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one loading dialog: a modal progress view with a text. Showing twice keeps one dialog,
 * and dismissing when nothing is shown does nothing.
 */
public class LoadingDialog {

    private final Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void show(String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        if (!dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            }
            catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }
}
