/*
 * Shows the doctor a paged, pull-to-refresh list of patient chats still waiting to be handled,
 * loaded from a server endpoint. Tapping a row opens its instant-messaging conversation: a group
 * conversation when the row has a groupNo, otherwise a one-to-one one. Long-pressing a row offers
 * "已处理", which posts that patient to a second endpoint on a worker thread. On success the
 * patient's rows are removed and the matching local database records get handleLater 0. Network
 * results reach the UI thread as MyHandler messages: 4 stops the refresh indicator, 18 parses a
 * list page and 40 applies the handled result. The fields patientAccountNo and groupNo carry the
 * chosen row from the context menu to the worker thread and then to the result handler.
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
 * 医生待处理患者列表
 */
public class DoctorPreMemoActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Kept so toasts and conversation navigation can use the activity from callbacks.
     */
    private Context context;
    private LruCacheImageLoader lruCacheImageLoader;
    //返回
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView mBackIV;


    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread.
     */
    private DoctorPreMemoActivity.MyHandler handler;

    private boolean mFirstIn;
    private List<String> picUrls;


    private List<ChatVO> lists;
    private UnReplyPatientAdapter doctorListAdapter = null;

    /**
     * Filled from the "loginname" preference in onCreate and sent as fromAccountNo on every
     * request.
     */
    private String doctorAccountNo = "";
    /**
     * Set by the context menu to the patient being marked handled, and reset to null once that
     * result is applied.
     */
    private String patientAccountNo = "";
    private String groupNo = "";

    @ViewInject(id = R.id.lv_patient)
    private PullToRefreshListView patientlistView;

    /**
     * totalPages comes from each list response, and myPageNumber is 1-based. refreshMode is 1 for
     * pull-down and 2 for pull-up; it is only written in this class.
     */
    private int totalPages = 0;
    private int myPageNumber = 1;
    private int refreshMode = 1;


    private SharedPreferences sharedata;
    private String startDate = "";
    private String endDate = "";
    private FinalDb finalDb;

    private Integer reply = null;
    private Integer firstEnter = 0;
    private DialogSelect existDialog;

    private boolean isLoading;
    private int mStart, mEnd;
    private Doctor doctor;

    /**
     * empty_rl
     **/
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_pre_memo);
        context = this;
        lruCacheImageLoader = LruCacheImageLoader.getInstance(this);

        // lists and handler must exist before initView, because the adapter is built with both.
        mFirstIn = true;
        picUrls = new ArrayList<>();
        handler = new DoctorPreMemoActivity.MyHandler(this);
        // Opens the local database at schema version 4, with FinalDbUpdateListener handling
        // upgrades.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        lists = new ArrayList<ChatVO>();
        initView();

    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, so the list is rebuilt
        // from page 1 each time the screen returns.
        searchByDays();
        super.onResume();

    }

    // 点击事件
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    //查询
    private void searchByDays() {
        reply = null;
        // Page 1 makes afterLoadPatientList clear the list instead of appending to it.
        myPageNumber = 1;
        showLoadingDialog();
        loadDoctorPatients();
    }

    // 转义 SQL 字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. A null input returns null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Looks up the local chat record owned by accountNo between the patient and the doctor, in
     * either direction. It returns the first match, or null when there is none.
     */
    private ChatVO getChatVO(String patientAccount, String doctorAccountNo, String accountNo){
        String patient = escapeSql(patientAccount);
        String doctorAccount = escapeSql(doctorAccountNo);
        List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + escapeSql(accountNo)
                + "' and ( ( fromAccountNo ='" + patient + "' and toAccountNo='"
                + doctorAccount + "') or (fromAccountNo ='" + doctorAccount + "' and toAccountNo='" + patient + "') )");
        if (list!= null && list.size()>0){
            return list.get(0);
        }

        return null;
    }

    private void saveChatVO(ChatVO chatVO) {
        // Deletes any row with this chatId for the doctor before saving, so the save replaces the
        // row rather than adding a second copy. chatId is appended unquoted as a number.
        finalDb.deleteByWhere(ChatVO.class, "accountNo='" + escapeSql(doctorAccountNo) + "' and chatId=" + chatVO.getChatId());
        finalDb.save(chatVO);

    }


    /**
     * Runs on the UI thread for message 40. Only an "ACK" errorCode changes anything; other codes
     * and parse errors leave the list as it is. Example: with rows [A, B, A] and patientAccountNo
     * A, the list becomes [B], and the local record for A is looked up and saved once per removed
     * row.
     */
    private void afterSetHandleLater(String resultJsonStr) {
        try {
            JSONObject rev = new JSONObject(resultJsonStr);
            String errorCode = rev.getString("errorCode");
            if (errorCode.equals("ACK")) {
                Toast.makeText(context, "已处理设置成功", Toast.LENGTH_SHORT).show();
                List<ChatVO> newChatLists = new ArrayList<>();
                for (ChatVO chatVO : lists) {
                    // A null patientAccountNo keeps every row, so a repeated result after the
                    // reset below removes nothing.
                    if (patientAccountNo == null || !chatVO.getPatientAccountNo().equals(patientAccountNo)) {
                        newChatLists.add(chatVO);
                        continue;
                    }
                    ChatVO dbChatVO = getChatVO(patientAccountNo, doctorAccountNo, doctorAccountNo );
                    if (dbChatVO != null){
                        dbChatVO.setHandleLater(0);
                        saveChatVO(dbChatVO);
                    }

                }
                patientAccountNo = null;
                // Refills the same list object the adapter was built with, so notifyDataSetChanged
                // shows the new contents.
                lists.clear();
                lists.addAll(newChatLists);
                doctorListAdapter.notifyDataSetChanged();
                if (lists.size() == 0){
                    emptyRL.setVisibility(View.VISIBLE);
                }else{
                    emptyRL.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void closeLoading() {
        // Ends the pull-to-refresh animation for either direction.
        patientlistView.onRefreshComplete();
    }

    private void initView() {
        try {

            // The guard ensures the adapter and the listeners are attached only once.
            if (doctorListAdapter == null) {
                doctorListAdapter = new UnReplyPatientAdapter(this, doctorAccountNo, lists,  handler);
                patientlistView.setAdapter(doctorListAdapter);
                patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position,
                                            long id) {
                        try {
                            // Subtracts one because the pull-to-refresh list puts its header at
                            // position 0, so adapter rows start at 1.
                            ChatVO chatVO = lists.get(position - 1);
                            String patientAccountNo = chatVO.getPatientAccountNo();
                            if (UtilString.isNotBlank(chatVO.getGroupNo())){
                                // The IM SDK names group conversations "group_" plus the group ID
                                // and one-to-one ones "c2c_" plus the user ID. A failed lookup is
                                // only logged, and nothing opens.
                                String groupConversationId = "group_" + chatVO.getGroupNo();
                                V2TIMManager.getConversationManager().getConversation(groupConversationId, new V2TIMValueCallback<V2TIMConversation>() {

                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) {
                                        Log.i("imsdk", "success");
                                        NomalConversation conversation = new NomalConversation(v2TIMConversation);
                                        conversation.navToDetail(context);
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });

                            }else{

                                String c2cConversationId = "c2c_" + patientAccountNo;
                                V2TIMManager.getConversationManager().getConversation(c2cConversationId, new V2TIMValueCallback<V2TIMConversation>() {

                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) {
                                        Log.i("imsdk", "success");
                                        NomalConversation conversation = new NomalConversation(v2TIMConversation);
                                        conversation.navToDetail(context);
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                // Enables pull-down to reload and pull-up to load the next page.
                patientlistView.setMode(PullToRefreshBase.Mode.BOTH);
                // Set a listener to be invoked when the list should be refreshed.
                patientlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        //刷新执行代码
                        myPageNumber = 1;
                        // Reset to page 1 so the response replaces the list instead of appending
                        // to it.
                        isLoading = true;
                        refreshMode = 1;
                        loadDoctorPatients();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        Log.e("上拉加载", "上拉加载");
                        // The page number is raised before the check. Example: with totalPages 3
                        // and page 3 already loaded, it becomes 4, no request is sent, and it
                        // stays 4 until a pull-down or onResume resets it.
                        myPageNumber += 1;
                        refreshMode = 2;
                        if (myPageNumber <= totalPages) {
                            //加载下一页
                            isLoading = true;
                            loadDoctorPatients();
                        } else {
                            // Message 4 is posted after 1000 ms rather than calling closeLoading
                            // here directly inside the refresh callback.
                            patientlistView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(4);
                                }
                            }, 1000);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers the inner ListView so a long press reaches onCreateContextMenu.
        registerForContextMenu(patientlistView.getRefreshableView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu has one item, id 1, which onContextItemSelected handles.
        menu.add(0, 1, 0, "已处理");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Uses the same header offset of one as onItemClick.
        ChatVO chatVO = lists.get(menuinfo.position - 1);
        switch (item.getItemId()) {
            case 1:
                // These fields are read by doctorHandleLaterThread and afterSetHandleLater, so
                // they must be set before the thread starts.
                patientAccountNo = chatVO.getPatientAccountNo();
                groupNo = chatVO.getGroupNo();
                // synPost blocks, so the request runs off the main thread.
                new doctorHandleLaterThread().start();
                break;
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
        // Dismisses the dialog before the window goes away, if one was created.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Posts the chosen patient and group, with an empty handleLater value and a null groupNo sent
     * as "". A blank response sends no message, so the screen shows nothing for it. Exceptions are
     * printed and the thread ends.
     */
    private class doctorHandleLaterThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("patientAccountNo", patientAccountNo);
                params.put("handleLater", "");
                params.put("groupNo", groupNo != null?  groupNo: "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.example/gateway/doctorHandleLater.action", params);
                Log.e("请求返回", resultJsonStr);
                if (!UtilString.isBlank(resultJsonStr)) {
                    // obtainMessage sets this handler as the target. The response travels in the
                    // message's data bundle under "resultJsonStr".
                    Message msg = handler.obtainMessage(40);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }


    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. Messages
     * arriving after it is collected are dropped. Every message hides the loading dialog before it
     * is dispatched by its what code.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorPreMemoActivity> mActivity;

        MyHandler(DoctorPreMemoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorPreMemoActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            Bundle data = msg.getData();
            String resultJsonStr = "";
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 4:
                    theActivity.closeLoading();
                    break;
                case 18:
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterLoadPatientList(resultJsonStr);
                    break;
                case 40:
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterSetHandleLater(resultJsonStr);
                    break;
            }

        }
    }


    /**
     * Sends the request asynchronously with the current page as a string. Results return to this
     * activity's onSuccess or onFailure.
     */
    private void loadDoctorPatients() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("fromAccountType", "doctor");
        params.put("pageNumber", "" + myPageNumber);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://api.example/gateway/getDoctorPreMemoPatients.action", params, this);
    }

    /**
     * Runs on the UI thread for message 18. On "ACK" it reads totalPages and turns each item of
     * "chats" into a ChatVO. Page 1 replaces the list, and later pages append to it.
     */
    private void afterLoadPatientList(String resultJsonStr) {
        String errorMsg = "";
        try {
            Log.e("获取患者列表", resultJsonStr);
            if (UtilString.isBlank(resultJsonStr)) {
                return;
            }
            JSONObject rev = new JSONObject(resultJsonStr);
            String errorCode = rev.getString("errorCode");
            if (errorCode.equals("ACK")) {
                if (myPageNumber == 1) {
                    lists.clear();
                }

                totalPages = rev.getInt("totalPages");
                JSONArray jsonArray = rev.getJSONArray("chats");
                // The empty view follows only the size of this page's array.
                if (jsonArray.length() == 0){
                    emptyRL.setVisibility(View.VISIBLE);
                }else{
                    emptyRL.setVisibility(View.GONE);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject pObject = jsonArray.getJSONObject(i);
                    ChatVO chatVO = new ChatVO();
                    // patientName, patientAccontNo (key spelled that way) and chatId are required.
                    // A missing one throws, parsing stops, rows added so far remain without an
                    // adapter refresh, and the generic toast is shown.
                    chatVO.setFullName(pObject.getString("patientName"));
                    if (pObject.has("sex"))
                        chatVO.setSex(pObject.getString("sex"));
                    if (pObject.has("marriage"))
                        chatVO.setMarriage(pObject.getString("marriage"));
                    if (pObject.has("lastMessage"))
                        chatVO.setLastMessage(pObject.getString("lastMessage"));
                    if (pObject.has("patientPic"))
                        chatVO.setPatientPic(pObject.getString("patientPic"));
                    if (pObject.has("lastTime"))
                        chatVO.setLastTime(pObject.getString("lastTime"));
                    if (pObject.has("avail"))
                        chatVO.setAvail(pObject.getInt("avail"));
                    chatVO.setPatientAccountNo(pObject.getString("patientAccontNo"));
                    chatVO.setChatId(pObject.getLong("chatId"));


                    if (pObject.has("birthday"))
                        chatVO.setBirthday(pObject.getString("birthday"));
                    if (pObject.has("lastAccountNo"))
                        chatVO.setLastAccountNo(pObject.getString("lastAccountNo"));

                    if (pObject.has("groupNo"))
                        chatVO.setGroupNo(pObject.getString("groupNo"));
                    if (pObject.has("endTime"))
                        chatVO.setEndTime(pObject.getString("endTime"));

                    lists.add(chatVO);

                }
                doctorListAdapter.notifyDataSetChanged();
                return;
            } else {
                // A response without errorMsg throws here, leaving errorMsg blank so the default
                // text below is used.
                errorMsg = rev.getString("errorMsg");
            }
        } catch (Exception e) {
        }
        if (UtilString.isBlank(errorMsg)) {
            errorMsg = "获取数据失败";
        }
        // Reached for a non-ACK response or any exception, but not for a blank input.
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both messages go through the same handler queue, so message 4 (stop refreshing) runs before
     * message 18 (parse). Responses for other URLs are ignored.
     */
    @Override
    public void onSuccess(String url, String result) {
        hideLoadingDialog();
        if (UtilString.isBlank(result)) {
            return;
        }
        if (TextUtils.equals(url, "https://api.example/gateway/getDoctorPreMemoPatients.action")) {

            handler.sendEmptyMessage(4);
            if (result != null) {
                Message msg = handler.obtainMessage(18);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            }
            return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Stops the loading dialog and the refresh indicator without telling the user anything; the
     * current list stays as it was.
     */
    @Override
    public void onFailure(String strMsg) {
        hideLoadingDialog();
        handler.sendEmptyMessage(4);
    }

}
