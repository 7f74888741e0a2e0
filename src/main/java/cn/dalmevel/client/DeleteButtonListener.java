package cn.dalmevel.client;

import android.view.View;

/**
 * Right button of LabelActionPopup: dismisses it and asks the activity to delete the label by id;
 * deleteHandler reloads the list on success.
 */
class DeleteButtonListener implements View.OnClickListener {
    final LabelActionPopup actionPopup;

    DeleteButtonListener(LabelActionPopup a) {
        actionPopup = a;
    }

    @Override
    public void onClick(View view) {
        actionPopup.dismiss();
        actionPopup.listener.activity.loadingDialog.show("发送中");
        actionPopup.listener.activity.deleteItem(actionPopup.itemId);
    }
}
