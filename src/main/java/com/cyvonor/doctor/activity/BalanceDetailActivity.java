/*
 * Shows the logged-in doctor's balance log as a paged pull-to-refresh list that can be filtered by
 * log type and by month. Worker threads post form data to gateway actions and pass the raw JSON
 * reply to MyHandler in a Message bundle under "resultJsonStr". MyHandler then runs the matching
 * activity method on the main thread. Filter choices come back from BottomSelectDialogActivity
 * through onActivityResult; each one resets pageNumber to 1 and reloads. The threads and the
 * handler methods share pageNumber, totalPages, isLoading, logCatalog, startDate and detailList,
 * which is also the adapter's backing list.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.BalanceDetail;
import com.cyvonor.model.BalanceDetailList;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * Fields marked with ViewInject, such as dateTV and logTypeTV, have no findViewById call here, so
 * onCreate depends on that annotation having been processed after setContentView; click(View) is
 * the method the two selector rows name.
 */
public class BalanceDetailActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private ImageView backIV;
    /**
     * 明细TV
     */
    private TextView detailTV;
    /**
     * Holds the activity itself; the adapter, dialogs and toasts all use it.
     */
    private Context context;

    private SharedPreferences sharedata;
    /**
     * Read from the "loginname" key of the "data" preferences; it is sent as fromAccountNo and
     * also forms part of the big-font preference key.
     */
    private String accountNo;

    /**
     * This is the same list instance the adapter holds, so clearing or adding here and then
     * calling notifyDataSetChanged is how rows change; it is only changed from methods that
     * MyHandler runs on the main thread.
     */
    private List<BalanceDetail> detailList = new ArrayList<BalanceDetail>();
    private DetailAdapter mAdapter;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    /**
     * Set to true before a request starts and back to false by the worker thread once the reply or
     * an exception arrives; only the initial load in onCreate checks it.
     */
    private boolean isLoading;
    /**
     * 刷新模式，默认下拉刷新
     */
    private int refreshMode = 1;
    /**
     * 刷新列表
     */
    private static final int REFRESH_LISTVIEW = 1;
    /**
     * 打开空白
     */
    private static final int OPEN_BLANK_RL = 2;
    /**
     * 下拉刷新完成
     */
    private static final int ENABLE_UP_REFRESH = 4;
    /**
     * 网络加载
     */
    private static final int REQUEST_DETAIL = 5;
    /**
     * 获取关闭佣金推送信息
     */
    private static final int REQUEST_CLOSE_COMMISSION_PUSH_INFO = 6;
    /**
     * 提交关闭佣金推送
     */
    private static final int REQUEST_CLOS_COMMISSION_PUSH = 7;
    /**
     * Fixed at 10 in onCreate and sent with every detail request.
     */
    private int pageSize;
    /**
     * One-based page to request; when it is 1, afterLoadDataSuccess replaces the list instead of
     * appending to it.
     */
    private int pageNumber;
    /**
     * Taken from the last non-empty reply; with totalPages 3, a pull-up on page 3 makes pageNumber
     * 4, which is over 3, so no request is made.
     */
    private int totalPages;

    private int totalCount;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    private MyHandler handler;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    @ViewInject(id = R.id.rl_selected_date, click = "click")
    private RelativeLayout selectDateRL;// 时间选择
    @ViewInject(id = R.id.rl_selected_type, click = "click")
    private RelativeLayout selectTypeRL;// 类型选择

    @ViewInject(id = R.id.tv_log_type)
    private TextView logTypeTV;
    @ViewInject(id = R.id.tv_date)
    private TextView dateTV;
    @ViewInject(id = R.id.tv_total_income)
    private TextView incomeTV;
    private BalanceDetailList balanceListEntity;

    private Integer logCatalog = null; // 明细类型 null--全部；0：收益，1：提现，2：奖励，3：缴税

    /**
     * Month filter in UtilDate.YEAR_MONTH_EN form; null is sent as an empty string.
     */
    private String startDate = null; // 月份
    /**
     * Cached profile; it stays null when nothing is stored or the JSON is malformed, and then none
     * of the commission or reward rules apply.
     */
    private Doctor doctor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_detail);
        this.context = this;
        // Every preference lookup in this class goes to the private "data" file.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        isLoading = false;
        handler = new MyHandler(this);
        // 设置每页加载10条
        pageSize = 10;
        pageNumber = 1;
        // Looked up directly, so the list works even without annotation injection.
        mListView = findViewById(R.id.listview);
        backIV = findViewById(R.id.toback);
        backIV.setOnClickListener(this);
        detailTV = findViewById(R.id.detail_tv);
        // The close-commission link starts hidden; afterCloseCommissionPushSuccess hides it again.
        detailTV.setVisibility(View.GONE);
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        // The current month is formatted twice: the Chinese form is shown to the user, and the
        // English form is the request value, the same pair genDateOptionItem builds, so the
        // default matches the first month option.
        String nowDate = UtilDate.formatDateToString(new Date(), UtilDate.YYMM_CN);
        startDate = UtilDate.formatDateToString(new Date(), UtilDate.YEAR_MONTH_EN);
        dateTV.setText(nowDate);

        String loginName = sharedata.getString("loginname", "");
        // The profile is stored per login, so login "abc" reads key "doctorabc".
        String doctorStr = sharedata.getString("doctor" + loginName, "");

        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // BOTH turns on pull-down to reload and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarting at page 1 makes afterLoadDataSuccess clear the old rows before adding
                // the new ones.
                pageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadBalanceDetail();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the bound check, and the request reads the new
                // value.
                pageNumber++;
                refreshMode = 2;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadBalanceDetail();
                } else {
                    Log.d("总大小", "" + detailList.size());
                    // With no pages left, the indicator is closed a second later through the
                    // handler instead of starting a request.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(ENABLE_UP_REFRESH);
                        }
                    }, 1000);
                }

            }
        });

        // A non-zero closeCommisionPush starts the list filtered to income (code 0), matching the
        // single type option genDrugTypeOptions offers these doctors.
        if (doctor != null && doctor.getCloseCommisionPush() != null && doctor.getCloseCommisionPush() != 0) {
            logCatalog = 0;
            logTypeTV.setText("收益");
        }
        // 检测网络加载
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            new GetDetailThread().start();
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Every call starts a new thread, which reads pageNumber, logCatalog and startDate when it
     * runs, so those must be set before calling.
     */
    private void loadBalanceDetail() {
        new GetDetailThread().start();
    }

    /**
     * 截取到小数点后两位
     */
    public String sub(String coinvalue) {
        // Truncates without rounding: for "12.3456" the dot is at index 2 and 7 - 2 = 5 > 2, so
        // the result is "12.34"; "12.3" gives 4 - 2 = 2 and stays as it is; a null argument throws
        // at contains.
        String value;
        if (coinvalue.contains(".")) {
            int index = coinvalue.indexOf(".");
            if (coinvalue.length() - index > 2) {
                value = coinvalue.substring(0, index + 3);
            } else {
                value = coinvalue;
            }
        } else {
            value = coinvalue;
        }
        return value;
    }

    public void click(View view) {

        // Handles only the date and type selector rows; other ids are ignored.
        switch (view.getId()) {
            case R.id.rl_selected_date:
                showYearMonthPick();
                break;
            case R.id.rl_selected_type:
                showDrugTypeSelect();
                break;
        }
    }

    /**
     * 年月选择
     */
    private void showYearMonthPick() {
        // The month picker uses request code 13.
        showDateSelect();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A cancelled picker or one with no data leaves the filters and the list unchanged.
        if (intent == null) {
            return;
        }
        if (resultCode != RESULT_OK) { // 此处的 RESULT_OK 是系统自定义得一个常量
            return;
        }
        switch (requestCode) {
            // Comes from showDrugTypeSelect; voValue is the chosen option's code string, for
            // example "0" for income, which becomes logCatalog.
            case 11: // 类型处理
                String type = intent.getStringExtra("content");
                if (UtilString.isBlank(type))
                    return;

                String typeValue = intent.getStringExtra("voValue");
                logCatalog = NumberUtils.parseToInteger(typeValue);
                logTypeTV.setText(type);
                this.pageNumber = 1;
                loadBalanceDetail();
                break;
            // Reads the month from "yearMonth" and its label from "showValue"; a blank month
            // aborts before any filter changes.
            case 12:
                // 年月处理
                if (intent == null)
                    return;
                startDate = intent.getStringExtra("yearMonth");// 字段名称
                if (UtilString.isBlank(startDate))
                    return;
                String month = intent.getStringExtra("showValue");
                dateTV.setText(month);
                this.pageNumber = 1;
                loadBalanceDetail();
                break;
            // Comes from showDateSelect; voValue is the YEAR_MONTH_EN value and content is the
            // label built by genDateOptionItem.
            case 13:
                // 年月处理
                if (intent == null) {
                    return;
                }
                String showValue = intent.getStringExtra("content");// 字段名称
                String voValue = intent.getStringExtra("voValue");// 字段名称
                if (UtilString.isNotBlank(showValue)) {
                    startDate = voValue;
                    dateTV.setText(showValue);
                    this.pageNumber = 1;
                    loadBalanceDetail();
                }


                break;
        }

    }

    /**
     * Makes a synchronous POST off the main thread for the current page and filters; when the
     * result is null or an exception occurs, no message is sent, so the list and the refresh
     * indicator are left as they are.
     */
    private class GetDetailThread extends Thread {

        @Override
        public void run() {


            try {
                Map<String, String> parammap = new HashMap<String, String>();
                parammap.put("fromAccountType", "doctor");
                parammap.put("fromAccountNo", accountNo);
                parammap.put("pageSize", "" + pageSize);
                parammap.put("pageNumber", "" + pageNumber);
                // A null logCatalog goes out as an empty string, the all-types case.
                parammap.put("logCatalog", logCatalog != null ? ("" + logCatalog) : "");
                parammap.put("startDate", startDate != null ? startDate : "");
                Log.e("balance==", parammap.toString());
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.gateway.example/gateway/getDoctorBalanceLogs.action", parammap);
                // Cleared on the worker thread, before the main thread has handled the reply.
                isLoading = false;
                if (result != null) {

                    Message msg = handler.obtainMessage(REQUEST_DETAIL);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }

            super.run();
        }
    }

    /**
     * Asks the server for the text shown in the close-commission confirmation; MyHandler passes
     * the reply to getCloseCommissionPushInfo.
     */
    private class GetCloseCommissionPushInfoThread extends Thread {

        @Override
        public void run() {

            try {
                Map<String, String> parammap = new HashMap<String, String>();
                parammap.put("fromAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.gateway.example/gateway/getCloseCommissionPushInfo.action", parammap);
                isLoading = false;
                if (result != null) {

                    Message msg = handler.obtainMessage(REQUEST_CLOSE_COMMISSION_PUSH_INFO);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }

            super.run();
        }
    }

    /**
     * Sends the close-commission update once the user confirms; MyHandler passes the reply to
     * afterCloseCommissionPushSuccess.
     */
    private class closeCommissionPushInfoThread extends Thread {

        @Override
        public void run() {

            try {
                Map<String, String> parammap = new HashMap<String, String>();
                parammap.put("fromAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.gateway.example/gateway/updateCloseCommissionPush.action", parammap);
                isLoading = false;
                if (result != null) {
                    Message msg = handler.obtainMessage(REQUEST_CLOS_COMMISSION_PUSH);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }

            super.run();
        }
    }

    /**
     * 显示关闭佣金推送信息的确认弹框
     */
    private void getCloseCommissionPushInfo(String result) {
        // Expects a JSON object with a string "result"; a parse error or a missing key is caught
        // and shown as a network-error toast, and no dialog appears.
        try {
            JSONObject resultObj = new JSONObject(result);
            String showContent = resultObj.getString("result");
            // The dialog is stored in a field so that its own click listener can dismiss it;
            // Cancel only dismisses, while Confirm dismisses and starts the update thread.
            existDialog = new DialogSelect(context, showContent, "", "确定", "取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            new closeCommissionPushInfoThread().start();

                            break;
                    }

                }
            });
            existDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Holds the most recently shown confirmation dialog.
     */
    private DialogSelect existDialog;

    /**
     * 请求成功后操作
     */
    private void afterCloseCommissionPushSuccess(String result) {
        // Only errorCode "ACK" counts as success; any other code, a missing key or bad JSON ends
        // in the same toast.
        try {
            JSONObject resultObj = new JSONObject(result);
            String errorCode = resultObj.getString("errorCode");
            if (errorCode.equals("ACK")) {
                detailTV.setVisibility(View.GONE);
                // The list is emptied at once and page 1 is fetched again with the current
                // filters, so rows from before the change are not kept.
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                pageNumber = 1;
                new GetDetailThread().start();
            } else {
                Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 网络请求成功后的处理
     */
    private void afterLoadDataSuccess(String result) {
        // Parses the reply with Gson; the list changes only when errorCode is "ACK", but the
        // income total is updated whatever the code.
        if (result != null) {
            try {
                Log.d("收到明细列表", result);
                balanceListEntity = new Gson().fromJson(result, BalanceDetailList.class);
                if (balanceListEntity != null) {
                    if (balanceListEntity.getErrorCode() != null && balanceListEntity.getErrorCode().equals("ACK")) {
                        List<BalanceDetail> list = balanceListEntity.getBalanceLogs();
                        // A first page replaces the existing rows, which is how filter changes and
                        // pull-down show fresh data instead of appending.
                        if (pageNumber == 1) {
                            detailList.clear();
                        }
                        // A reply with no balanceLogs throws NullPointerException here; it is
                        // caught below and the list stays unchanged.
                        if (list.size() > 0) {
                            // totalPages is only updated when the page has rows, so an empty reply
                            // keeps the previous bound.
                            totalPages = balanceListEntity.getTotalPages();
                            detailList.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // 显示空白页
                            if (pageNumber == 1) {
                                // The blank layout is only asked for when the first page comes
                                // back empty; an empty later page just ends paging.
                                handler.sendEmptyMessage(OPEN_BLANK_RL);
                            }
                        }
                        // Sent after any ACK reply so the pull indicator closes whether or not
                        // rows were added.
                        handler.sendEmptyMessage(REFRESH_LISTVIEW);
                    }
                    // Shows the server's stat text as the income total, or blank when it is
                    // absent.
                    incomeTV.setText(balanceListEntity.getStat() != null ? balanceListEntity.getStat() : "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭加载圈圈
     */
    private void closeLoadingRL() {
        // Ends the pull-to-refresh animation for both directions.
        mListView.onRefreshComplete();
    }

    /**
     * 刷新列表
     */
    private void refreshListView() {
        // Closes the indicator, hides the blank layout and redraws the rows.
        closeLoadingRL();
        emptyRL.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 显示空白页
     */
    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the screen; the detail_tv id starts the close-commission flow by
        // fetching the confirmation text.
        switch (v.getId()) {
            case R.id.detail_tv:
                new GetCloseCommissionPushInfoThread().start();
                break;
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * Caches the row's text views so that recycled rows skip repeated findViewById calls.
     */
    class ViewHolder {
        TextView time;
        TextView price;
        TextView balance;
        TextView name;
    }

    /**
     * Reads directly from the activity's detailList, so it shows whatever that list holds at the
     * time notifyDataSetChanged runs.
     */
    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<BalanceDetail> balanceList;

        DetailAdapter(Context context, List<BalanceDetail> balanceList) {
            inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {
            return balanceList != null ? balanceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // taken back from the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_balance_detail, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.balance_detail_name);
                holder.time = (TextView) convertView.findViewById(R.id.balance_detail_time);
                holder.price = (TextView) convertView.findViewById(R.id.balance_detail_amount);
                holder.balance = (TextView) convertView.findViewById(R.id.balance_detail_balance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BalanceDetail detail = balanceList.get(position);

            if (detail != null) {
                holder.name.setText(detail.getName());
                String time = detail.getOptDate();
                if (!UtilString.isBlank(time)) {
                    // Timestamps of 16 or more characters are cut to their first 16; shorter
                    // non-blank ones are cut to 10.
                    if (time.length() >= 16) {
                        holder.time.setText(time.substring(0, 16));
                    } else {
                        holder.time.setText(time.substring(0, 10));
                    }
                } else {
                    holder.time.setText("");
                }

                String price = "";
                // optType "add" gives a "+ " prefix, "minus" gives "- ", and any other value shows
                // the amount with no sign.
                if (detail.getOptType().equals("add")) {
                    price = "+ ";
                } else if (detail.getOptType().equals("minus")) {
                    price = "- ";
                }
                String amount = detail.getPrice();
                String balance = detail.getAccountBalance();
                // Amounts are shown with at most two decimals, so a minus entry of "5.678" reads
                // "- 5.67".
                String subAmount = sub(amount);
                sub(balance);

                price += subAmount;
                holder.price.setText(price);

                // Big font is stored per account as "show_big_font_" plus accountNo, and a stored
                // 1 turns it on.
                boolean bigFont = sharedata.getInt("show_big_font_" + accountNo, 0) == 1;
                if (bigFont) {
                    holder.name.setTextSize(18);
                    holder.time.setTextSize(16);
                    holder.price.setTextSize(16);
                }
                // 不需要展示明细，去除点击事件
                if (TextUtils.isEmpty(detail.getDetailUrl())) {
                    // Rows that have no detail URL are disabled so they do not respond to clicks.
                    convertView.setEnabled(false);
                }
            }

            return convertView;
        }

    }

    /**
     * Holds the activity only through a WeakReference, so messages still queued do not keep a
     * finished activity alive, and any that arrive after it is collected are dropped; it is built
     * in onCreate, so it handles messages on the main thread.
     */
    static class MyHandler extends Handler {
        WeakReference<BalanceDetailActivity> mActivity;

        MyHandler(BalanceDetailActivity activity) {
            mActivity = new WeakReference<BalanceDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BalanceDetailActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case REFRESH_LISTVIEW:
                        activity.refreshListView();
                        break;
                    case OPEN_BLANK_RL:
                        activity.showEmptyRL();
                        break;
                    case ENABLE_UP_REFRESH:
                        activity.closeLoadingRL();
                        break;
                    case REQUEST_DETAIL:
                        activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                        break;
                    case REQUEST_CLOSE_COMMISSION_PUSH_INFO:

                        activity.getCloseCommissionPushInfo(msg.getData().getString("resultJsonStr"));

                        break;
                    case REQUEST_CLOS_COMMISSION_PUSH:
                        activity.afterCloseCommissionPushSuccess(msg.getData().getString("resultJsonStr"));
                        break;
                }
            }
        }
    }

    /**
     * Opens the bottom picker with request code 11; onActivityResult applies the chosen type.
     */
    private void showDrugTypeSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "选择类型");
        intent.putExtra("options", genDrugTypeOptions());
        intent.setClass(context, BottomSelectDialogActivity.class);
        this.startActivityForResult(intent, 11);
    }

    /**
     * 月份选择
     */
    private void showDateSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "选择月份");
        intent.putExtra("options", genDateOptions());
        intent.setClass(context, BottomSelectDialogActivity.class);
        // Request code 13 sends the choice to the month branch of onActivityResult.
        this.startActivityForResult(intent, 13);
    }

    /**
     * 类型选项
     */
    private ArrayList<OptionVO> genDrugTypeOptions() {
        // Option values are the logCatalog codes as strings; doctors with a non-zero
        // closeCommisionPush get only income, while others get all types, income, tax and
        // withdrawal.
        ArrayList<OptionVO> result = new ArrayList<OptionVO>();

        if (doctor != null && doctor.getCloseCommisionPush() != null && doctor.getCloseCommisionPush() != 0) {
            result.add(new OptionVO("收益", null, "0", "", ""));
        } else {
            result.add(new OptionVO("全部类型", null, "", "", ""));
            result.add(new OptionVO("收益", null, "0", "", ""));
            result.add(new OptionVO("缴税", null, "3", "", ""));
            result.add(new OptionVO("提现", null, "1", "", ""));
        }

        // Reward (code 2) is appended in both cases when the doctor has a non-blank selfSellerId.
        if (doctor != null && UtilString.isNotBlank(doctor.getSelfSellerId())) {
            result.add(new OptionVO("奖励", null, "2", "", ""));
        }
        return result;
    }

    /**
     * Offers the current month and the two before it; Calendar.add crosses year boundaries, so
     * starting in January also gives December and November of the previous year.
     */
    private ArrayList<OptionVO> genDateOptions() {
        ArrayList<OptionVO> result = new ArrayList<OptionVO>();
        Calendar cal = Calendar.getInstance();
        result.add(genDateOptionItem(cal.getTime()));
        cal.add(Calendar.MONTH, -1);
        result.add(genDateOptionItem(cal.getTime()));
        cal.add(Calendar.MONTH, -1);
        result.add(genDateOptionItem(cal.getTime()));
        return result;
    }

    /**
     * Builds the label with YYMM_CN and the request value with YEAR_MONTH_EN, the same formats
     * onCreate uses for the default month.
     */
    private OptionVO genDateOptionItem(Date date) {
        String showValue = UtilDate.formatDateToString(date, UtilDate.YYMM_CN);
        String value = UtilDate.formatDateToString(date, UtilDate.YEAR_MONTH_EN);
        return new OptionVO(showValue, null, value, "", "");
    }
}
