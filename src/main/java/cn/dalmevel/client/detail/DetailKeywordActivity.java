/*
 * Shows a server-loaded list of options for one class and child as tappable labels, lets the user
 * pick some, and returns the pick to the caller through setResult. The intent extra "type" chooses
 * the list: 10 keywords, 11 knowledge points, 12 mistake sources, 13 topic types. onCreate seeds
 * selected from the incoming "data" and calls a load method. Each load or insert method posts JSON
 * through AppUtils.postRequest to its own Handler, which parses the reply into items and calls
 * refreshLines to rebuild the labels. The save button reads the label tags by index, so items and
 * labelViews must stay in the same order. The add button opens a popup whose insert call ends in a
 * reload.
 */
package cn.dalmevel.client.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.FilterOption;
import cn.dalmevel.client.LabelData;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;
import cn.dalmevel.client.popup.PopupDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Types 10 and 11 allow many picks and return the names joined by spaces. Types 12 and 13 allow
 * one pick; 12 returns its name and 13 returns its cid.
 */
public class DetailKeywordActivity extends Activity implements OnClickListener{

	Button saveButton;

	TextView addButton;
	/**
	 * Parent of the label rows. refreshLines empties it and refills it on every reload.
	 */
	LinearLayout container;
	
	/**
	 * Options from the last successful list reply. Index i matches labelViews index i only because
	 * refreshLines adds labels in the same order as items.
	 */
	ArrayList<FilterOption> items;
	/**
	 * Filled only by addCheckBoxes and addCheckBoxesWithCount. It is never cleared, so calling
	 * either method again appends more boxes.
	 */
	ArrayList<CheckBox> checkBoxes;
	
	LoadingDialog loadingDialog;
	
	/**
	 * Stays 10 when the intent has no "type" extra.
	 */
	int type = 0;
	String classId;
	/**
	 * Preselection passed in by the caller. onCreate turns a null into "" so later equals and
	 * split calls do not fail.
	 */
	String data = "";
	
	RelativeLayout backButton;
	
	TextView titleView;
	
	private PopupDialog popup;
	/**
	 * One inflated row view per three items, rebuilt by refreshLines.
	 */
	private ArrayList<View> lineViews = new ArrayList<View>();
	/**
	 * The Integer tag on each label is the selection flag: 1 means chosen, 0 means not. onClick
	 * and the popups read it with an unchecked Integer cast, which works because refreshLines
	 * always sets the tag.
	 */
	private ArrayList<TextView> labelViews = new ArrayList<TextView>();	
	
	/**
	 * Names that refreshLines highlights. It is read only when labels are built, so the add popups
	 * rewrite it before inserting, and the reload that follows keeps the user's current picks.
	 */
	List<String> selected = new ArrayList<String>();
	
	/**
	 * Topic type sent by the latest insertTopicType call. insertTopicTypeHandler reads it when the
	 * reply arrives.
	 */
	FilterOption pendingItem;
	
