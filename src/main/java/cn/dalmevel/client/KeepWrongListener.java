/*
 * Cancel handler: returns the filter Intent with clear set to false. setResult runs before finish,
 * so the caller receives it.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

class KeepWrongListener implements OnClickListener {

    private final ClearWrongDialog dialog;

    KeepWrongListener(ClearWrongDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.resultIntent.putExtra("clear", false);
        dialog.activity.setResult(Activity.RESULT_OK, dialog.resultIntent);
        dialog.dismiss();
        dialog.activity.finish();
    }
}
