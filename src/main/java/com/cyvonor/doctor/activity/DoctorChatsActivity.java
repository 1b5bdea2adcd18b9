/*
 * Shows the logged-in doctor's recent patient chats as a paged, pull-to-refresh list that can be
 * searched by patient name. Typing in the search box, pulling down or pulling up calls
 * loadDoctorPatients, which posts the doctor account, page number and keyword to the server. Each
 * reply goes back through MyHandler: message 4 stops the refresh and searching indicators, and
 * message 18 parses the JSON into ChatVO rows in lists. The requestSeq counter, shared by the
 * request code, the search watcher and the handler, keeps a stale reply from overwriting a newer
 * list. Tapping a row opens an IM conversation, or a chat history screen for some assistant cases.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cyvonor.doctor.adapter.UnReplyPatientAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.LruCacheImageLoader;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最近聊天
 */
public class DoctorChatsActivity extends BaseActivity {

    /**
     * Created empty in onCreate and not read again in this class.
     */
    private List<String> picUrls;
    /**
     * Built once in initView, over the same lists instance that afterLoadPatientList fills, so
     * notifyDataSetChanged is enough to redraw the list.
     */
    private UnReplyPatientAdapter doctorListAdapter = null;

    @ViewInject(id = R.id.lv_patient)
    private PullToRefreshListView patientlistView;

    /**
     * Shared loader obtained with getInstance in onCreate.
     */
    private LruCacheImageLoader lruCacheImageLoader;
    /**
     * Backing rows for the adapter. Page 1 replaces the contents and later pages append to them.
     */
    private List<ChatVO> lists;

    /**
     * Opened in onCreate with schema version 4 and a FinalDbUpdateListener to handle upgrades.
     */
    private FinalDb finalDb;

    private Doctor doctor;

    /**
     * Set to true before each pull-driven load.
     */
    private boolean isLoading;
    /**
     * Read from the "loginname" preference in onCreate and sent as fromAccountNo with every list
     * request.
     */
    private String doctorAccountNo = "";
    private String patientAccountNo = "";
    /**
     * Page count from the latest successful reply. Pull-up uses it to decide whether another page
     * exists.
     */
    private int totalPages = 0;
    /**
     * One-based page to request next. Reset to 1 by pull-down and by each new search keyword.
     */
    private int myPageNumber = 1;
    private int refreshMode = 1;// 上下拉刷新模式 1下拉刷新2上拉加载

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    private SharedPreferences sharedata;
    private Context context;
    private DialogSelect existDialog;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;// 返回键

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;// 退出搜索

    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView closeIV;// 关闭键

    /**
     * Set to true in onCreate.
     */
    private boolean mFirstIn;// 是否第一次进入本activity

    private TextWatcher watcher;// 搜索病人
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;// 搜索EditText

    private int mStart;// 光标开始位置
    private int mEnd;// 光标结束位置

    @ViewInject(id = R.id.tv_searching)
    private TextView searchingTV;

    private MyHandler handler;

    /**
     * Sent as request parameters. searchByDays resets both to empty strings, so the server
     * receives blank dates.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * When null, the "reply" parameter is left out of the request entirely instead of being sent
     * empty.
     */
    private Integer reply = null;
    /**
     * Trimmed, upper-cased text from the search box, sent as fullName. Empty means no search is
     * active.
     */
    private String searchKeyword = "";
    private int requestSeq = 0;// 当前列表请求序号

