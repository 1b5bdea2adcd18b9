/*
 * Lets a doctor account reset its withdrawal password: it first requests an SMS validation code
 * for an 11-character mobile number, then submits that code with a 4-character new password
 * encrypted by RSA2Util. Both requests go through WebRequestUtils.asynPost with this activity as
 * the callback, and onSuccess and onFailure tell them apart by URL. UI updates are routed through
 * MyHandler messages. The sended flag blocks repeat code requests while one is in flight or its
 * resend countdown is running.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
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

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ChangeWithdrawPasswordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;
	
	@ViewInject(id = R.id.login_btn_submit, click = "click")
	private Button submitBtn;

	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	
	@ViewInject(id = R.id.get_validate_btn, click = "click")
	private Button registerBtn;
    
    @ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	
	@ViewInject(id = R.id.et_password)
	private EditText passwordET;
	
	/**
	 * Seconds left before another code may be requested; set to 60 when the server accepts a code
	 * request and decremented once per countDown call.
	 */
	private int mCountdown;
	
	private MyHandler handler;
	
	private Context context;
	
	private String password;
	
	private String accountNo;
	
	private DialogMsgOpt forceDialog;
	
	private String opt;
	
	private String mobile;
	
	/**
	 * Holds "Y" while a code request is pending or counting down; set back to "" on resume, on
	 * failure, on rejection by the server and when the countdown ends.
	 */
	private String sended;
	
	private String code;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_withdraw_password);
		context=this;
		Intent intent=this.getIntent();
		opt="EditWithdrawPassword";
		accountNo=intent.getStringExtra("accountNo");
		
		handler=new MyHandler(this);
	}
	
	public void click(View v)
	{
		switch(v.getId())
		{
		case R.id.toback:
			finish();
			break;
		case R.id.login_btn_submit:
		    bindMobile();
			break;
		case R.id.get_validate_btn:
			getValidateCode();
			break;
		}
	}
	
	public void getValidateCode()
	{
		// onResume sets this field to "" before the user can click, so it is non-null here.
		if(sended.equals("Y"))
		{
			sendToast(handler, 1,0, "验证码已发送，请耐心等待");
			handler.sendEmptyMessage(1);
			return;
		}
		mobile=mobileET.getText().toString();
		if(mobile==null || "".equals(mobile.trim()))
		{
			sendToast(handler, 1,0, "请输入手机号");
			return;
		}
		// Only the length is checked: a 10-character entry is rejected, while any 11 characters
		// pass.
		if(mobile.length()!=11)
		{
			sendToast(handler, 1,0, "手机号输入不正确");
			return;
		}
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
		{
			// The flag is set before the request goes out, so a second tap during the network
			// round trip is refused instead of sending a duplicate code request.
			sended="Y";
			String url="https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action";
			Map<String,String> params=new HashMap<String,String>();
			params.put("mobile", mobile);
			params.put("opt", opt);
			params.put("requestFrom", "fromDoctor");
			WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(url, params, this);
		}
	}
	
	@Override
	protected void onResume() {
		// Reopens the resend gate every time the screen returns to the foreground.
		sended="";
		super.onResume();
	}
	
	private void updteMobileSuccess()
	{
		// The password is saved as an uppercase hex MD5 digest, 32 characters from 16 bytes. The
		// key is tied to the account; for example, accountNo "A1" gives the key
		// "withdraw_password_A1".
		String MD5password=new String(Hex.encodeHex(DigestUtils.md5(password.getBytes()))).toUpperCase();
		SharedPreferences sharedPreferences=this.getSharedPreferences();
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString("withdraw_password_"+accountNo, MD5password);
		editor.commit();
		forceDialog = new DialogMsgOpt(context, "密码修改成功", "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							finish();
							break;
						default:
							break;
						}
					}
				});
		forceDialog.show();
	}
	
	/**
	 * Each call updates the button label and reposts message 2 with a 1000 ms delay. Starting from
	 * 60, the label counts 60 down to 1 over about a minute, and the 61st call clears sended and
	 * restores the label.
	 */
	private void countDown()
	{
		try
		{
			if(mCountdown>0)
			{
				registerBtn.setText(getString(R.string.sendCodeAgainAfter,mCountdown));
				mCountdown--;
				Message msg=handler.obtainMessage(2);
				handler.sendMessageDelayed(msg, 1000);
			}
			else
			{
				sended="";
				this.registerBtn.setText("获取验证码");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void afterBindMobileSuccess()
	{
		// Zeroing the counter makes the next countDown call take the else branch, which restores
		// the button.
		mCountdown=0;
	}
	
	private void bindMobile()
	{
		mobile=mobileET.getText().toString().trim();
		if(mobile==null || "".equals(mobile.trim()))
		{
			sendToast(handler,1, 0,"请输入手机号");
			return;
		}
		if(mobile.length()!=11)
		{
			sendToast(handler,1, 0,"手机号输入不正确");
			return;
		}
		code=mValidateCodeET.getText().toString();
		if(code==null || "".equals(code.trim()))
		{
			sendToast(handler,1, 0,"请输入验证码");
			return;
		}
		password=passwordET.getText().toString();
		if(password==null || "".equals(password.trim()))
		{
			sendToast(handler,1, 0,"请输入新密码");
			return;
		}
		// Only the length is checked here, so any four characters are accepted.
		if(password.length()!=4)
		{
			sendToast(handler,1, 0,"请输入4位数字密码");
			return;
		}
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
		{
			String url="https://m.clinic-gateway.example/gateway/modifyWithdrawPassword.action";
			// The new password and the confirmation are encrypted separately from the same
			// plaintext.
			String newPasswordEnc=RSA2Util.encrypt(password);
			String confirmPasswordEnc=RSA2Util.encrypt(password);
			Map<String,String> params=new HashMap<String,String>();
			params.put("fromAccountType", "doctor");
			params.put("fromAccountNo", accountNo);
			params.put("password", newPasswordEnc);
			params.put("confirmPassword", confirmPasswordEnc);
			params.put("mobile", mobile);
			params.put("validateCode", code);
			params.put("opt", opt);
			// The loading dialog is hidden again in either onSuccess or onFailure.
			this.showLoadingDialog("更新中");
			WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(url, params, this);
		}
		else
		{
			sendToast(handler, 1,0, "请检查网络");
		}
	}

	@Override
	public void onLoading(long vlength, long tlength) {
		
	}

	@Override
	public void onSuccess(String url, String content) {
		// This also runs for the code request, which never showed a loading dialog.
		hideLoadingDialog();
		Result result=null;
		try
		{
			// A parse failure leaves result null, so code becomes "" and the request counts as
			// failed; only an errorCode of exactly "ACK" is treated as success.
			result= new Gson().fromJson(content, Result.class);
		}
		catch(JsonParseException e)
		{
			e.printStackTrace();
		}
		String code=null;
		if(result!=null)
		{
			code=result.getErrorCode();
		}
		if(code==null)
		{
			code="";
		}
		if(TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action"))
		{
			if(result!=null && "ACK".equals(code))
			{
				mCountdown=60;
				handler.sendEmptyMessage(2);
			}
			else
			{
				sended="";
				sendToast(handler, 1,0, result!=null && result.getMessage()!=null ? result.getMessage() : "网络异常,请稍后重试");
			}
		}
		else if(TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/modifyWithdrawPassword.action"))
		{
			if(result!=null && "ACK".equals(code))
			{
				// Saving the password and showing the dialog go through message 3, so they run on
				// the thread MyHandler was created on in onCreate.
				handler.sendEmptyMessage(3);
			}
			else
			{
				String message=result!=null && result.getMessage()!=null ? result.getMessage() : "网络异常,请稍后重试";
				Log.d("手机号更新失败", message);
				sendToast(handler, 1,0, message);
			}
		}
		
	}

	@Override
	public void onFailure(String urlString) {
		hideLoadingDialog();
		// Only the code request needs its gate reopened; every failure ends with the same toast.
		if(TextUtils.equals(urlString, "https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action"))
		{
			sended="";
		}
		else if(TextUtils.equals(urlString, "https://m.clinic-gateway.example/gateway/updateDoctorMobile.action")){
			
		}
		sendToast(handler,1,0, "网络异常,请稍后重试");
	}
	
	// 1: show pending toast, 2: countdown tick, 3: password changed
	static class MyHandler extends Handler {
		WeakReference<ChangeWithdrawPasswordActivity> mActivity;

		MyHandler(ChangeWithdrawPasswordActivity activity) {
			mActivity = new WeakReference<ChangeWithdrawPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ChangeWithdrawPasswordActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1: {
				
				activity.showToast();
				break;
			}
			case 2: {

				if(activity!=null)
				{
					activity.countDown();
				}
				break;
			}
			case 3: {
				
				activity.updteMobileSuccess();
			}
			break;
			}
		}
	}
	
	

}
