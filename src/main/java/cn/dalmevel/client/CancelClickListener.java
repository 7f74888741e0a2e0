/*
 * Closes the CountInputPopup it was built with and discards whatever count was typed.
 */
package cn.dalmevel.client;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final CountInputPopup popup;

    CancelClickListener(CountInputPopup countInputPopup){
        this.popup=countInputPopup;
    }

    @Override
    public void onClick(View v) {
        popup.dismiss();
    }
}
