/*
 * Shows one promotion item for the logged-in doctor and lets them accept it with a delivery
 * contact and address, reject it, or fill the contact fields by having the server parse pasted
 * address text. onCreate reads the account from the "data" preferences and the item id from the
 * intent, then starts the detail request. Every network call runs on its own Thread subclass and
 * returns its raw JSON string to MyHandler under a message code, so all view updates happen on the
 * thread that created the handler. Worker threads read the account, item and contact fields that
 * the activity sets just before starting them.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogMsgOptV2;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorPromotionDetailActivity extends BaseActivity {
	private Context context;
	private SharedPreferences sharedata;
	/**
	 * These fields are shared between the UI thread and the worker threads. The UI side writes the
	 * contact fields and parseAddress before a thread starts, and the thread only reads them.
	 * status decides whether the accept/reject menu is shown.
	 */
	private String accountNo, itemId, status, itemStatus, title, content, statusName, contactName, contactMobile, address, parseAddress, fromActivity;
	@ViewInject(id = R.id.tv_title)
	private TitleTextView pageTitleTV;
	@ViewInject(id = R.id.tv_content)
	private TextView contentTV;
	@ViewInject(id = R.id.rl_status)
	private RelativeLayout statusRL;
	@ViewInject(id = R.id.et_contact_name)
	private EditText contactNameET;
	@ViewInject(id = R.id.et_contact_mobile)
	private EditText contactMobileET;
	@ViewInject(id = R.id.et_address)
	private EditText addressET;
	@ViewInject(id = R.id.tv_status)
	private TextView statusTV;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomRL;
	@ViewInject(id = R.id.tv_auto_address, click = "click")
	private TextView autofillTV;
	@ViewInject(id = R.id.rl_accept, click = "click")
	private RelativeLayout acceptRL;
	@ViewInject(id = R.id.tv_accept)
	private TextView acceptTV;
	@ViewInject(id = R.id.rl_reject, click = "click")
	private RelativeLayout rejectRL;
	@ViewInject(id = R.id.tv_reject)
	private TextView rejectTV;
	@ViewInject(id = R.id.et_copyAddress)
	private EditText copyAddressET;
	@ViewInject(id = R.id.rl_copy_address, click = "click")
	private RelativeLayout copyAddressRL;
	@ViewInject(id = R.id.iv_jiantou)
	private ImageView jiantouIV;
	@ViewInject(id = R.id.ll_auto_address)
	private LinearLayout copyAddressLL;
	/**
	 * Holds 0 while the paste-address panel is hidden and 1 while it is shown. Only
	 * showCopyAddress flips it.
	 */
	private Integer showCopy = 0;


	private DialogMsgOptV2 confirmDialog;
	private Intent intent;
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	private MyHandler handler;
	//返回
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_promotion_detail);
		handler = new MyHandler(this);
		// If no login name is stored, accountNo is "", and that value is still sent as
		// fromAccountNo in every request.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		intent = getIntent();
		itemId = intent.getStringExtra("itemId");
		title = intent.getStringExtra("title");
		if (UtilString.isNotBlank(title)) {
			pageTitleTV.setText(title);
		}
		fromActivity = intent.getStringExtra("fromActivity");
		// After this check fromActivity is never null.
		if (fromActivity == null) {
			fromActivity = "";
		}
		// The result comes back as message code 2 with the JSON, or as code 3 if the request
		// failed.
		loadPromotionDetail();
	}

	/**
	 * Handles message code 3. Every failed request ends here and shows the same toast, whichever
	 * call failed.
	 */
	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * A blank message shows nothing. Each call replaces forceDialog, so onDestroy can only dismiss
	 * the most recent dialog.
	 */
	private void showPopupTips(String msg) {
		if (UtilString.isBlank(msg)) {
			return;
		}
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.id.rl_confirm_btn) {
					forceDialog.dismiss();
				}
			}
		});
		forceDialog.show();
	}

	/**
	 * Fills the views whenever the response has an errorCode key, whatever its value. content uses
	 * getString, so a response without it throws, the exception is caught, and no view changes.
	 * The other keys go through getJsonString, which defaults to "".
	 */
	private void afterGetPromotionSuccess(String result) {
		if (UtilString.isBlank(result)) {
			return;
		}
		try {
			JSONObject resultObj = new JSONObject(result);
			if (resultObj.has("errorCode")) {
				content = resultObj.getString("content");
				contactName = getJsonString(resultObj, "contactName");
				contactMobile = getJsonString(resultObj, "contactMobile");
				statusName = getJsonString(resultObj, "statusName");
				status = getJsonString(resultObj, "status");
				address = getJsonString(resultObj, "address");
				contentTV.setText(content == null ? "" : content);
				contactNameET.setText(contactName == null ? "" : contactName);
				contactMobileET.setText(contactMobile == null ? "" : contactMobile);
				addressET.setText(address == null ? "" : address);
				// status is never null here because getJsonString returns "" for a missing key.
				// Any value other than exactly "pending", including "", hides the accept/reject
				// menu.
				if (status.equals("pending")) {
					bottomRL.setVisibility(View.VISIBLE);
				} else {
					bottomRL.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Handles both the reject response (code 4) and the accept response (code 5). On "ACK" it
	 * shows the server's message, and pressing confirm hides the bottom menu so the item can't be
	 * acted on again in this screen. Any other code shows the message as a plain tip. A response
	 * without "message" throws, is caught, and nothing is shown.
	 */
	private void afterOptSuccess(String result) {
		if (UtilString.isBlank(result)) {
			return;
		}
		try {
			JSONObject resultObj = new JSONObject(result);
			if (resultObj.has("errorCode")) {
				String errorCode = resultObj.getString("errorCode");
				String message = resultObj.getString("message");
				if ("ACK".equals(errorCode)) {
					forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int id = view.getId();
							if (id == R.id.rl_confirm_btn) {
								bottomRL.setVisibility(View.GONE);
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				} else {
					showPopupTips(message);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	public void click(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.toback:
				finish();
				break;
			case R.id.tv_auto_address:
				gotoParseAddress();
				break;
			case R.id.rl_reject:
				gotoReject();
				break;
			case R.id.rl_accept:
				gotoAccept();
				break;
			case R.id.rl_copy_address:
				showCopyAddress();
				break;
		}
	}

	/**
	 * Opens the paste panel with the shou_3x arrow, or closes it with the zhan_3x arrow, depending
	 * on showCopy.
	 */
	private void showCopyAddress() {
		if (showCopy == 0) {
			showCopy = 1;
			copyAddressLL.setVisibility(View.VISIBLE);
			jiantouIV.setImageDrawable(context.getResources().getDrawable(R.drawable.shou_3x));
		} else {
			showCopy = 0;
			copyAddressLL.setVisibility(View.GONE);
			jiantouIV.setImageDrawable(context.getResources().getDrawable(R.drawable.zhan_3x));
		}
	}

	/**
	 * Nothing is sent until the user confirms. Confirm shows the loading dialog, and MyHandler
	 * hides it when any response or failure message arrives.
	 */
	private void gotoReject() {
		existDialog = new DialogSelect(context, "确定拒收吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				switch (id) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("提交中");
						new rejectPromotionThread().start();
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * Copies the current edit texts into the fields the accept thread sends. It checks name, then
	 * mobile, then address, and stops at the first blank one with a tip. Only blankness is
	 * checked, not format.
	 */
	private void gotoAccept() {
		contactName = contactNameET.getText().toString();
		contactMobile = contactMobileET.getText().toString();
		address = addressET.getText().toString();
		if (UtilString.isBlank(contactName)) {
			showPopupTips("请输入收件人姓名");
			return;
		}
		if (UtilString.isBlank(contactMobile)) {
			showPopupTips("请输入收件人手机号");
			return;
		}
		if (UtilString.isBlank(address)) {
			showPopupTips("请输入收件地址");
			return;
		}
		existDialog = new DialogSelect(context, "确定更新收件地址吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				switch (id) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("提交中");
						new acceptPromotionThread().start();
						break;
				}
			}
		});
		existDialog.show();
	}

	private void loadPromotionDetail() {
		new loadPromotionDetailThread().start();
	}

	/**
	 * Dismisses any dialog still showing so none outlives the activity window.
	 */
	@Override
	protected void onDestroy() {
		if (existDialog != null)
			existDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		if (confirmDialog != null)
			confirmDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Returns "" for a missing key or for any exception while reading, so callers never get null
	 * from this helper.
	 */
	private String getJsonString(JSONObject obj, String name) {
		try {
			if (obj.has(name)) {
				return obj.getString(name);
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Stores the pasted text in parseAddress for the worker thread to read. Blank text shows a
	 * toast and sends no request.
	 */
	private void gotoParseAddress() {
		parseAddress = copyAddressET.getText().toString();
		if (UtilString.isBlank(parseAddress)) {
			Toast.makeText(context, "请输入要识别的地址", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog("解析中");
		new parseAddressThread().start();
	}

	/**
	 * Acts only on an "ACK" response. Any other response leaves the fields untouched and shows
	 * nothing more than the loading dialog being hidden.
	 */
	private void afterParseAddress(String result) {
		if (UtilString.isBlank(result))
			return;
		Log.e("解析地址", result);
		try {
			JSONObject resultObj = new JSONObject(result);
			if (resultObj.has("errorCode")) {
				if ("ACK".equals(resultObj.getString("errorCode"))) {
					String province = JsonUtil.getJsonStr(resultObj, "provinceName");
					String city = JsonUtil.getJsonStr(resultObj, "cityName");
					String area = JsonUtil.getJsonStr(resultObj, "countyName");
					contactName = JsonUtil.getJsonStr(resultObj, "fullName");
					address = JsonUtil.getJsonStr(resultObj, "address");
					contactMobile = JsonUtil.getJsonStr(resultObj, "mobile");
					// The address is built by prepending county, then city, then province, each
					// followed by a space and skipped when blank. For example, province "P", city
					// "C", county "A" and address "X" give "P C A X". If the city is blank the
					// result is "P A X".
					if (address == null) {
						address = "";
					}
					if (UtilString.isNotBlank(area)) {
						address = area + " " + address;
					}
					if (UtilString.isNotBlank(city)) {
						address = city + " " + address;
					}
					if (UtilString.isNotBlank(province)) {
						address = province + " " + address;
					}
					contactNameET.setText(contactName == null ? "" : contactName);
					contactMobileET.setText(contactMobile == null ? "" : contactMobile);
					addressET.setText(address);
					Toast.makeText(context, "地址识别成功", Toast.LENGTH_SHORT).show();
					// This toggles the panel, so it closes the panel when it was open. If the
					// panel was already closed, it would open it.
					showCopyAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Overridden with an empty body, so no activity result is handled here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sends the account and the pasted text. A non-empty response goes out as code 6. A null or
	 * empty response, or any exception, goes out as code 3.
	 */
	private class parseAddressThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("address", parseAddress);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app-gateway.example/gateway/parseAddresss.action", params);
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}

	/**
	 * Any non-null response goes out as code 2, even an empty one, which afterGetPromotionSuccess
	 * then ignores. A null response or an exception goes out as code 3.
	 */
	private class loadPromotionDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("itemId", itemId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app-gateway.example/gateway/getDoctorPromoteAddressInfo.action", params);
				if (resultJsonStr != null) {
					Log.e("收到明细列表", resultJsonStr);
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}

	/**
	 * Sends the contact name, mobile and address captured in gotoAccept, and posts the response as
	 * code 5. Any exception is posted as code 3 with an errorMsg extra.
	 */
	private class acceptPromotionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("itemId", itemId);
				params.put("contactMobile", contactMobile);
				params.put("contactName", contactName);
				params.put("address", address);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app-gateway.example/gateway/updateDoctorPromote.action", params);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(5);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
				return;
			}
		}
	}

	/**
	 * Sends only the account and item id, and posts the response as code 4. Any exception is
	 * posted as code 3 with an errorMsg extra.
	 */
	private class rejectPromotionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("itemId", itemId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app-gateway.example/gateway/rejectDoctorPromote.action", params);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
				return;
			}
		}
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages don't keep a finished
	 * activity in memory. Once the activity has been collected, incoming messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorPromotionDetailActivity> mActivity;

		MyHandler(DoctorPromotionDetailActivity activity) {
			mActivity = new WeakReference<DoctorPromotionDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorPromotionDetailActivity activityCtrl = mActivity.get();
			if (activityCtrl == null) {
				return;
			}
			if (activityCtrl != null) {
				// The loading dialog is hidden for every message code before dispatch, so the
				// response callbacks don't need to hide it themselves.
				activityCtrl.hideLoadingDialog();
			}
			// The message codes are 2 for the detail, 3 for any failure, 4 for reject, 5 for
			// accept and 6 for address parsing. Any other code only hides the loading dialog.
			switch (msg.what) {
				case 2:
					// 获取明细数据成功
					String result = msg.getData().getString("resultJsonStr");
					activityCtrl.afterGetPromotionSuccess(result);
					break;
				case 3:
					// 请求失败
					activityCtrl.loadError();
					break;
				case 4:
					// 拒收请求返回
					activityCtrl.afterOptSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 5:
					// 修改收件地址请求返回
					activityCtrl.afterOptSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 6:
					activityCtrl.afterParseAddress(msg.getData().getString("resultJsonStr"));
					break;
			}
		}
	}
}