	@Override
	public void onClick(View v) {
		if (v == saveButton){
			// Joins the names of every label tagged 1 with single spaces, in list order. Example:
			// items A, B, C tagged 1, 0, 1 give "A C". With nothing chosen the result is "".
			if (type == 10){
				
				// This local shadows the data field, so the incoming preselection is not changed.
				String data = "";
				
				for( int i = 0; i < labelViews.size(); i++ ){
					if(((Integer)labelViews.get(i).getTag()) == 1){
						if( data.equals("") ){
							data = items.get(i).name;
						}else{
							data = data + " " + items.get(i).name;
						}
					}
				}
				Intent data1 = new Intent();
				data1.putExtra("data", data);
				setResult(RESULT_OK, data1);
				finish();
			}else if(type == 11){
				String data = "";
				
				for( int i = 0; i < labelViews.size(); i++ ){
					if(((Integer)labelViews.get(i).getTag()) == 1){
						if( data.equals("") ){
							data = items.get(i).name;
						}else{
							data = data + " " + items.get(i).name;
						}
					}
				}
				
				Intent data1 = new Intent();
				data1.putExtra("data", data);
				setResult(RESULT_OK, data1);
				finish();
			}else if(type == 12){
				String data = "";
				for( int i = 0; i < labelViews.size(); i++ ){
					if(((Integer)labelViews.get(i).getTag()) == 1){
						data = items.get(i).name;
						break;
					}
				}
				Intent data1 = new Intent();
				data1.putExtra("data", data);
				setResult(RESULT_OK, data1);
				finish();
			}else if(type == 13){
				String data = "";
				for( int i = 0; i < labelViews.size(); i++ ){
					if(((Integer)labelViews.get(i).getTag()) == 1){
						data = items.get(i).cid;
						break;
					}
				}
				Intent data1 = new Intent();
				data1.putExtra("data", data);
				setResult(RESULT_OK, data1);
				finish();
			}
			
		}else if (v == backButton){
			finish();
		}else if (v == addButton){
			
			// Each branch builds a PopupDialog subclass. initViews sets up the title, hint and
			// buttons, and the done button checks the input before calling the matching insert
			// method.
			if (type == 10){
				popup = new PopupDialog(this,R.layout.popup_gravityaddtext,-2,-2,getWindow()){

					@Override
					protected void onDismissed() {

					}

					@Override
					protected void initView() {
						View v = getContentView();
						TextView title = (TextView)v.findViewById(R.id.title);
						title.setText("添加关键字");
						
						EditText textcontent = (EditText)v.findViewById(R.id.textcontent);
						textcontent.setHint("请输入关键字");
						TextView cancel = (TextView)v.findViewById(R.id.cancel);
						cancel.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View arg0) {
								popup.dismiss();
							}
						});
						
						TextView done = (TextView)v.findViewById(R.id.done);
						done.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View arg0) {
								EditText textcontent = (EditText) popup.getContentView().findViewById(R.id.textcontent);
								// Rejects input that is blank after trimming or that fails
								// AppUtils.isValidKeyword. The toast says the limit is 12
								// characters.
								if(textcontent.getText().toString().trim().equals("") || !AppUtils.checkLength12(textcontent.getText().toString())){
									AppUtils.showToast(DetailKeywordActivity.this, "关键字不能为空或者超过12个字符");
								}else{
									// Copies the names of the labels tagged 1 into selected before
									// adding the new name. The reload after the insert then keeps
									// those picks and also highlights the new entry.
									selected.clear();
									for( int i = 0; i < labelViews.size(); i++ ){
										if(((Integer)labelViews.get(i).getTag()) == 1){
											selected.add(items.get(i).name);
										}
									}
									// The untrimmed text is stored and sent, so surrounding spaces
									// become part of the name and of the highlight match.
									selected.add(textcontent.getText().toString());
									insertLabel(textcontent.getText().toString());
									popup.dismiss();
								}
								
							}});
						
					}
					
				};
				// Outside touches are turned off before show, so the popup closes only through
				// cancel or a successful done.
				popup.getConfig().outsideTouchable = false;
				popup.show(getWindow().getDecorView(), 0, -200);
			}else if(type == 11){
				popup = new PopupDialog(this,R.layout.popup_gravityaddtext,-2,-2,getWindow()){

					@Override
					protected void onDismissed() {

					}

					@Override
					protected void initView() {
						View v = getContentView();
						TextView title = (TextView)v.findViewById(R.id.title);
						title.setText("添加知识点");
						
						EditText textcontent = (EditText)v.findViewById(R.id.textcontent);
						textcontent.setHint("请输入知识点");
						TextView cancel = (TextView)v.findViewById(R.id.cancel);
						cancel.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View arg0) {
								popup.dismiss();
							}
						});
						
						TextView done = (TextView)v.findViewById(R.id.done);
						done.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View arg0) {
								EditText textcontent = (EditText) popup.getContentView().findViewById(R.id.textcontent);
								// Same check as the keyword popup, with a knowledge point message.
								if(textcontent.getText().toString().trim().equals("") || !AppUtils.checkLength12(textcontent.getText().toString())){
									AppUtils.showToast(DetailKeywordActivity.this, "知识点不能为空或者超过12个字符");
								}else{
									selected.clear();
									for( int i = 0; i < labelViews.size(); i++ ){
										if(((Integer)labelViews.get(i).getTag()) == 1){
											selected.add(items.get(i).name);
										}
									}
									selected.add(textcontent.getText().toString());
									insertKnowledge(textcontent.getText().toString());
									popup.dismiss();
								}
							}});
					}
					
				};
				popup.getConfig().outsideTouchable = false;
				popup.show(getWindow().getDecorView(), 0, -200);
			}else if(type == 12){
				popup = new PopupDialog(this,R.layout.popup_gravityaddtext,-2,-2,getWindow()){

					@Override
					protected void onDismissed() {

					}

					@Override
					protected void initView() {
						View v = getContentView();
						TextView title = (TextView)v.findViewById(R.id.title);
						title.setText("添加错题来源");
						
						EditText textcontent = (EditText)v.findViewById(R.id.textcontent);
						textcontent.setHint("请输入错题来源");
						TextView cancel = (TextView)v.findViewById(R.id.cancel);
						cancel.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View arg0) {
								popup.dismiss();
							}
						});
						
						TextView done = (TextView)v.findViewById(R.id.done);
						done.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View arg0) {
								EditText textcontent = (EditText) popup.getContentView().findViewById(R.id.textcontent);
								// Sources use AppUtils.isValidSource; the toast gives a limit of 6
								// characters.
								if(textcontent.getText().toString().trim().equals("") || !AppUtils.checkLength6(textcontent.getText().toString())){
									AppUtils.showToast(DetailKeywordActivity.this, "错题来源不能为空或者超过6个字符");
								}else{
									// Single choice: the old selection is cleared, so after the
									// reload only the new source is highlighted.
									selected.clear();
									selected.add(textcontent.getText().toString());
									insertSource(textcontent.getText().toString());
									popup.dismiss();
								}
							}});
					}
					
				};
				popup.getConfig().outsideTouchable = false;
				popup.show(getWindow().getDecorView(), 0, -200);
			}else if(type == 13){
				// This popup uses a second layout with the extra textcontent2 field. The error
				// toast below names that field the number of blank lines kept when printing.
				popup = new PopupDialog(this,R.layout.popup_gravityaddtext2,-2,-2,getWindow()){

					@Override
					protected void onDismissed() {

					}

					@Override
					protected void initView() {
						View v = getContentView();
						TextView title = (TextView)v.findViewById(R.id.title);
						title.setText("添加题型");
						
						EditText textcontent = (EditText)v.findViewById(R.id.textcontent);
						textcontent.setHint("请输入题型");
						
						EditText textcontent1 = (EditText)v.findViewById(R.id.textcontent2);
						
						TextView cancel = (TextView)v.findViewById(R.id.cancel);
						cancel.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View arg0) {
								popup.dismiss();
							}
						});
						
						TextView done = (TextView)v.findViewById(R.id.done);
						done.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View arg0) {
								EditText textcontent = (EditText) popup.getContentView().findViewById(R.id.textcontent);
								EditText textcontent1 = (EditText) popup.getContentView().findViewById(R.id.textcontent2);
								// Topic type names use the same check as sources.
								if(textcontent.getText().toString().trim().equals("") || !AppUtils.checkLength6(textcontent.getText().toString())){
									AppUtils.showToast(DetailKeywordActivity.this, "题型不能为空或者超过6个字符");
								}else{
									// The second field is only checked for blank. Its text goes to
									// insertTopicType as a string, unparsed.
									if(textcontent1.getText().toString().trim().equals("")){
										AppUtils.showToast(DetailKeywordActivity.this, "请输入打印空行");
									}else{
										// As with sources, only the new type is preselected for
										// the reload.
										selected.clear();
										selected.add(textcontent.getText().toString());
										insertTopicType(textcontent.getText().toString(),textcontent1.getText().toString());
										popup.dismiss();
									}
									
								}
							}});
					}
					
				};
				popup.getConfig().outsideTouchable = false;
				popup.show(getWindow().getDecorView(), 0, -200);
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_keyword);
		
		titleView = (TextView) findViewById(R.id.title);
		items = new ArrayList<FilterOption>();
		checkBoxes = new ArrayList<CheckBox>();
		loadingDialog = new LoadingDialog(this);
		
		Intent intent = getIntent();
		// A missing extra defaults to 10, the keyword list.
		type = intent.getIntExtra("type", 10);
		classId = intent.getStringExtra("classid");
		data = intent.getStringExtra("data");
		if (data == null){
			data = "";
		}
		
		saveButton = (Button) findViewById(R.id.savebutton);
		saveButton.setOnClickListener(this);
		
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		
		addButton = (TextView) findViewById(R.id.addbutton);
		addButton.setOnClickListener(this);
		
		container = (LinearLayout) findViewById(R.id.linlay);
		
		if (type == 10){
			
			titleView.setText("选择关键字");
			
			// Splitting "" gives one empty element, so with no incoming data selected holds "" and
			// highlights only an item whose name is empty.
			String[] _data = data.split(" ");
			for( int i = 0; i < _data.length; i++ ){
				selected.add(_data[i]);
			}
			// The child id comes from the static MainView.m_ChildrenID, not from the intent.
			loadLabels(classId, MainView.m_ChildrenID);
		}else if (type == 11){
			
			
			titleView.setText("选择知识点");
			String[] _data = data.split(" ");
			for( int i = 0; i < _data.length; i++ ){
				selected.add(_data[i]);
			}
			loadKnowledge(classId, MainView.m_ChildrenID);
		}else if (type == 12){
			
			// For single-choice types, the whole data string is one entry, added only when it is
			// non-empty.
			if(data != null && !data.equals("")){
				selected.add(data);
			}
			titleView.setText("选择错题来源");
			loadSources(classId, MainView.m_ChildrenID);
		}else if (type == 13){
			
			if(data != null && !data.equals("")){
				selected.add(data);
			}
			
			titleView.setText("选择错题类型");
			loadTopicTypes(classId, MainView.m_ChildrenID);
		}
		
		
	}
	
	/**
	 * Handles only msg.what 200, which carries the reply text in msg.obj. Any other what value
	 * does nothing.
	 */
	private Handler sourceListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						// The reply's "error" string "true" means failure. A missing key or a
						// malformed body throws, and the catch below only prints it.
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							JSONArray datas = dataObj.getJSONArray("data");
							// items is cleared only once the reply parses as a success, so a
							// failed reload leaves the previous list and labels in place.
							items.clear();



							for( int i = 0; i < datas.length(); i++ ){
								JSONObject object1 = datas.getJSONObject(i);

								FilterOption itemk = new FilterOption();
								itemk.id = object1.getString("id");
								itemk.name = object1.getString("name");
								items.add(itemk);
							}
							
							// Each of the three fixed entries is inserted at index 0, so they end
							// up in reverse order of insertion ahead of the server entries.
							// Example: server [S1, S2] becomes [考试, 作业, 课外作业, S1, S2]. Their id is
							// "".
							FilterOption itemk = new FilterOption();
							itemk.name = "课外作业";
							itemk.id = "";
							items.add(0, itemk);
							
							itemk = new FilterOption();
							itemk.name = "作业";
							itemk.id = "";
							items.add(0, itemk);
							
							itemk = new FilterOption();
							itemk.name = "考试";
							itemk.id = "";
							items.add(0, itemk);
							
							refreshLines();
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	
	/**
	 * After a successful insert it reloads the source list, so the new entry appears with the
	 * selection set by the popup.
	 */
	private Handler insertSourceHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							System.out.println("添加成功");
							loadSources(classId, MainView.m_ChildrenID);
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	/**
	 * On success the pending topic type is added to the static MainView.m_TopicTypeList and
	 * MainView.topicTypeOptions lists before the reload. A second insert started before this reply
	 * would have replaced pendingItem.
	 */
	private Handler insertTopicTypeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							System.out.println("添加成功");
							LabelData typeData = new LabelData();
							typeData.m_Id = pendingItem.id;
							typeData.m_Name = pendingItem.name;
							MainView.m_TopicTypeList.add(typeData);
							MainView.topicTypeOptions.add(pendingItem);
							loadTopicTypes(classId, MainView.m_ChildrenID);
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	private Handler insertKnowledgeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							System.out.println("添加成功");
							loadKnowledge(classId, MainView.m_ChildrenID);
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	/**
	 * Reads cid and count as well as id and name. Type 13 returns cid on save, and
	 * addCheckBoxesWithCount shows count.
	 */
	private Handler topicTypeListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							JSONArray datas = dataObj.getJSONArray("data");
							items.clear();



							for( int i = 0; i < datas.length(); i++ ){
								JSONObject object1 = datas.getJSONObject(i);

								FilterOption itemk = new FilterOption();
								itemk.id = object1.getString("id");
								itemk.cid = object1.getString("cid");
								itemk.name = object1.getString("name");
								itemk.count = object1.getString("count");
								items.add(itemk);
								if(selected.contains(itemk.cid)){
									selected.add(itemk.name);
								}
							}
							refreshLines();
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	/**
	 * Same parsing as the label list: only id and name are kept.
	 */
	private Handler knowledgeListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							JSONArray datas = dataObj.getJSONArray("data");
							items.clear();



							for( int i = 0; i < datas.length(); i++ ){
								JSONObject object1 = datas.getJSONObject(i);

								FilterOption itemk = new FilterOption();
								itemk.id = object1.getString("id");
								itemk.name = object1.getString("name");
								items.add(itemk);
							}
							refreshLines();
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	/**
	 * A successful keyword insert triggers loadLabels; a failure leaves the old labels unchanged.
	 */
	private Handler insertLabelHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							System.out.println("添加成功");

							loadLabels(classId, MainView.m_ChildrenID);
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	private Handler labelListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 200:
				loadingDialog.dismiss();
				String json = (String) msg.obj;
				try {
					if (json != null){
						JSONObject dataObj = new JSONObject(json);
						if(dataObj.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							JSONArray datas = dataObj.getJSONArray("data");
							items.clear();



							for( int i = 0; i < datas.length(); i++ ){
								JSONObject object1 = datas.getJSONObject(i);

								FilterOption itemk = new FilterOption();
								itemk.id = object1.getString("id");
								itemk.name = object1.getString("name");
								items.add(itemk);
							}
							refreshLines();
						}
					}else{
						System.out.println("载入失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("载入失败");
				}
				break;
				
			}
		};
	};
	
	/**
	 * Shows the loading dialog, which the list handler dismisses when code 200 arrives. The body
	 * holds classid, the static user id and the child id as sendid. A JSONException while building
	 * it is only printed, and the request is sent anyway.
	 */
	private void loadSources(String classId, String childId){
		loadingDialog.show("载入中");
		
		JSONObject j = new JSONObject();
		try {
			j.put("classid", classId);
			j.put("userid", MainView.m_SelfID);
			j.put("sendid", childId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The reply comes back through sourceListHandler, which fills items and calls
		// refreshLines.
		AppUtils.postJson("/if/gettopicsourceex", j.toString(),sourceListHandler);
	}
	
	/**
	 * Same request shape as loadSources, sent to the topic type endpoint. topicTypeListHandler
	 * handles the reply.
	 */
	private void loadTopicTypes(String classId, String childId){
		loadingDialog.show("载入中");
		
		JSONObject j = new JSONObject();
		try {
			j.put("classid", classId);
			j.put("userid", MainView.m_SelfID);
			j.put("sendid", childId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/gettopictype", j.toString(),topicTypeListHandler);
	}
	
	/**
	 * Rebuilds every row from items and selected. Any taps the user made since the last rebuild
	 * are lost unless selected was updated first, as the add popups do.
	 */
	private void refreshLines()
	{
		container.removeAllViews();
		lineViews.clear();
		labelViews.clear();
		// Tag value given to labels that start unselected.
		int tag = 0;
		
		
		// three labels per line
		int lines = items.size()/3;
		if(items.size()%3>0){
			lines = lines + 1;
		}
		int id = 0;
		for( int i = 0; i < lines; i++ ){
			
			View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.onetypeline, null);
			// Width -1 fills the parent. Height is 48dp converted to pixels with the display
			// density.
			v.setLayoutParams(new LinearLayout.LayoutParams(-1,AppUtils.dpToPx(48.0F, getResources().getDisplayMetrics().density)));
			container.addView(v);
			lineViews.add(v);
			if(id < items.size()){
				FilterOption item = items.get(id);
				TextView label1 = (TextView)v.findViewById(R.id.label1);
				// Matches by name, so two items with the same name start highlighted together.
				if(selected.contains(item.name)){
					label1.setTag(1);
					label1.setTextColor(Color.parseColor("#4285F4"));
					label1.setBackgroundResource(R.drawable.ztypebgclick);
				}else{
					label1.setBackgroundResource(R.drawable.ztypebg);
					label1.setTag(tag);
					label1.setTextColor(Color.parseColor("#4E4E4E"));
				}
				label1.setText(item.name);
				label1.setVisibility(View.VISIBLE);
				label1.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						TextView label1 = (TextView)arg0;
						int tag = (Integer)label1.getTag();
						if(tag == 0){
							// A name longer than 6 characters also shows its full text in a toast
							// when chosen.
							if(label1.getText().toString().length()>6){
								AppUtils.showToast(DetailKeywordActivity.this, "选中了"+label1.getText().toString());
							}
							tag = 1;
							label1.setTag(tag);
							label1.setTextColor(Color.parseColor("#4285F4"));
							label1.setBackgroundResource(R.drawable.ztypebgclick);
						}else{
							tag = 0;
							label1.setTag(tag);
							label1.setTextColor(Color.parseColor("#4E4E4E"));
							label1.setBackgroundResource(R.drawable.ztypebg);
						}
						//题型和错题来源都只能选一个
						if(type==13 || type==12){
							for( int i = 0; i < labelViews.size(); i++ ){
								TextView label2 = labelViews.get(i);
								if(label2!=arg0){
									label2.setTag(0);
									label2.setTextColor(Color.parseColor("#4E4E4E"));
									label2.setBackgroundResource(R.drawable.ztypebg);
								}
								
							}
						}
					}});
				
				// Adding in item order keeps labelViews index i tied to items index i, which
				// onClick and the add popups rely on.
				labelViews.add(label1);
			}
			id = id + 1;
			
			// The second slot repeats the first slot's logic for the next item.
			if(id < items.size()){
				FilterOption item = items.get(id);
				TextView label2 = (TextView)v.findViewById(R.id.label2);
				label2.setText(item.name);
				if(selected.contains(item.name)){
					label2.setTag(1);
					label2.setTextColor(Color.parseColor("#4285F4"));
					label2.setBackgroundResource(R.drawable.ztypebgclick);
				}else{
					label2.setBackgroundResource(R.drawable.ztypebg);
					label2.setTag(tag);
					label2.setTextColor(Color.parseColor("#4E4E4E"));
				}
				label2.setVisibility(View.VISIBLE);
				label2.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						TextView label2 = (TextView)arg0;
						int tag = (Integer)label2.getTag();
						if(tag == 0){
							if(label2.getText().toString().length()>6){
								AppUtils.showToast(DetailKeywordActivity.this, "选中了"+label2.getText().toString());
							}
							tag = 1;
							label2.setTag(tag);
							label2.setTextColor(Color.parseColor("#4285F4"));
							label2.setBackgroundResource(R.drawable.ztypebgclick);
						}else{
							tag = 0;
							label2.setTag(tag);
							label2.setTextColor(Color.parseColor("#4E4E4E"));
							label2.setBackgroundResource(R.drawable.ztypebg);
						}
						//题型和错题来源都只能选一个
						if(type==13 || type==12){
							for( int i = 0; i < labelViews.size(); i++ ){
								TextView label1 = labelViews.get(i);
								if(label1!=arg0){
									label1.setTag(0);
									label1.setTextColor(Color.parseColor("#4E4E4E"));
									label1.setBackgroundResource(R.drawable.ztypebg);
								}
								
							}
						}
					}});
				
				labelViews.add(label2);
			}
			id = id + 1;
			
			// The third slot does the same. id advances by three per row whether or not a slot is
			// filled.
			if(id < items.size()){
				FilterOption item = items.get(id);
				TextView label3 = (TextView)v.findViewById(R.id.label3);
				label3.setText(item.name);
				if(selected.contains(item.name)){
					label3.setTag(1);
					label3.setTextColor(Color.parseColor("#4285F4"));
					label3.setBackgroundResource(R.drawable.ztypebgclick);
				}else{
					label3.setBackgroundResource(R.drawable.ztypebg);
					label3.setTag(tag);
					label3.setTextColor(Color.parseColor("#4E4E4E"));
				}
				label3.setVisibility(View.VISIBLE);
				label3.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						TextView label3 = (TextView)arg0;
						int tag = (Integer)label3.getTag();
						if(tag == 0){
							if(label3.getText().toString().length()>6){
								AppUtils.showToast(DetailKeywordActivity.this, "选中了"+label3.getText().toString());
							}
							tag = 1;
							label3.setTag(tag);
							label3.setTextColor(Color.parseColor("#4285F4"));
							label3.setBackgroundResource(R.drawable.ztypebgclick);
						}else{
							tag = 0;
							label3.setTag(tag);
							label3.setTextColor(Color.parseColor("#4E4E4E"));
							label3.setBackgroundResource(R.drawable.ztypebg);
						}
						//题型和错题来源都只能选一个
						if(type==13 || type==12){
							for( int i = 0; i < labelViews.size(); i++ ){
								TextView label1 = labelViews.get(i);
								if(label1!=arg0){
									label1.setTag(0);
									label1.setTextColor(Color.parseColor("#4E4E4E"));
									label1.setBackgroundResource(R.drawable.ztypebg);
								}
								
							}
						}
					}});
				
				labelViews.add(label3);
			}
			id = id + 1;
			
			
			
			
		}
	}
	
	/**
	 * Adds one checkbox row per item to container and checks the row whose name equals data. A
	 * click unchecks every box and then checks the clicked one, so exactly one stays checked.
	 */
	private void addCheckBoxes(){
		
		LayoutInflater inflater = getLayoutInflater();
		
		for (int i = 0; i < items.size(); i++){
			FilterOption item = items.get(i);
			View contentView = inflater.inflate(R.layout.detailkeywordline, null);
			CheckBox cb = (CheckBox) contentView.findViewById(R.id.checkbutton);
			checkBoxes.add(cb);
			if (data.equals(item.name)){
				cb.setChecked(true);
			}else{
				cb.setChecked(false);
			}
			cb.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					for (int i = 0; i < checkBoxes.size(); i++){
						checkBoxes.get(i).setChecked(false);
					}
					CheckBox btn = (CheckBox) v;
					btn.setChecked(true);
				}
				
			});
			
			
			TextView tv = (TextView) contentView.findViewById(R.id.keytext);
			tv.setText(item.name);
			container.addView(contentView);
		}
	}
	
	/**
	 * Sends a nested body: the outer object holds userid and jsondata, and jsondata holds the new
	 * name, a fresh random UUID as id, classid, and the child id under both childrenid and
	 * childId.
	 */
	private void insertSource(String name){
		loadingDialog.show("发送中");
		
		JSONObject param = new JSONObject();
		JSONObject paramData = new JSONObject();
		try {
			param.put("name", name);
			param.put("id", UUID.randomUUID());
			param.put("childrenid", MainView.m_ChildrenID);
			param.put("classid", classId);
			param.put("childId", MainView.m_ChildrenID);
			
			paramData.put("userid", MainView.m_SelfID);
			paramData.put("jsondata", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/insertsource", paramData.toString(), insertSourceHandler);
	}
	
	/**
	 * Same radio behaviour as addCheckBoxes, but it preselects by comparing each item's cid with
	 * data. It fails on a null cid, which only the topic type reply fills. The row text adds the
	 * item's count as blank lines to keep when printing.
	 */
	private void addCheckBoxesWithCount(){
		
		LayoutInflater inflater = getLayoutInflater();
		
		for (int i = 0; i < items.size(); i++){
			FilterOption item = items.get(i);
			View contentView = inflater.inflate(R.layout.detailkeywordline, null);
			CheckBox cb = (CheckBox) contentView.findViewById(R.id.checkbutton);
			checkBoxes.add(cb);
			if (item.cid.equals(data)){
				cb.setChecked(true);
			}else{
				cb.setChecked(false);
			}
			cb.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					for (int i = 0; i < checkBoxes.size(); i++){
						checkBoxes.get(i).setChecked(false);
					}
					CheckBox btn = (CheckBox) v;
					btn.setChecked(true);
				}
				
			});
			
			
			TextView tv = (TextView) contentView.findViewById(R.id.keytext);
			tv.setText(item.name + "    打印时留空:" + item.count + "行");
			container.addView(contentView);
		}
	}
	
	/**
	 * Same body as insertSource, posted to the label endpoint. insertLabelHandler reloads the
	 * labels on success.
	 */
	private void insertLabel(String name){
		loadingDialog.show("发送中");
		
		JSONObject param = new JSONObject();
		JSONObject paramData = new JSONObject();
		try {
			param.put("name", name);
			param.put("id", UUID.randomUUID());
			param.put("childrenid", MainView.m_ChildrenID);
			param.put("classid", classId);
			param.put("childId", MainView.m_ChildrenID);
			
			paramData.put("userid", MainView.m_SelfID);
			paramData.put("jsondata", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/insertlabel", paramData.toString(), insertLabelHandler);
	}
	
	/**
	 * The keyword list request. Its parameters shadow the classId field, and onCreate passes that
	 * field in.
	 */
	private void loadLabels(String classId, String childId){
		loadingDialog.show("载入中");
		
		JSONObject j = new JSONObject();
		try {
			j.put("classid", classId);
			j.put("userid", MainView.m_SelfID);
			j.put("sendid", childId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/getlabelex", j.toString(),labelListHandler);
	}
	
	/**
	 * Same shape as loadLabels, sent to the knowledge endpoint with knowledgeListHandler.
	 */
	private void loadKnowledge(String classId, String childId){
		loadingDialog.show("载入中");
		
		JSONObject j = new JSONObject();
		try {
			j.put("classid", classId);
			j.put("userid", MainView.m_SelfID);
			j.put("sendid", childId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/getknowledgeex", j.toString(),knowledgeListHandler);
	}
	
	/**
	 * One UUID string is used for both id and cid, so the pendingItem copy kept for the MainView
	 * lists matches what the server is sent. count is stored exactly as typed.
	 */
	private void insertTopicType(String name,String count){
		loadingDialog.show("发送中");
		
		JSONObject param = new JSONObject();
		JSONObject paramData = new JSONObject();
		try {
			String id = UUID.randomUUID().toString();
			pendingItem = new FilterOption();
			pendingItem.id = id;
			pendingItem.cid = id;
			pendingItem.name = name;
			pendingItem.childId = MainView.m_ChildrenID;
			pendingItem.classId = classId;
			pendingItem.count = count;
			param.put("name", name);
			param.put("id", id);
			param.put("cid", id);
			param.put("childrenid", MainView.m_ChildrenID);
			param.put("classid", classId);
			param.put("childId", MainView.m_ChildrenID);
			
			paramData.put("userid", MainView.m_SelfID);
			// Adding count after userid does not matter: param is a separate object, and it goes
			// into paramData only on the next line.
			param.put("count", count);
			paramData.put("jsondata", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/inserttopictype", paramData.toString(), insertTopicTypeHandler);
	}
	
	/**
	 * Same body as insertLabel, posted to the knowledge endpoint. insertKnowledgeHandler reloads
	 * the knowledge list on success.
	 */
	private void insertKnowledge(String name){
		loadingDialog.show("发送中");
		
		JSONObject param = new JSONObject();
		JSONObject paramData = new JSONObject();
		try {
			param.put("name", name);
			param.put("id", UUID.randomUUID());
			param.put("childrenid", MainView.m_ChildrenID);
			param.put("classid", classId);
			param.put("childId", MainView.m_ChildrenID);
			
			paramData.put("userid", MainView.m_SelfID);
			paramData.put("jsondata", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppUtils.postJson("/if/insertknowledge", paramData.toString(), insertKnowledgeHandler);
	}
}
