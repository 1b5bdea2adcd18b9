/*
 * Shows the signed-in doctor's paged friend list with live search, plus a second, unpaged list of
 * doctors that accept transfers. Tapping a friend does one of three things: it returns the doctor
 * to the caller in recommend mode, opens a chat when launched from the conversation list, or
 * otherwise opens a detail screen whose OK result is passed back to this screen's caller. Each
 * network call runs on its own worker thread. The thread posts the raw response to MyHandler with
 * a message code, and the handler calls the matching parse method on the main thread. pageNumber,
 * searchKeyword and currentPage are shared state that the threads read only when they run.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorFriendAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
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
 * 我的医生朋友列表
 */
public class DoctorFriendsActivity extends BaseActivity {
    /**
     * Friend list for tab 0. The pull-to-refresh wrapper adds a header row, so item positions are
     * offset by one.
     */
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.rl_doctor_invite)
    private RelativeLayout inviteDoctorRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout menuLL;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.rl_menu1, click = "click")
    private RelativeLayout radio1;
    @ViewInject(id = R.id.rl_menu2, click = "click")
    private RelativeLayout radio2;
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.lv_exports)
    private ListView exportListView;
    /**
     * Rows for tab 1. afterGetExportSuccess replaces the whole list on every load; it is never
     * appended to.
     */
    private List<Doctor> exportList;
    private DoctorFriendAdapter exportAdapter;
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    private List<View> radioLineList;
    /**
     * Set to true before some friend loads and cleared by the worker threads; onCreate starts its
     * first load only while this is false.
     */
    private boolean isLoading;
    /**
     * Login name read from the "data" preferences, or "" if none is saved. It is sent as
     * fromAccountNo in every request and stamped on each saved friend as its owner.
     */
    private String accountNo;
    private DoctorFriendAdapter mAdapter;
    /**
     * Friend rows behind mAdapter. A page-1 response replaces them; later pages append to them.
     */
    private List<Doctor> detailList;
    /**
     * The launch intent. It is reused and retargeted to open detail screens, so any extras the
     * caller supplied are carried along with the new ones.
     */
    private Intent intent;
    private Context context;
    private SharedPreferences sharedata;
    private boolean allLoaded;
    /**
     * Taken from the response's totalPages when present. A pull-up loads another page only while
     * pageNumber stays at or below this value, so while it is 0 no further page is requested.
     */
    private int totalPages = 0;// 总页数
    /**
     * One-based page sent with the friend request; pull-down and a new search reset it to 1.
     */
    private int pageNumber = 1;
    private int pageSize;
    /**
     * Created on the main thread in onCreate, so the worker threads' messages are handled on the
     * main thread.
     */
    private DoctorFriendsActivity.MyHandler handler;
    private boolean mFirstIn;
    /**
     * First and last visible positions of the current list. They are recorded after loads and
     * searches, and showRowPic refreshes them on later layout passes.
     */
    private int mStart, mEnd;
    /**
     * Picture URLs made absolute, one per parsed doctor. The friend parse and the tab-1 parse both
     * write into this same list.
     */
    private List<String> picUrls = new ArrayList<String>();
    /**
     * Trimmed search text, sent as doctorName. It is compared in afterTextChanged so that an edit
     * that changes only surrounding spaces does not trigger a reload.
     */
    private String searchKeyword = "";// 搜索关键字
    private TextWatcher watcher;
    /**
     * When true, tapping a friend hands it back to the caller instead of opening it.
     */
    private boolean recommendDoctor = false;// 是否为推荐医生
    /**
     * May be null if the caller omitted it; null is replaced by "" wherever it is forwarded as an
     * extra.
     */
    private String patientAccountNo = "";// 要推荐给谁
    private Long recommendDoctorId = null;// 要推荐的医生ID
    /**
     * Used as an index into menuTextList and radioLineList, so tab 0 must be the first entry in
     * each and tab 1 the second.
     */
    private int currentPage = 0; // 0表示“我的好友”页 1表示“我的列表”页
    private String fromPage = ""; // 跳到此页的来源页面
    private DialogMsgOpt forceDialog;
    /**
     * Dismissed in onDestroy if set, so it does not outlive the window.
     */
    private DialogSelect existDialog;
    private String actualPatientInfo;    //真正就诊人信息
    private String actualPatientId;      //真正就诊人ID
    private PrescribeDetailList prescriptionDetailList;

    /**
     * Local table of doctors that updateDoctorToLocal keeps in step with each friend page.
     */
    private FinalDb finalDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_friends);
        intent = getIntent();
        context = this;
        handler = new DoctorFriendsActivity.MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // Opens the same named local database with FinalDbUpdateListener attached;
        // updateDoctorToLocal writes into it.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        // Entries are added in tab order (menu 1 then menu 2), which the index-based loops in
        // changeMenu depend on.
        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);
        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);

        // 是否为“推荐某医生给某病人”
        recommendDoctor = getIntent().getBooleanExtra("recommendDoctor", false);
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Recommend mode only changes the title to a chooser; the tab bar is hidden in both
        // branches.
        if (recommendDoctor) {
            menuLL.setVisibility(View.GONE);
            pageTitleTV.setText("选择医生");
        } else {
            menuLL.setVisibility(View.GONE);
        }
        fromPage = getIntent().getStringExtra("fromPage");

        actualPatientId = getIntent().getStringExtra("actualPatientId");
        actualPatientInfo = getIntent().getStringExtra("actualPatientInfo");

        mFirstIn = true;
        // Initial paging state. The first request asks for 20 rows of page 1.
        pageNumber = 1;
        pageSize = 20;
        isLoading = false;
        mListView = findViewById(R.id.listview);
        detailList = new ArrayList<Doctor>();
        mAdapter = new DoctorFriendAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        // With rows present, the header row shifts positions by one. For example,
                        // tapping the first doctor gives pos 1, which maps to index 0.
                        int index = 0;
                        if (detailList != null && detailList.size() > 0) {
                            index = pos - 1;
                        } else {
                            index = pos;
                        }
                        Doctor d = detailList.get(index);
                        if (d != null) {
                            if (recommendDoctor) {// 推荐医生给病人
                                recommendDoctorToPatient(d);
                            } else if (UtilString.isNotBlank(fromPage) && fromPage.equals("conversation")) {    //从会话列表进入，跳转到聊天页面
                                Intent sendMsgIntent = new Intent(DoctorFriendsActivity.this,ChatActivity.class);
                                sendMsgIntent.putExtra("identify",d.getAccountNo());
                                sendMsgIntent.putExtra("type",1);
                                sendMsgIntent.putExtra("toAccountType","doctor");
                                startActivity(sendMsgIntent);
                            } else {
                                // Request code 27 lets onActivityResult pass the detail screen's
                                // OK result back to this screen's caller.
                                intent.setClass(DoctorFriendsActivity.this,DoctorFriendDetailActivity.class);
                                intent.putExtra("doctor", d);
                                intent.putExtra("friendAccountNo",d.getAccountNo());
                                intent.putExtra("isFriend", true);
                                startActivityForResult(intent, 27);
                            }
                        }
                    }
                });

        // BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Clearing first makes the list empty while the reload runs;
                        // afterGetDataSuccess clears again for page 1, so stale rows never mix
                        // with the new ones.
                        pageNumber = 1;
                        isLoading = true;
                        detailList.clear();
                        mAdapter.notifyDataSetChanged();
                        loadDoctorFriends();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 上拉更新
                        Log.e("上拉加载", "上拉加载");
                        // The page is advanced before the check. For example, with totalPages 3
                        // and pageNumber 3, it becomes 4, nothing is fetched, and only the refresh
                        // indicator is stopped.
                        pageNumber++;
                        if (pageNumber <= totalPages) {
                            isLoading = true;
                            loadDoctorFriends();
                        } else {
                            Log.e("总大小", detailList.size() + "");
                            // After one second, code 4 reaches closeLoadingRL, which ends the
                            // pull-up indicator even though no request was made.
                            mListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(4);
                                }
                            }, 1000);
                        }
                    }
                });
        // Runs on every layout pass of the list so the recorded visible range follows scrolling
        // and data changes.
        mListView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                showRowPic();
                            }
                        });

        watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means that typing only leading or trailing spaces leaves the keyword
                // unchanged.
                String value = s.toString().trim();
                // A new keyword restarts the friend tab from page 1, or reloads the whole unpaged
                // tab-1 list.
                if (!value.equals(searchKeyword)) {
                    searchKeyword = value;
                    if (currentPage==0) {
                        pageNumber = 1;
                        loadDoctorFriends();
                    }else {
                        loadExports();
                    }
                } else {
                    // An unchanged keyword causes no request; only the visible range of the
                    // current list is recorded.
                    mFirstIn = true;
                    if (currentPage==0) {
                        mStart = mListView.getRefreshableView()
                                .getFirstVisiblePosition();
                        mEnd = mListView.getRefreshableView()
                                .getLastVisiblePosition();
                    } else {
                        mStart = exportListView
                                .getFirstVisiblePosition();
                        mEnd = exportListView
                                .getLastVisiblePosition();
                    }
                }
            }
        };
        mSearchET.addTextChangedListener(watcher);
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                // When focused, the hint is emptied and the cancel button appears; when focus is
                // lost, the hint is restored. Both hints are set at 14dp because the span's second
                // argument is true.
                if (isFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        // The keyboard's search key does not start a search, because the TextWatcher already
        // searches on every edit. It only hides the keyboard, and returning true consumes the
        // action.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handleFlag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {//处理事件
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    handleFlag = true;
                }
                return handleFlag;
            }
        });
        // Without a network connection, no initial load starts; the list stays empty until a later
        // pull-down.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            if (!isLoading) {
                isLoading = true;
                loadDoctorFriends();
            }
        }

        mFirstIn = true;
        if (currentPage==0) {
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        } else {
            mStart = exportListView.getFirstVisiblePosition();
            mEnd = exportListView.getLastVisiblePosition();
        }
        // Tab-1 list and adapter. This is a plain ListView, so item positions map directly to
        // exportList indices.
        exportList = new ArrayList<Doctor>();
        exportAdapter = new DoctorFriendAdapter(context, exportList);
        exportListView.setAdapter(exportAdapter);
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
                Doctor d = exportList.get(pos);
                if (d != null) {
                    intent.setClass(DoctorFriendsActivity.this,DoctorFriendDetailActivity.class);
                    intent.putExtra("doctor", d);
                    intent.putExtra("friendAccountNo", d.getAccountNo());
                    // Forwards the recommend context and patient details so the detail screen can
                    // act on them; request code 28 routes its OK result back through
                    // onActivityResult.
                    intent.putExtra("recommendDoctor", recommendDoctor);
                    intent.putExtra("isFriend", false);
                    intent.putExtra("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                    intent.putExtra("actualPatientInfo", actualPatientInfo != null ? actualPatientInfo : "");
                    intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
                    startActivityForResult(intent, 28);
                }
            }
        });
    }

    /**
     * Records the chosen doctor's ID, then finishes with RESULT_OK and extras naming the doctor
     * and the patient. recordType "0" and fromType "patient" travel with them; null patient fields
     * become "".
     */
    private void recommendDoctorToPatient(Doctor d) {
        recommendDoctorId = d.getDoctorId();
        Intent intent = new Intent();
        intent.putExtra("toAccountNo", d.getAccountNo());
        intent.putExtra("toDoctorName", d.getName());
        intent.putExtra("recordType", "0");
        intent.putExtra("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");  //就诊人账号
        intent.putExtra("actualPatientInfo", actualPatientInfo != null ? actualPatientInfo : "");
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intent.putExtra("fromType", "patient"); // 表示这是病人，区别于医生
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Skips the update while both recorded positions are 0, then re-reads the range from the
     * friend list whichever tab is showing.
     */
    private void showRowPic() {
        if ((mStart == 0 && mEnd == 0)) {
            return;
        }
        mStart = mListView.getRefreshableView().getFirstVisiblePosition();
        mEnd = mListView.getRefreshableView().getLastVisiblePosition();
    }

    /**
     * Each call starts a fresh thread. Parameters are read when the thread runs, so a pageNumber
     * or keyword change made before then is what gets sent.
     */
    private void loadDoctorFriends() {
        new GetDoctorFriendsThread().start();
    }

    /**
     * Tab-1 loads are unpaged; each call fetches the full list, filtered only by the keyword.
     */
    private void loadExports() {
        new loadExportsThread().start();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * For request codes 27, 28 or 29 with RESULT_OK, the detail screen's data is passed to this
     * screen's caller and the screen closes. Cancelled results and other codes leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 27) {// 我的好友
                setResult(RESULT_OK, data);
                finish();
            }else if (requestCode == 28) { //我的列表
                setResult(RESULT_OK, data);
                finish();
            }else if (requestCode == 29) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Only ever reveals the placeholder; showListView hides it again.
     */
    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread from the handler. It hides the empty placeholder, redraws, ends the
     * pull indicator and records the visible range.
     */
    private void showListView() {
        synchronized (detailList) {
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            mFirstIn = true;
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }
    }

    /**
     * An empty response returns silently. An ACK response shows a confirmation dialog whose button
     * dismisses it and closes the screen. Any other errorCode, or JSON that cannot be parsed,
     * falls through to a code-3 toast.
     */
    private void afterRecommendDoctor(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJsonObject = new JSONObject(resultJsonStr);
            // getString throws when errorCode is missing, which also leads to the toast.
            String errorCode = resultJsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                forceDialog = new DialogMsgOpt(context, "转诊成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.rl_confirm_btn) {
                            forceDialog.dismiss();
                            finish();
                            setResult(RESULT_OK);
                        }
                    }
                });
                forceDialog.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "转诊失败");
        handler.sendMessage(msg);
    }

    /**
     * Parses one friend page on the main thread. Page 1 replaces the rows and URLs; later pages
     * append. Each doctor is stamped with the owner account, saved locally, then added. An element
     * that fails to parse is skipped, and the rest of the page still loads.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJsonObject = new JSONObject(resultJsonStr);
            String errorCode = resultJsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if (pageNumber == 1) {
                    detailList.clear();
                    picUrls.clear();
                }
                // If the response omits totalPages, the previous value is kept.
                if (resultJsonObject.has("totalPages")) {
                    totalPages = resultJsonObject.getInt("totalPages");
                }
                JSONArray jsonArray = resultJsonObject
                        .getJSONArray("doctors");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            Gson gson = new Gson();
                            Doctor doctor = gson.fromJson(jsonObj.toString(),
                                    Doctor.class);
                            // The owner must be set before saving, because updateDoctorToLocal
                            // deletes by the friend-and-owner account pair.
                            doctor.setDoctorAccountNo(accountNo);
                            updateDoctorToLocal(doctor);
                            detailList.add(doctor);
                            String picUrl = doctor.getPic();
                            // Picture paths without "http" are treated as relative and get the
                            // image host prefixed; a null picture is kept as it is.
                            if (picUrl != null && picUrl.indexOf("http") < 0) {
                                picUrl = "https://image.app.example" + picUrl;
                            }
                            picUrls.add(picUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                showListView();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when errorCode is not ACK or the JSON cannot be read; the user sees a toast, and
        // the list is left as it was.
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    /**
     * Replaces the local row for this friend-and-owner pair by deleting, then saving. Any failure
     * is swallowed so one bad row does not stop the page from displaying.
     */
    private void updateDoctorToLocal(Doctor doctor){
        try {
            // 转义单引号，避免拼接到where条件中出错
            String friendAccountNo = String.valueOf(doctor.getAccountNo()).replace("'", "''");
            String ownAccountNo = String.valueOf(accountNo).replace("'", "''");
            finalDb.deleteByWhere(Doctor.class,"accountNo='"+friendAccountNo+"' and doctorAccountNo='"+ownAccountNo+"'");
            finalDb.save(doctor);
        }catch (Exception e){

        }
    }

    /**
     * Replaces the whole tab-1 list with the response. These doctors are neither stamped with the
     * owner nor saved locally. refreshListView then shows them.
     */
    private void afterGetExportSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJsonObject = new JSONObject(resultJsonStr);
            String errorCode = resultJsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                exportList.clear();
                picUrls.clear();
                JSONArray jsonArray = resultJsonObject
                        .getJSONArray("doctors");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            Gson gson = new Gson();
                            Doctor doctor = gson.fromJson(jsonObj.toString(),
                                    Doctor.class);
                            exportList.add(doctor);
                            String picUrl = doctor.getPic();
                            if (picUrl != null && picUrl.indexOf("http") < 0) {
                                picUrl = "https://image.app.example" + picUrl;
                            }
                            picUrls.add(picUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshListView();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Click target for every view injected with click = "click", dispatched by view id.
     */
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.rl_doctor_invite) {
            Intent intent = new Intent();
            intent.setClass(this, DoctorFriendSendTypeActivity.class);
            startActivity(intent);
        } else if (id == R.id.rl_menu1) {
            currentPage = 0;
            changeMenu();
        } else if (id == R.id.rl_menu2) {
            currentPage = 1;
            changeMenu();
        } else if (id == R.id.toback) {
            finish();
        } else if (id == R.id.tv_cancel_search) {
            // setText fires the TextWatcher at once. Because "" differs from the old keyword, the
            // watcher already reloads the unfiltered list before the next line sets the keyword.
            mSearchET.setText("");
            searchKeyword = "";
            mSearchET.clearFocus();
            hideSoftKeyboard();
        }
    }

    /**
     * Colours the tab label and underline at currentPage green and resets the others, then swaps
     * in that tab's list.
     */
    private void changeMenu() {
        int green = getResources().getColor(R.color.green_default);
        int text_color = getResources().getColor(R.color.news_title_color);
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView tv = menuTextList.get(i);
            if (i == currentPage) {
                tv.setTextColor(green);
            } else {
                tv.setTextColor(text_color);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View v = radioLineList.get(i);
            if (i == currentPage) {
                v.setBackgroundColor(green);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);// 0 表示 透明色
            }
        }
        refreshListView();
    }

    /**
     * Shows only the list for currentPage. An empty list triggers a load for that tab; otherwise
     * the existing rows are just redrawn.
     */
    private void refreshListView() {
        if (currentPage == 1) {
            mListView.setVisibility(View.GONE);
            exportListView.setVisibility(View.VISIBLE);
            if (exportList.size() <= 0) {
                new loadExportsThread().start();
            } else {
                exportAdapter.notifyDataSetChanged();
            }
        } else if (currentPage == 0) {
            exportListView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (detailList.size() <= 0) {
                loadDoctorFriends();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the friend-page request synchronously on this worker thread. A non-null body goes to
     * the handler as code 1. A null body or an exception sends code 4 so the pull indicator still
     * stops.
     */
    private class GetDoctorFriendsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("pageNumber", pageNumber + "");
                paramsMap.put("pageSize", pageSize + "");
                // A null keyword is sent as "", which requests an unfiltered page.
                paramsMap.put("doctorName", searchKeyword != null ? searchKeyword : "");
                String responseResultStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.app.example/gateway/getDoctorFriends.action", paramsMap);
                isLoading = false;
                if (responseResultStr != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData()
                            .putString("resultJsonStr", responseResultStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Posts the tab-1 request without paging, adding doctorName only for a non-blank keyword. A
     * body is sent as code 6; a failure sends code 4.
     */
    private class loadExportsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                if (!UtilString.isBlank(searchKeyword)) {
                    paramsMap.put("doctorName", searchKeyword);
                }
                String resultData = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.app.example/gateway/getAcceptTransferPatientDoctorList.action", paramsMap);
                isLoading = false;
                if (resultData != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", resultData);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Sends the patient account and recommendDoctorId. Both are joined with "", so a null value is
     * sent as the text "null". A body is sent as code 5; a failure sends code 4.
     */
    private class recommendDoctorToPatientThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("patientAccountNo", patientAccountNo + "");
                paramsMap.put("doctorId", recommendDoctorId + "");
                String responseResultStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.app.example/gateway/recommendDoctorToPatient.action", paramsMap);
                if (responseResultStr != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData()
                            .putString("resultJsonStr", responseResultStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a closed screen alive; messages that
     * arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorFriendsActivity> mActivity;

        MyHandler(DoctorFriendsActivity activity) {
            mActivity = new WeakReference<DoctorFriendsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorFriendsActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (activity != null) {
                // Every message first hides the loading dialog, whatever its code.
                activity.hideLoadingDialog();
            }
            // Codes: 1 friend page, 2 empty placeholder, 3 toast text, 4 stop pull indicator, 5
            // recommend result, 6 tab-1 list.
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString(
                            "resultJsonStr");
                    activity.afterGetDataSuccess(resultJsonStr);
                    break;
                case 2:
                    activity.showEmptyRL();
                    break;
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    activity.closeLoadingRL();
                    break;
                case 5:
                    String recommDoctorResult = msg.getData().getString(
                            "resultJsonStr");
                    activity.afterRecommendDoctor(recommDoctorResult);
                    break;
                case 6:
                    String exportResultJsonStr = msg.getData().getString(
                            "resultJsonStr");
                    activity.afterGetExportSuccess(exportResultJsonStr);
                    break;
                default:
                    break;
            }
        }
    }
}
