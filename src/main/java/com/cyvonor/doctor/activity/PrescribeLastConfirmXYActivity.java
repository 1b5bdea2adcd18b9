/*
 * Shows the final confirmation screen for a prescription built on earlier screens, then sends it
 * to the gateway in two server steps. Launch extras fill the fields in onCreate, a background
 * price request fills totalPrice, and the fee field plus that price give the displayed total.
 * Confirming the dialog starts the add request, and its handler message chains into the confirm
 * request. Success then opens PrescriptionFinishedActivity with the launch Intent, and that
 * screen's OK result is handed back to this screen's caller. Worker threads write shared fields
 * before posting a message, so the main-thread handler reads values that are already set.
 */
package com.cyvonor.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.WebRequestUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * Views are bound by the ViewInject annotations, and click = "click" routes taps on the memo row,
 * send button and back arrow to the click method.
 */
public class PrescribeLastConfirmXYActivity extends BaseActivity {

    @ViewInject(id = R.id.listview)
    private ListView mListViewPrescribe;

    @ViewInject(id = R.id.diagnosis_tv)
    private TextView mDiagnosisTV;

    @ViewInject(id = R.id.inquiry_fee_tv)
    private TextView mInquiryFeeTV;

    @ViewInject(id = R.id.total_fee_tv)
    private TextView mTotalFeeTV;

    @ViewInject(id = R.id.remarks_tv)
    private TextView mRemarksTV;

    @ViewInject(id = R.id.textView8_2)
    private EditText etInquiryFee;

