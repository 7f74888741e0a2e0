/*
 * Shows the user's saved search types in a swipe-to-delete list, plus a card for a generated
 * search paper that can be downloaded, checked or deleted. onResume sends two JSON posts through
 * AppUtils.postJson, and their replies arrive on searchTypeHandler and paperListHandler. Those
 * handlers rebuild searchTypeList and fill the card from currentPaper. Delete requests go through
 * the same helper, and their handlers reload the affected data when the reply reports success. A
 * download sets downloadUrl and fileName on the UI thread, then downloadRunnable writes the file
 * into the Download folder on a worker thread and reports back to progressHandler through arg1
 * codes, ending with an intent to open the .docx.
 */
package cn.dalmevel.client;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.popup.PopupDialog;
import cn.dalmevel.client.paper.PaperInfo;
import cn.dalmevel.client.paper.PaperQuestion;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the title bar buttons and for taps on list rows,
 * and onClick and onItemClick tell the sources apart by view identity.
 */
public class SearcToPaperActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Backing list for adapter: searchTypeHandler clears and refills it, and the delete
	 * confirmations look up ids in it by selectedPosition.
	 */
	ArrayList<KnowledgeNode> searchTypeList;
	/**
	 * onClick matches a clicked view against these buttons by reference, and the matching index
	 * becomes the row to delete.
	 */
	ArrayList<Button> deleteButtons;
	LoadingDialog loadingHelper;

	RelativeLayout backButton;
	TextView rightButton;
	SwipeMenuListView listView;
	SearchTypeAdapter adapter;


	/**
	 * Holds the paper most recently parsed by paperListHandler; the download, answer, check and
	 * delete buttons all read from it.
	 */
	PaperInfo currentPaper;
	TextView paperTypeText;
	TextView paperStateText;
	TextView titleText;
	TextView questionCountText;
	TextView timeText;
	ImageView classImage;
	TextView classTypeText;
	TextView downloadButton;
	TextView answerButton;
	TextView checkButton;
	TextView deleteButton;
	RelativeLayout paperZoomLayout;

	/**
	 * Written when a delete is requested (swipe menu or delete button) and read later when the
	 * confirm button in the popup is pressed, so it carries the row index across the dialog.
	 */
	public int selectedPosition= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchtopaper);

		searchTypeList = new ArrayList<>();
		deleteButtons = new ArrayList<Button>();
		loadingHelper = new LoadingDialog(this);

		listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// Every row gets the same single red delete item, whose width is scaled to
		// MainView.screenWidth.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.parseColor("#fff95c65")));
				// set item width
				deleteItem.setWidth(AppUtils.scaleWidth(100.0F, MainView.screenWidth));
				// set title
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);

				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		// Index is ignored because the menu has only one item; any menu tap on a row asks for
		// delete confirmation for that row.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				SearcToPaperActivity theActivity = SearcToPaperActivity.this;
				// The position is stored on the activity rather than captured, because the popup's
				// confirm handler reads selectedPosition when it fires.
				theActivity.selectedPosition = position;

				PopupDialog pop = new PopupDialog(SearcToPaperActivity.this, R.layout.popup_gravityyesno, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,getWindow()) {
					@Override
					protected void initView() {
						View contentView = this.getContentView();
						TextView title = contentView.findViewById(R.id.title);
						title.setText("是否确认删除");

						TextView cancel = contentView.findViewById(R.id.cancel);
						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});

						TextView done = contentView.findViewById(R.id.done);
						done.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
								loadingHelper.show("发送中");
								// The row is looked up at confirm time, so the list must not have
								// been reloaded with different entries while the popup was open.
								KnowledgeNode node = searchTypeList.get(selectedPosition);
								// deleteSearchType shows the loading dialog again and posts the
								// update; sendHandler reloads the list on success.
								deleteSearchType(node.id);

							}
						});
					}
					@Override
					protected void onDismissed() {
					}
				};

				// Returning true tells the swipe list that the menu click was consumed.
				pop.show(getWindow().getDecorView(), 0,0);

				return true;
			}
		});
		listView.setMenuCreator(creator);

		adapter = new SearchTypeAdapter(this,searchTypeList);

		listView.setAdapter(adapter);

		paperZoomLayout = findViewById(R.id.paper_zoom);

		//titlebar
		backButton = findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		rightButton = findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(this);




		paperTypeText = findViewById(R.id.papertype);
		paperStateText = findViewById(R.id.paperstate);
		titleText =  findViewById(R.id.papertitle);
		questionCountText = findViewById(R.id.alltext);
		timeText =  findViewById(R.id.time);
		classTypeText =  findViewById(R.id.classtype);
		classImage = findViewById(R.id.classheadimage);

		downloadButton =  findViewById(R.id.downloadpaper);
		// The same three guards run before building the URL: unsynced questions, a paper not yet
		// generated (cdone 0), or a missing generated file name. The last two also reload the
		// paper list so a later tap can see updated state.
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PaperInfo paper = currentPaper;
				if(paper.newError.equals("1")){
					AppUtils.showToast(SearcToPaperActivity.this,"该试卷的题目尚未同步,请同步后刷新再试");
					return;
				}
				if(paper.cDone.equals("0")){
					AppUtils.showToast(SearcToPaperActivity.this,"等待试卷生成,请稍后刷新再试");
					loadPaperList();
					return;
				}
				// The check includes the literal "null" because org.json getString turns a JSON
				// null into that text.
				if(paper.createdName==null||paper.createdName.equals("")||paper.createdName.equals("null")){
					AppUtils.showToast(SearcToPaperActivity.this,"等待试卷生成,请稍后刷新再试");
					loadPaperList();
					return;
				}
				// The colon is replaced so the saved name is a valid file name; for example "Test
				// 10:30" becomes "Test 10_30.docx".
				fileName = paper.name +".docx";
				fileName = fileName.replaceAll(":","_");
				// The server path is built from the paper's childrenId and createdName, while the
				// local file is named after the paper title.
				downloadUrl = "http://cdn.papers.example/searchpaper/" + paper.childrenId + "/" + paper.createdName + ".docx";

				downloadFile();
			}
		});
		answerButton = findViewById(R.id.answerbutton);
		answerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PaperInfo paper = currentPaper;
				if(paper.newError.equals("1")){
					AppUtils.showToast(SearcToPaperActivity.this,"该试卷的题目尚未同步,请同步后刷新再试");
					return;
				}
				if(paper.cDone.equals("0")){
					AppUtils.showToast(SearcToPaperActivity.this,"等待试卷生成,请稍后刷新再试");
					loadPaperList();
					return;
				}
				// Only createdName is checked before the answer download; answerName is used
				// without its own check.
				if(paper.createdName==null||paper.createdName.equals("")||paper.createdName.equals("null")){
					AppUtils.showToast(SearcToPaperActivity.this,"等待试卷生成,请稍后刷新再试");
					loadPaperList();
					return;
				}
				// The answer sheet is saved under the paper title with an answer suffix, so it
				// does not overwrite the paper file in the Download folder.
				fileName = paper.name + "答案卷.docx";
				fileName = fileName.replaceAll(":","_");

				downloadUrl = "http://cdn.papers.example/searchpaper/" + paper.childrenId + "/" + paper.answerName + ".docx";

				downloadFile();
			}
		});
		checkButton =  findViewById(R.id.checkpaper);
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The paper is passed to SearchPaperEXActivity through this static field instead
				// of intent extras, so it must be set before startActivity.
				sharedPaper = currentPaper;

				Intent intent = new Intent(SearcToPaperActivity.this,SearchPaperEXActivity.class);
				startActivity(intent);
			}
		});
		deleteButton = findViewById(R.id.deletebutton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is captured as a final local when the dialog opens, so the request
				// deletes the paper that was shown at that moment.
				final String id = currentPaper.id;
				android.app.AlertDialog.Builder normalDialog =
						new android.app.AlertDialog.Builder(SearcToPaperActivity.this);
				normalDialog.setTitle("是否确认删除该试卷")
						.setNegativeButton("取消", null);
				normalDialog.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadingHelper.show("申请中请稍后");
								JSONObject paperJson = new JSONObject();
								try {
									paperJson.put("sendid", id);
									paperJson.put("userid", MainView.m_SelfID);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String path = "/if/realdeletesearchpaper";
								// deleteHandler handles the reply and reloads the paper card on
								// success.
								AppUtils.postJson(path, paperJson.toString(), deleteHandler);
							}
						});
				// 显示
				normalDialog.show();
			}
		});
	}

	/**
	 * Only replies with what 200 are handled; other codes do nothing here. The loading dialog is
	 * dismissed on every path inside that branch, including parse errors and a null body.
	 */
	protected Handler deleteHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String str = (String) msg.obj;
				if (str != null) {
					try {
						loadingHelper.dismiss();

						JSONObject returnString = new JSONObject(str);
						// The server reports failure as the string "true" in the error field; any
						// other value counts as success.
						if (returnString.getString("error")
								.equals("true")) {
							AppUtils.showToast(SearcToPaperActivity.this, "删除失败");
						} else {
							AppUtils.showToast(SearcToPaperActivity.this, "删除成功");
							loadPaperList();
						}
					} catch (Exception e) {
						loadingHelper.dismiss();
						AppUtils.showToast(SearcToPaperActivity.this, "失败");
					}
				} else {
					loadingHelper.dismiss();
				}
			}
			;
		}
	};
	/**
	 * Static, so it outlives this activity and can be read by SearchPaperEXActivity after it
	 * starts.
	 */
	static public PaperInfo sharedPaper;
	/**
	 * Parses the paper list reply and fills the card; an empty data array hides the card but
	 * leaves currentPaper as it was.
	 */
	protected Handler paperListHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				String str = (String) msg.obj;
				if (str != null) {
					try {

						JSONObject returnString = new JSONObject(str);
						if (returnString.getString("error")
								.equals("true")) {
							AppUtils.showToast(SearcToPaperActivity.this, "加载失败");
						} else {
							JSONArray paperJsonList = returnString
									.getJSONArray("data");

							if (paperJsonList.length() <= 0) {
								paperZoomLayout.setVisibility(View.INVISIBLE);
							} else {
								paperZoomLayout.setVisibility(View.VISIBLE);
							}

							// Each pass overwrites currentPaper and the card views, so when
							// several papers arrive the last entry in data is the one shown and
							// acted on.
							for (int i = 0; i < paperJsonList.length(); i++) {
								JSONObject paperJson = paperJsonList
										.getJSONObject(i);
								currentPaper = new PaperInfo();
								currentPaper.id = paperJson.getString("id");
								currentPaper.name = paperJson.getString("name");
								currentPaper.course = paperJson.getString("course");
								currentPaper.createdAt = AppUtils.formatDate(paperJson.getString("createdAt"));
								// Numeric fields are read with getInt and turned into strings, so
								// the button guards can compare them with "0" and "1".
								currentPaper.needDel = "" + paperJson.getInt("needdel");
								currentPaper.childrenId=""+paperJson.getInt("childrenid");
								currentPaper.done = paperJson
										.getString("done");
								currentPaper.cDone = ""+paperJson
										.getInt("cdone");
								currentPaper.ossPaper = ""+paperJson
										.getInt("osspaper");
								currentPaper.smartPaper = paperJson
										.getInt("smartpaper");
								currentPaper.createdName = paperJson
										.getString("createdname");
								currentPaper.answerName = paperJson.getString("answername");
								// Older replies without newpaper get defaults, where newError "0"
								// lets downloads pass the unsynced-question guard.
								if(paperJson.has("newpaper")){
									currentPaper.newPaper = paperJson.getString("newpaper");
									currentPaper.newError = paperJson
											.getString("newerror");
									currentPaper.newSubjectId = paperJson
											.getString("newsubjectid");
								}else{
									currentPaper.newPaper = "0";
									currentPaper.newError = "0";
									currentPaper.newSubjectId = "";
								}

								// A missing spaper_relations array throws, which lands in the
								// catch and shows a load-failure toast after the fields above are
								// already set.
								JSONArray questionJsonList = paperJson
										.getJSONArray("spaper_relations");
								currentPaper.questions = new ArrayList<PaperQuestion>();

								for (int j = 0; j < questionJsonList.length(); j++) {
									JSONObject jQuestion = questionJsonList
											.getJSONObject(j);
									PaperQuestion question = new PaperQuestion();
									question.id = jQuestion.getString("id");
									question.subjectId = jQuestion
											.getString("subjectid");
									question.nodeId = jQuestion
											.getString("nodeid");
									question.parentName = jQuestion
											.getString("parentname");

									question.count = jQuestion
											.getInt("count");

									Log.e("t","i_Count==="+question.count);
									currentPaper.questions.add(question);
								}
								// The count is the number of relation entries, not the sum of
								// their count fields; for example, two entries with counts 5 and 3
								// give "2".
								currentPaper.questionCount = "" + currentPaper.questions.size();
								String paperName = currentPaper.name;
								paperTypeText.setText("刷题复习");
								titleText.setText(paperName);

								classTypeText.setText(MainView.courseName(currentPaper.course));
								timeText.setText(currentPaper.createdAt);

								questionCountText.setText("题目数:"+currentPaper.questionCount);
								paperStateText.setText("未判题");
								classImage.setImageResource(MainView.courseIcon(currentPaper.course));

								// The answer button is made visible and the download label reset
								// every time the card is filled.
								answerButton.setVisibility(View.VISIBLE);
								downloadButton.setText("下载");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtils.showToast(SearcToPaperActivity.this, "加载失败");
					}
				}
			}
		}
	};


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The bounds check skips positions past the data, for example a header or footer row
		// counted by the list view.
		if(position<searchTypeList.size()) {
			KnowledgeNode searchType = searchTypeList.get(position);

			// The chosen type's fields are passed as string extras to AddSearcToPaperActivity.
			Intent addSearchToPaper = new Intent(this, AddSearcToPaperActivity.class);
			addSearchToPaper.putExtra("subject",searchType.subject);
			addSearchToPaper.putExtra("ename",searchType.editionName);
			addSearchToPaper.putExtra("gname",searchType.gradeName);
			addSearchToPaper.putExtra("tname",searchType.termName);
			addSearchToPaper.putExtra("typename",searchType.typeName);

			startActivity(addSearchToPaper);
		}

	}

	@Override
	public void onClick(View v) {

		if(v==backButton){
			finish();
		}else if(v==rightButton){
			Intent intent = new Intent(this,AddSearchTypeActivity.class);
			startActivity(intent);

		}else {

			// The loop runs over every button; a clicked view that matches none of them does
			// nothing.
			for (int  i = 0; i < deleteButtons.size(); i++) {
				Button current = deleteButtons.get(i);
				if (v == current) {
					selectedPosition = i;

					PopupDialog pop = new PopupDialog(SearcToPaperActivity.this, R.layout.popup_gravityyesno, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, getWindow()) {
						@Override
						protected void initView() {
							View contentView = this.getContentView();
							TextView title = contentView.findViewById(R.id.title);
							title.setText("是否确认删除");

							TextView cancel = contentView.findViewById(R.id.cancel);
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
								}
							});

							TextView done = contentView.findViewById(R.id.done);
							done.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
									loadingHelper.show("发送中");
									KnowledgeNode node = searchTypeList.get(selectedPosition);
									deleteSearchType(node.id);

								}
							});
						}

						@Override
						protected void onDismissed() {
						}
					};

					pop.show(getWindow().getDecorView(), 0, 0);


				}
			}
		}
	}

	/**
	 * Builds the insert request with a random UUID as the new id, sending the child id under both
	 * childrenid and childId; addHandler reloads the list on success.
	 */
	private void addSearchType(String name){
		this.loadingHelper.show("发送中");
		JSONObject sendJson = new JSONObject();
		JSONObject sendParms = new JSONObject();

		try {
			sendJson.put("name",name);
			// UUID.randomUUID is put as an object; JSONObject writes it using its toString form.
			sendJson.put("id",UUID.randomUUID());
			sendJson.put("childrenid",MainView.m_ChildrenID);
			sendJson.put("childId",MainView.m_ChildrenID);

			sendParms.put("userid",MainView.m_SelfID);
			sendParms.put("jsondata",sendJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String path = "/if/insertsearchtype";

		AppUtils.postJson(path, sendParms.toString(), addHandler);
	}

	/**
	 * Deletion is sent as an update that sets del to "1" on the given id, not as a separate delete
	 * call.
	 */
	private void deleteSearchType(String id){
		this.loadingHelper.show("发送中");
		JSONObject sendJson = new JSONObject();
		JSONObject sendParms = new JSONObject();

		try {
			sendJson.put("del","1");
			sendJson.put("id",id);

			sendParms.put("userid",MainView.m_SelfID);
			sendParms.put("jsondata",sendJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String path = "/if/updatesearchtype";

		// sendHandler dismisses the loading dialog and, on success, reloads the search types.
		AppUtils.postJson(path, sendParms.toString(), sendHandler);
	}

	/**
	 * The adapter shares searchTypeList with this activity, so notifying it is enough to redraw
	 * after the list is refilled.
	 */
	private void refreshList(){
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the loading dialog that searchTypeHandler later dismisses when a 200 reply arrives.
	 */
	private synchronized void loadSearchTypes() {
		this.loadingHelper.show("载入中");
		JSONObject sendParmsJson = new JSONObject();
		try {
			sendParmsJson.put("userid", MainView.m_SelfID);
			sendParmsJson.put("sendid",MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String path = "/if/findsearchtype";

		AppUtils.postJson(path, sendParmsJson.toString(), searchTypeHandler);

	}

	/**
	 * Unlike loadSearchTypes this shows no loading dialog, so it can be called from the button
	 * guards without blocking the screen.
	 */
	private void loadPaperList() {
		JSONObject sendParmsJson = new JSONObject();
		try {
			sendParmsJson.put("sendid", MainView.m_ChildrenID);
			sendParmsJson.put("userid", MainView.m_SelfID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String path = "/if/getsearchpaperclientexnewcdn";

		AppUtils.postJson(path, sendParmsJson.toString(), paperListHandler);
	}
	/**
	 * Replies with a what other than 200 leave the loading dialog shown; results are only written
	 * to standard output.
	 */
	private Handler addHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingHelper.dismiss();
				String str = (String) msg.obj;
				if (str != null) {
					try {
						JSONObject returnString = new JSONObject(str);
						if (returnString.getString("error")
								.equals("true")) {
							System.out.println("载入失败");
						} else {
							System.out.println("添加成功");
							loadSearchTypes();

						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("载入失败");
					}
				} else {
					System.out.println("载入失败");
				}

			}
		}
	};

	private Handler sendHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingHelper.dismiss();
				String str = (String) msg.obj;
				if (str != null) {
					try {
						JSONObject returnString = new JSONObject(str);
						if (returnString.getString("error")
								.equals("true")) {
							System.out.println("发送失败");
						} else {
							System.out.println("删除成功");
							loadSearchTypes();

						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("发送失败");
					}
				} else {
					System.out.println("发送失败");
				}

			}
		}
	};
	/**
	 * Rebuilds searchTypeList from data in reply order; the clear happens only after the reply
	 * reports no error, so a failed load keeps the old rows.
	 */
	private Handler searchTypeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loadingHelper.dismiss();
				String str = (String) msg.obj;
				if (str != null) {
					try {
						JSONObject returnString = new JSONObject(str);
						if (returnString.getString("error")
								.equals("true")) {
							System.out.println("载入失败");
						} else {
							JSONArray data = returnString.getJSONArray("data");
							searchTypeList.clear();
							for (int i = 0; i < data.length(); i++) {
								JSONObject node = data.getJSONObject(i);

								KnowledgeNode sNode = new KnowledgeNode();
								sNode.id = node.getString("id");
								sNode.editionName = node.getString("ename");
								sNode.gradeName = node.getString("gname");
								sNode.termName = node.getString("tname");
								sNode.typeName = node.getString("typename");
								sNode.subject = node.getString("subject");
								// A JSON null typename comes back from getString as the text
								// "null", which is turned into an empty string for display.
								if(sNode.typeName==null || sNode.typeName.equals("null")) {
									sNode.typeName = "";
								}
								searchTypeList.add(sNode);
							}
							refreshList();
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("载入失败");
					}
				} else {
					System.out.println("载入失败");
				}

			}
		}
	};


	/**
	 * Both loads run on each resume, so returning from the add screens shows new types and papers.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadSearchTypes();

		loadPaperList();
	}


	/**
	 * Set by the worker thread before the start message is sent, and read on the UI thread as the
	 * divisor for progress.
	 */
	int totalBytes = 0;
	/**
	 * The worker thread is started before the progress dialog is built; progressHandler updates
	 * that dialog once messages arrive.
	 */
	public void downloadFile() {

		new Thread(this.downloadRunnable).start();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在下载请稍后");
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}


	private ProgressDialog progressDialog = null;


	String downloadUrl = "";
	String fileName = "";
	boolean loaded = false;
	/**
	 * Reads the whole response to the Download folder in 10 KB chunks and posts a message after
	 * every chunk. All outcomes go to progressHandler through arg1: 301 start, 302 progress, 303
	 * done, 307 refused.
	 */
	Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				final URL url = new URL(downloadUrl);
				final URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so such a response, or
				// one of 0 or 1 bytes, goes to the 307 branch.
				int tmpLength = conn.getContentLength();
				if (tmpLength > 1 && is != null) {
					String savePath = android.os.Environment.getExternalStorageDirectory().getPath() + "/Download/";
					String path = savePath;
					File fileOut = new File(path);
					if (fileOut.exists() && fileOut.isDirectory()) {//防止多次生成文件夹
					} else {
						fileOut.mkdirs();
					}
					path = path + fileName;
					fileOut = new File(path);
					// The name comes from the paper title, so the canonical path is checked to
					// stay under Download; a name that resolves elsewhere is refused with 307.
					if (!isInsideFolder(new File(savePath), fileOut)) {
						is.close();
						Message msg = new Message();
						msg.arg1 = 307;
						progressHandler.sendMessage(msg);
						return;
					}
					// An earlier copy with the same name is removed so the new download replaces
					// it.
					if (fileOut.exists() && fileOut.isFile()) {//防止多次下载文件
						fileOut.delete();
					}
					totalBytes = tmpLength;
					Message msg = new Message();
					msg.arg1 = 301;
					msg.arg2 = 0;
					progressHandler.sendMessage(msg);
					int intPro = 0;
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(path);
						byte[] b = new byte[10 * 1024];
						int tmpInt = -1;
						while ((tmpInt = is.read(b)) != -1) {
							fos.write(b, 0, tmpInt);
							fos.flush();
							intPro += tmpInt;
							msg = new Message();
							msg.arg1 = 302;
							msg.arg2 = intPro;
							progressHandler.sendMessage(msg);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
						is.close();
					}
					// The done message is sent only when the bytes written equal the
					// Content-Length; otherwise the dialog stays at the last progress value.
					if (intPro == tmpLength) {
						totalBytes = tmpLength;
						msg = new Message();
						msg.arg1 = 303;
						progressHandler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.arg1 = 307;
					progressHandler.sendMessage(msg);
				}

			} catch (MalformedURLException e1) {
				AppUtils.logException(e1);
				Message msg = new Message();
				// These set what, not arg1, so arg1 stays 0 and progressHandler shows the
				// address-error toast from its default case.
				msg.what = 304;
				progressHandler.sendMessage(msg);
			} catch (IOException e) {
				AppUtils.logException(e);
				Message msg = new Message();
				msg.what = 305;
				progressHandler.sendMessage(msg);
			}catch (Exception e) {
				AppUtils.logException(e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 305;
				progressHandler.sendMessage(msg);
			}

		}
	};

	/**
	 * Compares canonical paths, which resolve ".." and symlinks. The separator is appended so a
	 * sibling such as "/Download2/x" does not match the base "/Download".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	private Handler progressHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Switches on arg1, not what; any code other than 301, 302 and 303 shows the error
			// toast and dismisses the dialog.
			switch (msg.arg1) {
				case 301:  //开始
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgress(0);
					break;
				case 302: {  //进行中
					// Bytes so far over the total, scaled to 0..100; for example 5120 of 20480
					// bytes gives 0.25, so the bar shows 25.
					double rate = Double.valueOf(msg.arg2) / Double.valueOf(totalBytes);
					int rateInt = (int) (rate * 100);
					progressDialog.setProgress(rateInt);
					break;
				}
				case 303: //完成
				{
					progressDialog.dismiss();
					// The path is rebuilt from fileName in the same way as in downloadRunnable, so
					// fileName must not change while a download is running.
					String filePath = android.os.Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName;
					File oneFile = new File(filePath);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						try {

							Uri uri = FileProvider.getUriForFile(SearcToPaperActivity.this, "cn.dalmevel.client.wordprovider", oneFile);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
							startActivity(intent);
						}catch (Exception e) {
							AppUtils.showToast(SearcToPaperActivity.this, "打开失败,您是否没有安装word");
						}

					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						try {
							Uri uri = FileProvider.getUriForFile(SearcToPaperActivity.this, "cn.dalmevel.client.wordprovider", oneFile);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
							startActivity(intent);
						}catch (Exception e) {
							AppUtils.showToast(SearcToPaperActivity.this, "打开失败,您是否没有安装word");
						}
					}else{
						// Before N a plain file URI is accepted; if no app handles the Word MIME
						// type, startActivity throws and a toast suggests installing Word.
						try {
							intent.setDataAndType(Uri.fromFile(oneFile), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
							startActivity(intent);
						}catch (Exception e) {
							AppUtils.showToast(SearcToPaperActivity.this, "打开失败,您是否没有安装word");
						}
					}


					break;
				}
				default:
					AppUtils.showToast(SearcToPaperActivity.this, "下载地址出错，无法下载文件");
					progressDialog.dismiss();
					break;
			}
		}
	};

}
