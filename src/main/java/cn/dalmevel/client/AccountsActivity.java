/*
 * Shows the signed-in account number from MainView's static m_SelfNumber and offers two buttons:
 * back simply closes the screen, while exit blanks the stored id in the "dalmevel" preferences and
 * returns to MainActivity.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AccountsActivity extends AppCompatActivity implements View.OnClickListener {

    Button m_Button;
    Button m_BackButton;
    TextView m_Zhanghao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        m_Button = (Button)findViewById(R.id.exitbutton);
        m_Button.setOnClickListener(this);

        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_Zhanghao = (TextView)findViewById(R.id.zhanghao);
        m_Zhanghao.setText("账号  "+MainView.m_SelfNumber);
    }

    @Override
    public void onClick(View v) {
        // Only the back and exit buttons register this listener, so every click that is not back
        // takes the exit path.
        if (v == m_BackButton){
            finish();
        } else {
            SharedPreferences sp = getSharedPreferences("dalmevel", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("dalmevel_id", "");
            // commit writes synchronously, so the blank id is already stored when MainActivity is
            // started below.
            editor.commit();
            Intent intent = new Intent(this,MainActivity.class);
            // CLEAR_TOP closes every activity stacked above an existing MainActivity in this task
            // instead of leaving them behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }
}
