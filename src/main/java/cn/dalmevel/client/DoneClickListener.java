/*
 * Reads the count typed into the popup. If it parses as an integer, it asks the owning
 * SmartPaperActivity to request a paper for the popup's item and then closes the popup.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

class DoneClickListener implements View.OnClickListener {

    final CountInputPopup popup;

    DoneClickListener(CountInputPopup countInputPopup){
        this.popup=countInputPopup;
    }

    @Override
    public void onClick(View v) {
        final View contentView=popup.getContentView();
        final String refusepostil=((EditText)contentView.findViewById(R.id.textcontent)).getText().toString();
        int countvalue=0;
        // An empty field, non-digit text or a value beyond int range makes valueOf throw; the
        // toast shows and the popup stays open for correction.
        try {
            countvalue = Integer.valueOf(refusepostil);
        }catch (Exception ex){
            AppUtils.showToast((Context) popup.listener.activity,"必须为数字");
            return;
        }
        popup.listener.activity.addSmartPaper(countvalue, popup.paperItem.id);
        popup.dismiss();
    }
}
