/*
 * Offers the closing choices for a photo-based prescription, each of which finishes the page at
 * once. The submit button adds "another" = true to the launch intent and returns it as RESULT_OK,
 * the customer-service button returns it unchanged, and back finishes with no result set. A
 * handler and a ConfirmPrescriptionThread follow the same request and reply protocol as the other
 * send page. Here, code 1 hands the server's ids back to the caller, code 3 closes two seconds
 * after its toast, and code 4 reports failure.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拍照处方发送方式 ， 不做任何操作发送成功不做任何操作
 */
public class PrescriptionSendPicActivity extends Activity implements
		View.OnClickListener {

	private ImageView backIV;
	private Button sendBtn;
	private Button SendSCBtn;
	private Intent intent;
	private String patientPrescriptionId;
	private DialogLoading dialog_load;
	private String guest;
	private String shareContent;
	private String shareUrl;
	private String orderNo;

	/**
	 * Each code except 5 dismisses the loading dialog, since only codes 1 to 4 come from the
	 * worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				dialog_load.dismiss();
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("sendPrescription", true);
				intent.putExtra("chat", true);
				// Returns the launch intent, now holding the server's prescription id and order
				// number, straight to the caller instead of opening a finished page.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 2:
				// 微信分享
				dialog_load.dismiss();
				Toast.makeText(PrescriptionSendPicActivity.this,
						shareContent + shareUrl, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// 客户回访
				dialog_load.dismiss();
				String content = (String) msg.obj;
				Toast.makeText(PrescriptionSendPicActivity.this, content,
						Toast.LENGTH_SHORT).show();
				// The two-second delay lets the hint toast show before code 5 closes the page.
				this.sendEmptyMessageDelayed(5, 2000);
				break;
			case 4:
				dialog_load.dismiss();
				Toast.makeText(PrescriptionSendPicActivity.this, "处方发送失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				setResult(RESULT_OK, intent);
				intent.putExtra("chat", false);
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_send_pic);

		intent = getIntent();
		backIV = findViewById(R.id.toback);
		sendBtn = findViewById(R.id.btn_submit);
		SendSCBtn = findViewById(R.id.btn_send_kf);

		patientPrescriptionId = intent.getStringExtra("patientPrescriptionId");
		dialog_load = new DialogLoading(this);

		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			// Only this button adds "another"; both result-setting buttons return the launch
			// intent with its original extras.
			intent.putExtra("another", true);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_send_kf:
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * 提交至后台，保存处方 SendWay,（发送途径，APP app发送，CS 客服回访，WEIXIN 微信分享） 提交成功后返回结果并关闭页面
	 */
	private class ConfirmPrescriptionThread extends Thread {

		private String sendWay = "";

		ConfirmPrescriptionThread(String way) {
			sendWay = way;
		}

		@Override
		public void run() {
			try {
				boolean isOK = false;
				Map<String, String> params = new HashMap<String, String>();
				params.put("patientPrescriptionId", patientPrescriptionId);
				Log.e("patientPrescriptionId", patientPrescriptionId);
				params.put("sendWay", sendWay);
				Log.e("sendWay", sendWay);

				String resultStr = WebRequestUtils.getInstance(
						PrescriptionSendPicActivity.this
								.getApplicationContext()).synPost(
						"https://gateway.example/gateway/confirmPrescription.action", params);

				// An empty or null reply skips parsing, so isOK stays false and code 4 follows.
				if (resultStr == null || resultStr.length() <= 0) {
					// do nothing
				} else {
					Log.e("提交处方返回值", resultStr);
					JSONObject obj = new JSONObject(resultStr);
					String errorCode = obj.getString("errorCode");
					// A null guest fails this check, so the reply counts as a failure even when
					// the code is ACK.
					if (errorCode != null && errorCode.equals("ACK")
							&& guest != null) {
						if (guest.equals("0")) {
							// Stores the server's id in the shared field that the handler's code 1
							// copies into the result intent.
							patientPrescriptionId = obj.getString("result");
							orderNo = obj.getString("orderNo");
							if (patientPrescriptionId != null) {
								// 已发送
								handler.sendEmptyMessage(1);
								isOK = true;
							}
						} else if (guest.equals("1") || guest.equals("2")) {
							// With guest 1 or 2, only the WEIXIN and CS ways can set isOK; any
							// other send way falls through to code 4.
							if (sendWay.equals("WEIXIN")) {
								shareContent = obj
										.getString("wxPrescriptionDetailUrl");
								shareUrl = obj.getString("wxPrescriptionDesc");

								if (shareContent != null
										&& shareContent.length() > 0
										&& shareUrl != null
										&& shareUrl.length() > 0) {
									// 微信分享
									handler.sendEmptyMessage(2);
									isOK = true;
								}
							} else if (sendWay.equals("CS")) {
								// 服务端返回的提示信息
								String hintMsg = obj.getString("errorMsg");
								if (hintMsg != null && hintMsg.length() > 0) {
									// 客户回访
									Message msg = handler.obtainMessage(3);
									msg.obj = hintMsg;
									msg.sendToTarget();

									isOK = true;
								}

							}
						}
					}
				}

				if (!isOK) {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				handler.sendEmptyMessage(4);
			}
			// No Runnable was given to this Thread, so the inherited run does nothing.
			super.run();
		}

	}
}
