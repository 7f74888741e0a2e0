/*
 * Edits one piece of text and hands it back to the caller. The intent supplies the starting text
 * ("data"), an id ("sid") that is returned unchanged, and a type that only picks the title.
 * Confirming returns the non-empty text and sid with RESULT_OK, while the back button finishes
 * without setting a result.
 */
package cn.dalmevel.client.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.R;

public class DetailTextActivity extends Activity {

    TextView titleView;
    EditText contentEdit;
    TextView confirmButton;
    RelativeLayout backButton;
    int type = 0;
    String data = "";
    String sid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_text);
        titleView = (TextView) findViewById(R.id.title);
        contentEdit = (EditText) findViewById(R.id.contentedit);
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton = (TextView) findViewById(R.id.rightbutton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = contentEdit.getText().toString();
                // Only the exact empty string is rejected; whitespace-only text is returned as it
                // is.
                if(text.equals("")) {
                    AppUtils.showToast(DetailTextActivity.this, "内容不能为空");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("data", text);
                    intent.putExtra("sid", sid);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // A missing type defaults to 22, which selects the note title. A type outside the listed
        // values leaves the title from the layout.
        this.type = getIntent().getIntExtra("type", 22);
        data = getIntent().getStringExtra("data");
        // Null extras become empty strings, so the edit box and the returned sid are never null.
        if(data == null) {
            data = "";
        }
        sid = getIntent().getStringExtra("sid");
        if(sid == null) {
            sid = "";
        }
        contentEdit.setText(data);
        if(type == 22) {
            titleView.setText("修改备注");
        } else if(type == 19) {
            titleView.setText("修改正解");
        } else if(type == 21) {
            titleView.setText("修改错解");
        } else if(type == 16) {
            titleView.setText("添加题干");
        } else if(type == 17) {
            titleView.setText("编辑题干");
        } else if(type == 18) {
            titleView.setText("添加正解");
        } else if(type == 20) {
            titleView.setText("添加错解");
        }
    }
}
