/*
 * Shows the words of one class as a selectable grid, lets the user filter them by mastered state
 * and sort them by word or by error count, and posts the ids of the selected words to the server
 * to change their mastered state or to build a word or review paper. onCreate binds the views and
 * calls loadWords, whose JSON reply arrives in wordListHandler; that handler rebuilds allWords,
 * merging repeated words, and copies them into visibleWords, the list the grid adapter was built
 * on. Filter and sort clicks set filterMode or sortMode, call updateFilterUi to restyle the header
 * and menu, then call applyFilter to rebuild and reorder visibleWords. Master and unmaster replies
 * go to masterResultHandler, which reloads the list, and paper replies go to submitHandler, which
 * closes the activity on success. The handlers are created on the UI thread, so the lists and
 * counters they change are changed there.
 */
package cn.dalmevel.client.textbook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalmevel.client.AppUtils;
import cn.dalmevel.client.ClassItem;
import cn.dalmevel.client.LoadingDialog;
import cn.dalmevel.client.MainView;
import cn.dalmevel.client.R;
import cn.dalmevel.client.tool.TextbookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the one click listener for every header, menu and action view and as the grid's item
 * listener; onClick tells the source apart by comparing the view reference against each stored
 * field.
 */
public class WordListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	WordListAdapter adapter;
	LoadingDialog loadingHelper;

	GridView gridView;
	RelativeLayout backButton;
	TextView titleText;

	RelativeLayout allButton;
	TextView allButtonText;
	RelativeLayout allButtonLine;
	RelativeLayout errorButton;
	TextView errorButtonText;
	RelativeLayout errorButtonLine;
	RelativeLayout countButton;
	TextView countButtonText;
	RelativeLayout countButtonLine;
	RelativeLayout menuAllButton;
	RelativeLayout menuAllMasterButton;
	RelativeLayout menuAllUnmasterButton;
	TextView menuAllText;
	TextView menuAllMasterText;
	TextView menuAllUnmasterText;
    private Button allFilterButton;
    private Button unreviewButton;
    private Button reviewButton;
	ImageView menuAllTextImg;
	ImageView menuAllMasterImg;
	ImageView menuAllUnmasterImg;
	LinearLayout filterLine;
	RelativeLayout filterLay;
	LinearLayout filterMenu;
	RelativeLayout filterMenuBg;
	ImageView countImg;
	ImageView errorImg;

	RelativeLayout remasterButton;
	RelativeLayout unmasterButton;
	RelativeLayout paperButton;
    RelativeLayout reviewPaperButton;
	TextView selectAllButton;
	TextView selectCountText;

	/**
	 * Every distinct word from the last load, in server order; repeated words were already merged
	 * into one entry here.
	 */
	ArrayList<Book2> allWords;
	ArrayList<ClassItem> topics;
    /**
     * The filtered and sorted subset of allWords that the grid adapter is given; it holds the same
     * Book2 objects as allWords, so a selected flag set under one filter is still set after
     * switching filters.
     */
    ArrayList<Book2> visibleWords;
    ArrayList<Button> filterButtons;
	/**
	 * Taken from the "sid" intent extra, 0 when absent; sent as sendid when loading words and as
	 * classid when building papers.
	 */
	int classId=0;

	private int filterMode = 0; // 0 all 1 unmastered 2 mastered
	private int sortMode = 1;// 0/1 sort by word, 3/4 sort by error count
    /**
     * Tallied in wordListHandler, one per distinct word, and shown in the filter labels;
     * totalCount equals allWords.size() after a load.
     */
    int totalCount = 0;
    int masteredCount = 0;
    int unmasteredCount = 0;

	/** Progress dialog */
	private ProgressDialog progressDialog = null;
	private ProgressDialog waitDialog = null;

	public List<TextbookItem> textbookItems = new ArrayList<TextbookItem>();
	/**
	 * Receives the reply to masterWords and unmasterWords; only messages whose what is 200 are
	 * handled. When the reply's "error" field is not "true" the whole list is reloaded, so the new
	 * mastered states and counters come from the server rather than being patched locally.
	 */
	private Handler masterResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what){
				loadingHelper.dismiss();
				String resultstr    = (String)msg.obj;
				if (resultstr!=null){
					try{
						JSONObject resultjson = new JSONObject(resultstr);
						if (resultjson.getString("error").equals("true")){
							System.out.println("发送失败");
							AppUtils.showMessage("发送失败",WordListActivity.this,getWindow());


						}else{
							loadWords();
						}

					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						System.out.println("载入失败");
					}
				}else{
					progressDialog.dismiss();
					System.out.println("载入失败");
				}
			}
		}
	};

    /**
     * Collects the selected items from the adapter, expanding a merged word into all of its
     * mergedIds so every server row for that word is changed, and posts them with the user id to
     * the unmaster endpoint.
     */
    private void unmasterWords(){
        try{
            ArrayList<Integer>  sendids = new ArrayList<Integer>();
            List<Book2> items = adapter.getItems();
            for(int i=0;i<items.size();i++)
            {
                Book2 tile = items.get(i);
                if (tile.selected==true){
                    if (tile.merged){
                        sendids.addAll(tile.mergedIds);
                    }else{
                        sendids.add(tile.id);
                    }

                }
            }
            // With nothing selected a message is shown and no request is sent, so the loading
            // dialog is never opened without a reply to close it.
            if (sendids.size()<=0){
                AppUtils.showMessage("至少选择一个",this,getWindow());
                return;
            }
            loadingHelper.show("发送中");

            // The ids go out as a JSON array under "sendid", e.g. selecting a plain word with id 5
            // and a merged word with mergedIds [3, 8] sends [5, 3, 8].
            JSONArray jsonarray = new JSONArray(sendids);
            JSONObject sendjson = new JSONObject();

            sendjson.put("sendid", jsonarray);
            sendjson.put("userid", MainView.m_SelfID);
            String sendcdnpath = "/iftextbook/unmasterword";
            AppUtils.postJson(sendcdnpath, sendjson.toString(), masterResultHandler);

        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }
	/**
	 * Posts the selected ids with user, class and child ids to the word paper endpoint; the reply
	 * goes to submitHandler, which closes this screen on success.
	 */
	private void createWordPaper(){
		try{
			ArrayList<Integer>  sendids = new ArrayList<Integer>();
            List<Book2> items = adapter.getItems();
            for(int i=0;i<items.size();i++)
            {
                Book2 tile = items.get(i);
                if (tile.selected==true){
                        // Unlike masterWords, a merged word contributes only its kept (smallest)
                        // id here, not its mergedIds.
                        sendids.add(tile.id);

                }
            }
			if (sendids.size()<=0){
                AppUtils.showMessage("至少选择一个",this,getWindow());
				return;
			}
            // More than 42 selected entries are rejected with a message before anything is sent;
            // exactly 42 passes.
            if (sendids.size()>42){
                AppUtils.showMessage("每次复习或背诵不能超过42个单词",this,getWindow());
                return;
            }
			loadingHelper.show("发送中");

			JSONArray jsonarray = new JSONArray(sendids);
			JSONObject sendjson = new JSONObject();

			sendjson.put("sendid", jsonarray);
			sendjson.put("userid", MainView.m_SelfID);
			sendjson.put("classid", classId);
			sendjson.put("childrenid", MainView.m_ChildrenID);
			String sendcdnpath = "/iftextbook/insertwordpaper";
			AppUtils.postJson(sendcdnpath, sendjson.toString(), submitHandler);

		} catch (Exception e) {
			AppUtils.logException(e);
			e.printStackTrace();
		}
	}
    /**
     * Same selection, limits and payload as createWordPaper, posted to the review paper endpoint
     * instead.
     */
    private void createReviewPaper(){
        try{
            ArrayList<Integer>  sendids = new ArrayList<Integer>();
            List<Book2> items = adapter.getItems();
            for(int i=0;i<items.size();i++)
            {
                Book2 tile = items.get(i);
                if (tile.selected==true){
                        sendids.add(tile.id);

                }
            }
            if (sendids.size()<=0){
                AppUtils.showMessage("至少选择一个",this,getWindow());
                return;
            }
            if (sendids.size()>42){
                AppUtils.showMessage("每次复习或背诵不能超过42个单词",this,getWindow());
                return;
            }
            loadingHelper.show("发送中");

            JSONArray jsonarray = new JSONArray(sendids);
            JSONObject sendjson = new JSONObject();

            sendjson.put("sendid", jsonarray);
            sendjson.put("userid", MainView.m_SelfID);
            sendjson.put("classid", classId);
            sendjson.put("childrenid", MainView.m_ChildrenID);
            String sendcdnpath = "/iftextbook/insertreviewwordpaper";
            AppUtils.postJson(sendcdnpath, sendjson.toString(), submitHandler);

        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }
	/**
	 * Handles replies to the two paper requests; when the reply's "error" field is not "true" the
	 * activity finishes, otherwise it tells the user the send failed and stays on the list.
	 */
	private Handler submitHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what){
				loadingHelper.dismiss();
				String resultstr    = (String)msg.obj;
				if (resultstr!=null){
					try{
						JSONObject resultjson = new JSONObject(resultstr);
						if (resultjson.getString("error").equals("true")){
							System.out.println("发送失败");
							AppUtils.showMessage("发送失败",WordListActivity.this,getWindow());


						}else{
							finish();
						}

					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						System.out.println("载入失败");
					}
				}else{
					progressDialog.dismiss();
					System.out.println("载入失败");
				}
			}
		}
	};

	/**
	 * Given to the adapter at construction; any message with what 200 recounts the selection and
	 * refreshes the "selected" label.
	 */
	private Handler selectionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what){
				updateSelectedCount();
			}
		}
	};
	/**
	 * Parses the word list reply: each element of "data" supplies id, word, error, right and
	 * master, and a JSON parse or missing-key exception is caught and logged.
	 */
	private Handler wordListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (200 == msg.what){
				loadingHelper.dismiss();
				String resultstr    = (String)msg.obj;
				if (resultstr!=null){
					try{
						JSONObject resultjson = new JSONObject(resultstr);
						if (resultjson.getString("error").equals("true")){
							System.out.println("载入失败");
						}else{
							JSONArray data = resultjson.getJSONArray("data");

							// Both lists and the mastered counters are reset first, so a reload
							// after mastering words replaces rather than appends; totalCount is
							// reassigned below.
							allWords.clear();
							visibleWords.clear();
                            unmasteredCount = 0;
                            masteredCount = 0;
							// Words already seen in this reply, used to detect repeats; the lookup
							// is a linear search, so the loop is quadratic in the number of words.
							ArrayList<String> strings = new ArrayList<String>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject item = data.getJSONObject(i);
								Book2 book = new Book2();
								book.id = item.getInt("id");
								book.word = item.getString("word");
								book.errorCount = item.getInt("error");
								book.rightCount = item.getInt("right");
								book.master = item.getInt("master");
								if (strings.contains(book.word)) {
									// merge duplicate words into the first entry, keeping the smallest id
									for(int i2=0;i2<allWords.size();i2++) {
										Book2 book2 = allWords.get(i2);
										if (book2.word.equals(book.word)){
											// On the first repeat of a word the list is created
											// and seeded with the entry's own id, so mergedIds
											// always holds every id of that word.
											if (book2.mergedIds==null) {
												book2.mergedIds = new ArrayList<Integer>();
												book2.mergedIds.add(new Integer(book2.id));
											}
											book2.merged = true;
											book2.mergedIds.add(book.id);
											// For example rows (7, "apple", master 0) then (3,
											// "apple", master 1) leave one entry with id 3, master
											// 1, the error and right counts of row 3, and
											// mergedIds [7, 3].
											if (book2.id>book.id) {

												if (book2.master==0 && book.master!=0) {
													unmasteredCount = unmasteredCount-1;
													masteredCount = masteredCount+1;
												} else if (book2.master!=0 && book.master==0) {
													masteredCount = masteredCount-1;
													unmasteredCount = unmasteredCount+1;
												}
												book2.id = book.id;
												book2.errorCount = book.errorCount;
												book2.rightCount = book.rightCount;
												book2.master = book.master;
											}
											break;
										}
									}
								} else {
                                    // Counters are bumped when a word is first seen, from that
                                    // row's master; a later merge that replaces master moves the
                                    // word between them, so in the example above "apple" ends
                                    // up counted as mastered.
                                    if (book.master==0){
                                        unmasteredCount = unmasteredCount+1;
                                    }else{
                                        masteredCount = masteredCount+1;
                                    }
                                    strings.add(book.word);
									allWords.add(book);
								}

							}
                            totalCount = allWords.size();


							// The reloaded words are filtered and sorted by the current filterMode
							// and sortMode through applyFilter, and updateFilterUi shows them.
							visibleWords.addAll(allWords);
							applyFilter(false);
                            updateFilterUi();

						}

					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						System.out.println("载入失败");
					}
				}else{
					progressDialog.dismiss();
					System.out.println("载入失败");
				}
			}
		}
	};

	/**
	 * Shows the loading dialog and posts the user, class and child ids; wordListHandler hides the
	 * dialog and fills the lists when the reply arrives.
	 */
	private void loadWords(){
		loadingHelper.show("载入中");
		String apiurl = "/iftextbook/getuseword";
		JSONObject sendjson = new JSONObject();
		try{
			sendjson.put("userid", MainView.m_SelfID);
			sendjson.put("sendid",classId);
			sendjson.put("childrenid",MainView.m_ChildrenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson(apiurl, sendjson.toString(), wordListHandler);
	}
	private void fetchSearchPaper(){
		JSONObject sendjson = new JSONObject();
		try{
			sendjson.put("sendid", MainView.m_ChildrenID);
			sendjson.put("userid", MainView.m_SelfID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.postJson("/if/getsearchpaperclientexnewcdn", sendjson.toString(), null);
	}

	/**
	 * Tells the grid to redraw from visibleWords and recounts the selected visible words.
	 */
	private void refreshList(){
		adapter.notifyDataSetChanged();
		updateSelectedCount();
	}

	/**
	 * Writes the three menu labels with their counts, then highlights the active sort header and
	 * the active filter entry; it only reads state, so it can be called before or after
	 * applyFilter.
	 */
	private void updateFilterUi(){

		menuAllText.setText("筛选:全部("+totalCount+")");
		menuAllMasterText.setText("筛选:已掌握("+masteredCount+")");
		menuAllUnmasterText.setText("筛选:未掌握("+unmasteredCount+")");
        // Sort modes 0 and 1 highlight the word-sort header and modes 3 and 4 the error-sort
        // header, with the arrow image telling the direction; any other value leaves both headers
        // as they were.
        if (sortMode==0){
            errorButtonText.setTextColor(Color.parseColor("#363636"));
            errorButtonLine.setVisibility(View.INVISIBLE);
            errorImg.setBackgroundResource(R.mipmap.zlistnormal);
            countButtonText.setTextColor(Color.parseColor("#4285F4"));
            countButtonLine.setVisibility(View.VISIBLE);
            countImg.setBackgroundResource(R.mipmap.zlistdown);
        }else if (sortMode==1){

            errorButtonText.setTextColor(Color.parseColor("#363636"));
            errorButtonLine.setVisibility(View.INVISIBLE);
            errorImg.setBackgroundResource(R.mipmap.zlistnormal);
            countButtonText.setTextColor(Color.parseColor("#4285F4"));
            countButtonLine.setVisibility(View.VISIBLE);
            countImg.setBackgroundResource(R.mipmap.zlistup);
        }else if (sortMode==3){
            errorButtonText.setTextColor(Color.parseColor("#4285F4"));
            errorButtonLine.setVisibility(View.VISIBLE);
            errorImg.setBackgroundResource(R.mipmap.zlistdown);
            countButtonText.setTextColor(Color.parseColor("#363636"));
            countButtonLine.setVisibility(View.INVISIBLE);
            countImg.setBackgroundResource(R.mipmap.zlistnormal);
        }else if (sortMode==4){

            errorButtonText.setTextColor(Color.parseColor("#4285F4"));
            errorButtonLine.setVisibility(View.VISIBLE);
            errorImg.setBackgroundResource(R.mipmap.zlistup);
            countButtonText.setTextColor(Color.parseColor("#363636"));
            countButtonLine.setVisibility(View.INVISIBLE);
            countImg.setBackgroundResource(R.mipmap.zlistnormal);
        }
        // Each filter mode highlights one menu entry, shows its tick image and puts its name and
        // count on the header button; a filterMode outside 0 to 2 clears all ticks and backgrounds
        // and leaves the header text unchanged.
        if (filterMode==0){
            allFilterButton.setBackgroundColor(Color.parseColor("#cab439"));
            reviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            unreviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            allButtonText.setText("筛选:全部("+totalCount+")");
            menuAllText.setTextColor(Color.parseColor("#4285F4"));
            menuAllTextImg.setVisibility(View.VISIBLE);
            menuAllMasterText.setTextColor(Color.parseColor("#363636"));
            menuAllMasterImg.setVisibility(View.INVISIBLE);
            menuAllUnmasterText.setTextColor(Color.parseColor("#363636"));
            menuAllUnmasterImg.setVisibility(View.INVISIBLE);

        }else if (filterMode==2){
            allButtonText.setText("筛选:已掌握("+masteredCount+")");
            menuAllText.setTextColor(Color.parseColor("#363636"));
            menuAllTextImg.setVisibility(View.INVISIBLE);
            menuAllMasterText.setTextColor(Color.parseColor("#4285F4"));
            menuAllMasterImg.setVisibility(View.VISIBLE);
            menuAllUnmasterText.setTextColor(Color.parseColor("#363636"));
            menuAllUnmasterImg.setVisibility(View.INVISIBLE);
            allFilterButton.setBackgroundColor(Color.parseColor("#00000000"));
            reviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            unreviewButton.setBackgroundColor(Color.parseColor("#cab439"));
        }else if (filterMode==1){
            allButtonText.setText("筛选:未掌握("+unmasteredCount+")");
            menuAllText.setTextColor(Color.parseColor("#363636"));
            menuAllTextImg.setVisibility(View.INVISIBLE);
            menuAllMasterText.setTextColor(Color.parseColor("#363636"));
            menuAllMasterImg.setVisibility(View.INVISIBLE);
            menuAllUnmasterText.setTextColor(Color.parseColor("#4285F4"));
            menuAllUnmasterImg.setVisibility(View.VISIBLE);
            allFilterButton.setBackgroundColor(Color.parseColor("#00000000"));
            unreviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            reviewButton.setBackgroundColor(Color.parseColor("#cab439"));
        }else{
            menuAllText.setTextColor(Color.parseColor("#363636"));
            menuAllTextImg.setVisibility(View.INVISIBLE);
            menuAllMasterText.setTextColor(Color.parseColor("#363636"));
            menuAllMasterImg.setVisibility(View.INVISIBLE);
            menuAllUnmasterText.setTextColor(Color.parseColor("#4285F4"));
            menuAllUnmasterImg.setVisibility(View.INVISIBLE);
            unreviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            reviewButton.setBackgroundColor(Color.parseColor("#00000000"));
            allFilterButton.setBackgroundColor(Color.parseColor("#00000000"));
        }
	}
    /**
     * Same collection as unmasterWords, including mergedIds for merged words, posted to the master
     * endpoint; masterResultHandler then reloads the list.
     */
    private void masterWords(){
        try{
            ArrayList<Integer>  sendids = new ArrayList<Integer>();
            List<Book2> items = adapter.getItems();
            for(int i=0;i<items.size();i++)
            {
                Book2 tile = items.get(i);
                if (tile.selected==true){
                    if (tile.merged){
                        sendids.addAll(tile.mergedIds);
                    }else{
                        sendids.add(tile.id);
                    }

                }
            }
            if (sendids.size()<=0){
                AppUtils.showMessage("至少选择一个",this,getWindow());
                return;
            }
            loadingHelper.show("发送中");

            JSONArray jsonarray = new JSONArray(sendids);
            JSONObject sendjson = new JSONObject();

            sendjson.put("sendid", jsonarray);
            sendjson.put("userid", MainView.m_SelfID);
            String sendcdnpath = "/iftextbook/masterword";
            AppUtils.postJson(sendcdnpath, sendjson.toString(), masterResultHandler);

        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }
	/**
	 * Rebuilds visibleWords from allWords for the current filterMode, then sorts it for the
	 * current sortMode and redraws.
	 */
	public void applyFilter(boolean needupdateFilter){
		// Passing true skips the rebuild and only re-sorts the current visibleWords, which is what
		// the sort clicks use; a filterMode other than 0, 1 or 2 also leaves the list as it is.
		if (needupdateFilter==false) {
			if (filterMode == 0) {
				visibleWords.clear();
				visibleWords.addAll(allWords);
			} else if (filterMode == 1) {
                visibleWords.clear();
				for (int i = 0; i < allWords.size(); i++) {
					Book2 book = allWords.get(i);
					if (book.master==0)
					visibleWords.add(book);
				}
			} else if (filterMode == 2) {
                visibleWords.clear();
				for (int i = 0; i < allWords.size(); i++) {
					Book2 book = allWords.get(i);
					if (book.master!=0)
					visibleWords.add(book);
				}
			}
		}
		// The sort helpers compare their arguments in swapped order, so sortMode 0 gives words
		// from z to a, 1 gives a to z, 3 gives highest error count first and 4 gives lowest first;
		// sortMode 2 leaves the order untouched.
		if (sortMode==0){
			sortByWord(visibleWords,true);
		}else if (sortMode==1){
			sortByWord(visibleWords,false);
		}else if (sortMode==3){
            sortByError(visibleWords,true);
        }else if (sortMode==4){
            sortByError(visibleWords,false);
        }
		refreshList();
	}
	/**
	 * Forces fontScale back to 1.0 on every call, so the system font size setting does not enlarge
	 * this screen's text and break its fixed layouts.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (res != null) {
			Configuration config = res.getConfiguration();
			if (config != null && config.fontScale != 1.0f) {
				config.fontScale = 1.0f;
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		return res;
	}
	@Override
	public void onClick(View view) { //回调方法
		if (view == backButton ) {
			finish();
		}else if (view == filterMenuBg) {
			filterMenu.setVisibility(View.INVISIBLE);
			filterMenuBg.setVisibility(View.INVISIBLE);
		}else if (view == allButton) {
			filterMenuBg.setVisibility(View.VISIBLE);
			filterMenu.setVisibility(View.VISIBLE);
		}else if (view == countButton) {
            // Tapping the word-sort header toggles between 0 and 1; coming from an error sort it
            // always starts at 0.
            if (sortMode==0){
                sortMode = 1;
            }else if (sortMode==1){
                sortMode = 0;
            }else {
                sortMode = 0;
            }
            filterMenu.setVisibility(View.INVISIBLE);
            filterMenuBg.setVisibility(View.INVISIBLE);
            updateFilterUi();
            applyFilter(true);
		}else if (view == errorButton) {
            // Tapping the error-sort header toggles between 3 and 4; coming from a word sort it
            // always starts at 3.
            if (sortMode==3){
                sortMode = 4;
            }else if (sortMode==4){
                sortMode = 3;
            }else {
                sortMode = 3;
            }
            updateFilterUi();
            filterMenu.setVisibility(View.INVISIBLE);
            filterMenuBg.setVisibility(View.INVISIBLE);
            applyFilter(true);
		}else if (view == menuAllButton) {
            filterMode = 0;
            updateFilterUi();
            filterMenu.setVisibility(View.INVISIBLE);
            filterMenuBg.setVisibility(View.INVISIBLE);
            applyFilter(false);
		}else if (view == menuAllMasterButton) {
            filterMode = 2;
            updateFilterUi();
            filterMenu.setVisibility(View.INVISIBLE);
            filterMenuBg.setVisibility(View.INVISIBLE);
            applyFilter(false);
		}else if (view == menuAllUnmasterButton) {
            filterMode = 1;
            updateFilterUi();
            filterMenu.setVisibility(View.INVISIBLE);
            filterMenuBg.setVisibility(View.INVISIBLE);
            applyFilter(false);
		}else if (view == allFilterButton) {
            filterMode = 0;
            updateFilterUi();
            applyFilter(false);
		}else if (view == unreviewButton) {
            filterMode = 2;
            updateFilterUi();
            applyFilter(false);
		}else if (view == reviewButton) {
            filterMode = 1;
            updateFilterUi();
            applyFilter(false);
		} else if (view == remasterButton) {
            masterWords();
        }else if (view == unmasterButton) {
            unmasterWords();
        } else if (view == paperButton) {
            createWordPaper();
        }
        else if (view == reviewPaperButton) {
            createReviewPaper();
        }
		else if (view == selectAllButton) {
			// If any visible word is unselected every visible word is selected, otherwise all are
			// unselected; hidden words keep their flags, and an empty list changes nothing.
			int allselected = 0;
			for (int i=0;i<visibleWords.size();i++){

					Book2 book2  = visibleWords.get(i);
					if (!book2.selected){
						allselected = 1;
					}
			}
			for (int i=0;i<visibleWords.size();i++){
				if (allselected==1){
					Book2 book2  = visibleWords.get(i);
					book2.selected=true;
				}else{
					Book2 book2  = visibleWords.get(i);
					book2.selected=false;
				}
			}
			refreshList();
			updateSelectedCount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wordlist);
        selectAllButton = (TextView)findViewById(R.id.selectall);
        selectAllButton.setOnClickListener(this);
        selectCountText = (TextView)findViewById(R.id.selectcount);
		allWords = new ArrayList<Book2>();
        visibleWords = new ArrayList<Book2>();
		topics = new ArrayList<ClassItem>();
        filterButtons = new ArrayList<Button>();
		loadingHelper = new LoadingDialog(this);
		titleText = (TextView)findViewById(R.id.title);
		// The title comes from the "name" extra; when the extra is missing setText receives null.
		titleText.setText(getIntent().getStringExtra("name"));
		classId = getIntent().getIntExtra("sid",0);
		progressDialog = new ProgressDialog(this);
		gridView = (GridView)findViewById(R.id.listtopic_grid_view);
		gridView.setOnItemClickListener(this);
		adapter = new WordListAdapter(this,visibleWords,selectionHandler);
		gridView.setAdapter(adapter);
		backButton = (RelativeLayout)findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
        remasterButton = (RelativeLayout)findViewById(R.id.remasterbutton);
        remasterButton.setOnClickListener(this);
        unmasterButton = (RelativeLayout)findViewById(R.id.reunmasterbutton);
        unmasterButton.setOnClickListener(this);
		paperButton = (RelativeLayout)findViewById(R.id.paperbutton);
		paperButton.setOnClickListener(this);
        reviewPaperButton = (RelativeLayout)findViewById(R.id.reviewpaperbutton);
        reviewPaperButton.setOnClickListener(this);

        allFilterButton =findViewById(R.id.allbuttonolg);
        allFilterButton.setOnClickListener(this);

        unreviewButton =findViewById(R.id.unreviewbutton);
        unreviewButton.setOnClickListener(this);

        reviewButton =findViewById(R.id.reviewbutton);
        reviewButton.setOnClickListener(this);

		menuAllTextImg = (ImageView)findViewById(R.id.menualltextimg);
        menuAllMasterImg = (ImageView)findViewById(R.id.menuallmasterimg);
        menuAllUnmasterImg = (ImageView)findViewById(R.id.menuallunmasterimg);
		filterLine = (LinearLayout)findViewById(R.id.filterline);
		filterLay = (RelativeLayout)findViewById(R.id.filterlay);
		filterMenu = (LinearLayout)findViewById(R.id.filtermenu);
		filterMenuBg = (RelativeLayout)findViewById(R.id.filtermenubg);
		filterMenuBg.setOnClickListener(this);
		countImg = (ImageView)findViewById(R.id.countimg);
		errorImg = (ImageView)findViewById(R.id.errorimg);
		allButton = (RelativeLayout)findViewById(R.id.allbutton);
		allButton.setOnClickListener(this);
		allButtonText = (TextView)findViewById(R.id.allbuttontext);
		allButtonLine = (RelativeLayout)findViewById(R.id.allbuttonline);
		errorButton = (RelativeLayout)findViewById(R.id.errorbutton);
		errorButton.setOnClickListener(this);
		errorButtonText = (TextView)findViewById(R.id.errorbuttontext);
		errorButtonLine = (RelativeLayout)findViewById(R.id.errorbuttonline);
		countButton = (RelativeLayout)findViewById(R.id.countbutton);
		countButton.setOnClickListener(this);
		countButtonText = (TextView)findViewById(R.id.countbuttontext);
		countButtonLine = (RelativeLayout)findViewById(R.id.countbuttonline);
		menuAllButton = (RelativeLayout)findViewById(R.id.menuallbutton);
		menuAllButton.setOnClickListener(this);
		menuAllMasterButton = (RelativeLayout)findViewById(R.id.menuallmasterbutton);
		menuAllMasterButton.setOnClickListener(this);
		menuAllUnmasterButton = (RelativeLayout)findViewById(R.id.menuallunmasterbutton);
		menuAllUnmasterButton.setOnClickListener(this);
		menuAllText = (TextView)findViewById(R.id.menualltext);
		menuAllMasterText = (TextView)findViewById(R.id.menuallmaster);
		menuAllUnmasterText = (TextView)findViewById(R.id.menuallunmaster);
        updateFilterUi();
        loadWords();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView==gridView){
			// Guards against a position past the end of visibleWords, in which case the tap is
			// ignored.
			if (position<visibleWords.size()) {
				Book2 book = visibleWords.get(position);
                Intent intent = new Intent(this,WordDetailActivity.class);
                intent.putExtra("name",book.word);
                intent.putExtra("sid",book.id);
                startActivity(intent);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    /**
     * Counts only the selected words in visibleWords, so words selected under another filter are
     * not included in the shown number.
     */
    void updateSelectedCount(){
        int selectcount = 0;
        for (int i=0;i<visibleWords.size();i++){
            Book2 tile2 =visibleWords.get(i);
            if (tile2.selected==true){

                selectcount = selectcount+1;
            }
        }
        selectCountText.setText("已选:"+selectcount);
    }
	/**
	 * Sorts in place by errorCount with t2 minus t1 when ASC is true, so for counts 2, 9, 5 true
	 * gives 9, 5, 2 and false gives 2, 5, 9; the subtraction is exact for counts of normal size.
	 */
	public static void sortByError(ArrayList<Book2> wordList,final boolean ASC)
	{
		Collections.sort(wordList, new Comparator<Book2>()
		{
			@Override
			public int compare(Book2 t1, Book2 t2)
			{
				try {
					int counta = t2.errorCount;
					int countb = t1.errorCount;
					if (ASC) {
						return counta - countb;
					} else {
						return countb - counta;
					}
				} catch (Exception e) {
					return 1;
				}
			}


		});
	}
	/**
	 * Sorts in place by the lower-cased word with t2 compared to t1 when ASC is true, so "Bee",
	 * "ant", "cat" become cat, Bee, ant for true and ant, Bee, cat for false; a null word throws
	 * inside the try and the comparison returns 1.
	 */
	public static void sortByWord(ArrayList<Book2> wordList,final boolean ASC)
	{
		Collections.sort(wordList, new Comparator<Book2>()
		{
			@Override
			public int compare(Book2 t1, Book2 t2)
			{
				try {
					String counta= t2.word.toLowerCase();
					String countb= t1.word.toLowerCase();
					if (ASC) {
						return counta.compareTo(countb);
					} else {
						return countb.compareTo(counta);
					}
				} catch (Exception e) {
					return 1;
				}
			}


		});
	}
}
