/*
 * Checks the count typed into PaperCountPopup and, if it is valid, publishes the paper and closes
 * the popup.
 */
package cn.dalmevel.client;

import android.view.View;
import android.widget.EditText;

class DoneListener implements View.OnClickListener {
    final PaperCountPopup popup;

    DoneListener(PaperCountPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {

        View toolView = popup.getContentView();
        EditText editText = (EditText)toolView.findViewById(R.id.textcontent);
        int count = 0;
        // An empty field, non-digit text or a number too large for an int all throw, which shows
        // the "must be a number" toast and keeps the popup open.
        try {
            count = Integer.valueOf(editText.getText().toString());
        }catch ( Exception ex){
            AppUtils.showToast(popup.activity, "必须为数字");

            return;
        }
        // Only counts from 1 to 50 go through. For example, 12 publishes and closes the popup,
        // while 0 or 60 shows the range toast and keeps it open.
        if (count > 0 && count <= 50){
            popup.activity.publishPaperByType(count, popup.keywords);
            popup.dismiss();
        }else{
            AppUtils.showToast(popup.activity, "出题数量必须在1到50之间");
        }


    }
}
