package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: a logged-in user goes to MainView, anyone else logs in first.
 */
public class MainActivity extends Activity {

    private static final int LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // a logout: no MainActivity is left below for CLEAR_TOP to find, so the task is cleared instead
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        if (getSharedPreferences("dalmevel", Activity.MODE_PRIVATE).getString("dalmevel_id", "").equals(""))
            startActivityForResult(new Intent(this, LoginSmsActivity.class), LOGIN);
        else
            openMain();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN && resultCode == RESULT_OK)
            openMain();
        else
            finish();
    }

    private void openMain() {
        startActivity(new Intent(this, MainView.class));
        finish();
    }
}
