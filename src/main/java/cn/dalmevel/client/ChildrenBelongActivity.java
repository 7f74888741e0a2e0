/*
 * Shows the organizations that can be linked to the current child in a grid, marks the ones
 * already linked, and lets the user link an unlinked one. Every resume calls loadBelongs, which
 * posts the phone number and child id; loadHandler builds the belongs list from the reply and
 * gives it to a new BelongAdapter. Tapping an unlinked item asks for confirmation and then calls
 * bindOrganization. Its reply reaches bindHandler, which calls loadBelongs again, so the marks are
 * rebuilt from the server rather than changed locally. The loading dialog opened before each
 * request is closed in every branch that handles a status 200 reply.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildrenBelongActivity extends Activity {

    private GridView belongGrid;

    LoadingDialog loadingDialog;

    /**
     * Holds the same list object the adapter shows, so a grid position is also an index into this
     * list. The list is cleared and refilled on each successful load.
     */
    ArrayList<OrgItem>  belongs = new ArrayList<OrgItem>();

    private BelongAdapter belongAdapter;

    /**
     * Does not read the reply body. Any non-null body after a status 200 starts a full reload, and
     * the reload updates the bound marks.
     */
    protected Handler bindHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String rec = (String) msg.obj;
                if(rec != null)
                {
                    loadBelongs();
                }
            }
        }
    };

    /**
     * Expects a JSON object with a "jginfo" array of organizations and a "belonginfo" array of
     * existing links. If either key is missing, getJSONArray throws, and the catch closes the
     * dialog and shows the error toast. Messages with a status other than 200 are ignored.
     */
    protected Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String rec = (String) msg.obj;
                if(rec != null)
                {
                    try
                    {
                        JSONObject root = new JSONObject(rec);
                        JSONArray data = root.getJSONArray("jginfo");
                        if(data != null)
                        {
                            // An empty organization list closes the dialog and shows a toast. The
                            // grid keeps whatever adapter it already had.
                            if(data.length() == 0)
                            {
                                loadingDialog.dismiss();
                                AppUtils.showToast(ChildrenBelongActivity.this, "您的手机没有关联任何机构");
                            }
                            else
                            {
                                // Clearing first stops repeated loads from onResume from adding
                                // the same organizations twice.
                                belongs.clear();
                                for(int i=0;i<data.length();i++)
                                {
                                    JSONObject data_item = data.getJSONObject(i);
                                    OrgItem org = new OrgItem();
                                    org.orgId = data_item.getString("id");
                                    org.orgName = data_item.getString("comment");
                                    // Every organization starts unbound with bindId 0. Only a
                                    // matching "belonginfo" entry changes these values.
                                    org.isBound = 0;
                                    belongs.add(org);
                                }
                                // Mark the organizations the child is already bound to
                                JSONArray bounds = root.getJSONArray("belonginfo");
                                // Example: "jginfo" ids "3" and "7", and "belonginfo" [{jgid:"7",
                                // id:12}], give the second item bindId 12 and isBound 1, while the
                                // first stays 0. The break means that if an orgId appears twice,
                                // only its first item is marked.
                                for(int i=0;i<bounds.length();i++)
                                {
                                    JSONObject data_item = bounds.getJSONObject(i);
                                    String orgId = data_item.getString("jgid");
                                    int bindId = data_item.getInt("id");
                                    for(int b=0;b<belongs.size();b++)
                                    {
                                        OrgItem org = belongs.get(b);
                                        if(org.orgId.equals(orgId))
                                        {
                                            org.bindId = bindId;
                                            org.isBound = 1;
                                            break;
                                        }
                                    }
                                }
                                // A new adapter is built on each load over the refilled list, so
                                // the grid shows the latest marks.
                                belongAdapter = new BelongAdapter(ChildrenBelongActivity.this, belongs);
                                belongGrid.setAdapter(belongAdapter);
                                loadingDialog.dismiss();
                            }
                        }
                        else
                        {
                            loadingDialog.dismiss();
                            AppUtils.showToast(ChildrenBelongActivity.this, "载入错误");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        AppUtils.showToast(ChildrenBelongActivity.this, "载入错误");
                    }
                }
                else
                {
                    loadingDialog.dismiss();
                    AppUtils.showToast(ChildrenBelongActivity.this, "载入错误");
                }
            }
        }
    };

    /**
     * Holds one grid entry. isBound is used as a 0/1 flag, and bindId holds the server's link
     * record id, which is 0 when unbound.
     */
    class OrgItem
    {
        int bindId = 0;
        String orgId = "";
        String orgName = "";
        int isBound = 0;
        OrgItem()
        {

        }
    }

    /**
     * Sends bindid as "sid" together with the organization id, phone number and child id. New
     * links from the grid pass -1. A JSONException from put is only printed, and the request is
     * still sent with the fields added so far.
     */
    public void bindOrganization(int bindid, String jgid)
    {
        loadingDialog.show("载入中");
        JSONObject data = new JSONObject();
        try {
            data.put("jgid", jgid);
            data.put("sendid", MainView.m_SelfNumber);
            data.put("childrenid", MainView.m_ChildrenID);
            data.put("sid", bindid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/updatechildrencheckjg", data.toString(), bindHandler);
    }

    /**
     * Depends on the static MainView.m_SelfNumber and MainView.m_ChildrenID being set before this
     * screen opens. The reply goes to loadHandler.
     */
    public void loadBelongs()
    {
        loadingDialog.show("载入中");
        JSONObject data = new JSONObject();
        try {
            data.put("sendid", MainView.m_SelfNumber);
            data.put("childrenid", MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.postJson("/if/childrencheckjg", data.toString(), loadHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_belong);

        // The dialog is created here, before onResume can call loadBelongs and show it.
        loadingDialog = new LoadingDialog(ChildrenBelongActivity.this);

        belongGrid = findViewById(R.id.listbelong_grid_view);

        belongGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from belongs by position, because the adapter wraps that same
                // list.
                final OrgItem item = belongs.get(position);
                // Only unbound organizations open the confirmation dialog. Bound ones show a toast
                // and send no request.
                if(item.isBound == 0)
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ChildrenBelongActivity.this);
                    dialog.setTitle("是否确认绑定")
                            .setNegativeButton("取消", null);
                    dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // -1 is passed as the link id for a new link. The refreshed state
                            // arrives through bindHandler's reload.
                            bindOrganization(-1, item.orgId);
                        }
                    });
                    dialog.show();
                }
                else
                {
                    AppUtils.showToast(ChildrenBelongActivity.this, "已绑定该机构");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the grid when the user comes back from another
        // screen.
        loadBelongs();
    }
}