    @ViewInject(id = R.id.rl_memo, click = "click")
    private RelativeLayout rlMemo;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(click = "click", id = R.id.buy_btn)
    private Button saveBtn;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    /**
     * Falls back to the stored "loginname" preference when the launch Intent carries none or an
     * empty value, and becomes "" if that preference is also missing.
     */
    private String doctorAccountNo;
    private String diagnosis;
    private String recordContent;
    private String patientAccountNo;
    private String remark;
    /**
     * Stays null until message 2 reads the "guest" extra; the confirm thread treats null as
     * failure and "0" as the case that takes a new id and order number from the response.
     */
    private String guest;
    private List<Medicine> mPrescribeList;
    private PrescribeDoneMedicineAdapter mDrugAdapter;
    /**
     * Fee in whole units, 0 when the extra is absent; afterTextChanged and the send button
     * overwrite it from the fee field, and the add request sends it.
     */
    private int inquiryFee;
    /**
     * Null until the price thread gets an ACK; while it is empty the fee watcher cannot show a
     * total and resets inquiryFee to 0.
     */
    private String totalPrice;
    /**
     * Set from the add response's "result", then, for guest "0", replaced by the confirm
     * response's "result"; message 2 stops with a toast if it is null or empty.
     */
    private String patientPrescriptionId;
    private String drugType;
    private int qty;
    private String orderNo;
    /**
     * Starts true but onCreate always replaces it with the "common" extra, defaulting to false; it
     * is sent as the "common" parameter of both the price and add requests.
     */
    private boolean addToCommon = true;
    private SharedPreferences sharedata;
    /**
     * Read from the add response; together with guest "0" it decides whether message 4 puts the
     * prescription id, order number and chat flags on the Intent.
     */
    private boolean notifyByApp = true;
    private String dataJson;
    private Context context;
    private String usage;
    private String dosage;
    /**
     * The launch Intent is kept and reused: message 3 retargets it to
     * PrescriptionFinishedActivity, so every original extra plus those added in message 4 is
     * forwarded.
     */
    private Intent intent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_medicine_last_confirm);
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        context = this;
        intent = getIntent();
        dataJson = intent.getStringExtra("dataJson");
        usage = intent.getStringExtra("usage");
        dosage = intent.getStringExtra("dosage");
        dosage="dosage";
        diagnosis = intent.getStringExtra("diagnosis");
        recordContent = intent.getStringExtra("recordContent");
        inquiryFee = intent.getIntExtra("inquiryFee", 0);
        remark = intent.getStringExtra("remark");
        drugType = intent.getStringExtra("drugType");
        qty = intent.getIntExtra("qty", 0);
        addToCommon = intent.getBooleanExtra("common", false);
        doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        if (TextUtils.isEmpty(doctorAccountNo)) {
            doctorAccountNo = sharedata.getString("loginname", "");
        }
        patientAccountNo = intent.getStringExtra("patientAccountNo");

        // A missing "list" extra leaves this null, and initView then sets no adapter.
        mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
        // Started before initView, but its result reaches the views only through the handler, so
        // the fee watcher is already registered when the total is first drawn.
        new GetPrescriptionPriceThread().start();
        initView();
    }

    private void initView() {
        if (mPrescribeList != null) {
            mDrugAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList, false);
            mListViewPrescribe.setAdapter(mDrugAdapter);
        }
        mDiagnosisTV.setText(diagnosis);
        // An empty fee field stands for zero, so a zero fee is not written out as "0".
        if(inquiryFee!=0)
        etInquiryFee.setText(""+inquiryFee);
        mRemarksTV.setText(remark);
        etInquiryFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text is only parsed once a price exists; before that, or when the field is
                // cleared, the fee is set to 0. For example, totalPrice "12.50" and a typed "20"
                // give inquiryFee 20 and the label 合计: 32.50元.
                if (!TextUtils.isEmpty(totalPrice) && !TextUtils.isEmpty(editable.toString()))
                    inquiryFee = Integer.valueOf(editable.toString());
                else
                    inquiryFee = 0;
                // the total can only be shown once the price has been loaded
                if (!TextUtils.isEmpty(totalPrice))
                    mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee + "")).toPlainString() + "元");
            }
        });
    }

    /**
     * Dispatcher for the views bound with click = "click"; any other id falls through the switch
     * with no effect.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_memo:
                Intent intent = new Intent();
                intent.putExtra("number", false);
                intent.putExtra("title", "请输入备注内容");
                intent.putExtra("isWide", true);
                intent.putExtra("content", remark);
                intent.setClass(PrescribeLastConfirmXYActivity.this, EditActivity.class);
                // Request code 3 is matched in onActivityResult, where an OK result's edited text
                // replaces remark.
                startActivityForResult(intent, 3);
                break;
            case R.id.buy_btn:
                // The field is read again here because the watcher sets inquiryFee to 0 while the
                // price is still loading; an empty field keeps the earlier value.
                String inquiryFeeStr = etInquiryFee.getText().toString();
                if(!TextUtils.isEmpty(inquiryFeeStr))
                inquiryFee = Integer.valueOf(inquiryFeeStr);
                AlertDialog.Builder builder = new AlertDialog.Builder(PrescribeLastConfirmXYActivity.this);
                builder.setTitle("提示");
                builder.setMessage("确认发送处方吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the idle state: loading overlay hidden and send button usable.
                        rlLoading.setVisibility(View.GONE);
                        saveBtn.setEnabled(true);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rlLoading.setVisibility(View.VISIBLE);
                        // Disabling the button keeps a second tap from starting another add
                        // request while this one runs; messages 4, 5 and 7 enable it again.
                        saveBtn.setEnabled(false);
                        new AddPrescriptionThread().start();
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 3:
                    // A null result is normalised to "", so the memo shown and later sent is an
                    // empty string rather than null.
                    remark = data.getStringExtra("content");
                    if (remark == null) {
                        remark = "";
                    }
                    mRemarksTV.setText(remark);
                    break;
                case 27:
                    // Request 27 is the finished screen started by message 3; its OK result and
                    // data are passed to this screen's caller before closing.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Asks the gateway to price the prescription; the request always uses qty 1 and inquiryFee 0,
     * so the fee is added locally when the total is drawn.
     */
    private class GetPrescriptionPriceThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("doctorPrescriptionId", "");
                map.put("hospitalId", "");
                map.put("qty", 1 + "");
                map.put("usage", usage);
                map.put("dosage", dosage);
                map.put("diagnosis", diagnosis);
                map.put("recordContent", recordContent);
                map.put("inquiryFee", 0 + "");
                map.put("memo", remark);
                map.put("drugType", drugType);
                map.put("common", addToCommon + "");
                map.put("dataJson", dataJson);
                map.put("serviceFeeOpt", "v2");
                String response = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-gateway.example/gateway/calPrescription.action", map);
                if (response != null && response.length() > 0) {
                    Log.e("提交处方返回值", response);
                    JSONObject json = new JSONObject(response);
                    String errorCode = json.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        // Written before the message is posted, so message 1 sees the value;
                        // non-ACK replies, empty replies and exceptions leave totalPrice unset and
                        // post nothing.
                        totalPrice = json.getString("totalPrice");
                        handler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }

    //确认处方
    private class ConfirmPrescriptionThread extends Thread {
        private String sendWay = "";

        ConfirmPrescriptionThread(String way) {
            sendWay = way;
        }

        @Override
        public void run() {
            // Tracks whether a success message was posted; if none was, message 5 reports failure
            // once.
            boolean b = false;
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("patientPrescriptionId", patientPrescriptionId);
                Log.e("patientPrescriptionId", patientPrescriptionId);
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/confirmPrescription.action",
                        map);
                if (response != null && response.length() > 0) {
                    Log.e("确认处方返回值", response);
                    JSONObject json = new JSONObject(response);
                    String errorCode = json.getString("errorCode");
                    // Success needs both an ACK and a non-null guest, so a missing "guest" extra
                    // ends in message 5.
                    if (errorCode != null && errorCode.equals("ACK") && guest != null) {
                        if (guest.equals("0")) {
                            patientPrescriptionId = json.getString("result");
                            orderNo = json.getString("orderNo");
                            if (patientPrescriptionId != null) {
                                // The obj text is shown as a toast by message 4; the branch for
                                // other guest values posts no text, so no toast appears there.
                                Message message = handler.obtainMessage(4);
                                message.obj = "处方已发送";
                                message.sendToTarget();
                                b = true;
                            }
                        } else {
                            handler.sendEmptyMessage(4);
                            b = true;
                        }
                    }
                }
                if (!b) {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }

    }

    //发送处方信息
    private class AddPrescriptionThread extends Thread {

        /**
         * Sends the prescription with fixed usage and dosage text, qty 1, zwType "0" and the
         * current inquiryFee. An ACK posts message 2, a non-ACK reply posts message 7 with the
         * server's "message", and an empty reply or any exception posts message 5.
         */
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                Log.e("doctorAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("doctorPrescriptionId", "");
                Log.e("doctorPrescriptionId", "");
                map.put("hospitalId", "");
                Log.e("hospitalId", "");
                map.put("qty", 1 + "");
                Log.e("qty", 1 + "");
                map.put("usage", "详见说明书");
                map.put("dosage", "详见说明书");
                map.put("diagnosis", diagnosis);
                map.put("recordContent", recordContent);
                map.put("inquiryFee", "" + inquiryFee);
                Log.e("inquiryFee", "" + inquiryFee);
                map.put("memo", remark);
                map.put("drugType", drugType);
                Log.e("drugType", drugType);
                map.put("common", addToCommon + "");
                Log.e("common", addToCommon + "");
                map.put("dataJson", dataJson);
                map.put("zwType", "0");
                String response = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-gateway.example/gateway/addPrescriptionV2.action", map);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    String errorCode = json.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        // Both fields are set before message 2 is posted, so the handler reads the
                        // new id and flag.
                        patientPrescriptionId = json.getString("result");
                        notifyByApp = json.getBoolean("notifyByApp");
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.obtainMessage(7, json.getString("message")).sendToTarget();
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(5);
                e.printStackTrace();
            }
            super.run();
        }

    }

    private void sendNotifyToAppUser(String drugType, String patientPrescriptionId, String orderNo, String patientAccountNo) {
    }

    /**
     * Created on the main thread, so it handles messages there: 1 draws the total, 2 starts
     * confirmation, 4 and 3 finish the flow, and 5 and 7 report failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // With the default fee of 0 this first branch runs; for example, totalPrice
                    // "8" and fee 15 give 合计: 23元.
                    if (inquiryFee != -1) {
                        mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee + "")).toPlainString() + "元");
                    } else {
                        mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice).toPlainString() + "元");
                    }
                    break;
                case 2:
                    if (patientPrescriptionId == null || patientPrescriptionId.equals("")) {
                        Toast.makeText(PrescribeLastConfirmXYActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // guest is read here, just before the confirm thread that reads it is started.
                    guest = intent.getStringExtra("guest");
                    new ConfirmPrescriptionThread("").start();
                    break;
                case 3:
                    // Retargets the kept launch Intent, so PrescriptionFinishedActivity receives
                    // all its extras; the result comes back as request 27.
                    intent.setClass(PrescribeLastConfirmXYActivity.this, PrescriptionFinishedActivity.class);
                    startActivityForResult(intent, 27);
                    break;
                case 4:
                    // Only a guest "0" confirmation with notifyByApp true adds the id, order
                    // number and send and chat flags to the Intent that message 3 passes on.
                    if (TextUtils.equals(guest, "0") && notifyByApp) {
                        sendNotifyToAppUser(drugType, patientPrescriptionId, orderNo, patientAccountNo);
                    intent.putExtra("patientPrescriptionId", patientPrescriptionId);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("sendPrescription", true);
                    intent.putExtra("chat", true);
                    }
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    String bond = (String) msg.obj;
                    if (!TextUtils.isEmpty(bond))
                        Toast.makeText(PrescribeLastConfirmXYActivity.this, bond, Toast.LENGTH_SHORT).show();
                    // Queued rather than run directly, so the finished screen opens after this
                    // message has been handled.
                    sendEmptyMessage(3);
                    break;
                case 5:
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    // Generic failure for empty replies, exceptions and an unconfirmed
                    // prescription.
                    Toast.makeText(PrescribeLastConfirmXYActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    rlLoading.setVisibility(View.GONE);
                    saveBtn.setEnabled(true);
                    // Shows the server's own message from a non-ACK add reply.
                    Toast.makeText(PrescribeLastConfirmXYActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        ;
    };
}
