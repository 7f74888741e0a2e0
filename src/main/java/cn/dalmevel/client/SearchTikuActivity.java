/*
 * Shows candidate matches for a photographed question and lets the user adopt one as a replacement
 * or add it as a recommendation. onCreate reads the question's identifiers and image path from the
 * intent, shows a loading dialog and asks the server for search settings. similarListHandler then
 * calls runSimilarSearch, which downloads the image on a worker thread and runs one or two
 * searches: an OCR question-search SDK and an HTTP image search set up with data from the server.
 * Each search reports through the synchronized appendResults, which merges into resultItems and
 * counts down pendingCount; at zero, resultHandler builds one fragment per result into the
 * ViewPager. The confirm and add buttons post the current page's result to the server, and the
 * response handlers set the activity result and finish.
 */
package cn.dalmevel.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.tal.ailab.SearchContentFragmentHWL;
import com.youdao.ocr.question.OCRListener;
import com.youdao.ocr.question.OCRParameters;
import com.youdao.ocr.question.OcrErrorCode;
import com.youdao.ocr.question.SearchingImageQuestion;

import cn.dalmevel.client.popup.PopupDialog;
import cn.dalmevel.client.tool.ImageTool;
import cn.dalmevel.client.tool.OcrResponse;
import cn.dalmevel.client.tool.QuestionItem;
import cn.dalmevel.client.tool.SearchItem;
import cn.dalmevel.client.tool.SearchResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SearchTikuActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener {
    /**
     * Values for searchMode; runSimilarSearch branches on MODE_AI and MODE_LOCAL and sends every
     * other value, MODE_ONLINE included, down the path that runs only the HTTP image search.
     */
    public static final int MODE_LOCAL = 1;
    public static final int MODE_ONLINE = 2;
    public static final int MODE_AI = 3;
    public static final int MODE_RECOMMEND_ONLINE = 4;
    public static final int MODE_RECOMMEND_AI = 5;
    /**
     * Result type codes, numerically equal to the first three modes; the result lists themselves
     * are tested against the literals 1 and 2.
     */
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_ONLINE = 2;
    public static final int TYPE_AI = 3;
    /**
     * Created in onCreate before any request is sent, which matters because nearly every response
     * and error handler dismisses it and the submit paths show it again.
     */
    public LoadingDialog loadingDialog = null;
    private SimplePageAdapter pageAdapter;
    private ViewPager viewPager = null;
    private RelativeLayout resultPanel;
    private RelativeLayout doneButtonContainer;
    private ImageView simImage;
    private TextView simText;
    private TextView infoTitle;
    private TextView infoTitleCount;
    private RelativeLayout doneButton;
    private RelativeLayout addButton;
    private TextView titleText;
    private TextView rightButton;
    private RelativeLayout backButton;
    /**
     * Labels for choice options in showTypedResults; options past the 26th get no label and are
     * not shown.
     */
    private String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * ViewPager pages, cleared and rebuilt by each show*Results method; resultHandler and
     * showResultsHandler wrap the current list in a new SimplePageAdapter each time.
     */
    private List<Fragment> fragments = new ArrayList();
    /**
     * From the sid extra; sent with replacements, recommendations and rollbacks, and handed back
     * to the caller in the result intent on success.
     */
    private String sendId = "";
    private String questionId = "";
    String className = "";
    String classNameType = "";
    /**
     * From the recomment extra; when true, onCreate hides the confirm button container and the
     * right button and changes the title, leaving the add button as the action.
     */
    private boolean isRecommend = false;
    private String tikuId = "";
    private String subjectTag = "";
    /**
     * Relative image name from the filepath extra; used both in the remote image URL and as the
     * local file name under .dalmevel/images, and a null or empty value stops runSimilarSearch
     * before any download.
     */
    private String filePath = "";
    private String filePath2 = "";
    private String knowledgeTag = "";
    private String subjectContent = "";
    /**
     * Merged results from all searches in page order; written by appendResults from both the main
     * thread and an HTTP callback thread, and indexed by page position in submitReplacement,
     * checkSubject and recommendSubject.
     */
    private List<SearchResult> resultItems = new ArrayList();
    /**
     * Searches still expected to report before results are shown; runSimilarSearch sets it to 2 in
     * MODE_AI and to 1 otherwise, and appendResults decrements it.
     */
    int pendingCount = 2;
    /**
     * Page captured when a button or dialog is confirmed, used as the index into resultItems.
     */
    int currentIndex = 0;
    /**
     * Maps numeric subject codes to subject names; filled in onCreate.
     */
    private Map<String, String> subjectNames = new HashMap();
    /**
     * oldKnowledge and clId are reset to an empty string in onCreate when their extras are absent,
     * so request bodies carry "" rather than null for them.
     */
    private String oldKnowledge = "";
    private String clId = "";
    private ImageView noSimImage;
    private LoadingDialog dialogHelper;
    private int maxSize = 1024;
    private float maxSizeFloat = 1024.0F;
    /**
     * From the jg extra; selects which of two endpoint variants submitReplacement and
     * recommendSubject post to.
     */
    boolean isJg = false;
    /**
     * Bound to the main thread because the activity's fields are initialised there; searchByImage
     * posts SDK callbacks through it so appendResults and toasts run on the UI thread.
     */
    Handler mainHandler = new Handler();
    /**
     * Starts at MODE_ONLINE and is reassigned in similarListHandler before any search runs;
     * errorHandler and the SDK error callback read it to decide whether a failure counts toward
     * pendingCount.
     */
    int searchMode = 2;
    /**
     * On message code 200, shows the downloaded local copy of filePath in the preview through the
     * image loader's file scheme.
     */
    protected Handler simImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                simImage.setVisibility(View.VISIBLE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/" + filePath, simImage);
            }
        }
    };
    /**
     * Like simImageHandler, but loads a fixed search.jpg from a dalmevel directory whose name has
     * no leading dot.
     */
    protected Handler searchImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                simImage.setVisibility(View.VISIBLE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + AppUtils.getRootPath(getApplicationContext()) + "/" + "dalmevel" + "/images/" + "search.jpg", simImage);
            }
        }
    };
    /**
     * Replaces the image preview with the question text; the text view is hidden instead when
     * subjectContent is null or empty.
     */
    protected Handler simTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                simImage.setVisibility(View.GONE);
                if (subjectContent == null || subjectContent.equals("")) {
                    simText.setVisibility(View.GONE);
                } else {
                    simText.setText(subjectContent);
                    simText.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Receives the message appendResults sends when pendingCount reaches zero, possibly from an
     * HTTP thread, so the view changes here land on the main thread. With no results it toasts and
     * finishes without setting a result; otherwise it builds one page per result and a fresh
     * adapter. An exception while building pages is only printed, and the loading dialog is
     * already dismissed.
     */
    protected Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                loadingDialog.dismiss();
                try {
                    if (resultItems.size() == 0) {
                        AppUtils.showToast(SearchTikuActivity.this, "对不起，没有搜到这道题");
                        finish();
                    } else {
                        showMixedResults(resultItems);
                        System.out.println("开始显示");
                        // The count goes here; the page number sits in infoTitleCount, which the
                        // page listener set in onCreate updates.
                        infoTitle.setText("共为您匹配 " + resultItems.size() + " 道题目，当前为第 ");
                        pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
                        viewPager.setAdapter(pageAdapter);
                        resultPanel.setVisibility(View.VISIBLE);
                        System.out.println("结束显示");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };
    /**
     * Handles failures from every search path. In MODE_AI a failure still counts as one search
     * reporting back, through appendResults with two nulls, so the other search's results can
     * still complete the count and be shown. In other modes it only dismisses the loading dialog.
     * A toast appears only when msg.obj carries text, which sendEmptyMessage never supplies.
     */
    protected Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (searchMode == MODE_AI) {
                if (msg.what == 200) {
                    appendResults(null, null);
                    if (msg.obj != null) {
                        String errorMessage = (String) msg.obj;
                        // Two known server messages are reworded before display: one has a word
                        // substituted throughout, the other is replaced by a generic try-again
                        // prompt.
                        if (errorMessage.contains("您今天的拍照次数超量咯")) {
                            errorMessage = errorMessage.replaceAll("拍照", "匹配");
                        }
                        if (errorMessage.contains("接口调用频率超过访问允许间隔")) {
                            errorMessage = "请稍后再试";
                        }
                        AppUtils.showToast(SearchTikuActivity.this, errorMessage);
                    }
                }
            } else {
                loadingDialog.dismiss();
                if (msg.what == 200) {
                    if (msg.obj != null) {
                        String errorMessage = (String) msg.obj;
                        if (errorMessage.contains("您今天的拍照次数超量咯")) {
                            errorMessage = errorMessage.replaceAll("拍照", "匹配");
                        }
                        if (errorMessage.contains("接口调用频率超过访问允许间隔")) {
                            errorMessage = "请稍后再试";
                        }
                        AppUtils.showToast(SearchTikuActivity.this, errorMessage);
                    }
                }
            }
        }
    };
    /**
     * Shows whatever fragments already holds without rebuilding it, so callers must fill fragments
     * first.
     */
    protected Handler showResultsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("进入暂时");
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if (msg.what == 200) {
                System.out.println("开始显示");
                pageAdapter = new SimplePageAdapter(getSupportFragmentManager(), fragments);
                viewPager.setAdapter(pageAdapter);
                resultPanel.setVisibility(View.VISIBLE);
                System.out.println("结束显示");
            }
        }
    };
    /**
     * Handles the settings response requested by loadSimilarData. The getString calls on sid, t, s
     * and r throw if any key is missing, which lands in the catch and shows the load-failure toast
     * with the dialog dismissed.
     */
    protected Handler similarListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String responseText = (String) msg.obj;
                if (responseText != null) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(responseText);
                        // Only an error value that reads back as the string false counts as
                        // success; otherwise the server's msg is toasted and the loading dialog
                        // closed.
                        if (result.getString("error").equals("false")) {
                            result.getString("sid");
                            result.getString("t");
                            result.getString("s");
                            result.getString("r");
                            int type = MODE_LOCAL;
                            // type is optional in the response; without it the MODE_LOCAL default
                            // applies.
                            try {
                                type = result.getInt("type");
                            } catch (Exception e) {
                            }
                            // Combines the stored preference from AppUtils.getSearchModel with the
                            // server's type; a preference of 0 follows the server type.
                            if (type == 1) {
                                int searchModel = AppUtils.getSearchModel(SearchTikuActivity.this);
                                if (searchModel == 0) {
                                    searchMode = MODE_LOCAL;
                                } else if (searchModel == MODE_LOCAL) {
                                    searchMode = MODE_LOCAL;
                                } else if (searchModel == MODE_ONLINE) {
                                    searchMode = MODE_ONLINE;
                                }
                            } else if (type == MODE_ONLINE) {
                                int searchModel = AppUtils.getSearchModel(SearchTikuActivity.this);
                                if (searchModel == 0) {
                                    searchMode = MODE_ONLINE;
                                } else if (searchModel == MODE_LOCAL) {
                                    searchMode = MODE_LOCAL;
                                } else if (searchModel == MODE_ONLINE) {
                                    searchMode = MODE_ONLINE;
                                }
                            } else if (type == MODE_AI) {
                                searchMode = MODE_LOCAL;
                            } else if (type == MODE_RECOMMEND_ONLINE) {
                                searchMode = MODE_ONLINE;
                            }
                            // The search then starts in MODE_AI, which runs both searches and
                            // expects two reports in appendResults.
                            searchMode = MODE_AI;
                            runSimilarSearch();
                        } else {
                            String errorMessage = result.getString("msg");
                            AppUtils.showToast(SearchTikuActivity.this, errorMessage);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };
    /**
     * Handles the server's check of the chosen result. A result of 1 shows a yes/no dialog with
     * the server's msg and replaces only on yes; any other value replaces at once. The page is
     * read again when yes is tapped, so the submitted result is the one on screen at that moment.
     */
    protected Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String responseText = (String) msg.obj;
                if (responseText != null) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(responseText);
                        if (result.getString("error").equals("false")) {
                            // Declared final so the dialog's anonymous class can read them.
                            final int resultNumber = result.getInt("result");
                            final String messageText = result.getString("msg");
                            loadingDialog.dismiss();
                            if (resultNumber == 1) {
                                PopupDialog dialog = new PopupDialog(SearchTikuActivity.this, R.layout.popup_gravityyesno, -2, -2, getWindow()) {
                                    @Override
                                    protected void initView() {
                                        View parent = getContentView();
                                        ((TextView) parent.findViewById(R.id.title)).setText(messageText);
                                        ((TextView) parent.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View param1) {
                                                dismiss();
                                            }
                                        });
                                        ((TextView) parent.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View param1) {
                                                currentIndex = viewPager.getCurrentItem();
                                                submitReplacement(currentIndex);
                                                dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onDismissed() {
                                    }
                                };
                                dialog.show(getWindow().getDecorView(), 0, 0);
                            } else {
                                currentIndex = viewPager.getCurrentItem();
                                submitReplacement(currentIndex);
                            }
                        } else {
                            AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };
    /**
     * On code 200 it dismisses the dialog and shows a download-error toast whatever the response
     * body says.
     */
    protected Handler rollbackErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                AppUtils.showToast(SearchTikuActivity.this, "下载出错");
            }
        }
    };
    /**
     * On success returns RESULT_OK with width and height of 100, data set to the string true and
     * the sid, then finishes. On any failure it dismisses the dialog and toasts, leaving the user
     * on the same page to try again.
     */
    protected Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                String responseText = (String) msg.obj;
                if (responseText != null) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(responseText);
                        if (result.getString("error").equals("false")) {
                            Intent i = new Intent();
                            i.putExtra("width", 100f);
                            i.putExtra("height", 100f);
                            i.putExtra("data", "true");
                            i.putExtra("sid", sendId);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };
    /**
     * Dismisses the loading dialog first. On success it shows a one-button dialog with outside
     * touches turned off; its button returns RESULT_OK with reload set to true and finishes.
     * Failures only toast.
     */
    protected Handler recommendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (200 == msg.what) {
                loadingDialog.dismiss();
                String responseText = (String) msg.obj;
                if (responseText != null) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(responseText);
                        if (result.getString("error").equals("false")) {
                            PopupDialog dialog = new PopupDialog(SearchTikuActivity.this, R.layout.popup_gravityyes, -2, -2, getWindow()) {
                                @Override
                                protected void initView() {
                                    View parent = getContentView();
                                    ((TextView) parent.findViewById(R.id.title)).setText("原题已生成,请等待同步至本地");
                                    ((TextView) parent.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View param1) {
                                            dismiss();
                                            Intent i = new Intent();
                                            i.putExtra("reload", true);
                                            SearchTikuActivity.this.setResult(RESULT_OK, i);
                                            SearchTikuActivity.this.finish();
                                        }
                                    });
                                }

                                @Override
                                protected void onDismissed() {
                                }
                            };
                            dialog.getConfig().outsideTouchable = false;
                            dialog.show(getWindow().getDecorView(), 0, 0);
                        } else {
                            AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(SearchTikuActivity.this, "载入失败");
                    }
                }
            }
        }
    };
    /**
     * Used when building a submit or recommend body throws; it ignores the message code.
     */
    public Handler loadFailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            AppUtils.showToast(SearchTikuActivity.this, "载入失败,请重新点击确定按钮重试");
        }
    };
    /**
     * Fed by ImageDownloader. Code 303 returns RESULT_OK with the same extras as submitHandler;
     * any other code, including 304 and 305 from its error paths and 0 from a message that only
     * sets arg1, starts rollbackSubject.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            if (msg.what != 303) {
                rollbackSubject();
            } else {
                Intent i = new Intent();
                i.putExtra("width", 100f);
                i.putExtra("height", 100f);
                i.putExtra("data", "true");
                i.putExtra("sid", sendId);
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };
    /**
     * Built in onCreate and passed to the SDK in searchByImage, so searches must not start before
     * onCreate has run that far.
     */
    OCRParameters ocrParams;

    /**
     * Runs on a new thread so the download and the synchronous server call stay off the main
     * thread. Each early exit sets pendingCount to 1 before messaging errorHandler; in MODE_AI
     * that one error report brings the count to zero, and with nothing found resultHandler toasts
     * and closes the activity.
     */
    void runSimilarSearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (filePath == null || filePath.equals("")) {
                        pendingCount = 1;
                        errorHandler.sendEmptyMessage(200);
                        return;
                    }
                    // Fetches a resized JPEG, width capped at 1280 by the query, into the local
                    // root so both searches read the same file from disk.
                    boolean downloaded = UpdateService.downloadFile("http://cdn.app.example/exdata/" + filePath + "?x-oss-process=image/resize,w_1280,limit_1/format,jpg", filePath, AppUtils.getRootPath(getApplicationContext()));
                    if (!downloaded) {
                        pendingCount = 1;
                        errorHandler.sendEmptyMessage(200);
                        return;
                    }
                    // MODE_AI: counts two searches, gets request data and a key from the server,
                    // then starts the HTTP image search and the SDK search; they report to
                    // appendResults independently and in either order.
                    if (searchMode == MODE_AI) {
                        pendingCount = 2;
                        // Local time to the second with no zone suffix; this time and the random
                        // nonce go to the server here and are reused unchanged in requestAiSearch.
                        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
                        String nonce = UUID.randomUUID().toString();
                        JSONObject json = new JSONObject();
                        json.put("path", filePath);
                        json.put("time", time);
                        json.put("nonce", nonce);
                        Map<String, Object> sub = new HashMap<>();
                        sub.put("image", "true");
                        sub.put("similarNum", 10);
                        json.put("ex", sub);
                        json.put("userid", MainView.m_SelfID);
                        String response = AppUtils.postSync("/if/getsimdatadetailnewdata", json.toString());
                        String data = "";
                        String title;
                        // If the response cannot be parsed or reports an error, data stays empty
                        // and the search ends below; title is what requestAiSearch receives as its
                        // key.
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("error").equals("false")) {
                                data = result.getString("data");
                                title = result.getString("title");
                            } else {
                                data = "";
                                title = "";
                            }
                        } catch (Exception e) {
                            title = "";
                        }
                        if (data.equals("")) {
                            pendingCount = 1;
                            errorHandler.sendEmptyMessage(200);
                            return;
                        }
                        requestAiSearch(time, nonce, data, title);
                        searchByImage(AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/" + filePath);
                    } else if (searchMode == MODE_LOCAL) {
                        pendingCount = 1;
                        searchByImage(AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/" + filePath);
                    } else {
                        pendingCount = 1;
                        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
                        String nonce = UUID.randomUUID().toString();
                        JSONObject json = new JSONObject();
                        json.put("path", filePath);
                        json.put("time", time);
                        json.put("nonce", nonce);
                        Map<String, Object> sub = new HashMap<>();
                        sub.put("image", "true");
                        sub.put("similarNum", 10);
                        json.put("ex", sub);
                        json.put("userid", MainView.m_SelfID);
                        String response = AppUtils.postSync("/if/getsimdatadetailnewdata", json.toString());
                        String data = "";
                        String title;
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("error").equals("false")) {
                                data = result.getString("data");
                                title = result.getString("title");
                            } else {
                                data = "";
                                title = "";
                            }
                        } catch (Exception e) {
                            title = "";
                        }
                        // pendingCount is already 1 from the start of this branch.
                        if (data.equals("")) {
                            errorHandler.sendEmptyMessage(200);
                            return;
                        }
                        requestAiSearch(time, nonce, data, title);
                    }
                } catch (Exception e) {
                    // Any exception, including one from requestAiSearch before its request goes
                    // out, resets the count to one and reports an error.
                    e.printStackTrace();
                    pendingCount = 1;
                    errorHandler.sendEmptyMessage(200);
                }

            }
        }).start();
    }

    /**
     * The confirm button asks for confirmation before the check-then-replace sequence; the right
     * button does nothing here; the add button recommends the current page with no dialog; back
     * finishes without setting a result.
     */
    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            PopupDialog dialog = new PopupDialog(SearchTikuActivity.this, R.layout.popup_gravityyesno, -2, -2, getWindow()) {
                @Override
                protected void initView() {
                    View parent = getContentView();
                    ((TextView) parent.findViewById(R.id.title)).setText("原题匹配结果不可逆,将同时替换题干和正解");
                    ((TextView) parent.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View param1) {
                            dismiss();
                        }
                    });
                    ((TextView) parent.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View param1) {
                            currentIndex = viewPager.getCurrentItem();
                            checkSubject(currentIndex);
                            dismiss();
                        }
                    });
                }

                @Override
                protected void onDismissed() {
                }
            };
            dialog.show(getWindow().getDecorView(), 0, 0);
        } else if (v != rightButton) {
            if (v == addButton) {
                currentIndex = viewPager.getCurrentItem();
                recommendSubject(currentIndex);
            } else if (v == backButton) {
                finish();
            }
        }
    }

    /**
     * Reads all intent extras and views before showing the loading dialog and sending the settings
     * request, because the response handlers use them. The remote preview uses the same resized
     * URL that runSimilarSearch downloads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tiku);
        isJg = getIntent().getBooleanExtra("jg", false);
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
        // Refreshes the count and the 1-based page number on each page change, so position 0 shows
        // 1.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                infoTitle.setText("共为您匹配 " + resultItems.size() + " 道题目，当前为第 ");
                infoTitleCount.setText((position + 1) + "");
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Static templates loaded from app assets on every create; a missing asset leaves an empty
        // string.
        topicHtml = readAssetText("topic.html");
        topicExHtml = readAssetText("topicex.html");
        answerHtml = readAssetText("answer.html");
        doneButtonContainer = (RelativeLayout) findViewById(R.id.donebuttonrel);
        questionId = getIntent().getStringExtra("aid");
        sendId = getIntent().getStringExtra("sid");
        className = getIntent().getStringExtra("classname");
        classNameType = getIntent().getStringExtra("classnametype");
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText("原题匹配");
        rightButton = (TextView) findViewById(R.id.rightbutton);
        rightButton.setOnClickListener(this);
        // The extra key is spelled recomment, and callers must use that spelling.
        isRecommend = getIntent().getBooleanExtra("recomment", false);
        if (isRecommend) {
            tikuId = getIntent().getStringExtra("tikuid");
            doneButtonContainer.setVisibility(View.GONE);
            titleText.setText("相似题");
            rightButton.setVisibility(View.GONE);
        }
        filePath = getIntent().getStringExtra("filepath");
        filePath2 = getIntent().getStringExtra("filepath2");
        String filePaths = filePath + "----" + filePath2;
        subjectContent = getIntent().getStringExtra("subjectcontent");
        oldKnowledge = getIntent().getStringExtra("oldknowledge");
        if (oldKnowledge == null) {
            oldKnowledge = "";
        }

        clId = getIntent().getStringExtra("clid");
        if (clId == null) {
            clId = "";
        }
        noSimImage = (ImageView) findViewById(R.id.nosimview);
        simImage = (ImageView) findViewById(R.id.sim);
        simText = (TextView) findViewById(R.id.simtext);
        doneButton = (RelativeLayout) findViewById(R.id.donebutton);
        doneButton.setOnClickListener(this);
        addButton = (RelativeLayout) findViewById(R.id.addbutton);
        addButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        resultPanel = (RelativeLayout) findViewById(R.id.vprel);
        loadingDialog.show("载入中");
        String path = "http://cdn.app.example/exdata/" + filePath + "?x-oss-process=image/resize,w_1280,limit_1/format,jpg";
        simImage.setVisibility(View.VISIBLE);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(path, simImage);
        // SDK parameters with a timeout of 200000 and this app's package name.
        ocrParams = new OCRParameters.Builder().timeout(200000).packageName(getPackageName()).build();
        loadSimilarData();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Asks the server to undo the subject for sendId; the reply goes to rollbackErrorHandler. An
     * exception while building the body is dropped and the loading dialog stays up.
     */
    void rollbackSubject() {
        try {
            loadingDialog.show("回滚中");
            JSONObject json = new JSONObject();
            json.put("sendid", sendId);
            AppUtils.postJson("/if/backsubject", json.toString(), rollbackErrorHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the chain: the reply goes to similarListHandler, which picks the mode and calls
     * runSimilarSearch. The sendid key carries the current user's id here, not the sendId field.
     */
    void loadSimilarData() {
        try {
            JSONObject json = new JSONObject();
            json.put("sendid", MainView.m_SelfID);
            AppUtils.postJson("/if/getsimdataxesex", json.toString(), similarListHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a fixed load-failure text through errorHandler, so in MODE_AI it also counts as one
     * search reporting back.
     */
    void showLoadError() {
        Message msg = new Message();
        msg.what = 200;
        msg.obj = "载入失败";
        errorHandler.sendMessage(msg);
    }

    /**
     * Runs the OCR question-search SDK on the local image and reports once to appendResults on
     * success. Called from the worker thread in runSimilarSearch; both callbacks post to
     * mainHandler, so their work runs on the main thread.
     */
    private void searchByImage(String imagePath) {
        Bitmap source = ImageTool.loadBitmap(imagePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        byte[] imageBytes = baos.toByteArray();
        //转换为base64字符串
        String sourceBase64 = BinaryUtil.toBase64String(imageBytes);

        // The base64 text, not the JPEG, is held to 1,048,576 characters. Base64 grows data by
        // 4/3, so a 900,000-byte JPEG gives 1,200,000 characters and is re-encoded at quality 85,
        // then 75, and so on until it fits.
        int size = sourceBase64.length();
        if (size > 1024 * 1024) {
            int temp = 95;
            while (size > 1024 * 1024) {
                temp = temp - 10;
                baos = new ByteArrayOutputStream();
                source.compress(Bitmap.CompressFormat.JPEG, temp, baos);
                imageBytes = baos.toByteArray();
                sourceBase64 = BinaryUtil.toBase64String(imageBytes);
                size = sourceBase64.length();
            }

        }
        SearchingImageQuestion.getInstance(ocrParams).startSearching(sourceBase64, new OCRListener() {
            @Override
            public void onResult(final String resultJSON) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result still calls appendResults, so the count drops even when
                        // nothing was found.
                        if (!TextUtils.isEmpty(resultJSON)) {
                            OcrResponse response = OcrResponse.parse(resultJSON);
                            appendResults((ArrayList) response.getItems(), null);
                        } else {
                            appendResults(null, null);
                        }
                    }

                });
            }

            @Override
            public void onError(final OcrErrorCode ocrErrorCode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // In MODE_AI an SDK error counts as a report so the other search can still
                        // complete the count, with a toast only for a nonzero code. In other modes
                        // it dismisses the dialog and toasts without touching pendingCount, and
                        // code 0 gets the no-result text.
                        if (searchMode == MODE_AI) {
                            appendResults(null, null);
                            if (ocrErrorCode.getCode() != 0) {
                                Toast.makeText(SearchTikuActivity.this, ocrErrorCode.toString(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            loadingDialog.dismiss();
                            if (ocrErrorCode.getCode() == 0) {
                                Toast.makeText(SearchTikuActivity.this, "对不起，没有搜到这道题", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(SearchTikuActivity.this, ocrErrorCode.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                });
            }
        });
    }

    /**
     * Builds one page per item, copying fields d, a and b into the method, analysis and answer
     * strings. Empty or single-space analysis and answer become two HTML non-breaking spaces. Del
     * tags are stripped from the method but the text between them stays. Each entry of h becomes a
     * deferred script tag and each entry of g a stylesheet link.
     */
    public void showHwlResults(List<com.tal.ailab.a_2> items) {
        fragments.clear();
        for (int i = 0; i < items.size(); i++) {
            com.tal.ailab.a_2 subject = items.get(i);
            String method = subject.d;
            String analysis = subject.a;
            String answer = subject.b;
            if (analysis.equals("") || analysis.equals(" ")) {
                analysis = "&nbsp;&nbsp;";
            }
            if (answer.equals("") || answer.equals(" ")) {
                answer = "&nbsp;&nbsp;";
            }
            method = method.replaceAll("<del>", "");
            method = method.replaceAll("</del>", "");
            String scripts = "";
            for (int j = 0; j < subject.h.size(); j++) {
                scripts += "<script defer src=\"" + subject.h.get(j) + "\" ></script>";
            }
            String styles = "";
            for (int j = 0; j < subject.g.size(); j++) {
                styles += "<link rel=\"stylesheet\" href=\"" + subject.g.get(j) + "\" >";
            }
            SearchContentFragmentHWL fragment = SearchContentFragmentHWL.a(method, scripts, styles, answer, analysis, "&nbsp;&nbsp;");
            fragments.add(fragment);
        }
    }

    /**
     * Builds one page per SearchItem with an empty tag; knowledge, analysis and answer that are
     * empty or a single space become placeholders. Unlike showMixedResults it checks no type.
     */
    public void showYdResults(List<SearchItem> items) {
        fragments.clear();
        for (int i = 0; i < items.size(); i++) {
            SearchItem subject = items.get(i);
            String method = subject.getContent();
            String knowledge = subject.getKnowledge();
            String analysis = subject.getAnalysis();
            String answer = subject.getAnswer();
            if (knowledge.equals("") || knowledge.equals(" ")) {
                knowledge = "&nbsp;&nbsp;";
            }
            if (analysis.equals("") || analysis.equals(" ")) {
                analysis = "&nbsp;&nbsp;";
            }
            if (answer.equals("") || answer.equals(" ")) {
                answer = "&nbsp;&nbsp;";
            }
            method = method.replaceAll("<del>", "");
            method = method.replaceAll("</del>", "");
            SearchContentFragment fragment = SearchContentFragment.newInstance(method, knowledge, "", answer, analysis, "&nbsp;&nbsp;");
            fragments.add(fragment);
        }
    }

    /**
     * Posts the chosen result as the new content for sendId. An index at or past the list size
     * toasts the no-result text and sends nothing. The reply goes to submitHandler whichever
     * endpoint isJg picks.
     */
    void submitReplacement(int index) {
        if (index >= resultItems.size()) {
            AppUtils.showToast(SearchTikuActivity.this, "对不起，没有搜到这道题");
            return;
        }
        loadingDialog.show("载入中");
        final SearchResult item = resultItems.get(index);

        String knowledge = "";
        String url = "";
        String jsonData = "";
        String simType = "";

        // Type 1 sends the SearchItem id, knowledge and JSON as YD; any other type is read from
        // hwlItem fields c and f as HWL, with newknowledge left empty.
        if (item.type == 1) {

            SearchItem subject = item.searchItem;
            knowledge = subject.getKnowledge();
            url = subject.getId();
            jsonData = subject.getJson().toString();
            simType = "YD";
        } else {
            com.tal.ailab.a_2 subject = item.hwlItem;
            url = subject.c;
            jsonData = subject.f.toString();
            simType = "HWL";
        }

        try {
            JSONObject json = new JSONObject();
            json.put("sendid", sendId);
            json.put("sim", url);
            json.put("oldknowledge", oldKnowledge);
            json.put("chid", MainView.m_ChildrenID);
            json.put("clid", clId);
            json.put("userid", MainView.m_SelfID);
            json.put("aid", questionId);
            json.put("tag", "");
            json.put("source", "");
            json.put("knowledge", "");
            json.put("newknowledge", knowledge);
            json.put("simtype", simType);
            json.put("jsondata", jsonData);
            json.put("ncate", "");
            json.put("nsubject", "");
            if (isJg) {
                AppUtils.postJson("/if/simsubjectexnewjgxesnew", json.toString(), submitHandler);
            }
            else {
                AppUtils.postJson("/if/simsubjectexnewxesnew", json.toString(), submitHandler);
            }
        } catch (Exception e) {
            loadFailHandler.sendEmptyMessage(200);
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole file into memory through a 1024-byte buffer; returns null on any
     * IOException, a missing file included.
     */
    public static byte[] readFileBytes(File file) {
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            while (true) {
                int read = fis.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            fis.close();
            output.close();
            return output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the server whether the chosen result needs confirmation before replacement; the reply
     * goes to checkHandler. Type 1 takes the SearchItem id and type 2 takes hwlItem field c; any
     * other type sends an empty tid. The body carries MainView.m_ChildrenID as sendid.
     */
    void checkSubject(int index) {
        if (index >= resultItems.size()) {
            AppUtils.showToast(SearchTikuActivity.this, "对不起，没有搜到这道题");
            return;
        }
        final SearchResult item = resultItems.get(index);

        String tid = "";
        if (item.type == 1) {
            SearchItem subject = item.searchItem;
            tid = subject.getId();
        } else if (item.type == 2) {
            com.tal.ailab.a_2 subject = item.hwlItem;
            tid = subject.c;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("tid", tid);
            json.put("sendid", MainView.m_ChildrenID);
            AppUtils.postJson("/if/chechcontentsubject", json.toString(), checkHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same body as submitReplacement but posts to the recommendation endpoints, and its
     * reply goes to recommendHandler, which keeps the activity open until the user taps the
     * dialog.
     */
    void recommendSubject(int index) {
        if (index >= resultItems.size()) {
            AppUtils.showToast(SearchTikuActivity.this, "对不起，没有搜到这道题");
            return;
        }
        loadingDialog.show("载入中");
        final SearchResult item = resultItems.get(index);

        String knowledge = "";
        String url = "";
        String jsonData = "";
        String simType = "";

        if (item.type == 1) {

            SearchItem subject = item.searchItem;
            knowledge = subject.getKnowledge();
            url = subject.getId();
            jsonData = subject.getJson().toString();
            simType = "YD";
        } else {
            com.tal.ailab.a_2 subject = item.hwlItem;
            url = subject.c;
            jsonData = subject.f.toString();
            simType = "HWL";
        }

        try {
            JSONObject json = new JSONObject();
            json.put("sendid", sendId);
            json.put("sim", url);
            json.put("oldknowledge", oldKnowledge);
            json.put("chid", MainView.m_ChildrenID);
            json.put("clid", clId);
            json.put("userid", MainView.m_SelfID);
            json.put("aid", questionId);
            json.put("tag", "");
            json.put("source", "");
            json.put("knowledge", "");
            json.put("newknowledge", knowledge);
            json.put("simtype", simType);
            json.put("jsondata", jsonData);
            json.put("ncate", "");
            json.put("nsubject", "");
            if (isJg) {
                AppUtils.postJson("/if/recommentsubjectexnewjgxesnew", json.toString(), recommendHandler);
            }
            else {
                AppUtils.postJson("/if/recommentsubjectexnewxesnew", json.toString(), recommendHandler);
            }
        } catch (Exception e) {
            loadFailHandler.sendEmptyMessage(200);
            e.printStackTrace();
        }

    }

    /**
     * Builds pages in resultItems order, so a page index is also the list index that the submit,
     * check and recommend methods use. Type 2 renders as in showHwlResults and type 1 as in
     * showYdResults; an item of any other type gets no page.
     */
    public void showMixedResults(List<SearchResult> items) {
        fragments.clear();
        for (int i = 0; i < items.size(); i++) {
            SearchResult item = items.get(i);
            if (item.type == 2) {
                com.tal.ailab.a_2 subject = item.hwlItem;
                String method = subject.d;
                String analysis = subject.a;
                String answer = subject.b;
                if (analysis.equals("") || analysis.equals(" ")) {
                    analysis = "&nbsp;&nbsp;";
                }
                if (answer.equals("") || answer.equals(" ")) {
                    answer = "&nbsp;&nbsp;";
                }
                method = method.replaceAll("<del>", "");
                method = method.replaceAll("</del>", "");
                String scripts = "";
                for (int j = 0; j < subject.h.size(); j++) {
                    scripts += "<script defer src=\"" + subject.h.get(j) + "\" ></script>";
                }
                String styles = "";
                for (int j = 0; j < subject.g.size(); j++) {
                    styles += "<link rel=\"stylesheet\" href=\"" + subject.g.get(j) + "\" >";
                }
                SearchContentFragmentHWL fragment = SearchContentFragmentHWL.a(method, scripts, styles, answer, analysis, "&nbsp;&nbsp;");
                fragments.add(fragment);
            } else if (item.type == 1) {
                SearchItem subject = item.searchItem;
                String method = subject.getContent();
                String knowledge = subject.getKnowledge();
                String analysis = subject.getAnalysis();
                String answer = subject.getAnswer();
                if (knowledge.equals("") || knowledge.equals(" ")) {
                    knowledge = "&nbsp;&nbsp;";
                }
                if (analysis.equals("") || analysis.equals(" ")) {
                    analysis = "&nbsp;&nbsp;";
                }
                if (answer.equals("") || answer.equals(" ")) {
                    answer = "&nbsp;&nbsp;";
                }
                method = method.replaceAll("<del>", "");
                method = method.replaceAll("</del>", "");
                SearchContentFragment fragment = SearchContentFragment.newInstance(method, knowledge, "", answer, analysis, "&nbsp;&nbsp;");
                fragments.add(fragment);
            }
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio changes unless the targets keep it; 400x300
     * to 800x600 uses 2.0 on both axes. Filtering is on.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        float scaleWidth = ((float) newWidth) / bitmap.getWidth();
        float scaleHeight = ((float) newHeight) / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Bitmap.createBitmap with a matrix returns a new bitmap; the source is left as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Stacks bitmap2 under bitmap1 on an ARGB_8888 canvas as wide as bitmap1.
     */
    public static Bitmap joinBitmapsVertically(Bitmap bitmap1, Bitmap bitmap2) {
        // 保证两个图像的宽度一致
        int maxWidth = bitmap1.getWidth();
        Bitmap croppedBitmap2 = null;
        if (bitmap2.getWidth() != maxWidth) {
            // If widths differ, bitmap2 is scaled to bitmap1's width keeping its ratio: with
            // bitmap1 800 wide and bitmap2 400x300, 800*300/400 = 600, so the result is 800 wide
            // and bitmap1's height plus 600 tall. Multiplying before the integer division rounds
            // down only once.
            int newHeight2 = maxWidth * bitmap2.getHeight() / bitmap2.getWidth();
            Bitmap result = Bitmap.createBitmap(maxWidth, bitmap1.getHeight() + newHeight2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            croppedBitmap2 = scaleBitmap(bitmap2, maxWidth, newHeight2);
            canvas.drawBitmap(bitmap1, 0f, 0f, null);
            canvas.drawBitmap(croppedBitmap2, 0f, bitmap1.getHeight(), null);
            return result;
        }
        // 创建一个新的Bitmap，其宽度与原图像的宽度相同，高度为两个图像的高度之和
        Bitmap result = Bitmap.createBitmap(maxWidth, bitmap1.getHeight() + bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // 将bitmap1绘制到画布的上半部分
        canvas.drawBitmap(bitmap1, 0f, 0f, null);

        // 将bitmap2绘制到画布的下半部分
        canvas.drawBitmap(bitmap2, 0f, bitmap1.getHeight(), null);

        return result;
    }

    /**
     * Same scaling as scaleBitmap; non-uniform targets distort, so 1000x500 to 500x500 uses 0.5
     * across and 1.0 down.
     */
    public Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // 创建Matrix对象，用于缩放
        Matrix matrix = new Matrix();
        // 计算宽度和高度的缩放比例
        float scaleWidth = ((float) newWidth) / originalWidth;
        float scaleHeight = ((float) newHeight) / originalHeight;
        // 设置缩放比例
        matrix.postScale(scaleWidth, scaleHeight);

        // 创建新的Bitmap对象，应用缩放
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);
    }

    /**
     * Builds pages from QuestionItem lists, adding choice lines, joined knowledge point names and
     * a text tag from the type code before the same placeholder and del-tag handling as the other
     * builders.
     */
    public void showTypedResults(List<QuestionItem> items) {
        fragments.clear();
        for (int i = 0; i < items.size(); i++) {
            QuestionItem subject = items.get(i);
            String method = subject.content;
            String choices = "";
            if (subject.type != null && !subject.type.equals("") && subject.type.equals("2")) {
                // Options become lines appended to the method: "x" and "y" give
                // <br>A:x&nbsp;&nbsp;<br>B:y&nbsp;&nbsp;.
                for (int j = 0; j < subject.options.size(); j++) {
                    if (j < letters.length) {
                        choices += "<br>";
                        choices += letters[j] + ":" + subject.options.get(j).text;
                        choices += "&nbsp;&nbsp;";
                    }
                }
            }
            method += choices;
            String knowledge = "";
            // A null list leaves knowledge empty, which becomes the placeholder below; one point
            // named x gives "x " and is kept.
            if (subject.knowledgePoints != null)
                for (int j = 0; j < subject.knowledgePoints.size(); j++) {
                    knowledge += subject.knowledgePoints.get(j).name + " ";
                }
            if (knowledge.equals("") || knowledge.equals(" ")) {
                knowledge = "&nbsp;&nbsp;";
            }
            String tag = "";
            // Codes 1 to 4 map to tag text; any other value leaves the tag empty.
            if (!subject.type.equals("")) {
                if (subject.type.equals("1")) {
                    tag = "填空";
                } else if (subject.type.equals("2")) {
                    tag = "选择";
                } else if (subject.type.equals("3")) {
                    tag = "解答";
                } else if (subject.type.equals("4")) {
                    tag = "语音测评";
                }
            }
            String analysis = subject.analysis;
            String answer = subject.answer;
            if (analysis.equals("") || analysis.equals(" ")) {
                analysis = "&nbsp;&nbsp;";
            }
            if (answer.equals("") || answer.equals(" ")) {
                answer = "&nbsp;&nbsp;";
            }
            method = method.replaceAll("<del>", "");
            method = method.replaceAll("</del>", "");
            SearchContentFragment fragment = SearchContentFragment.newInstance(method, knowledge, tag, answer, analysis, "&nbsp;&nbsp;");
            fragments.add(fragment);
        }
    }


    /**
     * Decodes UTF-8 line by line and adds a newline after every line, so the result always ends
     * with one and CRLF endings become LF. It leaves the stream open; readAssetText closes it.
     */
    private String readStream(InputStream is) throws IOException {
        InputStreamReader isr;
        String line = "";
        isr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        StringBuffer result2 = new StringBuffer("");
        while (true) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            result2.append(line);
            result2.append("\n");
        }
        return result2.toString();
    }

    /**
     * Returns the asset text, or an empty string if opening or reading fails; the stream is closed
     * in finally either way.
     */
    private String readAssetText(String name) {
        String result = "";
        InputStream is = null;
        try {
            is = getAssets().open(name);
            result += readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Statics shared by all instances and overwritten by each onCreate.
     */
    public static String topicHtml;
    public static String topicExHtml;
    public static String answerHtml;

    /**
     * Synchronized because the HTTP image search calls it from a callback thread while the SDK
     * search calls it on the main thread. A call with both lists null adds nothing but still
     * counts as one report. If items is non-null, items2 is ignored. When results already exist,
     * only the first new item goes to the front: [A1, A2] plus [B1, B2, B3] gives [B1, A1, A2, B2,
     * B3].
     */
    synchronized void appendResults(ArrayList<SearchItem> items, ArrayList<com.tal.ailab.a_2> items2) {
        if (items != null) {
            if (resultItems.size() > 0) {
                List<SearchResult> tr = SearchResult.fromSearchItems(items);
                if (tr.size() > 0) {
                    resultItems.add(0, tr.get(0));
                }
                if (tr.size() > 1) {
                    resultItems.addAll(tr.subList(1, tr.size()));
                }
            } else {
                resultItems.addAll(SearchResult.fromSearchItems(items));
            }
        } else if (items2 != null) {
            if (resultItems.size() > 0) {
                List<SearchResult> tr = SearchResult.fromHwlItems(items2);
                if (tr.size() > 0) {
                    resultItems.add(0, tr.get(0));
                }
                if (tr.size() > 1) {
                    resultItems.addAll(tr.subList(1, tr.size()));
                }
            } else {
                resultItems.addAll(SearchResult.fromHwlItems(items2));
            }
        }

        // results are shown once every pending search has reported back
        pendingCount--;
        if (pendingCount == 0) {
            resultHandler.sendEmptyMessage(200);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Passes key through AppUtils.decrypt with the first 16 characters of the user id after
     * removing dashes, re-encodes the local image as base64 JPEG, then hands the key, data,
     * endpoint, body, POST, time and nonce to com.tal.ailab.d.b_2.a with an okhttp callback. It
     * reports once to appendResults on a response, or through errorHandler on a network failure.
     * substring throws if fewer than 16 characters remain after removing dashes.
     */
    private void requestAiSearch(String time, String nonce, String data, String key) throws Exception {
        key = AppUtils.decrypt(key, MainView.m_SelfID.replaceAll("-", "").substring(0, 16));
        Map<String, Object> headers = new HashMap<>();
        Bitmap bmp = ImageTool.loadBitmap(AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/" + filePath);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95 , output);
        String base64 = BinaryUtil.toBase64String(output.toByteArray());
        int size = base64.length();
        // The limit is 1024*1024*1.8 = 1,887,436.8 base64 characters, about 1.4 million JPEG
        // bytes; quality steps down from 95 by 10 each pass until it fits.
        if (size > 1024 * 1024 * 1.8) {
            int temp = 95;
            while (size > 1024 * 1024 * 1.8) {
                temp = temp - 10;
                output = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, temp, output);
                base64 = BinaryUtil.toBase64String(output.toByteArray());
                size = base64.length();
            }

        }
        // Recycled only after the last compress, because each retry re-encodes from it.
        bmp.recycle();
        Map<String, Object> body = new HashMap<>();
        body.put("image", base64);
        body.put("similarNum", 10);
        com.tal.ailab.d.b_2.a(key, data, null, "http://openai.100tal.com/aiimage/search-questions?", headers, body, com.tal.ailab.c.a_2.POST, "application/json", time, nonce, new okhttp3.Callback() {

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // Reads the whole body before closing the response; this runs on the HTTP client's
                // callback thread, so appendResults is called off the main thread.
                String json = response.body().string();
                response.close();
                com.tal.ailab.b_2 result = com.tal.ailab.b_2.a(json);
                // Only field b equal to 20000 passes the parsed field a on as results; any other
                // value counts as an empty report.
                if (result.b.equals("20000")) {
                    appendResults(null, result.a);
                } else {
                    appendResults(null, null);
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Reported with a message, so errorHandler toasts it and, in MODE_AI, also counts
                // down pendingCount.
                Message msg = new Message();
                msg.what = 200;
                msg.obj = "未知错误";
                errorHandler.sendMessage(msg);
                e.printStackTrace();
            }
        });
    }

    /**
     * Runnable that downloads two JPEGs named from imageName, saves them as tmp.jpg and tmp2.jpg
     * under .dalmevel/images and reports to downloadHandler; it creates the directory when
     * missing.
     */
    public class ImageDownloader implements Runnable {
        String imageName = "";

        ImageDownloader(String name) {
            imageName = name;
        }

        @Override
        public void run() {
            try {
                URL url = new URL("http://www.app.example/tiku/" + imageName + ".jpg");
                URLConnection conn = url.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                // A content length of 1 or less, including -1 when the server sends none, skips
                // saving and sends a message with only arg1 set, so its what stays 0 and
                // downloadHandler takes the rollback path.
                if (conn.getContentLength() > 1 && is != null) {
                    String path = AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/";
                    File dir = new File(path);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    // Replaces any earlier tmp.jpg; each chunk is flushed as it is written.
                    File file = new File(path + "tmp.jpg");
                    FileOutputStream fos = new FileOutputStream(file);
                    byte buf[] = new byte[10240];
                    do {
                        // 循环读取
                        int numread = is.read(buf);
                        if (numread == -1) {
                            break;
                        }
                        fos.write(buf, 0, numread);    // 写入文件

                        fos.flush();
                    }
                    while (true);

                    fos.close();
                    is.close();
                } else {
                    Message msg = new Message();
                    msg.arg1 = 307;
                    downloadHandler.sendMessage(msg);
                }

                // The second file is fetched even when the first was skipped.
                url = new URL("http://www.app.example/tiku/answer_" + imageName + ".jpg");
                conn = url.openConnection();
                conn.connect();
                is = conn.getInputStream();
                if (conn.getContentLength() > 1 && is != null) {
                    String path = AppUtils.getRootPath(getApplicationContext()) + "/.dalmevel/images/";
                    File dir = new File(path);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    File file = new File(path + "tmp2.jpg");
                    FileOutputStream fos = new FileOutputStream(file);

                    byte buf[] = new byte[10240];
                    do {
                        // 循环读取
                        int numread = is.read(buf);
                        if (numread == -1) {
                            break;
                        }
                        fos.write(buf, 0, numread);    // 写入文件
                        fos.flush();
                    }
                    while (true);

                    fos.close();
                    is.close();
                } else {

                    Message msg = new Message();
                    msg.arg1 = 307;
                    downloadHandler.sendMessage(msg);
                }

                // Sent once both downloads have been tried; downloadHandler treats 303 as success
                // and finishes with RESULT_OK.
                Message msg = new Message();
                msg.what = 303;
                downloadHandler.sendMessage(msg);


            } catch (MalformedURLException e) {
                // A malformed URL sends 304 and an I/O or other error sends 305; downloadHandler
                // rolls back on both.
                AppUtils.logException(e);
                Message msg = new Message();
                msg.what = 304;
                downloadHandler.sendMessage(msg);
            } catch (IOException e) {
                AppUtils.logException(e);
                Message msg = new Message();
                msg.what = 305;
                downloadHandler.sendMessage(msg);
            } catch (Exception e) {
                AppUtils.logException(e);
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 305;
                downloadHandler.sendMessage(msg);
            }
        }

    }


}
