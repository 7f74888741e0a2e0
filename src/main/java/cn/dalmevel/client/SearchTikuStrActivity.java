/*
 * Runs a text search against the zennelix question service and shows each hit as a swipeable page,
 * then lets the user send the selected question to the server. onCreate fills the subject-code
 * map, loads two HTML assets and reads the intent extras. The search button starts searchQues on a
 * worker thread, which fills quesList and signals searchHandler or emptyHandler on the main
 * thread; searchHandler turns the list into fragments. The add button passes the current page
 * index to recommendQues, which fetches the full question, posts it, and lets recommendHandler
 * close the activity with RESULT_OK.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zennelix.api.Service;
import zennelix.api.model.Ques;
import zennelix.api.model.SearchObject;

import org.json.JSONObject;

public class SearchTikuStrActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * Shown before each background request and hidden by whichever handler receives the outcome.
	 */
	public LoadingDialog loadingDialog = null;
	private ViewPager viewPager = null;
	private TextView infoTitle, infoTitleCount;
	/**
	 * Maps a zero-based option or answer index to its label, so 0 gives "A" and 25 gives "Z".
	 * Options past the 26th are dropped, and numeric answers of 26 or more are kept as raw text.
	 */
	private String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I","J", "K", "L", "M", "N", "O", "P", "Q", "R", 
			     "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private Button searchButton;
	private EditText searchEdit;

	/**
	 * The same list object is handed to SimplePageAdapter, so buildPages clearing and refilling it
	 * changes what the adapter serves.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private RelativeLayout addButtonLayout, backButtonLayout, viewPagerLayout;
	private SimplePageAdapter pageAdapter;

	/**
	 * Public static, so they hold the most recently loaded asset text; every onCreate overwrites
	 * both.
	 */
	public static String topicHtml;
	public static String answerHtml;

	/**
	 * Set to empty here and in onCreate and not assigned anywhere else in this class;
	 * recommendQues sends it as "sendid".
	 */
	private String sendId = "";
	private String classId = "";

	private String searchKeyword = "";

	private Ques currentQues = null;

	/**
	 * Written on the search worker thread (clear, then addAll) before the handler message is sent,
	 * then read on the main thread. Page index i always corresponds to quesList.get(i) because
	 * buildPages keeps the list order.
	 */
	private List<Ques> quesList = new ArrayList<Ques>();

	int currentIndex = 0;

	/**
	 * Keyed by the decimal string of Ques.Subject. For example, Subject 21 becomes
	 * "21", which maps to "physics". A subject with no entry yields a null code.
	 */
	private Map<String, String> subjectCodes = new HashMap<String, String>();// 试题库编号

	private String subjectType = "";
	private String tag = "";
	private String source = "";
	private String knowledge = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_tikustr);
		subjectCodes.put("10", "math3");
		subjectCodes.put("11", "chinese3");
		subjectCodes.put("12", "english3");
		subjectCodes.put("20", "math");
		subjectCodes.put("21", "physics");
		subjectCodes.put("22", "chemistry");
		subjectCodes.put("23", "bio");
		subjectCodes.put("25", "geography"); //地理
		subjectCodes.put("26", "chinese");
		subjectCodes.put("27", "english");
		subjectCodes.put("28", "politics");
		subjectCodes.put("29", "history");
		subjectCodes.put("30", "math2");
		subjectCodes.put("31", "physics2");
		subjectCodes.put("32", "chemistry2");
		subjectCodes.put("33", "bio2");
		subjectCodes.put("35", "geography2"); //地理
		subjectCodes.put("36", "chinese2");
		subjectCodes.put("37", "english2");
		subjectCodes.put("38", "politics2");
		subjectCodes.put("39", "history2");
		
		subjectCodes.put("42", "tech1"); //科技初
		subjectCodes.put("43", "tech2"); //科技高
		infoTitle = (TextView) findViewById(R.id.infotitle);
		infoTitleCount = (TextView) findViewById(R.id.infotitlecount);
		searchEdit = (EditText) findViewById(R.id.searchcontent);

		viewPager = (ViewPager) findViewById(R.id.viewflipper);
		// Keeps the "n of total" header in step with the visible page.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				infoTitle.setText("共为您匹配 " + quesList.size() + " 道题目，当前为第 ");
				// The pager position is zero-based, so page 0 shows 1.
				infoTitleCount.setText((arg0 + 1) + "");
			}
		});
		// If an asset cannot be read, readAsset returns an empty string instead of throwing.
		topicHtml = readAsset("topic.html");
		answerHtml = readAsset("answer.html");
		sendId = "";
		searchKeyword = "";
		// Any extra that the caller did not supply comes back null. When org.json puts a null
		// value, it drops the key, so those fields are simply absent from the recommend request.
		subjectType = getIntent().getStringExtra("subjecttype");
		tag = getIntent().getStringExtra("tag");
		source = getIntent().getStringExtra("source");
		knowledge = getIntent().getStringExtra("knowledge");
		classId = getIntent().getStringExtra("classid");
		searchButton = (Button) findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(this);
		addButtonLayout = (RelativeLayout) findViewById(R.id.addbutton);
		addButtonLayout.setOnClickListener(this);
		backButtonLayout = (RelativeLayout) findViewById(R.id.backbutton);
		backButtonLayout.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);
		viewPagerLayout = (RelativeLayout) findViewById(R.id.vprel);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Exceptions are printed and swallowed, so a missing asset yields "".
	 */
	private String readAsset(String filename) {
		String result = "";
		try {
			InputStream is = getAssets().open(filename);
			try {
				result += readStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	// 隐藏软键盘
	private void hideKeyboard() {
		try {
			// peekDecorView returns null before the window's decor exists; in that case nothing is
			// hidden.
			View v = getWindow().peekDecorView();
			if (null != v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. The worker
	 * thread signals it only after quesList has been filled.
	 */
	protected Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			loadingDialog.dismiss();
			if (msg.what == 200) {
				buildPages(quesList);
				loadingDialog.dismiss();
				System.out.println("开始显示");
				// A new adapter is built for each successful search, so the pager restarts at page
				// 0 with the fresh fragments.
				pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
				viewPager.setAdapter(pageAdapter);
				infoTitle.setText("共为您匹配 " + quesList.size() + " 道题目，当前为第 ");
				infoTitleCount.setText((viewPager.getCurrentItem() + 1) + "");
				viewPagerLayout.setVisibility(View.VISIBLE);
				System.out.println("结束显示");
			}
		};
	};

	/**
	 * Receives both "no results" and any exception thrown during the search, so both show the same
	 * empty-result toast.
	 */
	protected Handler emptyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			loadingDialog.dismiss();
			if (msg.what == 200) {
				viewPagerLayout.setVisibility(View.VISIBLE);
				AppUtils.showToast(SearchTikuStrActivity.this, "没有搜索结果");
			}
		};
	};

	/**
	 * Parses a JSON reply with "error", "result" and "msg". A result of 1 asks the user to confirm
	 * before recommending; any other value recommends straight away.
	 */
	protected Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject resobj = new JSONObject(result);
						if (resobj.getString("error").equals("false")) {
							int oldcount = resobj.getInt("result");
							String msgcontent = resobj.getString("msg");
							loadingDialog.dismiss();
							if (oldcount == 1) {
								AlertDialog.Builder builder = new AlertDialog.Builder(SearchTikuStrActivity.this);
								builder.setTitle("原题匹配").setNegativeButton("取消", null);
								builder.setMessage(msgcontent);
								builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The index is read when the user confirms, not when the
										// reply arrived, so it follows any paging done meanwhile.
										currentIndex = viewPager.getCurrentItem(); 
										recommendQues(currentIndex);
									}
								});
								builder.show();
							} else {
								currentIndex = viewPager.getCurrentItem(); 
								recommendQues(currentIndex);
							}
						} else {
							AppUtils.showToast(SearchTikuStrActivity.this, "载入失败");
							loadingDialog.dismiss();
						}
					} catch (Exception ex) {
						AppUtils.showToast(SearchTikuStrActivity.this, "载入失败");
						loadingDialog.dismiss();
					}
				}
			}
		};
	};

	/**
	 * Receives the reply to the recommend post. On success it shows a dialog that is not
	 * cancelable, so the activity can only close through the confirm button.
	 */
	protected Handler recommendHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject resobj = new JSONObject(result);
						if (resobj.getString("error").equals("false")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(SearchTikuStrActivity.this);
							builder.setTitle("原题已生成,请等待同步至本地");
							builder.setCancelable(false);
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Sets UpdateService.syncCounter before returning RESULT_OK to
									// the caller and finishing.
									UpdateService.syncCounter = 99999;
									Intent i = new Intent();
									setResult(RESULT_OK, i);
									finish();
								}
							});
							builder.show();
						} else {
							AppUtils.showToast(SearchTikuStrActivity.this, "载入失败");
						}
					} catch (Exception ex) {
						AppUtils.showToast(SearchTikuStrActivity.this, "载入失败");
					}
				}
			}
		};
	};

	/**
	 * Posted by recommendQues when fetching or posting fails; msg.what is ignored.
	 */
	public Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();
			AppUtils.showToast(SearchTikuStrActivity.this, "载入失败,请重新点击确定按钮重试");
		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Produces one fragment per question in list order, which is why a pager position doubles as a
	 * quesList index.
	 */
	public void buildPages(List<Ques> list) {
		fragments.clear();
		for (int i = 0; i < list.size(); i++) {
			Ques tmpques = list.get(i);
			String content = "";

			String point = "";
			String type = "";
			String answer = "";
			String discuss = "";
			String analyze = "";

			// Cate 1 or 3 is handled as a choice question, and its options are appended after the
			// stem. For example, options ["x","y"] add "<br>A:x&nbsp;&nbsp;<br>B:y&nbsp;&nbsp;".
			if (tmpques.Cate == 1 || tmpques.Cate == 3) { 
				for (int j = 0; j < tmpques.Options.size(); j++) {
					if(j < letters.length)
						content += "<br>" + letters[j] + ":" + tmpques.Options.get(j) + "&nbsp;&nbsp;";
				}
			}
			content = tmpques.Content + content;
			if (tmpques.Points != null) {
				for (int j = 0; j < tmpques.Points.size(); j++) {
					point += tmpques.Points.get(j).Value + " ";
				}
			}
			// A field that is empty, or is a lone space left by a single blank Value, is replaced
			// with "&nbsp;&nbsp;" so the fragment still has content to show.
			point = (point.equals("") || point.equals(" ")) ? "&nbsp;&nbsp;"
					: point;
			if (tmpques.Topics != null) {
				for (int j = 0; j < tmpques.Topics.size(); j++) {
					type += tmpques.Topics.get(j).Value + " ";
				}
				// This normalisation runs only when Topics is non-null; otherwise type stays "".
				type = (type.equals("") || type.equals(" ")) ? "&nbsp;&nbsp;"
						: type;
			}
			System.out.println("测试信息-----" + tmpques.Cate + "---" + tmpques.CateName);
			if(tmpques.Answers != null){
				for (int j = 0; j < tmpques.Answers.size(); j++) {
					if (tmpques.Cate == 1 || tmpques.Cate == 3) {
						try{
							System.out.println("测试信息-----" + tmpques.Answers.get(j));
							// For choice questions a numeric answer becomes a letter, so "2" gives
							// "C ". Non-numeric text fails to parse and is appended as is. A
							// negative number throws on the array index, is caught, and is also
							// appended raw.
							int answerindex = Integer.parseInt(tmpques.Answers.get(j));
							if(answerindex < letters.length){
								answer += letters[answerindex] + " ";
							}else{
								answer += tmpques.Answers.get(j) + " ";
							}
						}catch(Exception ce){
							ce.printStackTrace();
							answer += tmpques.Answers.get(j) + " ";
						}
					} else {
						answer += tmpques.Answers.get(j) + " ";
					}
				}
			}
			
			// The method text goes after the answers, separated by "<br>" only when there is
			// already an answer.
			if(tmpques.Method != null){
				if(!answer.equals("") && !answer.equals(" ")){
					answer += "<br>" + tmpques.Method;
				}else{
					answer += tmpques.Method;
				}
			}
			answer = (answer.equals("") || answer.equals(" ")) ? "&nbsp;&nbsp;"
					: answer;
			analyze = tmpques.Analyse;
			analyze = (analyze.equals("") || analyze.equals(" ")) ? "&nbsp;&nbsp;"
					: analyze;
			discuss = tmpques.Discuss;
			discuss = (discuss.equals("") || discuss.equals(" ")) ? "&nbsp;&nbsp;"
					: discuss;
			
			// Only the content has its <del> tags stripped; the other fields are passed through
			// unchanged.
			SearchContentFragmentStr fragment = SearchContentFragmentStr
					.newInstance(content.replaceAll("<del>", "").replaceAll("</del>", ""), point, type, analyze, answer, discuss);
			fragments.add(fragment);

		}
	}

	@Override
	public void onClick(View v) {
		if (v == addButtonLayout) {
			currentIndex = viewPager.getCurrentItem(); 
			// Guards against an empty result list and against a pager position beyond the list.
			if( quesList.size() == 0 ||  currentIndex >= quesList.size()){
				AppUtils.showToast(SearchTikuStrActivity.this, "至少选择一个搜题结果");
				return;
			}
			recommendQues(currentIndex);
		} else if (v == backButtonLayout) {
			this.finish();
		} else if (v == searchButton) {
			// Only an exactly empty string is rejected; whitespace-only input is still searched.
			if (searchEdit.getText().toString().equals("")) {
				AppUtils.showToast(this, "请输入搜索内容");
				return;
			}
			hideKeyboard();
			searchQues(searchEdit.getText().toString());
		}
	}
	
	/**
	 * Posts the question's ID with MainView.m_ChildrenID. The reply goes to checkHandler, which decides
	 * whether to confirm before recommending. Exceptions while building the JSON are swallowed.
	 */
	void checkContent(int currentIndex){
		String uuid = quesList.get(currentIndex).ID.toString();
		try{
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("tid", uuid);
			jsonobj.put("sendid", MainView.m_ChildrenID);
			AppUtils.postJson( "/if/chechcontentsubject", jsonobj.toString(), checkHandler);
		}catch(Exception e){
			
		}
	}

	/**
	 * Reformats the chosen question the same way buildPages does, but from a fresh GetQues fetch,
	 * and posts it with the intent extras. Any exception goes to errorHandler.
	 */
	void recommendQues(int index) {
		final UUID quesid = quesList.get(index).ID;
		// The double-valued cast turns, for example, Subject 33 into "33", which looks up "bio2".
		final String subjectCode = subjectCodes.get(quesList.get(index).Subject + "");
		loadingDialog.show("载入中");
		new Thread(new Runnable() {
			public void run() {
				try {
					System.out.println("准备查询" + subjectCode);
					// Fetched on the worker thread and stored in the field, replacing any
					// previously recommended question.
					currentQues = MainView.zennelixService.GetQues(subjectCode, quesid);
					String content = "";
					String point = "";
					String type = "";
					String answer = "";
					String discuss = "";
					String analyze = "";
					// 显示所有选项
					if (currentQues.Cate == 1 || currentQues.Cate == 3) { 
						for (int j = 0; j < currentQues.Options.size(); j++) {
							if(j < letters.length)
								content += "<br>" + letters[j] + ":" + currentQues.Options.get(j) + "&nbsp;&nbsp;";

						}
					}
					content = currentQues.Content + content;
					if (currentQues.Points != null) {
						for (int j = 0; j < currentQues.Points.size(); j++) {
							point += currentQues.Points.get(j).Value + " ";
						}
						// Unlike buildPages, point is normalised only when Points is non-null,
						// while type is normalised unconditionally.
						point = (point.equals("") || point.equals(" ")) ? "&nbsp;&nbsp;"
								: point;
					}
					if (currentQues.Topics != null) {
						for (int j = 0; j < currentQues.Topics.size(); j++) {
							type += currentQues.Topics.get(j).Value + " ";
						}
					}
					type = (type.equals("") || type.equals(" ")) ? "&nbsp;&nbsp;"
							: type;
					System.out.println("测试信息-----" + currentQues.Cate + "---" + currentQues.CateName);
					if( currentQues.Answers != null ){
						for (int j = 0; j < currentQues.Answers.size(); j++) {
							if (currentQues.Cate == 1
									|| currentQues.Cate == 3) { 
								try{
									System.out.println("测试信息-----" + currentQues.Answers.get(j));
									int answerIndex = Integer.parseInt(currentQues.Answers.get(j));
									if(answerIndex < letters.length){
										answer += letters[answerIndex] + " ";
									}
									else{
										answer += currentQues.Answers.get(j)+ " ";
									}
								}catch(Exception e1){
									e1.printStackTrace();
									answer += currentQues.Answers.get(j)+ " ";
								}
								
							} else {
								answer += currentQues.Answers.get(j) + " ";
							}
						}
					}
					if(currentQues.Method != null){
						if(!answer.equals("") && !answer.equals(" ")){
							answer += "<br>" + currentQues.Method;
						}else{
							answer += currentQues.Method;
						}
					}
					answer = (answer.equals("") || answer.equals(" ")) ? "&nbsp;&nbsp;"
							: answer;
					analyze = currentQues.Analyse;
					analyze = (analyze.equals("") || analyze.equals(" ")) ? "&nbsp;&nbsp;"
							: analyze;
					discuss = currentQues.Discuss;
					discuss = (discuss.equals("") || discuss.equals(" ")) ? "&nbsp;&nbsp;"
							: discuss;
					try {
						// The formatted question is serialised and nested as a string under
						// "jsondata" in the outer request.
						JSONObject tmpobj = new JSONObject();
						tmpobj.put("content", content);
						tmpobj.put("point", point);
						tmpobj.put("type", type);
						tmpobj.put("answer", answer);
						tmpobj.put("analyze", analyze);
						tmpobj.put("discuss", discuss);
						tmpobj.put("uuid", currentQues.ID.toString());
						tmpobj.put("degree", currentQues.Degree + "");
						tmpobj.put("cate", currentQues.Cate + "");
						tmpobj.put("subject", currentQues.Subject);
						JSONObject paramobj = new JSONObject();
						paramobj.put("sendid", sendId);
						paramobj.put("sim", currentQues.ID.toString());
						paramobj.put("chid", MainView.m_ChildrenID);
						paramobj.put("clid", classId);
						paramobj.put("subjecttype", subjectType);
						paramobj.put("tag", tag);
						paramobj.put("source", source);
						paramobj.put("knowledge", knowledge);
						// The formatted knowledge-point string is sent again as "newknowledge",
						// including a "&nbsp;&nbsp;" placeholder when empty.
						paramobj.put("newknowledge", point);
						paramobj.put("simtype", "原题");
						paramobj.put("jsondata", tmpobj.toString());
						paramobj.put("ncate", currentQues.Cate);
						paramobj.put("nsubject", currentQues.Subject);
						AppUtils.postJson( "/if/recommentsubjectexnewxesnew", paramobj.toString(), recommendHandler);
					} catch (Exception e) { 
						SearchTikuStrActivity.this.errorHandler.sendEmptyMessage(200);
						e.printStackTrace();
					}
				} catch (Exception ex) {
					SearchTikuStrActivity.this.errorHandler.sendEmptyMessage(200);
					ex.printStackTrace();
				}
			}
		}).start();

		
	}

	/**
	 * Stores the keyword in a field that the worker thread reads back, shows the loader, and runs
	 * the lookup off the main thread.
	 */
	public void searchQues(final String searchcontent) {
		searchKeyword = searchcontent;
		loadingDialog.show("载入中");
		// A service is created lazily with a random UUID and empty strings; its token is set below
		// before any search.
		if(MainView.zennelixService == null)
			MainView.zennelixService = new Service(UUID.randomUUID(), "", "");
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// The token is fetched from the server only while MainView.zennelixToken is
					// empty. After that it is cached there and reused by later searches.
					if(MainView.zennelixToken.equals("")){
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("sendid", MainView.m_ChildrenID);
						String result = AppUtils.postSync( "/if/getsimdataxesex", jsonobj.toString());
						try {
							JSONObject objr = new JSONObject(result);
						    if (!objr.getString("error").equals("false")) {
						    	loadingDialog.dismiss();
						    	AppUtils.showToast(SearchTikuStrActivity.this, "数据出错");
						    	return;
						    }else{
						    	MainView.zennelixToken = objr.getString("data");
						    	// Double quotes are stripped from the token string before it is
						    	// applied.
						    	MainView.zennelixToken = MainView.zennelixToken.replaceAll("\"", "");
						    	MainView.zennelixService.SetToken(MainView.zennelixToken);
						    } 
						
						} catch (Exception ex) {
							AppUtils.showToast(SearchTikuStrActivity.this, "载入失败");
							loadingDialog.dismiss();
							return;
						}
					}else
						MainView.zennelixService.SetToken(MainView.zennelixToken);
					// The old results are cleared before the new search, so a failing search
					// leaves the list empty.
					quesList.clear();
					SearchObject searchObject = (SearchObject) MainView.zennelixService
							.SearchQues("", SearchTikuStrActivity.this.searchKeyword, 1, 10);
					// Results are only added when the returned page has data; otherwise the empty
					// handler shows a toast and nothing is rebuilt.
					if (searchObject.Data.size() > 0) {
						quesList.addAll(searchObject.Data);
						searchHandler.sendEmptyMessage(200);
					}else{
						emptyHandler.sendEmptyMessage(200);
					}

				} catch (Exception ex) {
					// Network or parsing failures are reported the same way as an empty result.
					emptyHandler.sendEmptyMessage(200);
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Decodes as UTF-8 and rejoins lines with "\n", so "\r\n" endings become "\n" and the text
	 * always ends with a newline.
	 */
	private String readStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");// 此处区别GBK,UTF-8等
		BufferedReader bufferedReader = new BufferedReader(isr);// 转化成能读取的形式
		StringBuffer buffer = new StringBuffer("");
		String line = "";
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
			buffer.append("\n");
		}
		return buffer.toString();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
