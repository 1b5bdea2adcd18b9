/*
 * Shows a paged, pull-to-refresh list of medical news articles, filtered by a horizontal strip of
 * news catalogs that the signed-in doctor subscribes to. Network calls run on short-lived threads,
 * which post their results as numbered messages to MyHandler, so parsing and list updates happen
 * on the main thread. Startup fetches the catalogs first. Parsing them selects the first catalog
 * and triggers the first article load, and a failed fetch falls back to the catalog JSON cached in
 * SharedPreferences. Tapping an article sends a browse record to the server, marks the article
 * read in the local database, and opens its page in WebViewActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ArticleAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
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

/**
 * 医学资讯
 */
public class HealthNewsActivity extends BaseActivity {


    /**
     * Shared "data" preferences, read for the login name and used to cache the catalog JSON per
     * account.
     */
    private SharedPreferences sharedata;

    @ViewInject(id=R.id.h_listview)
    private HorizontalListView groupLV;
    private ArticleAdapter mAdapter;
    @ViewInject(id=R.id.lv_newslist)
    private PullToRefreshListView listView;
    @ViewInject(id=R.id.main_rl)
    private RelativeLayout mainRL;//主页面布局
    @ViewInject(click="click",id=R.id.toback)
    private ImageView goBackIv;
    @ViewInject(click="click",id=R.id.rl_dept_select)
    private RelativeLayout deptSelectRL;//科室选择界面


    /**
     * Backing list shared with mAdapter; page 1 replaces its contents and later pages append to
     * it.
     */
    private List<Article> detailList=new ArrayList<Article>();
    /**
     * Id of the last tapped article, set in the item click handler just before the browse record
     * and read record are written.
     */
    private Long articleId=null;

    private FinalDb finalDb;

    private String doctorAccountNo;
    private String articleType;

    /**
     * Page count reported by the last successful article response, used to stop pull-up loading
     * past the last page.
     */
    private int totalPages = 0;
    private int myPageNumber = 1;
    /**
     * 1 for pull-down and 2 for pull-up; this class only writes it.
     */
    private int refreshMode=1;//刷新模式（上拉还是下拉）


    /**
     * An empty or blank value makes the next catalog parse adopt the first catalog and reload the
     * articles.
     */
    private String newsCatalogId;//定义新闻科室ID，用于筛选
    private String newsCatalogName;//新闻科室分类名称

    
    /**
     * Catalog options shown by hAdapter; the selected one has its selected flag set to "Y" and
     * every other option has an empty flag.
     */
    private List<OptionVO> newsCatalogList=new ArrayList<OptionVO>();
    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive.
     */
    private HealthNewsActivity.MyHandler handler;
    private Context context;
    private Intent intent;
    private boolean isLoading;

    private HorizontalListAdapter hAdapter;

    private int totalCount;
    private int pageNumber;
    private int pageSize;
    protected List<ViewVO> viewVOList=new ArrayList<ViewVO>();
    private String browserId;
    private String browserTitle;

    private String browserType;

