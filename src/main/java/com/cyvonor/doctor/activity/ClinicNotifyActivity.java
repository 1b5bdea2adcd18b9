/*
 * Shows a doctor's sent clinic notices as a paged, pull-to-refresh list, and lets the doctor start
 * a new notice, resend one or delete one. onCreate reads the doctor account from SharedPreferences
 * and the patient account from the Intent. loadHistoryEducation then posts a page request whose
 * reply reaches onSuccess or onFailure. Replies, worker-thread results and adapter clicks are
 * routed as numbered messages through MyHandler, so parsing and list changes run on the main
 * thread. historyList is shared with HistoryEducationAdapter, while myPageNumber, totalPages and
 * selectedDelPeId carry paging and delete state between these steps.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.model.Article;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊通知列表界面 -- 通知新增、通知记录
 */
public class ClinicNotifyActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * The afinal ViewInject annotation binds this view by id and sends its clicks to click(View).
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;// 返回按钮

    @ViewInject(id = R.id.rl_sys_education, click = "click")
    private RelativeLayout rlSysEducation;
    @ViewInject(id = R.id.rl_new_education, click = "click")
    private RelativeLayout rlNewEducation;// 点击后新增通知

    private Context context;// 页面上下文对象
    /**
     * Created in onCreate on the main thread, so messages posted from worker threads are handled
     * there.
     */
    private MyHandler handler;// 为此页面服务的handler

    /**
     * Never null after onCreate: a missing extra becomes an empty string, and the value is passed
     * on to the screens opened from here.
     */
    private String patientAccountNo;// 获得此页面的患者账号
    private boolean isLoading;// 是否正在加载
    private Long selectedArticleId;// 被删除的文章Id
    private SharedPreferences sharedata;// SharedPreferences
    private DialogSelect existDialog;// 确定删除对话框
    private String doctorAccountNo;// 获得此页面的医生账号
    // 文章部分
    private PullToRefreshListView rewardsLV;// 文章listView
    private RewardAdapter adapter;// 文章listView的adapter
    private List<Article> articleList = new ArrayList<Article>();// 文章
    // 已发送部分
    private PullToRefreshListView historyLV;// 历史通知记录listView
    private HistoryEducationAdapter historyAdapter;// 历史记录的adapter
    /**
     * Same list object the history adapter reads, so it is changed in place (clear, add, addAll)
     * and each change is followed by notifyDataSetChanged.
     */
    private List<PatientEducation> historyList = new ArrayList<PatientEducation>();// 通知列表
    /**
     * Taken from each history reply; pull-up requests are only sent while myPageNumber does not
     * exceed it.
     */
    private int totalPages = 0;// 总页数
    /**
     * One-based page sent as pageNumber; reset to 1 on pull-down and when a resend returns, and
     * incremented on each pull-up.
     */
    private int myPageNumber = 1;// 定义一个页码
    private int pageSize;// 每页条数
    private int pageNumber;// 请求页码
    private int totalCount;// 总条数
    private int refreshMode = 1;// 刷新模式, 下拉为1，上拉为2
    private String objectType = "";// 类型
    /**
     * Id of the notice awaiting deletion, as a string; set when the confirm dialog opens, read by
     * the delete thread and by afterDelPeSuccess, and reset to empty on cancel or on a successful
     * delete.
     */
    private String selectedDelPeId = "";// 需要删除通知的Id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_notify);
        context = this;
        handler = new MyHandler(this);
        // The doctor account is read from the "loginname" key and is empty
        // if nobody has logged in.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);// SharedPreferences
        doctorAccountNo = sharedata.getString("loginname", "");// 取出医生账号
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");// 取出需要通知的患者账号
        if (patientAccountNo == null) {
            patientAccountNo = "";
        }
        // 已发送
        historyAdapter = new HistoryEducationAdapter(historyList, handler);
        historyLV = findViewById(R.id.lv_history_education);
        historyLV.setAdapter(historyAdapter);
        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // BOTH enables pull-down (reload from page 1) and pull-up (load the next page) on the same
        // list.
        historyLV.setMode(PullToRefreshBase.Mode.BOTH);
        historyLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                // The rows are cleared before the request because afterLoadHistory only appends;
                // without this, page 1 would be added after the old rows.
                historyList.clear();
                historyAdapter.notifyDataSetChanged();
                loadHistoryEducation();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Example: with totalPages 3 and page 3 shown, the counter becomes 4, no request
                // is sent, and message 40 ends the refresh indicator one second later. The counter
                // keeps its incremented value.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadHistoryEducation();
                } else {
                    historyLV.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(40);
                        }
                    }, 1000);
                }
            }
        });
        // Loads the first page when the screen opens, then a background thread records the browse
        // with the server; its reply is not used.
        loadHistoryEducation();
        // 保存历史浏览记录
        new saveBrowseRecordsThread().start();
    }

    /**
     * 保存历史浏览记录
     */
    private class saveBrowseRecordsThread extends Thread {
        /**
         * Runs off the main thread because synPost waits for the server's answer; any exception is
         * printed and otherwise dropped, so the screen is not affected.
         */
        @Override
        public void run() {
            try {
                Map<String, String> reqMap = null;
                reqMap = new HashMap<String, String>();
                reqMap.put("fromAccountType", "doctor");// 来源类型
                reqMap.put("fromAccountNo", doctorAccountNo);// 来源账号
                reqMap.put("objectType", " patientEducation");
                WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.doctor-app.example/gateway/saveBrowseRecords.action", reqMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        };
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive; a message is dropped once the activity has been collected.
     */
    static class MyHandler extends Handler {
        WeakReference<ClinicNotifyActivity> mActivity;

        MyHandler(ClinicNotifyActivity activity) {
            mActivity = new WeakReference<ClinicNotifyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ClinicNotifyActivity activity = mActivity.get();
            if (null == activity) {
                return;
            }
            // Each message first hides the loading dialog, so the "删除中" dialog from gotoDelPe
            // closes whether the delete reply is success or error.
            activity.hideLoadingDialog();
            // Codes used by the history list include 3 (toast an error text), 6 (parse a page
            // reply), 20 (end refresh and redraw), 21 (ask to delete), 22 (handle a delete reply)
            // and 40 (end refresh only).
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    activity.closeLoading();
                    activity.updateListView();
                    break;
                case 3:
                    // The text comes from the message's data bundle under errorMsg, filled in by
                    // whoever posted code 3.
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    activity.closeLoading();
                    break;
                case 5:
                    activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:// 加载已发送数据
                    activity.afterLoadHistory(msg.getData().getString("resultJsonStr"));
                    break;
                case 20:
                    activity.closeHistoryLoading();
                    activity.refreshHistoryListView(); // 刷新
                    break;
                case 21:// 删除
                    activity.confirmDel(msg.getData().getString("deletePeId"));// 确定删除
                    break;
                case 22:// 删除已有记录
                    activity.afterDelPeSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                // Also sent after a failure, an empty page or a pull-up past the last page, so the
                // pull-to-refresh indicator closes in each of those cases.
                case 40:
                    activity.closeHistoryLoading();
                    break;
                case 41:
                    activity.refreshArticleAfterDel();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Click target named in the ViewInject annotations; ids without a case here do nothing.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_new_education:// 新增门诊通知
                Intent intent = new Intent();
                // Stored in the field that onActivityResult also writes, then passed on so the
                // next screen knows it is creating a notice.
                objectType = "notice";
                intent.setClass(context, PatientEducationNewActivity.class);
                intent.putExtra("objectType", objectType);// 通知类型
                intent.putExtra("patientAccountNo", patientAccountNo);// 患者账号
                startActivity(intent);// 跳转
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        // Only the history list URL is handled; the reply string goes to the main thread as
        // message 6 so afterLoadHistory can update the adapter's list.
        if (TextUtils.equals(url, "https://m.doctor-app.example/gateway/getDoctorPatientEducations.action")) {
            // 接收返回的历史记录通知
            Message msg = handler.obtainMessage(6);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String result) {
        // Message 40 closes the refresh indicator first, then message 3 shows a generic network
        // error; the handler also hides any loading dialog.
        handler.sendEmptyMessage(40);
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
    }

    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * 确认删除通知
     * 
     * @param id
     *            要删除的通知Id
     */
    private void confirmDel(String id) {
        // The id is stored before the dialog is shown because the confirm path reads it from the
        // field: confirm starts gotoDelPe, and cancel resets the id.
        selectedDelPeId = id;
        existDialog = new DialogSelect(context, "确定删除该门诊公告吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        selectedDelPeId = "";
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        gotoDelPe();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 删除已发送过的记录
     */
    private void gotoDelPe() {
        // Shows a progress dialog and sends the delete on a worker thread; the reply comes back as
        // message 22 or 3, and the handler hides the dialog for either one.
        showLoadingDialog("删除中");
        new delPatientEducationThread().start();
    }

    /**
     * 删除已发送过的记录
     */
    private class delPatientEducationThread extends Thread {
        @Override
        public void run() {
            try {
                String result = null;
                Map<String, String> reqMap = null;
                reqMap = new HashMap<String, String>();
                reqMap.put("fromAccountType", "doctor");
                reqMap.put("fromAccountNo", doctorAccountNo);
                // Reads the id set in confirmDel; it is not cleared until afterDelPeSuccess has
                // used it to filter the list.
                reqMap.put("educationId", selectedDelPeId);
                result = WebRequestUtils.getInstance(context).synPost("https://m.doctor-app.example/gateway/delPatientEducation.action", reqMap);
                Log.e("请求返回", result);
                // The raw reply is forwarded to the main thread, where afterDelPeSuccess parses
                // it.
                Message msg = handler.obtainMessage(22);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the request, including a network error, becomes a generic
                // error toast, and the list is left as it was.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * 加载完已发送数据
     * 
     * @param result
     */
    private void afterLoadHistory(String result) {
        // Parses one page of notices and appends it to historyList. It expects errorCode "ACK",
        // totalPages and an educations array. Each entry must carry peId, objectType, remind,
        // articleUrl, pic, status, doctorId and a userJson object; title, articleId, sendDate,
        // successNum and failureNum are read only when present.
        try {
            String errorMsg = "";
            JSONObject ret = new JSONObject(result);
            String errorCode = ret.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                // Overwritten on every page, so the latest reply decides how far pull-up may go.
                totalPages = ret.getInt("totalPages");// 总页数
                JSONArray historyArray = ret.getJSONArray("educations");
                if (historyArray != null && historyArray.length() > 0) {
                    for (int i = 0; i < historyArray.length(); i++) {
                        JSONObject historyObject = historyArray.getJSONObject(i);
                        try {
                            PatientEducation pe = new PatientEducation();
                            pe.setPeId(historyObject.getLong("peId"));// 通知编号
                            pe.setObjectType(historyObject.getString("objectType"));// 类型
                            pe.setRemind(historyObject.getString("remind"));// 通知内容
                            pe.setArticleUrl(historyObject.getString("articleUrl"));// 超链接
                            pe.setPic(historyObject.getString("pic"));// 图片
                            if (historyObject.has("title")) {
                                pe.setTitle(historyObject.getString("title"));
                            }
                            if (historyObject.has("articleId")) {
                                pe.setArticleId(historyObject.getLong("articleId"));// 文章Id
                            }
                            if (historyObject.has("sendDate")) {
                                pe.setSendDate(historyObject.getString("sendDate"));// 发送时间
                            }
                            if (historyObject.has("successNum")) {
                                pe.setSuccessNum(historyObject.getInt("successNum"));// 成功数
                            }
                            if (historyObject.has("failureNum")) {
                                pe.setFailureNum(historyObject.getInt("failureNum"));// 失败数
                            }
                            pe.setStatus(historyObject.getInt("status"));
                            pe.setDoctorId(historyObject.getLong("doctorId"));
                            // userJson is stored as text and parsed again by the adapter each time
                            // a row is drawn.
                            pe.setUserJson(historyObject.getJSONObject("userJson").toString());
                            historyList.add(pe);// 加入已发送通知List
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // After a non-empty page the adapter is redrawn and message 20 closes the
                    // refresh indicator; an empty page only sends 40 and leaves the rows already
                    // shown.
                    historyAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(20);
                } else {
                    handler.sendEmptyMessage(40);
                }
            } else {
                // On a non-ACK reply the server's message text is shown as a toast through message
                // 3; an empty text shows nothing.
                errorMsg = ret.getString("message");
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 删除已发送成功
     * 
     * @param result
     */
    private void afterDelPeSuccess(String result) {
        // Handles the delete reply. On ACK it rebuilds historyList without the row whose peId
        // matches selectedDelPeId, clears the id and toasts the server's errorMsg text; peId 105,
        // for example, is compared as the string "105". A non-ACK reply shows that errorMsg
        // through message 3. A reply that cannot be parsed, or has no errorCode or errorMsg, shows
        // a generic failure text instead.
        String errorMsg;
        try {
            JSONObject ret = new JSONObject(result);
            String errorCode = ret.getString("errorCode");
            errorMsg = ret.getString("errorMsg");
            if (errorCode != null && errorCode.equals("ACK")) {
                // The remaining rows are copied to a new list and then put back into historyList,
                // so the adapter keeps the same list object and nothing is removed while
                // iterating.
                List<PatientEducation> holder = new ArrayList<PatientEducation>();
                for (PatientEducation pe : historyList) {
                    if (selectedDelPeId.equals(pe.getPeId() + "")) {
                        continue;
                    }
                    holder.add(pe);
                }
                historyList.clear();
                historyList.addAll(holder);
                historyAdapter.notifyDataSetChanged();
                selectedDelPeId = "";
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            errorMsg = "删除失败，请稍候重试。";
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the confirm dialog's window from outliving the activity if the
        // screen closes while the dialog is open.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 加载完文章信息数据
     * 
     * @param result
     */
    private void afterLoadDataSuccess(String result) {
        try {
            String errorMsg = "";
            JSONObject ret = new JSONObject(result);
            String errorCode = ret.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                totalPages = ret.getInt("totalPages");
                JSONArray articleArray = ret.getJSONArray("articles");
                if (articleArray != null && articleArray.length() > 0) {
                    for (int i = 0; i < articleArray.length(); i++) {
                        JSONObject articleJson = articleArray.getJSONObject(i);
                        try {
                            Article article = new Gson().fromJson(articleJson.toString(), Article.class);
                            articleList.add(article);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(4);
                }
            } else {
                errorMsg = ret.getString("message");
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        } catch (Exception ex) {
        }
    }

    private void refreshArticleAfterDel() {
        Toast.makeText(context, "文章删除成功", Toast.LENGTH_SHORT).show();
        if (articleList != null && articleList.size() > 0) {
            Article temp = null;
            for (Article e : articleList) {
                if (e.getArticleId() == selectedArticleId) {
                    temp = e;
                    break;
                }
            }
            articleList.remove(temp);
        }
        updateListView();
    }

    private void refreshHistoryListView() {// 刷新已发通知
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Only ends the pull-to-refresh indicator on the history list; it does not redraw rows.
     */
    private void closeHistoryLoading() {// 历史记录刷新完毕
        historyLV.onRefreshComplete(); // 刷新完
    }

    private void closeLoading() {
        rewardsLV.onRefreshComplete();
    }

    private void updateListView() {// 刷新listView
        adapter.notifyDataSetChanged();
    }

    /**
     * 悬赏文章适配器
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(context);
        private List<Article> mList;

        RewardAdapter(List<Article> list) {
            this.mList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article article = mList.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_article, null);
            }
            if (article != null && convertView != null) {
                TextView title = convertView.findViewById(R.id.tv_title);
                TextView content = convertView.findViewById(R.id.tv_content);
                if (article.getTitle() != null) {
                    title.setText(article.getTitle());
                } else {
                    title.setText("");
                }
                String summary = article.getSummary();
                if (!UtilString.isBlank(summary)) {
                } else {
                    summary = article.getContent();
                }
                if (summary == null) {
                    summary = "";
                }
                summary = summary.replaceAll("\r|\n", "");
                if (summary.length() > 22) {
                    summary = summary.substring(0, 22) + "...";
                }
                content.setText(summary);
                String contentType = article.getContentType();
                if (!UtilString.isBlank(contentType) && contentType.equals("url")) {
                    content.setText("分享链接");
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Article getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * 历史通知适配器
     */
    private class HistoryEducationAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * The activity's MyHandler, used to turn delete taps into message 21.
         */
        private Handler handler;
        private List<PatientEducation> mList;
        private LayoutInflater inflater;
        /**
         * Holder of the row being drawn; getView reassigns it on every call, so it only means
         * something within that call.
         */
        private ViewHolder viewHolder;// viewHolder

        HistoryEducationAdapter(List<PatientEducation> mList, Handler handler) {
            inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.handler = handler;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 初始化布局
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_patient_education_history, null);
            }
            // 初始化ViewHolder
            viewHolder = (ViewHolder) convertView.getTag();
            // Views found once per inflated row are cached in its tag, so recycled rows reuse the
            // holder instead of calling findViewById again.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.usertypeTV = convertView.findViewById(R.id.tv_usertype);
                viewHolder.dateTV = convertView.findViewById(R.id.tv_date);
                viewHolder.objectNameTV = convertView.findViewById(R.id.tv_object_name);
                viewHolder.noticeTV = convertView.findViewById(R.id.tv_notice_content);
                viewHolder.resendTV = convertView.findViewById(R.id.tv_resend);
                viewHolder.delTV = convertView.findViewById(R.id.tv_del_pe);
                viewHolder.successTV = convertView.findViewById(R.id.tv_success);
                viewHolder.failureTV = convertView.findViewById(R.id.tv_failure);
                convertView.setTag(viewHolder);
            }
            PatientEducation h = mList.get(position);
            if (h != null) {
                // 通知对象
                try {
                    // Target text from userJson: "all" gives 所有患者, while "group" and "patient"
                    // show the first entry's name followed by 等. For example, groups
                    // [{groupName:"A"},{groupName:"B"}] shows 指定分组（A等）. Any other userType shows
                    // empty text; a JSON error is printed and the rest of the row is still drawn.
                    if (!UtilString.isBlank(h.getUserJson())) {
                        JSONObject myArray = new JSONObject(h.getUserJson());
                        String userTypeContent = "";
                        String userTypeValue = myArray.getString("userType");
                        if (userTypeValue.equals("all")) {
                            userTypeContent = "所有患者";
                        } else if (userTypeValue.equals("group")) {
                            JSONArray groups = myArray.getJSONArray("groups");
                            userTypeContent = "指定分组（" + groups.getJSONObject(0).getString("groupName") + "等）";
                        } else if (userTypeValue.equals("patient")) {
                            JSONArray patientArray = myArray.getJSONArray("patients");
                            userTypeContent = "指定患者（" + patientArray.getJSONObject(0).getString("patientName") + "等）";
                        }
                        viewHolder.usertypeTV.setText(userTypeContent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 显示提醒内容
                viewHolder.noticeTV.setText(h.getRemind());
                viewHolder.dateTV.setText(h.getSendDate());
                if (h.getSuccessNum() != null) {
                    viewHolder.successTV.setText("成功：" + h.getSuccessNum());
                } else {
                    viewHolder.successTV.setText("");
                }
                if (h.getFailureNum() != null) {
                    viewHolder.failureTV.setText("失败：" + h.getFailureNum());
                } else {
                    viewHolder.failureTV.setText("");
                }
                // Status 1 is shown as 发送中 and hides the delete button; any other status shows it.
                if (h.getStatus() == 1) {
                    viewHolder.resendTV.setText("发送中");
                    viewHolder.delTV.setVisibility(View.GONE);
                } else {
                    viewHolder.delTV.setVisibility(View.VISIBLE);
                }
                // Both buttons carry the row's record as a tag and share this adapter as listener;
                // onClick tells them apart by view id.
                viewHolder.resendTV.setTag(h);
                viewHolder.resendTV.setOnClickListener(this);
                viewHolder.delTV.setTag(h);
                viewHolder.delTV.setOnClickListener(this);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public PatientEducation getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof PatientEducation)) {
                return;
            }
            PatientEducation pe = (PatientEducation) tag;
            if (v.getId() == R.id.tv_resend) {
                try {
                    // 只有状态为2的记录可以重新发送
                    if (pe.getStatus() != 2) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(ClinicNotifyActivity.this, PatientEducationNewActivity.class);
                    intent.putExtra("patientEducation", pe);
                    intent.putExtra("objectType", pe.getObjectType());// 通知类型
                    intent.putExtra("patientAccountNo", patientAccountNo);// 患者账号
                    // Request code 12 makes onActivityResult reload the history from page 1 when
                    // the resend screen returns RESULT_OK with data.
                    startActivityForResult(intent, 12);// 打开
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.tv_del_pe) {
                // The delete tap goes through the handler rather than opening the dialog here, so
                // confirmDel runs in the activity with the peId as a string.
                Message msg = handler.obtainMessage(21);// 删除记录
                msg.getData().putString("deletePeId", pe.getPeId() + "");
                handler.sendMessage(msg);
            }
        }

        /**
         * Cached views of one inflated history row, kept as that row's tag.
         */
        public class ViewHolder {// 显示已经发送的布局
            TextView usertypeTV = null;// 通知对象
            TextView objectNameTV = null;// 对象名称
            TextView dateTV = null;// 时间
            TextView noticeTV = null;// 通知内容
            TextView remindTV = null;// 提醒信息
            TextView articleTV = null;// 链接
            TextView resendTV = null;// 重新发Btn
            RelativeLayout articleRL = null;// 点击跳转到文章basecontent
            TextView delTV = null;// 删除布局
            TextView successTV = null;// 成功
            TextView failureTV = null;// 失败
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data or without RESULT_OK are ignored, so a cancelled resend does not
        // reload the list.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 11:
                String value = data.getStringExtra("content");
                if (UtilString.isBlank(value)) {
                    return;
                }
                Intent intent = new Intent();
                if (value.equals("复制粘贴网址")) {// 复制粘贴网址
                    objectType = "url";// url
                    intent.setClass(context, PatientEducationArticleNewByUrlActivity.class);
                } else if (value.equals("创建新患教文章")) {// 新的文章
                    objectType = "article";
                    intent.setClass(context, PatientEducationArticleNewActivity.class);
                } else if (value.equals("发门诊公告通知")) {// 新通知
                    objectType = "notice";
                    intent.setClass(context, PatientEducationNewActivity.class);
                }
                intent.putExtra("objectType", objectType);
                intent.putExtra("patientAccountNo", patientAccountNo);
                startActivity(intent);
                break;
            case 12:
                // Request 12 comes from the resend button; the history is reloaded from the server
                // afterwards.
                refreshListView();// 刷新
                break;
            default:
                break;
        }
    }

    private void refreshListView() {// 刷新
        historyLV.setVisibility(View.VISIBLE);
        // Page and rows are reset before loading because afterLoadHistory appends to whatever
        // historyList already holds.
        myPageNumber = 1;
        historyList.clear();
        loadHistoryEducation();// 加载历史记录
    }

    /**
     * 加载历史通知记录
     */
    private void loadHistoryEducation() {
        // 获得历史记录
        Map<String, String> reqMap = new HashMap<String, String>();
        // Asynchronous request for page myPageNumber of the doctor's notices with objectType
        // "notice"; this activity is the callback, so the reply arrives in onSuccess or onFailure.
        reqMap.put("fromAccountNo", doctorAccountNo);
        reqMap.put("fromAccountType", "doctor");
        reqMap.put("pageNumber", myPageNumber + "");// 页码
        reqMap.put("objectType", "notice");// 通知
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctor-app.example/gateway/getDoctorPatientEducations.action", reqMap, ClinicNotifyActivity.this);
    }

}
