/*
 * Shows a doctor's paged list of patient chats that were set aside to handle later, and lets the
 * doctor clear an entry. onCreate reads the doctor's account from preferences, binds the adapter
 * to the shared lists field, and requests page 1 asynchronously. Replies and background-thread
 * results are routed through MyHandler by message code so that list and view changes happen on the
 * handler's thread. A long press marks a chat handled through doctorHandleLaterThread. Tapping a
 * row opens the IM conversation and remembers the patient, so that onResume can re-fetch that
 * chat's state and drop the row if it is no longer flagged.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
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

public class DoctorHandleLaterActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private DialogSelect existDialog;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;

    @ViewInject(id = R.id.title_tv)
    private TitleTextView titleTV;

    @ViewInject(id = R.id.lv_patient)
    private PullToRefreshListView patientlistView;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    /**
     * Created once in initView over the same lists instance, so every add, clear or remove on
     * lists must be followed by notifyDataSetChanged.
     */
    private UnReplyPatientAdapter doctorListAdapter = null;

    private List<String> picUrls;

    private LruCacheImageLoader lruCacheImageLoader;

    private boolean mFirstIn;


    private int mStart;
    private int mEnd;

    private Context context;
    private Doctor doctor;


    private SharedPreferences sharedata;

    private MyHandler handler;

    private FinalDb finalDb;

    private String doctorAccountNo = "";
    /**
     * Patient of the row last tapped or long-pressed; background threads read it, and
     * removeChatAfterHandle resets it to null after acting on it, so later resumes skip the
     * re-check until another row is chosen.
     */
    private String patientAccountNo = "";
    private String groupNo = "";

    /**
     * Both come from the server's list reply; removeChatAfterHandle later overwrites totalCount
     * with the local list size so the title count stays in step with what is shown.
     */
    private int totalPages = 0;
    private int totalCount = 0;

    /**
     * 1-based page requested next; pull-up advances it and onFailure steps it back when a pull-up
     * fails.
     */
    private int myPageNumber = 1;
    /**
     * 1 for pull-down refresh and 2 for pull-up paging; onFailure reads it to decide whether to
     * undo the page increment.
     */
    private int refreshMode = 1;
    private String startDate = "";
    private String endDate = "";

    private boolean isLoading;

    private List<ChatVO> lists;
    private Integer reply=null;
    private Integer firstEnter = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_handle_later);
        context = this;

        lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
        mFirstIn = true;
        picUrls = new ArrayList<String>();
        handler = new MyHandler(this);
        // Opens the local database at schema version 4 with FinalDbUpdateListener for upgrades;
        // getChatVO and saveChatVO use it to keep the chat's handle-later flag locally.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
                new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name is the doctor's account number used in every request and local query; it
        // falls back to an empty string if it was never stored.
        doctorAccountNo = sharedata.getString("loginname", "");
        lists = new ArrayList<ChatVO>();
        initView(); //初始化UI
        // Resets to page 1 and issues the first list request; the result arrives later through
        // onSuccess, not before onCreate returns.
        searchByDays();
    }

    //Resume时执行的方法
    @Override
    protected void onResume() {
        // Runs before super.onResume so a return from a chat screen re-checks the patient that was
        // opened.
        checkChatHandle();
        super.onResume();
    }

    //查询病人对话属性
    private void checkChatHandle() {
        // Nothing to check until a row has been tapped or long-pressed; on the first resume
        // patientAccountNo is still its empty initial value.
        if (UtilString.isBlank(patientAccountNo))
            return;
        loadChatVOThread thread = new loadChatVOThread();
        thread.start();
    }

    //点击事件： 返回
    public void click(View v){
        switch(v.getId()){
            case R.id.toback:
                DoctorHandleLaterActivity.this.finish();
                break;
        }
    }
    //查询方法
    private void searchByDays() {
        reply=null;
        myPageNumber = 1;
        loadDoctorPatients();
    }

    //使用chatVO 对象
    private void handleChatVO(Message msg) {
        // Runs on the handler thread for message 6; a missing payload or a reply that fails to
        // parse is ignored without feedback.
        if(msg == null) return;
        String resultJsonStr = msg.getData().getString("chatVoStr");
        if(Util.isEmpty(resultJsonStr)) return ;
        Log.e("聊天====", resultJsonStr);
        try {
            if( !Util.isEmpty( resultJsonStr )) {
                // Parsing with JSONObject first makes malformed text throw into the empty catch
                // before Gson is used.
                JSONObject jsonObject = new JSONObject(resultJsonStr);
                Gson gson = new Gson();
                ChatVO chatVO = gson.fromJson(resultJsonStr, ChatVO.class);
                if(chatVO != null) {
                    Integer handleLater = chatVO.getHandleLater();
                    // A null flag or any value other than 1 means the chat is no longer set aside,
                    // so its row is dropped and the local flag is cleared.
                    if(handleLater == null || handleLater != 1) {
                        //修改数据库
                        removeChatAfterHandle();
                    }
                }
            }
        } catch (Exception exp) {
        }

    }

    //转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside a quoted SQL literal, for example a'b
        // becomes a''b; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    //查询聊天
    private ChatVO getChatVO(String fromAccountNo, String toAccountNo, String accountNo) {
        //根据patientId和doctorId 来找对应的Chat
        String from = escapeSql(fromAccountNo);
        String to = escapeSql(toAccountNo);
        // Matches a chat in either direction between the two accounts, scoped to the local owner
        // account, and returns only the first match.
        List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + escapeSql(accountNo) + "' and ( " + " ( fromAccountNo ='" + from + "' and toAccountNo='" + to + "') or " + "(fromAccountNo ='" + to + "' and toAccountNo='" + from + "') )");
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    //更新本地聊天
    private void saveChatVO(ChatVO chat) {
        //先删除 在保存
        finalDb.deleteByWhere(ChatVO.class, "accountNo='" + escapeSql(doctorAccountNo) + "' and chatId=" + chat.getChatId());

        // Deleting by owner and chatId before saving keeps one local row per chat for this doctor;
        // chatId is numeric and so is not quoted.
        finalDb.save(chat);
    }

    //处理
    private void afterSetHandleLater(String strResult) {
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            String errorCode = jsonObject.getString("errorCode");

            // Any errorCode other than ACK leaves the list unchanged silently; a reply without
            // errorCode throws and is only logged.
            if(!errorCode.equals("ACK"))
                return;
            //从列表中删除
            Toast.makeText(context, "已处理设置成功", Toast.LENGTH_SHORT).show();
            removeChatAfterHandle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //处理后移出表单
    private void removeChatAfterHandle() {
        // Despite its name this collects the rows to keep, meaning every chat whose patient
        // differs from patientAccountNo.
        List<ChatVO> removeChats = new ArrayList<ChatVO>();
        for (ChatVO chat : lists) {
            // For the matching patient, the row is left out of the kept list and the locally
            // stored chat gets its handle-later flag set to 0.
            if (this.patientAccountNo != null && chat.getPatientAccountNo().equals(this.patientAccountNo)) {
                //打开详情的时候 设置已经为 未处理了
                ChatVO chat2 = getChatVO(patientAccountNo, doctorAccountNo, doctorAccountNo);
                if (chat2 != null) {
                    chat2.setHandleLater(0);
                    saveChatVO(chat2);
                }

            } else {
                removeChats.add(chat);
            }
        }
        this.patientAccountNo = null;

        lists.clear();
        lists.addAll(removeChats);
        doctorListAdapter.notifyDataSetChanged();
        // The empty view is shown only when no rows remain, for example after clearing the last of
        // one row.
        if (lists.size() == 0)
            emptyRL.setVisibility(View.VISIBLE);
        else
            emptyRL.setVisibility(View.GONE);
        // The count becomes the local list size, so clearing one of 3 loaded rows gives a title of
        // 稍后处理(2) even if the server reported more.
        totalCount = lists.size();
        updatePageTitle();
    }



    //关闭刷新窗口
    private void closeLoading() {
        patientlistView.onRefreshComplete();
    }

    // handleMessage 中调用的方法
    static class MyHandler extends Handler {
        /**
         * Holds the activity weakly so a pending message does not keep a finished activity alive;
         * messages arriving after it is collected are dropped.
         */
        WeakReference<DoctorHandleLaterActivity> mActivity;
        MyHandler(DoctorHandleLaterActivity activity) {
            mActivity = new WeakReference<DoctorHandleLaterActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DoctorHandleLaterActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Every message code first hides the loading dialog, including codes the switch does
            // not handle.
            theActivity.hideLoadingDialog();    // 关闭屏幕中间的Loading 圆形框
            switch (msg.what) {
                // 4 ends the pull-to-refresh animation, 6 carries a chat state, 18 carries a list
                // page and 40 carries the handle-later reply.
                case 4:
                    theActivity.closeLoading();
                    break;
                case 6:
                    theActivity.handleChatVO(msg);
                    break;
                case 18:
                    String strJson = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadPatientList(strJson);
                    break;
                case 40:
                    Bundle bundle = msg.getData();
                    String results = bundle.getString("resultJsonStr");
                    theActivity.afterSetHandleLater(results);
                    break;
            }
        }
    }

    private void initView() {
        try {
            if (doctorListAdapter == null) {
                // The handler is given to the adapter as well as used here, so the adapter can
                // post to the same message codes.
                doctorListAdapter = new UnReplyPatientAdapter(this, doctorAccountNo, lists, handler);
                patientlistView.setAdapter(doctorListAdapter);
                patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                        try {
                            // The code treats row 0 as the pull-to-refresh header, so position 1
                            // maps to lists.get(0).
                            ChatVO chat = lists.get(position - 1);
                            String accountNo = chat.getPatientAccountNo();
                            patientAccountNo = chat.getPatientAccountNo();
                            if (UtilString.isNotBlank(chat.getGroupNo())) {
                                groupNo = chat.getGroupNo();
                                //点击群聊
                                String groupConversationId = "group_" + groupNo;
                                V2TIMManager.getConversationManager().getConversation(groupConversationId, new V2TIMValueCallback<V2TIMConversation>() {
                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) { // 获取群组会话成功
                                        Log.i("imsdk", "success");
                                        NomalConversation conversation = new NomalConversation(v2TIMConversation);
                                        // Opening the chat screen here is what leads to the
                                        // onResume re-check when the doctor comes back.
                                        conversation.navToDetail(context);
                                    }

                                    @Override
                                    public void onError(int code, String desc) { // 获取群组会话失败
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });
                            } else {
                                // Cleared for one-to-one chats so the background threads send an
                                // empty groupNo instead of one left over from an earlier group
                                // row.
                                groupNo = "";
                                String c2cConversationId = "c2c_" + accountNo;
                                V2TIMManager.getConversationManager().getConversation(c2cConversationId, new V2TIMValueCallback<V2TIMConversation>() {
                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) { // 获取单聊会话成功
                                        Log.i("imsdk", "success");
                                        NomalConversation conversation = new NomalConversation(v2TIMConversation);
                                        conversation.navToDetail(context);
                                    }
                                    @Override
                                    public void onError(int code, String desc) { // 获取单聊会话失败
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // BOTH enables pull-down for refresh from page 1 and pull-up for the next page.
                patientlistView.setMode(PullToRefreshBase.Mode.BOTH);
                patientlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Do work to refresh the list here.
                        myPageNumber = 1;
                        isLoading = true;
                        refreshMode = 1;
                        loadDoctorPatients();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        Log.e("上拉加载","上拉加载");
                        myPageNumber = myPageNumber + 1;
                        refreshMode = 2;
                        // With totalPages 3 and page 3 loaded, a pull-up makes myPageNumber 4, no
                        // request is sent, and only the refresh animation is ended one second
                        // later through message 4.
                        if (myPageNumber <= totalPages) {
                            isLoading = true;
                            loadDoctorPatients();
                        } else {
                            patientlistView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(4);
                                }
                            },1000);
                        }
                    }
                });
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        // Registered on the inner ListView so that a long press on a row raises the context menu
        // built below.
        registerForContextMenu(patientlistView.getRefreshableView());
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ID 1 is the only entry; onContextItemSelected checks this ID before acting.
        menu.add(0, 1, 0, "已处理");
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Uses the same one-row header offset as the click listener; the row is read before the
        // item ID is checked.
        ChatVO chat = lists.get(info.position - 1);
        if(item.getItemId()==1)
        {
            this.patientAccountNo = chat.getPatientAccountNo();
            this.groupNo = chat.getGroupNo();
            // The request is synchronous, so it runs on its own thread and hands the reply back as
            // message 40.
            doctorHandleLaterThread thread = new doctorHandleLaterThread();
            thread.start();

        }
        return super.onContextItemSelected(item);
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
    //网络请求获取医生病人列表
    private void loadDoctorPatients() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("fromAccountType", "doctor");
        // Only the doctor account and page number are sent; the list is whatever the server
        // filters for this doctor.
        params.put("pageNumber", myPageNumber + "");
        String url = "https://m.clinic-gateway.example/gateway/getDoctorHandleLaterPatients.action";
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }
    //更新标题
    private void updatePageTitle(){
        String title = "稍后处理";
        // A zero count shows the bare title without brackets.
        if(totalCount > 0)
        {
            title = "稍后处理(" +totalCount+")";
        }
        titleTV.setText(title);
    }
    //加载病人列表
    private void afterLoadPatientList(String jsonStr) {
        String errorMsg = "";
        try
        {
            Log.e("获取患者列表",String.valueOf(jsonStr.length()));
            if(UtilString.isBlank(jsonStr))
                return;
            JSONObject jsonObject = new JSONObject(jsonStr);

            String errCode = jsonObject.getString("errorCode");
            if(errCode.equals("ACK"))
            {
                // Page 1 replaces the list and later pages append to it, so a pull-down refresh
                // discards rows loaded by earlier pull-ups.
                if (myPageNumber == 1) {
                    lists.clear();
                }
                totalPages = jsonObject.getInt("totalPages");
                totalCount = jsonObject.getInt("totalCount");
                updatePageTitle();
                JSONArray chatsJSONArray = jsonObject.getJSONArray("chats");
                // Visibility follows only the current page's array, so an empty later page also
                // shows the empty view over the rows already loaded.
                if (chatsJSONArray.length() == 0) {
                    //为空
                    emptyRL.setVisibility(View.VISIBLE);
                }else  emptyRL.setVisibility(View.GONE);
                for (int k = 0; k < chatsJSONArray.length(); k++) {
                    JSONObject chatObject = chatsJSONArray.getJSONObject(k);
                    ChatVO chat = new ChatVO();
                    // patientName, patientAccontNo and chatId are read without a has check, so a
                    // chat missing any of them throws and the method ends with the failure toast.
                    chat.setFullName(chatObject.getString("patientName"));
                    if (chatObject.has("sex"))
                        chat.setSex(chatObject.getString("sex"));
                    if (chatObject.has("marriage"))
                        chat.setMarriage(chatObject.getString("marriage"));
                    if (chatObject.has("lastMessage"))
                        chat.setLastMessage(chatObject.getString("lastMessage"));
                    if (chatObject.has("patientPic"))
                        chat.setPatientPic(chatObject.getString("patientPic"));
                    if (chatObject.has("lastTime"))
                        chat.setLastTime(chatObject.getString("lastTime"));
                    if (chatObject.has("avail"))
                        chat.setAvail(chatObject.getInt("avail"));
                    // The key is read with this spelling, patientAccontNo, as the reply supplies
                    // it.
                    chat.setPatientAccountNo(chatObject.getString("patientAccontNo"));
                    chat.setChatId(chatObject.getLong("chatId"));
                    if (chatObject.has("birthday"))
                        chat.setBirthday(chatObject.getString("birthday"));
                    if (chatObject.has("lastAccountNo"))
                        chat.setLastAccountNo(chatObject.getString("lastAccountNo"));
                    if (chatObject.has("groupNo"))
                        chat.setGroupNo(chatObject.getString("groupNo"));
                    if (chatObject.has("endTime"))
                        chat.setEndTime(chatObject.getString("endTime"));
                    lists.add(chat);
                }
                // The adapter is refreshed only after the whole page parses; an error partway
                // leaves earlier rows added but not yet redrawn.
                doctorListAdapter.notifyDataSetChanged();
                return;
            }else {
                errorMsg = jsonObject.getString("errorMsg");
            }
        } catch (Exception ex) {
        }
        // When the server gave no errorMsg, or parsing threw, a generic failure message is shown
        // instead.
        if(UtilString.isBlank(errorMsg))
            errorMsg = "获取数据失败";
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoading(long count, long current) {
    }

    @Override
    public void onSuccess(String url, String result) {
        hideLoadingDialog();    // 在屏幕中间的菊花转
        if(UtilString.isBlank(result)) return ;

        // Only the list URL is handled; the reply is passed through message 18 so parsing and view
        // updates run on the handler's thread, after message 4 stops the refresh animation.
        if (TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/getDoctorHandleLaterPatients.action")) {
            handler.sendEmptyMessage(4);
            if (result != null) {
                Message resultMsg =handler.obtainMessage(18);
                Bundle bundle = resultMsg.getData();
                bundle.putString("resultJsonStr", result);
                handler.sendMessage(resultMsg);
            }
        }
    }

    @Override
    public void onFailure(String result) {
        hideLoadingDialog();
        // Undoes the pull-up increment so the same page is retried next time, for example a failed
        // request for page 3 leaves myPageNumber at 2.
        if (refreshMode == 2 && myPageNumber > 1)
            myPageNumber = myPageNumber - 1;
        handler.sendEmptyMessage(4);
    }
    //查询chat
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                // The chat is looked up from the patient's side, with the patient as sender and
                // the doctor as receiver.
                params.put("fromAccountNo", patientAccountNo);//patient 发送 doctor
                params.put("toAccountNo", doctorAccountNo);
                params.put("groupNo", groupNo==null?"":groupNo);

                String url = "https://m.clinic-gateway.example/gateway/getChatVO2.action";
                WebRequestUtils request = WebRequestUtils.getInstance(context);
                // The synchronous request blocks this thread; a null reply sends no message, so
                // the row stays until the next check.
                String chatStr = request.synPost(url, params);
                Log.e("chatvo params===",params.toString());
                if (chatStr != null) {
                    Message resultMsg =handler.obtainMessage(6);
                    Bundle bundle = resultMsg.getData();
                    bundle.putString("chatVoStr", chatStr);
                    handler.sendMessage(resultMsg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // This thread has no Runnable target, so the call to the superclass run does nothing.
            super.run();
        }
    }
    //设置稍后处理thread
    private class doctorHandleLaterThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("patientAccountNo", patientAccountNo);
                // The flag is sent as an empty string, and the server's reply decides the outcome;
                // success removes the row.
                params.put("handleLater","");
                params.put("groupNo",groupNo==null?"":groupNo);
                String url = "https://m.clinic-gateway.example/gateway/doctorHandleLater.action";
                WebRequestUtils webUtil = WebRequestUtils.getInstance(getApplicationContext());
                String resultJson = webUtil.synPost(url, params);
                Log.e("请求返回",resultJson);
                // Blank replies are dropped, so a failed request gives no toast and the row stays.
                if (!UtilString.isBlank(resultJson)) {
                    Message resultMsg =handler.obtainMessage(40);
                    Bundle bundle = resultMsg.getData();
                    bundle.putString("resultJsonStr", resultJson);
                    handler.sendMessage(resultMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
