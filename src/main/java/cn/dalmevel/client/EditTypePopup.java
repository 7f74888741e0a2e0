/*
 * Edit dialog for an existing topic type, opened by NewLabelActivity.showEditPopup with the
 * FilterOption found by id. initView fills the name and count fields from that item. It hands the
 * two buttons to EditCancelListener and EditDoneListener, which use the activity and item fields
 * to close the dialog or send the change.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;

class EditTypePopup extends PopupDialog {
   /**
    * Kept so EditDoneListener can show toasts on it and call updateTopicType.
    */
   final NewLabelActivity activity;
    final FilterOption item;
    EditTypePopup(NewLabelActivity labelActivity,Context context, int layoutId, int width, int height,
                        Window window, FilterOption filterItem) {
        super(context, layoutId, width, height, window);
        activity = labelActivity;
        item = filterItem;
    }

    @Override
    protected void onDismissed() {
    }

    @Override
    protected void initView() {
        View view = getContentView();

        TextView title = view.findViewById(R.id.title);
        title.setText("编辑题型");

        EditText et = view.findViewById(R.id.textcontent);
        et.setHint("请输入题型");
        et.setText(item.name);

        EditText et2 = view.findViewById(R.id.textcontent2);
        // String concatenation turns a null count into the text "null"; topic-type items carry the
        // count read in loadHandler.
        et2.setText(item.count + "");

        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new EditCancelListener(this));

        TextView done = view.findViewById(R.id.done);
        done.setOnClickListener(new EditDoneListener(this));
    }
}
