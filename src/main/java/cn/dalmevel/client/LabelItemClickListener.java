/*
 * Click handler that buildLines attaches to each label's delete target; it reads the label id from
 * the view tag and opens a LabelActionPopup for it.
 */
package cn.dalmevel.client;

import android.view.View;

import cn.dalmevel.client.popup.PopupDialog;

class LabelItemClickListener implements View.OnClickListener  {
    final NewLabelActivity activity;

    LabelItemClickListener(NewLabelActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        String id = (String)view.getTag();

            // The popup receives the id rather than a row position, and this listener as its link
            // back to the activity.
            PopupDialog actionPopup = new LabelActionPopup(this, activity,R.layout.popup_gravityyesno, -2, -2, activity.getWindow(), id);
            actionPopup.show(activity.getWindow().getDecorView(), 0, 0);

    }
}
