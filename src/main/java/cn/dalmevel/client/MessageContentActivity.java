/*
 * Displays one message. The title, server id, picture name, read flag and animation flag all come
 * from the launching intent. If the message arrived unread, a record with type "1" is posted to
 * the server; MessageListActivity treats that type as read when it reloads. The picture is loaded
 * from the CDN by name on every resume.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentActivity extends Activity {
    ImageView messageImage;
    Button backButton;
    TextView titleView;
    /**
     * Taken from the "down" extra. When true, closing plays the push_down_out exit animation.
     */
    boolean needPushDownAnim = false;
    String picName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content);

        String title = getIntent().getStringExtra("title");
        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(title);

        String messageId = getIntent().getStringExtra("sid");

        picName = getIntent().getStringExtra("picname");

        boolean read = getIntent().getBooleanExtra("read", false);

        needPushDownAnim = getIntent().getBooleanExtra("down", false);

        messageImage = (ImageView)findViewById(R.id.messageimage);

        backButton = (Button) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // The call is made right after finish() so it applies to this closing transition.
                // The 0 means the activity underneath gets no enter animation.
                if(needPushDownAnim) {
                    overridePendingTransition(0, R.anim.push_down_out);
                }
            }
        });

        // Only unread messages are reported, so reopening a message that is already marked read
        // sends nothing.
        if(!read) {
            JSONObject dataJson = new JSONObject();
            JSONObject sendJson = new JSONObject();

            try {
                dataJson.put("username", MainView.m_SelfNumber);
                dataJson.put("userid", MainView.m_SelfID);
                dataJson.put("messageid", messageId);
                dataJson.put("type", "1");

                sendJson.put("jsondata", dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null handler means the server's reply is not examined here.
            AppUtils.postJson("/if/insertmessagenew", sendJson.toString(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posting to the view defers the load until the view's queue runs. Because this happens in
        // onResume, the image is requested again each time the activity returns to the foreground.
        messageImage.post(new Runnable() {
            @Override
            public void run() {
                String imageUrlStr = "http://cdn.client.example/message/" + picName;
                ImageLoader.getInstance().displayImage(imageUrlStr, messageImage);
            }
        });

    }
}
