/*
 * Loads, edits and saves the study settings of the child whose id is in MainView.m_ChildrenID.
 * onCreate wires the views and shows the study state cached in MainView.m_ChildList, then calls
 * loadSetting. The reply fills the controls and chains loadClassList, whose handler fills
 * paperList with the non-archived categories for the list. The category popup and the order picker
 * change paperList and printPos in memory only. The right button validates the count and posts
 * every setting in one request, and saveHandler copies the count and open state back into
 * MainView.m_ChildList before finishing.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.dalmevel.client.util.ImageUploader;
import cn.dalmevel.client.popup.PopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudySetActivity extends Activity implements View.OnClickListener {
	RelativeLayout backButton;
	TextView rightButton;
	EditText countEdit;
	Switch studySwitch;
	TextView studyLabel;
	Switch recommentSwitch;
	TextView partClassLabel;
	Switch partClassSwitch;
	TextView printPosView;
	private ListView listView;
	private PaperAdapter adapter;
	private LoadingDialog loadingDialog;
	/**
	 * Backs the list adapter, is edited in place by the item popup, and is the source of the
	 * jsondata array on save. It holds only categories whose archive flag is not "1".
	 */
	private List<ClassItem> paperList = new ArrayList<ClassItem>();
	/**
	 * Output order code sent as "printpos": 0 shows "倒序", 2 shows "正序", and any other value shows
	 * "随机"; the picker sets 1 for "随机".
	 */
	int printPos=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_set);
		loadingDialog=new LoadingDialog(this);
		listView = (ListView) findViewById(R.id.list_view);
		recommentSwitch=(Switch) findViewById(R.id.recommentswitch);
		partClassSwitch=(Switch) findViewById(R.id.partclassswitch);
		printPosView=(TextView)findViewById(R.id.printpos);
		printPosView.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// 弹窗编辑该分类的推送开关与数量上限
				if(position<paperList.size()){
					final ClassItem item=paperList.get(position);
					PopupDialog popup=new PopupDialog(StudySetActivity.this,R.layout.popup_gravitysetclass,GridLayout.LayoutParams.WRAP_CONTENT,GridLayout.LayoutParams.WRAP_CONTENT,getWindow()){

						@Override
						protected void initView() {
							View view=getContentView();
							final EditText editText=(EditText)view.findViewById(R.id.textcontent);
							// The current limit is prefilled as text, and a sendNotice of "1" maps
							// to the switch being on.
							editText.setText(""+item.limit);
							TextView cancelButton=(TextView)view.findViewById(R.id.cancel);
							final Switch s=(Switch)view.findViewById(R.id.switch1);
							if(item.sendNotice.equals("1")){
								s.setChecked(true);
							}else{
								s.setChecked(false);
							}
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
								}
							});
							TextView doneButton=(TextView)view.findViewById(R.id.done);
							doneButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(s.isChecked()){
										item.sendNotice="1";
									}else{
										item.sendNotice="0";
									}
									String text=editText.getText().toString();
									// Input that does not parse becomes a limit of 0; for example,
									// an empty field or "abc" stores 0.
									try{
										item.limit=Integer.valueOf(text);
									}catch (Exception e){
										item.limit=0;
									}
									// Refreshes the rows so the changed flag and limit show
									// without reloading.
									adapter.notifyDataSetChanged();
									dismiss();
								}
							});

						}

						@Override
						protected void onDismissed() {

						}
					};
					popup.getConfig().outsideTouchable=false;
					popup.show(StudySetActivity.this.getWindow().getDecorView(), 0, -200);

				}
			}
		});
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		rightButton=(TextView)findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(this);
		studySwitch=(Switch)findViewById(R.id.studyswitch);
		studySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Study on shows the category list and enables the count field. Off uses INVISIBLE,
			// which hides them but keeps their layout space.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					listView.setVisibility(View.VISIBLE);
					countEdit.setEnabled(true);
				}else{
					listView.setVisibility(View.INVISIBLE);
					countEdit.setEnabled(false);
				}
			}
		});
		// Must be looked up before the loop below, because setChecked there can fire the listener
		// above, and that listener uses countEdit.
		countEdit=(EditText)findViewById(R.id.edittext);
		// openStudy 为 "0" 表示已开启学习
		for(int i=0;i<MainView.m_ChildList.size();i++){
			ChildData childItem=MainView.m_ChildList.get(i);
			// Only the entry whose m_ID matches the selected child sets the initial state. The
			// server reply in loadSettingHandler later overrides it.
			if(childItem.m_ID.equals(MainView.m_ChildrenID)){
				if(childItem.openStudy.equals("0")){
					countEdit.setEnabled(true);
					studySwitch.setChecked(true);
					listView.setVisibility(View.VISIBLE);
				}else{
					countEdit.setEnabled(false);
					studySwitch.setChecked(false);
					listView.setVisibility(View.INVISIBLE);
				}
			}
		}
		// Starts the two-request load chain, and the loading dialog stays up across both requests.
		loadSetting();
	}

	/**
	 * Handles the reply from /if/getonechildren and reacts only to what == 200. Error branches
	 * dismiss the dialog themselves, because loadClassList is not reached there.
	 */
	protected Handler loadSettingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String responseString = (String) msg.obj;
				if (responseString != null) {
					try {
						JSONObject responseJson = new JSONObject(responseString);
						String error = responseJson.getString("error");
						if (error.equals("true")) {
							loadingDialog.dismiss();
							AppUtils.showToast(StudySetActivity.this, "载入出错");
						} else {
							int count=responseJson.getInt("study");
							// A stored count of 0 is shown as 40, so a child with no saved count
							// opens with "40" in the field.
							if(count==0){
								count=40;
							}
							int status=responseJson.getInt("openstudy");
							// Uses the same inverted convention as openStudy: 0 means study is on.
							if(status==0){
								countEdit.setEnabled(true);
								studySwitch.setChecked(true);
								listView.setVisibility(View.VISIBLE);
							}else{
								countEdit.setEnabled(false);
								studySwitch.setChecked(false);
								listView.setVisibility(View.INVISIBLE);
							}
							countEdit.setText(""+count);
							printPos=responseJson.getInt("printpos");
							if(printPos==0){
								printPosView.setText("倒序");
							}else if(printPos==2){
								printPosView.setText("正序");
							}else{
								printPosView.setText("随机");
							}

							// Any nonzero partclass or recomment value turns its switch on; for
							// example, 2 counts as on.
							int partclass=responseJson.getInt("partclass");
							if(partclass==0){
								partClassSwitch.setChecked(false);
							}else{
								partClassSwitch.setChecked(true);
							}

							int recomment=responseJson.getInt("recomment");
							if(recomment==0){
								recommentSwitch.setChecked(false);
							}else{
								recommentSwitch.setChecked(true);
							}
							// The category list is fetched only after the settings parse. The
							// loading dialog is left open for loadClassHandler to close.
							loadClassList();
						}
					} catch (Exception e) {
						loadingDialog.dismiss();
						AppUtils.showToast(StudySetActivity.this, "载入出错");
					}
				} else {
					loadingDialog.dismiss();
					AppUtils.showToast(StudySetActivity.this, "载入出错");
				}
			}
		}
	};

	/**
	 * Handles the reply from /if/getclass and closes the dialog opened by loadSetting before
	 * parsing.
	 */
	protected Handler loadClassHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				String responseString = (String) msg.obj;
				if (responseString != null) {
					try {
						JSONObject responseJson = new JSONObject(responseString);
						String error = responseJson.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(StudySetActivity.this, "获取失败");
						} else {
							// Clearing first keeps a repeated load from appending duplicate rows.
							paperList.clear();
							JSONArray data = responseJson.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject object = data.getJSONObject(i);
								ClassItem item = new ClassItem();
								item.id=object.getString("id");
								item.name = object.getString("title");
								item.course = object.getString("course");
								item.image = object.getString("image");
								item.childrenId = object.getString("childrenid");
								// The server's integer flags are turned into strings so the rest
								// of the class can compare them with "1".
								item.sendNotice=""+object.getInt("sendnotice");
								item.archive=""+object.getInt("archive");
								item.limit=object.getInt("limit");
								item.localState = ImageUploader.instance
										.getLocalState(item.id);
								// 已归档的分类不显示
								if(!item.archive.equals("1")){
									paperList.add(item);
								}
							}
							// A new adapter is built over the same paperList each time the
							// categories load.
							adapter = new PaperAdapter(StudySetActivity.this, paperList);
							listView.setAdapter(adapter);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtils.showToast(StudySetActivity.this, "获取失败");
					}
				} else {
					AppUtils.showToast(StudySetActivity.this, "获取失败");
				}
			}
		}
	};

	/**
	 * Shows the loading dialog and posts the user and child ids. A failure while building the JSON
	 * is only printed, and the request is still sent.
	 */
	public void loadSetting() {
		loadingDialog.show("载入中");
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", MainView.m_SelfID);
			jo.put("sendid", MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson("/if/getonechildren",
				jo.toString(), loadSettingHandler);
	}

	/**
	 * Shows no dialog of its own, so it depends on the one opened in loadSetting.
	 */
	public void loadClassList() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", MainView.m_SelfID);
			jo.put("sendid", MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson("/if/getclass",
				jo.toString(), loadClassHandler);
	}

	@Override
	public void onBackPressed() {
		new PopupDialog(this,R.layout.popup_gravityyesno,GridLayout.LayoutParams.WRAP_CONTENT,GridLayout.LayoutParams.WRAP_CONTENT,getWindow()){

			@Override
			protected void initView() {
				View view=getContentView();
				TextView titleTextView=(TextView)view.findViewById(R.id.title);
				titleTextView.setText("是否放弃修改");
				TextView cancelView=(TextView)view.findViewById(R.id.cancel);
				cancelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				TextView doneButton=(TextView)view.findViewById(R.id.done);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StudySetActivity.this.finish();
						dismiss();
					}
				});
			}

			@Override
			protected void onDismissed() {

			}
		}.show(getWindow().getDecorView(), 0, 0);
	}

	/**
	 * Returns one flag per row, 1 if checked and 0 if not, rather than row ids. For a three-row
	 * list with row 1 checked, the result is [0,1,0].
	 */
	public long[] getCheckedIds(ListView list) {
		long[] selected = new long[list.getCount()];
		for (int i = 0; i < list.getCount(); i++) {
			if (list.isItemChecked(i)) {
				selected[i] = 1;
			} else
				selected[i] = 0;
		}
		return selected;
	}

	@Override
	public void onClick(View v) {
		if(v==backButton){
			this.finish();
		}else if(v==printPosView){
			PopupDialog popup=new PopupDialog(StudySetActivity.this,R.layout.popup_gravityaddpaper,GridLayout.LayoutParams.WRAP_CONTENT,GridLayout.LayoutParams.WRAP_CONTENT,getWindow()){
				@Override
				protected void initView() {
					View view=getContentView();
					RelativeLayout editRelativeLayout=(RelativeLayout)view.findViewById(R.id.textcontentlay);
					// This layout also carries a text entry row, which is hidden because only the
					// three order choices are used here.
					editRelativeLayout.setVisibility(View.GONE);
					final EditText editText=(EditText)view.findViewById(R.id.textcontent);
					TextView cancelButton=(TextView)view.findViewById(R.id.cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
					RelativeLayout button1=(RelativeLayout)view.findViewById(R.id.button1);
					button1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
							printPos=0;
							printPosView.setText("倒序");
						}
					});
					RelativeLayout button2=(RelativeLayout)view.findViewById(R.id.button2);
					button2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
							printPos=1;
							printPosView.setText("随机");
						}
					});
					RelativeLayout button3=(RelativeLayout)view.findViewById(R.id.button3);
					button3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
							printPos=2;
							printPosView.setText("正序");
						}
					});
				}

				@Override
				protected void onDismissed() {

				}
			};
			popup.getConfig().outsideTouchable=false;
			popup.show(getWindow().getDecorView(), 0, -200);


		}else if(v==rightButton){
			// Non-numeric input aborts before any request is made. Values below 5 are rejected, so
			// 5 itself passes.
			String text=countEdit.getText().toString();
			int count;
			try{
				count=Integer.valueOf(text);
			}catch(Exception e){
				AppUtils.showToast(this, "必须为数字");
				return;
			}
			if(count<5){
				AppUtils.showToast(this, "出题数量必须大于5");
				return;
			}

			// The dialog is dismissed by saveHandler. The catch below only logs the error.
			loadingDialog.show("发送中");
			JSONObject object=new JSONObject();
			try {
				// Each category becomes {sid, send, limit}, with send set to 1 when sendNotice is
				// "1". The order of entries follows paperList.
				JSONArray jsonArray=new JSONArray();
				for(int i=0;i<paperList.size();i++){
					JSONObject o=new JSONObject();
					ClassItem item=paperList.get(i);
					o.put("sid",item.id);
					if(item.sendNotice.equals("1")){
						o.put("send",1);
					}else{
						o.put("send",0);
					}
					o.put("limit",item.limit);
					jsonArray.put(o);
				}
				object.put("number",count);
				// The switch value is inverted to match the server's openstudy convention: checked
				// is sent as 0.
				if(studySwitch.isChecked()){
					object.put("openstudy", 0);
				}else{
					object.put("openstudy", 1);
				}
				if(recommentSwitch.isChecked()){
					object.put("recomment", 1);
				}else{
					object.put("recomment", 0);
				}
				if(partClassSwitch.isChecked()){
					object.put("partclass", 1);
				}else{
					object.put("partclass", 0);
				}
				object.put("printpos",printPos);
                object.put("sendid", MainView.m_ChildrenID);
                object.put("userid", MainView.m_SelfID);
				object.put("jsondata",jsonArray);
				AppUtils.postJson("/if/updateclassifyallexnew", object.toString(), saveHandler);
			} catch (Exception e) {
				AppUtils.logException(e);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Handles the save reply from /if/updateclassifyallexnew. On success it updates the matching
	 * MainView.m_ChildList entry so the main screen shows the new values without reloading, then
	 * closes this screen.
	 */
	protected Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				String c = (String) msg.obj;
				if (c != null) {
					try {
						JSONObject o = new JSONObject(c);
						String error = o.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(StudySetActivity.this, "发送失败");
						} else {
							AppUtils.showToast(StudySetActivity.this, "更新成功");
							// 更新主界面列表
							for (int i = 0; i < MainView.m_ChildList.size(); i++) {
								ChildData childItem = MainView.m_ChildList.get(i);
								if (childItem.m_ID
										.equals(MainView.m_ChildrenID)) {
									// Stores the raw field text, which is the same text that was
									// validated and sent as "number".
									childItem.count = countEdit.getText().toString();
									if(studySwitch.isChecked()){
										childItem.openStudy="0";
									}else{
										childItem.openStudy="1";
									}
								}
							}
							finish();
						}
					} catch (Exception e) {
						AppUtils.logException(e);
						e.printStackTrace();
						AppUtils.showToast(StudySetActivity.this, "发送失败");
					}
				} else {
					AppUtils.showToast(StudySetActivity.this, "发送失败");
				}
			}
		}
	};

	/**
	 * Starts from the current printPos and records the index of the last clicked dialog choice,
	 * which getPosition returns.
	 */
	private class PrintPosChooser implements DialogInterface.OnClickListener {

		private int position;

		PrintPosChooser() {
			position = printPos;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			position = which;
		}

		public int getPosition() {
			return position;
		}
	}
}
