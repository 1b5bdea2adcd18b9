/*
 * Shows the logged-in doctor's patient chat list, fetched from a web gateway, and opens a tapped
 * row as an instant-messaging conversation or a chat history screen. Loads start from onCreate,
 * onResume, a pull-down or each edit of the search box, and all go through loadDoctorPatients,
 * which posts the account number and search keyword. A reply reaches onSuccess only if the keyword
 * has not changed since the request. onSuccess then queues two handler messages: 4 ends the
 * pull-to-refresh animation, and 18 carries the JSON to afterLoadPatientList. afterLoadPatientList
 * rebuilds the lists field, which the adapter shares, and notifies the adapter.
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
 * 医生与患者的在线聊天列表
 */
public class DoctorPatientChatsActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

    private Context context;
    private boolean mFirstIn;
    private int mStart;
    private int mEnd;
    private boolean isLoading;
    private List<String> picUrls;
    private LruCacheImageLoader lruCacheImageLoader;
    private Doctor doctor;
    private FinalDb finalDb;
    private MyHandler handler;
    private SharedPreferences sharedata;
    /**
     * Row data shared by reference with the adapter. afterLoadPatientList clears and refills it,
     * and the item click reads it by position, so changes belong on the UI thread and must be
     * followed by notifyDataSetChanged.
     */
    private List<ChatVO> lists;
    private UnReplyPatientAdapter doctorListAdapter=null;
    /**
     * Read from the "loginname" preference in onCreate and sent as fromAccountNo; stays empty if
     * nothing was stored.
     */
    private String doctorAccountNo="";
    private String patientAccountNo="";
    /**
     * Trimmed, upper-cased search text sent as fullName, where empty means no filter. It is also
     * the value loadDoctorPatients compares against to discard replies to older keywords.
     */
    private String searchKeyword="";
    private List<RelativeLayout> menuList=new ArrayList<>();
    private List<TextView> menuTitleList=new ArrayList<>();
    private int totalPages=0;
    /**
     * This class only ever sets it to 1, so every ACK reply clears the list and replaces it rather
     * than appending a page.
     */
    private int myPageNumber=1;
    private int refreshMode=1;
    private String startDate="";
    private String endDate="";
    private Integer reply=null;
    private Integer firstEnter=0;

    @ViewInject(id = R.id.lv_patient)
    private PullToRefreshListView patientlistView;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;

    @ViewInject(click = "click", id = R.id.rl_search)
    private RelativeLayout searchBtnRL;

    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;

    private TextWatcher searchWatcher;
    private DialogSelect existDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_patient_chats);
        context=this;
        lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
        mFirstIn = true;
        picUrls = new ArrayList<>();
        // Created on the main thread, so its messages are handled there, and afterLoadPatientList
        // can touch views safely.
        handler = new MyHandler(this);
        // Opens the local afinal database at schema version 4, with a listener that handles
        // version upgrades.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data",Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        lists = new ArrayList<>();
        // initView must come before the first load because it creates the adapter that
        // afterLoadPatientList notifies; searchByDays(true) then shows the loading dialog and
        // sends the first request.
        initView();
        searchByDays(true);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the list is fetched again when the user comes back from a chat
        // screen. On first start it follows the request already sent from onCreate.
        loadDoctorPatients();
        super.onResume();
    }

    public void click(View v){
        switch (v.getId()){
            case R.id.toback:
                finish();
                break;
            // Opens a separate search screen; the inline search box is handled in initSearchView.
            case R.id.rl_search:
                //搜索
                Intent intent =new Intent();
                intent.setClass(context, DoctorChatsActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void searchByDays(boolean isReload){
        // Clears the reply filter and returns to page 1. With isReload false the caller sends the
        // request itself and no loading dialog is shown.
        reply=null;
        myPageNumber=1;
        if(isReload){
            showLoadingDialog();
            loadDoctorPatients();
        }
    }

    private void closeLoading(){
        // Stops the pull-to-refresh spinner. Handler message 4 reaches it after a success or a
        // failure.
        patientlistView.onRefreshComplete();
    }

    /**
     * 初始化view
     */
    private void initView() {
        try {
            if (doctorListAdapter == null) {
                // The adapter gets the same lists instance and the handler, so it can post
                // messages back to this activity.
                doctorListAdapter = new UnReplyPatientAdapter(this,doctorAccountNo, lists,handler);
                patientlistView.setAdapter(doctorListAdapter);
                // 当用户选中了某条目，跳到聊天详情页面进行聊天
                patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try{
                            // Subtracts one because the pull-to-refresh list counts its header row
                            // as position 0. A click on the header gives -1, lists.get throws, and
                            // the catch below absorbs it.
                            ChatVO chatVO=lists.get(position-1);
                            String patientAccountNo=chatVO.getPatientAccountNo();
                            String groupNo=chatVO.getGroupNo();
                            // A row with a group number opens the group conversation whatever the
                            // account type. Rows without one are routed by whether isAssistant()
                            // is true.
                            if(UtilString.isNotBlank(chatVO.getGroupNo())){//跳转到群聊
                                // IM SDK conversation IDs are the group ID prefixed with "group_",
                                // or the user ID prefixed with "c2c_" for one-to-one chats.
                                String groupId = "group_" + groupNo;
                                V2TIMManager.getConversationManager().getConversation(groupId, new V2TIMValueCallback<V2TIMConversation>() {
                                    @Override
                                    public void onSuccess(V2TIMConversation group) {
                                        Log.i("imsdk", "success");
                                        (new NomalConversation(group)).navToDetail(context);
                                    }
                                    @Override
                                    public void onError(int code, String desc) {
                                        // On failure the error is only logged, and the user sees
                                        // no change.
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });
                            }else{
                                if (isAssistant()) {//助理
                                    // A null patient account number throws here, and the outer
                                    // catch swallows it.
                                    if(patientAccountNo.equals("ananfordoctor")){//跳转到客服
                                        String chatId = "c2c_" + patientAccountNo;
                                        V2TIMManager.getConversationManager().getConversation(chatId, new V2TIMValueCallback<V2TIMConversation>() {
                                            @Override
                                            public void onSuccess(V2TIMConversation group) {
                                                Log.i("imsdk", "success");
                                                (new NomalConversation(group)).navToDetail(context);
                                            }
                                            @Override
                                            public void onError(int code, String desc) {
                                                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                            }
                                        });
                                    }else {
                                        // Any other patient opens the history screen, which gets
                                        // the account number as the "patientAccountNo" extra.
                                        Intent intent = new Intent(context, ChatHistoryActivity.class);
                                        intent.putExtra("patientAccountNo", patientAccountNo);
                                        startActivity(intent);
                                    }
                                } else {//医生
                                    String chatId = "c2c_" + patientAccountNo;
                                    V2TIMManager.getConversationManager().getConversation(chatId, new V2TIMValueCallback<V2TIMConversation>() {
                                        @Override
                                        public void onSuccess(V2TIMConversation group) {
                                            Log.i("imsdk", "success");
                                            (new NomalConversation(group)).navToDetail(context);
                                        }
                                        @Override
                                        public void onError(int code, String desc) {
                                            Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                        }
                                    });
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }
                });
                // Only pulling down from the top is enabled, so onPullUpToRefresh below is never
                // triggered.
                patientlistView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                patientlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A pull-down reloads from page 1 with the current search keyword still
                        // applied.
                        myPageNumber=1;
                        isLoading=true;
                        refreshMode=1;
                        loadDoctorPatients();
                    }
                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                    }
                });
            }
            initSearchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化搜索框
     */
    private void initSearchView(){
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reloads at once. For example, typing "ab" sends one request for "A"
                // and one for "AB", and a late reply for "A" is dropped because the keyword no
                // longer matches.
                searchKeyword=s.toString().trim().toUpperCase();
                myPageNumber=1;
                // With false this only resets reply and the page, so the next line sends the
                // single request.
                searchByDays(false);
                loadDoctorPatients();
            }
        };

        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused, the hint is blanked and the cancel button shown; on losing focus
                // the "搜索" hint comes back at 14, the size used in both branches.
                if(hasFocus){
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }else{
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and returns true to consume the action,
                // since the text watcher has already started the search. Other actions return
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        mSearchET.addTextChangedListener(searchWatcher);
        // setOnClickListener replaces any listener set on this view earlier, including one bound
        // through the annotation, so a tap runs cancelSearch rather than click().
        cancelSearchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });
    }

    private void cancelSearch() {
        hideSoftKeyboard();
        // Emptying the text fires afterTextChanged, which sets the keyword to "" and reloads the
        // unfiltered list.
        mSearchET.setText("");
        searchKeyword="";
        mSearchET.clearFocus();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view in the window
        // holds focus.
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
        // Dismissed before super.onDestroy so a dialog left open does not outlive the activity
        // window.
        if (existDialog != null)
            existDialog.dismiss();
        super.onDestroy();
    }

    private void loadDoctorPatients(){
        Map<String,String>params=new HashMap<>();
        params.put("fromAccountNo",doctorAccountNo);
        params.put("fromAccountType","doctor");
        // A null keyword is sent as an empty string, which means no name filter.
        params.put("fullName",searchKeyword==null?"":searchKeyword);
        // A reply for a keyword the user has since changed is dropped, so it cannot replace newer
        // results.
        final String keyword=searchKeyword;
        // Failures are always forwarded, whatever the keyword. Successes pass the keyword check
        // below, and a dropped reply calls neither hideLoadingDialog nor closeLoading.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.app.example/gateway/getDoctorPatientChats.action", params, new WebRequestUtils.CallBack<String>() {
            @Override
            public void onFailure(String url) {
                DoctorPatientChatsActivity.this.onFailure(url);
            }

            @Override
            public void onLoading(long transferredBytes, long totalSize) {
            }

            @Override
            public void onSuccess(String url, String result) {
                // TextUtils.equals treats two nulls as equal, and keyword holds the value captured
                // when this request was sent.
                if(TextUtils.equals(keyword,searchKeyword)){
                    DoctorPatientChatsActivity.this.onSuccess(url,result);
                }
            }
        });
    }

    private void afterLoadPatientList(String resultJsonStr){
        String errorMsg="";
        try{
            Log.e("获取患者列表",resultJsonStr);
            // A blank body returns with no toast and leaves the list as it was.
            if(UtilString.isBlank(resultJsonStr)){
                return;
            }
            JSONObject jsonObject=new JSONObject(resultJsonStr);
            // A body without errorCode, or one that is not JSON, throws here and ends at the
            // generic failure toast below.
            if(jsonObject.getString("errorCode").equals("ACK")){
                // Clearing before parsing means a reply with an empty chats array leaves an empty
                // list, and the empty view is shown.
                if(myPageNumber==1){
                    lists.clear();
                }
                JSONArray jsonArray = jsonObject.getJSONArray("chats");
                if(jsonArray.length()==0){
                    emptyRL.setVisibility(View.VISIBLE);
                }else{
                    emptyRL.setVisibility(View.GONE);
                }
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject chatsJ = jsonArray.getJSONObject(j);
                    ChatVO chatVO = new ChatVO();
                    // chatId, friendName and friendAccontNo are read without a has() check, so a
                    // row missing one throws and parsing stops. Every other field is optional and
                    // left unset when absent.
                    chatVO.setChatId(chatsJ.getLong("chatId"));
                    chatVO.setFullName(chatsJ.getString("friendName"));
                    chatVO.setPatientAccountNo(chatsJ.getString("friendAccontNo"));
                    if(chatsJ.has("friendPic")){
                        chatVO.setPatientPic(chatsJ.getString("friendPic"));
                    }
                    if(chatsJ.has("sex")){
                        chatVO.setSex(chatsJ.getString("sex"));
                    }
                    if(chatsJ.has("marriage")){
                        chatVO.setMarriage(chatsJ.getString("marriage"));
                    }
                    if(chatsJ.has("lastMessage")){
                        chatVO.setLastMessage(chatsJ.getString("lastMessage"));
                    }
                    if(chatsJ.has("lastTime")){
                        chatVO.setLastTime(chatsJ.getString("lastTime"));
                    }
                    if(chatsJ.has("avail")){
                        chatVO.setAvail(chatsJ.getInt("avail"));
                    }
                    if(chatsJ.has("endTime")){
                        chatVO.setEndTime(chatsJ.getString("endTime"));
                    }
                    if(chatsJ.has("birthday")){
                        chatVO.setBirthday(chatsJ.getString("birthday"));
                    }
                    if(chatsJ.has("lastAccountNo")){
                        chatVO.setLastAccountNo(chatsJ.getString("lastAccountNo"));
                    }
                    if(chatsJ.has("groupNo")){
                        chatVO.setGroupNo(chatsJ.getString("groupNo"));
                    }
                    if(chatsJ.has("statusName")){
                        chatVO.setStatusName(chatsJ.getString("statusName"));
                    }
                    if(chatsJ.has("groupNo")){
                        chatVO.setGroupNo(chatsJ.getString("groupNo"));
                    }
                    if(chatsJ.has("fromAccountNo")){
                        chatVO.setFromAccountNo(chatsJ.getString("fromAccountNo"));
                    }
                    if(chatsJ.has("fromUserName")){
                        chatVO.setFromUserName(chatsJ.getString("fromUserName"));
                    }
                    if (chatsJ.has("unReadNum")) {
                        chatVO.setUnReadNum(chatsJ.getInt("unReadNum"));
                    }
                    lists.add(chatVO);
                }
                // Notifying only after the whole array is parsed lets the list redraw once per
                // reply.
                doctorListAdapter.notifyDataSetChanged();
                return;
            }else {
                errorMsg=jsonObject.getString("errorMsg");
            }
        }catch (Exception e){}
        // Reached for a non-ACK reply or after an exception. The server's errorMsg is shown when
        // present, and the fixed "获取数据失败" text otherwise.
        if(UtilString.isBlank(errorMsg)){
            errorMsg="获取数据失败";
        }
        Toast.makeText(context,errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 网络请求成功回调
     * @param url 传过去api
     * @param result   返回值
     */
    @Override
    public void onSuccess(String url, String result) {
        // The dialog is closed before the blank check, so an empty reply still dismisses it.
        hideLoadingDialog();
        if(UtilString.isBlank(result)){
            return;
        }
        // Matches the URL that loadDoctorPatients posts to, so only list replies are handled here.
        if(TextUtils.equals(url,"https://m.app.example/gateway/getDoctorPatientChats.action")){
            // Message 4 is queued before 18, so the refresh spinner stops before the list is
            // rebuilt.
            handler.sendEmptyMessage(4);
            if(result!=null){
                Message msg=handler.obtainMessage(18);
                // The JSON travels in the message's data bundle, and case 18 of MyHandler reads it
                // back under the same key.
                msg.getData().putString("resultJsonStr",result);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 网络请求失败回调
     * @param url
     */
    @Override
    public void onFailure(String url) {
        hideLoadingDialog();
        // A failure only ends the loading state; the list is kept and no message is shown.
        handler.sendEmptyMessage(4);
    }

    /**
     * 网络请求进度回调
     * @param transferredBytes 已传输字节数
     * @param totalSize 总大小
     */
    @Override
    public void onLoading(long transferredBytes, long totalSize) {

    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorPatientChatsActivity> mActivity;

        MyHandler(DoctorPatientChatsActivity activity) {
            mActivity = new WeakReference<DoctorPatientChatsActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DoctorPatientChatsActivity theActivity = mActivity.get();
            // If the activity has already been collected, the message is ignored.
            if(theActivity==null){
                return;
            }
            // Every message closes the loading dialog, whatever its code.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 4://关闭刷新
                    theActivity.closeLoading();
                    break;
                case 18://患者列表返回
                    String resultJsonStr=msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadPatientList(resultJsonStr);
                    break;
            }
        }
    }

}