    /**
     * Holds the activity only weakly, so a message queued after the activity is collected is
     * dropped instead of keeping the activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorChatsActivity> mActivity;

        MyHandler(DoctorChatsActivity activity) {
            mActivity = new WeakReference<DoctorChatsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorChatsActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Runs for every message, so both the stop-indicator message and the result message
            // close the loading dialog.
            theActivity.hideLoadingDialog();

            switch (msg.what) {
            case 4:
                theActivity.closeLoading();
                break;

            case 18:
                // Applies a result only if no request or search-clear has happened since it was
                // sent. For example, if request 3 is in flight and the user clears the box,
                // requestSeq becomes 4 and the reply tagged 3 is ignored.
                if (msg.arg1 == theActivity.requestSeq) {
                    theActivity.afterLoadPatientList(msg.getData().getString(
                            "resultJsonStr"));
                }
                break;

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout must be set before initView, because the injected views are used there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_chats);
        context = this;

        // Handler is created before the adapter and the keyboard call, since both receive it.
        lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
        mFirstIn = true;
        picUrls = new ArrayList<String>();
        handler = new MyHandler(this);
        finalDb = FinalDb.create(MyApplication.getInstance(),
                "ananjiayouhaoyi.db", true,
                4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Passes the handler and a 300 delay to the base-class keyboard helper, so the search box
        // can be typed into on entry.
        openKeyboard(handler, 300);

        this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void click(View view) {
        switch (view.getId()) {

        case R.id.iv_close:// 搜索栏的关闭键
            cancelSearch();
            break;
        case R.id.toback:
            finish();
            break;
        // Cancelling search closes the whole screen. The keyboard is hidden as well so it does not
        // stay up over the previous screen.
        case R.id.tv_cancel_search:// 退出搜索界面
            finish();
            hideSoftKeyboard();
            break;
        }
    }

    /**
     * Neither argument is read. The method clears reply and the date range, restarts at page 1,
     * shows the searching label and issues the request with the current searchKeyword.
     */
    private void searchByDays(int dayAgo, boolean searchNewPatients) {
        reply = null;
        startDate = "";
        endDate = "";
        myPageNumber = 1;

        searchingTV.setVisibility(View.VISIBLE);
        this.loadDoctorPatients();
    }

    /**
     * 关闭加载进度条
     */
    private void closeLoading() {
        // Called for message 4. It ends both the searching label and the pull-to-refresh
        // animation, whichever one is active.
        searchingTV.setVisibility(View.GONE);
        patientlistView.onRefreshComplete();
    }

