/*
 * Two-button action dialog for one label. For topic types it is titled for editing and deleting,
 * and its cancel button is relabelled as edit. For other types it is a plain delete confirmation.
 * The buttons go to EditButtonListener and DeleteButtonListener, which use itemId and the
 * listener's activity.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;

class LabelActionPopup extends PopupDialog {
    /**
     * Gives access to the activity, whose type decides what the left button does.
     */
    final LabelItemClickListener listener;
    final String itemId;
    LabelActionPopup(LabelItemClickListener l, Context context, int layoutId, int width, int height,
                        Window window, String itemID) {
        super(context, layoutId, width, height, window);
        listener = l;
        itemId = itemID;
    }

    @Override
    protected void onDismissed() {
    }

    @Override
    protected void initView() {
        View view = getContentView();

        TextView title = view.findViewById(R.id.title);
        if (listener.activity.type == NewLabelActivity.TYPE_TOPIC_TYPE) {
            title.setText("编辑与删除题型");
        } else
            title.setText("是否确认删除");

        TextView cancel = view.findViewById(R.id.cancel);
        if (listener.activity.type == NewLabelActivity.TYPE_TOPIC_TYPE) {
            cancel.setText("编辑");
        }

        cancel.setOnClickListener(new EditButtonListener(this));

        TextView done = view.findViewById(R.id.done);
        done.setOnClickListener(new DeleteButtonListener(this));
    }
}
