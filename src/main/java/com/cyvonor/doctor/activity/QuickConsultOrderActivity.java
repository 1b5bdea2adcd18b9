/*
 * Shows a doctor's quick-consult orders in a pull-to-refresh list with two tabs: pending orders
 * (empty status and opt) and the doctor's own grabbed orders (status "orderGrabbed", opt "mine").
 * loadHistoryEducation posts the account, page number, opt and status to the orders endpoint.
 * onSuccess forwards the body to MyHandler as message 6, and afterLoadHistory parses it on the
 * main thread, appends Orders and sends message 20 to refresh the views and end the refresh
 * indicator. The paging fields myPageNumber and totalPages are shared by the pull listeners, tab
 * clicks, onResume and the parser; a response for page 1 replaces the list instead of extending
 * it. A background thread posts one browse record at creation.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.QuickConsultOrderAdapter;
import com.cyvonor.model.Order;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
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
 * 医生端快速问诊列表页面
 */
public class QuickConsultOrderActivity extends BaseActivity  implements
        WebRequestUtils.CallBack<String> {
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;

    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;

    /**
     * Only the second and third menu entries are listed, so index 0 is rl_menu2 and index 1 is
     * rl_menu3.
     */
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    private List<View> radioLineList;
    @ViewInject(click = "click", id = R.id.tv_edit)
    private TextView remindTV;
    @ViewInject(id = R.id.empty_tv)
    private TextView emptyTV;

    private Context context;
    private MyHandler handler;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private boolean isLoading;
    private int totalCount;
    private int pageSize;
    private int pageNumber;
    /**
     * Index of the selected tab into menuTextList and radioLineList: 0 for rl_menu2, 1 for
     * rl_menu3.
     */
    private int currentPage=0;
    private QuickConsultOrderAdapter historyAdapter;
    private List<Order> historyList=new ArrayList<>();
    private PullToRefreshListView historyLV;
    /**
     * Page count from the last successful response; it bounds pull-up loading.
     */
    private int totalPages=0;
    /**
     * One-based page number sent with each request; afterLoadHistory treats 1 as a fresh list.
     */
    private int myPageNumber=1;
    private int refreshMode = 1;
    private String status="";
    //mine或空
    private String opt;


    private DialogSelect existDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_consult_order);
        context=this;
        handler = new MyHandler(QuickConsultOrderActivity.this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo=sharedata.getString("loginname", "");
        // The add order must match the currentPage values that click assigns, or the wrong tab is
        // highlighted.
        radioList=new ArrayList<>();
        radioList.add(radio2);
        radioList.add(radio3);
        menuTextList=new ArrayList<>();
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);
        radioLineList=new ArrayList<>();
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        changeMenu();

        historyAdapter=new QuickConsultOrderAdapter(context,historyList,"",handler);
        historyLV=findViewById(R.id.lv_history_education);
        historyLV.setAdapter(historyAdapter);
        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // List positions are offset by one against historyList, so position 1 opens the
                // order at index 0.
                Order item=historyList.get(position-1);
                Intent intent=new Intent();
                intent.setClass(context,QuickConsultOrderDetailActivity.class);
                intent.putExtra("orderNo",historyList.get(position-1).getOrderNo());
                startActivity(intent);
            }
        });
        // BOTH enables pull-down for a reload and pull-up for the next page.
        historyLV.setMode(PullToRefreshBase.Mode.BOTH);
        historyLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                // The list is emptied at once, so old rows disappear while the request is pending.
                historyList.clear();
                historyAdapter.notifyDataSetChanged();
                loadHistoryEducation();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page number is incremented even when no request follows. It is reset to 1
                // only by a pull-down, a tab click, a resume or refreshListView.
                myPageNumber++;
                refreshMode = 2;
                // Example: with totalPages 3, a pull-up on page 3 raises myPageNumber to 4, sends
                // no request and only ends the indicator after one second through message 40.
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadHistoryEducation();
                }else{
                    //数据加载完全
                    historyLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(40);
                        }
                    }, 1000);
                }
            }
        });
        new saveBrowseRecordsThread().start();
    }

    @Override
    public void onResume() {
        // Reloads from page 1 on every resume, which also runs the first load after onCreate.
        myPageNumber = 1;
        // The list is not cleared here; the page-1 response clears it in afterLoadHistory.
        loadHistoryEducation();
        super.onResume();
    }


    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_menu2:
                // Switching tabs keeps the old rows on screen until the page-1 response arrives
                // and afterLoadHistory replaces them.
                currentPage=0;
                myPageNumber=1;
                this.status="";
                this.opt="";
                changeMenu();
                loadHistoryEducation();
                break;
            case R.id.rl_menu3:
                currentPage=1;
                myPageNumber=1;
                this.status="orderGrabbed";
                this.opt="mine";
                changeMenu();
                loadHistoryEducation();
                break;
            case R.id.tv_edit:
                startActivity(new Intent(context,QuickOrderSetingActivity.class));
                break;

            default:
                break;
        }

    }

    /**
     * Colors the text and underline at index currentPage with the selected color; all others get
     * the plain text color and a transparent line.
     */
    private void changeMenu() {
        int selectColor = getResources().getColor(R.color.green_default);
        int unselectColor=getResources().getColor(R.color.news_title_color);
        TextView tv;
        for(int i=0;i<menuTextList.size();i++){
            tv = menuTextList.get(i);
            if(i == currentPage){
                tv.setTextColor(selectColor);
            }else{
                tv.setTextColor(unselectColor);
            }
        }
        View view;

        for(int i=0;i<radioLineList.size();i++){
            view = radioLineList.get(i);
            if(i == currentPage){
                view.setBackgroundColor(selectColor);
            }else{
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive;
     * messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<QuickConsultOrderActivity> mActivity;

        MyHandler(QuickConsultOrderActivity activity) {
            mActivity = new WeakReference<QuickConsultOrderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final QuickConsultOrderActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Every message, whatever its code, first hides the loading dialog.
            activity.hideLoadingDialog();
            // Codes: 1 success toast, 3 toast of the "errorMsg" string, 6 parse a response, 20
            // stop refreshing and update the list views, 40 only stop refreshing.
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 20:
                    activity.closeHistoryLoading();
                    activity.refreshHistoryListView();
                    break;
                case 6:
                    activity.afterLoadHistory(msg.getData().getString("resultJsonStr"));
                    break;
                case 40:
                    //结束刷新状态
                    activity.closeHistoryLoading();
                    break;
            }
        }



    }
    @Override
    public void onSuccess(String url, String string) {
        // Only responses from the orders endpoint are handled. Posting through the handler moves
        // parsing and adapter updates onto the main thread.
        if(TextUtils.equals(url,"https://m.clinic-portal.example/gateway/getQuicklyConsultOrders.action")){
            Message msgSuccess = handler.obtainMessage(6);
            msgSuccess.getData().putString("resultJsonStr", string);
            handler.sendMessage(msgSuccess);
        }

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * A failed request ends the pull-to-refresh indicator and shows a network error.
     */
    @Override
    public void onFailure(String strMsg) {
        // Ends the refresh indicator first, then queues the error toast.
        handler.sendEmptyMessage(40);
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
    }

    private void afterLoadHistory(String result){
        try {
            Log.e("===",result);
            JSONObject jobj=new JSONObject(result);
            String errorCode = jobj.getString("errorCode");
            // Only "ACK" counts as success; a missing "errorCode" throws and ends in the catch
            // below.
            if (errorCode!=null && errorCode.equals("ACK") ) {
                // Page 1 replaces the list; later pages append. For example, a second page of 10
                // orders adds 10 rows after the first page's rows.
                if(myPageNumber==1){
                    historyList.clear();
                }
                totalPages=jobj.getInt("totalPages");
                JSONArray jarry=jobj.getJSONArray("orders");
                if (jarry != null && jarry.length()>0) {                    JSONObject jobj2;
                    Order history;
                    for(int i=0;i<jarry.length();i++){
                        jobj2=jarry.getJSONObject(i);
                        history= JsonUtil.parseQuickOrderJson(jobj2);
                        // Orders that JsonUtil cannot parse are skipped instead of being added as
                        // null.
                        if (history!=null) {
                            historyList.add(history);
                        }
                    }
                }
                historyAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(20);
                // Returning here skips message 40, since message 20 already ends the refresh
                // indicator.
                return;
            } else {
                String errorMsg=jobj.getString("message");
                // A server error with an empty message shows no toast; only the indicator is
                // closed.
                if (!TextUtils.isEmpty(errorMsg)) {
                    Message msgFailure=handler.obtainMessage(3);
                    msgFailure.getData().putString("errorMsg", errorMsg);
                    handler.sendMessage(msgFailure);
                }
            }
        } catch (Exception e) {
        }
        // Reached after a server error or any parse exception, so the pull indicator never stays
        // open.
        handler.sendEmptyMessage(40);
    }

    /**
     * Toggles between the list and the empty text; the empty text depends on whether the "mine"
     * tab is active.
     */
    private void refreshHistoryListView(){
        historyAdapter.notifyDataSetChanged();
        if (historyList.size()>0) {
            historyLV.setVisibility(View.VISIBLE);
            emptyTV.setVisibility(View.GONE);
        } else {
            historyLV.setVisibility(View.GONE);
            emptyTV.setVisibility(View.VISIBLE);
            if (opt!=null && opt.equals("mine")) {
                emptyTV.setText("您未接诊过极速问诊");
            } else {
                emptyTV.setText("暂无待接诊订单\n或已被其他医生接诊\n点击右上角设置接诊提醒");
            }
        }
    }


    private void closeHistoryLoading(){
        historyLV.onRefreshComplete();
    }


    @Override
    protected void onDestroy() {
        if (existDialog!=null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads only for request code 12 with RESULT_OK and non-null result data.
        if (data != null && resultCode == RESULT_OK
                && requestCode == 12) {

            refreshListView();

        }
    }
    /**
     * Unlike onResume, this clears the rows before requesting page 1.
     */
    private void refreshListView(){
        historyLV.setVisibility(View.VISIBLE);
        myPageNumber=1;
        historyList.clear();
        loadHistoryEducation();
    }
    /**
     * Null opt or status is sent as an empty string. The response returns through this activity's
     * onSuccess or onFailure.
     */
    private void loadHistoryEducation(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("fromAccountType", "doctor");
        map.put("pageNumber", ""+myPageNumber);
        map.put("opt", opt==null?"":opt);
        map.put("status", status==null?"":status);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-portal.example/gateway/getQuicklyConsultOrders.action", map,
                this);
    }
    /**
     * Posts one browse record for quick-consult orders with a synchronous call, kept off the main
     * thread. The result is ignored, and exceptions are only printed.
     */
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("objectType", " quickConsultOrder" );
                WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-portal.example/gateway/saveBrowseRecords.action",
                                map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
