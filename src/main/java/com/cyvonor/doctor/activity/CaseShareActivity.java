/*
 * Shows a paged list of shared medical cases for the logged-in doctor and lets the doctor search,
 * like, favorite, open and share each case. Each network call runs on its own worker thread, posts
 * form parameters with WebRequestUtils.synPost, and hands the JSON reply back to the main thread
 * through MyHandler under a numeric message code, where an after* or show method updates caseList
 * and refreshes the adapter. Pull-down, a new search or a returned new case reloads page 1, which
 * replaces the list; pull-up requests the next page until totalPages is reached and appends it.
 * Per-case actions first look up the tapped case by id and store it in the caseId field, and the
 * worker thread and the reply handler both read that field later. Sharing goes through a share
 * board (request 31), a group picker (request 32) and a confirmation dialog before the group share
 * request is sent.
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
import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.htmlcleaner.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *病历分享
 */
public class CaseShareActivity extends BaseActivity {


    /**
     * Pull-to-refresh list bound to the adapter over caseList; set to BOTH so pull-down reloads
     * and pull-up pages forward.
     */
    @ViewInject(id = R.id.lv_caseshare)
    private PullToRefreshListView caseListLV;


    private Context context;
    private SharedPreferences sharedata;
    private MyHandler handler;
    /**
     * Read from the "loginname" preference with an empty-string fallback and sent as fromAccountNo
     * on every request.
     */
    private String doctorAccountNo;
    private CaseShareAdapter csAdapter;

    private int currentPage = 0;
    /**
     * Page count from the last ACK list reply and the upper bound for pull-up paging; it stays 0
     * until a reply arrives, so a pull-up before that sends no request.
     */
    private int totalPages = 0;
    private List<CaseShare> caseList;
    private boolean isLoading;
    /**
     * One-based page the next list request asks for; showCaseList clears the list only when it is
     * 1, so page 1 replaces the contents and later pages append.
     */
    private int myPageNumber = 1;
    private int pageSize;
    private int totalCount;

    /**
     * 1 for pull-down, 2 for pull-up; onLoadFailed rolls back myPageNumber only in mode 2.
     */
    private int refreshMode = 1;

    /**
     * Filled from the optional "tips" field of the list reply and passed on to
     * CaseShareNewActivity.
     */
    private String caseShareRewardTips = "";
    /**
     * Case the most recent per-case action targets; set on the main thread before a worker starts,
     * then read by that worker and by the matching after* method, so a second action started
     * before the first reply arrives makes both replies apply to the second case.
     */
    private Long caseId;
    private DialogSelect existDialog;
    /**
     * Starts from the intent extras and is replaced by the group picker result; groupName appears
     * in the confirmation text and groupNo is sent with the share.
     */
    private String groupNo;
    private String groupName;
    /**
     * Case title, or content when the title is blank, cut to at most 20 characters and sent as the
     * browse record title.
     */
    private String shareTitle;
    /**
     * Set only when a detail page is opened; saveBrowseRecordsThread sends nothing while it is
     * null.
     */
    private Long browseObjectId = null;
    private String objectType = "";

    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView clearKewordIV;

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    private String catalogId;
    private Long selectedArticleId;
    private TextWatcher searchTextWatcher;
    /**
     * Latest search box text, set by the text watcher; the list request includes it only when it
     * is not blank.
     */
    private String keywords;
    private PullToRefreshListView rewardsLV;

    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;

    @ViewInject(click="click", id = R.id.rl_new_case)
    private RelativeLayout newCaseRL;

    @ViewInject(id = R.id.tv_page_title)
    private TitleTextView pageTitleTV;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the injected view fields are used below.
        setContentView(R.layout.activity_case_share);

        context = CaseShareActivity.this;
        // Created here on the main thread, so its no-argument Handler constructor binds it to the
        // main looper and every reply handler below runs on the UI thread.
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        this.groupNo = intent.getStringExtra("groupNo");
        this.groupName = intent.getStringExtra("groupName");


        caseList = new ArrayList<CaseShare>();
        // The adapter gets the same caseList instance and the handler, so clearing or adding to
        // caseList followed by notifyDataSetChanged redraws the rows.
        csAdapter = new CaseShareAdapter(this, caseList,false,handler,true);
        caseListLV.setAdapter(csAdapter);

        caseListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
            }
        });
        //添加下拉刷新事件监听器
        caseListLV.setMode(PullToRefreshBase.Mode.BOTH);
        caseListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 makes showCaseList clear the list before adding the reply, so pull-down
                // replaces rather than appends.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                searchCaseShare();


            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {


                Log.e("上拉加载", "上拉加载");
                // Example: with totalPages 3 and page 3 shown, a pull-up makes the page 4, which
                // exceeds 3, so no request is sent and code 4 ends the indicator a second later;
                // the page stays advanced until a pull-down or a search resets it to 1.
                myPageNumber += 1;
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


        initView();
        // Clearing focus runs the focus listener's unfocused branch, which hides the cancel button
        // and shows the search hint, before the first page-1 load starts.
        mSearchET.clearFocus();
        searchCaseShare();

    }

    //初始化view的各控件
    private void initView() {
        // Every text change, including setText("") from the clear and cancel actions and setText
        // from a tag search, stores the text as keywords and starts a page-1 load.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                keywords = s.toString();
                // The clear icon is shown only while there is text to clear.
                if (!Utils.isEmptyString(keywords)) {
                    clearKewordIV.setVisibility(View.VISIBLE);
                } else {
                    clearKewordIV.setVisibility(View.GONE);
                }
                myPageNumber = 1;
                searchCaseShare();


            }
        };
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused the hint is emptied and the cancel button shown; when focus
                // leaves, the hint returns and the cancel button hides.
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);

                    SpannableString ss = new SpannableString("");


                    // Size 14 in dip units (second argument true); the hint is set as spanned text
                    // so it keeps this size independent of the field's own text size.
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);

                    SpannableString ss = new SpannableString("搜索疾病，如新型肺炎");


                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Only the IME search action is consumed (returns true); the search itself is
                // already driven by the text watcher, so this branch just keeps the cancel button
                // visible.
                if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    flag = true;
                }
                return flag;
            }
        });


        mSearchET.addTextChangedListener(searchTextWatcher);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; request codes are 30 for the detail page, 2 for a
        // new case, 31 for the share board and 32 for the group picker.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 30:
                    if (data != null) {

                        // getLongExtra returns a primitive that is boxed here, so the value is
                        // never null and 0 means nothing was deleted; example: 57 removes the list
                        // entry whose caseId is 57.
                        Long deletedCaseId = data.getLongExtra("deletedCaseId", 0l);
                        if (deletedCaseId != null && deletedCaseId > 0) {
                            for (CaseShare cs : caseList) {
                                if (cs.getCaseId().longValue() == deletedCaseId.longValue()) {
                                    // The loop breaks right after removing, so the for-each
                                    // iterator is never advanced past the change and no
                                    // ConcurrentModificationException is raised.
                                    caseList.remove(cs);
                                    break;
                                }
                            }
                            csAdapter.notifyDataSetChanged();

                        }
                    } else {
                        // A successful detail result without data closes this screen as well and
                        // passes RESULT_OK to the caller.
                        setResult(RESULT_OK);
                        finish();
                    }

                    break;
                case 2:
                    // A new case was created, so page 1 is reloaded to include it.
                    myPageNumber = 1;
                    searchCaseShare();
                    break;
                // The share board's 群聊 opens the group picker (request 32); the picked group gets
                // the case after confirming, as NewsListFragment does.
                case 31:
                    if (data != null && "chatGroup".equals(data.getStringExtra("shareWay"))) {
                        startActivityForResult(new Intent(context, DoctorJoinedGroupsActivity.class), 32);
                    }
                    break;
                case 32:
                    // The picked group replaces any group passed in the starting intent before the
                    // confirmation dialog is built.
                    groupNo = data.getStringExtra("groupNo");
                    groupName = data.getStringExtra("groupName");
                    gotoShareToGroup();
                    break;

            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void gotoShareToGroup() {
        // Confirming dismisses the dialog and then posts the share for the case held in
        // this.caseId to the group picked (groupNo).
        existDialog = new DialogSelect(context, "您确定分享病例到" + groupName + "吗？", "", null,null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // The share reply comes back as code 12 and is handled by
                        // afterShareToGroup.
                        new CaseShareActivity.shareToGroupThread().start();
                        break;
                    default:
                        break;

                }

            }
        });
        // Kept in a field so its own click listener can dismiss it and onDestroy can dismiss it if
        // the screen closes while it is showing.
        existDialog.show();
    }

    /**
     * Click target bound by the ViewInject click attribute for the cancel, clear, new-case and
     * back views.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel_search:
                cancelSearch();
                break;
            case R.id.iv_close:
                // Emptying the text fires the watcher, which reloads page 1 with no keywords.
                mSearchET.setText("");
                break;
            case R.id.rl_new_case:
                Intent i = new Intent();
                i.setClass(context, CaseShareNewActivity.class);
                i.putExtra("caseShareRewardTips", caseShareRewardTips);
                // Request code 2 makes a successful return reload page 1.
                startActivityForResult(i, 2);
                break;
            case R.id.toback:
                finish();
                break;
        }
    }
    /**
     * setText("") fires the watcher and reloads the unfiltered list; clearFocus then runs the
     * focus listener, which restores the hint.
     */
    private void cancelSearch() {
        cancelSearchTV.setVisibility(View.GONE);
        mSearchET.setText("");
        mSearchET.clearFocus();
        hideSoftKeyboard();
    }
    /**
     * 隐藏键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token so the keyboard hides whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    /**
     * 查询病例分享
     */
    private void searchCaseShare() {
        // Each call starts a new thread without checking isLoading, so several loads can be in
        // flight and their replies reach showCaseList in the order they arrive.
        new GetCaseShareThread().start();
    }
    /**
     * Reads myPageNumber, keywords and the other fields when the thread runs, not when it was
     * started, so changes made in between go into the request.
     */
    private class GetCaseShareThread extends Thread {

        public void run() {
            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("pageNumber", myPageNumber + "");
                paramsMap.put("pageSize", pageSize + "");
                if(!UtilString.isBlank(keywords)){
                    paramsMap.put("keywords", keywords);
                }
                String jsonString = WebRequestUtils.getInstance(context).synPost("https://m.casecenter.example/gateway/loadCaseShareList.action", paramsMap);

                isLoading = false;

                // A non-null reply is passed to the main thread as code 5 with the JSON under
                // "resultJsonStr", where showCaseList parses it.
                if (jsonString != null) {

                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(msg);

                } else {
                    // A null response sends code 4, which hides the loading dialog and completes
                    // the refresh indicator.
                    onLoadFailed();
                }

                super.run();
            } catch (Exception e) {
                // Any exception, including from the request itself, takes the same failure path as
                // a null reply.
                Log.e("GetArticleThread===", "出错了");
                e.printStackTrace();
                onLoadFailed();
            }
        }

        /**
         * Example: a pull-up from page 2 asks for page 3 and fails, so the page drops back to 2
         * and the next pull-up asks for 3 again; failures of page-1 loads leave the page at 1.
         */
        private void onLoadFailed() {
            isLoading = false;
            if (refreshMode == 2 && myPageNumber > 1) {
                myPageNumber -= 1;
            }
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Matches the case by comparing the id's string form with the message text, so "57" finds the
     * entry whose caseId is 57; an unknown id does nothing.
     */
    private void shareToFriend(String caseId) {
        try {


            CaseShare cs = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare item = caseList.get(i);
                if (caseId != null && caseId.equals(item.getCaseId() + "")) {
                    cs = item;
                    break;
                }
            }

            if (cs != null) {

                // Stored so a group share picked later through requests 31 and 32 sends this case.
                this.caseId = cs.getCaseId();


                Intent i = new Intent();
                i.setClass(context, CustomShareBoard.class);
                i.putExtra("inviteOption", 1);
                i.putExtra("inviteDoctor", -3);
                // Picture cases share their content and first picture; other cases share the
                // title, or the content when the title is blank.
                if (cs.getCaseType().equals("pic")) {
                    i.putExtra("title", "病例分享");
                    i.putExtra("content", cs.getContent());
                    i.putExtra("picUrl", cs.getPics().get(0));
                } else {
                    i.putExtra("title", "病例分享");

                    String subTitle = cs.getTitle();
                    i.putExtra("content",  UtilString.isBlank(subTitle) ? cs.getContent() : subTitle);
                }
                i.putExtra("shareUrl", cs.getShareUrl());
                i.putExtra("doctor", cs.getDoctor());
                i.putExtra("shareType", "caseShare");
                i.putExtra("groupNo", "");
                i.putExtra("groupName", "");
                i.putExtra("shareByGroup",true);
                // Request 31 lets onActivityResult open the group picker when the board reports
                // shareWay "chatGroup".
                startActivityForResult(i, 31);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void gotoSearchByTag(String searchTag) {

        // Focusing first shows the cancel button and empties the hint; setText then runs the text
        // watcher, which stores the tag as keywords and resets myPageNumber to 1 before the load.
        mSearchET.requestFocus();
        mSearchET.setText(searchTag);
        searchCaseShare();

    }


    /**
     * On an ACK reply, marks the case held in caseId as not favorited and redraws; an empty or
     * non-ACK reply changes nothing, and a reply without errorCode throws inside the try and is
     * only logged.
     */
    private void afterDelFavorite(String jsonResult) {
        try {


            if (!TextUtils.isEmpty(jsonResult)) {

                JSONObject jsonObj = new JSONObject(jsonResult);
                String errorCode = jsonObj.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare cs = caseList.get(i);
                        if (caseId != null && caseId.longValue() == cs.getCaseId().longValue()) {

                            cs.setFavorited(0);

                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }

    }

    /**
     * Same flow as afterDelFavorite but marks the case in caseId as favorited (1) after an ACK
     * reply.
     */
    private void afterAddFavorite(String jsonResult) {
        try {


            if (!TextUtils.isEmpty(jsonResult)) {

                JSONObject jsonObj = new JSONObject(jsonResult);
                String errorCode = jsonObj.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare cs = caseList.get(i);
                        if (caseId != null && caseId.longValue() == cs.getCaseId().longValue()) {

                            cs.setFavorited(1);

                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }

    }

    /**
     * Updates the count locally instead of reloading; example: likeNum 4 becomes 5 and followed
     * becomes 1, which makes the next tap send an unlike.
     */
    private void afterLike(String jsonResult) {
        try {


            if (!TextUtils.isEmpty(jsonResult)) {

                JSONObject jsonObj = new JSONObject(jsonResult);
                String errorCode = jsonObj.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare cs = caseList.get(i);
                        if (caseId != null && caseId.longValue() == cs.getCaseId().longValue()) {

                            cs.setLikeNum(cs.getLikeNum() + 1);
                            cs.setFollowed(1);

                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }

    }

    /**
     * Reverses afterLike locally; example: likeNum 5 becomes 4 and followed becomes 0.
     */
    private void afterUnLike(String jsonResult) {
        try {


            if (!TextUtils.isEmpty(jsonResult)) {

                JSONObject jsonObj = new JSONObject(jsonResult);
                String errorCode = jsonObj.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare cs = caseList.get(i);
                        if (caseId != null && caseId.longValue() == cs.getCaseId().longValue()) {

                            cs.setLikeNum(cs.getLikeNum() - 1);
                            cs.setFollowed(0);

                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }

    }

    /**
     * Reached by codes 12 and 35; an ACK shows a toast, returns RESULT_OK and closes the screen,
     * while a non-ACK reply leaves it open with no message.
     */
    private void afterShareToGroup(String jsonResult) {
        try {


            if (!TextUtils.isEmpty(jsonResult)) {

                JSONObject jsonObj = new JSONObject(jsonResult);
                String errorCode = jsonObj.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }

    }

    private void showCaseList(String jsonResult) {
        try {

            // Locked on the list so the clear-and-add sequence is done as one step with respect to
            // any other code locking the same list.
            synchronized (caseList) {
                if (!TextUtils.isEmpty(jsonResult)) {

                    JSONObject jsonObj = new JSONObject(jsonResult);
                    String errorCode = jsonObj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (jsonObj.has("tips")) {
                            caseShareRewardTips = jsonObj.getString("tips");
                        }
                        // totalPages is read without a has() check, so a reply lacking it throws,
                        // is caught, and the list keeps its old contents.
                        totalPages = jsonObj.getInt("totalPages");
                        JSONArray jsonArray = jsonObj.getJSONArray("cases");
                        // Example: a page-1 reply replaces all entries; a page-2 reply adds its
                        // cases after the page-1 entries.
                        if (myPageNumber == 1) {
                            caseList.clear();
                        }


                        for (int i = 0; i < jsonArray.length(); i++) {
                            CaseShare cs = JsonUtil.genCaseShare(jsonArray.getJSONObject(i));
                            caseList.add(cs);
                        }
                    }
                }

                // Runs for non-ACK and empty replies too, so the refresh indicator ends whenever
                // parsing does not throw.
                csAdapter.notifyDataSetChanged();
                caseListLV.onRefreshComplete();


            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    private void closeLoading() {
        // Ends the pull-to-refresh indicator without touching the list; reached through code 4.
        caseListLV.onRefreshComplete();
    }

    @Override
    protected void onDestroy() {

        // Dismissed before the window goes away so a still-open dialog is not leaked with the
        // destroyed activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();

    }


    /**
     * Static, holding the activity only through a WeakReference, so messages still queued do not
     * keep a finished activity in memory; messages that arrive after the activity is collected are
     * dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<CaseShareActivity> mActivity;

        MyHandler(CaseShareActivity activity) {
            mActivity = new WeakReference<CaseShareActivity>(activity);

        }


        @Override
        public void handleMessage(Message msg) {
            CaseShareActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // The loading dialog is hidden for every message code, including codes that match no
            // case below.
            theActivity.hideLoadingDialog();

            switch (msg.what) {
                case 1:

                    // Code 1 only shows a success toast.
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();


                    break;
                case 12:

                    theActivity.afterShareToGroup(msg.getData().getString("resultJsonStr"));


                    break;
                case 21:
                    // Codes 21 to 25 read a caseId or searchTag string from the message data and
                    // route to the per-case actions; this handler is also passed to
                    // CaseShareAdapter when it is built.
                    theActivity.addLikeNum(msg.getData().getString("caseId"));

                    break;
                case 22:
                    theActivity.addFavorite(msg.getData().getString("caseId"));
                    break;
                case 23:
                    theActivity.shareToFriend(msg.getData().getString("caseId"));
                    break;

                case 24:
                    theActivity.gotoCaseShareDetail(msg.getData().getString("caseId"));
                    break;

                case 25:

                    theActivity.gotoSearchByTag(msg.getData().getString("searchTag"));
                    break;
                case 3:
                    // Code 3 carries a ready-made message, sent by shareToGroupThread when its
                    // request throws.
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity,
                            errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
                case 5:

                    // Code 5 carries the list reply from GetCaseShareThread.
                    theActivity.showCaseList(msg.getData().getString("resultJsonStr"));


                    break;
                case 31:

                    // Codes 31 to 35 carry JSON replies for like, add favorite, remove favorite,
                    // unlike and group share.
                    theActivity.afterLike(msg.getData().getString("resultJsonStr"));

                    break;
                case 32:
                    theActivity.afterAddFavorite(msg.getData().getString("resultJsonStr"));
                    break;
                case 33:
                    theActivity.afterDelFavorite(msg.getData().getString("resultJsonStr"));
                    break;
                case 34:
                    theActivity.afterUnLike(msg.getData().getString("resultJsonStr"));
                    break;
                case 35:
                    theActivity.afterShareToGroup(msg.getData().getString("resultJsonStr"));
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Looks up the case by the string form of its id, records a browse entry in the background,
     * and opens the detail page under request 30.
     */
    private void gotoCaseShareDetail(String caseId) {
        try {


            CaseShare cs = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare item = caseList.get(i);
                if (caseId != null && caseId.equals(item.getCaseId() + "")) {
                    cs = item;
                    break;
                }
            }

            if (cs != null) {
                this.caseId = cs.getCaseId();
                shareTitle = cs.getTitle();
                if (UtilString.isBlank(shareTitle)) {
                    shareTitle = cs.getContent();
                }

                // Example: a blank title and a 30-character content give a shareTitle of the
                // content's first 20 characters.
                if (shareTitle != null && shareTitle.length() > 20) {
                    this.shareTitle = shareTitle.substring(0, 20);
                }


                this.objectType = "caseShare";
                this.browseObjectId = this.caseId;
                // Started before the detail page opens; its reply is discarded, so a failed record
                // never blocks navigation.
                new CaseShareActivity.saveBrowseRecordsThread().start();

                Intent intent = new Intent();
                intent.putExtra("caseId", cs.getCaseId() + "");
                intent.setClass(context, CaseShareDetailActivity.class);
                startActivityForResult(intent, 30);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Toggles the like: followed equal to 1 sends an unlike, while null or any other value sends a
     * like.
     */
    private void addLikeNum(String caseId) {
        try {


            CaseShare cs = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare item = caseList.get(i);
                if (caseId != null && caseId.equals(item.getCaseId() + "")) {
                    cs = item;
                    break;
                }
            }

            if (cs != null) {
                this.caseId = cs.getCaseId();
                if (cs.getFollowed() != null && cs.getFollowed() == 1) {

                    new CaseShareActivity.unLikeThread().start();
                } else {
                    new CaseShareActivity.addLikeNumThread().start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles the favorite: favorited equal to 1 removes it, while null or any other value adds
     * it.
     */
    private void addFavorite(String caseId) {
        try {


            CaseShare cs = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare item = caseList.get(i);
                if (caseId != null && caseId.equals(item.getCaseId() + "")) {
                    cs = item;
                    break;
                }
            }

            if (cs != null) {
                this.caseId = cs.getCaseId();
                if (cs.getFavorited() != null && cs.getFavorited() == 1) {
                    new CaseShareActivity.delFavoriteThread().start();
                } else {

                    new CaseShareActivity.addFavoriteThread().start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the browse record built from browseObjectId and shareTitle as they are when the thread
     * runs; the reply is ignored and errors are only printed.
     */
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            try {
                if (browseObjectId != null) {

                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("fromAccountType", "doctor");
                    paramsMap.put("fromAccountNo", doctorAccountNo);
                    paramsMap.put("objectType", "caseShare");
                    paramsMap.put("objectId", "" + browseObjectId);
                    paramsMap.put("title", shareTitle);
                    WebRequestUtils.getInstance(context.getApplicationContext()).synPost("https://m.casecenter.example/gateway/saveBrowseRecords.action", paramsMap);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }
    /**
     * Sends caseId and groupNo; the reply goes back as code 12, and an exception becomes code 3
     * with a network error toast.
     */
    private class shareToGroupThread extends Thread {
        public void run() {
            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                // String concatenation turns the boxed caseId into its decimal text, or "null"
                // when no case was picked.
                paramsMap.put("caseId", "" + caseId);
                paramsMap.put("groupNo", groupNo);


                String jsonString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.casecenter.example/gateway/shareCaseToChatGroup.action", paramsMap);
                Log.e("请求返回", jsonString);
                Message msg = handler.obtainMessage(12);
                msg.getData().putString("resultJsonStr", jsonString);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Likes the case held in caseId; the reply goes to afterLike as code 31.
     */
    private class addLikeNumThread extends Thread {
        public void run() {
            super.run();

            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("caseId", "" + caseId);


                String jsonString = WebRequestUtils.getInstance(context).synPost("https://m.casecenter.example/gateway/likeCaseShare.action", paramsMap);
                Log.e("请求返回", jsonString);
                Message msg = handler.obtainMessage(31);
                msg.getData().putString("resultJsonStr", jsonString);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(99);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Adds the case in caseId as a favorite, sending it as objectId with favoriteType "caseShare";
     * the reply goes to afterAddFavorite as code 32.
     */
    private class addFavoriteThread extends Thread {
        public void run() {
            super.run();

            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("objectId", "" + caseId);
                paramsMap.put("favoriteType", "caseShare");


                String jsonString = WebRequestUtils.getInstance(context).synPost("https://m.casecenter.example/gateway/addFavorite.action", paramsMap);
                Log.e("请求返回", jsonString);
                Message msg = handler.obtainMessage(32);
                msg.getData().putString("resultJsonStr", jsonString);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(99);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Removes the favorite for the case in caseId with the same parameters as adding; the reply
     * goes to afterDelFavorite as code 33.
     */
    private class delFavoriteThread extends Thread {
        public void run() {
            super.run();

            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("objectId", "" + caseId);
                paramsMap.put("favoriteType", "caseShare");


                String jsonString = WebRequestUtils.getInstance(context).synPost("https://m.casecenter.example/gateway/delFavorite.action", paramsMap);
                Log.e("请求返回", jsonString);
                Message msg = handler.obtainMessage(33);
                msg.getData().putString("resultJsonStr", jsonString);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(99);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Removes the like for the case in caseId; the reply goes to afterUnLike as code 34.
     */
    private class unLikeThread extends Thread {
        public void run() {
            super.run();

            try {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("caseId", "" + caseId);


                String jsonString = WebRequestUtils.getInstance(context).synPost("https://m.casecenter.example/gateway/unlikeCaseShare.action", paramsMap);
                Log.e("请求返回", jsonString);
                Message msg = handler.obtainMessage(34);
                msg.getData().putString("resultJsonStr", jsonString);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(99);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }

        }
    }

}
