/*
 * Lets a doctor reset a forgotten password by phone in two steps. First a validation code is
 * requested, then the mobile number, code and new password are posted to the gateway. Both posts
 * go through WebRequestUtils with this activity as the callback, and onSuccess and onFailure tell
 * the replies apart by task id, which is the request URL. The sended flag blocks repeat code
 * requests until the request fails or a 60-second countdown, driven by MyHandler messages with
 * what 2, runs out. A successful reset posts message 4, which returns the account number and
 * password to the caller and finishes the activity.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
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
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class ForgetPasswordActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText validateCodeET;
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button login;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(id = R.id.login_secret_code)
	private EditText passwordET;
	
	/**
	 * Holds "Y" while a code request is in flight or its countdown runs; any other value lets
	 * getValidateCode send again.
	 */
	private String sended; //是否验证码已发送
	private String accountNo;
	private String mobile;
	private String validateCode;
	private String opt;
	private String passwordVal;
	/**
	 * Set to 60 on an ACK reply and decremented once per counting() call.
	 */
	private int mCountdown; //重新发送验证码倒计时
	private MyHandler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		// The handler holds the activity only weakly, so delayed countdown messages still queued
		// do not keep it reachable.
		handler = new MyHandler(this);
		sended = "N";
		opt = "forgetPassword";
		
	}
	/**
	 * Dispatches by view id. On submit, the password is checked for at least 6 characters here,
	 * and updatePassword then checks every field again.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.get_validate_btn:
			getValidateCode();
			break;
		case R.id.login_btn_submit:
			passwordVal = passwordET.getText().toString().trim();
			if(passwordVal == null | (passwordVal.length() <6)){
				Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
			return;
			}
			updatePassword();
			break;
		default:
			break;
		}
	}
	
	public void getValidateCode(){
		if (sended.equals("Y") ) {
			Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
		}else{
			mobile = mobileET.getText().toString();
			if (mobile == null || "".equals(mobile.trim())) {
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
				return;
			}else if(mobile.length() != 11){
				Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
				return;
			}else if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				// Set before the asynchronous post so a second tap while it is in flight is
				// refused; onFailure, a non-ACK reply or the end of the countdown clears it.
				sended = "Y";
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				params.put("opt", opt);
				params.put("requestFrom", "fromDoctor");
				params.put("fromAccountType", "doctor");
				// The reply arrives in onSuccess or onFailure with this URL as its task id.
				WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/sendMobileValidateCode.action", params, this);
			}  	
		}
	}
	private void updatePassword(){
		mobile = mobileET.getText().toString().trim();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mobile.length() != 11){
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		validateCode = validateCodeET.getText().toString();
		if(validateCode == null ||"".equals(validateCode.trim())){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		passwordVal = passwordET.getText().toString().trim();
		if(passwordVal == null | (passwordVal.length() <6)){
			Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
		}
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is closed by onFailure or a non-ACK reply; on success the activity finishes.
		showLoadingDialog("更新中");
		Map<String, String> params = new HashMap<String, String>();
		params.put("opt", "doctor");
		params.put("mobile", mobile);
		params.put("password", passwordVal);
		params.put("validateCode", validateCode);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/updatePasswordV2.action", params, this);
	}

	@Override
	public void onFailure(String taskId) {
		// Task ids are matched against the exact URLs used in the posts, so a URL change must be
		// made in both places.
		if (TextUtils.equals(taskId, "https://m.clinic.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
		}else if (TextUtils.equals(taskId, "https://m.clinic.example/gateway/updatePasswordV2.action")) {
			hideLoadingDialog();
		}else if (TextUtils.equals(taskId, "https://m.clinic.example/gateway/checkValiateCode.action")) {
			hideLoadingDialog();
		}
		
	}
	@Override
	public void onSuccess(String taskId, String response) {
		Gson gs = new Gson();
		Result r = null;
		try {
			// A malformed body leaves r null, which both branches below treat as a failure,
			// showing an empty toast.
			r = gs.fromJson(response, Result.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		if (TextUtils.equals(taskId, "https://m.clinic.example/gateway/sendMobileValidateCode.action")) {
				if(r!=null && r.getErrorCode()!=null && "ACK".equals(r.getErrorCode())){
					// The first tick runs at once through message 2, and counting then reschedules
					// itself each second.
					mCountdown = 60;
					handler.sendEmptyMessage(2);
				}else{
					sended = "";
					Toast.makeText(this, r == null ? "" : r.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}else if(TextUtils.equals(taskId, "https://m.clinic.example/gateway/updatePasswordV2.action")){
				Log.e("重置密码返回值", response);
				if(r!=null && r.getErrorCode()!=null && "ACK".equals(r.getErrorCode())){
					// Only an ACK reply that carries an account number moves on to the success
					// path, through message 4 on the handler's thread.
					accountNo = r.getAccountNo();
					if(accountNo != null){
						handler.sendEmptyMessage(4);
						Log.e("accountNo!=null", accountNo);
					}
				}else{
					hideLoadingDialog();
					String msg = r == null ? "" : r.getMessage();
					Log.e("验证失败", msg);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			}
	}
	@Override
	public void onLoading(long total, long current) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	static class MyHandler extends Handler {
		WeakReference<ForgetPasswordActivity> mActivity;
		
		MyHandler(ForgetPasswordActivity activity) {
			mActivity = new WeakReference<ForgetPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			ForgetPasswordActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// 2: 倒计时, 4: 密码修改成功
			switch (msg.what) {
				case 2:
					activity.counting();
					break;
				case 4:
					activity.updateSuccess();
					break;
					
				default:
					break;
			}
		}

	}
	 /**
	  * Each call shows the remaining seconds, decrements them and reposts message 2 after 1000 ms.
	  * Starting from 60, the button shows 60 down to 1 over about a minute, and at 0 the label is
	  * restored and sending is allowed again.
	  */
	 private void counting() {
		if (mCountdown > 0) {
			registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
			mCountdown--;
			Message msg = handler.obtainMessage(2);
			handler.sendMessageDelayed(msg, 1000);
		} else {
			sended = "";
			registerBtn.setText("获取验证码");
		}
	 }
	 /**
	  * The caller receives accountNo and the new password as extras with RESULT_OK.
	  */
	 private void updateSuccess(){
		 Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
		 Intent intent = new Intent();
		 intent.putExtra("accountNo", accountNo);
		 intent.putExtra("password", passwordVal);
		 setResult(Activity.RESULT_OK, intent);
		 finish();
	 }
}
