/*
 * Shows a doctor's paged list of patient chats fetched from a gateway endpoint, filtered by five
 * menu buttons and by a name keyword typed into the search box. The filter state lives in
 * startDate, endDate, reply, searchKeyword and myPageNumber. searchByDays and the search watcher
 * set that state, and loadDoctorPatients turns it into a POST. The response comes back through
 * onSuccess, which posts messages to MyHandler; the handler closes the refresh indicator and lets
 * afterLoadPatientList parse rows into lists on the main thread. Tapping a row opens an IM
 * conversation or a chat history screen.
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

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.UnReplyPatientAdapterV2;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO2;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未回复的患者列表
 */
public class DoctorUnReplyPatientsActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Message code that ends the pull-to-refresh indicator through closeLoading; MyHandler also
     * hides the loading dialog for every message it handles.
     */
    private static final int HANDLER_CLOSE_LOADING = 4;
    /**
     * Message code whose Bundle carries the raw response under "resultJsonStr" for
     * afterLoadPatientList.
     */
    private static final int HANDLER_AFTER_LOAD_PATIENT_LIST = 18;

    private Context context;

    @ViewInject(id = R.id.lv_patient, click = "")
    private PullToRefreshListView patientlistView;

    private UnReplyPatientAdapterV2 doctorListAdapter = null;

    /**
     * Read from the "loginname" preference in onCreate, sent as fromAccountNo and passed to the
     * adapter; it stays empty when that preference is missing.
     */
    private String doctorAccountNo = "";
    private String patientAccountNo = "";

    @ViewInject(id = R.id.search_edittext, click = "")
    private EditText mSearchET;

    /**
     * Trimmed, upper-cased text of the search box, sent as fullName.
     */
    private String searchKeyword = "";
    /**
     * Incremented for every request in loadDoctorPatients; a success callback whose captured
     * number no longer matches is discarded, so only the latest request can fill the list.
     */
    private int requestSeq = 0;// 当前列表请求序号

    private FinalDb finalDb;
    private TextWatcher watcher0;

    @ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;

    @ViewInject(id = R.id.rl_search, click = "click")
    private RelativeLayout searchBtnRL;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    /**
     * The list object handed to the adapter in initView; it is only cleared or appended to, never
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<ChatVO2> lists;

    private Doctor doctor;

    private SharedPreferences sharedata;
    private DialogSelect existDialog;

    private MyHandler handler;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView mBackIV;

    @ViewInject(id = R.id.tv_tips, click = "")
    private TextView tipsTV;

    @ViewInject(id = R.id.rl_all, click = "click")
    private RelativeLayout allRL;
    @ViewInject(id = R.id.tv_all, click = "")
    private TextView allTV;


    @ViewInject(id = R.id.rl_three_days, click = "click")
    private RelativeLayout threeRL;
    @ViewInject(id = R.id.tv_three_days, click = "")
    private TextView threeTV;


    @ViewInject(id = R.id.rl_seven_days, click = "click")
    private RelativeLayout sevenRL;
    @ViewInject(id = R.id.tv_seven_days, click = "")
    private TextView sevenTV;


    @ViewInject(id = R.id.rl_fourteen_days, click = "click")
    private RelativeLayout fourteenRL;
    @ViewInject(id = R.id.tv_fourteen_days, click = "")
    private TextView fourteenTV;

    @ViewInject(id = R.id.rl_wait_for_reply, click = "click")
    private RelativeLayout waitForReplyRL;
    @ViewInject(id = R.id.tv_wait_for_reply, click = "")
    private TextView waitForReplyTV;

    /**
     * Filled in onCreate in the same order as menuTitleList, so index i in both lists refers to
     * one button and its label; the index argument of searchByDays relies on that order.
     */
    private List<RelativeLayout> menuList = new ArrayList<>();
    private List<TextView> menuTitleList = new ArrayList<>();

    private boolean isLoading;

    private int mStart;
    private int mEnd;

    /**
     * Page count from the last successful response; pull-up loading stops once myPageNumber
     * exceeds it. It is zero until the first response, so a pull-up before then only closes the
     * indicator.
     */
    private int totalPages = 0;
    /**
     * One-based page sent as pageNumber; page 1 makes afterLoadPatientList clear lists before
     * appending.
     */
    private int myPageNumber = 1;
    private int refreshMode = 1;

    private List<String> picUrls;

    /**
     * Date range sent to the server; both are empty for every menu index except 1 and 2.
     */
    private String startDate = "", endDate = "";
    private boolean mFirstIn;
    /**
     * Reply filter: null leaves the parameter out, while menu indexes 3 and 4 send 1 and 0 as
     * "reply".
     */
    private Integer reply = null;

    private Integer firstEnter = 0;

    protected void onResume() {
        super.onResume();

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_unreply_patients);

        context = this;

        mFirstIn = true;
        picUrls = new ArrayList<>();

        handler = new MyHandler(this);
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
                4, new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Created before initView so the adapter is built with this instance.
        lists = new ArrayList<ChatVO2>();

        // The order here defines the menu index: 0 all, 1 three days, 2 seven days, 3 fourteen
        // days, 4 wait for reply.
        menuList.add(allRL);
        menuList.add(threeRL);
        menuList.add(sevenRL);
        menuList.add(fourteenRL);
        menuList.add(waitForReplyRL);


        menuTitleList.add(allTV);
        menuTitleList.add(threeTV);
        menuTitleList.add(sevenTV);
        menuTitleList.add(fourteenTV);
        menuTitleList.add(waitForReplyTV);

        // initView runs first because the response path calls doctorListAdapter, which initView
        // creates. The first load uses index 4, so the screen opens on the reply=0 filter with the
        // wait-for-reply button highlighted.
        initView();
        searchByDays(4, true);
    }

    /**
     * Click target named in the ViewInject annotations. Each menu button maps to the searchByDays
     * index that matches its position in menuList, while the search row opens DoctorChatsActivity
     * instead of filtering here.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                this.finish();
                break;

            case R.id.rl_search:
                Intent intent = new Intent();
                intent.setClass(context, DoctorChatsActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_wait_for_reply:
                searchByDays(4, true);
                break;

            case R.id.rl_all:
                searchByDays(0, true);
                break;

            case R.id.rl_three_days:
                searchByDays(1, true);
                break;

            case R.id.rl_seven_days:
                searchByDays(2, true);
                break;

            case R.id.rl_fourteen_days:
                searchByDays(3, true);
                break;

            default:
                break;
        }
    }

    /**
     * Sets the filter for one menu index, highlights that button and, when showDialog is true,
     * shows the loading dialog and fetches page 1. With showDialog false only the state and
     * highlight change, which lets the search watcher send its own request. Every call clears
     * reply first, so indexes 0 to 2 send no reply parameter. An index outside 0 to 4 keeps the
     * previous dates and highlights no button.
     */
    private void searchByDays(int index, boolean showDialog) {
        reply = null;
        tipsTV.setVisibility(View.GONE);

        if (index == 0) {//全部
            startDate = "";
            endDate = "";

        } else if (index == 1) {//最近3天
            // Window from three days before now up to now, both formatted with UtilDate.DATE_EN;
            // on day D it sends D-3 to D.
            startDate = UtilDate.formatDateToString(UtilDate.addDay(new Date(), -3), UtilDate.DATE_EN);
            endDate = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);

            tipsTV.setVisibility(View.VISIBLE);
            tipsTV.setText("以下患者您已回复过，最后一条消息为患者发的，可能还存在需要和患者继续沟通的，您酌情处理。");
        } else if (index == 2) {//4-7天前
            // Older window: on day D it sends D-7 as start and D-4 as end, which does not overlap
            // the D-3 to D range of index 1.
            startDate = UtilDate.formatDateToString(UtilDate.addDay(new Date(), -7), UtilDate.DATE_EN);
            endDate = UtilDate.formatDateToString(UtilDate.addDay(new Date(), -4), UtilDate.DATE_EN);

            tipsTV.setVisibility(View.VISIBLE);
            tipsTV.setText("以下患者您已回复过，最后一条消息为患者发的，可能还存在需要和患者继续沟通的，您酌情处理。");
        } else if (index == 3) {//已回复
            startDate = "";
            endDate = "";
            reply = 1;

            tipsTV.setVisibility(View.VISIBLE);
            tipsTV.setText("以下患者您回复过，最后一条消息为您发送，按回复时间排序。");
        } else if (index == 4) {//待回复
            startDate = "";
            endDate = "";
            reply = 0;

            tipsTV.setVisibility(View.VISIBLE);
            tipsTV.setText("以下患者已购买问诊服务，已发送消息等待您的回复，您回复一条消息后，算作接诊成功。");
        }

        Log.e("searchByDays===", startDate + "====" + endDate);
        // Every button is first reset to gray with the normal title color, then only the one at
        // index turns green with white text.
        for (int i = 0; i < menuList.size(); i++) {
            menuList.get(i).setBackground(context.getResources().getDrawable(R.drawable.button_corner5_light_gray_no_border));
            menuTitleList.get(i).setTextColor(context.getResources().getColor(R.color.news_title_color));

            if (i == index) {
                menuList.get(i).setBackground(context.getResources().getDrawable(R.drawable.button_corner5_green_no_border));
                menuTitleList.get(i).setTextColor(context.getResources().getColor(R.color.white));
            }
        }

        // Any filter change restarts paging, so the next response replaces lists rather than
        // appending to it.
        myPageNumber = 1;

        if (showDialog) {
            showLoadingDialog();
            loadDoctorPatients();
        }
    }

    /**
     * 隐藏查询时的加载loading
     */
    private void closeLoading() {
        // Ends the pull-to-refresh animation; it is reached only through HANDLER_CLOSE_LOADING
        // messages.
        patientlistView.onRefreshComplete();
    }

    /**
     * Builds the adapter and the list's click and refresh listeners once, guarded by the null
     * check, then wires the search box on every call. Any exception during setup is printed and
     * swallowed.
     */
    private void initView() {
        try {
            if (doctorListAdapter == null) {
                doctorListAdapter = new UnReplyPatientAdapterV2(DoctorUnReplyPatientsActivity.this,
                        doctorAccountNo, lists, handler);

                patientlistView.setAdapter(doctorListAdapter);
                patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        try {
                            // The click position is one ahead of the index in lists; a position of
                            // 0 yields index -1, which throws and is swallowed by the catch below,
                            // so nothing opens.
                            ChatVO2 chatVO2 = lists.get(position - 1);
                            String patientAccountNo = chatVO2.getPatientAccountNo();

                            // Rows with a group number open the group conversation, whose id is
                            // "group_" plus that number; other rows use a one-to-one "c2c_" id
                            // built from the patient account.
                            if (UtilString.isNotBlank(chatVO2.getGroupNo())) {
                                String conversation = "group_" + chatVO2.getGroupNo();
                                // The lookup is asynchronous: navigation happens only in
                                // onSuccess, and onError just logs the code and description, so
                                // after a failed lookup the user stays on this list.
                                V2TIMManager.getConversationManager().getConversation(conversation, new V2TIMValueCallback<V2TIMConversation>() {
                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) {
                                        Log.i("imsdk", "success");
                                        NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                        nomalConversation.navToDetail(DoctorUnReplyPatientsActivity.this.context);
                                    }
                                    @Override
                                    public void onError(int i, String s) {
                                        Log.i("imsdk", "failure, code:"+i+", desc:"+s);
                                    }
                                });
                            } else {
                                // For assistant users, only the "ananfordoctor" account opens a
                                // live conversation; every other patient opens ChatHistoryActivity
                                // with the account passed as the "patientAccountNo" extra.
                                if (isAssistant()) {//助理
                                    if (patientAccountNo.equals("ananfordoctor")) {
                                        String conversation = "c2c_" + patientAccountNo;
                                        V2TIMManager.getConversationManager().getConversation(conversation, new V2TIMValueCallback<V2TIMConversation>() {
                                            @Override
                                            public void onSuccess(V2TIMConversation v2TIMConversation) {
                                                Log.i("imsdk", "success");
                                                NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                                nomalConversation.navToDetail(DoctorUnReplyPatientsActivity.this.context);
                                            }
                                            @Override
                                            public void onError(int i, String s) {
                                                Log.i("imsdk", "failure, code:"+i+", desc:"+s);
                                            }
                                        });
                                    } else {//助理聊天记录
                                        Intent intent = new Intent(DoctorUnReplyPatientsActivity.this.context, ChatHistoryActivity.class);
                                        intent.putExtra("patientAccountNo", patientAccountNo);
                                        startActivity(intent);
                                    }
                                } else {
                                    String conversation = "c2c_" + patientAccountNo;
                                    V2TIMManager.getConversationManager().getConversation(conversation, new V2TIMValueCallback<V2TIMConversation>() {
                                        @Override
                                        public void onSuccess(V2TIMConversation v2TIMConversation) {
                                            Log.i("imsdk", "success");
                                            NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                            nomalConversation.navToDetail(DoctorUnReplyPatientsActivity.this.context);
                                        }

                                        @Override
                                        public void onError(int i, String s) {
                                            Log.i("imsdk", "failure, code:"+i+", desc:"+s);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // BOTH turns on pull-down to reload page 1 and pull-up to load the next page.
                patientlistView.setMode(PullToRefreshBase.Mode.BOTH);
                // Set a listener to be invoked when the list should be
                // refreshed.
                patientlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Resetting to page 1 makes afterLoadPatientList clear lists before the
                        // fresh rows arrive. The filter fields are left as they are, so the reload
                        // repeats the current filter and keyword.
                        myPageNumber = 1;
                        isLoading = true;
                        refreshMode = 1;
                        loadDoctorPatients();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        Log.e("上拉加载", "上拉加载");
                        // The page is advanced before the check: with totalPages 3 and page 3
                        // shown, a pull-up sets 4, which fails the check and only closes the
                        // indicator.
                        myPageNumber++;
                        refreshMode = 2;
                        if (myPageNumber <= totalPages) {
                            isLoading = true;
                            loadDoctorPatients();
                        } else {
                            // 没有更多数据，延时结束刷新
                            patientlistView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Sending through the handler also hides the loading dialog,
                                    // since MyHandler does that for every message.
                                    handler.sendEmptyMessage(HANDLER_CLOSE_LOADING);
                                }
                            }, 1 * 1000);
                        }
                    }
                });
            }

            initSearchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSearchView() {
        watcher0 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText("") in cancelSearch, so each change
                // sends a request. searchByDays(0, false) switches to the all filter, clears the
                // dates and reply and highlights the all button without loading; the explicit load
                // below then sends the keyword against that unfiltered range. Fast typing starts
                // overlapping requests, and requestSeq keeps only the last one's result.
                searchKeyword = editable.toString().trim().toUpperCase();
                myPageNumber = 1;
                searchByDays(0, false);
                loadDoctorPatients();
            }
        };

        // 焦点监听
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {
                // While the box has focus the hint is emptied and the cancel button shown; on
                // losing focus the hint returns at 14sp and the cancel button hides.
                if (focus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString(""); // 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); // 设置字体大小
                    // true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索"); // 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true); // 设置字体大小
                    // true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });

        // 回车监听
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Only the search IME action is consumed. The query already ran from the text
                // watcher, so this only hides the keyboard; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard(); // 点击查询按钮，隐藏输入法
                    flag = true;
                }
                return flag;
            }
        });

        // 添加监听器
        mSearchET.addTextChangedListener(watcher0);

        cancelSearchTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });
    }

    /**
     * 取消搜索，清空关键字
     */
    private void cancelSearch() {
        // Clearing the text fires the text watcher, which reloads with an empty keyword under the
        // all filter. The keyword is then cleared again and focus dropped, which through the focus
        // listener hides the cancel button and restores the hint.
        hideSoftKeyboard(); //隐藏键盘

        mSearchET.setText("");

        searchKeyword = "";
        mSearchET.clearFocus();

        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
       // Uses the decor view's window token, so the keyboard for this activity's window is closed
       // whichever view holds focus.
       InputMethodManager  imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 隐藏软键盘
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Posts the current filter state to the patient-list endpoint. pageNumber, startDate, endDate
     * and fullName are always sent, as empty strings when unset; reply is sent only when a menu
     * index set it. The callback is an inner object so the request number can be checked before
     * the activity's own onSuccess runs.
     */
    private void loadDoctorPatients() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("fromAccountType", "doctor");
        map.put("pageNumber", myPageNumber + "");
        map.put("startDate", startDate + "");
        map.put("endDate", endDate + "");
        map.put("fullName", (searchKeyword == null ? "" : searchKeyword));
        if (reply != null) {
            map.put("reply", reply + "");
        }

        // Captured per request: if the user types "A" then "AB", requests 1 and 2 are in flight.
        // When response 1 arrives requestSeq is already 2, so it is dropped and only the indicator
        // is closed.
        final int seq = ++requestSeq;
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-app.example/gateway/getPageDoctorChatPatients.action", map,
                new WebRequestUtils.CallBack<String>() {
                    @Override
                    public void onSuccess(String t, String body) {
                        if (seq == requestSeq) {
                            DoctorUnReplyPatientsActivity.this.onSuccess(t, body);
                        } else {
                            handler.sendEmptyMessage(HANDLER_CLOSE_LOADING);
                        }
                    }

                    @Override
                    public void onFailure(String t) {
                        // Failures are forwarded without the sequence check.
                        DoctorUnReplyPatientsActivity.this.onFailure(t);
                    }

                    public void onLoading(long count, long current) {
                    }
                });
    }

    /**
     * Parses one page of the server reply and adds it to lists. An errorCode of "ACK" means
     * success; any other code toasts errorMsg, and a parse error refreshes the adapter and then
     * toasts the fallback text. A blank result returns at once with no toast.
     */
    private void afterLoadPatientList(String result) {
        String message = "";

        try {
            Log.e("获取患者列表", result);

            if (UtilString.isBlank(result)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getString("errorCode").equals("ACK")) {
                // Page 1 replaces the list and later pages append, so rows follow the order in
                // which pages were fetched.
                if (myPageNumber == 1) {
                    lists.clear();
                }

                // Stored before the rows are parsed, so a later parse failure still leaves the new
                // page count in place.
                totalPages = jsonObject.getInt("totalPages");
                JSONArray jsonArray = jsonObject.getJSONArray("chats");
                // The empty view is driven only by the length of this page's array.
                if (jsonArray.length() == 0) {
                    emptyRL.setVisibility(View.VISIBLE);
                } else {
                    emptyRL.setVisibility(View.GONE);
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    ChatVO2 chatVO2 = new ChatVO2();
                    // patientName has no has() check either, so a missing name throws just like
                    // the two required fields below; optional fields are copied only when present
                    // and otherwise keep the ChatVO2 defaults.
                    chatVO2.setFullName(object.getString("patientName"));
                    if (object.has("sex")) {
                        chatVO2.setSex(object.getString("sex"));
                    }

                    if(object.has("marriage")) {
                        chatVO2.setMarriage(object.getString("marriage"));
                    }

                    if (object.has("lastMessage")) {
                        chatVO2.setLastMessage(object.getString("lastMessage"));
                    }
                    if (object.has("patientPic")) {
                        chatVO2.setPatientPic(object.getString("patientPic"));
                    }
                    if (object.has("lastTime")) {
                        chatVO2.setLastTime(object.getString("lastTime"));
                    }
                    if (object.has("avail")) {
                        chatVO2.setAvail(object.getInt("avail"));
                    }

                    // patientAccontNo (spelled as the server sends it) and chatId are read without
                    // a has() check. If either is absent, a JSONException ends the loop: rows
                    // already added stay in lists, the adapter is notified, and the generic
                    // failure toast is shown.
                    chatVO2.setPatientAccountNo(object.getString("patientAccontNo"));
                    chatVO2.setChatId(object.getLong("chatId"));

                    if (object.has("birthday")) {
                        chatVO2.setBirthday(object.getString("birthday"));
                    }

                    if (object.has("lastAccountNo")) {
                        chatVO2.setLastAccountNo(object.getString("lastAccountNo"));
                    }

                    if (object.has("groupNo")) {
                        chatVO2.setGroupNo(object.getString("groupNo"));
                    }

                    if (object.has("endTime")) {
                        chatVO2.setEndTime(object.getString("endTime"));
                    }

                    if (object.has("originalMessage")) {
                        chatVO2.setOriMsg(object.getString("originalMessage"));
                    }

                    lists.add(chatVO2);
                }
                // A single notification after the whole page keeps the adapter from redrawing once
                // per row.
                doctorListAdapter.notifyDataSetChanged();

                return;
            } else {
                message = jsonObject.getString("errorMsg");
            }
        } catch (Exception e) {
            // Rows added before the exception are kept and shown. message is always empty on this
            // path, so the fallback text is toasted.
            doctorListAdapter.notifyDataSetChanged();
        }

        if (UtilString.isBlank(message)) {
            message = "获取数据失败";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the activity through a WeakReference so queued or delayed messages do not keep a
     * finished activity alive; once the activity has been collected, messages are dropped. It is
     * created in onCreate, so it runs on the main thread's looper.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorUnReplyPatientsActivity> mActivity;

        MyHandler(DoctorUnReplyPatientsActivity activity) {
            mActivity = new WeakReference<DoctorUnReplyPatientsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorUnReplyPatientsActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message, whatever its code, hides the loading dialog first.
            theActivity.hideLoadingDialog();

            switch (msg.what) {
                case HANDLER_AFTER_LOAD_PATIENT_LIST:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadPatientList(resultJsonStr);
                    break;

                case HANDLER_CLOSE_LOADING:
                    theActivity.closeLoading();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Here url is the request address and result holds the response body. The address picks the
     * handler branch and the body is forwarded as "resultJsonStr". A blank body returns before the
     * refresh indicator is closed; only hideLoadingDialog has run by then.
     */
    @Override
    public void onSuccess(String url, String result) {
        hideLoadingDialog();

        if (UtilString.isBlank(result)) {
            return;
        }

        // Only responses from the patient-list address are handled; any other URL leaves the
        // method without closing the refresh indicator.
        if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/getPageDoctorChatPatients.action")) {
            // The close message is queued before the list message and the handler processes them
            // in order, so the indicator stops before the rows are parsed.
            handler.sendEmptyMessage(HANDLER_CLOSE_LOADING);//关闭刷新

            if (result != null) {
                Message msgLoadPatientList = handler.obtainMessage(HANDLER_AFTER_LOAD_PATIENT_LIST);
                msgLoadPatientList.getData().putString("resultJsonStr", result);
                handler.sendMessage(msgLoadPatientList);
            }
            return;
        }
    }

    @Override
    public void onFailure(String t) {
        // Only the dialog and refresh indicator are closed; no toast is shown and lists keeps its
        // previous rows.
        hideLoadingDialog();
        handler.sendEmptyMessage(HANDLER_CLOSE_LOADING);
    }
}
