/*
 * Fetches the user's message list and renders one clickable row per visible message. onResume
 * posts the user id; handler then parses "data" into MessageItem objects, keeping only type "3"
 * messages whose audience matches the current user type. Next, "datauser" entries mark messages as
 * read or drop them. Finally, listLayout is rebuilt from the messages list. Tapping a row opens
 * MessageContentActivity with that message's fields.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends Activity {

    LoadingDialog loadingDialog;

    /**
     * Each row's tag is an index into this list, so the list must stay unchanged between rendering
     * and a click. Only handler replaces its contents, and it re-renders the rows in the same
     * pass.
     */
    List<MessageItem> messages = new ArrayList<>();

    LinearLayout listLayout;

    RelativeLayout backButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        backButtonLayout = (RelativeLayout)findViewById(R.id.backbutton);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        loadingDialog = new LoadingDialog(this);
        // The user type is refreshed on every creation. The visibility filter in handler compares
        // it with MainView.TYPE_2 to TYPE_4.
        MainView.userType = "" + AppUtils.getUseType(this);

        listLayout = (LinearLayout)findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched on every resume, including when returning from a message. That is
        // how read marks posted by MessageContentActivity show up here.
        loadingDialog.show("载入中");

        JSONObject sendJson = new JSONObject();

        try {
            sendJson.put("sendid", MainView.m_SelfID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.postJson("/if/getmessagelistnew", sendJson.toString(), handler);
    }

    protected Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // The dialog is dismissed only inside this branch.
            if(200 == msg.what) {
                loadingDialog.dismiss();

                String json = (String) msg.obj;
                if (null != json) {
                    try {
                        JSONObject response = new JSONObject(json);
                        String error = response.getString("error");
                        if (error.equals("false")) {
                            // The list is cleared before refilling so that repeated resumes do not
                            // duplicate entries. A parse error after this point leaves it partly
                            // filled, but the old rows stay on screen because listLayout is
                            // cleared only after all parsing succeeds.
                            messages.clear();

                            JSONArray results = response.getJSONArray("data");
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject messageJson = results.getJSONObject(i);
                                MessageItem message = new MessageItem();

                                message.id = messageJson.getString("id");
                                message.comment = messageJson.getString("comment");
                                message.messageType = messageJson.getString("messagetype");
                                message.interval = messageJson.getString("interval");
                                message.picName = messageJson.getString("picname");
                                message.picHead = messageJson.getString("pichead");
                                message.userType = messageJson.getString("usertype");
                                // Each getString throws when its key is missing. The exception
                                // sends the whole response to the catch and shows the failure
                                // toast.
                                message.createdAt = AppUtils.parseDate(messageJson.getString("createdAt"));

                                // Only messageType "3" is listed. userType "1" is shown to
                                // everyone; "2", "3" and "4" are shown only when the current user
                                // type equals the matching constant. For example, a userType "3"
                                // item is kept only when MainView.userType equals MainView.TYPE_3.
                                if(message.messageType.equals("3")) {
                                    if(message.userType.equals("1")) {
                                        messages.add(message);
                                    } else if(message.userType.equals("2") && MainView.userType.equals(MainView.TYPE_2)) {
                                        messages.add(message);
                                    } else if(message.userType.equals("3") && MainView.userType.equals(MainView.TYPE_3)) {
                                        messages.add(message);
                                    } else if(message.userType.equals("4") && MainView.userType.equals(MainView.TYPE_4)) {
                                        messages.add(message);
                                    }
                                }
                            }

                            // 将阅读过的进行标识
                            JSONArray datauserArray = response.getJSONArray("datauser");
                            // Each entry is matched against every kept message by id, with no
                            // early break. Type "1" marks a message read and type "2" removes it.
                            // Other types are ignored.
                            for(int i=0;i<datauserArray.length();i++) {
                                JSONObject item = datauserArray.getJSONObject(i);

                                String messageid = item.getString("messageid");
                                String type = item.getString("type");

                                for(int j=0;j<messages.size();j++) {
                                    MessageItem msgitem = messages.get(j);
                                    if(msgitem.id.equals(messageid)) {
                                        if(type.equals("1")) {
                                            msgitem.read = true;          // 阅读
                                        } else if(type.equals("2")) {
                                            messages.remove(j);
                                            // Stepping back offsets the shift caused by the
                                            // removal. If j is 2 when an item is removed, the next
                                            // item moves into index 2, j drops to 1, and the loop
                                            // increment brings it back to 2, so nothing is
                                            // skipped.
                                            j--;
                                        }
                                    }
                                }
                            }

                            listLayout.removeAllViews();

                            LayoutInflater layoutFlater = getLayoutInflater();

                            for(int i=0;i<messages.size();i++) {
                                MessageItem message = messages.get(i);

                                // A final copy is needed for the Runnable below to capture,
                                // because message is reassigned on each iteration.
                                final String picHead = message.picHead;

                                View messageline = layoutFlater.inflate(R.layout.onemessageline, null);
                                // The index is stored as a boxed Integer and unboxed in onClick to
                                // find the item again.
                                messageline.setTag(i);
                                messageline.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        int index = (Integer)v.getTag();
                                        MessageItem mes = messages.get(index);

                                        Intent intent = new Intent(MessageListActivity.this, MessageContentActivity.class);
                                        intent.putExtra("sid", mes.id);
                                        // Passing the read flag lets the content screen skip
                                        // re-reporting messages that are already read.
                                        intent.putExtra("read", mes.read);
                                        intent.putExtra("title", mes.comment);
                                        intent.putExtra("picname", mes.picName);
                                        startActivity(intent);
                                    }
                                });

                                ImageView readsign = (ImageView)messageline.findViewById(R.id.readsign);
                                if(message.read) {
                                    // INVISIBLE, unlike GONE, keeps the indicator's space, so the
                                    // rows stay aligned whether they are read or not.
                                    readsign.setVisibility(View.INVISIBLE);
                                } else {
                                    readsign.setVisibility(View.VISIBLE);
                                }

                                TextView titleText = (TextView)messageline.findViewById(R.id.title);
                                titleText.setText(message.comment);

                                TextView timeText = (TextView)messageline.findViewById(R.id.time);
                                timeText.setText(AppUtils.formatTime(message.createdAt));

                                final ImageView image = (ImageView)messageline.findViewById(R.id.image);
                                // Loading is deferred through the view's queue, and the URL is
                                // built from picHead rather than picName.
                                image.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String imageUrlStr = "http://cdn.client.example/message/" + picHead;
                                        ImageLoader.getInstance().displayImage(imageUrlStr, image);
                                    }
                                });

                                listLayout.addView(messageline);
                            }
                        } else {
                            // Any "error" value other than "false" leaves the previously rendered
                            // rows in place.
                            AppUtils.showToast(MessageListActivity.this, "加载失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(MessageListActivity.this, "加载失败");
                    }
                }
            }
        };
    };
}
