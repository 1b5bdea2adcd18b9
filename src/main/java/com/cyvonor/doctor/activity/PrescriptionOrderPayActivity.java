/*
 * Runs the payment step for an order: it shows the total, the account balance used and the amount
 * still due, lets the user pick WeChat or Alipay, and pays through a server gateway and the chosen
 * payment SDK. Network calls run on worker threads (GetPaymentDetailThread, OrderPayThread, and
 * the Alipay thread in gotoAlipayPay). All UI work comes back to the main thread through MyHandler
 * as numbered messages: 1 success, 10 failure, 2 and 3 launch WeChat or Alipay, 4 toasts an error,
 * 5 redraws the amounts, and SDK_PAY_FLAG carries the Alipay result. The WeChat outcome arrives
 * later as a broadcast with action prescription_wx_pay_success, which
 * PrescriptionPayByWXSuccessReceiver turns into message 1 or 10.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cyvonor.util.PayResult;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 处方支付
 */
public class PrescriptionOrderPayActivity extends BaseActivity {

    @ViewInject(id = R.id.rl_balance)
    private RelativeLayout balanceRL;

    @ViewInject(id = R.id.tv_balance)
    private TextView balanceTV;

    @ViewInject(id = R.id.rl_total_price)
    private RelativeLayout totalPriceRL;

    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;

    @ViewInject(id = R.id.tv_need_pay_price)
    private TextView needPayTV;

    @ViewInject(id = R.id.tv_order_name)
    private TextView orderNameTV;

    @ViewInject(id = R.id.ll_payway)
    private LinearLayout payWayLL;

    @ViewInject(id = R.id.tv_need_pay_title)
    private TextView needPayTitleTV;

    @ViewInject(click = "click", id = R.id.iv_weixin_select)
    private ImageView weixinIV;

    @ViewInject(click = "click", id = R.id.iv_alipay_select)
    private ImageView alipayIV;

    @ViewInject(click = "click", id = R.id.rl_bottom_menu)
    private RelativeLayout payRL;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(id = R.id.tv_title)
    private TitleTextView pagetitleTV;

    /**
     * Amounts start from the launching intent. For ordinary orders GetPaymentDetailThread replaces
     * them with server values, and initView reads them again only after message 5 arrives.
     */
    private Double totalPrice;
    private Double needPayPrice;
    private Double usedAccountBalance;
    private String orderName;
    private String paymentNo;
    private String orderNo;
    private String orderType;
    private String doctorAccountNo;
    private String fromPage;
    /**
     * The value 2 only changes the page title to the purchase wording; payment itself does not
     * depend on it.
     */
    private Integer privateClinic;

