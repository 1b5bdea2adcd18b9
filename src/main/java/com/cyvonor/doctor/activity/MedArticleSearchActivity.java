/*
 * Searches medical articles and diagnosis manuals by keyword and opens the chosen item. Each edit
 * of the search field saves the text as a per-account history tip and, when non-blank, starts a
 * background thread. That thread makes a synchronous POST and hands the JSON reply to MyHandler on
 * the main thread. The handler drops replies whose keyword no longer matches searchKeyword, then
 * parses them into detailList, which MedSearchAdapter shows in a pull-to-refresh list. Fields such
 * as myPageNumber, searchKeyword and the browse* values are written on the main thread and read
 * later by worker threads when they run. Tapping a result opens a screen chosen by its type and
 * records the view on the server.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.MedSearchAdapter;
import com.cyvonor.model.MedGuide;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索资讯
 */
public class MedArticleSearchActivity extends BaseActivity {
    @ViewInject(id = R.id.title_tv)
    private TitleTextView pageTitleTV;
    @ViewInject(id = R.id.iv_close)
    private ImageView closeIV;
    @ViewInject(id = R.id.rl_close, click = "click")
    private RelativeLayout closeRL;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(id = R.id.lv_reward)
    private ListView searchTipsLV;
    @ViewInject(id = R.id.lv_newslist)
    private PullToRefreshListView listView;
    @ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;
    private TextWatcher watcher0;
    private boolean isLoading;
    private Context context;
    private MedArticleSearchActivity.MyHandler handler;
    /**
     * Page count from the last successful reply. It starts at 0, so a pull-up before any reply
     * only closes the refresh indicator.
     */
    private int totalPages = 0;
    private String journalId;
    private MedSearchAdapter mAdapter;
    /**
     * Page requested from the server, starting at 1. A reply for page 1 replaces detailList, and
     * any later page appends to it.
     */
    private int myPageNumber = 1;
    private String pageTitle;
    /**
     * Trimmed text of the search field. Replies are applied only if the keyword they were
     * requested with still equals this value.
     */
    private String searchKeyword = "";
    /**
     * Taken from the launching intent and forced to non-null in onCreate. "manual" selects the
     * manual search endpoint; any other value, including "", selects the article endpoint.
     */
    private String articleType = "";
    private int refreshMode = 1; // 1=pull down 2=pull up
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private Intent intent;
    private DialogSelect existDialog;
    private String catalogId;
    private String diseaseName;
    /**
     * Backing list shared by reference with mAdapter. It is changed only on the main thread, so
     * notifyDataSetChanged must follow each change.
     */
    List<MedGuide> detailList = new ArrayList<MedGuide>();
    private RewardAdapter rewardAdapter;
    private String searchTipsStr = "";
    /**
     * History tips shown while the field is blank, shared by reference with rewardAdapter and
     * refilled from SharedPreferences by initSearchTipsView.
     */
    List<String> searchTipsList = new ArrayList<String>();
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    /**
     * Set by the item-click handler just before checkBusiObjectThread starts, which reads
     * busiValue when it runs.
     */
    private String busiType;
    private String busiValue;
    /**
     * The three browser* fields are written right before a saveBrowseRecordsThread starts. The
     * thread reads them when it runs, so a quick second tap can overwrite them first.
     */
    private String browserType;
    private String browserId;
    private String browserTitle;

