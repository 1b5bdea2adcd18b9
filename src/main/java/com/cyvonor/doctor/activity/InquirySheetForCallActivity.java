/*
 * Lists inquiry sheets for the call centre one page at a time and lets the user open one so its
 * analysis can be returned to the caller. Each load runs on a GetInquirySheetThread, which posts
 * the login name, patient, page and name to the gateway and hands the response to MyHandler on the
 * main thread. Message codes there drive parsing (5), showing the list (1) or the empty view (2),
 * ending the refresh animation (4) and error toasts (99). pageNumber, totalPages and isLoading are
 * shared by the pull-to-refresh callbacks, the worker thread and the parser. Tapping a row opens
 * InquirySheetDetailActivity with request code 27; when that returns RESULT_OK, this activity
 * finishes and passes the row's AIAnalysis back.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.AIAnalysis;
import com.cyvonor.model.InquirySheet;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 呼叫中心看到的 问诊单列表
 */
public class InquirySheetForCallActivity extends BaseActivity {
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    private DetailAdapter sheetAdapter;
    /**
     * The adapter holds this same list instance, so parsing updates it in place instead of
     * replacing it.
     */
    private List<InquirySheet> sheetList;
    /**
     * Total page count from the last successful response; pull-up stops fetching once pageNumber
     * passes it.
     */
    private int totalPages = 0;
    /**
     * The 1-based page requested by the next fetch. Pulling down or calling loadByPage resets it
     * to 1, which also makes the parser clear the list.
     */
    private int pageNumber = 1;
    private int pageSize;
    /**
     * Set before a fetch and cleared by the worker thread. loadingData skips starting a second
     * fetch while it is true, but the pull callbacks set it and start a thread without checking
     * it.
     */
    private boolean isLoading;
    private Context context;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView gobackIV;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    private String accountNo;
    private SharedPreferences sharedata;
    private String patientAccountNo;