    private void initView() {
        // Always starts with a fresh empty list. The adapter is built only when it is still null.
        lists = new ArrayList<ChatVO>();
        try {
            if (doctorListAdapter == null) {
                doctorListAdapter = new UnReplyPatientAdapter(this,
                        doctorAccountNo, lists, handler);
                patientlistView.setAdapter(doctorListAdapter);
                patientlistView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapter,
                                    View view, int position, long id) {
                                try {
                                    // Subtracts one because the pull-to-refresh list counts its
                                    // header row as position 0, so the first chat is at position
                                    // 1.
                                    final ChatVO item = lists.get(position - 1);
                                    String patientAccountNo = item.getPatientAccountNo();
                                    String tencentAccountNo = "";
                                    // Rows with a group number open a group conversation, whose ID
                                    // has the form "group_" plus the number. Other rows use a
                                    // one-to-one "c2c_" ID.
                                    if (UtilString.isNotBlank(item.getGroupNo())) {
                                        String groupId = "group_"+item.getGroupNo();
                                        V2TIMManager.getConversationManager()
                                                .getConversation(groupId, new V2TIMValueCallback<V2TIMConversation>() {
                                                    
                                                    @Override
                                                    public void onError(int code, String desc) {
                                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                                    }
                                                    @Override
                                                    public void onSuccess(V2TIMConversation conversation) {
                                                        // On success the SDK conversation is wrapped in
                                                        // NomalConversation, which opens the chat screen.
                                                        // Errors are only logged and the tap does nothing
                                                        // visible.
                                                        Log.i("imsdk", "success");
                                                        final NomalConversation nomalConversation = new NomalConversation(conversation);
                                                        nomalConversation.navToDetail(context);
                                                    }
                                                });
                                        
                                    }else {
                                        // When isAssistant() is true, only the one account named
                                        // in the literal opens an IM conversation. Every other
                                        // patient opens ChatHistoryActivity with the patient's
                                        // account number.
                                        if(isAssistant()) {
                                            if(patientAccountNo.equals("ananfordoctor")) {
                                                tencentAccountNo = "c2c_" + patientAccountNo;
                                                V2TIMManager.getConversationManager()
                                                        .getConversation(tencentAccountNo, new V2TIMValueCallback<V2TIMConversation>() {
                                                            
                                                            @Override
                                                            public void onError(int code, String desc) {
                                                                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                                            }
                                                            @Override
                                                            public void onSuccess(V2TIMConversation conversation) {
                                                                Log.i("imsdk", "success");
                                                                final NomalConversation nomalConversation = new NomalConversation(conversation);
                                                                nomalConversation.navToDetail(context);
                                                            }
                                                        });
                                            }
                                            else {
                                                Intent intent = new Intent(context, ChatHistoryActivity.class);
                                                intent.putExtra("patientAccountNo", patientAccountNo);
                                                startActivity(intent);
                                            }
                                        
                                        }else {
                                            tencentAccountNo = "c2c_" + patientAccountNo;
                                            V2TIMManager.getConversationManager()
                                                    .getConversation(tencentAccountNo, new V2TIMValueCallback<V2TIMConversation>() {
                                                        
                                                        @Override
                                                        public void onError(int code, String desc) {
                                                            Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                                        }
                                                        @Override
                                                        public void onSuccess(V2TIMConversation conversation) {
                                                            Log.i("imsdk", "success");
                                                            final NomalConversation nomalConversation = new NomalConversation(conversation);
                                                            nomalConversation.navToDetail(context);
                                                        }
                                                    });
                                        }
                                    }
                                   
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                // BOTH enables pull-down and pull-up, which drive the two callbacks below.
                patientlistView.setMode(PullToRefreshBase.Mode.BOTH);
                patientlistView
                        .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                            // 下拉刷新数据
                            @Override
                            public void onPullDownToRefresh(
                                    PullToRefreshBase<ListView> refreshView) {
                                // Pull-down always reloads from page 1, and afterLoadPatientList
                                // then replaces the list instead of appending to it.
                                myPageNumber = 1;
                                isLoading = true;
                                refreshMode = 1;
                                loadDoctorPatients();

                            }

                            // 上拉加载数据
                            @Override
                            public void onPullUpToRefresh(
                                    PullToRefreshBase<ListView> refreshView) {
                                Log.e("上拉加载", "上拉加载");
                                myPageNumber++;
                                refreshMode = 2;

                                // Loads the next page only while pages remain. For example, with
                                // totalPages 2 and the list on page 2, pulling up makes
                                // myPageNumber 3, and no request is sent.
                                if (myPageNumber <= totalPages) {
                                    isLoading = true;
                                    loadDoctorPatients();
                                } else {
                                    // With no page left, the refresh indicator is stopped after a
                                    // one-second delay by posting message 4, the same path a
                                    // finished request takes.
                                    patientlistView
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    handler.sendEmptyMessage(4);
                                                }
                                            }, 1000);
                                }
                            }
                        });
            }

            this.initSearchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSearchView() {
        watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {// 监视EditText的内容变化
                // Normalizes the typed text, so "  li " becomes "LI" before it is sent as
                // fullName.
                searchKeyword = s.toString().trim().toUpperCase();
                if (UtilString.isNotBlank(searchKeyword)) {
                    closeIV.setVisibility(View.VISIBLE);
                    myPageNumber = 1;
                    searchByDays(0, true);
                } else {
                    // Clearing the box bumps requestSeq so that any reply still in flight is
                    // dropped by the handler, then empties the list right away.
                    requestSeq++;
                    searchingTV.setVisibility(View.GONE);
                    lists.clear();
                    doctorListAdapter.notifyDataSetChanged();
                    closeIV.setVisibility(View.GONE);
                }
            }
        };
        // The cancel-search link is shown only while the box has focus or after a search key
        // press.
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean isFocuse) {
                if (isFocuse) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean ret = false;
                // The search key only hides the keyboard, because the search already ran as the
                // text changed. Returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();// 隐藏键盘
                    ret = true;
                }
                return ret;
            }
        });
        // Attached last, so the focus and editor listeners are in place before typing can trigger
        // a search.
        mSearchET.addTextChangedListener(watcher);
    }

    /**
     * 清空EditText框
     */
    private void cancelSearch() {
        hideSoftKeyboard();
        // Setting empty text fires the watcher's blank branch, which bumps requestSeq and empties
        // the list. The clears below repeat that work.
        mSearchET.setText("");
        searchKeyword = "";
        openKeyboard(handler, 300);
        lists.clear();
        doctorListAdapter.notifyDataSetChanged();
    }

    // 隐藏键盘
    private void hideSoftKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0);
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
        // Dismisses the dialog before super.onDestroy, so it is not left attached to a finished
        // window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 取得答复患者列表
     */
    private void loadDoctorPatients() {
        // Every value is sent as a string. The page number and dates are concatenated onto "" to
        // get one.
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("fromAccountNo", doctorAccountNo);
        maps.put("fromAccountType", "doctor");
        maps.put("pageNumber", "" + myPageNumber);
        maps.put("startDate", "" + startDate);
        maps.put("endDate", "" + endDate);
        // Sends an empty name instead of null when no keyword is set.
        maps.put("fullName", searchKeyword == null ? "" : searchKeyword);

        if (reply != null) {
            maps.put("reply", "" + reply);
        }

        // Tags this request with the next sequence number. Every new request therefore makes all
        // earlier in-flight replies stale.
        final int seq = ++requestSeq;
        WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(
                "https://m.app.example/gateway/getPageDoctorChatPatients.action", maps,
                new WebRequestUtils.CallBack<String>() {
                    @Override
                    public void onSuccess(String url, String result) {
                        hideLoadingDialog();
                        // Message 4 is sent before the blank check, so the indicators stop even
                        // when the body is empty and nothing is parsed.
                        handler.sendEmptyMessage(4);
                        if (UtilString.isBlank(result)) {
                            return;
                        }

                        // Parsing is handed to the handler as message 18 rather than done here, so
                        // the list is changed on the handler's thread; arg1 carries this request's
                        // number, and the handler drops the reply if a newer request was made.
                        Message m = handler.obtainMessage(18);
                        m.arg1 = seq;
                        m.getData().putString("resultJsonStr", result);
                        handler.sendMessage(m);
                    }

                    @Override
                    public void onFailure(String url) {
                        // A failed request only stops the indicators and leaves the current list
                        // unchanged, with no message shown.
                        hideLoadingDialog();
                        handler.sendEmptyMessage(4);
                    }

                    @Override
                    public void onLoading(long count, long current) {
                    }
                });
    }

    /**
     * 病人列表读取成功
     * 
     * @param jsonStr
     */
    private void afterLoadPatientList(String jsonStr) {
        // Stays empty on success, or holds the server's errorMsg or a default text, which is shown
        // in a toast at the end.
        String errMsg = "";
        try {
            Log.e("获取患者列表", String.valueOf(jsonStr.length()));
            if (UtilString.isBlank(jsonStr)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only errorCode "ACK" counts as success. Any other code falls through to show the
            // server's errorMsg.
            if (jsonObject.getString("errorCode").equals("ACK")) {
                // Reads the current myPageNumber when the reply arrives. Page 1 replaces the rows,
                // and higher pages append to them.
                if (myPageNumber == 1)
                    lists.clear();
                totalPages = jsonObject.getInt("totalPages");
                JSONArray array = jsonObject.getJSONArray("chats");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ChatVO vo = new ChatVO();
                    // patientName, patientAccontNo and chatId are required and are read without
                    // has(). If one is missing, getString or getLong throws, parsing stops, and
                    // the default failure toast is shown.
                    vo.setFullName((obj.getString("patientName")));
                    if (obj.has("sex")) {
                        vo.setSex(obj.getString("sex"));
                    }
                    if (obj.has("marriage")) {
                        vo.setMarriage(obj.getString("marriage"));
                    }
                    if (obj.has("lastMessage")) {
                        vo.setLastMessage(obj.getString("lastMessage"));
                    }
                    if (obj.has("patientPic")) {
                        vo.setPatientPic(obj.getString("patientPic"));
                    }
                    if (obj.has("lastTime")) {
                        vo.setLastTime(obj.getString("lastTime"));
                    }
                    if (obj.has("avail")) {
                        vo.setAvail(obj.getInt("avail"));
                    }
                    vo.setPatientAccountNo(obj.getString("patientAccontNo"));
                    vo.setChatId(obj.getLong("chatId"));
                    if (obj.has("birthday")) {
                        vo.setBirthday(obj.getString("birthday"));
                    }
                    if (obj.has("lastAccountNo")) {
                        vo.setLastAccountNo(obj.getString("lastAccountNo"));
                    }
                    if (obj.has("groupNo")) {
                        vo.setGroupNo(obj.getString("groupNo"));
                    }
                    if (obj.has("memo")) {
                        vo.setMemo(obj.getString("memo"));
                    }
                    
                    lists.add(vo);
                }

                // Redraws once after the whole page has been added, not once per row.
                doctorListAdapter.notifyDataSetChanged();

                // The empty view follows the full list size after this page, not the size of this
                // page alone.
                if (lists.size() == 0) {
                    emptyRL.setVisibility(View.VISIBLE);
                } else {
                    emptyRL.setVisibility(View.GONE);
                }

                // Returning here skips the failure toast below.
                return;
            } else {
                errMsg = (jsonObject.getString("errorMsg"));
            }

        } catch (Exception ex) {
            // Any parse error clears errMsg, so the generic failure text is shown instead of a
            // partial server message.
            errMsg = "";
            ex.printStackTrace();
        }

        // Supplies the default failure text when the server gave no errorMsg or parsing failed.
        if (UtilString.isBlank(errMsg)) {
            errMsg = "获取数据失败";
        }

        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
    }

}
