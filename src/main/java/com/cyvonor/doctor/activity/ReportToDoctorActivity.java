/*
 * Shows a doctor the patient reports still waiting to be confirmed, and lets the doctor confirm
 * them. onCreate reads the account number, binds the adapter to the shared reports list, then
 * requests one page of reports. List replies arrive in this activity's own onSuccess, while each
 * confirm request carries its own callback that removes the captured row. Later UI updates go
 * through mHandler codes 1 to 3. When the list is found empty, the activity broadcasts
 * "action.cancelRead" with index 4 and stores false under "hasPatientReport".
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ReportToDoctorAdapter;
import com.cyvonor.model.ReportToDoctorBean;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 患者向医生报到的列表，医生可在此确认报到
 */
public class ReportToDoctorActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * onSuccess and onFailure route replies by comparing the url with these constants, so each
     * request must pass the same constant to asynPost.
     */
    private static final String GET_REPORT_TO_DOCTOR_LIST_FROM_DOCTOR = "https://m.clinic-app.example/gateway/getReportToDoctorListFromDoctor.action";
    private static final String CONFIRM_REPORT_TO_DOCTOR = "https://m.clinic-app.example/gateway/confirmReportToDoctor.action";

    private Context context;
    private SharedPreferences sharedata;
    private String accountNo;

    private boolean isLoading;


    /**
     * Backs the adapter and is changed by the list load, the confirm reply and the detail result,
     * each followed by notifyDataSetChanged.
     */
    private List<ReportToDoctorBean.Reports> reports;
    private ReportToDoctorAdapter adapter;
    private int status;

    /**
     * click = "click" sends taps on the back arrow to the public click(View) method.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView ivToBack;
    @ViewInject(id = R.id.listview)
    private ListView reportListView;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_doctor);
        status = 0;
        context = this;
        reports = new ArrayList<>();
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Read before init because both requests send this account number.
        accountNo = sharedata.getString("loginname", "");
        init();
    }


    private void init() {
        // Events go first so the adapter is set on the list before the request is sent.
        initEvent();
        initData();
    }


    private void initData() {
        getReportToDoctorList();
    }

    private void initEvent() {
        adapter = new ReportToDoctorAdapter(reports, this, mHandler);
        adapter.setListener(new ReportToDoctorAdapter.ReportListener() {
            @Override
            public void reject(int reportId, int position) {

            }

            @Override
            public void confirm(int reportId, int position) {
                // The position lets confirmReport capture the row object before the asynchronous
                // request starts.
                confirmReport(reportId, true, position);
            }
        });
        reportListView.setAdapter(adapter);
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReportToDoctorActivity.this, ReportDetailActivyt.class);
                // The cast throws ClassCastException unless Reports implements Serializable.
                intent.putExtra("reportLog",(Serializable) reports.get(position));
                intent.putExtra("position", position);
                // Request code 1 and the echoed "position" extra are what onActivityResult checks
                // to find the row.
                ReportToDoctorActivity.this.startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                // A missing extra gives -1, and nothing is removed. For example, with 3 rows and
                // position 1 returned, index 1 is dropped, 2 rows remain and no broadcast is sent.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    reports.remove(position);
                    // The same empty-list broadcast and preference update also appear in mHandler
                    // case 1 and in onSuccess.
                    if (reports.size()==0){
                        Intent intent1 = new Intent();
                        intent1.setAction("action.cancelRead");
                        intent1.putExtra("index", 4);
                        sendBroadcast(intent1);
                        sharedata.edit().putBoolean("hasPatientReport", false).commit();
                        Log.e("发送广播","更新患者报到");
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    // 1: 刷新列表  2: 隐藏加载框  3: 提示错误信息
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(reports.size()==0){
                        Intent intent = new Intent();
                        intent.setAction("action.cancelRead");
                        intent.putExtra("index", 4);
                        sendBroadcast(intent);
                        sharedata.edit().putBoolean("hasPatientReport", false).commit();
                        Log.e("发送广播","更新患者报到");
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    rlLoading.setVisibility(View.GONE);
                    break;
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    // errorMsg may be null; showToast decides whether anything is shown.
                    showToast(errorMsg);
                    break;
                default:
                    break;
            }
        }
    };

    public void click(View v) {
        if (v.getId() == R.id.toback) {
            finish();
        }
    }

    private void getReportToDoctorList() {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            // With no network the overlay is only hidden, and no message is shown.
            mHandler.sendEmptyMessage(2);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("fromAccountNo", accountNo);
        // This asks for reportStatus "0", while a confirm sends "1". Only the first page of 10 is
        // requested.
        params.put("reportStatus", "0");
        params.put("pageNumber", "1");
        params.put("pageSize", "10");
        // Passing this as the callback sends the reply to the activity's onSuccess and onFailure.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(GET_REPORT_TO_DOCTOR_LIST_FROM_DOCTOR, params, this);
    }


    /**
     * delPosition must be a valid index into reports when this is called, or get throws
     * IndexOutOfBoundsException.
     */
    public void confirmReport(final int reportId, boolean confirm, int delPosition) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            mHandler.sendEmptyMessage(2);
            return;
        }
        // Kept with this request's own callback, because the web callback gets only the url and
        // body, not the row that was tapped; a second confirm before this reply keeps its own row.
        final ReportToDoctorBean.Reports report = reports.get(delPosition);
        Map<String, String> params = new HashMap<>();
        params.put("reportId", reportId + "");
        params.put("doctorAccountNo", accountNo);
        params.put("reportStatus", "1");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(CONFIRM_REPORT_TO_DOCTOR, params, new WebRequestUtils.CallBack<String>() {
            @Override
            public void onFailure(String url) {
                // Delegates to the activity, which matches the url against
                // CONFIRM_REPORT_TO_DOCTOR and hides the overlay.
                ReportToDoctorActivity.this.onFailure(url);
            }

            @Override
            public void onLoading(long count, long current) {
            }

            @Override
            public void onSuccess(String url, String content) {
                afterConfirm(report, content);
            }
        });
    }


    @Override
    public void onSuccess(String url, String content) {
        // Confirm replies never reach this method because they use their own callback, so only the
        // list url is handled here.
        if (TextUtils.equals(url, GET_REPORT_TO_DOCTOR_LIST_FROM_DOCTOR)) {
            Log.e("返回信息", content);
            ReportToDoctorBean reportToDoctorBean = new Gson().fromJson(content, ReportToDoctorBean.class);
            if (TextUtils.equals(reportToDoctorBean.getErrorCode(), "ACK")) {
                // Appends to what the list already holds; only onCreate starts this load.
                reports.addAll(reportToDoctorBean.getReports());
                // Checks the size of the fetched page, not of the whole list.
                if(reportToDoctorBean.getReports().size()==0){
                    Intent intent = new Intent();
                    intent.setAction("action.cancelRead");
                    intent.putExtra("index", 4);
                    sendBroadcast(intent);
                    sharedata.edit().putBoolean("hasPatientReport", false).commit();
                    Log.e("发送广播","更新患者报到");
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                mHandler.sendEmptyMessage(2);
            } else {
                // obtainMessage(3) gives a message whose Bundle carries the server's error text to
                // case 3.
                Message message = mHandler.obtainMessage(3);
                message.getData().putString("errorMsg", reportToDoctorBean.getErrorMsg());
                mHandler.sendMessage(message);
            }
        }
    }

    private void afterConfirm(ReportToDoctorBean.Reports report, String content) {
        // Hidden before the reply is parsed, so the overlay clears whether or not the reply is
        // ACK.
        rlLoading.setVisibility(View.GONE);
        // Removes the report tapped in confirmReport, whatever rows other replies removed.
        ReportToDoctorBean confirmBean = new Gson().fromJson(content, ReportToDoctorBean.class);
        if (confirmBean != null && TextUtils.equals(confirmBean.getErrorCode(), "ACK")) {
            // remove(Object) drops the captured instance, matched by equals. If the detail result
            // already removed it, the call changes nothing and the other rows stay.
            reports.remove(report);
            // Case 1 refreshes the list and, if it is now empty, sends the broadcast.
            mHandler.sendEmptyMessage(1);
        } else {
            Message message = mHandler.obtainMessage(3);
            // A null bean yields a null message, which showToast does not display.
            message.getData().putString("errorMsg", confirmBean == null ? null : confirmBean.getErrorMsg());
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onFailure(String url) {
        // Both failures only hide the loading overlay; the list stays as it was.
        if (TextUtils.equals(url, GET_REPORT_TO_DOCTOR_LIST_FROM_DOCTOR)) {
            mHandler.sendEmptyMessage(2);
        } else if (TextUtils.equals(url, CONFIRM_REPORT_TO_DOCTOR)) {
            mHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onLoading(long count, long current) {

    }

    private void showToast(String msg) {
        // Only messages that UtilString.isNotBlank accepts are shown.
        if (UtilString.isNotBlank(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