    private InquirySheetForCallActivity.MyHandler handler;
    private Intent intent;
    private String fullName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_sheet_for_call);

        intent = getIntent();
        context = this;
        handler = new InquirySheetForCallActivity.MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        fullName = getIntent().getStringExtra("fullName");

        pageNumber = 1;
        // Ten sheets per request.
        pageSize = 10;
        isLoading = false;
        // The list and adapter must exist before loadByPage, because the parser writes to
        // sheetList and notifies sheetAdapter.
        initListView();
        loadByPage();

        initBigFontViews();
        displayBigFont(true);
    }

    // 页面中的消息控件列表
    private void initBigFontViews() {
        // Clears the inherited viewVOList; no views are registered here for the large-font display
        // switched on next.
        viewVOList.clear();
    }

    /**
     * 加载数据
     */
    private void loadingData() {
        // Starts a fetch only when a network connection exists and no fetch is running; otherwise
        // nothing happens and no dialog appears.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            showLoadingDialog("加载中");
            new GetInquirySheetThread().start();
        }
    }

    private class GetInquirySheetThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", accountNo);
                // A missing patient account is sent as an empty string, whereas fullName + ""
                // sends the text "null" when that extra is absent.
                map.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                map.put("pageNumber", pageNumber + "");
                map.put("pageSize", pageSize + "");
                map.put("fullName", fullName + "");


                // Blocks this worker thread until the gateway answers; an exception leads to code
                // 4, which only ends the refresh animation.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getInquirySheetsForCall.action", map);
                isLoading = false;
                if (result != null) {
                    // Parsing is handed to the main thread through code 5 because
                    // afterLoadDataSuccess touches the adapter and views.
                    Message message = handler.obtainMessage(5);
                    message.getData().putString("resultJsonStr", result);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // Reached for a null result or an exception: code 4 hides the dialog and ends the
            // refresh without changing the list.
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Analysis of the last tapped row, kept until the detail screen returns. It is reset to null
     * on each tap, so a sheet without one never returns a previous row's analysis.
     */
    AIAnalysis aiAnalysis = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 27: 问诊单详情页的请求码
        if (requestCode == 27 && resultCode == RESULT_OK) {
            // 如果返回值是OK的，则处理相关操作
            if (aiAnalysis != null) {
                // Only a non-null analysis is returned; without one the activity still finishes,
                // but sets no result.
                Intent intent = new Intent();
                intent.putExtra("aiAnalysis", aiAnalysis);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
        mListView.onRefreshComplete();
        hideLoadingDialog();
    }

    //初始化主页显示内容(列表)
    private void showListView() {
        // 保证线程安全，避免先更新ui，后修改数据
        hideLoadingDialog();
        synchronized (sheetList) {
            emptyRL.setVisibility(View.GONE);
            sheetAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }


    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // 解析问诊单列表结果
    private void afterLoadDataSuccess(String resultJsonStr) {
        Log.e("获取问诊单列表", resultJsonStr);
        String errorCode;
        String errorMsg;
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            // getString throws when errorCode or errorMsg is missing, which takes the catch path
            // and its generic network message.
            errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");

            if ("ACK".equals(errorCode)) {
                JSONArray sheets = jsonObject.getJSONArray("inquirySheets");
                // Each ACK response refreshes the page limit that pull-up checks.
                totalPages = jsonObject.getInt("totalPages");
                // 放在新建list中
                List<InquirySheet> tempList = new ArrayList<InquirySheet>();

                InquirySheet sheet = null;
                Gson gson = new Gson();
                // Sheets that Gson returns as null are skipped; a malformed element throws and
                // discards the whole page.
                for (int i = 0; i < sheets.length(); i++) {
                    sheet = gson.fromJson(sheets.getJSONObject(i).toString(), InquirySheet.class);
                    if (sheet != null) {
                        tempList.add(sheet);
                    }
                }

                // Page 1 replaces the list and later pages append to it, e.g. with pageSize 10 the
                // second page grows it from 10 to 20 rows.
                if (pageNumber == 1) {
                    // 1先将该分组的item清空
                    sheetList.clear();
                }
                sheetList.addAll(tempList);
                // 2通知刷新列表
                sheetAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(sheetList.size() > 0 ? 1 : 2); // 展示列表或无内容页，结束刷新动画
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后重试。";
        }
        // A non-ACK code shows the server's errorMsg as a toast; code 99 also ends the refresh
        // animation.
        Message msg = handler.obtainMessage(99);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    //关闭进度框（页面）
    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    private void loadByPage() {
        // Always restarts from the first page.
        pageNumber = 1;
        loadingData();
    }

    public void click(View v) {

        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    private void initListView() {
        sheetList = new ArrayList<InquirySheet>();
        sheetAdapter = new DetailAdapter(context, sheetList);
        mListView.setAdapter(sheetAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                int index;
                if (sheetList != null && sheetList.size() > 0) {
                    // When rows are present, positions run one ahead of list indices, so position
                    // 1 opens sheetList.get(0).
                    index = position - 1;
                } else {
                    index = position;
                }
                aiAnalysis = null;
                InquirySheet sheet = sheetList.get(index);
                if (sheet != null) {
                    aiAnalysis = sheet.getAiAnalysis();
                    // The detail page is not opened when the sheet has no page URL, but aiAnalysis
                    // stays set from this row.
                    gotoDoctorInquirySheetDetail(sheet.getSheetId() + "", sheet.getSheetTitle(), sheet.getPageUrl());
                }
            }
        });
        // BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 下拉
                pageNumber = 1;
                // Unlike loadingData, neither pull callback checks the network or shows the
                // loading dialog.
                isLoading = true;
                new GetInquirySheetThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // 上拉
                Log.e("上拉加载", "上拉加载");
                // pageNumber grows on every pull-up, even past the end. For example, with
                // totalPages 3 and pageNumber 3, a pull-up makes it 4, skips the fetch and after
                // one second sends code 4 to stop the animation; a later pull-down resets it.
                pageNumber = pageNumber + 1;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    new GetInquirySheetThread().start();
                } else {
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * 打开问诊单详情页，pageUrl 为空时不跳转
     */
    private void gotoDoctorInquirySheetDetail(String sheetId, String title, String pageUrl) {
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, InquirySheetDetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("sheetId", sheetId);
        intent.putExtra("pageUrl", pageUrl);
        startActivityForResult(intent, 27);
    }


    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<InquirySheet> balanceList;

        DetailAdapter(Context context, List<InquirySheet> balanceList) {
            inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {
            if (null != balanceList) {
                return balanceList.size();
            }
            return 0;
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
            final ViewHolder holder;
            // Reuses the ViewHolder stored in the tag when convertView is recycled, so
            // findViewById runs only for newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_inquiry_sheet_item, null);
                holder = new ViewHolder();
                holder.dateTV = convertView.findViewById(R.id.date_tv);
                holder.nameTV = convertView.findViewById(R.id.tv_name);
                holder.contentTV = convertView.findViewById(R.id.tv_chiefComplain);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InquirySheet sheet = balanceList.get(position);
            if (sheet != null) {
                // The name line appends sex and age only when they are non-blank, e.g. fullName
                // "A", sex "男" and age "30" give "A 男 30岁".
                String nameStr = sheet.getFullName();
                if (UtilString.isNotBlank(sheet.getSex())) {
                    nameStr = nameStr + " " + sheet.getSex();
                }
                if (UtilString.isNotBlank(sheet.getAge())) {
                    nameStr = nameStr + " " + sheet.getAge() + "岁";
                }

                holder.nameTV.setText(nameStr); // 姓名
                // Without an AIAnalysis, the chief complaint shows as 无.
                if(sheet.getAiAnalysis() != null) {
                    holder.contentTV.setText("主诉：" + sheet.getAiAnalysis().getChiefComplain()); // 内容
                } else {
                    holder.contentTV.setText("主诉：" + "无"); // 内容
                }
                holder.dateTV.setText(sheet.getCreatedOn() + " " + sheet.getSheetTitle()); // 日期

            }
            return convertView;
        }
    }

    /**
     * Cache of a row's text views, stored as the tag of each inflated item view.
     */
    class ViewHolder {
        TextView dateTV;
        TextView nameTV;
        TextView contentTV;
    }

    /**
     * Main-thread dispatcher that holds the activity weakly; every message hides the loading
     * dialog first and then acts on its code.
     */
    static class MyHandler extends Handler {
        //持有弱引用必须定义为static，否则会warning
        WeakReference<InquirySheetForCallActivity> mActivity;

        MyHandler(InquirySheetForCallActivity activity) {
            mActivity = new WeakReference<InquirySheetForCallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InquirySheetForCallActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 1:// 展示列表
                    activity.showListView();
                    break;
                case 2:// 展示无内容页
                    activity.showEmptyRL();
                    break;
                case 4:// 关闭loading,到空的状态
                    activity.closeLoadingRL();
                    break;
                // Code 5 carries the raw response JSON under the key resultJsonStr.
                case 5:
                    activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 99:
                    activity.showToast(msg.getData().getString("errorMsg"));
                    activity.closeLoadingRL();
                    break;
            }

        }
    }

}
