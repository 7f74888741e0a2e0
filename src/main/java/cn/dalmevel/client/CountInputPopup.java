/*
 * Popup asking how many questions to generate for one ClassItem, prefilled with 20 and set to
 * numeric input. It keeps the listener, whose activity field lets DoneClickListener reach
 * SmartPaperActivity, and the tapped item, whose id is sent. setupViews hands this popup to the
 * Cancel and Done listeners.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;

class CountInputPopup extends PopupDialog {

    /**
     * Kept so DoneClickListener can reach the activity through listener.activity.
     */
    final PaperItemClickListener listener;
    final ClassItem paperItem;

    CountInputPopup(PaperItemClickListener paperItemClickListener, Context context, int layoutResID, int width, int height, Window window, ClassItem paperItem) {
        super(context, layoutResID, width, height, window);
        this.listener=paperItemClickListener;
        this.paperItem=paperItem;
    }

    @Override
    protected void initView() {
        final View contentView=this.getContentView();
        ((TextView)contentView.findViewById(R.id.title)).setText("请输入出题数量,0为不限制");
        ((EditText)contentView.findViewById(R.id.textcontent)).setHint("请输入出题数量,0为不限制");
        ((EditText)contentView.findViewById(R.id.textcontent)).setText("20");
        ((EditText)contentView.findViewById(R.id.textcontent)).setInputType(InputType.TYPE_CLASS_NUMBER);
        ((TextView)contentView.findViewById(R.id.cancel)).setOnClickListener(new CancelClickListener(this));
        ((TextView)contentView.findViewById(R.id.done)).setOnClickListener(new DoneClickListener(this));
    }

    /**
     * Nothing to release on dismiss.
     */
    @Override
    protected void onDismissed() {}
}
