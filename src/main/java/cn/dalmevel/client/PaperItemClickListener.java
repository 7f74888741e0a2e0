/*
 * Opens a CountInputPopup for the tapped row, taking the item from the activity's papers list by
 * position.
 */
package cn.dalmevel.client;

import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import cn.dalmevel.client.popup.PopupDialog;

class PaperItemClickListener implements AdapterView.OnItemClickListener {
    final SmartPaperActivity activity;

    PaperItemClickListener(SmartPaperActivity smartPaperActivity){
        activity=smartPaperActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses position directly as an index, which relies on papers having the same order as the
        // adapter rows built from it.
        final ClassItem paperItem=activity.papers.get(position);
        PopupDialog popupWindow = new CountInputPopup(this, activity, R.layout.popup_gravityaddtext, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, activity.getWindow(), paperItem);
        popupWindow.getConfig().outsideTouchable = false;
        // Offset 0,-200 from the decor view places this popup higher than the 0,0 used for the
        // result popup.
        popupWindow.show(activity.getWindow().getDecorView(), 0, -200);
    }
}
