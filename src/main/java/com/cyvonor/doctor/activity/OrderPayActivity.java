/*
 * Runs the payment of one order. It reads the order fields from the launching intent and fetches
 * current prices from the gateway on a background thread. On the pay button it posts the chosen
 * method (weixin or alipay) to the gateway, then either shows success at once or passes the
 * returned parameters to the WeChat or Alipay SDK. Worker threads, the Alipay thread and the
 * WeChat broadcast receiver never touch views: they post numbered messages to MyHandler, which
 * runs on the main thread and dispatches by code. Fields such as totalPrice, needPayPrice, orderNo
 * and payWay are shared between the activity and these threads.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cyvonor.util.PayResult;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class OrderPayActivity extends BaseActivity {

	/**
	 * Message code for the Alipay result map. It must stay distinct from the plain codes 1 to 10
	 * that MyHandler also switches on.
	 */
	private static final int SDK_PAY_FLAG = 11;
	private static final int SDK_AUTH_FLAG = 12;
	
	private Context context;
	private SharedPreferences sharedata;

	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;

	@ViewInject(id=R.id.tv_order_name)
	private TextView orderNameTV;

	@ViewInject(id=R.id.tv_total_price)
	private TextView totalPriceTV;

	@ViewInject(id=R.id.tv_need_pay_price)
	private TextView needPayTV;

	@ViewInject(id=R.id.tv_balance)
	private TextView balanceTV;

	@ViewInject(click="click", id=R.id.rl_bottom_menu)
	private RelativeLayout payRL;

	@ViewInject(click="click",id=R.id.iv_weixin_select)
	private ImageView weixinIV;

	@ViewInject(click="click",id=R.id.iv_alipay_select)
	private ImageView alipayIV;

	//选择的支付宝还是微信
	private String payWay = "weixin";

	private String doctorAccountNo;
	//总价格
	private Double totalPrice;
	//需支付价格
	private Double needPayPrice;
	//余额
	private Double balance;
	//支付单号
	private String paymentNo;
	//订单号
	private String orderNo;
	//订单名
	private String orderName;
	//订单类型
	private String orderType;

	private Intent intent;

	/**
	 * Created in onCreate before any worker thread starts, because every thread and the receiver
	 * deliver results only through this handler.
	 */
	private OrderPayActivity.MyHandler handler;

	private DialogMsgOpt forceDialog;

	private PrescriptionPayByWXSuccessReceiver wxReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        handler = new OrderPayActivity.MyHandler(this);
		// The WeChat SDK returns no result from sendReq, so the outcome arrives later as this
		// broadcast. From API 33 the receiver is registered as not exported, so broadcasts from
		// other apps cannot reach it.
		IntentFilter filter=new IntentFilter();
		filter.addAction("prescription_wx_pay_success");
		wxReceiver = new PrescriptionPayByWXSuccessReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(wxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(wxReceiver, filter);
		}

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		intent = getIntent();
		// Missing extras default to 0. These values are shown only until GetPaymentDetailThread
		// replaces them and code 5 redraws the view.
		totalPrice = intent.getDoubleExtra("totalPrice", 0);
		needPayPrice = intent.getDoubleExtra("needPayPrice", 0);
		orderName = intent.getStringExtra("orderName");
		paymentNo = intent.getStringExtra("paymentNo");
		orderNo = intent.getStringExtra("orderNo");
		orderType = intent.getStringExtra("orderType");
		initView();

		// The dialog stays up until the thread posts code 5 or code 4, because MyHandler hides it
		// for every message.
		showLoadingDialog();
		GetPaymentDetailThread thread = new GetPaymentDetailThread();
		thread.start();
	}

	private void initView() {
		orderNameTV.setText(orderName);
		totalPriceTV.setText(totalPrice +"元");
		needPayTV.setText(needPayPrice +"元");
		initPayWay(payWay);
	}

	/**
	 * Stores the choice and swaps the check icons. A value other than the two known keys still
	 * updates payWay but leaves both icons as they were.
	 */
	private void initPayWay(String payWay) {
		this.payWay = payWay;
		if(payWay.equals("weixin")) {
			weixinIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
			alipayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
		}else if( this.payWay.equals("alipay")) {
			weixinIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
			alipayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
		}
	}

	/**
	 * On confirm this leaves the payment flow for IndexActivity and finishes this screen, whereas
	 * payFailure only dismisses so the user can pay again.
	 */
	private void paySuccess() {
		forceDialog = new DialogMsgOpt(context,"支付成功", "确定",new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(context, IndexActivity.class);
						startActivity(intent);
						finish();
						break;
					default:
						break;
				}
			}
		});
		forceDialog.show();
	}

	private void payFailure() {
		forceDialog = new DialogMsgOpt(context,"支付失败", "确定",new View.OnClickListener() {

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
		forceDialog.show();
	}

	/**
	 * Every field of the request comes from the pay.action response, relayed through code 2. The
	 * outcome does not come back here but to wxReceiver as a broadcast.
	 */
	private void gotoWeixinPay(String prepayId, String appId, String partnerId, String nonceStr, String timeStamp, String packageValue, String sign, String extraData) {
		//微信支付请求前准备
		String appid = "YOUR_WECHAT_APP_ID";
		IWXAPI api = WXAPIFactory.createWXAPI(this, appid);
		// 将该app注册到微信
		api.registerApp(appid);
		PayReq request = new PayReq();
		request.appId = appId;
		request.partnerId = partnerId;
		request.prepayId= prepayId;
		request.nonceStr= nonceStr;
		request.timeStamp= timeStamp;
		request.packageValue = packageValue;
		request.sign= sign;
		request.extData = "";
		api.sendReq(request);
	}

	/**
	 * 支付宝支付业务
	 *
	 */
	private void gotoAlipayPay(final String orderInfo) {
		// payV2 blocks until the user finishes in the Alipay flow, so it runs on its own thread.
		// Its result map returns to the main thread as SDK_PAY_FLAG and is then passed to
		// afterAlipay.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(OrderPayActivity.this);
				Map<String, String> result = alipay.payV2(orderInfo,true);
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

	@SuppressWarnings("unused")
	private void afterAlipay(Map<String, String> rawResult) {
		PayResult payResult = new PayResult(rawResult);
		String resultInfo = payResult.getResult();
		String resultStatus = payResult.getResultStatus();

		// 判断resultStatus 为9000则代表支付成功
		if (TextUtils.equals(resultStatus, "9000")) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(10);
		}
	}

	/**
	 * Target of every click attribute in the ViewInject annotations above. It dispatches on the
	 * view id, so a new clickable view needs its own case here.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_bottom_menu:
				pay();
				break;
			case R.id.iv_weixin_select:
				initPayWay("weixin");
				break;
			case R.id.iv_alipay_select:
				initPayWay("alipay");
				break;
			case R.id.toback:
				finish();
				break;
			default:
				break;
		}
	}

	//支付
	private void pay() {
		// A second tap starts another OrderPayThread, because nothing here blocks a request that
		// is already running.
		showLoadingDialog();
		OrderPayThread thread = new OrderPayThread();
		thread.start();
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(wxReceiver != null) {
			unregisterReceiver(wxReceiver);
			wxReceiver = null;
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		// Messages still queued or posted later by worker threads find no activity and are dropped.
		handler.mActivity.clear();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 获取支付账单
	 *
	 */
	private class GetPaymentDetailThread extends Thread{
		/**
		 * Posts 5 only when the response is non-empty and errorCode is ACK. Every other path,
		 * including JSON exceptions, reaches the single code-4 toast below. A missing price field
		 * becomes 0: for {"errorCode":"ACK","price":30} totalPrice is 30 and needPayPrice is 0.
		 */
		public void run() {
			Map<String, String> params;

			try{
				params = new HashMap<>();
				params.put("orderNo", orderNo);

				WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
				String resultData = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.doctor.example/gateway/getPaymentDetail.action", params);

				if(resultData != null && resultData.length() >0){
					JSONObject parseResult;

					Log.e("获取处方价格返回值", resultData);
					parseResult = new JSONObject(resultData);

					String isSuccess = parseResult.getString("errorCode");
					if(isSuccess != null && isSuccess.equals("ACK")){
						if(parseResult.has("price")) {
							totalPrice = parseResult.getDouble("price");
						}else {
							totalPrice = 0d;
						}
						if(parseResult.has("needPayPrice")) {
							needPayPrice = parseResult.getDouble("needPayPrice");
						}else {
							needPayPrice = 0d;
						}
						handler.sendEmptyMessage(5);
						return;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			Message errorMsg = handler.obtainMessage(4);
			errorMsg.getData().putString("errorMsg", "订单支付信息获取失败，请稍后重试");
			handler.sendMessage(errorMsg);
			super.run();
		}
	}


	/**
	 * 支付
	 *
	 */
	private class OrderPayThread extends Thread{
		/**
		 * payWay and orderNo are read here, at run time, from the shared fields. Outcomes: paid
		 * gives 1, weixin with prepayId gives 2, alipay gives 3. A non-ACK reply, a weixin reply
		 * without prepayId, an unknown payWay or any missing JSON key gives 4.
		 */
		public void run() {
			Map<String, String> params;

			try{
				params = new HashMap<String, String>();
				params.put("orderNo", orderNo);
				params.put("payWay", payWay);

				WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
				String resultData = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.doctor.example/gateway/pay.action", params);
				// Code 8 has no case in MyHandler. Like every message it hides the loading dialog,
				// and here it is sent before the response is parsed.
				handler.sendEmptyMessage(8);

				if(resultData != null && resultData.length() >0){
					JSONObject parseResult;

					Log.e("获取处方价格返回值", resultData);
					parseResult = new JSONObject(resultData);

					String isSuccess = parseResult.getString("errorCode");
					if(isSuccess != null && isSuccess.equals("ACK")){
						// getString throws when payStatus is absent, which lands in the catch and
						// ends in code 4.
						String payStatus = parseResult.getString("payStatus");
						if(payStatus.equals("paid")) {
							//已支付，显示支付成功
							handler.sendEmptyMessage(1);
							return;
						}else {
							if(payWay.equals("weixin")) {
								// Without prepayId this branch posts nothing and control falls
								// through to the failure toast.
								if (parseResult.has("prepayId")) {
									String prepayId = parseResult.getString("prepayId");
									Message prepayIdMsg = handler.obtainMessage(2);

									prepayIdMsg.getData().putString("prepayId", prepayId);
									prepayIdMsg.getData().putString("appId", parseResult.getString("appId"));
									prepayIdMsg.getData().putString("partnerId", parseResult.getString("partnerId"));
									prepayIdMsg.getData().putString("nonceStr", parseResult.getString("nonceStr"));
									prepayIdMsg.getData().putString("timeStamp", parseResult.getString("timeStamp"));
									prepayIdMsg.getData().putString("sign", parseResult.getString("sign"));
									prepayIdMsg.getData().putString("packageValue", parseResult.getString("packageValue"));
									handler.sendMessage(prepayIdMsg);
									return;
								}
							}else if(payWay.equals("alipay")) {
								String payInfo = parseResult.getString("payInfo");
								Message alipayInfoMsg = handler.obtainMessage(3);
								alipayInfoMsg.getData().putString("payInfo",payInfo);
								handler.sendMessage(alipayInfoMsg);
								return;
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}


			Message errorMsg = handler.obtainMessage(4);
			errorMsg.getData().putString("errorMsg", "支付失败,请稍后再试");
			handler.sendMessage(errorMsg);
			super.run();
		}
	}

	/**
	 * 接收微信支付结果异步消息通知
	 *
	 */
	class PrescriptionPayByWXSuccessReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing resultCode counts as failure. Only the exact string "success" leads to the
			// success dialog; every other value, including an empty one, leads to code 10.
			String feeResultCode = intent.getStringExtra("resultCode");

			String result = "";
			if(feeResultCode == null) {
				result = "failure";
			}else {
				result = feeResultCode;
			}
			if(result.equals("success")) {
				handler.sendEmptyMessage(1);
			}else {
				handler.sendEmptyMessage(10);
			}
		}
	}

	/**
	 * 消息处理类
	 *
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a finished activity. onDestroy
		 * clears it, so later messages stop at the null check.
		 */
		WeakReference<OrderPayActivity> mActivity;

		MyHandler(OrderPayActivity activity){
			mActivity =new WeakReference<OrderPayActivity>(activity);
		}

		public void handleMessage(Message msg) {
			OrderPayActivity activity = mActivity.get();
			if(activity == null){
				return;
			}

			// Runs for every message code, including 8 and unknown ones, so any message a worker
			// posts ends the loading state.
			if(activity != null){
				activity.hideLoadingDialog();
			}

			switch (msg.what) {
				case SDK_PAY_FLAG: {
					Object obj = msg.obj;
					// obj is the map returned by payV2 in gotoAlipayPay; the cast relies on
					// SDK_PAY_FLAG being sent only from there.
					activity.afterAlipay((Map<String, String>)obj);
					break;
				}
				case 1://支付成功
					activity.paySuccess();
					break;
				case 2://微信发起支付
					String prepayId = msg.getData().getString("prepayId");
					String appId = msg.getData().getString("appId");
					String partnerId = msg.getData().getString("partnerId");
					String nonceStr = msg.getData().getString("nonceStr");
					String timeStamp = msg.getData().getString("timeStamp");
					String sign = msg.getData().getString("sign");
					String packageValue = msg.getData().getString("packageValue");
					// The eighth argument is always empty; the request's extData is set to an
					// empty string inside gotoWeixinPay in any case.
					activity.gotoWeixinPay(prepayId, appId, partnerId,nonceStr, timeStamp,packageValue, sign, "");
					break;
				case 3://支付宝支付开始
					activity.gotoAlipayPay(msg.getData().getString("payInfo"));
					break;
				case 4:
					// The text comes from the Bundle that the worker thread filled under errorMsg.
					Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 5:
					// Redraws the name and price views with the values GetPaymentDetailThread
					// stored in the shared fields. The payment choice is also redrawn, through
					// initPayWay.
					activity.initView();
					break;
				case 10:
					activity.payFailure();
					break;
				default:
					break;
			}
		}
	}
}
