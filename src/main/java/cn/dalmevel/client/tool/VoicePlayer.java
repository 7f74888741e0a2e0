package cn.dalmevel.client.tool;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Follows the playing of a voice reply: the screen stays on while it plays.
 */
public class VoicePlayer {
    private Context context;

    public VoicePlayer(Context context) {
        this.context = context;
    }

    public void onPlayStart() {
        if (context instanceof Activity)
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onPlayStop() {
        if (context instanceof Activity)
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
