/*
 * Lists classes for the user and child ids held in MainView, and opens ListActivity for a tapped
 * class. Each onResume calls loadClassCount. Its reply on classCountHandler rebuilds classList
 * from comma-joined id and name strings, fills per-class counts, then calls loadReplies, whose
 * replyHandler marks the classes that have replies. Both handlers mutate the same classList and
 * refresh the shared adapter. A failed load shows a popup whose button re-requests the class
 * counts. An "archive" Intent extra changes the title, hides the bottom bar and is passed on to
 * the opened list.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JGSetActivity extends Activity implements View.OnClickListener{
	ClassListAdapter adapter;
	private RelativeLayout backButton, actionLeft;
    /**
     * This single instance is shared by the handlers, the adapter and the click listener. A click
     * position is taken as an index into it.
     */
    public ArrayList<ClassItem> classList;
    SwipeMenuListView classListView;
    private TextView titleView;
    private boolean archiveMode = false;
    private LinearLayout bottomLayout;
    private RelativeLayout actionRight;
    public LoadingDialog loadingDialog = null;
    
    /**
     * Only a 200 message is handled, and only then is the dialog dismissed. For any other code the
     * dialog stays up and nothing else happens.
     */
    private Handler classCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
            	loadingDialog.dismiss();
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        String errorResult = jsonObj.getString("error");
                        if (errorResult.equals("false")) {
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            // The list is cleared only after the error flag and the "data" array
                            // are read successfully, so a failed reply keeps the previous list on
                            // screen.
                            classList.clear();
                            JSONArray classArray = new JSONArray();
                            
                            for (int i = 0; i < dataArray.length(); i ++) {
                                JSONObject dataObj = dataArray.getJSONObject(i);
                                String cids = dataObj.getString("m_CID");
                                String cnames = dataObj.getString("m_CName");
                                String jid = dataObj.getString("m_ID");

                                // For example, m_CID "7,9" with m_CName "A,B" yields two items,
                                // 7/A and 9/B, both owned by that entry's m_ID. "7,9" with a
                                // single name skips the whole entry. split drops trailing empty
                                // strings, so "7,9," still gives two ids.
                                String []cidList = cids.split(",");
                                String []cnameList = cnames.split(",");
                                if (cidList.length != cnameList.length) {
                                    continue;
                                }

                                for (int j = 0; j < cidList.length; j ++) {
                                    ClassItem item = new ClassItem(); 
                                    item.id = cidList[j];
                                    item.name = cnameList[j];
                                    item.ownerId = jid;
                                    item.course = "综合";
                                    item.image = "nclass9";
                                    item.note = "";
                                    classList.add(item);
                                    // classArray collects every id in list order, and loadReplies
                                    // later sends it in a single request.
                                    classArray.put(cidList[j]);
                                }
                            }
                            
                            // The same id can appear under several owners. Because of the break, a
                            // count is stored only on the first matching item. Ids that are not in
                            // classList are ignored.
                            JSONArray archiveArray = jsonObj.getJSONArray("dataall");
                            for (int i = 0; i < archiveArray.length(); i ++) {
                            	JSONObject dataObj = archiveArray.getJSONObject(i);
                                String cid = dataObj.getString("classifyid");
                                int archiveCount = dataObj.getInt("count");
                                
                                for (int j = 0; j < classList.size(); j ++) {
                                    ClassItem cl = classList.get(j);
                                    if (cl.id.equals(cid)) {
                                    	cl.count = archiveCount;
                                        break;
                                    }
                                }
                            }
                            
                            JSONArray dataData = jsonObj.getJSONArray("datamaster");
                            for (int i = 0; i < dataData.length(); i ++) {
                            	JSONObject dataObj = dataData.getJSONObject(i);
                                String cid = dataObj.getString("classifyid");
                                int mCount = dataObj.getInt("count");
                                
                                for (int j = 0; j < classList.size(); j ++) {
                                	ClassItem cl = classList.get(j);
                                    if (cl.id.equals(cid)) {
                                    	cl.masterCount = mCount;
                                        break;
                                    }
                                }
                            }
                            
                            // The list is refreshed before replies are requested, so names and
                            // counts appear while loadReplies runs. loadReplies reopens the dialog
                            // that was just dismissed.
                            adapter.notifyDataSetChanged();
                            
                            loadReplies(classArray);
                        } else {
                        	showLoadError(0);
                        }
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    	showLoadError(0);
                    }
                } else {
                	showLoadError(0);
                }
            }
        }
    };
    
    /**
     * Without both ids no retry request can be built, so the user is sent back instead. Otherwise
     * a popup that outside touches cannot close offers one retry. type selects which request to
     * repeat, and every call in this class passes 0.
     */
    private void showLoadError(final int type) {
    	if (MainView.m_SelfID == null || MainView.m_ChildrenID == null) {
    		AppUtils.showToast(this, "出错,请返回重新登录");
            finish();
            return;
    	}
    	
    	PopupDialog dialog = new PopupDialog(this, R.layout.popup_gravityyes, 
    			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, getWindow()) {

			@Override
			protected void initView() {
				View contentView = getContentView();

				TextView titleView = (TextView)contentView.findViewById(R.id.title);
				titleView.setText("加载信息失败");
				
				TextView doneView = (TextView)contentView.findViewById(R.id.done);
				doneView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The retry does not reopen the loading dialog. Its reply still goes
						// through classCountHandler, which can raise this popup again if it fails.
						dismiss();
						
						JSONObject json = new JSONObject();
				    	try {
				    		json.put("userid", MainView.m_SelfID);
				    		json.put("sendid", MainView.m_ChildrenID);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	}
				    	
				    	if (0 == type) {
				    		AppUtils.postJson("/if/getclasscountex", json.toString(), classCountHandler);
				    	}
					}
				});
			}
			
			@Override
            protected void onDismissed() {
                
            }
			
		};
		dialog.getConfig().outsideTouchable = false;//设置能否被取消
		dialog.show(getWindow().getDecorView(), 0, 0);//调用显示
    }
    
    /**
     * "data" is expected to be an array of class id strings. Each id sets replied on the first
     * matching item. The cast makes a non-string entry throw, which leads to the retry popup.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
            	loadingDialog.dismiss();
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        String errorResult = jsonObj.getString("error");
                        if (errorResult.equals("false")) {
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i ++) {
                                // A reply id with no matching item in classList is skipped
                                // silently.
                                String classId = (String)dataArray.get(i);
                                for (int j = 0; j < classList.size(); j ++) {
                                    ClassItem item = classList.get(j);
                                    if (item.id.equals(classId)) {
                                        item.replied = 1;
                                        break;
                                    }
                                }
                            }
                            
                            adapter.notifyDataSetChanged();
                        } else {
                        	showLoadError(0);
                        }
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    	showLoadError(0);
                    }
                } else {
                	showLoadError(0);
                }
            }
        }
    };
    
    /**
     * On success this reloads the whole count list. On a reported error or a parse failure it only
     * shows a toast. A non-200 message leaves the dialog open.
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String content = (String)msg.obj;
                if (null != content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        String errorResult = jsonObj.getString("error");
                        if (errorResult.equals("false")) {
                            loadClassCount();
                        } else {
                            AppUtils.showToast(JGSetActivity.this, "发送失败");
                        }
                    } catch (Exception ex) {
                        AppUtils.showToast(JGSetActivity.this, "发送失败");
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jgset);

        initViews();
    }
    
    /**
     * Reloading on every resume means that returning from ListActivity refreshes the counts and
     * reply marks. This relies on initViews, run from onCreate before the first onResume, having
     * created loadingDialog, classList and adapter.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	loadClassCount();
    }
    
    void loadClassCount() {
    	loadingDialog.show("载入中");
    	
    	JSONObject json = new JSONObject();
    	try {
			json.put("userid", MainView.m_SelfID);
			json.put("sendid", MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	AppUtils.postJson("/if/getclasscountex", json.toString(), classCountHandler);
    }
    
    /**
     * The "sendid" key here carries the whole id array, while loadClassCount sends the child id
     * under the same key.
     */
    void loadReplies(JSONArray classArray) {
    	loadingDialog.show("载入中");
    	
    	JSONObject json = new JSONObject();
    	try {
			json.put("userid", MainView.m_SelfID);
			json.put("sendid", classArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	AppUtils.postJson("/if/getclassreply", 
    			json.toString(), replyHandler);
    }
    
    void initViews() {
    	bottomLayout = (LinearLayout)findViewById(R.id.bottomlayout);
    	
    	titleView = (TextView)findViewById(R.id.title);
    	// The flag is read once and defaults to false. It decides both the header layout and
    	// whether tapped classes open in archive mode.
    	archiveMode = this.getIntent().getBooleanExtra("archive", false);
    	
    	if (!archiveMode) {
    		titleView.setText("机构错题集");
    	}
    	else {
    		bottomLayout.setVisibility(View.GONE);
    		titleView.setText("归档列表");
    		if (actionLeft != null) {
    			actionLeft.setVisibility(View.INVISIBLE);
    		}
    		if (actionRight != null) {
    			actionRight.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	backButton = (RelativeLayout)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
    	
        // classList must exist before the adapter built at the end of this method wraps it. The
        // handlers later clear and refill this same instance rather than replacing it, so the
        // adapter keeps seeing their changes.
        classList = new ArrayList<ClassItem>();

        loadingDialog = new LoadingDialog(this);

        classListView = (SwipeMenuListView)this.findViewById(R.id.listView);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                ClassItem info = classList.get(arg2);

                Intent intent = new Intent(JGSetActivity.this, ListActivity.class);
                intent.putExtra("sid", info.id);
                intent.putExtra("name", info.name);
                // Each item's ownerId, taken from the m_ID of the entry it came from, is passed on
                // as "jgchildren".
                intent.putExtra("jgchildren", info.ownerId);
                intent.putExtra("jg", true);
    			if (archiveMode) {
    				intent.putExtra("archive", true);
    			}

                startActivity(intent);
            }
        });
        adapter = new ClassListAdapter(this, classList);
        classListView.setAdapter(adapter);
    }
}
