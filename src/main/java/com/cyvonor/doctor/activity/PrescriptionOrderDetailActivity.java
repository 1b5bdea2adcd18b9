/*
 * Shows the payment summary for one prescription order and submits it, either to go on to payment
 * or to send the order to a phone number by SMS. On create it loads the doctor's last used
 * delivery address from SharedPreferences and starts a background thread that fetches prices and
 * processing data. Handler message 1 brings control back to the main thread, which redraws and
 * starts a second thread to quote delivery fees for the current address and processing choice. The
 * address, delivery option and memo screens return through onActivityResult, and an address or
 * processing change triggers a new quote. Worker threads write the shared price fields, but UI
 * updates from network replies happen only through MyHandler, and initProcessingCharges rebuilds
 * the total from those fields.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;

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
 * Keeps every price, address and choice as mutable fields that worker threads write and the main
 * thread reads after a handler message. The invoice wish is stored as the strings "0" and "1", and
 * the chosen submit path is stored in payWay.
 */
public class PrescriptionOrderDetailActivity extends BaseActivity {

    /**
     * Alias of this activity, assigned first in onCreate; the preferences, dialogs and intents
     * below are built from it.
     */
    private Context context;
    @ViewInject(id = R.id.tv_title)
    private TitleTextView pageTitleTV;
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;
    @ViewInject(id = R.id.tv_address_empty)
    private TextView addressEmptyTV;
    @ViewInject(id = R.id.tv_address)
    private TextView addressTV;
    @ViewInject(id = R.id.tv_drug_rice)
    private TextView drugsPriceTV;
    @ViewInject(id = R.id.tv_inquiry_fee)
    private TextView inquiryFeeTV;
    @ViewInject(id = R.id.tv_processing_charges)
    private TextView chargesTV;
    @ViewInject(id = R.id.tv_delivery_fee)
    private TextView deliveryFeeTV;
    @ViewInject(id = R.id.tv_ori_delivery_fee)
    private TextView oriDeliveryFeeTV;
    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.tv_order_status)
    private TextView orderStatusTV;
    @ViewInject(id = R.id.tv_orignal_total_price)
    private TextView oriPriceTV;
    @ViewInject(id = R.id.tv_order_memo)
    private TextView memoTV;
    @ViewInject(id = R.id.tv_processing_lab)
    private TextView processingLabTV;
    @ViewInject(id = R.id.et_invoice_name)
    private EditText invoiceNameET;
    @ViewInject(id = R.id.rl_service_time)
    private RelativeLayout serviceTimeRL;
    @ViewInject(id = R.id.rl_address_info, click = "click")
    private RelativeLayout addressRL;
    @ViewInject(id = R.id.rl_express, click = "click")
    private RelativeLayout expressRL;
    @ViewInject(id = R.id.rl_send_sms, click = "click")
    private RelativeLayout smsRL;
    @ViewInject(id = R.id.rl_inquiry_fee)
    private RelativeLayout inquiryFeeRL;
    @ViewInject(id = R.id.rl_charges)
    private RelativeLayout chargesRL;
    @ViewInject(id = R.id.rl_invoice)
    private RelativeLayout invoiceRL;
    @ViewInject(id = R.id.rl_order_memo)
    private RelativeLayout orderMemoRL;
    @ViewInject(id = R.id.rl_goto_pay, click = "click")
    private RelativeLayout submitRL;
    /**
     * Bound to the same view id as memoTV, so when initView clears memoTV the memo text shown here
     * is emptied as well.
     */
    @ViewInject(id = R.id.tv_order_memo, click = "click")
    private TextView orderMemoTV;
    @ViewInject(id = R.id.rl_invoice_name)
    private RelativeLayout invoiceNameRL;
    @ViewInject(id = R.id.iv_default, click = "click")
    private ImageView defaultIV;
    @ViewInject(id = R.id.tv_reund_tips)
    private TextView refundTipsTV;
    @ViewInject(id = R.id.ll_processing, click = "click")
    private LinearLayout processingLL;
    @ViewInject(id = R.id.iv_processing_1, click = "click")
    private ImageView processingIV1;
    @ViewInject(id = R.id.iv_processing_0, click = "click")
    private ImageView processingIV0;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;
    /**
     * Created in onCreate before any worker thread starts; all three threads post their results
     * through it.
     */
    private MyHandler handler;
    /**
     * The address parts come from preferences or the address picker. needInvoice is "0" or "1",
     * orderMemo comes from EditActivity, and orderNo comes from the launching intent until a
     * successful pay reply replaces it.
     */
    private String prescriptionId, memo, drugType, patientAccountNo, sex, age,
            fullname, mobile, address, province, city, county, addressId,
            needInvoice,
            orderMemo, invoice, usage, diagnosis, memoToClinic, relatedOrderNo,
            takeMedicineTime, dosage, dataJson, doctorAdvice, remark, prescriptionName, doctorAccountNo, orderNo;
    /**
     * Price parts in yuan. drugPrice, inquiryFee, processingCharges and deliveryFee feed
     * initProcessingCharges. totalPrice and needPayPrice are overwritten by the server reply
     * before payment.
     */
    private Double drugPrice, processingCharges, totalPrice, inquiryFee,
            needPayPrice, originalTotalPrice, deliveryFee;
    private SharedPreferences sharedata;
    /**
     * processing is the decoction choice: 1 adds processingCharges to the total and sends jianyao
     * "0"; null or -1 count as not chosen. A processingWay from the server that is not positive
     * makes the choice visible and required for ZY prescriptions. deliveryLevel is the level of
     * the chosen delivery option.
     */
    private Integer qty, deliveryLevel, processing, privateClinic, processingWay;
    private Long provinceId, cityId, countyId;
    private Intent intent;
    /**
     * Delivery options from the last fee quote; the first entry is applied as the default, and all
     * entries are offered in the picker. While this stays null, tapping the delivery row does
     * nothing.
     */
    private JSONArray deliveryOptionsArr = null;
    /**
     * Empty when the caller passed nothing. A non-empty value makes SMS success return RESULT_OK
     * to the caller instead of opening IndexActivity, and it is also passed on to the payment
     * screen.
     */
    private String fromPage = "";
    private Prescription pp;
    /**
     * Set only by the address picker result; when it is non-null, a successful pay submission
     * saves it as this doctor's address for the next order.
     */
    private PatientAddress pa;
    private DialogInput dialogInput;
    /**
     * Seeded from the contact mobile in initView and replaced by the number the user confirms in
     * the SMS dialog.
     */
    private String phoneNum = "";
    private String invoiceTitle;
    /**
     * The last message dialog shown, kept so that its button can dismiss it and onDestroy can
     * close it.
     */
    private DialogMsgOpt forceDialog;
    /**
     * Set by the tap that starts a submission: "sms" to send by SMS, empty to go to payment. Both
     * the request parameters and the handling of the reply branch on it.
     */
    private String payWay = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so that the preferences and dialogs below use this
        // activity as their context.
        this.context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_order_detail);
        this.handler = new PrescriptionOrderDetailActivity.MyHandler(this);

        // The saved address values are keyed by the login name, so each doctor account on the
        // device keeps its own last used address; empty strings mean nothing was saved.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        // Defaults to 0 when the caller passes nothing. The value 2 switches the screen to the
        // purchase layout below and is passed on to the payment screen.
        privateClinic = intent.getIntExtra("privateClinic", 0);
        prescriptionId = intent.getStringExtra("prescriptionId");
        orderNo = intent.getStringExtra("orderNo");
        fromPage = intent.getStringExtra("fromPage");
        if (fromPage == null) {
            fromPage = "";
        }

        // Strikes through the original price, which initView shows only when it is above zero.
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // 初始化地址调用选中的地址
        addressId = sharedata.getString(
                "payByDoctor_addressId_" + doctorAccountNo, "");
        fullname = sharedata.getString(
                "payByDoctor_contactName_" + doctorAccountNo, "");
        mobile = sharedata.getString(
                "payByDoctor_contactMobile_" + doctorAccountNo, "");
        address = sharedata.getString("payByDoctor_address_"
                + doctorAccountNo, "");
        province = sharedata.getString("payByDoctor_province_"
                + doctorAccountNo, "");
        city = sharedata.getString("payByDoctor_city_" + doctorAccountNo, "");
        county = sharedata.getString("payByDoctor_county_" + doctorAccountNo,
                "");
        // These zero defaults let initView compute and show a total before the detail request
        // answers. processing starts unset, so no decoction option is selected.
        drugPrice = 0.0d;
        processingCharges = 0.0d;
        deliveryFee = 0.0d;
        totalPrice = 0.0d;
        processing = null;
        inquiryFee = 0.0d;
        needInvoice = "0";
        //渠道采购，隐藏订单备注
        if (privateClinic == 2) {
            pageTitleTV.setText("采购支付");
            orderMemoRL.setVisibility(View.GONE);
            invoiceRL.setVisibility(View.GONE);
            refundTipsTV.setVisibility(View.GONE);
            serviceTimeRL.setVisibility(View.GONE);
        }
        // The first draw uses only the saved address and zero prices; the detail thread then fills
        // in the prices, and afterLoadDetail redraws.
        initView();
        new GetPrescriptionDetailThread().start();
    }

    /**
     * Toggles the invoice switch: "0" becomes "1" and shows the invoice title row, and any other
     * value becomes "0" and hides it. The title box is emptied in both directions, so switching
     * off and on again discards what was typed.
     */
    private void initDefaultAddressBtn() {
        if (needInvoice.equals("0")) {
            defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_on));
            needInvoice = "1";
            //显示输入发票抬头
            invoiceNameRL.setVisibility(View.VISIBLE);
            invoiceNameET.setText("");
        } else {
            defaultIV.setImageDrawable(getResources().getDrawable(R.drawable.ios7_switch_off));
            needInvoice = "0";
            //不显示输入发票抬头
            invoiceNameRL.setVisibility(View.GONE);
            invoiceNameET.setText("");
        }
    }

    // 初始化界面
    private void initView() {
        if (UtilString.isEmpty(memo)) {
            memo = "无";
        }
        // The comma form is only a first value: it is replaced below when an address exists, and
        // the row is hidden when none does. The mobile also becomes the default number in the SMS
        // dialog.
        String contactInfo = fullname;
        if (!TextUtils.isEmpty(this.mobile)) {
            contactInfo += "," + this.mobile;
            this.phoneNum = this.mobile;
        }
        patientInfoTV.setText(contactInfo);

        addressTV.setText(address);
        drugsPriceTV.setText(drugPrice + "元");
        inquiryFeeTV.setText(inquiryFee + "元");

        // A fee of zero or less hides its row, but the amount is still added to the total.
        if (inquiryFee <= 0.0d) {//问诊费
            inquiryFeeRL.setVisibility(View.GONE);
        } else {
            inquiryFeeRL.setVisibility(View.VISIBLE);
        }

        // Recomputes the total from the current fields so that every redraw shows a total matching
        // the processing choice and fees.
        initProcessingCharges();

        // Because memoTV shares its view with orderMemoTV, each redraw empties the displayed memo,
        // including the redraw after picking an address, while orderMemo keeps its value.
        memoTV.setText("");//订单信息

        //上次地址信息默认存在，相关信息加载出来,addressId回传了说明已经选中地址，展示地址信息
        if (UtilString.isBlank(addressId)) {
            patientInfoTV.setVisibility(View.GONE);
            addressTV.setVisibility(View.GONE);
            addressEmptyTV.setVisibility(View.VISIBLE);
        } else {
            addressEmptyTV.setVisibility(View.GONE);
            patientInfoTV.setVisibility(View.VISIBLE);
            addressTV.setVisibility(View.VISIBLE);
            // With an address present, the contact line uses a space instead of a comma, and the
            // address line joins province, city, county and street with spaces.
            contactInfo = fullname + " " + mobile;
            patientInfoTV.setText(contactInfo);

            String addressInfo = province + " " + city + " " + county + " "
                    + address;
            addressTV.setText(addressInfo);
        }

        //中药处方判断中药加工方式是否存
        boolean showProcessing = false;
        // Example: drugType ZY with processingWay -1, which is also the default when the server
        // omits it, shows the decoction choice. processingWay 1 hides it, and any other drug type
        // hides it regardless.
        if (drugType != null && "ZY".equals(drugType)) {
            if (processingWay != null && processingWay <= 0) {
                showProcessing = true;
                processingLabTV.setText("代煎费");
            }
        }
        //煎药单独存在，展示煎药方式
        if (showProcessing) {
            this.processingLL.setVisibility(View.VISIBLE);
            initProcessingView();
        } else {
            this.processingLL.setVisibility(View.GONE);
        }

        // The processing charge row appears for every ZY prescription, even when the choice itself
        // is hidden; it reads 0.0元 unless processing is 1.
        if (drugType != null && "ZY".equals(drugType)) {
            this.chargesRL.setVisibility(View.VISIBLE);
        } else {
            this.chargesRL.setVisibility(View.GONE);
        }
        // A null or zero original price hides the struck-through label.
        if (this.originalTotalPrice != null && originalTotalPrice > 0) {
            oriPriceTV.setText("原价" + this.originalTotalPrice + "元");
            oriPriceTV.setVisibility(View.VISIBLE);
        } else {
            oriPriceTV.setText("");
            oriPriceTV.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the total from the shared fee fields and shows it. Example: drugPrice 30.0,
     * processingCharges 10.0, deliveryFee 8.0 and inquiryFee 5.0 give 53.0 with processing 1 and
     * 43.0 otherwise. NumberUtils.numberFormat is applied with 2 before display. It is called
     * after every change to processing, the delivery fee or the loaded prices.
     */
    private void initProcessingCharges() {

        // Only processing 1 charges for decoction; 0, -1 or null leave processingCharges out and
        // show zero in its row.
        if (processing != null && processing == 1) {
            totalPrice = drugPrice + processingCharges;
            chargesTV.setText(processingCharges + "元");
        } else {
            totalPrice = drugPrice;
            chargesTV.setText("0.0元");
        }

        // drugPrice, and processingCharges when processing is 1, are unboxed without a null check.
        // onCreate and the detail thread always give both a number.
        if (deliveryFee != null) {
            totalPrice += deliveryFee;
        }
        if (inquiryFee != null) {
            totalPrice += inquiryFee;
        }
        totalPrice = NumberUtils.numberFormat(totalPrice, 2);
        totalPriceTV.setText(totalPrice + "元");
    }

    /**
     * Asks for the phone number that will receive the SMS, prefilled with phoneNum. Cancel only
     * dismisses the dialog. Confirm stores the typed number and runs the same checks and
     * submission as the pay button, with payWay already set to sms by the caller.
     */
    private void showEnterDialog() {
        this.dialogInput = new DialogInput(this.context, "确认手机号", this.phoneNum, null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        dialogInput.dismiss();
                        break;
                    case R.id.rl_confirm:
                        phoneNum = dialogInput.getContent();
                        updatePrescriptionOrder();
                        break;
                }
            }
        });
        this.dialogInput.show();
    }

    /**
     * Runs on the main thread after the detail thread has filled the price fields. It redraws with
     * them, then requests a delivery quote for the loaded prescription and the current address and
     * processing.
     */
    private void afterLoadDetail() {
        initView();
        new calPreDeliveryFeeThread().start();
    }

    /**
     * Applies a delivery quote on the main thread. Empty text or a reply without errorCode is
     * ignored, and a non-ACK reply shows errorMsg. For ACK, originalDeliveryFee, deliveryFee,
     * deliveryTip, deliveryLimit and estimatedServiceTime must all exist; a missing key throws
     * JSONException, which is only logged. In that case the total and service time stay as before,
     * although deliveryFee may already have been replaced.
     */
    private void afterCalDeliveryFee(String resultJson) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }
        try {
            JSONObject resultJsonObject = new JSONObject(resultJson);
            if (!resultJsonObject.has("errorCode")) {
                return;
            }
            String errorCode = resultJsonObject.getString("errorCode");
            if ("ACK".equals(errorCode)) {
                Double originalDeliveryFee = resultJsonObject
                        .getDouble("originalDeliveryFee");
                deliveryFee = resultJsonObject
                        .getDouble("deliveryFee");
                String deliveryTip = resultJsonObject.getString("deliveryTip");
                Double deliveryLimit = resultJsonObject
                        .getDouble("deliveryLimit");
                String estimatedServiceTime = resultJsonObject
                        .getString("estimatedServiceTime");
                //配送费
                if (resultJsonObject.has("deliveryOptions")) {
                    deliveryOptionsArr = resultJsonObject
                            .getJSONArray("deliveryOptions");
                    showDeliverFee();
                } else {
                    deliveryFeeTV.setText(deliveryFee + "元");
                }
                // Purchase mode never shows a service time; otherwise the row appears only when
                // the server sent a non-blank time.
                if (privateClinic != null && privateClinic == 2) {
                    serviceTimeRL.setVisibility(View.GONE);
                } else {
                    if (UtilString.isBlank(estimatedServiceTime)) {
                        serviceTimeRL.setVisibility(View.GONE);
                    } else {
                        orderStatusTV.setText(estimatedServiceTime);
                        serviceTimeRL.setVisibility(View.VISIBLE);
                    }
                }
                // Recomputes the total so that the new delivery fee is included.
                initProcessingCharges();
            } else {// 错误描述
                String errorMsg = resultJsonObject.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the first delivery option as the current choice, setting deliveryFee and
     * deliveryLevel so that a submission made without opening the picker still sends a level. The
     * label shows the fee as a whole number: a fee of 12.5 appends " 12元" because intValue
     * truncates. Exceptions are ignored, so fields assigned before a failing key keep their new
     * values.
     */
    private void showDeliverFee() {

        if (deliveryOptionsArr == null || deliveryOptionsArr.length() == 0) {
            return;
        }
        try {
            JSONObject deliveryObj = deliveryOptionsArr.getJSONObject(0);
            deliveryFee = deliveryObj.getDouble("deliveryFee");
            deliveryLevel = deliveryObj.getInt("deliveryLevel");
            String name = deliveryObj.getString("name");
            if (deliveryFee > 0) {
                name = name + " " + deliveryFee.intValue() + "元";
            }
            deliveryFeeTV.setText(name);

            //处理原价,此处费用为原价,需要划掉
            Double originalDeliveryFee = deliveryObj.getDouble("originalDeliveryFee");
            if (originalDeliveryFee != null && originalDeliveryFee > 0) {
                oriDeliveryFeeTV.setVisibility(View.VISIBLE);
                oriDeliveryFeeTV.setText(originalDeliveryFee + "元");
                //中划线
                oriDeliveryFeeTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                oriDeliveryFeeTV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds one option per delivery entry, carrying the level and fee as strings; entries that
     * fail to parse are logged and left out. The picker opens with request code 18, and
     * onActivityResult reads the label from content, the level from voValue and the fee from
     * displayName. Nothing happens until a quote with options has arrived.
     */
    private void showDeliveryOptionSelect() {
        if (deliveryOptionsArr == null || deliveryOptionsArr.length() <= 0) {
            return;
        }
        List<OptionVO> options = new ArrayList<OptionVO>();
        for (int i = 0; i < deliveryOptionsArr.length(); i++) {
            try {
                JSONObject deliveryObj = deliveryOptionsArr.getJSONObject(i);
                Double price = deliveryObj.getDouble("deliveryFee");
                Integer deliveryLevel = deliveryObj.getInt("deliveryLevel");
                String name = deliveryObj.getString("name");
                if (price > 0) {
                    name += " " + price.intValue() + "元";
                }
                // Example: level 2 and fee 12.5 become the strings "2" and "12.5". The fee string
                // is later parsed with Double.valueOf, so it keeps the decimals that the label
                // drops.
                options.add(new OptionVO(name, null, "" + deliveryLevel, "" + price, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("title", "选择配送方式");
        intent.putExtra("options", (ArrayList<OptionVO>) options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 18);
    }

    /**
     * Handles the submit reply on the main thread. On ACK, the SMS path only shows the success
     * dialog. The pay path takes orderNo, paymentNo, price, name and needPayPrice from the reply,
     * overwriting the locally computed total, and opens payment. A missing key throws
     * JSONException, which is logged, so nothing opens. A non-ACK reply shows errorMsg.
     */
    private void afterUpdatePrescription(String resultJson) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }
        try {
            JSONObject resultJsonObject = new JSONObject(resultJson);
            if (!resultJsonObject.has("errorCode")) {
                return;
            }
            String errorCode = resultJsonObject.getString("errorCode");
            if ("ACK".equals(errorCode)) {
                if (payWay.equals("sms")) {
                    sendSmsSuccess();
                } else {
                    orderNo = resultJsonObject.getString("orderNo");
                    String paymentNo = resultJsonObject.getString("paymentNo");
                    totalPrice = resultJsonObject.getDouble("price");
                    String orderName = resultJsonObject.getString("name");
                    needPayPrice = resultJsonObject.getDouble("needPayPrice");
                    // Only an address picked on this screen is saved, and only on the pay path.
                    // The keys match those read in onCreate, so this doctor's next order starts
                    // with this address.
                    if (pa != null) {
                        SharedPreferences.Editor editor = sharedata.edit();
                        editor.putString(
                                "payByDoctor_addressId_" + doctorAccountNo,
                                "" + pa.getAddressId());
                        editor.putString(
                                "payByDoctor_contactName_" + doctorAccountNo,
                                pa.getContactName());
                        editor.putString(
                                "payByDoctor_contactMobile_" + doctorAccountNo,
                                pa.getContactMobile());
                        editor.putString(
                                "payByDoctor_address_" + doctorAccountNo,
                                pa.getAddress());
                        editor.putString(
                                "payByDoctor_province_" + doctorAccountNo,
                                pa.getProvince());
                        editor.putString("payByDoctor_city_" + doctorAccountNo,
                                pa.getCity());
                        editor.putString(
                                "payByDoctor_county_" + doctorAccountNo,
                                pa.getCounty());
                        // commit writes synchronously before the payment screen opens.
                        editor.commit();
                    }

                    gotoToPay(paymentNo, orderName);
                }

            } else {// 错误描述
                String errorMsg = resultJsonObject
                        .getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful SMS submission, confirms and leaves the screen. With a fromPage, the
     * caller gets RESULT_OK; otherwise IndexActivity is opened. This activity finishes either way.
     */
    private void sendSmsSuccess() {
        this.forceDialog = new DialogMsgOpt(context,
                "发送成功", "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                if (UtilString.isNotBlank(fromPage)) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(context, IndexActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                break;

                            default:
                                break;
                        }

                    }
                });
        this.forceDialog.show();
    }

    /**
     * Opens the payment screen with request code 2, passing the server's order number and amounts.
     * When that screen returns RESULT_OK, onActivityResult finishes this screen with RESULT_OK as
     * well, passing the success up to the caller.
     */
    private void gotoToPay(String paymentNo, String orderName) {

        Intent intent = new Intent(PrescriptionOrderDetailActivity.this,
                PrescriptionOrderPayActivity.class);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("totalPrice", totalPrice);
        intent.putExtra("needPayPrice", needPayPrice);
        intent.putExtra("orderName", orderName);
        intent.putExtra("paymentNo", paymentNo);
        intent.putExtra("privateClinic", privateClinic);
        intent.putExtra("fromPage", fromPage);
        startActivityForResult(intent, 2);
    }

    /**
     * Dispatches results by the request codes used in this class: 1 for the address picker, 2 for
     * payment, 4 for the memo editor and 18 for the delivery option. Results other than RESULT_OK
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        // Copies the address into the fields that initView and the submit request
                        // read. A new address can change the delivery fee, so a new quote is
                        // requested.
                        pa = (PatientAddress) data
                                .getSerializableExtra("patientAddress");
                        if (pa != null) {
                            fullname = pa.getContactName();
                            mobile = pa.getContactMobile();
                            address = pa.getAddress();
                            province = pa.getProvince();
                            city = pa.getCity();
                            county = pa.getCounty();
                            provinceId = pa.getProvinceId();
                            cityId = pa.getCityId();
                            countyId = pa.getCountyId();
                            // Concatenation turns the id into text, the same form as the value
                            // read from preferences.
                            addressId = pa.getAddressId() + "";
                            initView();
                            new calPreDeliveryFeeThread().start();
                        }
                    }
                    break;
                case 2:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 4:
                    if (data != null) {
                        // A null content becomes empty, so an edited memo is sent as text rather
                        // than null.
                        orderMemo = data.getStringExtra("content");
                        if (orderMemo == null) {
                            orderMemo = "";
                        }
                        orderMemoTV.setText(orderMemo);
                    }
                    break;
                case 18:
                    if (data != null) {
                        try {
                            // A blank label keeps the previous option, but the total is still
                            // recomputed. The level and fee are parsed from strings, and a parse
                            // failure is ignored. In that case the label may already show the new
                            // option while the level or fee stays old, and the total is not
                            // recomputed.
                            String content = data.getStringExtra("content");
                            if (!UtilString.isBlank(content)) {
                                deliveryFeeTV.setText(content);
                                String deliveryLevelStr = data.getStringExtra("voValue");
                                deliveryLevel = Integer.valueOf(deliveryLevelStr);
                                String oriMoney = data.getStringExtra("displayName");
                                deliveryFee = Double.valueOf(oriMoney);
                            }
                            initProcessingCharges();
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks, in order, that an address is chosen, that an invoice title exists when an invoice is
     * wanted, and that a decoction choice exists when one is required. The first failed check
     * shows a single-button message and stops. Only when all checks pass do the loading dialog and
     * the submit thread start, so payWay and phoneNum must already be set.
     */
    private void updatePrescriptionOrder() {
        if (UtilString.isBlank(this.addressId)) {
            this.forceDialog = new DialogMsgOpt(context,
                    "请选择邮寄地址", "确定",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    break;

                                default:
                                    break;
                            }

                        }
                    });
            this.forceDialog.show();
            return;
        }

        // The title is read at submit time, so the text typed after toggling the switch is what
        // gets sent.
        this.invoiceTitle = this.invoiceNameET.getText().toString();
        if (this.needInvoice != null && this.needInvoice.equals("1")) {
            if (UtilString.isBlank(this.invoiceTitle)) {
                this.forceDialog = new DialogMsgOpt(context,
                        "请填写发票抬头（就诊人姓名）", "确定",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_confirm_btn:
                                        forceDialog.dismiss();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                this.forceDialog.show();
                return;
            }
        }

        //中药加工方式非空且不存在选择代煎
        if (this.drugType != null && "ZY".equals(this.drugType)) {
            if (this.processingWay != null && processingWay <= 0) {
                // Mirrors the visibility rule in initView: the choice is required exactly when it
                // is shown, and null or -1 count as unchosen.
                if (this.processing == null || this.processing == -1) {
                    this.forceDialog = new DialogMsgOpt(this.context,
                            "请选择中药加工方式", "确定",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.rl_confirm_btn:
                                            forceDialog.dismiss();
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            });
                    this.forceDialog.show();
                    return;
                }
            }
        }


        // MyHandler hides this dialog when message 3 or 4 arrives.
        showLoadingDialog();
        new UpdatePrescriptionOrderThread().start();
    }

    /**
     * Handles every view wired with click = "click"; ids without a case, such as the processing
     * row itself, do nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.iv_processing_0:
                // Selecting a processing option redraws the icons and recomputes the total right
                // away from the local charges. It then asks for a new quote, because the server's
                // fee depends on processing; tapping the already selected option repeats the same
                // steps.
                this.processing = 0;
                initProcessingView();
                initProcessingCharges();
                new calPreDeliveryFeeThread().start();
                break;
            case R.id.iv_processing_1:
                this.processing = 1;
                initProcessingView();
                initProcessingCharges();
                new calPreDeliveryFeeThread().start();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.rl_express:
                showDeliveryOptionSelect();
                break;
            case R.id.rl_address_info: {// 切换地址
                // Passes the current addressId so the picker knows the current choice; the result
                // comes back with request code 1.
                Intent intent = new Intent(context, AddressListActivity.class);
                intent.putExtra("addressId", addressId);
                intent.putExtra("prescriptionId", prescriptionId);
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.rl_goto_pay:// 进入支付
                // Clearing payWay makes the submission go to payment and leaves smsPhoneNum out of
                // the request.
                this.payWay = "";
                updatePrescriptionOrder();
                break;
            case R.id.rl_send_sms:
                // payWay is set before the phone dialog opens, so confirming in the dialog submits
                // as SMS.
                this.payWay = "sms";
                showEnterDialog();
                break;
            case R.id.iv_default:
                initDefaultAddressBtn();
                break;
            case R.id.tv_order_memo:
                // Reuses the activity's launch intent, so its extras, such as prescriptionId and
                // orderNo, travel to EditActivity alongside these settings. The editor is
                // prefilled from remark, and its result returns with request code 4.
                intent.putExtra("number", false);
                intent.putExtra("title", "订单备注");
                intent.putExtra("isWide", true);
                intent.putExtra("content", this.remark);
                intent.setClass(this, EditActivity.class);
                startActivityForResult(intent, 4);
                break;
        }
    }

    /**
     * Marks the selected processing icon: null or -1 leaves both unchecked, 0 checks the first
     * icon, and any other value checks the second.
     */
    private void initProcessingView() {
        if (this.processing == null || this.processing == -1) {
            this.processingIV0.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check));
            this.processingIV1.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check));
        } else {
            if (this.processing == 0) {
                this.processingIV0.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check_selected));
                this.processingIV1.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check));
            } else {
                this.processingIV1.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check_selected));
                this.processingIV0.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_check));
            }
        }
    }

    /**
     * Runs on the main thread where it was created and holds the activity weakly, so a reply
     * arriving after the activity is gone is dropped. Each message first hides the loading dialog.
     * Then 1 redraws after loading, 3 shows an error text, 4 handles the submit reply and 5 the
     * delivery quote; other codes, such as 8, only hide the dialog.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionOrderDetailActivity> mActivity;

        MyHandler(PrescriptionOrderDetailActivity activity) {
            mActivity = new WeakReference<PrescriptionOrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionOrderDetailActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            if (theActivity != null)
                theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.afterLoadDetail();
                    break;
                case 3:
                    theActivity.hideLoadingDialog();
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theActivity.afterUpdatePrescription(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:
                    theActivity.afterCalDeliveryFee(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (this.forceDialog != null) {
            this.forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fetches the prescription's prices and processing data off the main thread after setting a
     * timeout of 15000 on WebRequestUtils. Fields are written here on the worker thread and read
     * on the main thread only after message 1. Missing keys get defaults: prices 0.0, processing
     * null, drugType empty, processingWay -1. A non-ACK or empty reply sends nothing further, so
     * the screen keeps the zero prices from onCreate.
     */
    private class GetPrescriptionDetailThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId", PrescriptionOrderDetailActivity.this.prescriptionId + "");
                WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).setTimeout(15000);
                String resultJson = WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).synPost(
                        "https://m.rxorder.example/gateway/getPatientPrescriptionDetail.action", params);

                // Message 8 has no case in MyHandler, so it only hides the loading dialog. It is
                // sent as soon as the request returns, before the reply is parsed.
                handler.sendEmptyMessage(8);

                if ((resultJson != null) && (resultJson.length() > 0)) {
                    Log.e("获取处方价格返回值", resultJson);
                    JSONObject resultJsonObject = new JSONObject(resultJson);
                    String errorCode = resultJsonObject.getString("errorCode");
                    if ((errorCode != null) && (errorCode.equals("ACK"))) {
                        JSONObject prescriptionOrder = resultJsonObject
                                .getJSONObject("prescriptionOrder");
                        JSONObject prescription = prescriptionOrder
                                .getJSONObject("prescription");
                        if (prescription.has("totalPrice")) {
                            PrescriptionOrderDetailActivity.this.drugPrice = prescription.getDouble("totalPrice");
                        } else {
                            PrescriptionOrderDetailActivity.this.drugPrice = 0.0;
                        }
                        if (prescription.has("inquiryFee")) {
                            PrescriptionOrderDetailActivity.this.inquiryFee = prescription.getDouble("inquiryFee");
                        } else {
                            PrescriptionOrderDetailActivity.this.inquiryFee = 0.0;
                        }

                        if (prescription.has("originalTotalPrice")) {
                            PrescriptionOrderDetailActivity.this.originalTotalPrice = prescription.getDouble("originalTotalPrice");
                        } else {
                            PrescriptionOrderDetailActivity.this.originalTotalPrice = 0.0;
                        }
                        // processing and the two order fees come from prescriptionOrder, while the
                        // prices and drug data come from the nested prescription object.
                        if (prescriptionOrder.has("processing")) {
                            PrescriptionOrderDetailActivity.this.processing = prescriptionOrder.getInt("processing");
                        } else {
                            PrescriptionOrderDetailActivity.this.processing = null;
                        }
                        if (prescription.has("drugType")) {
                            PrescriptionOrderDetailActivity.this.drugType = prescription.getString("drugType");
                        } else {
                            PrescriptionOrderDetailActivity.this.drugType = "";
                        }

                        if (prescription.has("processingWay")) {
                            PrescriptionOrderDetailActivity.this.processingWay = prescription.getInt("processingWay");
                        } else {
                            // -1 is not positive, so a missing processingWay makes a ZY
                            // prescription show and require the decoction choice.
                            PrescriptionOrderDetailActivity.this.processingWay = -1;
                        }

                        if (prescriptionOrder.has("processingCharges")) {
                            PrescriptionOrderDetailActivity.this.processingCharges = prescriptionOrder.getDouble("processingCharges");
                        } else {
                            PrescriptionOrderDetailActivity.this.processingCharges = 0.0;
                        }
                        if (prescriptionOrder.has("deliveryFee")) {
                            PrescriptionOrderDetailActivity.this.deliveryFee = prescriptionOrder.getDouble("deliveryFee");
                        } else {
                            PrescriptionOrderDetailActivity.this.deliveryFee = 0.0;
                        }

                        // Sent only after every field is set, so afterLoadDetail sees a complete
                        // set of values.
                        handler.sendEmptyMessage(1);

                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(8);
                e.printStackTrace();
            }
            // Thread.run without a Runnable does nothing, so this call has no effect.
            super.run();
        }
    }

    /**
     * Submits the chosen address, invoice, memo, decoction and delivery choices for orderNo. Any
     * reply text goes to the handler as message 4, even an error reply. An exception instead posts
     * message 3 with a network error text for a toast.
     */
    private class UpdatePrescriptionOrderThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();

                params.put("orderNo", PrescriptionOrderDetailActivity.this.orderNo);
                params.put("addressId", PrescriptionOrderDetailActivity.this.addressId + "");
                params.put("needInvoice", PrescriptionOrderDetailActivity.this.needInvoice + "");
                String invoiceTitle = PrescriptionOrderDetailActivity.this.invoiceTitle != null ? PrescriptionOrderDetailActivity.this.invoiceTitle : "";
                params.put("invoiceTitle", invoiceTitle);
                if (PrescriptionOrderDetailActivity.this.payWay.equals("sms")) {
                    params.put("smsPhoneNum", PrescriptionOrderDetailActivity.this.phoneNum != null ? PrescriptionOrderDetailActivity.this.phoneNum : "");
                }
                params.put("orderMemo", PrescriptionOrderDetailActivity.this.orderMemo);
                //配送方式
                if (PrescriptionOrderDetailActivity.this.processing != null && PrescriptionOrderDetailActivity.this.processing == 1) {//煎药
                    params.put("jianyao", "0");
                } else {
                    params.put("jianyao", "1");
                }
                // The parameter is omitted while deliveryLevel is null, which lasts until a quote
                // with options or the picker sets it.
                if (PrescriptionOrderDetailActivity.this.deliveryLevel != null) {
                    params.put("deliveryLevel", PrescriptionOrderDetailActivity.this.deliveryLevel + "");
                }

                String resultJson = WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).synPost(
                        "https://m.rxorder.example/gateway/updatePrescriptionOrder.action", params);

                Log.e("请求返回", resultJson);

                Message message = PrescriptionOrderDetailActivity.this.handler.obtainMessage(4);
                Bundle data = message.getData();
                data.putString("resultJsonStr", resultJson);
                PrescriptionOrderDetailActivity.this.handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = PrescriptionOrderDetailActivity.this.handler.obtainMessage(3);
                Bundle data = message.getData();
                data.putString("errorMsg", "网络异常,请稍后再试");
                PrescriptionOrderDetailActivity.this.handler.sendMessage(message);
            }
            // Thread.run without a Runnable does nothing, so this call has no effect.
            super.run();
        }
    }

    /**
     * Asks the server for the delivery fee, options and service time of the prescription.
     * addressId and processing are sent only when non-null, so an empty saved addressId is still
     * sent. An empty reply or an exception posts nothing. Each address or processing change starts
     * a new thread, and whichever reply the handler receives last sets the shown fee.
     */
    private class calPreDeliveryFeeThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();

                params.put("prescriptionId", PrescriptionOrderDetailActivity.this.prescriptionId + "");
                if (PrescriptionOrderDetailActivity.this.addressId != null) {
                    params.put("addressId", PrescriptionOrderDetailActivity.this.addressId + "");
                }
                if (PrescriptionOrderDetailActivity.this.processing != null) {
                    params.put("processing", PrescriptionOrderDetailActivity.this.processing + "");
                }
                WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).setTimeout(15000);

                String resultJson = WebRequestUtils.getInstance(PrescriptionOrderDetailActivity.this.getApplicationContext()).synPost(
                        "https://m.rxorder.example/gateway/calPreDeliveryFee.action", params);

                // Only non-empty replies are posted as message 5, so an empty reply leaves the
                // loading dialog and fees unchanged.
                if ((resultJson != null) && (resultJson.length() > 0)) {
                    Message message = PrescriptionOrderDetailActivity.this.handler.obtainMessage(5);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", resultJson);
                    PrescriptionOrderDetailActivity.this.handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
