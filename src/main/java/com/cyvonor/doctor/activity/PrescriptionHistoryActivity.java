/*
 * Shows a doctor's history in five tabs. Tabs 0 and 4 list paid orders of type "consult" or
 * "activity" from one paged endpoint, and the other three list prescription records filtered by
 * addByPatient from another. A tab click sets the filter and calls loadByPage, which highlights
 * the menu, swaps the visible container and starts a worker thread. That thread makes a blocking
 * POST and passes the JSON to MyHandler on the main thread, which drops replies whose captured
 * filter no longer matches the current tab, then parses and appends a page or shows the empty
 * panel. Pull-down reloads page 1 and pull-up fetches the next page while it stays within the
 * reported total. Tapping a prescription row opens a detail screen chosen by addByPatient, and a
 * RESULT_OK from that screen is forwarded back and closes this one.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.OrderAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Order;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NetworkUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 患者处方记录
 *
 */
public class PrescriptionHistoryActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backIV;
    private DetailAdapter mAdapter;
    private Context context;
    /**
     * Backing list for mAdapter (DetailAdapter holds the same list object). It is cleared and
     * appended on the main thread, and the synchronized blocks in showListView and
     * afterLoadDataSuccess lock on it.
     */
    private List<PrescribeDetail> detailList;
    /**
     * The launching intent, later reused to start detail screens, so extras it arrived with such
     * as addByPatient and fromPage travel along with the added prescription.
     */
    private Intent intent;
    private SharedPreferences sharedata;
    /**
     * Login name from the "data" preferences, or "" if absent. It keys the stored doctor JSON and
     * the big-font flag, and is sent as the account in both requests.
     */
    private String accountNo;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    /**
     * Page count from the last accepted prescription reply. Pull-up stops requesting once
     * pageNumber passes it.
     */
    private int totalPages = 0;
    private int pageNumber = 1;
    private int pageSize;
    /**
     * Set when a prescription load starts and cleared by GetHistoryThread once its request
     * returns, whether or not the request succeeded.
     */
    private boolean isLoading;
    /**
     * Filter of the load started by firstLoading, so a tab switch can start a new load even while
     * isLoading is still true.
     */
    private int loadingAddByPatient;
    private PrescribeDetailList prescriptionDetailList;

    //是否是优选订单
    private int addByPatient = 0;
    /**
     * When it equals "chat", requests add orderStatus=paid, and onResume reloads the service-order
     * tab.
     */
    private String fromPage;//从哪个页面过来的

    /**
     * Receives worker-thread results by message code. See MyHandler.
     */
    private MyHandler handler;

    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(id = R.id.tv_menu_text4)
    private TextView menuText4;
    @ViewInject(id = R.id.tv_menu_text5)
    private TextView menuText5;
    /**
     * The click attribute makes the view injector route taps on these menu items to click(View).
     */
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;
    @ViewInject(click = "click", id = R.id.rl_menu4)
    private RelativeLayout radio4;
    @ViewInject(click = "click", id = R.id.rl_menu5)
    private RelativeLayout radio5;
    /**
     * radioList, menuTextList and radioLineList are index-aligned with currentPage, so element i
     * belongs to tab i.
     */
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;

    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.select_iv_4)
    private View selectIV4;
    @ViewInject(id = R.id.select_iv_5)
    private View selectIV5;

    private List<View> radioLineList;//菜单底部的线条
    /**
     * Selected tab, 0 to 4. The values 0 and 4 select the order list and the rest select the
     * prescription list.
     */
    private int currentPage = 0;
    /**
     * Order page state, kept apart from pageNumber/totalPages so the two lists page independently.
     */
    private int orderPageNumber = 1;
    private int orderTotalPages = 0;
    /**
     * Read from the stored doctor JSON; null becomes 0. Only 1 shows the fourth tab.
     */
    private Integer privateClinic = 0;

    @ViewInject(click = "click", id = R.id.rl_search)
    private RelativeLayout searchRL;




    @ViewInject(id = R.id.rl_pre)
    private RelativeLayout preRL;
    //订单
    @ViewInject(id = R.id.rl_order)
    private RelativeLayout orderRL;
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.lv_order)
    private PullToRefreshListView orderLV;

    private List<Order> orderList;
    private OrderAdapter orderAdapter;



    /**
     * "consult" or "activity". GetOrderThread captures it, and the handler compares it to discard
     * replies for a tab no longer shown.
     */
    private String orderType;
    private boolean allLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_history);

        intent = getIntent();
        context = this;
        handler = new MyHandler(this);
        // The SharedPreferences file is read once here and reused by getView for the big-font flag
        // on every row bind.
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        addByPatient = intent.getIntExtra("addByPatient", 0);
        fromPage = intent.getStringExtra("fromPage");


        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioList.add(radio4);
        radioList.add(radio5);

        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);
        menuTextList.add(menuText4);
        menuTextList.add(menuText5);

        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        radioLineList.add(selectIV4);
        radioLineList.add(selectIV5);

        // The doctor record is stored as JSON under "doctor" + account. If it is missing or
        // malformed, the stack trace is printed and privateClinic stays 0.
        String doctorJson = sharedata.getString("doctor" + accountNo, "");
        Gson gson;
        Doctor doctor = null;
        if (!doctorJson.equals("")) {
            gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
                privateClinic = doctor.getPrivateClinic();
                if (privateClinic == null)
                    privateClinic = 0;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Defaults to 1 when no doctor is stored or the field is null, which hides tab 2 and
        // forces the service-order filter below.
        int closePrescription = 1;
        if (doctor != null && doctor.getClosePrescription() != null)
            closePrescription = doctor.getClosePrescription();

        pageNumber = 1;
        pageSize = 10;

        isLoading = false;

        // Looks the list up again after injection and uses the result for the adapter and
        // listeners.
        mListView = findViewById(R.id.listview);
        backIV = findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        detailList = new ArrayList<PrescribeDetail>();
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The pull-to-refresh list keeps its header at position 0, so with rows present
                // the data index is position - 1. For example, tapping the first row reports
                // position 1 and reads index 0.
                int pos = (detailList != null && detailList.size() > 0) ? position - 1 : position;
                PrescribeDetail detail = detailList.get(pos);
                if (detail != null) {
                    // Copies the row into a Prescription for the detail screen. The name is
                    // blanked, the fee is widened to double and the id is turned into a String.
                    Prescription prescription = new Prescription();
                    prescription.setPatientAccountNo(detail.getPatientAccountNo());


                    prescription.setDrugType(detail.getDrugType());
                    prescription.setProcessingWay(detail.getProcessingWay());
                    prescription.setFullname(detail.getPatientName());
                    prescription.setMobile(detail.getMobile());
                    prescription.setAge(detail.getAge());
                    prescription.setAgeInfo(detail.getAgeInfo());
                    prescription.setSex(detail.getSex());
                    prescription.setUsage(detail.getUsage());
                    prescription.setDosage(detail.getDosage());
                    prescription.setPrescriptionName("");
                    prescription.setInquiryFee((double) detail.getInquiryFee());
                    prescription.setQty(detail.getQty());
                    prescription.setMemo(detail.getMemo());
                    prescription.setTakeMedicineTime(detail.getTakeMedicineTime());
                    prescription.setDoctorAdvice(detail.getDoctorAdvice());
                    prescription.setPrivateClinic(detail.getPrivateClinic());
                    prescription.setItems(detail.getItems());
                    prescription.setDiagnosis(detail.getDiagnosis());
                    prescription.setTotalPrice(detail.getTotalPrice());
                    prescription.setCreatedOn(detail.getCreatedOn());

                    prescription.setPrescriptionId(detail.getPrescriptionId() + "");
                    prescription.setOrderId(detail.getOrderId());
                    prescription.setExpressCompany(detail.getExpressCompany());
                    prescription.setExpressNo(detail.getExpressNo());
                    prescription.setOrderStatus(detail.getOrderStatus());
                    prescription.setOrderNo(detail.getOrderNo());

                    // Request code 27 is the one onActivityResult checks, so a RESULT_OK from any
                    // of the three detail screens closes this list too.
                    intent.putExtra("prescription", prescription);
                    intent.putExtra("isFromAll",true);
                    // The target screen follows the current filter: 1 opens the patient-added
                    // detail, 4 opens the medical-service detail with orderNo or "" and any other
                    // value opens the prescription detail.
                    if (addByPatient == 1) {
                        intent.setClass(PrescriptionHistoryActivity.this, PrescribeByPatientDetailActivity.class);
                        startActivityForResult(intent, 27);
                    } else if(addByPatient == 4){
                        intent.setClass(PrescriptionHistoryActivity.this, MedicalServiceDetailActivity.class);
                        intent.putExtra("orderNo", detail.getOrderNo() != null ? detail.getOrderNo() : "");
                        startActivityForResult(intent, 27);
                    }else {
                        intent.setClass(PrescriptionHistoryActivity.this, PrescribeHistoryDetailActivity.class);
                        startActivityForResult(intent, 27);
                    }
                }
            }
        });

        // BOTH enables pull-down refresh and pull-up paging on the same list.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // A refresh clears the rows at once and refetches page 1. The reply then refills
                // the list, because afterLoadDataSuccess clears it again when pageNumber is 1.
                pageNumber = 1;
                isLoading = true;
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                new GetHistoryThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page is advanced before the check. With totalPages 3 and pageNumber 3, the
                // value becomes 4 and no request is sent; message 4 only ends the pull animation
                // after one second.
                pageNumber++;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    new GetHistoryThread().start();
                } else {
                    Log.e("总大小", "" + detailList.size());
                    mListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        orderList = new ArrayList<Order>();
        orderAdapter = new OrderAdapter(context, orderList, null, false);
        orderLV.setAdapter(orderAdapter);
        orderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same header offset as the prescription list: the first order row arrives as
                // position 1.
                int pos = (orderList != null && orderList.size() > 0) ? position - 1 : position;
                Order order = orderList.get(pos);
                if (order != null) {
                    // Video work-time orders open their own detail screen with the order number
                    // and video detail id, and every other order passes the whole Order object.
                    if (order.getOrderType() != null && order.getOrderType().equals("vedioWorkTime")) {
                        Intent intent = new Intent();
                        intent.setClass(PrescriptionHistoryActivity.this, VedioOrderDetailActivity.class);
                        intent.putExtra("orderNo", order.getOrderNo());
                        intent.putExtra("detailId", order.getVedioDetailId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(PrescriptionHistoryActivity.this, MallOrderDetailActivity.class);
                        intent.putExtra("order", order);
                        startActivity(intent);
                    }

                }
            }
        });
        orderLV.setMode(PullToRefreshBase.Mode.BOTH);
        orderLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Unlike the prescription refresh, this leaves isLoading alone because order loads
                // are not guarded by it.
                orderPageNumber = 1;
                orderList.clear();
                orderAdapter.notifyDataSetChanged();
                new GetOrderThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The same overrun rule as the prescription list. Past orderTotalPages, message 7
                // only ends the pull animation after one second.
                orderPageNumber++;
                if (orderPageNumber <= orderTotalPages) {
                    new GetOrderThread().start();
                } else {
                    Log.e("总大小", "" + orderList.size());
                    orderLV.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(7);
                        }
                    }, 1000);
                }
            }
        });

        // Filter 4 replaces any addByPatient from the intent whenever tab 2 is hidden.
        if (closePrescription == 1) {
            addByPatient = 4;
            radio2.setVisibility(View.GONE);
        } else {
            radio2.setVisibility(View.VISIBLE);
        }

        if (privateClinic != null && privateClinic == 1) {
            radio4.setVisibility(View.VISIBLE);
        } else {
            radio4.setVisibility(View.GONE);
        }

        // currentPage is still 0 here, so the first load is the consult order tab.
        orderType = "consult";


        loadByPage();

        // The big-font setup runs after the lists exist. initBigFontViews clears viewVOList first
        // so a repeat call starts empty.
        initBigFontViews();
        displayBigFont(true);
    }

    private void initBigFontViews(){
        viewVOList.clear();
        genViewVO(R.id.tv_menu_text1,18, 15);
        genViewVO(R.id.tv_menu_text2,18, 15);
    }

    /**
     * 加载订单
     */
    private void loadingOrder() {
        // The dialog is hidden by the handler, which calls hideLoadingDialog before handling any
        // message code.
        showLoadingDialog("加载中");
        new GetOrderThread().start();
    }
    private class GetOrderThread extends Thread {
        /**
         * Captured on the main thread when the thread is built. The handler compares it with
         * orderType to drop a reply that arrives after the user switched tabs.
         */
        private final String requestOrderType = orderType;

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("status", "success");
                params.put("orderType", requestOrderType);
                // Read when the thread runs rather than captured, so it reflects the latest
                // pull-up or reset.
                params.put("pageNumber", "" + orderPageNumber);
                params.put("pageSize", "10");
                // synPost blocks until the server answers, which is why it runs on this worker
                // thread instead of the UI thread.
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/getDoctorPatientOrders.action", params);
                if (json != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", json);
                    msg.getData().putString("orderType", requestOrderType);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null reply or exception falls through to here: 7 ends the pull animation and 99
            // reaches the toast branch.
            handler.sendEmptyMessage(7);
            handler.sendEmptyMessage(99);
            super.run();
        }

    }


    /**
     * This only starts when the network is up and no history request for the same tab is running,
     * so repeated tab taps don't launch overlapping requests. The flag is cleared by the worker thread.
     */
    private void firstLoading() {
        // Example: while filter 0 is still loading, a switch to filter 4 passes because
        // loadingAddByPatient 0 differs from 4, but a second tap on the same tab does not.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && (!isLoading || loadingAddByPatient != addByPatient)) {
            isLoading = true;
            loadingAddByPatient = addByPatient;
            showLoadingDialog("加载中");
            new GetHistoryThread().start();
        }
    }

    @Override
    public void onResume() {
        // This also runs right after onCreate, so on first show from chat page 1 is requested
        // twice. Both replies replace the list because pageNumber is 1.
        if (fromPage != null && fromPage.equals("chat") && addByPatient == 4) {
            pageNumber = 1;
            new GetHistoryThread().start();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen detail screen's result is forwarded unchanged to this screen's caller before
        // closing.
        if (requestCode == 27 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed screen
     * alive. Messages that arrive after collection are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionHistoryActivity> mActivity;

        MyHandler(PrescriptionHistoryActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionHistoryActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message code hides the loading dialog first, so any reply or end-of-refresh
            // signal also ends the spinner.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.showListView();
                    break;
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 4:
                    theActivity.closeLoadingRL();
                    break;
                case 5:
                    // Drops a reply whose captured filter differs from the current one. For
                    // example, a filter-4 reply arriving after a switch to filter 98 is ignored.
                    if (msg.getData().getInt("addByPatient") == theActivity.addByPatient)
                        theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 7:
                    theActivity.closeOrderLoadingRL();
                    break;
                case 6:
                    if (theActivity.orderType.equals(msg.getData().getString("orderType")))
                        theActivity.afterLoadOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 99:
                    theActivity.showToast(msg.getData().getString("errorMsg"));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shared by every prescription tab, so the empty text is picked from the current filter and
     * falls back to the no-prescriptions message.
     */
    private void showEmptyRL() {
        mListView.onRefreshComplete();
        hideLoadingDialog();
        if (addByPatient == 1)
            emptyTV.setText("暂无优选订单");
        else if(addByPatient == 4)
            emptyTV.setText("暂无医疗服务订单");
        else if(addByPatient == 98)
            emptyTV.setText("暂无采购订单");
        else
            emptyTV.setText("您未开过处方");
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        hideLoadingDialog();
        // Locks the same list object that afterLoadDataSuccess locks while appending.
        synchronized (detailList) {
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    class ViewHolder {
        TextView date;
        TextView result;
        TextView type;
        TextView amount;
        TextView fullName;
        TextView orderStatusTV;
    }

    /**
     * Captures the filter at construction, while pageNumber and pageSize are read when the request
     * is built.
     */
    private class GetHistoryThread extends Thread {
        private final int requestAddByPatient = addByPatient;

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", accountNo);
                params.put("pageNumber", "" + pageNumber);
                params.put("pageSize", "" + pageSize);
                params.put("addByPatient", "" + requestAddByPatient);
                if (fromPage != null && fromPage.equals("chat"))
                    params.put("orderStatus", "paid");
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/getDoctorPatientPrescriptions.action", params);
                // Cleared before dispatch, so firstLoading can start again even before the reply
                // is parsed.
                isLoading = false;
                if (json != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", json);
                    msg.getData().putInt("addByPatient", requestAddByPatient);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // Reached on a null reply or after an exception, and only ends the pull animation.
            handler.sendEmptyMessage(4);
            super.run();
        }

    }

    /**
     * Uses the page number the server echoes, so page 1 clears the old rows before appending. A
     * reply that is not "ACK" still updates the adapter and may show the empty panel.
     */
    private void afterLoadOrderSuccess(String json) {
        Log.e("order==", json);
        try {
            JSONObject jsonObj = new JSONObject(json);
            orderPageNumber = jsonObj.getInt("pageNumber");
            orderTotalPages = jsonObj.getInt("totalPages");
            String errorCode = jsonObj.getString("errorCode");
            if (orderPageNumber == 1)
                orderList.clear();
            // Orders are parsed one by one with Gson from each array element's JSON text.
            if ("ACK".equals(errorCode)) {
                JSONArray jSONArray = jsonObj.getJSONArray("orders");
                if (jSONArray != null && jSONArray.length() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < jSONArray.length(); i++) {
                        Order order = gson.fromJson(jSONArray.getJSONObject(i).toString(), Order.class);
                        orderList.add(order);
                    }
                }
            }
            orderAdapter.notifyDataSetChanged();
            if (orderList.size() <= 0) {
                // The empty panel is shared with the prescription tabs, so its text is set here
                // for the order type.
                if (orderType.equals("consult")) {
                    emptyTV.setText("您暂无咨询订单");
                } else {
                    emptyTV.setText("您暂无兑换订单");
                }

                emptyRL.setVisibility(View.VISIBLE);
            } else {
                emptyRL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always sent, whether parsing worked or not, so the pull animation and dialog end.
        handler.sendEmptyMessage(7);
    }


    /**
     * Uses the local pageNumber, not a value from the reply, to decide whether to clear. Replies
     * that are null or not "ACK" change nothing and send no follow-up message.
     */
    private void afterLoadDataSuccess(String json) {
        Log.e("收到明细列表", json);
        try {
            Gson gson = new Gson();
            prescriptionDetailList = gson.fromJson(json, PrescribeDetailList.class);
            if (prescriptionDetailList != null) {
                String errorCode = prescriptionDetailList.getErrorCode();
                if (errorCode != null && prescriptionDetailList.getErrorCode().equals("ACK")) {
                    if (pageNumber == 1)
                        detailList.clear();
                    totalPages = prescriptionDetailList.getTotalPages();

                    // This local list shadows the field, so this.detailList refers to the
                    // adapter's list.
                    List<PrescribeDetail> detailList = prescriptionDetailList.getPatientPrescription();
                    if (detailList != null && detailList.size() > 0) {
                        synchronized (this.detailList) {
                            this.detailList.addAll(detailList);
                            mAdapter.notifyDataSetChanged();
                            // Message 1 hides the empty panel and ends the refresh once the main
                            // loop handles it.
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        // An empty page, even a later one, shows the empty panel with the
                        // filter-specific text.
                        handler.sendEmptyMessage(2);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reads the list passed in, which is the activity's detailList. getItem returns null, so the
     * click listeners index detailList directly.
     */
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PrescribeDetail> balanceList;

        DetailAdapter(Context context, List<PrescribeDetail> balanceList) {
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
            if (convertView == null) {
                // Inflates without a parent. The holder is stored as the tag so recycled rows skip
                // the lookups.
                convertView = inflater.inflate(R.layout.adapter_prescribe_history, null);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.date_tv);
                holder.fullName = convertView.findViewById(R.id.result_tv);
                holder.type = convertView.findViewById(R.id.type_tv);
                holder.amount = convertView.findViewById(R.id.amount_tv);
                holder.result = convertView.findViewById(R.id.diagious_tv);
                holder.orderStatusTV = convertView.findViewById(R.id.order_status_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PrescribeDetail detail = balanceList.get(position);
            if (detail != null) {
                // Keeps only the text before the first space, so a value like "A B" shows "A"; a
                // value without a space is shown whole.
                String date = detail.getCreatedOn();
                if (date.contains(" "))
                    date = date.substring(0, date.indexOf(" "));
                holder.date.setText(date);
                holder.fullName.setText(detail.getPatientName());
                String drugTypeName = detail.getDrugTypeName();
                // For filter 0, types "ZY" and "KLJ" show the dose count, for example name + "：" +
                // 7 + "剂". Other types show the first drug name, with "等" added when there are
                // more items.
                if (addByPatient == 0) {
                    if (detail.getDrugType().equals("ZY") || detail.getDrugType().equals("KLJ")) {
                        drugTypeName = drugTypeName + "：" + detail.getQty() + "剂";
                    } else {
                        if (detail.getItems() != null && detail.getItems().size() > 0) {
                            drugTypeName = drugTypeName + "：" + detail.getItems().get(0).getDrugName();

                            if (detail.getItems().size() > 1)
                                drugTypeName = drugTypeName + "等";
                        }
                    }


                    holder.result.setText("诊断：" + detail.getDiagnosis());
                    holder.type.setText(drugTypeName);
                } else {
                    // For other filters, the type line becomes the first drug name, plus "等", the
                    // count and "种产品" when there are several. For example, 3 items give name等3种产品.
                    // It is used only when getDrugItemsDesc is non-null.
                    holder.result.setText("");
                    if (detail.getDrugItemsDesc() != null && detail.getItems() != null && detail.getItems().size() > 0) {
                        drugTypeName = detail.getItems().get(0).getDrugName();
                        if (detail.getItems().size() > 1) {
                            drugTypeName = drugTypeName + "等" + detail.getItems().size() + "种产品";
                        }
                    }
                    holder.type.setText(drugTypeName);
                    // Only filter 4 shows the memo in the diagnosis slot, and the other filters
                    // leave it blank.
                    if (addByPatient == 4) {
                        holder.result.setText(detail.getMemo() != null ? detail.getMemo() : "");
                    }
                }
                holder.amount.setText("¥" + detail.getTotalPrice());

                String orderStatus = detail.getOrderStatus();
                if (orderStatus == null) {
                    orderStatus = "";
                }
                // "paid" is red, "consume" is green and any other value, including a null status,
                // is black.
                if (orderStatus.equals("paid")) {
                    holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                } else if (orderStatus.equals("consume")) {
                    holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                } else {
                    holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.menu_black));
                }

                holder.orderStatusTV.setText(detail.getDisplayStatusName() != null ? detail.getDisplayStatusName() : "");
                // The flag is per account. Sizes are set in points only when it is 1, so with 0 a
                // row keeps the sizes it already has.
                int bigTemp = sharedata.getInt("show_big_font_" + accountNo, 0);
                if (bigTemp == 1) {
                    holder.fullName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                    holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.orderStatusTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.amount.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.result.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.type.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                }
            }
            return convertView;
        }
    }

    private void closeLoadingRL(){
        mListView.onRefreshComplete();
    }

    private void closeOrderLoadingRL(){
        orderLV.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toback) {
            finish();
        }
    }

    /**
     * Order tabs reset their own page here, while prescription tabs get pageNumber reset inside
     * loadByPage.
     */
    public void click(View v) {

        switch (v.getId()) {
            case R.id.rl_menu1://咨询
                currentPage = 0;
                orderType = "consult";
                orderPageNumber = 1;
                loadByPage();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                addByPatient = 0;
                loadByPage();
                break;
            case R.id.rl_menu3:
                currentPage = 2;
                addByPatient = 4;
                loadByPage();
                break;
            case R.id.rl_menu4:
                currentPage = 3;
                addByPatient = 98;
                loadByPage();
                break;
            case R.id.rl_menu5://兑换
                currentPage = 4;
                // The exchange tab reuses the order list with orderType "activity".
                orderType = "activity";
                orderPageNumber = 1;
                loadByPage();
                break;
            case R.id.rl_search://搜索

                Intent intent = new Intent();
                intent.setClass(this, PrescriptionSearchActivity.class);
                startActivity(intent);

                break;
        }

    }

    /**
     * 根据当前页加载数据
     */
    private void loadByPage() {
        // Order tabs reload without clearing orderList first, because afterLoadOrderSuccess clears
        // it when the reply reports page 1.
        changeMenu();
        if (currentPage == 0 || currentPage == 4) {
            loadingOrder();
            orderRL.setVisibility(View.VISIBLE);
            preRL.setVisibility(View.GONE);
        } else {
            // Clears the rows before the request. firstLoading may then start nothing if the
            // network is down or the same filter is already loading.
            detailList.clear();
            mAdapter.notifyDataSetChanged();
            pageNumber = 1;
            firstLoading();
            orderRL.setVisibility(View.GONE);
            preRL.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 切换页面样式
     */
    private void changeMenu() {
        // Marks the tab at currentPage in green, and resets the others to the default text color
        // with a transparent underline.
        int highLightColor = getResources().getColor(R.color.green_default);
        int defaultColor = getResources().getColor(R.color.news_title_color);

        for (int i = 0; i < menuTextList.size(); i++) {
            TextView textView = menuTextList.get(i);
            if (i == currentPage)
                textView.setTextColor(highLightColor);
            else
                textView.setTextColor(defaultColor);
        }

        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage)
                view.setBackgroundColor(highLightColor);
            else
                view.setBackgroundColor(0x00000000);
        }

    }


}
