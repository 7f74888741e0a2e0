/*
 * Shows the outcome of one completed paper: a per-question grid marked right, wrong or undone, the
 * counts, and an animated score ring. Results arrive either ready-made in the launching intent or,
 * when that flag is absent, from a server call whose JSON reply loadHandler turns into the
 * parallel results and subjects arrays. Both paths then fill the same counters and sendIds, call
 * showResultRows and start ProgressAnimator, so the arrays must be set before those run. The IDs
 * of wrong and undone questions can be posted back in one request, and sendHandler closes the
 * screen when the server reports no error.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.paper.CompletedView;
import cn.dalmevel.client.paper.PaperQuestion;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperDoneActivity extends Activity {

	/**
	 * Per-question codes, aligned by index with subjects: 0 undone, 1 wrong, 2 right.
	 */
	String results[];
	String subjects[];
	TextView nameView;
	TextView timeView;
	TextView scoreView;
	LinearLayout contentLayout;
	/**
	 * Subject IDs of wrong and undone questions, appended in display order; its length decides
	 * whether the add panel shows, and the add button posts it whole.
	 */
	JSONArray sendIds = new JSONArray();
	Button addErrorButton, doneButton;
	/**
	 * Handles the reply to the add request and acts only on what 200. An error field equal to the
	 * text true, or a reply that fails to parse, gives a failure toast; any other error value
	 * counts as success and closes the screen.
	 */
	protected Handler sendHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (200 == msg.what) {
				loadingDialog.dismiss();
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						String error = jsonObject.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(PaperDoneActivity.this, "发送失败");
						} else {
							AppUtils.showToast(PaperDoneActivity.this, "添加成功");
							finish();
						}
					} catch (Exception e) {
						AppUtils.showToast(PaperDoneActivity.this, "发送失败");
					}
				}
			}
		}
	};
	LoadingDialog loadingDialog;

	ArrayList<PaperQuestion> paperItems = new ArrayList<PaperQuestion>();
	/**
	 * Turns the server's list of answer records into the results and subjects arrays, then runs
	 * the same summary steps as the intent path in onCreate.
	 */
	protected Handler loadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (200 == msg.what) {
				loadingDialog.dismiss();
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						String error = jsonObject.getString("error");
						if (error.equals("true")) {
							AppUtils.showToast(PaperDoneActivity.this, "载入失败");

						} else {
							JSONArray array = jsonObject.getJSONArray("data");
							// Records with no result become the listed questions; records with a
							// result only supply outcomes for them.
							paperItems.clear();
							ArrayList<PaperQuestion> doneItems = new ArrayList<PaperQuestion>();
							// Holds the createdAt of the first answered record. Later answered
							// records join doneItems only when their createdAt is identical, so
							// outcomes come from that one batch; stamps A, A, B keep the two A
							// records and drop B.
							String preDate = "";
							// For type 1 the unanswered records are reordered by the paper's
							// subject list; for other types they keep the server's order.
							if (PaperListActivity.g_Paper.m_Type.equals("1")) {
								ArrayList<PaperQuestion> undoneItems = new ArrayList<PaperQuestion>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject itemJson = array.getJSONObject(i);
									PaperQuestion pItem = new PaperQuestion();
									pItem.id = itemJson.getString("id");
									pItem.subjectId = itemJson.getString("subjectid");
									pItem.count = (itemJson.getInt("count"));
									pItem.sim = (itemJson.getString("sim"));
									// A missing or non-integer recomment value falls back to 0
									// instead of failing the whole load.
									try {
										pItem.recommend = (itemJson.getInt("recomment"));
									} catch (Exception e) {
										pItem.recommend = (0);
									}
									System.out.println("id--" + pItem.id + "subjectid" + pItem.subjectId);
									pItem.result = itemJson.getString("result");
									String createdAt = itemJson.getString("createdAt");
									// Null, empty or the literal text null all count as no answer.
									if (pItem.result == null || pItem.result.equals("") || pItem.result.equals("null")) {
										undoneItems.add(pItem);
									} else {
										if (preDate.equals("")) {
											preDate = createdAt;
											doneItems.add(pItem);
										} else {
											if (preDate.equals(createdAt)) {
												doneItems.add(pItem);
											}
										}
									}
								}
								for (int j = 0; j < doneItems.size(); j++) {
									Log.e("ttt", doneItems.get(j).subjectId);
								}
								for (int j = 0; j < undoneItems.size(); j++) {
									Log.e("ttt2", undoneItems.get(j).subjectId);
								}
								// keep the undone items in the paper's subject order
								String subjectids = PaperListActivity.g_Paper.m_SubjectIds;
								// Each listed ID takes the first unanswered record with that
								// subjectId. Records whose subjectId is not listed are left out,
								// and an ID listed twice adds the same record twice.
								String ids[] = subjectids.split(",");
								for (int i = 0; i < ids.length; i++) {
									for (int j = 0; j < undoneItems.size(); j++) {
										PaperQuestion undoneItem = undoneItems.get(j);
										if (undoneItem.subjectId.equals(ids[i])) {
											paperItems.add(undoneItems.get(j));
											break;
										}
									}
								}
								for (int i = 0; i < paperItems.size(); i++) {
									Log.e("ttt3", paperItems.get(i).subjectId);
								}
							} else {
								for (int i = 0; i < array.length(); i++) {
									JSONObject itemJson = array.getJSONObject(i);
									PaperQuestion pItem = new PaperQuestion();
									pItem.id = itemJson.getString("id");
									pItem.subjectId = itemJson.getString("subjectid");
									pItem.count = (itemJson.getInt("count"));
									pItem.sim = (itemJson.getString("sim"));
									try {
										pItem.recommend = (itemJson.getInt("recomment"));
									} catch (Exception e) {
										pItem.recommend = (0);
									}
									System.out.println("id--" + pItem.id + "subjectid" + pItem.subjectId);
									pItem.result = itemJson.getString("result");
									String createdAt = itemJson.getString("createdAt");
									if (pItem.result == null || pItem.result.equals("") || pItem.result.equals("null")) {
										paperItems.add(pItem);
									} else {
										if (preDate.equals("")) {
											preDate = createdAt;
											doneItems.add(pItem);
										} else {
											if (preDate.equals(createdAt)) {
												doneItems.add(pItem);
											}
										}
									}
								}
							}

							// Every question starts as 0 (undone) until a matching answered record
							// is found.
							results = new String[paperItems.size()];
							subjects = new String[paperItems.size()];
							for (int i = 0; i < results.length; i++) {
								results[i] = "0";
							}

							// Finds each listed question's answered record by subjectId, taking
							// the first match: result 1 becomes code 2 (right), any other result
							// becomes code 1 (wrong).
							for (int j = 0; j < paperItems.size(); j++) {
								PaperQuestion undoneItem = paperItems.get(j);
								subjects[j] = undoneItem.subjectId;

								for (int i = 0; i < doneItems.size(); i++) {
									PaperQuestion doneItem = doneItems.get(i);
									if (undoneItem.subjectId.equals(doneItem.subjectId)) {
										if (doneItem.result.equals("1")) {
											results[j] = "2";
										} else {
											results[j] = "1";
										}
										break;
									}
								}
							}

							nameView.setText(PaperListActivity.g_Paper.m_Name);
							// The header time comes from the batch stamp chosen above.
							String string = AppUtils.formatDate(preDate);
							timeView.setText(string);

							totalCount = results.length;

							// Wrong and undone questions both go into sendIds; right ones don't.
							for (int i = 0; i < results.length; i++) {
								if (results[i].equals("1")) {// wrong
									sendIds.put("" + subjects[i]);
									wrongCount++;
								} else if (results[i].equals("2")) {// right
									rightCount++;
								} else if (results[i].equals("0")) {
									sendIds.put("" + subjects[i]);
									undoneCount++;
								}

							}
							scoreView.setText("正确: " + rightCount + "题" + "    错误: " + wrongCount + "题" + "    未做: "
									+ undoneCount + "题");
							// Integer percentage, rounded down: 3 right out of 7 gives 300 / 7 =
							// 42.
							scorePercent = rightCount * 100 / totalCount;
							showResultRows();

							// The add panel appears only when there is at least one ID to send.
							if (sendIds.length() > 0) {
								addErrorLayout.setVisibility(View.VISIBLE);
							} else {
								addErrorLayout.setVisibility(View.GONE);
							}
							new Thread(new ProgressAnimator()).start();

						}
					} catch (Exception e) {
						// Any missing key or wrong type in the reply lands here, so a partly
						// parsed reply still ends with the dialog closed and a failure toast.
						loadingDialog.dismiss();
						e.printStackTrace();
						AppUtils.showToast(PaperDoneActivity.this, "载入失败");
					}
				} else {
					loadingDialog.dismiss();
					AppUtils.showToast(PaperDoneActivity.this, "载入失败");
				}
			}
		}
	};
	RelativeLayout addErrorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_done);

		loadingDialog = new LoadingDialog(this);
		addErrorLayout = (RelativeLayout) findViewById(R.id.adderrorrel);
		contentLayout = (LinearLayout) findViewById(R.id.contentline);
		nameView = (TextView) findViewById(R.id.name);
		timeView = (TextView) findViewById(R.id.time);
		scoreView = (TextView) findViewById(R.id.content);
		addErrorButton = (Button) findViewById(R.id.adderrorbutton);
		addErrorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts every collected ID together with the current child's id in one request;
				// sendHandler handles the reply.
				loadingDialog.show("发送中");
				JSONObject aa = new JSONObject();
				try {
					aa.put("sendid", sendIds);
					aa.put("childrenid", MainView.m_ChildrenID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppUtils.postJson("/if/inserttopicbasketall", aa.toString(), sendHandler);

			}
		});
		doneButton = (Button) findViewById(R.id.donebutton);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Made visible only in the server-loaded path below; it opens PaperEXActivity and closes
		// this screen.
		rightButton = (TextView) findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaperDoneActivity.this, PaperEXActivity.class);
				startActivity(intent);
				finish();
			}
		});
		progressView = (CompletedView) findViewById(R.id.tasks_view);

		Intent intent = getIntent();
		// With donepaper set, the intent carries underscore-joined result codes and subject IDs
		// that must line up by index. For example, result 2_1_0 with subject a_b_c marks a right,
		// b wrong and c undone, and queues b and c for sending.
		if (intent.getBooleanExtra("donepaper", false)) {
			String resultsString = intent.getStringExtra("result");
			results = resultsString.split("_");
			String subjectsString = intent.getStringExtra("subject");
			subjects = subjectsString.split("_");

			String name = intent.getStringExtra("name");
			nameView.setText(name);
			String time = intent.getStringExtra("time");
			timeView.setText(time);

			totalCount = results.length;

			for (int i = 0; i < results.length; i++) {
				if (results[i].equals("1")) {// wrong
					sendIds.put("" + subjects[i]);
					wrongCount++;
				} else if (results[i].equals("2")) {// right
					rightCount++;
				} else if (results[i].equals("0")) {
					sendIds.put("" + subjects[i]);
					undoneCount++;
				}

			}
			scoreView.setText("正确: " + rightCount + "题" + "    错误: " + wrongCount + "题" + "    未做: " + undoneCount + "题");
			scorePercent = rightCount * 100 / totalCount;
			showResultRows();

			if (sendIds.length() > 0) {
				addErrorLayout.setVisibility(View.VISIBLE);
			} else {
				addErrorLayout.setVisibility(View.GONE);
			}

			new Thread(new ProgressAnimator()).start();

		} else {
			// Otherwise the paper is fetched by the sid extra for this user, and loadHandler
			// builds the view when the reply comes back.
			rightButton.setVisibility(View.VISIBLE);

			String sendid = intent.getStringExtra("sid");
			loadingDialog.show("载入中");
			JSONObject a = new JSONObject();
			try {
				a.put("userid", MainView.m_SelfID);
				a.put("sendid", sendid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			AppUtils.postJson("/if/getpaperclientlistdone", a.toString(), loadHandler);

		}

	}

	private int defaultProgress = 90;
	/**
	 * Value currently drawn by ProgressAnimator; it climbs from 0 up to scorePercent.
	 */
	private int animatedProgress = 0;
	private CompletedView progressView;
	/**
	 * Tallies filled by whichever path delivered the results; they start at zero and are only
	 * incremented.
	 */
	int totalCount = 0;
	int wrongCount = 0;
	int rightCount = 0;
	int undoneCount = 0;
	int scorePercent = 0;

	/**
	 * Lays out results as rows of three cells, each a numbered label and a status image that open
	 * DetailActivity for that subject. The row count rounds up: 7 results give 7 / 3 = 2 plus 1
	 * for the remainder, so 3 rows, and the last row fills only its first cell.
	 */
	private void showResultRows() {
		// three results per row
		int temp = results.length / 3;
		if ((results.length % 3) > 0) {
			temp += 1;
		}
		// Index of the next question to place. It carries across rows, and each slot checks it
		// against results.length, so slots past the end are left untouched.
		int pub = 0;

		for (int i = 0; i < temp; i++) {
			View rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.onepaperresult, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					AppUtils.dpToPx(48, getResources().getDisplayMetrics().density));
			rowView.setLayoutParams(params);
			contentLayout.addView(rowView);

			if (pub < results.length) {
				String result = results[pub];
				String sid = subjects[pub];
				TextView name = (TextView) rowView.findViewById(R.id.label1);
				TextView img = (TextView) rowView.findViewById(R.id.image1);
				if (result.equals("1")) {// wrong
					img.setBackgroundResource(R.drawable.zpapererror);
				} else if (result.equals("2")) {// right
					img.setBackgroundResource(R.drawable.zpaperright);
				} else if (result.equals("0")) {
					img.setBackgroundResource(R.drawable.zpaperundo);
					img.setText("未做");
				}
				img.setVisibility(View.VISIBLE);
				// The subject ID travels on the view's tag so the shared listener code can tell
				// which question was tapped.
				img.setTag(sid);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				name.setTag(sid);
				name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				// Incremented before labelling, so numbering is 1-based: index 0 shows as question
				// 1.
				pub++;
				name.setText("第" + pub + "题:");
				name.setVisibility(View.VISIBLE);
			}

			// The second and third slots repeat the same steps with label2/image2 and
			// label3/image3.
			if (pub < results.length) {
				String result = results[pub];
				String sid = subjects[pub];
				TextView name = (TextView) rowView.findViewById(R.id.label2);
				TextView img = (TextView) rowView.findViewById(R.id.image2);
				if (result.equals("1")) {// wrong
					img.setBackgroundResource(R.drawable.zpapererror);
				} else if (result.equals("2")) {// right
					img.setBackgroundResource(R.drawable.zpaperright);
				} else if (result.equals("0")) {
					img.setBackgroundResource(R.drawable.zpaperundo);
					img.setText("未做");
				}
				img.setVisibility(View.VISIBLE);
				img.setTag(sid);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				pub++;
				name.setText("第" + pub + "题:");
				name.setTag(sid);
				name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				name.setVisibility(View.VISIBLE);
			}
			if (pub < results.length) {
				String result = results[pub];
				String sid = subjects[pub];
				TextView name = (TextView) rowView.findViewById(R.id.label3);
				TextView img = (TextView) rowView.findViewById(R.id.image3);
				if (result.equals("1")) {// wrong
					img.setBackgroundResource(R.drawable.zpapererror);
				} else if (result.equals("2")) {// right
					img.setBackgroundResource(R.drawable.zpaperright);
				} else if (result.equals("0")) {
					img.setBackgroundResource(R.drawable.zpaperundo);
					img.setText("未做");
				}
				img.setVisibility(View.VISIBLE);
				img.setTag(sid);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				pub++;
				name.setText("第" + pub + "题:");
				name.setTag(sid);
				name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sid = (String) ((TextView) v).getTag();
						Intent intent2 = new Intent(PaperDoneActivity.this, DetailActivity.class);
						intent2.putExtra("sid", sid);
						intent2.putExtra("pos", 0);
						startActivity(intent2);
					}
				});
				name.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Steps the ring from animatedProgress up to scorePercent, one percent every 10 ms, on its own
	 * thread; a score of 42 takes about 420 ms.
	 */
	class ProgressAnimator implements Runnable {

		@Override
		public void run() {

			// Draws the starting value once before the loop, so a score of 0 still paints the ring
			// at 0.
			progressView.setProgress(animatedProgress);
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			while (animatedProgress < scorePercent) {
				animatedProgress += 1;
				progressView.setProgress(animatedProgress);
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	TextView rightButton;
}
