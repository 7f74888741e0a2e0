/*
 * Lets the user pick one class from a list and returns its id to the calling activity. The list is
 * fetched again on every onResume. loadClasses posts the user and send ids, and the reply arrives
 * on the main thread through handler. handler rebuilds the shared classes list, merges two count
 * arrays into it by id and notifies the adapter. Tapping a row puts that item's id in the result
 * under "data" and finishes, while the back button finishes without setting a result.
 */
package cn.dalmevel.client.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.ClassItem;
import cn.dalmevel.client.ClassListAdapter;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailClassActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout backButton;
    SwipeMenuListView listView;
    ClassListAdapter adapter;
    /**
     * The same list instance is given to the adapter. The handler therefore updates it in place
     * and only has to call notifyDataSetChanged.
     */
    public ArrayList<ClassItem> classes;
    public LoadingDialog loadingDialog = null;
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_class);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("选择错题集");
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        classes = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);

        listView = (SwipeMenuListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes classes directly, which matches the rows because the
                // adapter shares this list.
                ClassItem item = classes.get(position);
                Intent intent = new Intent();
                intent.putExtra("data", item.id);
                // Without a tap, the activity finishes with no result set, so the caller sees
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        adapter = new ClassListAdapter(this, classes);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the activity returns
        // to the foreground.
        loadClasses();
    }

    void loadClasses(){
        // The dialog stays up until the handler receives a message whose what is 200.
        loadingDialog.show("载入中");
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body carries userid and sendid taken from MainView's static fields. A
            // JSONException is only logged, and the request is still sent with whatever was put.
            jsonObject.put("userid", MainView.m_SelfID);
            jsonObject.put("sendid", MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/getclasscount", jsonObject.toString(), handler);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages whose what is 200 are processed. obj holds the response body as a
            // String, and a null body is reported as a load failure.
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String resp = (String) msg.obj;
                if (resp != null) {
                    try {
                        JSONObject obj = new JSONObject(resp);
                        // The server's error flag is compared as the string "false". Any other
                        // value shows the failure toast and leaves the current list as it was.
                        if (obj.getString("error").equals("false")) {
                            JSONArray array = obj.getJSONArray("data");
                            // Clearing before refilling keeps repeated loads from duplicating
                            // rows.
                            classes.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.getJSONObject(i);

                                ClassItem item = new ClassItem();
                                item.gradeXq = json.getString("gradexq");
                                item.gradeXj = json.getString("gradexj");
                                item.classData = json.getString("classdata");
                                item.id = json.getString("id");
                                item.name = json.getString("title");
                                item.course = json.getString("course");
                                item.image = json.getString("image");
                                item.childrenId = json.getString("childrenid");
                                // Integer fields are stored on the item as strings by appending
                                // "".
                                item.sendNotice = json.getInt("sendnotice") + "";
                                item.archive = json.getInt("archive") + "";
                                item.createdAt = json.getString("createdAt") + "";
                                System.out.println("时间是" + item.createdAt);
                                // An item with an empty id is inserted at the front instead of
                                // appended. Ids arriving as "5", "", "7" end up ordered "", "5",
                                // "7", and with several empty ids the later one comes first.
                                if (item.id.equals("")) {
                                    classes.add(0, item);
                                } else {
                                    classes.add(item);
                                }
                            }
                            // Each dataall entry sets allCount on the first item whose id equals
                            // its classifyid. Entries with no matching item are ignored, and items
                            // without an entry keep the value they were created with.
                            JSONArray array1 = obj.getJSONArray("dataall");
                            for (int i = 0; i < array1.length(); i++) {
                                JSONObject json = array1.getJSONObject(i);
                                String id = json.getString("classifyid");
                                int count = json.getInt("count");
                                for (int j = 0; j < classes.size(); j++) {
                                    ClassItem item = classes.get(j);
                                    if (item.id.equals(id)) {
                                        item.count = count;
                                        break;
                                    }
                                }
                            }
                            // datamaster is merged the same way, into masterCount.
                            JSONArray array2 = obj.getJSONArray("datamaster");
                            for (int i = 0; i < array2.length(); i++) {
                                JSONObject json = array2.getJSONObject(i);
                                String id = json.getString("classifyid");
                                int count = json.getInt("count");
                                for (int j = 0; j < classes.size(); j++) {
                                    ClassItem item = classes.get(j);
                                    if (item.id.equals(id)) {
                                        item.masterCount = count;
                                        break;
                                    }
                                }
                            }
                            // The adapter is notified once, after the list and both counts are
                            // complete.
                            adapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showToast(DetailClassActivity.this, "载入失败");
                        }
                    } catch (Exception ex) {
                        // Any exception, such as a missing key or a value of the wrong type, is
                        // logged and shown as the same failure toast.
                        ex.printStackTrace();
                        adapter.notifyDataSetChanged();
                        AppUtils.showToast(DetailClassActivity.this, "载入失败");
                    }
                } else {
                    AppUtils.showToast(DetailClassActivity.this, "载入失败");
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        }
    }

}
