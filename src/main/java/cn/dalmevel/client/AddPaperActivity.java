/*
 * Shows the user's question basket as a checkable grid and turns the checked questions into a
 * paper on the server. loadBasket runs on first window focus, and loadHandler fills questions (the
 * grid rows) and basketEntries (subject-to-basket id pairs), which savePaper later combines. A
 * confirmed filter result, or searchPaper, posts a search whose success makes searchHandler reload
 * the basket. Every network reply arrives on a Handler that checks what == 200 and the "error"
 * field before touching the shared lists and adapter.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.dalmevel.client.popup.PopupDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as click listener for every toolbar control and as item listener for
 * toggling grid selection.
 */
public class AddPaperActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	LoadingDialog loading;
	private RelativeLayout backButton;
	private RelativeLayout doneButton;
	private RelativeLayout clearButton;
	private RelativeLayout allCheckButton;
	private TextView rightButton;
	private GridView gridView;
	private TopicAdapter2 adapter;
	/**
	 * Request code for FilterSubjectActivity. The calls below pass the literal 11, which equals
	 * this, so onActivityResult accepts results from both paths.
	 */
	public static final int REQUEST_FILTER = 11;
	/**
	 * Set from the "list" extra. When true, a successful save returns RESULT_OK to the caller
	 * before finishing.
	 */
	boolean listMode = false;
	/**
	 * Grid rows; each item's checked flag is the selection that savePaper reads. The list is
	 * cleared in place on reload and the adapter is rebuilt around it.
	 */
	private List<PaperItem> questions = new ArrayList<PaperItem>();
	/**
	 * Filled from the basket reply and used only to look up a basket id for a subject when saving.
	 */
	private List<BasketEntry> basketEntries = new ArrayList<BasketEntry>();
	/**
	 * Guards the one-time basket load on first window focus.
	 */
	boolean firstLoad = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed filter result with data starts a search; a cancelled return leaves the
		// basket unchanged.
		if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK
				&& data != null) {
			String start = data.getStringExtra("startcount");
			String end = data.getStringExtra("endcount");
			String classid = data.getStringExtra("classid");
			String source = data.getStringExtra("source");
			String type = data.getStringExtra("type");
			String knowledge = data.getStringExtra("knowledge");
			String time = data.getStringExtra("time");
			String keyword = data.getStringExtra("keyword");
			String master = data.getStringExtra("master");
			String markedMaster = master + "---------------";
			// clear defaults to true when the extra is absent, and it is sent as the top-level
			// clear flag of the request.
			boolean clear = data.getBooleanExtra("clear", true);
			JSONObject jobj = new JSONObject();
			try {
				JSONObject jobj2 = new JSONObject();
				jobj2.put("master", master);
				jobj2.put("typeno", type);
				jobj2.put("label", keyword);
				jobj2.put("source", source);
				jobj2.put("knowledge", knowledge);
				jobj2.put("class", classid);
				jobj2.put("startcount", start);
				jobj2.put("endcount", end);
				// Here zhicuoerrorcount is fixed to "0" and time to empty, while the filter's
				// "time" extra is sent under errorcount.
				jobj2.put("zhicuoerrorcount", "0");
				jobj2.put("errorcount", time);
				jobj2.put("time", "");
				jobj.put("userid", MainView.m_SelfID);
				jobj.put("sendid", MainView.m_ChildrenID);
				jobj.put("clear", clear);
				jobj.put("jsondata", jobj2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The loading dialog stays up until searchHandler dismisses it on a 200 reply; that
			// handler then reloads the basket.
			loading.show("搜索中请稍后");
			AppUtils.postJson("/if/findforpaperex", jobj.toString(), searchHandler);
		}
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		} else if (rightButton == v) {
			// This path opens the filter without a classid extra, unlike the startfilter path in
			// onCreate.
			Intent it = new Intent(this, FilterSubjectActivity.class);
			startActivityForResult(it, REQUEST_FILTER);
		} else if (doneButton == v) {
			// Naming dialog with three save buttons that pass type 0, 1 or 2 to savePaper, which
			// sends the type as a string.
			PopupDialog pop = new PopupDialog(this,
					R.layout.popup_gravityaddpaper,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()) {
				@Override
				protected void initView() {
					View contentView = getContentView();
					final EditText titleInput = (EditText) contentView
							.findViewById(R.id.textcontent);
					TextView cancel = (TextView) contentView
							.findViewById(R.id.cancel);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
					RelativeLayout button1 = (RelativeLayout) contentView
							.findViewById(R.id.button1);
					button1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// An empty title is accepted, as is any name AppUtils.isValidName
							// approves. Otherwise the dialog stays open and a toast is shown.
							if (titleInput.getText().toString().equals("")
									|| AppUtils.isValidName(titleInput.getText()
											.toString())) {
								dismiss();
								savePaper(titleInput.getText().toString(), 0);
							} else {
								AppUtils.showToast(AddPaperActivity.this, "试卷名称只能是中文英文或数字");
							}
						}
					});
					RelativeLayout button2 = (RelativeLayout) contentView
							.findViewById(R.id.button2);
					button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (titleInput.getText().toString().equals("")
									|| AppUtils.isValidName(titleInput.getText()
											.toString())) {
								dismiss();
								savePaper(titleInput.getText().toString(), 1);
							} else {
								AppUtils.showToast(AddPaperActivity.this, "试卷名称只能是中文英文或数字");
							}
						}
					});
					RelativeLayout button3 = (RelativeLayout) contentView
							.findViewById(R.id.button3);
					button3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (titleInput.getText().toString().equals("")
									|| AppUtils.isValidName(titleInput.getText()
											.toString())) {
								dismiss();
								savePaper(titleInput.getText().toString(), 2);
							} else {
								AppUtils.showToast(AddPaperActivity.this, "试卷名称只能是中文英文或数字");
							}
						}
					});

				}

				@Override
				protected void onDismissed() {

				}
			};
			// With outsideTouchable off, the naming dialog closes only through cancel or one of the save
			// buttons.
			pop.getConfig().outsideTouchable = false;
			pop.show(getWindow().getDecorView(), 0, -200);
		} else if (clearButton == v) {
			// Confirmation step: only the done button posts the clear request, and clearHandler
			// empties the local lists only after the server confirms.
			PopupDialog pop = new PopupDialog(this,
					R.layout.popup_gravityyesno,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()) {
				@Override
				protected void initView() {
					View contentView = getContentView();
					TextView title = (TextView) contentView
							.findViewById(R.id.title);
					title.setText("是否确认清空错题篓");
					TextView cancel = (TextView) contentView
							.findViewById(R.id.cancel);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});

					TextView done = (TextView) contentView
							.findViewById(R.id.done);
					done.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
							JSONObject jobj = new JSONObject();
							try {
								jobj.put("userid", MainView.m_SelfID);
								jobj.put("sendid", MainView.m_ChildrenID);
							} catch (JSONException e) {

								e.printStackTrace();
							}
							AppUtils.postJson("/if/clearbasket", jobj.toString(),
									clearHandler);
						}
					});
				}

				@Override
				protected void onDismissed() {

				}
			};
			pop.show(getWindow().getDecorView(), 0, 0);
		} else if (allCheckButton == v) {
			// Works as a toggle. If any question is checked, all become unchecked; if none is, all
			// become checked. For example, 1 of 5 checked gives 0 of 5, and 0 of 5 gives 5 of 5.
			boolean allCheck = false;
			for (int i = 0; i < questions.size(); i++) {
				if (questions.get(i).checked) {
					allCheck = true;
					break;
				}
			}
			for (int i = 0; i < questions.size(); i++) {
				if (allCheck) {
					questions.get(i).checked = false;
				} else {
					questions.get(i).checked = true;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_paper);
		loading = new LoadingDialog(this);
		listMode = getIntent().getBooleanExtra("list", false);
		doneButton = (RelativeLayout) findViewById(R.id.donebutton);
		doneButton.setOnClickListener(this);
		clearButton = (RelativeLayout) findViewById(R.id.clearbutton);
		clearButton.setOnClickListener(this);
		allCheckButton = (RelativeLayout) findViewById(R.id.allcheck);
		allCheckButton.setOnClickListener(this);
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		rightButton = (TextView) findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.listtopic_grid_view);
		gridView.setOnItemClickListener(this);
		// With startfilter, the filter screen opens straight away and receives the caller's
		// classid.
		boolean startfilter = getIntent().getBooleanExtra("startfilter", false);
		String classid = getIntent().getStringExtra("classid");
		if (startfilter) {
			Intent it = new Intent(this, FilterSubjectActivity.class);
			it.putExtra("classid", classid);
			startActivityForResult(it, REQUEST_FILTER);
		}
	}

	/**
	 * Item clicks can only arrive after loadHandler has set an adapter, so adapter is non-null
	 * here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		questions.get(position).checked = !questions.get(position).checked;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * The basket load waits for the first focus gain and then runs once; later focus changes do
	 * not reload.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstLoad) {
			firstLoad = false;
			loadBasket();
		}
	}

	/**
	 * Builds one entry per checked question with subjectid, count and, when found, the matching
	 * basketid. If nothing is checked, no request is sent and a toast asks for at least one
	 * question.
	 */
	void savePaper(String papername, int type) {
		JSONObject jobj = new JSONObject();
		boolean hasdata = false;
		try {
			JSONArray jarr = new JSONArray();
			for (int i = 0; i < questions.size(); i++) {
				PaperItem pa = questions.get(i);
				if (pa.checked == true) {
					hasdata = true;
					JSONObject ja = new JSONObject();
					ja.put("subjectid", pa.child.subjectId);

					for (int a = 0; a < basketEntries.size(); a++) {
						BasketEntry be = basketEntries.get(a);
						// Keys are compared in quoted form, so subject id 42 matches only a key
						// written "42" with its quotes. A subject with no match is sent without a
						// basketid.
						if (be.subjectKey
								.equals("\"" + pa.child.subjectId + "\"")) {
							ja.put("basketid", be.basketId);
							break;
						}
					}
					ja.put("count", pa.child.count);
					hasdata = true;
					jarr.put(ja);
				}
			}
			jobj.put("type", "" + type);
			jobj.put("papername", papername);
			jobj.put("userid", MainView.m_SelfID);
			jobj.put("sendid", MainView.m_ChildrenID);
			jobj.put("jsondata", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (hasdata) {
			AppUtils.postJson("/if/insertpaperforclient", jobj.toString(),
					insertHandler);
		} else {
			AppUtils.showToast(this, "至少出一题");
		}
	}

	private Handler insertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 200 is handled. The reply counts as a failure when "error" is the
			// string "true", and a parse exception or null body is treated as a failure too.
			if (200 == msg.what) {
				loading.dismiss();
				String content = (String) msg.obj;
				if (content != null) {
					try {
						JSONObject jObj = new JSONObject(content);
						String error = jObj.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(AddPaperActivity.this, "生成试卷出错");
						} else {
							// In list mode the caller gets RESULT_OK with an empty intent;
							// otherwise the activity just finishes and the caller gets the default
							// result.
							if (listMode) {
								Intent intent = new Intent();
								AddPaperActivity.this.setResult(
										AddPaperActivity.this.RESULT_OK, intent);
							}
							AddPaperActivity.this.finish();
						}
					} catch (Exception e) {
						AppUtils.showToast(AddPaperActivity.this, "生成试卷出错");
					}
				} else {
					AppUtils.showToast(AddPaperActivity.this, "生成试卷出错");
				}
			}
		}
	};

	private Handler clearHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loading.dismiss();
				String content = (String) msg.obj;
				if (content != null) {
					try {
						JSONObject jObj = new JSONObject(content);
						String error = jObj.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(AddPaperActivity.this, "清空失败");
						} else {
							// After a confirmed clear, both lists are emptied and a fresh adapter
							// over the empty list is set before the grid is hidden.
							basketEntries.clear();
							questions.clear();
							adapter = new TopicAdapter2(AddPaperActivity.this,
									questions);
							gridView.setAdapter(adapter);
							gridView.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
						AppUtils.showToast(AddPaperActivity.this, "清空失败");
					}
				} else {
					AppUtils.showToast(AddPaperActivity.this, "清空失败");
				}
			}
		}
	};

	/**
	 * Posts the user and send ids. loadHandler rebuilds questions and basketEntries from the reply
	 * and also clears firstLoad.
	 */
	public void loadBasket() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("userid", MainView.m_SelfID);
			jobj.put("sendid", MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loading.show("载入中请稍后");
		AppUtils.postJson("/if/getchildrenbasketexnew", jobj.toString(), loadHandler);
	}

	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loading.dismiss();
				String content = (String) msg.obj;
				if (content != null) {
					try {
						JSONObject jObj = new JSONObject(content);
						String error = jObj.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(AddPaperActivity.this, "载入出错");
						} else {
							// data and dataex are comma-separated lists paired by position: the
							// i-th subject key goes with the i-th basket id. For example, "a,b"
							// and "1,2" give the pairs (a,1) and (b,2).
							String basket = jObj.getString("data");
							String basketex = jObj.getString("dataex");

							String[] subjects = basket.split(",");
							String[] baskets = basketex.split(",");

							// basketEntries is rebuilt on every load, so pairs from an earlier
							// basket are dropped.
							basketEntries.clear();
							for (int i = 0; i < subjects.length; i++) {
								BasketEntry be = new BasketEntry();
								be.subjectKey = subjects[i];
								be.basketId = baskets[i];
								basketEntries.add(be);
							}

							// An empty basket hides the grid and installs an adapter over an empty
							// list instead of parsing sdata.
							if (basket.equals("")) {
								questions.clear();
								adapter = new TopicAdapter2(AddPaperActivity.this,
										questions);
								gridView.setAdapter(adapter);
								gridView.setVisibility(View.INVISIBLE);
							} else {
								gridView.setVisibility(View.VISIBLE);
								List<ClassItem> ci = new ArrayList<ClassItem>();
								for (int i = 0; i < MainView.m_ClassList.size(); i++) {
									ClassType c = MainView.m_ClassList.get(i);
									ClassItem c2 = new ClassItem();
									c2.id = c.m_id;
									c2.name = c.m_Name;
									ci.add(c2);
								}
								questions.clear();
								// Grid rows come from sdata, not from the keys above. A row for
								// which UpdateService.parsePaperItem returns null is skipped.
								JSONArray sdata = jObj.getJSONArray("sdata");
								for (int i = 0; i < sdata.length(); i++) {
									JSONObject jo = sdata.getJSONObject(i);
									PaperItem si = UpdateService.parsePaperItem(jo);
									if (si != null) {
										questions.add(si);
									}
								}
								// questions was cleared above, so checked flags from before the
								// reload are lost and only what parsePaperItem sets remains.
								adapter = new TopicAdapter2(AddPaperActivity.this,
										questions);
								gridView.setAdapter(adapter);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtils.showToast(AddPaperActivity.this, "载入出错");
					}
				} else {
					AppUtils.showToast(AddPaperActivity.this, "载入出错");
				}
				// This is already false when the load started from onWindowFocusChanged; clearing
				// it here also covers loads started by a search.
				if (firstLoad) {
					firstLoad = false;
				}
			}
		}
	};

	/**
	 * Shows a yes/no dialog, then posts the same search as the filter-result path, taking every
	 * filter field from the arguments. Cancel sends clear=false and done sends clear=true, so both
	 * buttons start a search.
	 */
	public void searchPaper(final String classid, final String source,
			final String typeno, final String knowledge, final String label,
			final String master, final String startcount, final String endcount,
			final String errorcount, final String zhicuoerrorcount, final String time) {
		PopupDialog pop = new PopupDialog(this,
				R.layout.popup_gravityyesnoreal,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, getWindow()) {
			@Override
			protected void initView() {
				View contentView = getContentView();
				TextView title = (TextView) contentView
						.findViewById(R.id.title);
				title.setText("是否确认清空错题篓");
				TextView cancel = (TextView) contentView
						.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();

						JSONObject jobj = new JSONObject();
						try {
							JSONObject jobj2 = new JSONObject();
							jobj2.put("master", master);
							jobj2.put("typeno", typeno);
							jobj2.put("label", label);
							jobj2.put("source", source);
							jobj2.put("knowledge", knowledge);
							jobj2.put("class", classid);
							jobj2.put("startcount", startcount);
							jobj2.put("endcount", endcount);
							jobj2.put("zhicuoerrorcount", zhicuoerrorcount);
							jobj2.put("errorcount", errorcount);
							jobj2.put("time", time);
							jobj.put("userid", MainView.m_SelfID);
							jobj.put("sendid", MainView.m_ChildrenID);
							jobj.put("clear", false);
							jobj.put("jsondata", jobj2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						loading.show("搜索中请稍后");
						AppUtils.postJson("/if/findforpaperex", jobj.toString(),
								searchHandler);
					}
				});

				TextView done = (TextView) contentView.findViewById(R.id.done);
				done.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						JSONObject jobj = new JSONObject();
						try {
							JSONObject jobj2 = new JSONObject();
							jobj2.put("master", master);
							jobj2.put("typeno", typeno);
							jobj2.put("label", label);
							jobj2.put("source", source);
							jobj2.put("knowledge", knowledge);
							jobj2.put("class", classid);
							jobj2.put("startcount", startcount);
							jobj2.put("endcount", endcount);
							jobj2.put("zhicuoerrorcount", zhicuoerrorcount);
							jobj2.put("errorcount", errorcount);
							jobj2.put("time", time);
							jobj.put("userid", MainView.m_SelfID);
							jobj.put("sendid", MainView.m_ChildrenID);
							jobj.put("clear", true);
							jobj.put("jsondata", jobj2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						loading.show("搜索中请稍后");
						AppUtils.postJson("/if/findforpaperex", jobj.toString(),
								searchHandler);
					}
				});
			}

			@Override
			protected void onDismissed() {

			}
		};
		pop.show(getWindow().getDecorView(), 0, 0);
	}

	/**
	 * A successful search does not update the grid directly; it calls loadBasket so the rows are
	 * fetched again from the server.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what) {
				loading.dismiss();
				String content = (String) msg.obj;
				if (content != null) {
					try {
						JSONObject jObj = new JSONObject(content);
						String error = jObj.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(AddPaperActivity.this, "搜索出错");
						} else {
							AddPaperActivity.this.loadBasket();
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtils.showToast(AddPaperActivity.this, "搜索出错");
					}
				} else {
					AppUtils.showToast(AddPaperActivity.this, "搜索出错");
				}
			}
		}
	};

	/**
	 * Records the index of the last chosen dialog item; getWhich returns 0 until onClick has
	 * fired.
	 */
	private class SelectionListener implements DialogInterface.OnClickListener {

		/** 选中的 position */
		private int which = 0;

		public int getWhich() {
			return which;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.which = which;
		}

	}
}
