/*
 * Handles a click on a question-type row in PaperCountPopup. It stores the row's index tag as the
 * activity's selectedTypeIndex and checks only that row's radio. Every type must already have its
 * radio set by buildContent.
 */
package cn.dalmevel.client;

import android.view.View;

class TypeSelectListener implements View.OnClickListener {
    final PaperCountPopup popup;

    TypeSelectListener(PaperCountPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        popup.activity.selectedTypeIndex = (int)view.getTag();

        for (int j = 0; j < popup.activity.questionTypes.size(); j++){

            AddSearcToPaperActivity.QuestionType type = popup.activity.questionTypes.get(j);
            if (j == popup.activity.selectedTypeIndex){

                type.radio.setImageResource(R.mipmap.zcheck);

            }else{
                type.radio.setImageResource(R.mipmap.zuncheck);

            }
        }
    }
}
