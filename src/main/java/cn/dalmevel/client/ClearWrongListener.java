/*
 * Confirm handler: returns the filter Intent with clear set to true. setResult runs before finish,
 * so the caller receives it.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

class ClearWrongListener implements OnClickListener {

    private final ClearWrongDialog dialog;

    ClearWrongListener(ClearWrongDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.resultIntent.putExtra("clear", true);
        dialog.activity.setResult(Activity.RESULT_OK, dialog.resultIntent);
        dialog.dismiss();
        dialog.activity.finish();
    }
}