    private String shareTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_news);
        // The handler must exist before any worker thread starts, because every thread posts to
        // it.
        handler = new MyHandler(this);
        context=this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        finalDb=FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        intent=getIntent();
        // An empty login name disables saving read records and is sent as an empty account number
        // to the server.
        doctorAccountNo=sharedata.getString("loginname","");
        articleType="";
    
        detailList.clear();
        mAdapter=new ArticleAdapter(context,doctorAccountNo,detailList,articleType);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent();
                    // The pull-to-refresh list counts its own header row as position 0, so tapping
                    // position 1 maps to detailList index 0.
                    Article bean = detailList.get(position-1);
                    articleId = bean.getArticleId();
                    shareTitle=bean.getTitle();
                    browserType = "";
                    browserId = articleId+"";
                    browserTitle = shareTitle;
                    // The thread reads browserId, browserTitle and browserType from fields, so
                    // these are assigned before start.
                    new saveBrowseRecordsThread().start();

                    saveArticleRead(bean.getArticleId());

                    // Articles without their own page URL fall back to a URL built from the
                    // article id.
                    String pageUrl=bean.getPageUrl();
                    if(TextUtils.isEmpty(pageUrl)){
                        pageUrl="https://m.clinic-portal.example/news/"+bean.getArticleId();
                    }

                    intent.putExtra("articleType",articleType);
                    intent.putExtra("articleId",""+articleId);
                    intent.putExtra("pageUrl",pageUrl);
                    intent.putExtra("title","医学资讯");
                    intent.setClass(context,WebViewActivity.class);
                    intent.putExtra("needShare",true);
                    startActivity(intent);


                    //更新对应的项目的列表数据
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // 下拉刷新和上拉加载监听接口的实现
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // A pull-down resets to page 1, so showListView clears the list before adding the
                // fresh results.
                myPageNumber=1;
                isLoading=true;
                refreshMode=1;
                loadArticles();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载","上拉加载");
                myPageNumber++;
                refreshMode=2;
                // Example: with totalPages 3 and the list on page 3, the pull raises myPageNumber
                // to 4, which is past the end, so no request is sent and only the refresh
                // indicator is closed.
                if (myPageNumber <= totalPages) {
                    isLoading=true;
                    loadArticles();

                } else {
                    Log.e("总大小",""+detailList.size());
                    // Message 4 is delayed by one second so the pull-up indicator visibly appears
                    // before it is dismissed.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(handler!=null) {
                                handler.sendEmptyMessage(4);
                            }
                        }
                    }, 1000);
                }
            }

        });


        hAdapter=new HorizontalListAdapter(HealthNewsActivity.this,newsCatalogList);
        groupLV.setAdapter(hAdapter);

        groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                // Picking a catalog restarts at page 1, so the load replaces the list.
                OptionVO optionVO=newsCatalogList.get(position);
                // Guards against a null entry in the list, which would otherwise crash on getVal.
                if(optionVO==null){
                    return;
                }
                //设置选中项
                newsCatalogId=optionVO.getVal();
                newsCatalogName=optionVO.getName();
                // Clears every flag first, so exactly one catalog is marked "Y" after the tap.
                for(OptionVO vo:newsCatalogList){
                    vo.setSelected("");
                }
                optionVO.setSelected("Y");
                hAdapter.notifyDataSetChanged();

                // Every handler message calls hideLoadingDialog, so the response that follows
                // dismisses this dialog.
                showLoadingDialog("加载中");
                myPageNumber=1;
                //刷新页面
                loadArticles();
            }
        });

        //初始化医生订阅的资讯科室信息
        initDoctorNewsCatalog();

    


    }

    //解析科室信息
    private  void parseNewsCatalogs(String resultJsonStr) {
        // Holds the server's errorMsg, or a fallback text when the JSON cannot be read, and is
        // shown in a toast on every non-ACK path.
        String message;

        try {
            Log.e("诊疗手册分类===", resultJsonStr);
            JSONObject jo = new JSONObject(resultJsonStr);
            String errorCode = jo.getString("errorCode");
            message = jo.getString("errorMsg");
            // Only an "ACK" error code counts as success; any other code falls through to the
            // toast below.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                newsCatalogList.clear();
                JSONArray catalogArray = jo.getJSONArray("catalogs");
                if (catalogArray != null && catalogArray.length() > 0) {
                    for (int i = 0; i < catalogArray.length(); i++) {
                        JSONObject obj = catalogArray.getJSONObject(i);
                        OptionVO vo = new OptionVO(obj.getString("catalogName"), "", obj.getString("catalogId"), "", "");
                        // The first catalog starts out selected, matching the default that is
                        // picked when no catalog id is set.
                        if (i == 0) {
                            vo.setSelected("Y");
                        } else {
                            vo.setSelected("");
                        }
                        newsCatalogList.add(vo);
                    }
                }
                hAdapter.notifyDataSetChanged();
                if (newsCatalogList != null && newsCatalogList.size() > 0) {
                    // Loads articles only when no catalog is chosen yet, so re-parsing after a
                    // catalog tap keeps the user's choice and does not reload.
                    if (UtilString.isBlank(newsCatalogId)) {
                        newsCatalogId = newsCatalogList.get(0).getVal();
                        newsCatalogName = newsCatalogList.get(0).getName();
                        loadArticles();
                    }
                }

                // Caches the raw response under a key per account; showLocalNewsCatalog reads this
                // copy back when the network fetch fails.
                saveDeptInfo(resultJsonStr);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key or malformed JSON lands here, including a missing errorMsg.
            message = "获取诊疗手册分类失败";
    }

        // Message 3 shows errorMsg as a toast on the main thread.
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", message);
        handler.sendMessage(msg);

    }


    private void saveDeptInfo(String deptJsonStr) {
        SharedPreferences.Editor edit = sharedata.edit();
        edit.putString("doctor_subscribe_news_catalog_"+doctorAccountNo, deptJsonStr);
        edit.commit();
    }



    /**
     * Each call starts a new thread, so overlapping pulls or catalog taps can run concurrent
     * requests that use the current page and catalog fields.
     */
    private void loadArticles() {
        GetArticleThread gt=new GetArticleThread();
        gt.start();

    }

    //初始化医生订阅的资讯科室
    private void initDoctorNewsCatalog() {
        getDoctorSubscribeNewsCatalogThread dt=new getDoctorSubscribeNewsCatalogThread();
        dt.start();
    }


    /**
     * Bound by the click attributes of the view injections on goBackIv and deptSelectRL.
     */
    public   void click(View view){
        switch (view.getId()){
            case R.id.toback:{
                this.finish();
            }
            break;
            case R.id.rl_dept_select:{
                // Reuses the Intent that launched this activity as the filter screen's Intent,
                // with request code 1.
                intent.setClass(context, ArticleCatalogFilterActivity.class);
                intent.putExtra("catalogType","newsCatalog");
                startActivityForResult(intent,1);
            }
            break;


        }
    }


    /**收回软件盘**/
    private void hideSoftKeyboard(){
        InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent intent) {
        if (resultCode == RESULT_OK) {
           switch (requestCode){
               case 1:{
                   // Clearing the selection makes the refetched catalog list fall back to its
                   // first entry and reload the articles.
                   newsCatalogId="";
                   newsCatalogName="";
                   initDoctorNewsCatalog();
               }

           }
        }
    }





    /**关闭loading界面**/
    private void closeLoading() {

        // Stops the pull-to-refresh indicator without changing the list.
        listView.onRefreshComplete();
    }



    /**
     * Fallback used when the catalog request returns nothing or fails; with no cached copy, the
     * catalog strip stays unchanged.
     */
    private void showLocalNewsCatalog() {
        String resultJsonStr=sharedata.getString("doctor_subscribe_news_catalog_"+doctorAccountNo,"");
        if (UtilString.isNotBlank(resultJsonStr)){
            parseNewsCatalogs(resultJsonStr);
        }

    }



    /**显示医学资讯列表**/
    private void showListView(String articles) {
        try {
            // Locks detailList while it is cleared and refilled, so other code that syncs on the
            // same list does not see it half-built.
            synchronized (detailList) {

                if (!TextUtils.isEmpty(articles)) {
                    JSONObject jo=new JSONObject(articles);
                    String errorCode = jo.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                    totalPages = jo.getInt("totalPages");
                    JSONArray articleArray = jo.getJSONArray("articles");
                    Gson gson=new Gson();
                    // Page 1 replaces the list and higher pages append to it.
                    if (myPageNumber == 1) {
                        detailList.clear();
                    }

                    for (int i = 0; i < articleArray.length(); i++) {

                         String articleJsonStr = articleArray.getString(i);

                            Article bean = gson.fromJson(articleJsonStr, Article.class);


                            detailList.add(bean);

                       }

                   }
                }

                // Runs even when the response is empty or not ACK, so the refresh indicator always
                // closes.
                mAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==","出错啦");
        }
    }


    /**
     * Keeps one read record per account and article pair, and skips the save when either key is
     * missing.
     */
    private void saveArticleRead(Long articleId) {

        if(TextUtils.isEmpty(doctorAccountNo)){
            return;
        }

        if(articleId==null){
            return;
        }

        // 转义单引号，避免拼接进 where 条件时破坏语句
        finalDb.deleteByWhere(ArticleRead.class,"accountNo='"+doctorAccountNo.replace("'", "''")+"' and articleId="+articleId);
        // Because the matching row is deleted first, tapping the same article again leaves a
        // single record.
        ArticleRead articleRead = new ArticleRead();
        articleRead.setAccountNo(doctorAccountNo);
        articleRead.setArticleId(articleId);
        finalDb.save(articleRead);

    }





    /**
     * Runs on the main thread and routes each message code to the matching activity method: 1
     * shows articles, 3 shows a toast, 4 ends the refresh, 6 parses fetched catalogs, and 69 loads
     * the cached catalogs.
     */
    static class MyHandler extends Handler {

        WeakReference<HealthNewsActivity> mActivity;

        MyHandler(HealthNewsActivity activity) {
            mActivity = new WeakReference<HealthNewsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            HealthNewsActivity theActivity = mActivity.get();

            if(theActivity==null){
                return;
            }

            // Called before every message code, so any loading dialog is closed however the
            // request ended.
            theActivity.hideLoadingDialog();


            switch (msg.what) {
                case 1: {//展示医学资讯列表

                    theActivity.showListView(msg.getData().getString("articleListStr"));
                }

                break;
                case 3:
                {
                    Toast toast = Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
                case 4:
                {
                    theActivity.closeLoading();
                }
                break;
                case 6:
                {
                  theActivity.parseNewsCatalogs(msg.getData().getString("resultJsonStr"));
                }
                break;
                case 69:{
                    theActivity.showLocalNewsCatalog();
                }
                break;




            }
        }
    };



    /*
        浏览记录
     */
    private class saveBrowseRecordsThread extends  Thread{

        @Override
        public void run() {

            try {
                // With no tapped article id, nothing is posted.
                if(UtilString.isNotBlank(browserId)){
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("fromAccountType", "doctor");
                    map.put("fromAccountNo", doctorAccountNo);
                    map.put("objectType",browserType);
                    map.put("objectId",browserId+"");
                    map.put("title",browserTitle);
                    WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/saveBrowseRecords.action", map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }



    /**
     * 获取医学资讯的Thread
     */
    private class GetArticleThread extends Thread {
        @Override
        public void run() {
            try {

                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                //分页加上
                map.put("pageNumber",""+myPageNumber);
                map.put("pageSize",""+pageSize);

                //文章的类型
                map.put("articleType",""+articleType);

                    //根据科室ID筛选
                    map.put("catalogId",newsCatalogId!=null?newsCatalogId:"");


                String result;

                    //获取文章的列表
                   result = WebRequestUtils.getInstance(context).synPost("https://m.clinic-portal.example/gateway/loadArticleListV2.action", map);

                Log.e("医学咨询==",String.valueOf(result));
                // A null result sends message 4, which only closes the refresh indicator, so the
                // current list stays on screen.
                if(result!=null){
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("articleListStr", result);
                    handler.sendMessage(msg);
                }else{
                    isLoading=false;
                    handler.sendEmptyMessage(4);
                    super.run();
                }
                isLoading=false;

            } catch (Exception e) {
                Log.e("GetArticleThread===","出错了");
                e.printStackTrace();
                isLoading=false;
                handler.sendEmptyMessage(4);
            }
        }
    }



    /**
     * 获取医生订阅的新闻科室
     */
    private class getDoctorSubscribeNewsCatalogThread extends Thread {
        /**
         * Posts a non-empty response as message 6 and returns; an empty response or an exception
         * falls through to message 69, which uses the cached catalog copy.
         */
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");

                String result = WebRequestUtils.getInstance(context).synPost("https://m.clinic-portal.example/gateway/getDoctorNewsCatalogs.action", map);
                if (result != null && result.length() > 0) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception E) {
                E.printStackTrace();
            }

            handler.sendEmptyMessage(69);

            super.run();
        }
    }




}
