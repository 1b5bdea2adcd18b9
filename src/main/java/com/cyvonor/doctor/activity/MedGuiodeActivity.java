/*
 * Shows a paged, pull-to-refresh list of clinical guides for the logged-in doctor, filtered by the
 * search box text. Each load starts a worker thread that captures the current page number and
 * keywords, posts the gateway reply to MyHandler on the main thread, and MyHandler drops replies
 * whose page or keywords no longer match before parseMedGuides replaces or extends detailList and
 * refreshes the adapter. Message 3 shows an error toast and undoes a failed pull-up page step, and
 * message 4 ends the refresh indicator. Tapping a row records the view on another thread and opens
 * the guide's detail screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.MedGuideAdapter;
import com.cyvonor.model.MedGuide;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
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

import org.htmlcleaner.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 临床指南列表
 */
public class MedGuiodeActivity extends BaseActivity {
    /**
     * Each field is bound to the view with the given id; views with a click attribute send their
     * taps to click(View) below.
     */
    @ViewInject(id = R.id.main_rl)
    private RelativeLayout mainRL;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.rl_change)
    private RelativeLayout changeRL;
    @ViewInject(id = R.id.lv_newslist)
    private PullToRefreshListView listView;
    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView clearKewordIV;
    @ViewInject(click = "click", id = R.id.rl_dept_disease)
    private RelativeLayout deptDiseaseRL;
    @ViewInject(click = "click", id = R.id.rl_journal)
    private RelativeLayout journalRL;

    private Intent intent;
    private String doctorAccountNo;
    private SharedPreferences sharedata;

    private Context context;
    private MedGuideAdapter mAdapter;
    private TextWatcher watcher;
    private DialogSelect existDialog;
    /**
     * Latest search box text, set by the watcher; while it is still null, requests carry no
     * keywords parameter.
     */
    private String keywords;

    /**
     * Page count from the last successful reply; pull-up only requests a page while myPageNumber
     * is at most this value.
     */
    private int totalPages = 0;
    /**
     * Page being requested; it is reset to 1 by a new search, a pull-down or a department change,
     * and replies for any other page are discarded.
     */
    private int myPageNumber = 1;
    /**
     * 1 after a pull-down, 2 after a pull-up; the error path reads it to undo a pull-up's page
     * increment.
     */
    private int refreshMode = 1;
    private boolean isLoading;
    /**
     * Shared with the adapter and changed only on the main thread, through parseMedGuides and
     * initCatalogView.
     */
    List<MedGuide> detailList = new ArrayList<>();


    /**
     * Set by the row click just before saveBrowseRecordsThread starts, which reads them when it
     * runs.
     */
    private String browserType;
    private String browserId;
    private String browserTitle;
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_guide);
        // Created on the main thread so its messages are handled there; it must exist before
        // loadMedGuides, because worker threads post to it.
        handler = new MyHandler(this);
        context = this;
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        intent = getIntent();
        doctorAccountNo = sharedata.getString("loginname", "");
        // The adapter is attached before the first load, so the reply has a list to fill.
        initCatalogView();
        initView();
        // Runs after initView, so if focus is lost here the focus listener switches to the
        // unfocused hint.
        mSearchET.clearFocus();  //失去焦点
        loadMedGuides();
    }

    private void initView(){
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing to "", reloads from page 1. Typing "a", "ab" and
                // "abc" starts three requests, and only the reply whose keywords equal the current
                // text gets past MyHandler.
                keywords = editable.toString();
                if(!Utils.isEmptyString(keywords)){
                    clearKewordIV.setVisibility(View.VISIBLE);
                }else {
                    clearKewordIV.setVisibility(View.GONE);
                }
                myPageNumber = 1;
                loadMedGuides();
            }
        };
       // 监听focusable 和unfocusable
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                //获取焦点时
                if (b){
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    // The hint is emptied while focused; the span sets 14 dip text, since the true
                    // flag means dip units.
                    SpannableString ss = new SpannableString("");// 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);// 设置字体大小
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }else {
                    //失去焦点时
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索疾病，如新型肺炎");// 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);// 设置字体大小
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Only the keyboard's search action is consumed; the search itself is already
                // driven by the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    flag = true;
                }
                return flag;
            }
        });
        mSearchET.addTextChangedListener(watcher);

    }
    /*******
     * 查询临床指南订阅列表
     */
    private void loadMedGuides() {
        // Each call starts a new thread and earlier ones keep running, so overlapping replies are
        // sorted out by the page and keyword check in MyHandler.
        new getDoctorSubcribeGuidesThread().start();
    }
    private void initCatalogView() {
        detailList.clear();
        mAdapter = new MedGuideAdapter(context, doctorAccountNo, detailList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Clicked positions are one higher than detailList indexes, since the
                    // pull-to-refresh list's header row takes position 0; an out-of-range index is
                    // caught below.
                    MedGuide medGuide = detailList.get(position - 1);
                    //阅读记录
                    browserType = "MedGuide";
                    browserId = medGuide.getGuideId() + "";
                    browserTitle = medGuide.getTitle();
                    saveBrowseRecordsThread getBrowseT = new saveBrowseRecordsThread();
                    getBrowseT.start();

                    Intent toMedGuideDetail = new Intent();
                    String guideId = medGuide.getGuideId();
                    toMedGuideDetail.setClass(context, MedGuideDetailActivity.class);
                    toMedGuideDetail.putExtra("guideId", guideId);
                    startActivity(toMedGuideDetail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // BOTH enables pull-down refresh and pull-up loading.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                //下拉刷新
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadMedGuides();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                //上拉加载
                Log.e("上拉加载", "上拉加载");
                // The page is advanced before the check. With totalPages 3 and page 3 showing, a
                // pull-up makes it 4, which is more than 3, so no request is sent.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadMedGuides();
                } else {
                    Log.e("总大小", "" + detailList.size());
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (handler != null) {
                                handler.sendEmptyMessage(4);
                            }
                        }
                    };
                    // With no page left, message 4 is posted after one second to end the pull-up
                    // indicator.
                    listView.postDelayed(r, 1000);
                }
            }
        });

    }
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_cancel_search: //取消搜索
                cancelSearch();
                break;
            case R.id.rl_change: //切换科室
                changeDept();
                break;
            case R.id.rl_dept_disease: //科室疾病
                 // The launching intent is reused with its extras; setClass only changes the
                 // target screen.
                 intent.setClass(this,MedGuideDeptActivity.class);
                 startActivity(intent);
                 break;
            case R.id.rl_journal: //指南期刊
                 intent.setClass(this,MedGuideJournalsActivity.class);
                 startActivity(intent);
                 break;
            case R.id.iv_close: //清除关键字
                 mSearchET.setText("");
                 break;
            default:
                break;
        }
    }

    /***************************
     * 取消搜索
     ***************************/
    private void cancelSearch() {
        cancelSearchTV.setVisibility(View.GONE);
        // Clearing the text fires the watcher, which reloads page 1 with keywords set to "", so an
        // empty keywords parameter is sent.
        mSearchET.setText("");
        mSearchET.clearFocus();
        hideSoftKeyboard();
    }

    /***************************
     * 切换科室
     ***************************/
    private void changeDept() {
        intent.setClass(MedGuiodeActivity.this, ArticleCatalogFilterActivity.class);
        intent.putExtra("catalogType", "guideCatalog");
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result for request 1 reloads from the first page.
        if (resultCode == RESULT_OK && requestCode == 1) {
            myPageNumber = 1;
            loadMedGuides();
        }
    }

    private void closeLoading() {
        listView.onRefreshComplete();
    }

    private void parseMedGuides(String result) {
        String errorMsg = "";
        try {
            // Message 4 is sent first, so the refresh indicator closes whether the reply parses or
            // not.
            handler.sendEmptyMessage(4);
            Log.e("指南===", result);
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");
            // Only errorCode "ACK" counts as success; any other code falls through to message 3
            // with the server's errorMsg. A missing key throws JSONException and shows the generic
            // message instead.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // Page 1 replaces the list and later pages append. For example, a page 2 reply
                // with 10 guides adds them after page 1's rows.
                if (myPageNumber == 1) {
                    detailList.clear();
                }
                Gson gson = new Gson();
                totalPages = jsonObject.getInt("totalPages");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        MedGuide med = gson.fromJson(object.toString(), MedGuide.class);
                        detailList.add(med);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // Returning here skips the error message below.
                return;
            }
        } catch (JSONException e) {
            errorMsg = "获取临床指南失败";
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }
    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the activity goes away.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }
    /***************************
     * 查询临床指南
     ***************************/
    private class getDoctorSubcribeGuidesThread extends Thread {
        /**
         * Both values are copied while the thread is built on the main thread, so the reply
         * carries the page and keywords it was asked for, and MyHandler compares them with the
         * current ones.
         */
        private final int pageNumber = myPageNumber;
        private final String requestKeywords = keywords;
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("pageNumber", pageNumber + "");
                if (requestKeywords != null) {
                    params.put("keywords", requestKeywords + "");
                }
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = webRequestUtils.synPost("https://m.gateway.example/gateway/getPageMedGuideForDoctor.action", params);
                // A null or empty body is treated as a failure, the same as an exception.
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    msg.getData().putInt("pageNumber", pageNumber);
                    msg.getData().putString("keywords", requestKeywords);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failure path: close the indicator, then show the generic error toast.
            handler.sendEmptyMessage(4);
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取临床指南失败");
            handler.sendMessage(msg);
            super.run();
        }
    }//end getDoctorSubcribeGuidesThread
    /*********阅读记录****************/
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            try {
                // Nothing is sent when the clicked guide has no id.
                if (UtilString.isNotBlank(browserId)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("fromAccountType", "doctor");
                    params.put("fromAccountNo", doctorAccountNo);
                    params.put("objectType", browserType);
                    params.put("objectId", browserId + "");
                    params.put("title", browserTitle);
                    WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                    webRequestUtils.synPost("https://m.gateway.example/gateway/saveBrowseRecords.action", params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }//end saveBrowseRecordsThread

    /**
     * Static and holding only a weak reference, so pending messages do not keep a finished
     * activity in memory. Messages that arrive after it is collected are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<MedGuiodeActivity> mActivity;

        MyHandler(MedGuiodeActivity activity) {
            mActivity = new WeakReference<MedGuiodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedGuiodeActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    // Stale replies are dropped. If the user typed "ab" and then "abc", the reply
                    // tagged "ab" no longer matches "abc". A late page 2 reply after a pull-down
                    // reset to page 1 is also dropped.
                    if (data.getInt("pageNumber") != theActivity.myPageNumber
                            || !TextUtils.equals(data.getString("keywords"), theActivity.keywords)) {
                        break;
                    }
                    theActivity.parseMedGuides(data.getString("resultJsonStr"));
                    break;
                case 3:
                    // After a failed pull-up the page step is undone. A failed request for page 3
                    // sets the page back to 2, so the next pull-up asks for page 3 again.
                    if (theActivity.refreshMode == 2 && theActivity.myPageNumber > 1) {
                        theActivity.myPageNumber -= 1;
                    }
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
            }
        }
    }
}
