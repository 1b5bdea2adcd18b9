/*
 * Screen for changing a doctor's mobile number: the user requests a validation code for a new
 * number, then submits the number and code. Both requests are asynchronous posts whose replies
 * arrive in onSuccess or onFailure, which tell them apart by URL. Follow-up UI work goes through
 * MyHandler: 1 shows a queued toast, 2 drives a once-a-second resend countdown, and 3 shows the
 * success dialog that returns the new number to the caller. The sended flag blocks repeat code
 * requests while one is pending or counting down.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class UpdateMobileActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	
	
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;		
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(click = "click" ,id = R.id.login_btn_submit)  
	private Button submitBtn;
	@ViewInject(click = "click" ,id = R.id.get_validate_btn) 
	private Button registerBtn;	
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;
	private DialogMsgOpt forceDialog;	
	
	private MyHandler handler;
	private Context context;
	/**
	 * Taken from the launching intent and sent as fromAccountNo in the update request.
	 */
	private String accountNo;
	/**
	 * Seconds left before another code may be requested; set to 60 by an ACK code reply and
	 * lowered by countDown.
	 */
	private int mCountdown;
	/**
	 * Fixed to "EditMobile" in onCreate and sent as both opt and requestFrom.
	 */
	private String opt;
	private String mobile;
	private String code;

	/**
	 * "Y" while a code request is pending or the countdown runs; onResume, a failed code request
	 * and the end of the countdown reset it to empty.
	 */
	private String sended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_mobile);
		context=this;
		Intent intent = getIntent();
		opt="EditMobile";
		accountNo=intent.getStringExtra("accountNo");
		handler = new UpdateMobileActivity.MyHandler(this);
	}
	

	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.login_btn_submit:
			bindMobile();
			break;
		case R.id.get_validate_btn:
			getValidateCode();
			break;
		case R.id.toback:
			finish();
			break;
		}
	}
	
	 /**
	  * Refuses a repeat while sended is "Y", then requires a non-blank number exactly 11
	  * characters long, checking length only. The flag is set before posting so a second tap
	  * cannot send again. With no network nothing is sent and no message is shown.
	  */
	 public void getValidateCode() {
		   
			if(sended.equals("Y")){
				sendToast(handler, 1, 0, "验证码已发送，请耐心等待");
				handler.sendEmptyMessage(1);
				return;				
			}
			mobile=mobileET.getText().toString();			
			if (mobile == null || "".equals(mobile.trim())) {
				sendToast(handler, 1, 0, "请输入手机号");
				return;
			}
			if (mobile.length()!=11) {
				sendToast(handler, 1, 0, "手机号输入不正确");
				return;
			}
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				sended="Y";
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				params.put("opt", opt);
				params.put("requestFrom",opt);
				WebRequestUtils httpUtils = WebRequestUtils.getInstance(getApplicationContext());
				httpUtils.asynPost("https://m.gateway-host.example/gateway/sendMobileValidateCode.action", params, this);
			}
			return;
		}
	 
	    @Override
	    protected void onResume(){
	        // Clears the pending flag each time the screen returns, so a code can be requested
	        // again even if an earlier countdown is still ticking.
	        sended = "";
	        super.onResume();
	    }

		

	/**
	 * Confirm returns RESULT_OK with the text now in the phone field as newMobile, then closes the
	 * screen.
	 */
	private void updteMobileSuccess() {
		forceDialog = new DialogMsgOpt(context, "手机号更换成功", "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							String newMobile=mobileET.getText().toString();
							Intent data=new Intent();
							data.putExtra("newMobile",newMobile);
							setResult(RESULT_OK,data);
							finish();
							break;
						}
					}
				});
		forceDialog.show();
	}

	/**
	 * Runs once per message 2: while mCountdown is above zero it shows the seconds left, lowers
	 * the count and posts message 2 again after 1000 ms. Starting from 60 it shows 60 down to 1
	 * over about a minute, and the next call resets the button and sended.
	 */
	private void countDown() {
		try {
			if (mCountdown > 0) {
				registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
				mCountdown--;
				Message msg = handler.obtainMessage(2);
				handler.sendMessageDelayed(msg, 1000);
			} else {
				sended = "";
				registerBtn.setText("获取验证码");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting the count to 0 makes the next countDown call end the countdown.
	 */
	private void afterBindMobileSuccess() {
		mCountdown = 0;
	}

	/**
	 * Checks the trimmed number (non-blank, 11 characters), a non-blank code and network access,
	 * each failure showing a toast. It then posts with selfInfo "1" behind a loading dialog that
	 * onSuccess or onFailure hides.
	 */
	private void bindMobile() {
		mobile=mobileET.getText().toString().trim();	
		if (mobile == null || "".equals(mobile.trim())) {
			sendToast(handler, 1, 0, "请输入手机号");
			return;
		}
		if (mobile.length()!=11) {
			sendToast(handler, 1, 0, "手机号输入不正确");
			return;
		}
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			sendToast(handler, 1, 0, "请输入验证码");
			return;
		}
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			sendToast(handler, 1, 0, "请检查网络");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountType", "doctor");
		params.put("fromAccountNo", accountNo);
		params.put("mobile", mobile);
		params.put("validateCode", code);
		params.put("opt",opt);
		params.put("selfInfo","1");
		showLoadingDialog("更新中");
		WebRequestUtils httpUtils = WebRequestUtils.getInstance(getApplicationContext());
		httpUtils.asynPost("https://m.gateway-host.example/gateway/updateDoctorMobile.action", params, this);
	}
	
	
	@Override
	public void onSuccess(String url, String responseString) {
		hideLoadingDialog();
		Result result = null;
		try {
			// If parsing throws, result stays null and the reply is handled like a non-ACK one.
			result = new Gson().fromJson(responseString, Result.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		String responseType = result != null ? result.getErrorCode() : null;
		responseType = responseType == null ? "" : responseType;
		// Empty responses parse to null; they and replies without a message fall back to the generic network error text
		String message = result != null && result.getMessage() != null ? result.getMessage() : "网络异常,请稍后重试";
		// An ACK code reply starts the 60-second countdown; any other reply clears the flag so the
		// user can retry.
		if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/sendMobileValidateCode.action")) {
			if (result != null && "ACK".equals(responseType)) {
				mCountdown = 60;
				handler.sendEmptyMessage(2);
			} else {
				sended = "";
				sendToast(handler, 1, 0, message);
			}
		} else if(TextUtils.equals(url,"https://m.gateway-host.example/gateway/updateDoctorMobile.action")){
			// An ACK update reply reaches the success dialog through message 3, on the handler.
			if (result != null && "ACK".equals(responseType)) {
				handler.sendEmptyMessage(3);
			} else {
				Log.d("手机号更新失败",message);
				sendToast(handler, 1, 0, message);
			}
		}
	}

	/**
	 * Any failed request shows the generic network toast; only a failed code request also clears
	 * sended.
	 */
	@Override
	public void onFailure(String url) {
		hideLoadingDialog();
		if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
		} else if(TextUtils
				.equals(url, "https://m.gateway-host.example/gateway/updateDoctorMobile.action")){
			
		}
		sendToast(handler, 1, 0, "网络异常,请稍后重试");
	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * Holds the activity weakly and drops messages once it is gone; message 1 calls showToast to
	 * show the text queued through sendToast.
	 */
	static class MyHandler extends Handler {
		WeakReference<UpdateMobileActivity> mActivity;

		MyHandler(UpdateMobileActivity activity) {
			mActivity = new WeakReference<UpdateMobileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final UpdateMobileActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.showToast();
				break;
			case 2:
				if (theActivity != null)
					theActivity.countDown();
				break;
			case 3:
				theActivity.updteMobileSuccess();
				break;
			}
		}
	}
}
