/*
 * Popup that asks whether to clear the wrong-question basket before the filter result is returned.
 * Both buttons put a boolean "clear" extra on the held Intent, set it as the activity's result,
 * dismiss the popup and finish the activity.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;

class ClearWrongDialog extends PopupDialog {

    /**
     * Shared with both listeners, which complete and return this Intent.
     */
    final Intent resultIntent;
    final FilterSubjectActivity activity;

    ClearWrongDialog(FilterSubjectActivity activity, Context context, int contentViewResId,
            int width, int height, Window window, Intent resultIntent) {
        super(context, contentViewResId, width, height, window);
        this.activity = activity;
        this.resultIntent = resultIntent;
    }

    @Override
    protected void initView() {
        View view = getContentView();
        ((TextView)view.findViewById(R.id.title)).setText("是否清空错题篓");
        ((TextView)view.findViewById(R.id.cancel)).setOnClickListener(new KeepWrongListener(this));
        ((TextView)view.findViewById(R.id.done)).setOnClickListener(new ClearWrongListener(this));
    }

    @Override
    protected void onDismissed() {
    }
}
