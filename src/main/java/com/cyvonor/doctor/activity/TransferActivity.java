/*
 * Screen where a doctor transfers money to another account: it loads the sender's balance on
 * start, checks and confirms an amount, then posts the transfer. Each network call runs on its own
 * background thread and reports back through MyHandler by message code (1 transfer reply, 2
 * balance reply, 3 error text, 4 recharge reply), so all UI work happens on the main thread. When
 * a transfer reply is not ACK but carries a transferRecordId, the user is offered a recharge. A
 * recharge reply with ACK opens PrescriptionOrderPayActivity with the order fields. The parsed
 * reply is kept in tjson, which the result handlers and the recharge dialog share.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends BaseActivity {

	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private MyRoundImageView2 friendIcon;

	@ViewInject(id = R.id.bankcard_tv)
	private TextView friendNameTV;

	@ViewInject(id = R.id.tv_balance)
	private TextView balanceTV;

	@ViewInject(id = R.id.price_et)
	private EditText priceET;

	@ViewInject(id = R.id.et_content)
	private EditText memoET;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.withdraw_btn, click = "click")
	private Button withdrawBtn;

	private Context context;
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	/**
	 * Sender account, read from the "loginname" preference in onCreate; it is an empty string when
	 * that preference is missing.
	 */
	private String accountNo;
	/**
	 * Receiving account, taken from the launching intent and sent as toAccountNo in the transfer
	 * request.
	 */
	private String toAccountNo;
	private String friend;
	private String friendPic;
	private String balance;
	/**
	 * Amount text captured by gotoTransfer after it parses; TransferThread sends this text as
	 * typed, not the parsed number.
	 */
	private String price;
	private String memo;
	private String priceString;
	/**
	 * Last parsed reply; each result handler overwrites it, and the recharge dialog's confirm
	 * button reads it later.
	 */
	private JSONObject tjson;
	private MyHandler handler;

	/**
	 * Filled from a non-ACK transfer reply that offers a recharge; RechargeThread sends both
	 * values, so a recharge can only start after afterTransferSuccess has set them.
	 */
	private String transferRecordId;
	private Double rechargePrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);
		// Created on the main thread so that messages from the worker threads are handled there;
		// it must exist before GetBalanceThread starts below.
		handler = new MyHandler(this);
		context = this;
		SharedPreferences sp = getSharedPreferences("data",
				MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");
		Intent intent = getIntent();
		toAccountNo = intent.getStringExtra("toAccountNo");
		friendPic = intent.getStringExtra("friendPic");
		friend = intent.getStringExtra("friendName");
		friendNameTV.setText(friend == null ? "" : friend);
		// A picture is loaded only when the intent gave a non-blank path, which the application
		// turns into a full URL; otherwise the placeholder image stays.
		if (!UtilString.isBlank(friendPic)) {
			String pic = MyApplication.getInstance().parseAnanUrl(friendPic);
			Glide.with(context).load(pic).thumbnail(0.25f).circleCrop()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.icon_man).into(friendIcon);
		}
		// Moves the hint into the view's tag while focused and back on blur, so the hint
		// disappears while typing; the blur branch reads the tag set by the focus branch.
		memoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					editText.setHint(editText.getTag().toString());
				} else {
					editText.setTag(editText.getHint().toString());
					editText.setHint(null);
				}
			}
		});
		memoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					editText.setHint(editText.getTag().toString());
				} else {
					editText.setTag(editText.getHint().toString());
					editText.setHint(null);
				}
			}
		});
		priceET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each rewrite calls setText, which runs this watcher again; the rewritten text no
				// longer matches any branch, so the repeat stops after one pass.
				String temp = s.toString();
				// A leading "00" clears the whole field, so typing "00" leaves it empty.
				if (temp.startsWith("00")) {
					priceET.setText("");
					return;
				}
				// A lone "." becomes "0." with the cursor placed after the dot.
				if (temp.equals(".")) {
					priceET.setText("0.");
					priceET.setSelection(2);
					return;
				}
				if (temp.contains(".")) {
					int index = temp.lastIndexOf(".");
					// Keeps at most two digits after the last dot: in "12.345" the dot is at 2,
					// which is below 6-3=3, so the text becomes "12.34" and the cursor moves to
					// its end.
					if (index < temp.length() - 3) {
						priceET.setText(temp.substring(0, temp.lastIndexOf(".") + 3));
						priceET.setSelection(temp.lastIndexOf(".") + 3);
					}
				}
			}
		});
		// The balance is fetched once per onCreate; nothing here refreshes it after a transfer or
		// on resume.
		GetBalanceThread getBalanceThread = new GetBalanceThread();
		getBalanceThread.start();
	}

	/**
	 * Handles message 2: an errorCode other than ACK shows the reply's errorMsg, while ACK parses
	 * accountBalance as a double and shows it in the label, so "100" appears as 100.0. A missing
	 * key is only logged.
	 */
	private void afterGetBalanceSuccess(String string) {
		if (TextUtils.isEmpty(string))
			return;
		try {
			tjson = new JSONObject(string);
			String code = tjson.getString("errorCode");
			if (Util.isEmpty(code) || !code.equals("ACK")) {
				Toast.makeText(this, tjson.getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			balance = (Double.valueOf(tjson.getString("accountBalance"))) + "";
			balanceTV.setText("转帐金额 (账户余额:"+balance+"元)");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles message 4: on ACK the same reply goes to gotoPay, otherwise its errorMsg is shown as
	 * a toast.
	 */
	private void afterRechargeSuccess(String string) {
		if (TextUtils.isEmpty(string)) {
			return;
		}
		try {
			tjson = new JSONObject(string);
			String code = tjson.getString("errorCode");
			if (Util.isEmpty(code) || !code.equals("ACK")) {
				Toast.makeText(this, tjson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			gotoPay(tjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 转账结果处理
	 */
	private void afterTransferSuccess(String string) {
		if (TextUtils.isEmpty(string))
			return;
		try {
			tjson = new JSONObject(string);
			String code = tjson.getString("errorCode");
			// A non-ACK reply is either a low-balance case, recognised by its transferRecordId
			// field, or a plain error shown as a toast.
			if (Util.isEmpty(code) || !code.equals("ACK")) {
				if(tjson.has("transferRecordId")) {
					// Amount and record id are stored for RechargeThread before the dialog opens;
					// if recharge is missing, getDouble throws JSONException and no dialog is
					// shown.
					rechargePrice =tjson.getDouble("recharge");
					transferRecordId = tjson.getString("transferRecordId");
					String content ="账户余额不足，需充值"+rechargePrice+"元，去充值？";
					existDialog = new DialogSelect(context, content, "",
							"确定", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm:
									existDialog.dismiss();
									gotoRecharge(tjson);
									break;
								case R.id.rl_cancel:
									existDialog.dismiss();
									break;
							}
						}
					});
					existDialog.show();
				}else{
					Toast.makeText(this, tjson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// On ACK a success dialog is shown, and its confirm button closes this screen.
			forceDialog = new DialogMsgOpt(context, "转账成功", "确定",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								finish();
								break;
							}

						}
					});
			forceDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts RechargeThread behind a loading dialog; the thread reads the rechargePrice and
	 * transferRecordId fields, not this argument.
	 */
	private void gotoRecharge(JSONObject tjson) {
		showLoadingDialog();
		RechargeThread t = new RechargeThread();
		t.start();
	}

	/**
	 * Copies price, needPayPrice, orderNo, paymentNo, name and orderType in that order; the first
	 * missing or mistyped field stops the copying, leaving the later extras absent, and the
	 * payment screen is started anyway.
	 */
	private void gotoPay(JSONObject json){
		Intent toIntent = new Intent();
		try {
			toIntent.putExtra("totalPrice", json.getDouble("price"));
			toIntent.putExtra("needPayPrice", json.getDouble("needPayPrice"));
			toIntent.putExtra("orderNo", json.getString("orderNo"));
			toIntent.putExtra("paymentNo",json.getString("paymentNo"));
			toIntent.putExtra("orderName",json.getString("name"));
			toIntent.putExtra("orderType",json.getString("orderType"));
		} catch (Exception e) {
		}
		toIntent.setClass(this, PrescriptionOrderPayActivity.class);
		startActivity(toIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Dismisses the loading and message dialogs so that neither stays attached to a finished
		// window.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Bound through the ViewInject click attribute to the back icon and the transfer button.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.withdraw_btn:
				gotoTransfer();
				break;
		}

	}

	/**
	 * Checks the amount before asking for confirmation: blank text, or text that Double.valueOf
	 * rejects, shows a message dialog and stops. Any text that parses, zero included, reaches the
	 * confirmation dialog.
	 */
	private void gotoTransfer() {
		price = priceET.getText().toString();
		if (UtilString.isBlank(price)) {
			forceDialog = new DialogMsgOpt(context, "请输入转账金额", "确定",
					new View.OnClickListener() {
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
			return;
		} else {
			// 验证price
			try {
				Double.valueOf(price);
			} catch (Exception e) {
				forceDialog = new DialogMsgOpt(context, "转账金额输入不正确",
						"确定", new View.OnClickListener() {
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
				return;
			}
		}
		// The confirmation names the friend from the intent; submitTransfer runs only from its
		// confirm button.
		String content = "您确认转账给好友" + friend + "吗？";
		existDialog = new DialogSelect(context, content, "",
				"确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						submitTransfer();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * The memo is read on the main thread before the worker starts, because the worker thread must
	 * not touch views.
	 */
	private void submitTransfer() {
		memo = memoET.getText().toString();
		showLoadingDialog("提交中");
		TransferThread tt = new TransferThread();
		tt.start();
	}

	/**
	 * Sends the recharge request as message 4. An empty reply or an exception sends message 3 with
	 * a network error text.
	 */
	private class RechargeThread extends Thread {//充值
		@Override
		public void run() {
			try {
				// The amount sent is the recharge value from the non-ACK transfer reply, turned to
				// text, so 50.5 is sent as "50.5".
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("price", rechargePrice+"");
				params.put("transferRecordId", transferRecordId);
				WebRequestUtils httpUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = httpUtils.synPost(
						"https://m.gateway-host.example/gateway/recharge.action", params);
				if (!TextUtils.isEmpty(result)) {
					Message m = handler.obtainMessage();
					m.what = 4;
					m.getData().putString("resultJsonStr", result);
					handler.sendMessage(m);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message m = handler.obtainMessage();
			m.what = 3;
			m.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(m);
			super.run();
		}
	}

	/**
	 * Sends the transfer request as message 1. On an empty reply or an exception message 3 is sent
	 * with a network error text.
	 */
	private class TransferThread extends Thread {// 转账
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("toAccountNo", toAccountNo);
				// The amount goes out exactly as typed, so "12.50" is sent as "12.50".
				params.put("price", price);
				params.put("memo", memo != null ? memo : "");
				WebRequestUtils httpUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = httpUtils.synPost(
						"https://m.gateway-host.example/gateway/doctorTransferToDoctor.action", params);
				if (!TextUtils.isEmpty(result)) {
					Message m = handler.obtainMessage();
					m.what = 1;
					m.getData().putString("resultJsonStr", result);
					handler.sendMessage(m);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message m = handler.obtainMessage();
			m.what = 3;
			m.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(m);
			super.run();
		}
	}

	/**
	 * This thread always posts a message: 2 with the reply, or 3 with a network error text when
	 * the call throws.
	 */
	private class GetBalanceThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", accountNo);
				WebRequestUtils httpUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = httpUtils.synPost(
						"https://m.gateway-host.example/gateway/getDoctorAccountBalance.action", params);
				Log.d("请求返回",result);
				// Unlike the other threads, an empty reply is still posted as message 2, and
				// afterGetBalanceSuccess then ignores it.
				Message m = handler.obtainMessage();
				m.what = 2;
				m.getData().putString("resultJsonStr", result);
				handler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				Message m = handler.obtainMessage();
				m.what = 3;
				m.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(m);
			}
		}
	}

	/**
	 * Holds the activity weakly so that pending messages do not keep a finished screen alive;
	 * messages that arrive after it is collected are dropped. Every handled message first hides
	 * the loading dialog, the balance reply included.
	 */
	static class MyHandler extends Handler {
		WeakReference<TransferActivity> mActivity;

		MyHandler(TransferActivity activity) {
			mActivity = new WeakReference<TransferActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TransferActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null)
				theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 1:
					theActivity.afterTransferSuccess(msg.getData()
							.getString("resultJsonStr"));
					break;
				case 2:
					theActivity.afterGetBalanceSuccess(msg.getData().getString(
							"resultJsonStr"));

					break;
				case 3:
					Toast.makeText(theActivity,
							msg.getData().getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterRechargeSuccess(resultJsonStr);
					break;
			}
		}
	}
}
