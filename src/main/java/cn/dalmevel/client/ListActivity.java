/*
 * Shows the topics of one error set in a grid and lets the user narrow it to all, unreviewed,
 * reviewed or commented topics. onCreate reads the set id and title from the launching Intent,
 * loads the topics from the local database, wires the buttons and asks the server for the ids of
 * commented topics. The grid is first filled in onResume, because onCreate raises b_NeedReLoad.
 * Each filter button stores a state code in i_State and rebuilds the grid through ResetList, which
 * queries the database again and drops the topics that do not match. Tapping a cell opens
 * DetailActivity for that topic's id.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.dalmevel.client.db.DBTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,View.OnClickListener{

	/**************** 内部变量 ****************/

	// 是否需要重新加载列表
	public static boolean b_NeedReLoad = false;

	// 列表
	private GridView m_GridView;
	private ListAdapter m_Adapter;

	// 当前错题集ID
	String m_ClassID="";
	// 列表的标题
	private String m_Title;
	private TextView m_TitleTextView;
	private TextView m_AllTextView;
	private TextView m_AllReviewTextView;
	/**
	 * The list bound to the grid; onItemClick indexes it by grid position, so it must be the same
	 * list object handed to the adapter, which both ResetList and onResume keep true.
	 */
	private List<AllTopicData> m_List;

	// 是否是全部列表状态（0是全部、1 是未复习、2是已复习 4是仅显示评论信息）
	private int i_State = 0;

	// 下方按钮
	private Button m_AddButton; 		// 添加按钮
	private Button m_AllButton; 		// 全部按钮
	private Button m_UnReviewButton; 	// 未复习按钮
	private Button m_ReviewButton; 		// 已复习按钮
	private Button m_CommentButton; 		// 仅显示评论按钮
	Button m_BackButton;				// 返回按钮
	
	// 评论的列表
	private List<String> m_CommentList;

	/**************** 页面加载函数 ****************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// Raised so the onResume that follows onCreate builds the adapter; onCreate itself never
		// sets one on the grid.
		b_NeedReLoad = true;
		m_AllTextView = (TextView)findViewById(R.id.allsubjects);
		m_AllReviewTextView = (TextView)findViewById(R.id.allreview);

		m_BackButton = (Button)findViewById(R.id.backbutton);
		m_BackButton.setOnClickListener(this);

		// 获取传递变量
		Intent m_Intent = getIntent();
		m_ClassID = m_Intent.getStringExtra("sid");
		m_Title = m_Intent.getStringExtra("name");

		// 设置内容
		m_TitleTextView = (TextView)findViewById(R.id.title);
		m_TitleTextView.setText(m_Title);
		m_CommentList = new ArrayList<String>();

		// 从数据库搜索列表
		m_List = MainView.m_DBTool.FindSubject(m_ClassID);
		if(m_List.size() ==0){
			AppUtils.showToast(this,"该错题集下还没有错题");
		}

		// Both totals come from the unfiltered list fetched here; neither filtering nor onResume
		// updates them.
		m_AllTextView.setText(""+m_List.size());
		m_AllReviewTextView.setText(""+DBTool.m_SubjectHelper.QuerySubjectRightTimes(m_ClassID));

		m_GridView = (GridView) findViewById(R.id.listtopic_grid_view);
		m_GridView.setOnItemClickListener(this);
		m_GridView.setOnScrollListener(this);

		m_AddButton = (Button) findViewById(R.id.addbutton);
		m_AddButton.setOnClickListener(this);
		
		m_AllButton = (Button) findViewById(R.id.allbutton);
		m_AllButton.setOnClickListener(this);
		
		m_UnReviewButton = (Button) findViewById(R.id.unreviewbutton);
		m_UnReviewButton.setOnClickListener(this);
		
		m_ReviewButton = (Button) findViewById(R.id.reviewbutton);
		m_ReviewButton.setOnClickListener(this);
		
		m_CommentButton = (Button) findViewById(R.id.commentbutton);
		m_CommentButton.setOnClickListener(this);

		SetButtonBg();

		GetCommentList();
	}

	/**
	 * 设置按钮背景颜色
	 */
	private void SetButtonBg(){
		// Highlights exactly one button with the accent color; #00000000 has zero alpha, so the
		// other three become fully transparent.
		if(i_State == 0){
			m_AllButton.setBackgroundColor(Color.parseColor("#cab439"));
			m_UnReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_ReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_CommentButton.setBackgroundColor(Color.parseColor("#00000000"));
		}else if(i_State == 1){
			m_AllButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_UnReviewButton.setBackgroundColor(Color.parseColor("#cab439"));
			m_ReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_CommentButton.setBackgroundColor(Color.parseColor("#00000000"));
		}else if(i_State ==2){
			m_AllButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_UnReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_ReviewButton.setBackgroundColor(Color.parseColor("#cab439"));
			m_CommentButton.setBackgroundColor(Color.parseColor("#00000000"));
		}else{
			m_UnReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_ReviewButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_AllButton.setBackgroundColor(Color.parseColor("#00000000"));
			m_CommentButton.setBackgroundColor(Color.parseColor("#cab439"));
		}
	}

	/**
	 * 回到该activity时，如需要则刷新该页面。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(b_NeedReLoad){
			b_NeedReLoad = false;
			// Same per-state filtering as ResetList, so the current filter is kept when the screen
			// comes back to the front.
			m_List = MainView.m_DBTool.FindSubject(m_ClassID);
			if(i_State == 4){
				for(int i=0;i<m_List.size();i++){
					AllTopicData m_Tmp = m_List.get(i);
					if(!m_CommentList.contains(m_Tmp.m_Topic.m_Sid)){
						m_List.remove(i);
						i--;
					}
				}
			}else if(i_State == 1){
				for(int i=0;i<m_List.size();i++){
					AllTopicData m_Tmp = m_List.get(i);
					if(m_Tmp.m_Topic.m_ReviewTime.equals("4")){
						m_List.remove(i);
						i--;
					}
				}
			}else if(i_State == 2){
				for(int i=0;i<m_List.size();i++){
					AllTopicData m_Tmp = m_List.get(i);
					if(!m_Tmp.m_Topic.m_ReviewTime.equals("4")){
						m_List.remove(i);
						i--;
					}
				}		
			}
			m_Adapter = new ListAdapter(this,m_List,m_Title);
			m_GridView.setAdapter(m_Adapter);
		}
	}

	/**
	 * 重新设置列表
	 */
	private void ResetList(){
		// The list is fetched again rather than taken from the previous one, because earlier
		// filtering removed items from that list.
		m_List = MainView.m_DBTool.FindSubject(m_ClassID);
		if(i_State == 4){
			// Removing shifts later items down, so i is stepped back to test the same index again;
			// e.g. with [A,B] and A removed at i=0, i becomes -1, then 0, and B is tested.
			for(int i=0;i<m_List.size();i++){
				AllTopicData m_Tmp = m_List.get(i);
				if(!m_CommentList.contains(m_Tmp.m_Topic.m_Sid)){
					m_List.remove(i);
					i--;
				}
			}
		}else if(i_State == 1){
			// The unreviewed state drops topics whose m_ReviewTime is the string "4"; the reviewed
			// state below keeps only those.
			for(int i=0;i<m_List.size();i++){
				AllTopicData m_Tmp = m_List.get(i);
				if(m_Tmp.m_Topic.m_ReviewTime.equals("4")){
					m_List.remove(i);
					i--;
				}
			}
		}else if(i_State == 2){
			for(int i=0;i<m_List.size();i++){
				AllTopicData m_Tmp = m_List.get(i);
				if(!m_Tmp.m_Topic.m_ReviewTime.equals("4")){
					m_List.remove(i);
					i--;
				}
			}		
		}
		// A new adapter is built instead of notifying the old one, because m_List now refers to a
		// different list.
		m_Adapter = new ListAdapter(this,m_List,m_Title);
		m_GridView.setAdapter(m_Adapter);
	}
	
	/**
	 * 获取评论列表
	 */
	private void GetCommentList() {
		// The request body carries only the current user's id; if put throws, an empty object is
		// sent.
		JSONObject m_JsonObj = new JSONObject();
		try {
			m_JsonObj.put("userid",MainView.m_SelfID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson("/interface/getcommentlist",
				m_JsonObj.toString(), m_CommentListHandler);
	}
	
	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there and can add to
	 * m_CommentList without locking. Only a message with what 200, a non-null string and an error
	 * field of "false" adds ids. A parse failure is printed and keeps any ids added before it.
	 */
	protected Handler m_CommentListHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String m_ResultString = (String) msg.obj;
				if (m_ResultString != null) {
					try {
						JSONObject m_JsonObject = new JSONObject(m_ResultString);
						// 网络通信是否失败
						String b_Error = m_JsonObject.getString("error");
						if (b_Error.equals("false")) {
							JSONArray m_JsonArray = m_JsonObject
									.getJSONArray("data");
							// Each data element adds its m_subjectid as is; duplicates do no harm,
							// because the filters use only contains.
							for(int i=0;i<m_JsonArray.length();i++){
								JSONObject m_TmpObject = m_JsonArray.getJSONObject(i);
								String m_Subjectid = m_TmpObject.getString("m_subjectid");
								m_CommentList.add(m_Subjectid);
							}						
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * 单击列表时的响应事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("sid", m_List.get(position).m_Topic.m_Sid);
		startActivity(intent);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}


	/**
	 * 按钮响应事件
	 */
	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity. Each filter button sets i_State before SetButtonBg
		// and ResetList, since both read it.
		if(v == m_AddButton){
			Intent m_Intent = new Intent(this, AddTopicActivity.class);
			// The add screen gets the set id under the key classid, while this screen reads it as
			// sid.
			m_Intent.putExtra("classid", m_ClassID);
			startActivity(m_Intent);
		}else if(v == m_BackButton){
			finish();
		}else if(v == m_AllButton){
			i_State = 0;
			SetButtonBg();
			ResetList();
		}else if(v == m_CommentButton){
			i_State = 4;
			SetButtonBg();
			ResetList();
		}else if(v == m_UnReviewButton){
			i_State = 1;
			SetButtonBg();
			ResetList();
		}else if(v == m_ReviewButton){
			i_State = 2;
			SetButtonBg();
			ResetList();
		}
	}

	/**
	 * 页面销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	
}
