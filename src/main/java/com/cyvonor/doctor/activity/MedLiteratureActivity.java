/*
 * Shows a paged, pull-to-refresh list of medical-literature articles for the logged-in doctor,
 * filtered by a horizontal strip of catalogs. Background threads post requests to the gateway and
 * hand each result to MyHandler as a message code: 1 for an article page, 2 for a failed load, 4
 * for the end of paging, 6 for catalogs and 69 for the catalog fallback. The handler then parses
 * the JSON on the main thread and updates detailList, newsCatalogList and their adapters. When
 * catalogs arrive and none is chosen yet, the first one is selected and articles reload under its
 * name. The catalog JSON is cached per account in SharedPreferences and replayed when the catalog
 * request fails. Tapping an article sends a browse record to the server, marks the article read in
 * the local FinalDb and opens ArticleDetailActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.ArticleAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedLiteratureActivity extends BaseActivity {

    /**
     * Backing list that ArticleAdapter draws from. showListView replaces it when page 1 arrives
     * and appends to it for later pages.
     */
    private List<Article> detailList = new ArrayList<Article>();
    private String keywords = "";
    private Long articleId = null;
    private Intent intent;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private String diseaseName;
    private boolean isLoading;
    private TextWatcher watcher;
    @ViewInject(id = R.id.lv_newslist)
    private PullToRefreshListView listView;
    @ViewInject(id = R.id.h_listview)//横向滚动列表
    private HorizontalListView groupLV;
    @ViewInject(id = R.id.rl_catalogs)//横向滚动列表容器
    private RelativeLayout catalogsRL;
    /**
     * Page count from the last successful article response. The pull-up listener compares the next
     * page number against it before requesting.
     */
    private int totalPages = 0;
    private int pageSize;
    private int pageNumber;
    /**
     * One-based number of the page to request. Pull-up increments it before the request, and
     * message 2 rolls it back if that request fails.
     */
    private int myPageNumber = 1;
    private int refreshMode = 1;// 1表示下拉刷新， 2表示上拉刷新
    private int totalCount;
    private Integer recommend = null;
    private String articleType;
    private ArticleAdapter mAdapter;
    //分类列表相关属性
    private HorizontalListAdapter hAdapter;
    @ViewInject(id = R.id.main_rl)
    private RelativeLayout mainRL;
    @ViewInject(click = "click", id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(click = "click", id = R.id.rl_dept_select)
    private RelativeLayout deptSelectRL;
    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView clearKewordIV;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    private Context context;
    private FinalDb finalDb;
    @ViewInject(click = "click", id = R.id.tv_search_tips)
    private TextView searchTipsTV;
    private String newsCatalogId;
    private String newsCatalogName;
    /**
     * Backing list of hAdapter. Both parseNewsCatalogs and the catalog tap leave exactly one entry
     * marked "Y".
     */
    private List<OptionVO> newsCatalogList = new ArrayList<OptionVO>();
    /**
     * These browse fields are a snapshot of the last tapped article. saveBrowseRecordsThread reads
     * them when it runs, not when it is created.
     */
    private String browserId;
    private String browserTitle;
    private String browserType;
    private String shareTitle;
    private MyHandler handler;
    private DialogSelect existDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_literature);
        handler = new MyHandler(this);
        context = this;
        // This preference file holds the login name and the cached catalog JSON for each account.
        sharedata = this.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        // The database opened here, at schema version 4, is used only by saveArticleRead.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        intent = getIntent();
        doctorAccountNo = sharedata.getString("loginname", "");
        articleType = "medicalLiterature";

        detailList.clear();
        mAdapter = new ArticleAdapter(context, doctorAccountNo, detailList, articleType);
        listView.setAdapter(mAdapter);//设置适配器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//监听
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {
                try {
                    Intent intent = new Intent();
                    // Subtracts one so that position 1 maps to the first article. A tap at
                    // position 0 gives index -1, and the catch below swallows the resulting
                    // exception.
                    Article article = detailList.get(position - 1);
                    articleId = article.getArticleId();
                    shareTitle = article.getTitle();
                    browserType = "MedLiterature";
                    browserId = "" + articleId;
                    browserTitle = shareTitle;
                    // The browse fields are assigned before the thread starts because the thread
                    // reads them from the activity.
                    new saveBrowseRecordsThread().start();
                    saveArticleRead(article.getArticleId());
                    String pageUrl = article.getPageUrl();
                    // When the server gives no page URL, one is built from the article id.
                    if (TextUtils.isEmpty(pageUrl)) {
                        pageUrl = "https://app.example/cms/" + article.getArticleId();
                    }

                    // 跳转到文章详情页面
                    intent.putExtra("articleType", articleType);
                    intent.putExtra("articleId", "" + articleId);
                    intent.putExtra("pageUrl", pageUrl);
                    intent.putExtra("title", "医学文献");
                    intent.setClass(context, ArticleDetailActivity.class);
                    intent.putExtra("needShare", false);
                    startActivity(intent);
                    // The list is refreshed after saving the read record so that read state can be
                    // redrawn.
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // 下拉刷新，或者上拉加载更多
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 下拉刷新
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadArticles();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page number is incremented before the check. For example, with totalPages 3
                // and myPageNumber 3 it becomes 4, so no request is made and the else branch runs.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    // 上拉加载
                    isLoading = true;
                    loadArticles();
                } else {
                    Log.e("总大小", "" + detailList.size());
                    // No request is sent here. Message 4 is posted after one second only to close
                    // the refresh indicator.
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
        //初始化分类列表
        hAdapter = new HorizontalListAdapter(context, newsCatalogList);
        groupLV.setAdapter(hAdapter);
        groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OptionVO vo = newsCatalogList.get(i);
                if (vo == null) return;
                newsCatalogId = vo.getVal();
                newsCatalogName = vo.getName();
                //更新选中样式
                for (OptionVO o : newsCatalogList) {
                    o.setSelected("");
                }
                vo.setSelected("Y");
                hAdapter.notifyDataSetChanged();

                // vo was just set to "Y", so the outcome depends only on whether its value is "1".
                // For example, value "1" gives null and any other value gives 1.
                if (vo.getSelected().equals("Y") && vo.getVal().equals("1")) {
                    recommend = null;
                } else {
                    recommend = 1;
                }
                // The request uses the newsCatalogName set above, and page 1 makes the response
                // replace the list.
                myPageNumber = 1;
                loadArticles();
            }
        });
        initView();
        initDoctorNewsCatalog();//获取医生新闻科室(分类)列表
        // This first load runs before the catalogs arrive, so it is sent with an empty catalog
        // name. parseNewsCatalogs then triggers a second load for the first catalog.
        loadArticles();
    }

    private void initView() {
    }

    /**
     * Each call starts a new thread, and the handler applies responses in the order it receives
     * them.
     */
    private void loadArticles() {
        new GetArticleThread().start();
    }


    /**
     * Bound to views through the ViewInject click attribute. Navigation reuses the activity's
     * launch intent, so any extras it came with are carried along too.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.search_ll:
                intent.setClass(context, MedArticleSearchActivity.class);
                intent.putExtra("articleType", "literature");
                startActivity(intent);
                break;
            case R.id.rl_dept_select:
                intent.setClass(context, ArticleCatalogFilterActivity.class);
                intent.putExtra("catalogType", "");
                // Request code 1 matches the case handled in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_cancel_search:
                cancelSearch();
                break;
            default:
                break;
        }
    }


    /**
     * 显示按主题搜索的提示界面
     *
     * @param show
     */
    private void showSearchTips(boolean show) {
        if (show) {
            searchTipsTV.setVisibility(View.VISIBLE);
            catalogsRL.setVisibility(View.GONE);
        } else {
            searchTipsTV.setVisibility(View.GONE);
            catalogsRL.setVisibility(View.VISIBLE);
        }
    }

    private void cancelSearch() {
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                0); // 隐藏键盘
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Blanking the catalog id makes parseNewsCatalogs select the first catalog and
                    // trigger another load once the fresh list arrives.
                    newsCatalogId = "";
                    newsCatalogName = "";
                    initDoctorNewsCatalog();//切换之后，默认查询第一个分类
                    myPageNumber = 1;
                    detailList.clear();
                    mAdapter.notifyDataSetChanged();
                    loadArticles();
                    break;
                default:
                    break;
            }
        }
    }


    // 展示内容
    private void showListView(String str) {
        try {
            // Runs on the main thread through message 1. An empty body or a non-ACK code leaves
            // the list as it is but still ends the refresh. A JSON error skips onRefreshComplete.
            synchronized (detailList) {
                if (!TextUtils.isEmpty(str)) {
                    JSONObject jsonObject = new JSONObject(str); // 字符串转化为JSON对象
                    String statusCode = jsonObject.getString("errorCode");
                    if (statusCode != null && statusCode.equals("ACK")) {
                        totalPages = jsonObject.getInt("totalPages");
                        JSONArray jArray = jsonObject.getJSONArray("articles");
                        Gson gson = new Gson();
                        // Only page 1 replaces the list. For example, page 2 with 10 articles
                        // appends them after the first page's entries.
                        if (myPageNumber == 1) {
                            detailList.clear();
                        }
                        for (int i = 0; i < jArray.length(); i++) {
                            Article article = gson.fromJson(jArray.getString(i),
                                    Article.class);
                            detailList.add(article);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();// 数据加载完毕，刷新状态
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * 保存已读文章信息
     */
    private void saveArticleRead(Long articleId) {
        // Nothing is recorded when there is no logged-in account or the article has no id.
        if (TextUtils.isEmpty(doctorAccountNo)) {
            return;
        }
        if (articleId == null) {
            return;
        }
        // 转义单引号，防止账号中的引号破坏SQL条件
        finalDb.deleteByWhere(ArticleRead.class, "accountNo='" + doctorAccountNo.replace("'", "''") + "' and articleId=" + articleId);
        ArticleRead articleRead = new ArticleRead();
        articleRead.setAccountNo(doctorAccountNo);
        articleRead.setArticleId(articleId);
        finalDb.save(articleRead);
    }

    //---------------------科室多线程------------------------------
    //初始化科室列表
    private void initDoctorNewsCatalog() {
        new getDoctorSubscribeNewsCatalogThread().start();
    }

    /**
     * Posts message 6 with the response body when it is non-empty. An empty body or an exception
     * sends 69 instead, which falls back to the cached catalogs.
     */
    private class getDoctorSubscribeNewsCatalogThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(context);
                String jsonStr = webRequestUtils.synPost("https://app.example/gateway/getDoctorLiteratureCatalogs.action", params);
                Log.e("文献分类==", jsonStr);
                if (jsonStr != null && jsonStr.length() > 0) {//有数据，才解析
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the response was empty or the request threw an exception.
            handler.sendEmptyMessage(69);//没有网络的时候，展示本地数据
            super.run();
        }
    }

    /**
     * 请求文章数据
     */
    private class GetArticleThread extends Thread {

        /**
         * Posts message 1 with any non-null response, even one whose errorCode is not ACK. A null
         * response or an exception sends message 2.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("pageNumber", "" + myPageNumber);
                params.put("pageSize", "" + pageSize);
                params.put("articleType", "" + articleType);
                // A search term takes priority. Without one, the request is filtered by catalog
                // name, and a null name is sent as an empty string.
                if (!UtilString.isBlank(keywords)) {
                    params.put("keywords", keywords);
                } else {
                    params.put("catalogName", newsCatalogName != null ? newsCatalogName : "");
                }


                WebRequestUtils webRequestUtils = WebRequestUtils
                        .getInstance(context);
                String str = webRequestUtils.synPost("https://app.example/gateway/loadArticleListV2.action",
                        params);
                if (str != null) {
                    Log.e("文献==", str);
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("articleListStr", str);
                    handler.sendMessage(msg);
                    // isLoading is cleared before return, because return skips the reset further
                    // down.
                    isLoading = false;
                    return;
                }
                isLoading = false;
                handler.sendEmptyMessage(2);
                super.run();
            } catch (Exception e) {
                Log.e("GetArticleThread===", "出错了");
                e.printStackTrace();
                isLoading = false;
                handler.sendEmptyMessage(2);
            }
        }
    }


    //解析科室分类数据
    private void parseNewsCatalogs(String jsonStr) {
        String ErorMsg = "";
        try {
            Log.e("文献科室分类===", jsonStr);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String errorCode = jsonObj.getString("errorCode");
            ErorMsg = jsonObj.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {//约定返回的参数不为空且为ACK
                handlerSendMsg(99, "errorMsg", ErorMsg);
                return;   //如果返回未成功,提示错误,并且结束方法
            }
            // The list is rebuilt only after an ACK, so a failed response keeps the catalogs
            // already shown.
            newsCatalogList.clear();
            JSONArray array = jsonObj.getJSONArray("catalogs");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj2 = array.getJSONObject(i);
                    OptionVO optionVO = new OptionVO(jsonObj2.getString("catalogName"), "", jsonObj2.getString("catalogId"), "", "");
                    // The first catalog starts out selected, which matches the automatic load
                    // below.
                    if (i == 0) {
                        optionVO.setSelected("Y");
                    } else {
                        optionVO.setSelected("");
                    }
                    newsCatalogList.add(optionVO);
                }
            }
            hAdapter.notifyDataSetChanged();
            // This runs only when no catalog is chosen, which is the case on first load and after
            // the filter screen returns. For example, with catalogs A and B it selects A and
            // reloads articles by A's name.
            if (newsCatalogList != null && newsCatalogList.size() > 0 && UtilString.isBlank(newsCatalogId)) {
                newsCatalogId = newsCatalogList.get(0).getVal();
                newsCatalogName = newsCatalogList.get(0).getName();
                loadArticles();
            }
            // The cache is written only after a successful parse. Replaying the cache therefore
            // rewrites the same string.
            saveDeptInfo(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            ErorMsg = "获取分类失败";
            handlerSendMsg(99, "errorMsg", ErorMsg);
        }
    }

    private void saveDeptInfo(String jsonStr) {
        SharedPreferences.Editor edit = sharedata.edit();
        edit.putString("doctor_subscribe_news_catalog_" + doctorAccountNo, jsonStr);
        edit.commit();
    }

    /**
     * Wraps the value in the message's data bundle under the given key and posts it to the
     * activity's handler.
     */
    private void handlerSendMsg(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        msg.getData().putString(key, value);
        handler.sendMessage(msg);
    }

    /**
     * 在没有网络的情况下，显示本地已经请求过的科室数据
     */
    private void showLocalNewsCatalog() {
        // The cache key includes the account, so each doctor sees only their own cached catalogs.
        String jsonStr = sharedata.getString("doctor_subscribe_news_catalog_" + doctorAccountNo, "");
        if (UtilString.isNotBlank(jsonStr)) {
            parseNewsCatalogs(jsonStr);
        }
    }


    /**
     * Holds the activity through a WeakReference so pending messages do not keep a finished
     * activity in memory. Each message dereferences it first and is dropped if the activity is
     * gone.
     */
    static class MyHandler extends Handler {
        WeakReference<MedLiteratureActivity> mActivity;

        MyHandler(MedLiteratureActivity activity) {
            mActivity = new WeakReference<MedLiteratureActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedLiteratureActivity theActivity = mActivity.get();
            if (theActivity == null) {// activity不存在了，直接返回
                return;
            }
            switch (msg.what) {
                case 1:// 展示内容
                    theActivity.showListView(msg.getData().getString("articleListStr"));
                    break;
                // Rolls back a failed pull-up. For example, paging from 2 to 3 fails and
                // myPageNumber returns to 2, so the next pull retries page 3. There is no break,
                // so execution falls through to case 4 and also ends the refresh.
                case 2:
                    if (theActivity.refreshMode == 2 && theActivity.myPageNumber > 1) {
                        theActivity.myPageNumber -= 1;
                    }
                case 4:
                    theActivity.listView.onRefreshComplete();
                    break;
                case 3://提示错误信息
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;

                case 6://解析科室分类数据
                    theActivity.parseNewsCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 69://展示本地科室分类数据
                    theActivity.showLocalNewsCatalog();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Sends the last tapped article as a browse record. It skips the request when no id is set,
     * ignores the response and swallows any errors.
     */
    private class saveBrowseRecordsThread extends Thread {

        @Override
        public void run() {
            try {
                if (UtilString.isNotBlank(browserId)) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("fromAccountType", "doctor");
                    params.put("fromAccountNo", doctorAccountNo);
                    params.put("objectType", browserType);
                    params.put("objectId", "" + browserId);
                    params.put("title", browserTitle);
                    // Uses the application context rather than the activity for the request
                    // helper.
                    WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                    webRequestUtils.synPost("https://app.example/gateway/saveBrowseRecords.action", params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


}