    /**
     * Order matters. The handler must exist before anything posts to it, and sharedata and
     * doctorAccountNo must be set before initCatalogView reads the saved tips. initCatalogView
     * runs before initSearchView because the text watcher uses both adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_article_search);
        handler = new MedArticleSearchActivity.MyHandler(this);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        doctorAccountNo = sharedata.getString("loginname", "");
        articleType = intent.getStringExtra("articleType");
        // A missing extra becomes "", so the equals calls here and in loadJournals cannot throw.
        if (articleType==null){articleType="";}
        if (articleType.equals("literature")){
            mSearchET.setHint("请输入文献关键字");
        }else if(articleType.equals("manual")){
            mSearchET.setHint("请输入搜索关键字");
        }
        initCatalogView();
        initSearchView();
        mSearchET.requestFocus();
        openKeyboard(handler,500);
    }

    /**
     * After ms milliseconds, toggles the soft keyboard. Because it toggles, a keyboard that is
     * already showing would be hidden rather than shown.
     */
    @Override
    protected void openKeyboard(Handler mHandler, int ms) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, ms);
    }

    /**
     * Picks the endpoint by articleType. Both threads read myPageNumber and searchKeyword when
     * they run, so callers set those fields first.
     */
    private void loadJournals() {
        if (articleType.equals("manual")){
            new searchManualThread().start();
        }else {
            new getMedGuidesByJournalThread().start();
        }
    }

    /**
     * Wires the results list (item clicks and paging) and the history-tip list. It starts with the
     * tips showing and the results hidden.
     */
    private void initCatalogView() {
        detailList.clear();
        mAdapter = new MedSearchAdapter(
                context, doctorAccountNo, detailList );
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                try {
                    // The click position is shifted down by one before indexing detailList. An
                    // index out of range, or a null type, throws and is caught by the catch below.
                    MedGuide guide = detailList.get(position - 1);
                    String medType = guide.getMedType();
                    Intent intent = new Intent();
                    if(medType.equals("health_news"))
                    {
                        ;
                    }else if(medType.equals("manual"))
                    {
                        ;
                    }
                    String pageUrl = guide.getPageUrl();
                    String objectId = guide.getGuideId();
                    // A manual with a blank id cannot be opened directly. Its pageUrl is sent to
                    // the server for lookup, and handler case 10 opens it via
                    // afterCheckBusiObject. A manual with an id goes straight to gotoViewManual,
                    // which also records the view itself.
                    if (medType.equals("manual")) {//bussness type
                        if (UtilString.isBlank(objectId)){
                            busiType = articleType;
                            busiValue = pageUrl;
                            new checkBusiObjectThread().start();
                        }else {
                            gotoViewManual(objectId,pageUrl,guide.getTitle());
                        }
                        browserType = "diseaseManual";
                    } else if(medType.equals("health_news"))
                    {
                        intent.setClass(context, WebViewActivity.class);
                        intent.putExtra("articleType", "");
                        intent.putExtra("articleId", "" + objectId);
                        intent.putExtra("pageUrl", pageUrl);
                        intent.putExtra("title", "资讯");
                        intent.putExtra("needShare", true);
                        browserType = "healthNews";
                    }else if(medType.equals("guide"))
                    {
                        intent.setClass(context, MedGuideDetailActivity.class);
                        intent.putExtra("guideId", objectId);
                        browserType = "MedGuide";
                    }else if(medType.equals("literature"))
                    {
                        intent.putExtra("articleType", "medicalLiterature");
                        intent.putExtra("articleId", "" + objectId);
                        intent.putExtra("pageUrl", pageUrl);
                        intent.putExtra("title", "文献");
                        intent.setClass(context, ArticleDetailActivity.class);
                        intent.putExtra("needShare", false);
                        browserType = "MedLiterature";
                    }else if(medType.equals("caseShare"))
                    {
                        intent.putExtra("caseId", "" + objectId);
                        intent.setClass(context, CaseShareDetailActivity.class);
                        browserType = "caseShare";
                    }
                    // Every branch reaches this same startActivity call with whatever class and
                    // extras were set above. If it throws, the catch skips the browse record
                    // below.
                    startActivity(intent);
                    browserId = objectId;
                    browserTitle = guide.getTitle();
                    new saveBrowseRecordsThread().start();
                    Log.e("med search",browserId+"===");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
// pull to refresh
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase refreshView) {
                        // Pull-down always restarts from page 1; the parser clears the old results
                        // when that reply arrives.
                        myPageNumber = 1;
                        isLoading = true;
                        refreshMode = 1;
                        loadJournals();

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase refreshView) {
                        Log.e("上拉加载","上拉加载");
                        // Pull-up asks for the next page only while it stays within totalPages.
                        // For example, with totalPages 3 and page 3 loaded, the number becomes 4
                        // and no request is sent. Instead, message 4 closes the indicator after
                        // one second. The number stays at 4.
                        myPageNumber = myPageNumber + 1;
                        refreshMode = 2;
                        if(myPageNumber<=totalPages)
                        {
                            isLoading = true;
                            loadJournals();
                        }else{
                            Log.e("总大小",""+detailList.size());
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            }, 1000);
                        }
                    }
                });

        // Loads saved tips into searchTipsList before the adapter that displays them is created.
        initSearchTipsView();

        rewardAdapter = new RewardAdapter(this, searchTipsList);
        searchTipsLV.setAdapter(rewardAdapter);

        searchTipsLV
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        // Putting the tip into the field fires the text watcher. The watcher runs
                        // the search and moves this tip to the front of the history.
                        searchKeyword = searchTipsList.get(position);
                        myPageNumber = 1;
                        mSearchET.setText(searchKeyword != null ? searchKeyword
                                : "");
                        mSearchET.clearFocus();
                    }
                });
        rewardAdapter.notifyDataSetChanged();
        searchTipsLV.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Cancel closes the screen. The clear button empties the field and the results.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel_search:
                finish();
                hideSoftKeyboard();
                break;
            case R.id.rl_close:
                // Setting empty text fires afterTextChanged with a blank value. That swaps back to
                // the tip list and starts no request.
                mSearchET.setText("");
                searchKeyword = "";
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                break;
        }

    }

    /**
     * 关闭加载条
     */
    private void closeLoading() {
        // Ends the pull-to-refresh animation. It is reached through handler messages 3 and 4.
        listView.onRefreshComplete();
    }


    /**
     * Dismisses any dialogs still showing before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (existDialog != null)
            existDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Requests one page of article results for the current keyword and articleType. A non-empty
     * body is posted as message 1; an empty body or any exception leads to message 3 with a fixed
     * error text.
     */
    private class getMedGuidesByJournalThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("fromAccountNo", doctorAccountNo);
                pairs.put("fromAccountType", "doctor");
                pairs.put("pageNumber", "" + myPageNumber);
                pairs.put("keywords", searchKeyword != null ? searchKeyword
                        : "");
                pairs.put("articleType", ""+articleType);
                String resultJsonStr = WebRequestUtils.getInstance(
                                getApplicationContext()).synPost(
                                "https://m.doctor-app.example/gateway/searchMedArticle.action", pairs);

                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    // Sends back the keyword actually used, so the handler can drop this reply if
                    // the user has typed something else since.
                    msg.getData().putString("keywords", pairs.get("keywords"));
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取临床指南失败");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * Same flow as the article thread, but for manuals. The keyword goes in the searchKeyword
     * parameter, and success is posted as message 2.
     */
    private class searchManualThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("fromAccountNo", doctorAccountNo);
                pairs.put("fromAccountType", "doctor");
                pairs.put("pageNumber", "" + myPageNumber);
                pairs.put("searchKeyword", searchKeyword != null ? searchKeyword
                        : "");
                String resultJsonStr = WebRequestUtils.getInstance(
                                getApplicationContext()).synPost(
                                "https://m.doctor-app.example/search/searchManual.action", pairs);
                Log.e("med search2", resultJsonStr);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(2);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    msg.getData().putString("keywords", pairs.get("searchKeyword"));
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取诊疗手册失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Runs on the main thread via message 1. It closes the refresh indicator first, whatever the
     * outcome. An errorCode of "ACK" means success; the items are mapped field by field into
     * MedGuide, and every field is required. A non-ACK reply shows the server's errorMsg. A
     * missing field or malformed JSON throws JSONException and shows the generic text, which also
     * applies when errorMsg itself is absent.
     */
    private void parseMedGuides(String resultJsonStr) { // 处理文献列表
        String errorMsg = "";
        try {
            handler.sendEmptyMessage(4);
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if(myPageNumber == 1) {
                    detailList.clear();
                }
                Gson gson = new Gson();
                // Updated on every successful page, so paging limits follow the latest reply.
                totalPages = jsonObject.getInt("totalPages");
                 JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject guideJson = jsonArray.getJSONObject(i);
                        MedGuide itemData = new MedGuide();
                        itemData.setGuideId(guideJson.getString("objectId"));
                        itemData.setTitle(guideJson.getString("title"));
                        itemData.setSummary(guideJson.getString("summary"));
                        itemData.setMedType(guideJson.getString("objectType"));
                        itemData.setMedTypeName(guideJson.getString("objectTypeName"));
                        itemData.setPageUrl(guideJson.getString("pageUrl"));
                        detailList.add(itemData);
                    }
                }
                mAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "获取临床指南失败";
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Same as parseMedGuides, but objectId is optional here. Items without it keep no guide id,
     * which the item-click handler checks with isBlank before deciding to resolve the manual
     * through the server.
     */
    private void parseDiseaseManual(String resultJsonStr) { // 处理诊疗手册
        String errorMsg = "";
        try {
            handler.sendEmptyMessage(4);
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if(myPageNumber == 1) {
                    detailList.clear();
                }
                totalPages = jsonObject.getInt("totalPages");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject guideJson = jsonArray.getJSONObject(i);
                        MedGuide itemData = new MedGuide();
                        if(guideJson.has("objectId")) {
                            itemData.setGuideId(guideJson.getString("objectId"));
                        }
                        itemData.setTitle(guideJson.getString("title"));
                        itemData.setSummary(guideJson.getString("summary"));
                        itemData.setMedType(guideJson.getString("objectType"));
                        itemData.setMedTypeName(guideJson.getString("objectTypeName"));
                        itemData.setPageUrl(guideJson.getString("pageUrl"));
                        detailList.add(itemData);
                    }
                }
                mAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "获取临床指南失败";
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Wires the search field: live search on each edit, hint changes on focus, and the IME search
     * key.
     */
    private void initSearchView() {

        // 输入框文字变化监听
        watcher0 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. The trimmed text goes to the results adapter and becomes
                // searchKeyword. Non-blank text shows the results and saves the text as a tip;
                // blank text shows the tips. Each non-blank edit starts a page-1 request. For
                // example, typing "a" then "b" sends "a" and "ab", and a reply for "a" that
                // arrives after the field reads "ab" is dropped in MyHandler.
                String queryTips = s.toString().trim();
                mAdapter.resetKeywords(queryTips);
                if (!queryTips.equals(searchKeyword))
                    searchKeyword = queryTips;

                if (UtilString.isNotBlank(queryTips)) { // 有文字输入
                    closeRL.setVisibility(View.VISIBLE);
                    searchTipsLV.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    addSearchTips(queryTips.trim());
                } else {
                    closeRL.setVisibility(View.GONE);
                    searchTipsLV.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    rewardAdapter.notifyDataSetChanged();
                }
                if(UtilString.isNotBlank(searchKeyword)){
                    myPageNumber = 1;
                    loadJournals();
                }
            }
        };

        // 根据输入内容搜索
        mSearchET.addTextChangedListener(watcher0);

        mSearchET
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // While focused, the hint is empty; once focus is lost, a fixed hint is
                        // shown. Both use a 14dp span, and this replaces the hint set in onCreate.
                        if (hasFocus) {
                            SpannableString ss = new SpannableString("");
                            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                            ss.setSpan(ass, 0, ss.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mSearchET.setHint(ss);
                        } else {
                            SpannableString ss = new SpannableString("搜索指南制定者");
                            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                            ss.setSpan(ass, 0, ss.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mSearchET.setHint(ss);
                        }
                    }
                });

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // The search already ran while typing, so the search key only hides the keyboard
                // and shows cancel. It returns true to consume that action; other actions return
                // false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 修改回车键功能
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    flag = true;
                }
                return flag;
            }
        });

    };

    /**
     * 隐藏键盘
     */
    private void hideSoftKeyboard() {
        // 隐藏输入法键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so it works whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), 0);
    }

    /**
     * Sets the browse fields before starting the record thread that reads them, then opens the
     * manual in WebViewActivity. A null id is sent as an empty fromId.
     */
    private void gotoViewManual(String diseaseId,String pageUrl,String title) {
        browserType = "diseaseManual";
        browserId = diseaseId;
        browserTitle = title;

        new saveBrowseRecordsThread().start();

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        intent.putExtra("needShare", true);
        intent.putExtra("title", "诊疗手册");
        intent.putExtra("fromPage", "manual");
        intent.putExtra("fromId", diseaseId == null?"":diseaseId);
        startActivity(intent);
    }

    /**
     * Asks the server to resolve busiValue (a manual's pageUrl) into an object. A non-empty reply
     * is posted as message 10, and failures as message 3.
     */
    private class checkBusiObjectThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("fromAccountNo", doctorAccountNo);
                pairs.put("fromAccountType", "doctor");
                pairs.put("busiValue", ""+busiValue);
                pairs.put("busiType", articleType);
                String resultJsonStr = WebRequestUtils.getInstance(
                                getApplicationContext()).synPost(
                                "https://m.doctor-app.example/search/checkBusiObject.action", pairs);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(10);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取临床指南失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Opens the manual only when the reply's busiType is "manual"; any other type does nothing.
     * Missing busiType, objectId or pageUrl throws JSONException and is only logged. A missing
     * title is allowed and stays empty.
     */
    private void afterCheckBusiObject(String resultJsonStr) {
        try{
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String busiType = jsonObject.getString("busiType");
            String busiId = jsonObject.getString("objectId");
            String pageUrl = jsonObject.getString("pageUrl");
            String title = "";
            if (jsonObject.has("title")){title = jsonObject.getString("title");}
            if (busiType != null) {
                if (busiType.equals("manual")){
                    gotoViewManual(busiId, pageUrl, title);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Holds the activity weakly so queued messages from worker threads do not keep a destroyed
     * activity alive; messages that arrive after it is collected are ignored. Codes: 1 article
     * reply, 2 manual reply, 3 error toast plus closing the indicator, 4 closing the indicator
     * only, 10 lookup reply.
     */
    @SuppressLint("HandlerLeak")
    static class MyHandler extends Handler {
        WeakReference<MedArticleSearchActivity> mActivity;

        MyHandler(MedArticleSearchActivity activity) {
            mActivity = new WeakReference<MedArticleSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedArticleSearchActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // A stale reply is skipped without closing the indicator, since the parser is
                    // what sends message 4.
                    if (!msg.getData().getString("keywords", "").equals(theActivity.searchKeyword)) break;
                    theActivity.parseMedGuides(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    if (!msg.getData().getString("keywords", "").equals(theActivity.searchKeyword)) break;
                    theActivity.parseDiseaseManual(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    theActivity.closeLoading();
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
                case 10:
                    theActivity.afterCheckBusiObject(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * Rebuilds the comma-joined history with searchKey first. Commas are removed from the key
     * because they are the separator, and an older copy of the same key is skipped. For example,
     * the history "b,a" with key "a" becomes "a,b". An empty history gives "a,", and split drops
     * the trailing empty part. The loop stops after index 50, which keeps the stored history to
     * about fifty entries plus the new key.
     */
    private void addSearchTips(String searchKey) {
        try {

            if (UtilString.isBlank(searchKey))
                return;
            searchKey = searchKey.replaceAll(",", "");
            searchTipsStr = "";
            for (int i = 0; i < searchTipsList.size(); i++) {

                String tips = searchTipsList.get(i);
                if (searchKey.equals(tips))
                    continue;

                if (searchTipsStr.equals("")) {
                    searchTipsStr = tips;
                }
                else {
                    searchTipsStr = searchTipsStr + "," + tips;
                }

                if (i >= 50)
                    break;
            }
            searchTipsStr = searchKey + "," + searchTipsStr;
            // History is stored per account under a fixed prefix plus doctorAccountNo. commit
            // writes synchronously on the main thread.
            sharedata.edit().putString("med_search_keyword_tips_"
                    + doctorAccountNo, searchTipsStr).commit();

            // Reloads the list from the string just saved, so the display matches what is stored.
            initSearchTipsView();
            rewardAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Clears searchTipsList and refills it by splitting the stored string on commas. A blank or
     * missing value leaves the list empty.
     */
    private void initSearchTipsView() {

        try {
            searchTipsList.clear();
            searchTipsStr = sharedata.getString("med_search_keyword_tips_"
                    + doctorAccountNo, "");
            if (UtilString.isBlank(searchTipsStr))
                return;
            String[] tips = searchTipsStr.split(",");
            if (tips == null || tips.length == 0) {
                return;
            } else {
                for (int i = 0; i < tips.length; i++) {
                    String s = tips[i];
                    searchTipsList.add(s);
                }
            }
        } catch (Exception e){e.printStackTrace();}

    }

    /**
     * Shows the history strings as plain text rows. It reads searchTipsList by reference, so
     * changes made by initSearchTipsView appear after notifyDataSetChanged.
     */
    private class RewardAdapter extends BaseAdapter {
        private List<String> mList;
        private Context context;
        private LayoutInflater inflater;

        RewardAdapter(Context context, List<String> mlist) {
            this.inflater = LayoutInflater.from(context);
            this.mList = mlist;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        @Override
        public int getViewTypeCount() {

            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // Inflates a fresh row for each position and sets its text to the tip.
            final String itemData = mList.get(position);
            View view = inflater.inflate(R.layout.adaptor_med_search_tips, null);

            TextView nameTV = ((TextView) view.findViewById(R.id.tv_name));
            nameTV.setText(itemData);

            return view;

        }
    }



    /**
     * Records a viewed item on the server from the browser* fields. A null id is sent as "", and
     * the reply is only logged.
     */
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("fromAccountType", "doctor");
                pairs.put("fromAccountNo", doctorAccountNo);
                pairs.put("objectType", browserType);
                pairs.put("objectId", browserId!=null?browserId:"");
                pairs.put("title", browserTitle);
                String resultJsonStr = WebRequestUtils.getInstance(
                                getApplicationContext()).synPost(
                                "https://m.doctor-app.example/gateway/saveBrowseRecords.action", pairs);
                Log.e("med search",resultJsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }

}
