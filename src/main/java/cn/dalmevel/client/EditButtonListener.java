/*
 * Left button of LabelActionPopup: dismisses it every time, and for topic types then opens the
 * edit dialog for the same label id.
 */
package cn.dalmevel.client;

import android.view.View;

class EditButtonListener implements View.OnClickListener  {
    final LabelActionPopup actionPopup;

    EditButtonListener(LabelActionPopup a) {
        actionPopup = a;
    }

    @Override
    public void onClick(View view) {
        //判断是否是题型,如果是题型显示编辑界面:否则 cancel
        actionPopup.dismiss();
        if (actionPopup.listener.activity.type == NewLabelActivity.TYPE_TOPIC_TYPE) {
            actionPopup.listener.activity.showEditPopup(actionPopup.itemId);
        }
    }
}
