/*
 * Displays one medical service order to the logged-in doctor and lets them accept, reject, cancel
 * or complete it, and record individual sessions of a multi-session service. onCreate reads the
 * account name from the "data" preferences and the order number from the launching intent, then
 * starts a worker thread that fetches the order detail. Each worker thread makes a synchronous
 * POST and passes the raw reply to MyHandler under a numeric code; the handler runs on the main
 * thread, hides the loading dialog and calls the matching after* method, which parses the JSON and
 * updates the shared fields and views. The order detail must arrive before anything else, because
 * initView chooses which sections and buttons to show from totalTimes, medicalServiceStatus and
 * orderStatus, and the log and add-session requests send the itemId that the detail supplies.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TreatmentLogAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalServiceDetailActivity extends BaseActivity {
    /**
     * Views are bound by id through the afinal annotation; where a click attribute is given, taps
     * on that view are routed to the named method, here click(View).
     */
    @ViewInject(id = R.id.tv_fullName)
    private TextView tvPatientInfo;
    @ViewInject(id = R.id.tv_detail)
    private TextView detailInfoTV;
    @ViewInject(id = R.id.tv_memo)
    private TextView memoTV;
    @ViewInject(id = R.id.tv_item_name)
    private TextView itemNameTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id = R.id.tv_status_name)
    private TextView statusNameTV;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView backIV;
    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout menuLL;
    @ViewInject(id = R.id.tv_complete)
    private TextView completeTV;
    @ViewInject(id = R.id.tv_un_complete)
    private TextView uncompleteTV;
    @ViewInject(click = "click", id = R.id.rl_complete)
    private RelativeLayout completeRL;
    @ViewInject(click = "click", id = R.id.rl_un_complete)
    private RelativeLayout uncompleteRL;
    @ViewInject(click = "click", id = R.id.tv_add_treatment)
    private TextView addTreatmentTV;
    @ViewInject(id = R.id.ll_treament_log)
    private LinearLayout treatmentLogLL;
    @ViewInject(id = R.id.ll_service_times)
    private LinearLayout serviceTimesLL;
    @ViewInject(id = R.id.tv_service_times)
    private TextView serviceTimesTV;
    @ViewInject(id = R.id.tv_total_times)
    private TextView totalTimesTV;
    @ViewInject(id = R.id.lv_treatment)
    private ListView logLV;
    @ViewInject(id = R.id.tv_empty)
    private TextView emptyTV;

    /**
     * Backed by dataList, which is refilled in place, so the adapter only sees new log entries
     * after notifyDataSetChanged.
     */
    private TreatmentLogAdapter logAdapter;

    /**
     * Read from the "loginname" preference and sent as fromAccountNo on every request; it is an
     * empty string if nothing is stored.
     */
    private String doctorAccountNo;
    private Context context;

    /**
     * Holds whichever confirmation dialog is showing, so that dialog's listener can dismiss it;
     * each prompt replaces it.
     */
    private DialogSelect existDialog;
    /**
     * Result dialog for accept, reject, complete and cancel replies; onDestroy dismisses it.
     */
    private DialogMsgOpt forceDialog;

    private SharedPreferences sharedata;

    private MyHandler handler;
    private String orderNo;
    private String fullName;
    private String mobile;
    private String sex;
    private String marriage;
    private String age;
    private String memo;
    private String drugName;
    private String unitPrice;
    private String orderStatusName;
    private String orderStatus;
    /**
     * Status code from the detail reply; 0 and 10 are the only values that enable the bottom menu,
     * and it stays null if the reply omits it.
     */
    private Integer medicalServiceStatus;
    /**
     * Sessions already recorded and sessions ordered; both default to 0 when the detail reply
     * omits them, and the add-session reply overwrites serviceTimes.
     */
    private Integer serviceTimes;
    private Integer totalTimes;
    /**
     * Key for the log and add-session requests; it stays null if the detail reply has no itemId.
     */
    private String itemId;


    private List<OptionVO> dataList = new ArrayList<OptionVO>();

    /**
     * The handler is created before the detail thread starts because that thread posts its reply
     * to it, and the adapter is attached before any log data can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_medical_service_detail);
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        orderNo = intent.getStringExtra("orderNo");
        logAdapter = new TreatmentLogAdapter(context, dataList);
        logLV.setAdapter(logAdapter);
        new GetMedicalServiceOrderDetailThread().start();

    }

    /**
     * Builds the patient summary line, e.g. sex "男", age "30", marriage "已婚" gives "男  |  30岁  |
     * 已婚"; a blank sex leaves the line starting with the separator, and an age of "0" is skipped.
     */
    private void initView() {
        String detailInfo = "";
        String patientInfo = fullName;
        if (!UtilString.isBlank(sex)) {
            detailInfo += sex;
        }
        if (!UtilString.isBlank(age) && !age.equals("0")) {
            detailInfo += "  |  " + age + "岁";
        }
        if (!UtilString.isBlank(marriage)) {
            detailInfo += "  |  " + marriage;
        }
        tvPatientInfo.setText(patientInfo);
        detailInfoTV.setText(detailInfo);
        // Missing memo or price shows "无"; a present price is prefixed with ¥.
        memoTV.setText(memo == null ? "无" : memo);
        itemNameTV.setText(drugName == null ? "" : drugName);
        priceTV.setText(unitPrice == null ? "无" : "¥" + unitPrice);
        statusNameTV.setText(orderStatusName == null ? "" : orderStatusName);
        // Single-session or unknown totals hide both the log list and the session counter, e.g.
        // totalTimes 1 hides them and 3 shows them.
        if (totalTimes == null || totalTimes <= 1) {
            treatmentLogLL.setVisibility(View.GONE);
            serviceTimesLL.setVisibility(View.GONE);
        } else {
            // The log list appears only once the status is above 0.
            if (medicalServiceStatus == null ||  medicalServiceStatus <= 0 ) {
                treatmentLogLL.setVisibility(View.GONE);
            } else {
                treatmentLogLL.setVisibility(View.VISIBLE);
            }
            serviceTimesLL.setVisibility(View.VISIBLE);
            // Once any session has been recorded, the reject/cancel button is hidden.
            if(serviceTimes != null && serviceTimes>0){
                uncompleteRL.setVisibility(View.GONE);
            }
            initAddLogBtn();
            // Logs are fetched only for multi-session orders, and only after itemId has been set
            // by the detail reply.
            new GetTreatmentLogsThread().start();
        }

        // The bottom menu shows only for orderStatus "paid" with status 0 or 10; status 0 labels
        // the buttons as reject/accept, status 10 as cancel/confirm completion.
        if (orderStatus == null || !orderStatus.equals("paid")) {
            menuLL.setVisibility(View.GONE);
        } else {
            if (medicalServiceStatus == null || !(medicalServiceStatus == 0 || medicalServiceStatus == 10)) {
                menuLL.setVisibility(View.GONE);
            } else {
                if (medicalServiceStatus == 0) {
                    uncompleteTV.setText("拒绝申请");
                    completeTV.setText("接受申请");
                } else if (medicalServiceStatus == 10) {
                    uncompleteTV.setText("取消服务");
                    completeTV.setText("完成确认");
                }
                menuLL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses the inherited loading dialog and the result dialog so neither outlives the
     * activity window.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Always toasts the server message; on ACK, "result" holds the new recorded count, e.g. "2"
     * shows "2次". It then re-evaluates the add button, hides reject/cancel, and reloads the log
     * list.
     */
    private void afterTreatmentAddSuccess(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            final String errorCode = response.getString("errorCode");
            final String errorMsg = response.getString("errorMsg");
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                serviceTimes = Integer.valueOf(response.getString("result"));
                serviceTimesTV.setText(serviceTimes + "次");
                initAddLogBtn();
                uncompleteRL.setVisibility(View.GONE);
                new GetTreatmentLogsThread().start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the add-session button once the recorded count reaches the total, e.g. totalTimes 3
     * with serviceTimes 3 hides it and serviceTimes 2 keeps it. Both counts must be set before
     * this is called, as afterGetOrderSuccess does.
     */
    private void initAddLogBtn() {
        if (totalTimes > 1 && serviceTimes > 0 && serviceTimes >= totalTimes) {
            addTreatmentTV.setVisibility(View.GONE);
        } else {
            addTreatmentTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On ACK, rebuilds dataList from the "data" array, turning each entry into
     * OptionVO(treatmentDate, "", "第N次"); for example currentTimes "2" gives "第2次". On any other
     * code the old entries stay and the server message is toasted. The empty view is toggled in
     * both cases.
     */
    private void afterTreatmentLogSuccess(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            final String errorCode = response.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                dataList.clear();
                JSONArray data = response.getJSONArray("data");
                if (data != null) {
                    JSONObject item;
                    for (int i = 0; i < data.length(); i++) {
                        item = data.getJSONObject(i);
                        String name = "第" + item.getString("currentTimes") + "次";
                        dataList.add(new OptionVO(item.getString("treatmentDate"), "", name));
                    }
                }
                logAdapter.notifyDataSetChanged();
                // Resizes the list to fit its current items using the inherited helper.
                resetListViewHeightLayoutV3(logLV, logAdapter);
            } else {
                Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
            if (dataList.isEmpty()) {
                emptyTV.setVisibility(View.VISIBLE);
            } else {
                emptyTV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * name, unitPrice, fullName, orderNo, orderStatusName and orderStatus are read with getString
     * and must be present; if one is missing, the JSONException skips initView and the screen
     * stays unfilled. Optional fields keep their previous value, which is null on first load.
     */
    private void afterGetOrderSuccess(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            final String errorCode = response.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            drugName = response.getString("name");
            unitPrice = response.getString("unitPrice");
            fullName = response.getString("fullName");
            if (response.has("content")) {
                memo = response.getString("content");
            }
            if (response.has("mobile")) {
                mobile = response.getString("mobile");
            }
            if (response.has("sex")) {
                sex = response.getString("sex");
            }
            if (response.has("marriage")) {
                marriage = response.getString("marriage");
            }
            if (response.has("age")) {
                age = response.getString("age");
            }
            // The server's orderNo replaces the one from the intent and is what the accept, reject
            // and complete requests send.
            orderNo = response.getString("orderNo");
            orderStatusName = response.getString("orderStatusName");
            orderStatus = response.getString("orderStatus");
            if (response.has("medicalServiceStatus")) {
                medicalServiceStatus = response.getInt("medicalServiceStatus");
            }
            if (response.has("serviceTimes")) {
                serviceTimes = response.getInt("serviceTimes");
            } else {
                serviceTimes = 0;
            }
            serviceTimesTV.setText(serviceTimes + "次");
            if (response.has("totalTimes")) {
                totalTimes = response.getInt("totalTimes");
            } else {
                totalTimes = 0;
            }
            totalTimesTV.setText(totalTimes + "次");
            if (response.has("itemId")) {
                itemId = response.getString("itemId");
            }
            // initView runs after every field is set, because its visibility choices read them.
            // Assistant accounts then lose the bottom menu even if initView showed it.
            initView();
            if (isAssistant()) {
                menuLL.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies to accept, reject and complete. On ACK, a modal dialog shows the server
     * message, and its confirm button sets RESULT_OK and closes the screen. Other codes only
     * toast. A parse failure posts code 3, so the handler toasts "操作失败".
     */
    private void afterGetDataSuccess(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            final String errorCode = response.getString("errorCode");
            final String errorMsg = response.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                //成功
                forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                setResult(Activity.RESULT_OK);
                                finish();
                                break;
                        }
                    }
                });
                forceDialog.show();
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * Same as afterGetDataSuccess, except that a non-ACK reply is also shown in a dialog, whose
     * confirm button only dismisses it and leaves the screen open.
     */
    private void afterCancelOrderSuccess(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            final String errorCode = response.getString("errorCode");
            final String errorMsg = response.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                //成功
                forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                setResult(Activity.RESULT_OK);
                                finish();
                                break;
                        }
                    }
                });
                forceDialog.show();
            } else {
                forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;
                        }
                    }
                });
                forceDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * Holds the activity weakly so queued replies do not keep a finished activity alive; messages
     * that arrive after it is collected are dropped. It is built in onCreate, so it runs on the
     * main thread.
     */
    static class MyHandler extends Handler {
        WeakReference<MedicalServiceDetailActivity> mActivity;

        MyHandler(MedicalServiceDetailActivity activity) {
            mActivity = new WeakReference<MedicalServiceDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedicalServiceDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message, errors included, first hides the loading dialog that the confirmation
            // prompts open.
            if (theActivity != null) {
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                // error
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                // accept / reject / complete result
                case 1:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // cancel order result
                case 2:
                    theActivity.afterCancelOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // order detail
                case 5:
                    theActivity.afterGetOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // treatment log
                case 6:
                    theActivity.afterTreatmentLogSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // treatment added
                case 7:
                    theActivity.afterTreatmentAddSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Main action buttons dispatch on the current status: 0 leads to accept or reject, 10 leads to
     * complete or cancel, and any other status does nothing, which matches initView showing the
     * menu only for those two values.
     */
    public void click(View view) {
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_complete:
                if (medicalServiceStatus == 0) {
                    gotoAccept();
                } else {
                    if (medicalServiceStatus == 10) {
                        gotoComplete();
                    }
                }
                break;
            case R.id.rl_un_complete:
                if (medicalServiceStatus == 0) {
                    gotoCancel("您确定拒绝患者申请吗？");
                } else {
                    if (medicalServiceStatus == 10) {
                        gotoCancel("您确定取消该医疗服务吗？");
                    }
                }
                break;
            case R.id.tv_add_treatment:
                addTreatment();
                break;
            default:
                break;
        }

    }

    /**
     * Asks for confirmation; on confirm, shows the loading dialog and starts the accept request,
     * whose reply arrives as code 1.
     */
    private void gotoAccept() {
        existDialog = new DialogSelect(context, "您确认接受患者申请吗？",
                "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new acceptMedicalServiceThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Asks for confirmation that a session was done; on confirm, starts the add-session request,
     * whose reply arrives as code 7 and updates the counter.
     */
    private void addTreatment() {
        existDialog = new DialogSelect(context, "确定已完成一次服务", "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new AddTreatmentThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Both reject (status 0) and cancel (status 10) use this prompt with different text and call
     * the same reject endpoint; the reply arrives as code 1.
     */
    private void gotoCancel(String content) {
        existDialog = new DialogSelect(context, content, "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        new rejectMedicalServiceThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * On confirm, starts the completion request; the reply arrives as code 1 and, on ACK, closes
     * the screen with RESULT_OK.
     */
    private void gotoComplete() {
        existDialog = new DialogSelect(context, "您确认服务已完成吗？", "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new completeMedicalServiceThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Posts fromAccountNo and itemId; a non-null reply goes to the handler as code 6. A null reply
     * or an exception falls through to code 3 with "获取数据失败". super.run() has no target runnable
     * here, so it returns at once.
     */
    private class GetTreatmentLogsThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("itemId", itemId);

                String requestUrl = "https://m.doctorapp.example/gateway/getZLItemDetail.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                if (responseStr != null) {
                    Message msg = handler
                            .obtainMessage(6);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Posts fromAccountNo and orderNo; a non-null reply is sent as code 5, and a null reply or an
     * exception as code 3.
     */
    private class GetMedicalServiceOrderDetailThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("orderNo", orderNo);

                String requestUrl = "https://m.doctorapp.example/gateway/getMedicalServiceOrderDetail.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                if (responseStr != null) {
                    Message msg = handler
                            .obtainMessage(5);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * Sends the doctor account type, account and orderNo. The reply is forwarded as code 1 without
     * a null check; an exception is reported as code 3 with a network error message.
     */
    private class acceptMedicalServiceThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("orderNo", orderNo);

                String requestUrl = "https://m.doctorapp.example/gateway/doctorAcceptMedicalService.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                Log.e("请求返回", responseStr);
                Message msg = handler
                        .obtainMessage(1);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Keyed by itemId rather than orderNo; the reply is forwarded as code 7 and an exception
     * becomes code 3.
     */
    private class AddTreatmentThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("itemId", itemId);

                String requestUrl = "https://m.doctorapp.example/gateway/addZLTreatmentTimes.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                Log.e("请求返回", responseStr);
                Message msg = handler
                        .obtainMessage(7);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Serves both the reject and cancel actions; the reply is forwarded as code 1, so
     * afterGetDataSuccess handles it like accept and complete.
     */
    private class rejectMedicalServiceThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("orderNo", orderNo);

                String requestUrl = "https://m.doctorapp.example/gateway/doctorRejectMedicalService.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                Log.e("请求返回", responseStr);
                Message msg = handler
                        .obtainMessage(1);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Posts the completion request for orderNo; the reply is forwarded as code 1 and an exception
     * becomes code 3.
     */
    private class completeMedicalServiceThread extends Thread {
        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("orderNo", orderNo);

                String requestUrl = "https://m.doctorapp.example/gateway/doctorComplteMedicalService.action";
                String responseStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(requestUrl, params);
                Log.e("请求返回", responseStr);
                Message msg = handler
                        .obtainMessage(1);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }
}