    //默认使用微信支付
    private String payWay = "weixin";
    private Intent intent;
    private Context context;
    /**
     * Created in onCreate before the receiver and any worker thread exist, so every message they
     * send has a target.
     */
    private PrescriptionOrderPayActivity.MyHandler handler;
    /**
     * Holds whichever result dialog was shown last, so onDestroy can dismiss it. Each call to
     * paySuccess or payFailure replaces it.
     */
    private DialogMsgOpt forceDialog;
    private SharedPreferences sharedata;
    private PrescriptionPayByWXSuccessReceiver wxReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_order_pay);
        // Holds the activity only weakly, so queued messages do not keep a finished activity
        // alive.
        handler = new PrescriptionOrderPayActivity.MyHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("prescription_wx_pay_success");
        wxReceiver = new PrescriptionPayByWXSuccessReceiver();
        // From API 33 on, a runtime receiver must declare whether it is exported. NOT_EXPORTED
        // limits it to broadcasts sent from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxReceiver, intentFilter);
        }

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        // Missing extras default to 0. The amounts are therefore never null in initView, and a
        // zero amount due hides the pay-way list.
        totalPrice = intent.getDoubleExtra("totalPrice", 0);
        needPayPrice = intent.getDoubleExtra("needPayPrice", 0);
        usedAccountBalance = intent.getDoubleExtra("usedAccountBalance", 0);
        orderName = intent.getStringExtra("orderName");
        paymentNo = intent.getStringExtra("paymentNo");
        orderNo = intent.getStringExtra("orderNo");
        orderType = intent.getStringExtra("orderType");
        privateClinic = intent.getIntExtra("privateClinic", 0);

        //页面来源
        fromPage = intent.getStringExtra("fromPage");
        // Normalised so that paySuccess can use a blank check to choose between returning a result
        // to the caller and opening IndexActivity.
        if (fromPage == null) {
            fromPage = "";
        }
        // First render uses the intent amounts. For ordinary orders it runs again after the server
        // amounts arrive.
        initView();

        //充值
        if (orderType != null && orderType.equals("recharge")) {
            // Recharge and points-exchange orders keep the intent amounts and skip the server
            // detail request.
            totalPriceRL.setVisibility(View.GONE);
            needPayTitleTV.setText("充值金额");
            pagetitleTV.setText("充值");
        } else if (orderType != null && orderType.equals("exchangePoints")) {
            pagetitleTV.setText("充值支付");
        } else {
            if (privateClinic != null && privateClinic == 2) {
                pagetitleTV.setText("采购支付");
            }
            // The loading dialog is closed by whichever message the detail thread sends next: 5 on
            // success or 4 on failure.
            showLoadingDialog();
            new GetPaymentDetailThread().start();
        }
    }

    private void initView() {
        // The balance row appears only for a positive value; for example 12.5 shows "12.5元". A
        // value of 0 hides the row.
        if (usedAccountBalance != null && usedAccountBalance > 0) {
            balanceTV.setText(usedAccountBalance + "元");
            balanceRL.setVisibility(View.VISIBLE);
        } else {
            balanceTV.setText("");
            balanceRL.setVisibility(View.GONE);
        }
        // Double concatenation prints the default form, so 30 shows as "30.0元".
        totalPriceTV.setText(totalPrice + "元");
        needPayTV.setText(needPayPrice + "元");

        // When nothing is due there is nothing for an SDK to collect. payWay becomes "", and
        // OrderPayThread then succeeds only if the server answers payStatus "paid"; otherwise it
        // ends in the error toast.
        if (needPayPrice > 0) {
            // Restores the WeChat default if an earlier zero-due pass cleared payWay.
            if (UtilString.isBlank(payWay)) {
                payWay = "weixin";
            }

            payWayLL.setVisibility(View.VISIBLE);

            initPayWay(payWay);
        } else {
            payWay = "";
            payWayLL.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the chosen code and swaps the check icons. A code other than "weixin" or "alipay"
     * still updates payWay but leaves the icons unchanged.
     */
    private void initPayWay(String code) {
        payWay = code;
        if (payWay.equals("weixin")) {
            weixinIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
            alipayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
        } else if (payWay.equals("alipay")) {
            weixinIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
            alipayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
        }
    }

    /**
     * On confirm, returns RESULT_OK to the caller when fromPage was given, otherwise opens
     * IndexActivity. The activity finishes in both cases.
     */
    private void paySuccess() {
        forceDialog = new DialogMsgOpt(context, "支付成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();

                    if (UtilString.isNotBlank(fromPage)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Intent i = new Intent();
                        i.setClass(context, IndexActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });
        forceDialog.show();
    }

    private void payFailure() {
        // Confirm only closes the dialog, so the user stays on this page and can tap pay again.
        forceDialog = new DialogMsgOpt(context, "支付失败", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Builds the PayReq from the fields the server signed and hands it to WeChat. There is no
     * return value; the outcome comes back through the broadcast receiver.
     */
    private void gotoWeixinPay(String prepayId, String appId, String partnerId, String nonceStr, String timeStamp, String packageValue, String sign, String extData) {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        msgApi.registerApp("YOUR_WX_APP_ID");

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.packageValue = packageValue;
        request.sign = sign;
        request.extData = extData; // optional

        msgApi.sendReq(request);
    }

    private void gotoAlipayPay(final String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its result map is
        // posted to the handler as SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PrescriptionOrderPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * These must not collide with the other codes the handler uses: 1, 2, 3, 4, 5, 8 and 10.
     */
    private static final int SDK_PAY_FLAG = 11;
    private static final int SDK_AUTH_FLAG = 12;

    private void afterAlipay(Map<String, String> result) {
        PayResult payResult = new PayResult(result);
        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Bound through the click attribute of the ViewInject annotations on the selection icons, the
     * pay bar and the back button.
     */
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.iv_alipay_select) {
            initPayWay("alipay");
        } else if (id == R.id.iv_weixin_select) {
            initPayWay("weixin");
        } else if (id == R.id.rl_bottom_menu) {
            // 支付订单
            pay();
        } else if (id == R.id.toback) {
            finish();
        }
    }

    private void pay() {
        // The loading dialog stays up until OrderPayThread posts its first message, 8, which
        // closes it.
        showLoadingDialog();
        new OrderPayThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        // Messages still queued or posted later by worker threads find no activity and are dropped.
        handler.mActivity.clear();
        handler.removeCallbacksAndMessages(null);
    }

    static class MyHandler extends Handler {
        WeakReference<PrescriptionOrderPayActivity> mActivity;

        MyHandler(PrescriptionOrderPayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy clears this reference, every message is dropped here.
            PrescriptionOrderPayActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            if (theActivity != null) {
                // Runs before the switch, so every message closes the loading dialog. This
                // includes code 8, which no case handles.
                theActivity.hideLoadingDialog();
            }

            switch (msg.what) {
                case 1:
                    theActivity.paySuccess();
                    break;
                case 10:
                    theActivity.payFailure();
                    break;
                // 调用微信支付
                case 2:
                    // These keys match the ones OrderPayThread puts into the message bundle for
                    // code 2.
                    String prepayId = msg.getData().getString("prepayId");
                    String appId = msg.getData().getString("appId");
                    String partnerId = msg.getData().getString("partnerId");
                    String nonceStr = msg.getData().getString("nonceStr");
                    String timeStamp = msg.getData().getString("timeStamp");
                    String sign = msg.getData().getString("sign");
                    String packageValue = msg.getData().getString("packageValue");
                    // WeChat is always launched with empty extData.
                    String extData = "";
                    theActivity.gotoWeixinPay(prepayId, appId, partnerId, nonceStr, timeStamp, packageValue, sign, extData);
                    break;
                case 3:
                    String alipayInfo = msg.getData().getString("payInfo");
                    theActivity.gotoAlipayPay(alipayInfo);
                    break;
                case 4:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // Redraws after GetPaymentDetailThread has written the server amounts on its
                    // worker thread.
                    theActivity.initView();
                    break;
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    theActivity.afterAlipay(payResult);
                    break;
                }
                default:
                    break;
            }
        }
    }

    //向服务端发送请求，获取支付金额信息
    private class GetPaymentDetailThread extends Thread {
        @Override
        public void run() {
            // Posts orderNo. On "ACK", any missing amount becomes 0.0; for example,
            // {"errorCode":"ACK","price":30,"needPayPrice":18} gives 30.0, 18.0 and 0.0, followed
            // by message 5. An empty reply, any other errorCode or a JSON exception falls through
            // to message 4.
            try {
                Map<String, String> params = new HashMap<>();
                params.put("orderNo", orderNo);

                // The 15-second timeout is set on the shared instance just before the synchronous
                // post.
                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15 * 1000);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getPaymentDetail.action", params);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方价格返回值", result);

                    JSONObject jo = new JSONObject(result);
                    String errorCode = jo.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (jo.has("price")) {
                            totalPrice = jo.getDouble("price");
                        } else {
                            totalPrice = 0.0;
                        }
                        if (jo.has("needPayPrice")) {
                            needPayPrice = jo.getDouble("needPayPrice");
                        } else {
                            needPayPrice = 0.0;
                        }
                        if (jo.has("usedAccountBalance")) {
                            usedAccountBalance = jo.getDouble("usedAccountBalance");
                        } else {
                            usedAccountBalance = 0.0;
                        }
                        handler.sendEmptyMessage(5);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message m = handler.obtainMessage(4);
            m.getData().putString("errorMsg", "订单支付信息获取失败，请稍后重试");
            handler.sendMessage(m);
            // This thread was built by subclassing, not around a Runnable, so Thread.run here does
            // nothing.
            super.run();
        }
    }

    //向服务端发送请求，完成支付
    private class OrderPayThread extends Thread {
        @Override
        public void run() {
            // The response ends in exactly one message: 1 if the server says "paid", 2 for WeChat
            // with a prepayId, 3 for Alipay, and 4 otherwise. A missing key makes getString throw,
            // which also ends in 4.
            try {
                Map<String, String> params = new HashMap<>();
                params.put("orderNo", orderNo);
                params.put("payWay", payWay);
                params.put("wxChannel", "doctorApp");

                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15 * 1000);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/pay.action", params);
                // Sent before parsing so the loading dialog closes whatever the outcome. No case
                // in the handler acts on 8.
                handler.sendEmptyMessage(8);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方价格返回值", result);

                    JSONObject jo = new JSONObject(result);
                    String errorCode = jo.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        String payStatus = jo.getString("payStatus");
                        // Checked before the pay way, so an order the server already marks as paid
                        // succeeds even when payWay is "".
                        if (payStatus.equals("paid")) {
                            handler.sendEmptyMessage(1);
                            return;
                        } else if (payWay.equals("weixin")) {
                            // A WeChat reply without prepayId falls through to the error toast.
                            if (jo.has("prepayId")) {
                                String prepayId = jo.getString("prepayId");
                                Message m = handler.obtainMessage(2);
                                m.getData().putString("prepayId", prepayId);
                                m.getData().putString("appId", jo.getString("appId"));
                                m.getData().putString("partnerId", jo.getString("partnerId"));
                                m.getData().putString("nonceStr", jo.getString("nonceStr"));
                                m.getData().putString("timeStamp", jo.getString("timeStamp"));
                                m.getData().putString("sign", jo.getString("sign"));
                                m.getData().putString("packageValue", jo.getString("packageValue"));

                                handler.sendMessage(m);
                                return;
                            }
                        } else if (payWay.equals("alipay")) {
                            String payInfo = jo.getString("payInfo");
                            Message m = handler.obtainMessage(3);
                            m.getData().putString("payInfo", payInfo);
                            handler.sendMessage(m);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message m = handler.obtainMessage(4);
            m.getData().putString("errorMsg", "支付失败,请稍后再试");
            handler.sendMessage(m);
            super.run();
        }
    }

    class PrescriptionPayByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing resultCode counts as failure; only the exact value "success" leads to the
            // success dialog.
            String resultCode = intent.getStringExtra("resultCode");
            if (resultCode == null) {
                resultCode = "failure";
            }

            if (resultCode.equals("success")) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(10);
            }
        }
    }
}
