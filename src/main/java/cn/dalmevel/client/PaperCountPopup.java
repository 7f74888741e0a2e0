/*
 * Builds the paper popup that opens from the done button. It shows one radio row per question type
 * of the activity, a number field for the question count, and cancel and done buttons.
 * TypeSelectListener writes the chosen type back into the activity, and DoneListener checks the
 * count and calls publishPaperByType with the keywords kept here.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.dalmevel.client.popup.PopupDialog;

class PaperCountPopup extends PopupDialog {
    /**
     * The checked keywords collected by the activity when the popup was opened. DoneListener
     * passes them on unchanged.
     */
    final ArrayList keywords;
    final AddSearcToPaperActivity activity;

    PaperCountPopup(AddSearcToPaperActivity activity, Context context, int layoutId, int width, int height, Window window, ArrayList keywords) {
        super(context, layoutId, width, height, window);
        this.activity = activity;
        this.keywords = keywords;
    }

    @Override
    protected void initView(){
        View view = getContentView();
        TextView titleText = (TextView)view.findViewById(R.id.title);
        titleText.setText("出卷") ;
        LinearLayout selectType = (LinearLayout)view.findViewById(R.id.selecttype);
        LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
        // Each row's tag is its index in questionTypes, and its image is stored in type.radio for
        // TypeSelectListener. Row 0, the "全部" entry, starts checked.
        for (int i = 0; i < activity.questionTypes.size(); i++){
            View lineView = layoutInflater.inflate(R.layout.onetypesearchpaper,null);
            AddSearcToPaperActivity.QuestionType type = activity.questionTypes.get(i);
            TextView tp = (TextView)lineView.findViewById(R.id.selecttext);
            ImageView image = (ImageView)lineView.findViewById(R.id.selectimage);
            tp.setText(type.typeName);
            type.radio = image;
            RelativeLayout rel = (RelativeLayout)lineView.findViewById(R.id.selectbutton) ;
            rel.setTag(i);
            rel.setOnClickListener(new TypeSelectListener(this));
            if (i == 0){
                image.setImageResource(R.mipmap.zcheck);
            }else{
                image.setImageResource(R.mipmap.zuncheck);
            }
            selectType.addView(lineView);
        }
        EditText editText = (EditText)view.findViewById(R.id.textcontent);
        editText.setHint("请输入出题数量,最多50题");
        // A number-only input type still lets an empty field through, so DoneListener parses the
        // value and checks its range again.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView cancelBtn = (TextView)view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new CancelListener(this));

        TextView submitText = (TextView)view.findViewById(R.id.done);
        submitText.setOnClickListener(new DoneListener(this));

    }

    @Override
    protected void onDismissed() {


    }

}
