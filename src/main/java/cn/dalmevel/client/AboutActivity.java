/*
 * Fills an about screen: the update-notes string resource goes into one text view and the
 * installed package's versionName into another, while the back button closes the screen. If the
 * version lookup fails, the failure is logged and that view keeps its layout text.
 */
package cn.dalmevel.client;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    Button m_BackButton;
    TextView m_TextView;
    TextView m_AboutText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(this);

        m_TextView = (TextView)findViewById(R.id.updatetext);
        String updatecontent = (String)getResources().getText(R.string.updatecontent);
        m_TextView.setText(updatecontent);

        m_AboutText = (TextView)findViewById(R.id.abouttext);
        String m_NowCode = null;
        try {
            PackageManager pm = this.getPackageManager();
            // Flags 0 asks for the basic package record only, which is enough for versionName; an
            // unknown package name throws and lands in the catch, so setText below is skipped.
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            m_NowCode = pi.versionName;
            m_AboutText.setText(m_NowCode);
        }catch (Exception e){
            AppUtils.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == m_BackButton) {
            finish();
        }
    }
}
