/*
 * Lets a doctor submit a prescription to the backend by one of three send ways and then open a
 * finished page. onCreate reads the launch intent's guest value to choose which buttons appear,
 * and loads the cached doctor record from shared preferences. Each send button starts a
 * ConfirmPrescriptionThread, which posts the prescription id and send way, parses the JSON reply
 * and reports through handler codes 1 to 4. Codes 1 and 3 chain to code 5, which reuses the launch
 * intent, now carrying added extras, to open PrescriptionFinishedActivity with request code 27. An
 * OK result for 27 is passed back to this activity's own caller.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 处方发送
 */
public class PrescriptionSendActivity extends Activity implements
		View.OnClickListener {

	private ImageView backIV;
	private Button sendBtn;
	private Button sendWXBtn;
	private Button SendSCBtn;
	private Context context;
	private Intent intent;
	private String patientPrescriptionId;
	private DialogLoading dialog_load;
	private String guest;
	private String shareContent;
	private String shareUrl;
	private String orderNo;
	private String doctorPic;
	private String doctorName;

	/**
	 * Built while the activity is constructed, so it runs on that thread's Looper; the worker
	 * thread posts codes here instead of touching views itself. Every code first dismisses the
	 * loading dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dialog_load.dismiss();
			switch (msg.what) {
			case 1:
				// Before sending code 1, the worker thread has already replaced
				// patientPrescriptionId and orderNo with the server's values, so these extras
				// carry the returned ids.
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("sendPrescription", true);
				intent.putExtra("chat", true);
				// 通知用户端
				sendNotifyToAppUser(intent.getStringExtra("drugType"),
						patientPrescriptionId, orderNo,
						intent.getStringExtra("patientAccountNo"));
				String content1 = (String) msg.obj;
				Toast.makeText(PrescriptionSendActivity.this, content1,
						Toast.LENGTH_SHORT).show();
				// Chains to code 5 so the finished page opens right after the toast is queued.
				this.sendEmptyMessage(5);
				break;
			case 2:
				// 微信分享
				sendBtn.setEnabled(true);
				break;
			case 3:
				// 客户回访
				String content = (String) msg.obj;
				Toast.makeText(PrescriptionSendActivity.this, content,
						Toast.LENGTH_SHORT).show();
				this.sendEmptyMessage(5);
				break;
			case 4:
				sendBtn.setEnabled(true);
				Toast.makeText(PrescriptionSendActivity.this, "处方发送失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				intent.setClass(PrescriptionSendActivity.this,
						PrescriptionFinishedActivity.class);
				// Request code 27 is the one onActivityResult checks.
				startActivityForResult(intent, 27);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_send);

		
		dialog_load = new DialogLoading(this);
		intent = getIntent();
		guest = intent.getStringExtra("guest");
		backIV = findViewById(R.id.toback);
		sendBtn = findViewById(R.id.btn_submit);
		sendWXBtn = findViewById(R.id.btn_send_wx);
		SendSCBtn = findViewById(R.id.btn_send_kf);
		
		// Only guest "0" shows the APP send button; any other value, including a missing extra
		// (null), shows the WeChat and customer-service buttons instead.
		if(guest != null && guest.equals("0")){
			sendBtn.setVisibility(View.VISIBLE);
			sendWXBtn.setVisibility(View.GONE);
			SendSCBtn.setVisibility(View.GONE);
		}else{
			sendBtn.setVisibility(View.GONE);
			sendWXBtn.setVisibility(View.VISIBLE);
			SendSCBtn.setVisibility(View.VISIBLE);
		}
		
		patientPrescriptionId = intent.getStringExtra("patientPrescriptionId");
		
		dialog_load = new DialogLoading(this);

		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		sendWXBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);
		
		// The doctor JSON is stored under "doctor" plus the login name, e.g. login "abc" gives key
		// "doctorabc". If the stored JSON is malformed, the exception is swallowed and doctorName
		// and doctorPic stay null.
		SharedPreferences sp = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String loginname = sp.getString("loginname", "");
		String doctor = sp.getString("doctor" + loginname, "");
		if(!doctor.equals("")){
			Gson gson = new Gson();
			try {
				Doctor doctor_obj = gson.fromJson(doctor,Doctor.class);
				if(doctor_obj != null){
					doctorName = doctor_obj.getName();
					doctorPic = doctor_obj.getPic();
				}
			} catch (JsonSyntaxException e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			// Disabled to block repeat submits; handler codes 2 and 4 turn it back on.
			sendBtn.setEnabled(false);
			dialog_load.show();
			// 选中APP发送
			new ConfirmPrescriptionThread("APP").start();
			break;
		case R.id.btn_send_wx:
			// 选中微信分享
			new ConfirmPrescriptionThread("WEIXIN").start();
			break;
		case R.id.btn_send_kf:
			dialog_load.show();
			// 选中客户回访
			new ConfirmPrescriptionThread("CS").start();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 27:
			// Any result other than RESULT_OK leaves this page open so the doctor can choose
			// again.
			if (resultCode == Activity.RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from dismissing is caught, so super.onDestroy still runs.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}

		super.onDestroy();
	}

	/**
	 * 提交至后台，保存处方 SendWay,（发送途径，APP app发送，CS 客服回访，WEIXIN 微信分享） 提交成功后 ,跳转至处方发送成功页面
	 */
	private class ConfirmPrescriptionThread extends Thread {

		private String sendWay = "";

		ConfirmPrescriptionThread(String way) {
			sendWay = way;
		}

		@Override
		public void run() {
			// isOK stays false unless a branch succeeds. An empty reply, a non-ACK code, a null
			// guest or a guest other than 0, 1 or 2 therefore ends in code 4.
			try {
				boolean isOK = false;
				Map<String, String> params = new HashMap<String, String>();
				params.put("patientPrescriptionId", patientPrescriptionId);
				Log.e("patientPrescriptionId", patientPrescriptionId);
				params.put("sendWay", sendWay);
				Log.e("sendWay", sendWay);
				
				String resultStr = WebRequestUtils.getInstance(
						PrescriptionSendActivity.this.getApplicationContext())
						.synPost("https://gateway.example/gateway/confirmPrescription.action", params);

				if (resultStr == null || resultStr.length() <= 0) {
					// do nothing
				} else {
					Log.e("提交处方返回值", resultStr);
					JSONObject obj = new JSONObject(resultStr);
					// getString throws JSONException when the key is absent, which lands in the
					// catch and sends code 4.
					String errorCode = obj.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")
							&& guest != null) {
						if (guest.equals("0")) {
							// Overwrites the shared field with the server's id, which the handler
							// then reads for code 1.
							patientPrescriptionId = obj.getString("result");
							orderNo = obj.getString("orderNo");
							if (patientPrescriptionId != null) {
								// 已发送
								Message msg = handler.obtainMessage(1);
								msg.obj = "处方已发送";
								msg.sendToTarget();
								isOK = true;
							}
						} else if (guest.equals("1") || guest.equals("2")) {
							// With guest 1 or 2, only the WEIXIN and CS ways can succeed; APP
							// leaves isOK false.
							if (sendWay.equals("WEIXIN")) {
								shareUrl = obj.getString("wxPrescriptionDetailUrl");
								shareContent = obj
										.getString("wxPrescriptionDesc");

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

	// 发送通知，当前为空实现
	private void sendNotifyToAppUser(final String drugType,
			final String patientPrescriptionId, final String orderNo,
			final String userId) {
	}

}
