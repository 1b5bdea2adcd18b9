/*
 * Lets a doctor search clinical guidelines by keyword and shows the matches in a pull-to-refresh
 * list that pages in both directions. Each non-blank edit of the search box, and each pull down or
 * pull up, starts a worker thread that posts the form parameters and hands the response text to
 * the handler as a message. The handler runs on the main thread. It drops replies whose keyword no
 * longer matches the current search text and passes the rest to the parser, which fills the shared
 * list behind the adapter. The current page, the total page count and the refresh mode are shared
 * by the listeners, the parser and the error path, which rolls back a failed page advance.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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

public class MedGuideSearchActivity extends BaseActivity {

    @ViewInject(id = R.id.lv_newslist)
    private PullToRefreshListView listView;

    @ViewInject(id = R.id.title_tv)
    private TitleTextView pageTitleTV;

    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;

    @ViewInject(id = R.id.iv_close, click = "click")
    private ImageView closeIV;

    @ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;

    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;

    /** 指南列表适配器 */
    private MedGuideAdapter mAdapter;
    private Context context;
    private SharedPreferences sharedata;
    
    private boolean isLoading;
    private TextWatcher watcher;
    private String doctorAccountNo;
    private String pageTitle;

    private DialogSelect existDialog;

    private Intent intent;

    private String catalogId;
    private String journalId;
    private String diseaseName;

    /** 总页数 */
    private int totalPages = 0;
    /** 当前第几页 */
    private int myPageNumber = 1;
    /**
     * 刷新模式，1是下拉刷新，2是上拉加载的刷新
     */
    private int refreshMode = 1;
    /** 指南数据 */
    List<MedGuide> detailList = new ArrayList<MedGuide>();
    /**
     * Created in onCreate before any listener can fire; worker threads post their results through
     * it, so it must exist before loadJournals is first called.
     */
    private MyHandler handler;
    /**
     * Holds the current trimmed search text and starts empty; each reply carries the keyword it
     * searched, which is compared with this value to decide whether the reply is still current.
     */
    private String searchKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_guide_search);
        handler = new MyHandler(this);
        context = this;
        // The login name read from this store is sent as the requesting account in every search;
        // if it is absent, the empty string is sent.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        doctorAccountNo = sharedata.getString("loginname", "");
        // The list and adapter are set up before the search box, so the watcher's first load
        // already has an adapter to notify.
        initCatalogView();
        initSearchView();
        mSearchET.requestFocus();
        // The box takes focus first, and the keyboard is toggled 500 ms later on the handler, once
        // the window can receive it.
        openKeyboard(handler, 500);
    }

    /**
     * toggleSoftInput flips the keyboard state, so this shows the keyboard only when it is
     * currently hidden.
     */
    @Override
    protected void openKeyboard(Handler handler, int time) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, time);
    }

    /**
     * Each call starts a fresh thread and nothing stops one already running, so replies can arrive
     * out of order; the keyword check in the handler sorts them out.
     */
    private void loadJournals(){
        new getMedGuidesByJournalThread().start();
    }

    private void initCatalogView() {
        // Later updates change this same list in place and then call notifyDataSetChanged, so the
        // object passed here must stay the one in use.
        detailList.clear();
        mAdapter = new MedGuideAdapter(context, doctorAccountNo, detailList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // BOTH enables pull down, which reloads page 1, and pull up, which asks for the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The parser clears the list only when the page is 1, so resetting here makes a
                // pull down replace the results instead of appending to them.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;

                loadJournals();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page is advanced before the bound check. With totalPages 3 and current page
                // 3, the page becomes 4, which exceeds 3, so no request is made and only the
                // indicator is stopped.
                ++myPageNumber;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadJournals();
                } else {
                    Log.e("总大小", detailList.size() + "");
                    // Waiting one second before sending message 4 keeps the indicator from
                    // stopping at the same moment it appears.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 停止刷新
                            if (handler != null) {
                                handler.sendEmptyMessage(4);
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                //清空搜索框的搜索文本
                mSearchET.setText("");
                // setText("") already runs the watcher, which empties the keyword and hides this
                // icon without loading because the text is blank. Any reply still in flight then
                // fails the keyword check and is discarded.
                searchKeyword = "";
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_cancel_search:
                finish();
                hideSoftKeyboard();
                break;
        }
    }

    /**
     * Makes one blocking POST off the main thread, reading the page number and keyword when it
     * runs. It replies with what 1 carrying the body and the keyword used, or with what 3 carrying
     * an error text on an empty body or any exception.
     */
    private class getMedGuidesByJournalThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("pageNumber", myPageNumber + "");
                // The same keyword is attached to the reply, so the handler can tell whether the
                // user has typed something else since.
                String keyword = searchKeyword == null ? "" : searchKeyword;
                params.put("keywords", keyword);

                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://gateway-host.example/gateway/getPageMedGuideByJournal.action", params);
                // A null or empty body is treated the same as a thrown exception.
                if (jsonStr != null && jsonStr.length() > 0) {
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("resultJsonStr", jsonStr);
                    message.getData().putString("keyword", keyword);
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage(3);
                    message.getData().putString("errorMsg", "获取临床指南失败");
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "获取临床指南失败");
                handler.sendMessage(message);
            }
            super.run();
        }
    }

    /**
     * Every message path in the handler ends here, directly or through message 4, so a finished
     * request always stops the indicator.
     */
    private void closeLoading() {
        listView.onRefreshComplete();
    }

    @Override
    protected void onDestroy() {
        // loadingDialog comes from the base activity and is dismissed so it is not left on a
        // destroyed window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after it is collected are ignored. Codes: 1 is a result, 3 an error, 4
     * stops the refresh indicator.
     */
    static class MyHandler extends Handler {

        WeakReference<MedGuideSearchActivity> mActivity;

        MyHandler(MedGuideSearchActivity activity) {
            mActivity = new WeakReference<MedGuideSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedGuideSearchActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Example: the user types ab and then abc. The reply for ab carries ab, which
                    // differs from the current abc, so it is dropped and only the indicator is
                    // stopped.
                    if (msg.getData().getString("keyword", "").equals(activity.searchKeyword)) {
                        activity.parseMedGuides(msg.getData().getString("resultJsonStr"));
                    } else {
                        activity.closeLoading();
                    }
                    break;
                case 3:
                    activity.closeLoading();
                    // A failed pull up undoes its page increment, for example from 3 back to 2, so
                    // the next pull up asks for page 3 again. Page 1 is never decremented.
                    if (activity.refreshMode == 2 && activity.myPageNumber > 1) {
                        activity.myPageNumber -= 1;
                    }
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    activity.closeLoading();
                    break;
            }
        }
    }

    /**
     * Runs on the main thread through the handler and stops the indicator first. When errorCode is
     * ACK, it reads totalPages and appends each data item, after clearing the list if the page is
     * 1. Any other code forwards the server's errorMsg as a what-3 message, and a JSON failure
     * forwards a generic text.
     */
    private void parseMedGuides(String jsonStr) {
        String errorMsg;
        try {
            handler.sendEmptyMessage(4);
            Log.e("指南===", jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            String errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if (myPageNumber == 1) {
                    detailList.clear();
                }
                Gson gson = new Gson();
                // Refreshed on every successful page; later pull ups are checked against it.
                totalPages = jsonObject.getInt("totalPages");
                JSONArray array = jsonObject.getJSONArray("data");
                if(array != null && array.length() > 0){
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is turned back into a string and mapped onto MedGuide by
                        // Gson's field-name matching.
                        MedGuide medGuide = gson.fromJson(array.getJSONObject(i).toString(), MedGuide.class);
                        detailList.add(medGuide);
                    }
                }
                mAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "获取临床指南失败";
        }
        Message message = handler.obtainMessage(3);
        message.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(message);
    }

    /**
     * 初始化搜索框
     */
    private void initSearchView() {
        watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed, so adding or removing only leading or trailing spaces does not change
                // the keyword.
                String temp = editable.toString().trim();
                if (!temp.equals(searchKeyword)) {
                    searchKeyword = temp;
                }
                if (UtilString.isNotBlank(temp)) {
                    closeIV.setVisibility(View.VISIBLE);
                } else {
                    closeIV.setVisibility(View.GONE);
                }

                // Every non-blank edit starts a new request thread, one per keystroke. Responses
                // for an older keyword are dropped, and the page number is reset here.
                if (UtilString.isNotBlank(searchKeyword)) {
                    myPageNumber = 1;
                    loadJournals();
                }
            }
        };

        mSearchET.addTextChangedListener(watcher);

        // While the box has focus, the hint is cleared and the cancel text is shown. When focus
        // leaves, the hint text returns, sized at 14 dip by the span.
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索指南制定者");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The search key only hides the keyboard, since results already load while typing;
                // returning true consumes the action.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //隐藏键盘
    }
}
