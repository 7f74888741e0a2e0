/*
 * Closes PaperCountPopup without publishing anything.
 */
package cn.dalmevel.client;

import android.view.View;

class CancelListener implements View.OnClickListener {
    final PaperCountPopup popup;

    CancelListener(PaperCountPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        popup.dismiss();
    }
}
