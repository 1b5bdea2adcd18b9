/*
 * Lets a doctor account bind a mobile number and set a login password using an SMS validation
 * code. onCreate prefills the number from the SIM card and reads accountNo from the launching
 * intent. click routes taps to getValidateCode or bindMobile, which check the input and post
 * asynchronously with this activity as the callback. onSuccess and onFailure tell the two requests
 * apart by URL and pass follow-up work to MyHandler: message 1 shows a toast, 2 runs one countdown
 * tick, 3 finishes binding. The sended flag and mCountdown are shared by the code request, the
 * countdown and onResume.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 绑定手机号界面
 * 
 */
public class BindMobileActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{ 
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button submitBtn;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.rl_privacy)
	private LinearLayout mPolicyLL;
	
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;
	
	/**
	 * Created in onCreate; every toast, countdown tick and success step goes through it, so they
	 * run on the thread whose looper it was bound to.
	 */
	private MyHandler handler;
	/**
	 * Seconds left before another code may be requested; set to 60 when the send request gets an
	 * ACK, then lowered by one per tick.
	 */
	private int mCountdown;
	
	private String mobile;
	private String code;
	private String mSecretCode;
	private String opt;
	private String accountNo;
	/**
	 * "Y" while a code request or its countdown is pending; reset to "" in onResume, in onFailure
	 * for the send request, and when the countdown reaches zero.
	 */
	private String sended;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_mobile);
		
		SIMCardInfo simCardInfo = new SIMCardInfo(this);
		mobile = simCardInfo.getNativePhoneNumber();
		// The SIM number may be unavailable, so the field falls back to empty.
		if (mobile == null){
			mobile = "";
		} else if (mobile.startsWith("+86")) {
			mobile = mobile.substring(3);
		}
		mobileET.setText(mobile);
		Intent intent = getIntent();
		// Fixed operation name, sent with both the code request and the bind request.
		opt = "bindMobile";
		accountNo = intent.getStringExtra("accountNo");
		handler= new MyHandler(this);
	}
	public void click(View view){
		switch(view.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.get_validate_btn:
				getValidateCode();
				break;
			// Opens the service agreement page in WebViewActivity.
			case R.id.rl_privacy:{
				Intent intent = new Intent();
				intent.setClass(BindMobileActivity.this, WebViewActivity.class);
				intent.putExtra("pageUrl","https://m.clinic.example/service-agreement.jsp");
				startActivity(intent);
				break;
			}
			case R.id.login_btn_submit:
				bindMobile();
				break;
		}
	}

	public void getValidateCode(){//获取验证码
		// A repeat tap while a request or countdown is pending only shows a toast; onResume has
		// already set sended to "" before the first tap can happen.
		if (sended.equals("Y")){
			sendToast(handler, 1,0,"验证码已发送，请耐心等待");
			handler.sendEmptyMessage(1);
			return;
		}
		
		mobile = mobileET.getText().toString();
		if (mobile==null || "".equals(mobile.trim())) {
			sendToast(handler, 1,0,"请输入手机号");
			return;
		}
		// Only the length is checked, not whether every character is a digit.
		if (mobile.length()!=11) {
			sendToast(handler, 1,0,"手机号输入不正确");
			return;
		}
		
		// With no network this returns without a toast and leaves sended unchanged.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			return;
		}
		// Set before posting so that a second tap during the request is refused.
		sended = "Y";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("opt", opt);
		params.put("requestFrom", "fromDoctor");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/sendMobileValidateCode.action",params,this);
	}
	
	@Override
	protected void onResume() {
		sended = "";
		super.onResume();
	}
	
	/**
	 * One tick shows the remaining seconds, decrements the count and re-posts message 2 after 1000
	 * ms. Starting from 60, the button counts 60 down to 1 over about a minute, and the tick at 0
	 * clears sended and restores the label.
	 */
	private void countDown(){
		try {
			if (mCountdown>0){
				registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
				mCountdown--;
				Message msg = handler.obtainMessage(2);
				handler.sendMessageDelayed(msg, 1000);
			}else{
				sended="";
				registerBtn.setText("获取验证码");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void afterBindMobileSuccess() {//绑定成功
		// With the count at zero, any tick still queued takes the reset branch instead of
		// scheduling another.
		mCountdown=0;
		SharedPreferences sharedata = getSharedPreferences();
		SharedPreferences.Editor ed = sharedata.edit();
		ed.putString("IMUserMobile", mobile);
		ed.putString("loginname", accountNo);
		ed.commit();
		
		// The per-account first-use flag defaults to true when it has never been stored, which
		// sends the user to LoadingActivity; otherwise the user goes straight to IndexActivity.
		Boolean IMUserFirstUse = sharedata.getBoolean("emchatfirstuse"+accountNo, true);
		if (IMUserFirstUse==true){
			Intent intent = new Intent(BindMobileActivity.this, LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(BindMobileActivity.this, IndexActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		}
	}
	
	private void bindMobile(){
		mobile = mobileET.getText().toString().trim();
		if (mobile==null || "".equals(mobile.trim())) {
			sendToast(handler, 1,0,"请输入手机号");
			return;
		}
		if (mobile.length()!=11) {
			sendToast(handler, 1,0,"手机号输入不正确");
			return;
		}
		code = mValidateCodeET.getText().toString();
		if (code==null || "".equals(code.trim())) {
			sendToast(handler, 1,0,"请输入验证码");
			return;
		}
		mSecretCode = mSecretCodeET.getText().toString().trim();
		// The password must be at least 6 characters after trimming.
		if (mSecretCode == null ||mSecretCode.length()<6){
			sendToast(handler, 1,0,"请设置不少于6位登录密码");
			return;
		}
		
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			sendToast(handler, 1,0,"请检查网络");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountType", "doctor");
		params.put("mobile", mobile);
		params.put("newPassword", mSecretCode);
		params.put("validateCode", code);
		params.put("accountNo", accountNo);
		params.put("opt", opt);

		// The dialog is hidden in onSuccess or onFailure.
		showLoadingDialog("处理中");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/im/bindMobile.action",params,this);
	}
	@Override
	public void onLoading(long total, long current) {
		
	}
	@Override
	public void onSuccess(String url, String result) {
		hideLoadingDialog();
		Gson gson = new Gson();	
		Result resp = null;
		try {
			// A body that cannot be parsed leaves resp null, which is reported below as a network
			// error.
			resp = gson.fromJson(result,Result.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		// A missing error code becomes "", so the comparisons below need no null check.
		String errorCode  = resp!=null?resp.getErrorCode():null;
		if (errorCode==null){
			errorCode = "";
		}
		if(TextUtils.equals(url,"https://m.clinic.example/gateway/sendMobileValidateCode.action")){
			// Only "ACK" counts as success, and it starts the 60-second countdown.
			if (resp != null && "ACK".equals(errorCode)) {
				mCountdown=60;
				handler.sendEmptyMessage(2);
			}else{
				sendToast(handler, 1,0,resp!=null?resp.getMessage():"网络异常");
			}
		}else if(TextUtils.equals(url,"https://m.clinic.example/im/bindMobile.action")){
			if (resp != null && "ACK".equals(errorCode)) {
				// The work after a successful bind runs through message 3 on the handler.
				handler.sendEmptyMessage(3);
			}else{
				String message = resp!=null?resp.getMessage():"网络异常";
				Log.d("绑定手机号失败", String.valueOf(message));
				sendToast(handler, 1,0,message);
			}
		}		
	}
	@Override
	public void onFailure(String url) {
		hideLoadingDialog();
		if(TextUtils.equals(url,"https://m.clinic.example/gateway/sendMobileValidateCode.action")){
			// Only a failed code request clears the flag, so the user can request a code again.
			sended="";
		}else if(TextUtils.equals(url,"https://m.clinic.example/im/bindMobile.action")){
		
		}
		sendToast(handler, 1,0,"网络异常");
	}
	
	/**
	 * A static class holding only a weak reference, so queued delayed messages do not keep a
	 * finished activity reachable.
	 */
	static class MyHandler extends Handler{
		WeakReference<BindMobileActivity> mActivity;
		
		MyHandler(BindMobileActivity activity){
			super();
			mActivity = new WeakReference<BindMobileActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			BindMobileActivity activity = mActivity.get();
			// If the activity has already been collected, the message is dropped.
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.showToast();
				break;
			case 2:
				if (activity != null) {
					activity.countDown();
				}
				break;
			case 3:
				if (activity != null) {
					activity.afterBindMobileSuccess();
				}
			}
		}
	}
}
