/*
 * Cancel button of the topic-type edit dialog: closes it without sending anything.
 */
package cn.dalmevel.client;

import android.view.View;

class EditCancelListener implements View.OnClickListener  {
    final EditTypePopup editPopup;

    EditCancelListener(EditTypePopup e) {
        editPopup = e;
    }

    @Override
    public void onClick(View view) {
        editPopup.dismiss();
    }
}
