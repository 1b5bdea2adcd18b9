/*
 * Shows a doctor's saved favorites in four tabs: disease manuals and medical guides share one
 * pull-to-refresh list, while literature articles and case shares each have their own. Tab clicks
 * and onResume go through changeMenu, which recolors the tab labels, resets paging and starts the
 * loader for the current tab. Guides, manuals and cases are fetched on worker threads with
 * blocking posts, while articles use an asynchronous post whose reply arrives in onSuccess. Every
 * result reaches MyHandler as a numbered message, so parsing, adapter updates, toasts and the
 * empty-state panel all run on the main thread. The page counter, total page count and refresh
 * mode are single fields shared by all tabs, and articles can be removed through a long-press menu
 * that confirms in a dialog before posting a delete request.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.doctor.adapter.MedGuideAdapter;
import com.cyvonor.model.Article;
import com.cyvonor.model.CaseShare;
import com.cyvonor.model.MedGuide;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
 * Implements the request callback so the asynchronous article request can report back through
 * onSuccess.
 */
public class FavoriteActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * The click attribute routes taps on this view and on the four tab views to the click method
     * below.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_page_title)
    private TitleTextView pageTitleTV;

    /**
     * Article list; unlike the other lists it has no ViewInject binding and is looked up in
     * onCreate.
     */
    private PullToRefreshListView rewardsLV;
    @ViewInject(id = R.id.lv_caseshare)
    private PullToRefreshListView caseListLV;
    @ViewInject(id = R.id.lv_guide)
    private PullToRefreshListView guideListLV;
    /**
     * Shared empty-state panel over whichever list is showing; closeLoading and showCaseList
     * reveal it with a tab-specific text, and click hides it again on every tab switch.
     */
    @ViewInject(id = R.id.rl_empty)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private TextView emptyTV;

    @ViewInject(id = R.id.rl_menu1,click = "click")
    private RelativeLayout radio1;
    @ViewInject(id = R.id.rl_menu2,click = "click")
    private RelativeLayout radio2;
    @ViewInject(id = R.id.rl_menu3,click = "click")
    private RelativeLayout radio3;
    @ViewInject(id = R.id.rl_menu4,click = "click")
    private RelativeLayout radio4;

    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(id = R.id.tv_menu_text4)
    private TextView menuText4;
    /**
     * Filled in onCreate in tab order, so element k (from zero) belongs to tab k + 1, which
     * changeMenu relies on; the line and layout lists below follow the same order.
     */
    private List<TextView> menuTextList;

    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.select_iv_4)
    private View selectIV4;
    private List<View> radioLineList;

    /**
     * Selected tab: 1 manuals, 2 guides, 3 articles, 4 case shares; loaders and closeLoading
     * branch on it.
     */
    private int currentPage = 0;

    private List<RelativeLayout> radioList;
    private MyHandler handler;

    private Context context;
    private String doctorAccountNo;
    /**
     * Backs RewardAdapter directly, so each change must be followed by notifyDataSetChanged on the
     * main thread.
     */
    private List<Article> articleList = new ArrayList<Article>();
    private DialogSelect existDialog;
    private SharedPreferences sharedata;
    private RewardAdapter adapter;
    /**
     * Id of the article picked from the context menu; the delete thread sends it, and
     * afterDelFavoriteSuccess removes the matching row and clears it.
     */
    private Long selectedArticleId;
    private String catalogId;
    private String journalId;
    /**
     * Page count from the latest successful response of any tab; pull-up compares myPageNumber
     * with it to decide whether another page exists.
     */
    private int totalPages = 0;
    /**
     * One-based page requested next, shared by all tabs; pull-down and changeMenu reset it to 1
     * and pull-up increments it.
     */
    private int myPageNumber = 1;
    private boolean isLoading;
    /**
     * 1 replaces the list and 2 appends; only showCaseList reads it, while the other parsers clear
     * when the page is 1.
     */
    private int refreshMode = 1;
    private List<CaseShare> caseList = new ArrayList<>();
    private CaseShareAdapter csAdapter;
    private MedGuideAdapter guideAdapter;
    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    /**
     * Holds manuals on tab 1 and guides on tab 2; both parsers clear it on page 1, so a tab switch
     * replaces the contents.
     */
    List<MedGuide> guideList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_article);
        context = this;
        handler = new MyHandler(this);
        // The login name in the private data preferences identifies the doctor in every request
        // and defaults to an empty string when absent.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        getIntent();
        adapter = new RewardAdapter(articleList);
        // The pull-to-refresh wrapper takes the adapter, but the context menu is registered on its
        // inner ListView, which is the view that raises the long-press.
        rewardsLV = findViewById(R.id.lv_my_education);
        rewardsLV.setAdapter(adapter);
        registerForContextMenu(rewardsLV.getRefreshableView());
        // Any failure while building the intent, such as an out-of-range position, is caught and
        // logged, so the tap does nothing.
        rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Intent detailIntent = new Intent();
                    // The pull-to-refresh list places a header row at position 0, so row i maps to
                    // element i - 1; every list click and the context menu use the same offset.
                    Article article = articleList.get(i - 1);
                    Long articleId = article.getArticleId();
                    String pageUrl = article.getPageUrl();
                    // Articles without a page URL fall back to a CMS address built from the
                    // article id.
                    if (TextUtils.isEmpty(pageUrl)) {
                        pageUrl = "https://m.app.example/cms/" + article.getArticleId();
                    }

                    detailIntent.putExtra("articleType", "medicalLiterature");
                    detailIntent.putExtra("articleId", "" + articleId);
                    detailIntent.putExtra("pageUrl", pageUrl);
                    detailIntent.putExtra("title", "文献");
                    detailIntent.setClass(context, ArticleDetailActivity.class);
                    detailIntent.putExtra("needShare",false);
                    startActivity(detailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        // BOTH enables pull-down to reload page 1 and pull-up to fetch the next page.
        rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
        rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 with mode 1 makes the parser clear before adding; the list is also
                // cleared here so stale rows vanish while the request runs.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                articleList.clear();
                adapter.notifyDataSetChanged();
                loadDoctorFavorites();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                myPageNumber++;
                refreshMode = 2;

                // Example: with totalPages 3 and page 3 shown, the counter becomes 4 and no
                // request is made; message 4 posted one second later ends the pull-up indicator
                // through closeLoading.
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadDoctorFavorites();
                } else {
                    rewardsLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        // A new list is assigned before the adapter is built, so the adapter and showCaseList
        // share this same list object.
        caseList = new ArrayList<>();
        csAdapter = new CaseShareAdapter(this, caseList, false,handler,false);
        caseListLV.setAdapter(csAdapter);
        caseListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Case details open for a result with request code 30, so onActivityResult can
                // reload the case list when the detail screen returns RESULT_OK.
                CaseShare cs = caseList.get(i - 1);
                Intent detailIntent = new Intent();
                detailIntent.putExtra("caseId", "" + cs.getCaseId());
                detailIntent.setClass(context, CaseShareDetailActivity.class);
                startActivityForResult(detailIntent, 30);
            }
        });

        caseListLV.setMode(PullToRefreshBase.Mode.BOTH);
        caseListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The case list is not cleared here; showCaseList clears it when the reply arrives
                // because refreshMode is 1.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                searchCaseShare();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                myPageNumber++;
                refreshMode = 2;

                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    searchCaseShare();
                } else {
                    caseListLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        guideList.clear();
        guideAdapter = new MedGuideAdapter(context,doctorAccountNo,guideList);
        guideListLV.setAdapter(guideAdapter);
        guideListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Intent detailIntent = new Intent();
                    MedGuide selMg = guideList.get(i-1);
                    // Entries built by parseDiseaseManual carry the type manual and open their
                    // page URL in a web view; guide entries open the guide detail screen by id.
                    if(selMg.getMedType() != null && selMg.getMedType().equals("manual")){
                        Intent intent2 = new Intent(context, WebViewActivity.class);
                        intent2.putExtra("pageUrl", selMg.getPageUrl());

                        intent2.putExtra("needShare", true);
                        intent2.putExtra("title", "诊疗手册");
                        intent2.putExtra("fromPage", "manual");
                        intent2.putExtra("fromId", selMg.getGuideId());

                        startActivity(intent2);
                    }else{

                        String guideId = selMg.getGuideId();
                        detailIntent.setClass(context, MedGuideDetailActivity.class);
                        detailIntent.putExtra("guideId",guideId);
                        startActivity(detailIntent);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        guideListLV.setMode(PullToRefreshBase.Mode.BOTH);
        guideListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads page 1 of whichever of the manual or guide tabs is active; the parser
                // clears guideList because the page is 1.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadMedGuides();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                myPageNumber++;
                refreshMode = 2;

                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadMedGuides();
                } else {
                    Log.e("总大小", "" + guideList.size());
                    guideListLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null)
                                handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        // The three lists are built in tab order so changeMenu can match each element's one-based
        // position against currentPage.
        radioList = new ArrayList<>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioList.add(radio4);

        menuTextList = new ArrayList<>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);
        menuTextList.add(menuText4);

        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        radioLineList.add(selectIV4);

        // Initial state shows the shared guide list, which tab 1 fills with manuals.
        rewardsLV.setVisibility(View.GONE);
        caseListLV.setVisibility(View.GONE);
        guideListLV.setVisibility(View.VISIBLE);

        // Tab 1 is selected and its manuals are loaded here; onResume then runs changeMenu, which
        // highlights tab 1 and starts a manual load as well.
        currentPage = 1;
        new getDiseaseManualThread().start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the case detail screen, opened with code 30, triggers a
        // case reload, reusing the current page number and refresh mode.
        if (resultCode== Activity.RESULT_OK && requestCode == 30 ){
            searchCaseShare();
        }
    }

    @Override
    public void onResume() {
        // changeMenu both styles the tabs and reloads the current tab, so the visible list is
        // refreshed each time the activity comes back to the foreground.
        changeMenu();
        super.onResume();
    }

    /**
     * Requests one page of favorite articles asynchronously; the reply comes back through
     * onSuccess as message 5 and is parsed by afterLoadDataSuccess.
     */
    private void loadDoctorFavorites() {

        Map<String, String> paramsMap = new HashMap<String, String>();

        // Like the other favorite requests, it sends the doctor's account number, the account type
        // doctor and the page number, all as strings.
        paramsMap.put("fromAccountNo", doctorAccountNo);
        paramsMap.put("fromAccountType", "doctor");
        paramsMap.put("pageNumber", ""+myPageNumber);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.app.example/gateway/getFavoriteArticles.action", paramsMap, FavoriteActivity.this);
    }

    /**
     * Handles taps on the back button and the four tabs; each tab branch sets currentPage, shows
     * the matching list, hides the empty panel and lets changeMenu reload.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_menu1:
                currentPage = 1;
                // Tabs 1 and 2 share guideListLV; its content changes because the loader of the
                // chosen tab refills guideList from page 1.
                rewardsLV.setVisibility(View.GONE);
                caseListLV.setVisibility(View.GONE);
                guideListLV.setVisibility(View.VISIBLE);
                emptyRL.setVisibility(View.GONE);
                myPageNumber = 1;
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 2;
                myPageNumber = 1;
                rewardsLV.setVisibility(View.GONE);
                caseListLV.setVisibility(View.GONE);
                guideListLV.setVisibility(View.VISIBLE);
                emptyRL.setVisibility(View.GONE);
                changeMenu();
                break;
            case R.id.rl_menu3:
                currentPage = 3;
                rewardsLV.setVisibility(View.VISIBLE);
                caseListLV.setVisibility(View.GONE);
                guideListLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.GONE);
                changeMenu();
                break;
            case R.id.rl_menu4:
                currentPage = 4;
                rewardsLV.setVisibility(View.GONE);
                caseListLV.setVisibility(View.VISIBLE);
                guideListLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.GONE);
                changeMenu();
                break;
        }
    }

    /**
     * Highlights the tab whose one-based position equals currentPage and starts a fresh load for
     * it. Example: with currentPage 3, the third label turns green and its underline takes the
     * same color, the others turn gray with transparent underlines, then the articles are cleared
     * and page 1 is requested.
     */
    private void changeMenu() {
        int colorOn = getResources().getColor(R.color.green_default);
        int colorOff = getResources().getColor(R.color.gray2);
        int tempIndex = 0;
        for (TextView tv : menuTextList) {
            int index = ++tempIndex;
            if (index == currentPage)
                tv.setTextColor(colorOn);
            else
                tv.setTextColor(colorOff);
        }

        tempIndex = 0;

        for (View v : radioLineList) {
            int index = ++tempIndex;
            if (index == currentPage)
                v.setBackgroundColor(colorOn);
            else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Paging is reset here for every tab, so the tab branches of click need not reset it
        // themselves.
        myPageNumber = 1;
        refreshMode = 1;
        isLoading = true;

        if (currentPage == 1) {
            loadMedGuides();
        }else if (currentPage == 2) {
            loadMedGuides();
        } else if (currentPage == 3) {
            // Article and case lists are cleared at once so the tab's old rows do not linger;
            // guide content stays until the reply replaces it.
            articleList.clear();
            adapter.notifyDataSetChanged();
            loadDoctorFavorites();
        } else if (currentPage == 4) {
            caseList.clear();
            csAdapter.notifyDataSetChanged();
            searchCaseShare();
        }
    }


    /**
     * Each call starts a new GetCaseShareThread, which reports through message 10.
     */
    private void searchCaseShare() {
        new GetCaseShareThread().start();
    }

    /**
     * Tab 1 loads disease manuals, answered as message 12, and any other tab loads favorite
     * guides, answered as message 11; both replies fill guideList.
     */
    private void loadMedGuides(){
        if(currentPage == 1){
            new getDiseaseManualThread().start();
        }else{
            new getMedGuidesByJournalThread().start();
        }
    }

    /**
     * Progress callbacks are ignored.
     */
    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * Only the favorite-articles reply is handled; the raw JSON goes to the handler, which was
     * created on the main thread in onCreate, so parsing and adapter updates run there.
     */
    @Override
    public void onSuccess(String url, String resultJson) {
        if (TextUtils.equals(url, "https://m.app.example/gateway/getFavoriteArticles.action")) {
            Message msg = handler.obtainMessage(5);
            msg.getData().putString("resultJsonStr", resultJson);
            handler.sendMessage(msg);
        }
    }

    /**
     * Parses a page of favorite guides: on errorCode ACK it stores totalPages and appends each
     * entry of the favorites array as a MedGuide via Gson, clearing first on page 1; otherwise the
     * server's errorMsg, or a fixed text for malformed JSON, is toasted through message 3.
     */
    private void parseMedGuides(String result){
        String errorCode,errorMsg;
        try{

            // This runs inside handleMessage, so message 4 is handled only after parsing returns,
            // and closeLoading then sees the filled list.
            handler.sendEmptyMessage(4);
            Log.e("指南===",result);
            JSONObject resultObj = new JSONObject(result);
            errorCode = resultObj.getString("errorCode");
            errorMsg = resultObj.getString("errorMsg");
            if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
                if (myPageNumber == 1)
                    guideList.clear();

                Gson gson = new Gson();
                // totalPages is required: a reply without it throws and falls through to the error
                // toast before any entry is added.
                totalPages = resultObj.getInt("totalPages");
                JSONArray guideArr = resultObj.getJSONArray("favorites");
                if (guideArr != null && guideArr.length() > 0) {
                    for (int i = 0; i < guideArr.length(); i++) {
                        JSONObject guideObj = guideArr.getJSONObject(i);
                        MedGuide mg = gson.fromJson(guideObj.toString(), MedGuide.class);
                        guideList.add(mg);
                    }
                }

                guideAdapter.notifyDataSetChanged();
                return;
            }
        }catch (JSONException e){
            e.printStackTrace();
            errorMsg = "获取临床指南失败";
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Parses favorite disease manuals in the same way as parseMedGuides, but builds each MedGuide
     * by hand from manualId, name and manualUrl and marks it with the type manual so the item
     * click opens it in a web view.
     */
    private void parseDiseaseManual(String result){
        String errorCode,errorMsg;
        try{

            handler.sendEmptyMessage(4);
            Log.e("手册===",result);
            JSONObject resultObj = new JSONObject(result);
            errorCode = resultObj.getString("errorCode");
            errorMsg = resultObj.getString("errorMsg");
            if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
                if (myPageNumber == 1)
                    guideList.clear();

                totalPages = resultObj.getInt("totalPages");
                JSONArray guideArr = resultObj.getJSONArray("favorites");
                if (guideArr != null && guideArr.length() > 0) {
                    for (int i = 0; i < guideArr.length(); i++) {
                        JSONObject guideObj = guideArr.getJSONObject(i);

                        MedGuide mg = new MedGuide();
                        // manualId is required; an entry without it throws, which ends the loop,
                        // keeps the entries already added and toasts the fixed text. name and
                        // manualUrl are optional and stay unset when absent.
                        mg.setGuideId(guideObj.getString("manualId"));

                        if(guideObj.has("name"))
                            mg.setTitle(guideObj.getString("name"));

                        if(guideObj.has("manualUrl"))
                            mg.setPageUrl(guideObj.getString("manualUrl"));

                        mg.setMedType("manual");

                        guideList.add(mg);
                    }
                }

                guideAdapter.notifyDataSetChanged();
                return;
            }
        }catch (JSONException e){
            e.printStackTrace();
            errorMsg = "获取临床指南失败";
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Parses a page of favorite case shares and updates visibility itself rather than through
     * message 4. When the reply is blank or not ACK, the list is left as it was, but the indicator
     * is still completed and the empty panel still appears if the list is empty.
     */
    private void showCaseList(String result) {
        try {
            // Locks on the list object while it is cleared and appended to.
            synchronized (caseList) {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject responseJson = new JSONObject(result);

                    String errorCode = responseJson.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        totalPages = responseJson.getInt("totalPages");
                        JSONArray caseArr = responseJson.getJSONArray("caseShares");
                        // Unlike the guide and article parsers, clearing depends on refreshMode:
                        // pull-down and tab changes set 1 and replace, pull-up sets 2 and appends.
                        if (refreshMode == 1) {
                            caseList.clear();
                        }
                        for (int i = 0; i < caseArr.length(); i++) {
                            JSONObject caseObj = caseArr.getJSONObject(i);
                            CaseShare cs = JsonUtil.genCaseShare(caseObj);
                            caseList.add(cs);
                        }
                    }
                }
                caseListLV.setVisibility(View.VISIBLE);
                rewardsLV.setVisibility(View.GONE);
                csAdapter.notifyDataSetChanged();

                caseListLV.onRefreshComplete();
                if (caseList.size() <= 0) {
                    caseListLV.setVisibility(View.GONE);
                    emptyRL.setVisibility(View.VISIBLE);
                    emptyTV.setText("您暂未收藏病例");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * Handles the delete reply: on ACK it removes the deleted article locally instead of
     * reloading, otherwise it toasts the server's message field; any parse error is swallowed
     * without a message.
     */
    private void afterDelFavoriteSuccess(String resultJsonStr) {
        try {

            String errorCode, errMsg;
            errorCode = errMsg = "";
            JSONObject resultObj = new JSONObject(resultJsonStr);
            errorCode = resultObj.getString("errorCode");

            if (errorCode != null && errorCode.equals("ACK")) {

                // Paging restarts at 1, so a following pull-up requests page 2.
                myPageNumber = 1;
                if (selectedArticleId != null) {
                    for (Article article : articleList) {
                        if (article.getArticleId().longValue() == selectedArticleId.longValue()) {
                            // Breaking right after the removal is required, because continuing the
                            // for-each over the modified ArrayList would throw
                            // ConcurrentModificationException.
                            articleList.remove(article);
                            break;
                        }
                    }
                }
                selectedArticleId = null;
                adapter.notifyDataSetChanged();


            } else {
                errMsg = resultObj.getString("message");
            }

            if (!TextUtils.isEmpty(errMsg)) {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errMsg);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses an article page: on ACK it clears on page 1, stores totalPages and appends each
     * article, then sends message 2 to finish loading and refresh; an ACK with no articles sends
     * message 4 instead, and a non-ACK reply toasts the message field.
     */
    private void afterLoadDataSuccess(String resultJsonStr) {
        try {

            String errorCode, errMsg;
            errorCode = errMsg = "";
            JSONObject resultObj = new JSONObject(resultJsonStr);
            errorCode = resultObj.getString("errorCode");

            if (errorCode != null && errorCode.equals("ACK")) {

                if (myPageNumber == 1)
                    articleList.clear();

                totalPages = resultObj.getInt("totalPages");
                JSONArray articleArray = resultObj.getJSONArray("articles");
                if (articleArray != null && articleArray.length() > 0) {
                    for (int i = 0; i < articleArray.length(); i++) {
                        JSONObject articleObject = articleArray.getJSONObject(i);
                        Article article;
                        // An article that Gson cannot map is skipped, and the rest of the page is
                        // still shown.
                        try {

                            article = new Gson().fromJson(articleObject.toString(), Article.class);

                            articleList.add(article);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(2);
                    return;
                } else {
                    handler.sendEmptyMessage(4);
                }
            } else {
                errMsg = resultObj.getString("message");
            }

            if (!TextUtils.isEmpty(errMsg)) {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errMsg);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the pull indicator of the current tab's list and, when its backing list is empty, hides
     * that list and shows the empty panel with the tab's text. The panel is never hidden here;
     * click does that on the next tab change.
     */
    private void closeLoading() {
        if (currentPage == 1) {
            guideListLV.onRefreshComplete();
            if (guideList.size() <= 0) {
                guideListLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.VISIBLE);
                emptyTV.setText("您暂未收藏手册");
            }
        }else if (currentPage == 3) {
            rewardsLV.onRefreshComplete();
            if (articleList.size() <= 0) {
                rewardsLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.VISIBLE);
                emptyTV.setText("您暂未收藏文献");
            }
        } else if (currentPage == 4) {
            caseListLV.onRefreshComplete();
            if (caseList.size() <= 0) {
                caseListLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.VISIBLE);
                emptyTV.setText("您暂未收藏病案");
            }
        }else if (currentPage == 2) {
            guideListLV.onRefreshComplete();
            if (guideList.size() <= 0) {
                guideListLV.setVisibility(View.GONE);
                emptyRL.setVisibility(View.VISIBLE);
                emptyTV.setText("您暂未收藏指南");
            }
        }
    }

    /**
     * Only the article adapter is refreshed; message 2 comes from the article and case paths.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(String errorMessage) {

    }


    /**
     * Fetches one page of favorite disease manuals with a blocking post off the main thread; a
     * non-empty reply goes to parseDiseaseManual as message 12, and an empty reply or any
     * exception produces the fixed error toast through message 3.
     */
    private class getDiseaseManualThread extends Thread {
        @Override
        public void run() {

            try {

                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                // myPageNumber is read when the thread runs, so the page set just before start is
                // the one requested.
                paramsMap.put("pageNumber", ""+myPageNumber);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/getFavoriteDiseaseManual.action", paramsMap);
                if (result != null && result.length() > 0) {

                    Message msg = handler.obtainMessage(12);
                    msg.getData().putString("resultJsonStr", result);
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
     * Follows the same flow as the manual thread for favorite guides, delivering the reply to
     * parseMedGuides as message 11.
     */
    private class getMedGuidesByJournalThread extends Thread {
        @Override
        public void run() {
            try {

                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("pageNumber", ""+myPageNumber);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/getFavoriteMedGuides.action", paramsMap);
                if (result != null && result.length() > 0) {

                    Message msg = handler.obtainMessage(11);
                    msg.getData().putString("resultJsonStr", result);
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
     * Fetches a page of favorite case shares; any non-null reply, even an empty one, goes to
     * showCaseList as message 10, and a null reply sends message 2 so loading closes. An exception
     * is only logged and sends no message.
     */
    private class GetCaseShareThread extends Thread {
        @Override
        public void run() {

            try {

                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("pageNumber", ""+myPageNumber);

                String result1 = WebRequestUtils.getInstance(context).synPost("https://m.app.example/gateway/getFavoriteCaseShares.action", paramsMap);
                if (result1 != null) {
                    Message msg = handler.obtainMessage(10);
                    msg.getData().putString("resultJsonStr", result1);
                    handler.sendMessage(msg);
                    isLoading = false;
                    return;
                }
                isLoading = false;
                handler.sendEmptyMessage(2);
                super.run();
            } catch (Exception e) {
                Log.e("GetArticleThread===", "出错了");
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the delete request for selectedArticleId and hands the reply to
     * afterDelFavoriteSuccess as message 6; with no selection, a null reply or an exception
     * nothing is sent.
     */
    private class delArticleThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                if (selectedArticleId == null)
                    return;

                Map<String, String> postMap = new HashMap<String, String>();
                postMap.put("fromAccountType", "doctor");
                postMap.put("fromAccountNo", doctorAccountNo);
                // objectId carries the article id as decimal text, and favoriteType marks it as an
                // article favorite.
                postMap.put("objectId", "" + String.valueOf(selectedArticleId));
                postMap.put("favoriteType", "article");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/delFavorite.action", postMap);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over articleList that holds the same list instance, so the activity's changes appear
     * after notifyDataSetChanged.
     */
    private class RewardAdapter extends BaseAdapter {
        private List<Article> mList;
        private LayoutInflater inflater = LayoutInflater.from(context);

        RewardAdapter(List<Article> list) {
            mList = list;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public Article getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article article = mList.get(position);

            // A row is inflated only when no recycled view is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_article, null);
            }
            if (convertView != null && article != null) {
                TextView titleTV = convertView.findViewById(R.id.tv_title);
                TextView contentTV = convertView.findViewById(R.id.tv_content);

                String title = article.getTitle();
                // A null title is shown as an empty string.
                titleTV.setText(title != null ? article.getTitle() : "");
                String tempContent = article.getSummary();
                if (UtilString.isBlank(tempContent)) {
                    tempContent = article.getContent();
                }
                if (tempContent == null)
                    tempContent = "";
                if (tempContent.length() > 22) {
                    tempContent = tempContent.substring(0, 22) + "...";
                }

                // The content line is hidden in this list.
                contentTV.setVisibility(View.GONE);

            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // The confirm dialog is dismissed before teardown so its window is not left attached to a
        // destroyed activity.
        if (existDialog != null)
            existDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Only the article list's inner ListView is registered, so menuInfo positions refer to article
     * rows shifted by the header, hence the minus one.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Article adapterItem = articleList.get(info.position - 1);
        if (adapterItem instanceof Article) {
            // Item id 1 is the delete action checked in onContextItemSelected.
            menu.add(Menu.NONE, 1, Menu.NONE, "删除文章");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Article article = articleList.get(menuInfo.position - 1);
        if (item.getItemId() == 1) {
            if (article != null) {
                // The id is kept in a field because the delete runs later on a worker thread, once
                // the dialog is confirmed.
                selectedArticleId = article.getArticleId();
                confirmDelArticle();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows a confirm dialog: confirm dismisses it and starts delArticleThread, cancel only
     * dismisses it, and other ids are ignored.
     */
    private void confirmDelArticle() {
        existDialog = new DialogSelect(context, "确定删除文章吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        new delArticleThread().start();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Static with a weak reference so queued or delayed messages do not keep a finished activity
     * alive; messages arriving after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<FavoriteActivity> mActivity;

        MyHandler(FavoriteActivity activity) {
            mActivity = new WeakReference<FavoriteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FavoriteActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Every message first hides the base activity's loading dialog, whatever its code.
            theActivity.hideLoadingDialog();
            // Codes: 2 finishes loading and refreshes articles, 3 toasts errorMsg, 4 finishes
            // loading, 5 parses articles, 6 applies a delete, 10 cases, 11 guides, 12 manuals.
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.closeLoading();
                    theActivity.refreshListView();
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
                case 5:
                    theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    theActivity.afterDelFavoriteSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 10:
                    theActivity.showCaseList(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    theActivity.parseMedGuides(msg.getData().getString("resultJsonStr"));
                    break;
                case 12:
                    theActivity.parseDiseaseManual(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
