/*
 * Shows the questions a server matched as similar to one sent item and lets the user adopt one of
 * them. onCreate reads the intent extras, shows the item's image and calls loadSimilar, which
 * posts the send id. simListHandler stores the returned ids in simIds and signals fragmentHandler,
 * which builds one page per id for the ViewPager. Pager position i always refers to simIds.get(i),
 * so currentPage and every request built from a page index depend on that order. Each network
 * reply arrives on one of the Handler fields below, and each failure path dismisses the shared
 * loadingDialog.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;
import cn.dalmevel.client.tool.QuestionItem;
import cn.dalmevel.client.tool.SearchItem;

import com.youdao.ocr.question.OCRParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the list click and scroll callbacks only as empty methods; the screen is driven by
 * the pager, the buttons and the reply handlers.
 */
public class SearchTikuSimActivity extends FragmentActivity implements OnItemClickListener, OnScrollListener, OnClickListener {
	/**
	 * Shown before a request starts, and dismissed by whichever handler receives the reply.
	 */
	public LoadingDialog loadingDialog = null;
	private TextView titleView;
	private TextView rightButton;
	private ViewPager viewPager = null;
	private RelativeLayout resultLayout;
	private ImageView simImage;
	private TextView simText;
	private RelativeLayout addButton;
	private RelativeLayout doneButton;
	private RelativeLayout backButton;
	private ImageView noSimView;
	private RelativeLayout doneButtonLayout;
	private TextView infoTitle;
	private TextView infoTitleCount;
	private LoadingDialog progressHelper;
	OCRParameters ocrParameters;
	/**
	 * Labels choice options by index, so a question's first option gets A; with 26 labels,
	 * showQuestions drops any option past the 26th.
	 */
	private String[] optionLabels = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private SimplePageAdapter pageAdapter;
	/**
	 * Pages backing pageAdapter; the show methods clear it before refilling it, while
	 * fragmentHandler appends to it.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Taken from the "sid" extra; sent as "sendid" in the list, recommend and undo requests and
	 * returned in the result intent.
	 */
	private String sendId = "";
	private String answerId = "";
	String className = "";
	String classNameType = "";
	private boolean hasLoaded = false;
	private String tikuId = "";
	private String sourceText = "";
	private String filePath = "";
	private String filePath2 = "";
	private String pendingText = "";
	private String subjectContent = "";
	/**
	 * Similar-question ids in server order; it is only appended to on load, so a second successful
	 * list reply would add its ids after the first set.
	 */
	private List<String> simIds = new ArrayList<String>();
	/**
	 * Pager index captured at the moment of a confirm or add, used as the index into simIds.
	 */
	int currentPage = 0;
	/**
	 * Maps numeric subject codes to names; it is filled once in onCreate.
	 */
	private Map<String, String> subjectNames = new HashMap<String, String>();
	private String oldKnowledge = "";
	private String classId = "";
	private int maxSize = 1024;
	private float maxScale = 1024;
	/**
	 * From the "jg" extra, default false; picks which recommend endpoint recommendSimilar posts
	 * to.
	 */
	boolean jgMode = false;
	Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_tiku);
		jgMode = getIntent().getBooleanExtra("jg", false);
		subjectNames.put("10", "math3");
		subjectNames.put("11", "chinese3");
		subjectNames.put("12", "english3");
		subjectNames.put("20", "math");
		subjectNames.put("21", "physics");
		subjectNames.put("22", "chemistry");
		subjectNames.put("23", "bio");
		subjectNames.put("25", "geography");
		subjectNames.put("26", "chinese");
		subjectNames.put("27", "english");
		subjectNames.put("28", "politics");
		subjectNames.put("29", "history");
		subjectNames.put("30", "math2");
		subjectNames.put("31", "physics2");
		subjectNames.put("32", "chemistry2");
		subjectNames.put("33", "bio2");
		subjectNames.put("35", "geography2");
		subjectNames.put("36", "chinese2");
		subjectNames.put("37", "english2");
		subjectNames.put("38", "politics2");
		subjectNames.put("39", "history2");
		subjectNames.put("42", "tech1");
		subjectNames.put("43", "tech2");
		infoTitle = (TextView) findViewById(R.id.infotitle);
		infoTitleCount = (TextView) findViewById(R.id.infotitlecount);
		viewPager = (ViewPager) findViewById(R.id.viewflipper);
		// Rewrites the header on every page change; position is zero-based, so the first page
		// shows 1 and, with 5 ids, the last shows 5.
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				infoTitle.setText("共为您匹配 " + simIds.size() + " 道题目，当前为第 ");
				infoTitleCount.setText("" + (position + 1));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Static templates read from assets; readAsset yields "" rather than null when an asset
		// cannot be read.
		topicTemplate = readAsset("topic.html");
		answerTemplate = readAsset("answer.html");
		doneButtonLayout = (RelativeLayout) findViewById(R.id.donebuttonrel);
		// getStringExtra returns null for a missing extra, so these fields may be null here.
		answerId = this.getIntent().getStringExtra("aid");
		sendId = this.getIntent().getStringExtra("sid");
		className = this.getIntent().getStringExtra("classname");
		classNameType = this.getIntent().getStringExtra("classnametype");
		titleView = (TextView) findViewById(R.id.title);
		rightButton = (TextView) findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(this);
		tikuId = this.getIntent().getStringExtra("tikuid");
		doneButtonLayout.setVisibility(View.GONE);
		titleView.setText("相似题");
		rightButton.setVisibility(View.GONE);
		filePath = this.getIntent().getStringExtra("filepath");
		filePath2 = this.getIntent().getStringExtra("filepath2");
		String str = filePath + "----" + filePath2;
		subjectContent = this.getIntent().getStringExtra("subjectcontent");
		oldKnowledge = this.getIntent().getStringExtra("oldknowledge");
		// Defaulting to "" keeps "clid" present in the recommend request, because org.json's put
		// with a null value removes the key instead of storing it.
		if (oldKnowledge == null) {
			oldKnowledge = "";
		}
		classId = this.getIntent().getStringExtra("clid");
		if (classId == null)
			classId = "";
		noSimView = (ImageView) findViewById(R.id.nosimview);
		simImage = (ImageView) findViewById(R.id.sim);
		simText = (TextView) findViewById(R.id.simtext);
		doneButton = (RelativeLayout) findViewById(R.id.donebutton);
		doneButton.setOnClickListener(this);
		addButton = (RelativeLayout) findViewById(R.id.addbutton);
		addButton.setOnClickListener(this);
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		resultLayout = (RelativeLayout) findViewById(R.id.vprel);

		// The dialog stays up until fragmentHandler or a simListHandler failure path dismisses it.
		loadingDialog.show("载入中");

		String location = "http://cdn.app-host.example/exdata/" + filePath + "?x-oss-process=image/format,jpg";
		simImage.setVisibility(View.VISIBLE);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(location, simImage);
		// Runs last, after every view and extra used by the reply handlers has been assigned.
		loadSimilar();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	/**
	 * Posts the send id and the current user id; the reply is handled by simListHandler. An
	 * exception while building the JSON is swallowed.
	 */
	void loadSimilar() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("sendid", sendId);
			obj.put("userid", MainView.m_SelfID);
			AppUtils.postJson("/if/getsimsubjectex", obj.toString(), simListHandler);
		} catch (Exception e) {

		}
	}

	/**
	 * Dismisses the dialog for any message, but only what == 200 builds pages: one
	 * SubjectSimContentFragment per id, in simIds order, then a new adapter over the whole
	 * fragments list.
	 */
	protected Handler fragmentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingDialog.dismiss();
			if (msg.what == 200) {
				try {
					for (int j = 0; j < simIds.size(); j++) {
						// Each page is created from its id alone, with 0 and "" passed for the
						// other two arguments.
						SubjectSimContentFragment fragment = SubjectSimContentFragment.newInstance(simIds.get(j), 0,
								"");
						fragments.add(fragment);
					}
					System.out.println("开始显示");
					infoTitle.setText("共为您匹配 " + simIds.size() + " 道题目，当前为第 ");
					pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
					viewPager.setAdapter(pageAdapter);
					resultLayout.setVisibility(View.VISIBLE);
					System.out.println("结束显示");
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
	};

	public static String topicTemplate;
	public static String answerTemplate;

	/**
	 * Replaces the pages with one SearchContentFragment per item; it does not attach an adapter,
	 * so the pager changes only once an adapter is set. A value equal to "" or " " becomes two
	 * non-breaking spaces so the field still has HTML content.
	 */
	public void showSearchItems(List<SearchItem> list) {
		fragments.clear();

		for (int i = 0; i < list.size(); i++) {
			SearchItem item = list.get(i);

			String topic = item.getContent();
			String opt = item.getPoints();
			String p = "";

			if (opt.equals("") || opt.equals(" ")) {
				opt = "&nbsp;&nbsp;";
			}
			p = item.getLevel();
			if (p.equals("") || p.equals(" ")) {
				p = "&nbsp;&nbsp;";
			}
			String level = item.getNodeName();
			if (level.equals("") || level.equals(" ")) {
				level = "&nbsp;&nbsp;";
			}

			// Strips del tags from the content; the points go second, the node name fourth and the
			// level fifth.
			SearchContentFragment fragment = SearchContentFragment.newInstance(topic.replaceAll("<del>", "").replaceAll("</del>",
					""), opt, "", level, p, "&nbsp;&nbsp;");

			fragments.add(fragment);
		}
	}

	/**
	 * position must be a valid index into simIds, because the get runs before the try block. The
	 * request carries the send id, the chosen similar id, the channel, class, user and answer ids.
	 * A JSON error is reported through errorHandler, while the reply goes to recommendHandler.
	 */
	void recommendSimilar(int position) {
		loadingDialog.show("载入中");
		String simId = simIds.get(position);
		try {
			JSONObject obj = new JSONObject();
			obj.put("sendid", sendId);
			obj.put("sim", simId);
			obj.put("chid", MainView.m_ChildrenID);
			obj.put("clid", classId);
			obj.put("userid", MainView.m_SelfID);
			obj.put("aid", answerId);
			if (jgMode) {
				AppUtils.postJson("/if/recommentexjg", obj.toString(), recommendHandler);
			} else {
				AppUtils.postJson("/if/recommentex", obj.toString(), recommendHandler);
			}
		} catch (Exception e) {
			errorHandler.sendEmptyMessage(200);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the id at position as "tid" and MainView.m_ChildrenID under the key "sendid"; the reply goes
	 * to checkHandler, and build errors are swallowed.
	 */
	void checkSubject(int position) {
		String tid = simIds.get(position);
		try {
			JSONObject obj = new JSONObject();
			obj.put("tid", tid);
			obj.put("sendid", MainView.m_ChildrenID);
			AppUtils.postJson("/if/chechcontentsubject", obj.toString(), checkHandler);
		} catch (Exception e) {

		}
	}

	/**
	 * Builds one page per question, like showSearchItems, but takes its fields from QuestionItem.
	 * For a type "2" item with options x and y, the topic becomes content plus
	 * "<br>A:x&nbsp;&nbsp;<br>B:y&nbsp;&nbsp;". Point names are joined with a trailing space each,
	 * so points P and Q give "P Q ".
	 */
	public void showQuestions(List<QuestionItem> list) {
		fragments.clear();

		for (int i = 0; i < list.size(); i++) {
			QuestionItem item = list.get(i);
			String topic = "";
			String opt = "";
			if (item.type != null && !item.type.equals("") && item.type.equals("2")) {

				for (int j = 0; j < item.options.size(); j++) {
					if (j >= optionLabels.length)
						break;

					opt += "<br>" + optionLabels[j] + ":" + item.options.get(j).text + "&nbsp;&nbsp;";
				}
			}
			String p = "";

			topic = item.content + opt;
			if (item.points != null) {
				for (int j = 0; j < item.points.size(); j++) {
					p += item.points.get(j).name + " ";
				}
			}
			if (p.equals("") || p.equals(" ")) {
				p = "&nbsp;&nbsp;";
			}
			String type = "";

			// Maps type codes 1 to 4 to display labels; any other code leaves the label empty.
			if (item.type != null && !item.type.equals("")) {
				if (item.type.equals("1"))
					type = "填空";
				else if (item.type.equals("2")) {
					type = "选择";
				} else if (item.type.equals("3")) {
					type = "解答";
				} else if (item.type.equals("4")) {
					type = "语音测评";
				}
			}
			String level = item.level;

			if (level.equals("") || level.equals(" ")) {
				level = "&nbsp;&nbsp;";
			}
			String nodename = item.nodeName;

			if (nodename.equals("") || nodename.equals(" ")) {
				nodename = "&nbsp;&nbsp;";
			}
			// Here the points go second and the type label third, followed by the node name and
			// then the level, which is the reverse of their order in showSearchItems.
			SearchContentFragment fragment = SearchContentFragment.newInstance(topic.replaceAll("<del>", "").replaceAll("</del>",
					""), p, type, nodename, level, "&nbsp;&nbsp;");

			fragments.add(fragment);
		}
	}

	/**
	 * Returns "" when the asset is missing or unreadable, because every exception is caught and
	 * the initial value is returned.
	 */
	private String readAsset(String fileName) {
		String result = "";
		try {
			result += readStream(this.getAssets().open(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decodes as UTF-8 and appends "\n" after every line, so CRLF endings come back as LF and any
	 * non-empty result ends with a newline.
	 */
	private String readStream(InputStream is) throws IOException {
		InputStreamReader in = new InputStreamReader(is, "UTF-8");
		BufferedReader reader = new BufferedReader(in);
		String line = "";
		StringBuffer sb = new StringBuffer("");
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Posts the send id to the rollback endpoint; the reply goes to backFailHandler.
	 */
	void undoSubject() {
		try {
			loadingDialog.show("回滚中");
			JSONObject obj = new JSONObject();
			obj.put("sendid", sendId);
			AppUtils.postJson("/if/backsubject", obj.toString(), backFailHandler);
		} catch (Exception e) {

		}
	}

	/**
	 * The error field is compared as the string "false". An empty data array toasts and finishes
	 * the screen. Otherwise each id is appended, and the message to fragmentHandler is only
	 * queued, so it runs after this method returns and installs its own adapter in place of the
	 * one set below.
	 */
	protected Handler simListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					try {
						JSONObject obj = new JSONObject(jsonString);
						// A reply without "error" or "data" throws inside the try and ends in the
						// load-failure toast.
						if (obj.getString("error").equals("false")) {
							JSONArray array = obj.getJSONArray("data");

							if (array.length() <= 0) {
								loadingDialog.dismiss();
								AppUtils.showToast(SearchTikuSimActivity.this, "未匹配到相似题");
								finish();
							} else {
								for (int i = 0; i < array.length(); i++) {
									String id = array.getString(i);
									simIds.add(id);
								}
								fragmentHandler.sendEmptyMessage(200);

								System.out.println("开始显示");
								infoTitle.setText("共为您匹配 " + simIds.size() + " 道题目，当前为第 ");
								pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
								viewPager.setAdapter(pageAdapter);
								resultLayout.setVisibility(View.VISIBLE);
								System.out.println("结束显示");

							}
						} else {
							loadingDialog.dismiss();
							AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
						}
					} catch (Exception e) {
						loadingDialog.dismiss();
						AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
					}
				}
			}
		}
	};

	/**
	 * Dismisses the dialog on a readable reply. When result is 1, it shows a yes/no popup carrying
	 * the server's msg; the confirm button and any other result only record the current pager
	 * index in currentPage.
	 */
	protected Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					try {
						JSONObject obj = new JSONObject(jsonString);
						if (obj.getString("error").equals("false")) {
							final int result = obj.getInt("result");
							final String e = obj.getString("msg");
							loadingDialog.dismiss();
							if (result == 1) {

								// e is final, so the anonymous popup can read the server message.
								PopupDialog popupGravityyesno = new PopupDialog(SearchTikuSimActivity.this,
										R.layout.popup_gravityyesno, LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT, getWindow()) {

									@Override
									protected void initView() {
										View view = getContentView();
										((TextView) view.findViewById(R.id.title)).setText(e);
										((TextView) view.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												dismiss();
											}
										});
										((TextView) view.findViewById(R.id.done)).setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												currentPage = viewPager.getCurrentItem();
												dismiss();
											}
										});
									}

									@Override
									protected void onDismissed() {

									}
								};
								popupGravityyesno.show(getWindow().getDecorView(), 0, 0);
							} else {

								currentPage = viewPager.getCurrentItem();
							}
						} else {
							AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
							loadingDialog.dismiss();
						}
					} catch (Exception e) {

						AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
						loadingDialog.dismiss();
					}
				}
			}
		}
	};

	/**
	 * Whenever status 200 arrives it dismisses the dialog and shows the same toast, without
	 * reading the body.
	 */
	protected Handler backFailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				AppUtils.showToast(SearchTikuSimActivity.this, "下载出错");
			}
		}
	};
	/**
	 * On success, returns RESULT_OK with fixed width and height of 100f, data "true" and the send
	 * id, then finishes. On failure the screen stays open and the dialog is dismissed.
	 */
	protected Handler recommendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					try {
						JSONObject obj = new JSONObject(jsonString);
						if (obj.getString("error").equals("false")) {
							Intent intent = new Intent();
							intent.putExtra("width", 100f);
							intent.putExtra("height", 100f);
							intent.putExtra("data", "true");
							intent.putExtra("sid", sendId);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
							loadingDialog.dismiss();
						}
					} catch (Exception e) {

						AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
						loadingDialog.dismiss();
					}
				}
			}
		}
	};
	/**
	 * On success, shows a popup that cannot be cancelled, so the user must press done. Done sets
	 * UpdateService.syncCounter and returns RESULT_OK with an empty intent.
	 */
	protected Handler generateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					try {
						JSONObject obj = new JSONObject(jsonString);
						if (obj.getString("error").equals("false")) {
							PopupDialog popupGravityyes = new PopupDialog(SearchTikuSimActivity.this,
									R.layout.popup_gravityyes, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
									getWindow()) {

								@Override
								protected void initView() {
									View view = getContentView();
									((TextView) view.findViewById(R.id.title)).setText("原题已生成,请等待同步至本地");
									((TextView) view.findViewById(R.id.done)).setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dismiss();
											UpdateService.syncCounter = 99999;
											Intent intent = new Intent();

											SearchTikuSimActivity.this.setResult(RESULT_OK, intent);
											SearchTikuSimActivity.this.finish();
										}
									});
								}

								@Override
								protected void onDismissed() {

								}
							};
							// outsideTouchable is set before show, so it takes effect for this
							// showing.
							popupGravityyes.getConfig().outsideTouchable = false;
							popupGravityyes.show(getWindow().getDecorView(), 0, 0);
						} else {
							AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
						}
					} catch (Exception e) {

						AppUtils.showToast(SearchTikuSimActivity.this, "载入失败");
					}
				}
			}
		}
	};
	/**
	 * Reacts to any message, whatever its what value, by dismissing the dialog and telling the
	 * user to retry.
	 */
	public Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();
			AppUtils.showToast(SearchTikuSimActivity.this, "载入失败,请重新点击确定按钮重试");
		}
	};

	/**
	 * Buttons are matched by identity against the fields assigned in onCreate; the right button
	 * has no action.
	 */
	@Override
	public void onClick(View v) {
		if (v == doneButton) {
			// The confirm button only stores the current pager index and closes the popup.
			PopupDialog popupGravityyesno = new PopupDialog(this, R.layout.popup_gravityyesno,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getWindow()) {

				@Override
				protected void initView() {
					View view = getContentView();
					((TextView) view.findViewById(R.id.title)).setText("原题匹配结果不可逆,将同时替换题干和正解");
					((TextView) view.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
					((TextView) view.findViewById(R.id.done)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							currentPage = viewPager.getCurrentItem();
							dismiss();
						}
					});
				};

				@Override
				protected void onDismissed() {

				};
			};
			popupGravityyesno.show(getWindow().getDecorView(), 0, 0);
		} else if (v == rightButton) {

		} else if (v == addButton) {
			// Reads the pager's index at click time, so the request uses the page that is on
			// screen.
			currentPage = viewPager.getCurrentItem();

			recommendSimilar(currentPage);
		} else if (v == backButton) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Downloads the question and answer images of a topic into the local image folder.
	 */
	public class ImageDownloadTask implements Runnable {
		/**
		 * Id placed in both download URLs, as is for the question and with an answer prefix.
		 */
		String topicId = "";

		ImageDownloadTask(String topicId) {
			this.topicId = topicId;
		}

		/**
		 * Downloads the question image and then the answer image, writing them to tmp.jpg and
		 * tmp2.jpg in the images folder and overwriting earlier files. A length of 1 or less sends
		 * a message with only arg1 set, so what stays 0 and downloadHandler rolls back. The method
		 * then returns without sending 303.
		 */
		@Override
		public void run() {
			try {
				URL myFileUrl = new URL("http://www.app-host.example/tiku/" + topicId + ".jpg");
				URLConnection conn = myFileUrl.openConnection();

				conn.connect();
				InputStream is = conn.getInputStream();

				try {
					if (conn.getContentLength() > 1 && is != null) {
						// The folder is created on demand; mkdirs also creates missing parent folders.
						String path = AppUtils.getRootPath(getApplicationContext()) + "/.appdata/images/";
						File file = new File(path);
						if (!file.exists() || !file.isDirectory()) {
							file.mkdirs();
						}
						File f = new File(path + "tmp.jpg");
						FileOutputStream fos = new FileOutputStream(f);
						try {
							// Copies in 10 KB chunks, flushing after each write.
							byte[] buffer = new byte[1024 * 10];
							int len;
							while ((len = is.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
								fos.flush();
							}
						} finally {
							fos.close();
						}
					} else {
						Message m = new Message();
						m.arg1 = 307;
						downloadHandler.sendMessage(m);
						return;
					}
				} finally {
					if (is != null)
						is.close();
				}
				myFileUrl = new URL("http://www.app-host.example/tiku/answer_" + topicId + ".jpg");
				conn = myFileUrl.openConnection();
				conn.connect();
				is = conn.getInputStream();
				try {
					if (conn.getContentLength() > 1 && is != null) {
						String path = AppUtils.getRootPath(getApplicationContext()) + "/.appdata/images/";
						File file = new File(path);
						if (!file.exists() || !file.isDirectory()) {
							file.mkdirs();
						}
						File f = new File(path + "tmp2.jpg");
						FileOutputStream fos = new FileOutputStream(f);
						try {
							byte[] buffer = new byte[1024 * 10];
							int len;
							while ((len = is.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
								fos.flush();
							}
						} finally {
							fos.close();
						}
					} else {
						Message m = new Message();
						m.arg1 = 307;
						downloadHandler.sendMessage(m);
						return;
					}
				} finally {
					if (is != null)
						is.close();
				}

				// Sent only after both steps completed.
				Message m = new Message();
				m.what = 303;
				downloadHandler.sendMessage(m);
			} catch (MalformedURLException e) {
				AppUtils.logException(e);
				Message m = new Message();
				m.what = 304;
				downloadHandler.sendMessage(m);
			} catch (IOException e) {
				AppUtils.logException(e);
				Message m = new Message();
				m.what = 305;
				downloadHandler.sendMessage(m);
			} catch (Exception e) {
				AppUtils.logException(e);
				e.printStackTrace();
				Message m = new Message();
				m.what = 305;
				downloadHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Anything but 303 triggers undoSubject; 303 returns the same RESULT_OK extras as
	 * recommendHandler and finishes.
	 */
	private Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();
			if (msg.what != 303) {
				undoSubject();
			} else {
				Intent intent = new Intent();
				intent.putExtra("width", 100f);
				intent.putExtra("height", 100f);
				intent.putExtra("data", "true");
				intent.putExtra("sid", sendId);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	/**
	 * On a good reply it clears simIds and shows the no-result image when the data array is empty;
	 * it does not rebuild the pages.
	 */
	protected Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingDialog.dismiss();
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					try {
						JSONObject obj = new JSONObject(jsonString);
						if (obj.getString("error").equals("false")) {
							JSONArray array = obj.getJSONArray("data");
							if (array != null) {
								LayoutInflater.from(getApplicationContext());
								simIds.clear();
								if (array.length() == 0) {
									noSimView.setVisibility(View.VISIBLE);
								}

							} else {
								loadingDialog.dismiss();
								AppUtils.showToast(SearchTikuSimActivity.this, "载入错误");
							}
						} else {
							loadingDialog.dismiss();
							AppUtils.showToast(SearchTikuSimActivity.this, "载入错误");
						}
					} catch (Exception e) {
						loadingDialog.dismiss();
						AppUtils.showToast(SearchTikuSimActivity.this, "载入错误");
					}
				}
			}
		}
	};
}
