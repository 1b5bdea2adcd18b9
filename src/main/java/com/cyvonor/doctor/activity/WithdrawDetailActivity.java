/*
 * Shows the logged-in doctor's withdrawal records as a paged list with pull-down refresh and
 * pull-up load-more. Each load starts a background thread that posts the account number, page size
 * and page number to the gateway. The thread hands the raw reply to MyHandler, which parses it and
 * updates the list on the thread that created the handler. The field detailList is shared by
 * reference with DetailAdapter, so the activity clears or appends to it and then calls
 * notifyDataSetChanged. pageNumber, totalPages and refreshMode carry paging state between the
 * refresh callbacks and the reply handlers, which roll the page back when a load-more fails.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.WithdrawDetail;
import com.cyvonor.model.WithdrawDetailList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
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

/**
 * Description：提现详情
 */
public class WithdrawDetailActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    /**
     * This is the same list object the adapter reads, so any change to it must be followed by
     * notifyDataSetChanged or the ListView falls out of step.
     */
    private List<WithdrawDetail> detailList = new ArrayList<>();
    private DetailAdapter mAdapter;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    private Context context;
    private SharedPreferences sharedata;
    private String accountNo;
    private MyHandler handler;
    private int pageSize;
    private int pageNumber;
    private boolean isLoading;
    /**
     * Each successful reply replaces this value; until then, a pull-up from page 1 gives 2 > 1 and
     * sends no request.
     */
    private int totalPages = 1;
    private ImageView backIV;
    /**
     * Holds 1 for a pull-down reload and 2 for a pull-up load-more; the reply handlers check for 2
     * to decide whether to undo the page increment.
     */
    private int refreshMode = 1;
    private int totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        isLoading = false;
        // Created on the main thread in onCreate, so messages sent from the worker thread are
        // handled on the UI thread.
        handler = new MyHandler(this);
        pageSize = 10;
        pageNumber = 1;

        mListView = findViewById(R.id.listview);
        backIV = findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts from page 1 and empties the list first, so the reply
                // replaces the rows instead of extending them.
                pageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                loadWithdrawDetail();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the bound check; with totalPages 3 and pageNumber 3,
                // the pull gives 4 > 3, so no request is sent and STOPREFRESH ends the spinner
                // after 1000 ms.
                pageNumber++;
                refreshMode = 2;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadWithdrawDetail();
                } else {
                    Log.d("总大小", detailList.size() + "");
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MyHandler.STOPREFRESH);
                        }
                    }, 1000);
                }
            }
        });

        // The first page loads only when the network is available; otherwise the list stays empty
        // until the user pulls.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            loadWithdrawDetail();
        }
    }

    private void loadWithdrawDetail() {
        new GetWithdrawListThread().start();
    }

    class ViewHolder {
        TextView bankNameTV, timeTV, priceTV, statusTV;
    }

    /**
     * Runs the blocking synPost off the UI thread and reports success or any exception only
     * through handler messages, with the reply or a fixed error text in the message Bundle.
     */
    private class GetWithdrawListThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", accountNo);
                map.put("pageSize", pageSize + "");
                // The paging values are read when the thread runs, so they reflect whatever the
                // refresh callback that started it has just set.
                map.put("pageNumber", pageNumber + "");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://gateway.example/gateway/getWithdrawList.action", map);

                Log.d("请求返回", result);

                Message msg1 = handler.obtainMessage(MyHandler.GETDATASUCCESS);
                msg1.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg1);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg2 = handler.obtainMessage(MyHandler.ERRORINFO);
                msg2.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg2);
            }
        }
    }

    /**
     * Binds each WithdrawDetail to a row, reusing recycled rows through the ViewHolder kept in the
     * view's tag.
     */
    private class DetailAdapter extends BaseAdapter {

        private List<WithdrawDetail> balanceList;
        private LayoutInflater inflater;

        DetailAdapter(Context ctx, List<WithdrawDetail> list) {
            inflater = LayoutInflater.from(ctx);
            this.balanceList = list;
        }

        @Override
        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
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
            ViewHolder holder = null;

            // Views are inflated and looked up only for new rows; a recycled convertView brings
            // its holder back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_withdraw_detail, null);
                holder = new ViewHolder();
                holder.bankNameTV = convertView.findViewById(R.id.tv_bankname);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_date);
                holder.priceTV = (TextView) convertView.findViewById(R.id.tv_price);
                holder.statusTV = (TextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WithdrawDetail item = balanceList.get(position);
            if (item != null) {
                String bankName = item.getBankName();
                // The bank number is appended in parentheses only when it is not blank, so name
                // "A" with number "1234" shows as "提现到A(1234)".
                String bankNumber = "";
                if (!UtilString.isBlank(item.getBankNo())) {
                    bankNumber = item.getBankNo();
                    bankName += "(" + bankNumber + ")";
                }

                holder.bankNameTV.setText("提现到" + bankName);
                holder.timeTV.setText(item.getCreatedOn());
                holder.priceTV.setText("¥" + item.getPrice());
                // A null status counts as 0; only status 1 is shown green, and every other value
                // is shown orange.
                Integer type = item.getStatus();
                if(type == null) {
                    type = 0;
                }

                if (type.intValue() == 1) {
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                } else {
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                }

                holder.statusTV.setText(item.getStatusName());
            }

            return convertView;
        }
    }

    /**
     * Runs on the UI thread through GETDATASUCCESS and ends the refresh indicator first, so the
     * spinner stops even when the reply is empty, unparsable or rejected.
     */
    private void afterGetDataSuccess(String jsonString) {
        closeLoadingRL();

        if (TextUtils.isEmpty(jsonString))
            return;

        Log.e("===", jsonString);
        // This local shadows the field, so new rows are appended through this.detailList.
        WithdrawDetailList detailList = null;

        Gson gson = new Gson();
        try {
            detailList = gson.fromJson(jsonString, WithdrawDetailList.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (detailList == null)
            return;
        String code = detailList.getErrorCode();
        // Any code other than "ACK" is rejected; for a load-more, the page number is rolled back
        // so the next pull-up asks for the same page again.
        if (!"ACK".equals(code)) {
            Toast.makeText(this, detailList.getErrorMsg(), Toast.LENGTH_SHORT).show();
            if (refreshMode == 2) {
                pageNumber--;
            }
            return;
        }

        // Refreshed on every accepted reply, and it bounds the page that later pull-ups may
        // request.
        totalPages = detailList.getTotalPages();

        List<WithdrawDetail> list = detailList.getWithdraws();
        if (list != null && list.size() > 0) {
            this.detailList.addAll(list);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void closeLoadingRL() {
        this.mListView.onRefreshComplete();
    }

    private void showEmptyRL() {
        this.emptyRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so that a pending message does not keep a
     * finished activity alive; messages that arrive after the activity has been collected are
     * dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<WithdrawDetailActivity> mActivity;
        private final static int SHOWEMPTY = 2;
        private final static int STOPREFRESH = 4;
        private final static int ERRORINFO = 11;
        private final static int GETDATASUCCESS = 10;

        MyHandler(WithdrawDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WithdrawDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case SHOWEMPTY:
                    theActivity.showEmptyRL();
                    break;
                case STOPREFRESH:
                    theActivity.closeLoadingRL();
                    break;
                // A network failure gets the same rollback as a rejected reply, so a failed
                // load-more can be retried for the same page.
                case ERRORINFO:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    if (theActivity.refreshMode == 2) {
                        theActivity.pageNumber--;
                    }
                    theActivity.closeLoadingRL();
                    break;
                case GETDATASUCCESS:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
