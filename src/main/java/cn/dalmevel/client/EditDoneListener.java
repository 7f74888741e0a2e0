/*
 * Checks the edited topic type and sends it through NewLabelActivity.updateTopicType, using the
 * same rules as the add dialog in NewLabelActivity.onClick.
 */
package cn.dalmevel.client;

import android.view.View;
import android.widget.EditText;

class EditDoneListener implements View.OnClickListener {
    final EditTypePopup editPopup;

    EditDoneListener(EditTypePopup e) {
        editPopup = e;
    }

    @Override
    public void onClick(View view) {
        EditText text = editPopup.getContentView().findViewById(R.id.textcontent);
        EditText ctext = editPopup.getContentView().findViewById(R.id.textcontent2);
        String ts = text.getText().toString();
        String ts2 = ctext.getText().toString();
        // The name must pass checkLength6 and not be blank, and the count must pass isNumeric;
        // otherwise the dialog stays open with a toast.
        if (AppUtils.checkLength6(ts) && !text.getText().toString().trim().equals("")) {
            //处理并检测ts2

            if (!AppUtils.isNumeric(ts2)) {
                AppUtils.showToast(editPopup.activity, "空行必须为数字");
                return;
            }
            editPopup.dismiss();

            // The count falls back to 20 if parsing throws and is forced to 20 outside 0 to 20, so
            // 25 is sent as "20".
            int tss = 20;
            try {
                tss = Integer.parseInt(ts2);
            } catch (Exception e) {
                tss = 20;
            }

            if (tss < 0 || tss > 20) {
                tss = 20;
                AppUtils.showToast(editPopup.activity, "最大空20行,超过将设为20");
            }

            editPopup.activity.updateTopicType(editPopup.item.id, ts,tss + "");
        } else {
            AppUtils.showToast(editPopup.activity, "题型不能为空或者超过6个字符");
        }
    }
}
