/*
 * Takes a mobile number, confirms it in a dialog, asks the server to send a verification code to
 * it and, on success, opens the code-check screen. onCreate fills the field from the SIM with any
 * "+86" prefix removed. A click goes to showConfirmDialog, which checks the input, and the
 * dialog's confirm calls getValidateCode, which posts asynchronously with this activity as
 * callback. The sended flag blocks repeat sends while a request is open; onSuccess hands the
 * account number to the handler, which starts the next screen and finishes this one.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect_2;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class GetValidateCodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	@ViewInject(click="click",id=R.id.register_btn_get_code)
	private Button registerBtn;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView tobackIV;	
	@ViewInject(id=R.id.register_et_mobile)
	private EditText mobileET;	
	private String mobile;	
	/**
	 * "" means no send is open and "Y" means one was started. onResume resets it before any click
	 * can read it.
	 */
	private String sended;
	/**
	 * Taken from the incoming intent, and passed unchanged to the server and to the next screen.
	 */
	private String opt;
	/**
	 * Set only from a successful response, just before the handler forwards it.
	 */
	private String accountNo;

	DialogSelect_2 dialogSelect2;

	/**
	 * Message 1 starts the check screen through its intent action. It reads the number from the
	 * field again, not from the mobile variable.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:				
				Intent intent = new Intent();
				intent.setAction("com.cyvonor.doctor.activity.checkValidateCode");
				intent.putExtra("mobile", mobileET.getText().toString());
				intent.putExtra("opt", opt);
				intent.putExtra("accountNo", accountNo);
				startActivity(intent);
				GetValidateCodeActivity.this.finish();
				break;

			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_validate_code);
		SIMCardInfo siminfo = new SIMCardInfo(this);  
		mobile = siminfo.getNativePhoneNumber();//号码可能带+86前缀，截取成11位格式
		if( mobile == null ){
			mobile = "";
		}else {
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}
		mobileET.setText(mobile);

		// Null if the caller gave no "opt" extra.
		opt = getIntent().getStringExtra("opt");
	}
	public void click(View v){
		switch (v.getId()) {
		case R.id.register_btn_get_code:
			showConfirmDialog();
			break;
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Coming back to this screen allows a new send, even if an earlier request has not
		// answered yet.
		sended = "";
		super.onResume();
	}

	private void showConfirmDialog() {
		if( !sended.equals("") ){
			Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
			return;
		}

		mobile = mobileET.getText().toString();
    	if( mobile == null || "".equals(mobile.trim()) ) {
    		Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
    		return;
    	}

    	// Only the length is checked. For example, 10 or 12 characters are refused, but 11
    	// characters that are not all digits pass.
    	if( mobile.length() != 11 ){
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
    		return;
    	}

		String msg = "我们将发验证码到以下号码： \n" + " +86 " + mobile;

		// Any button dismisses the dialog, but only rl_confirm goes on to send.
		dialogSelect2 = new DialogSelect_2(
				this,
				msg,
				"电话号码确认", "确定",
				"取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm:
								getValidateCode();
								break;
							default:
								break;
						}
						dialogSelect2.dismiss();
					}
				});
		dialogSelect2.show();
	}

	public void getValidateCode(){
		mobile = mobileET.getText().toString();
    	if( mobile == null || "".equals(mobile.trim()) ) {
    		Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
    		return ;
    	}    		
    	// Set before the request starts, so repeated confirms are refused until a failed or
    	// rejected request or onResume clears it.
    	sended= "Y";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("opt", opt);
		params.put("requestFrom", "fromDoctor");
		// The reply arrives through onSuccess or onFailure, and both check the URL to match this
		// request.
		WebRequestUtils.getInstance(GetValidateCodeActivity.this.getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action", params, this);
	}		
	@Override
	protected void onDestroy() {
		try {
			// dialogSelect2 is null until the first confirm dialog is made, so the call can throw.
			// The catch lets super.onDestroy still run.
			dialogSelect2.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	@Override
	public void onSuccess(String url, String json) {
		// Callbacks for other URLs are ignored.
		if( TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action")){
			Gson gson = new Gson();
			Result result = null;
			try {
				// A reply that cannot be parsed leaves result null and falls into the branch
				// below.
				result = gson.fromJson(json, Result.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			// A null result, a missing errorCode or a non-"ACK" code shows the server message if
			// there is one. In every such case, sended is cleared so a new send is possible.
			if( result == null || (result.getErrorCode() == null) || !"ACK".equals(result.getErrorCode())  ){
				sended = "";
				if (result != null) {
					Toast.makeText(GetValidateCodeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}else{
				accountNo = result.getAccountNo();
				handler.sendEmptyMessage(1);
			}

		}
	}

	@Override
	public void onFailure(String url) {
		// A failed request only clears the flag, and no message is shown.
		if( TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/sendMobileValidateCode.action")){
			sended="";
		}
	}

	@Override
	public void onLoading(long current, long total) {

	}
}
