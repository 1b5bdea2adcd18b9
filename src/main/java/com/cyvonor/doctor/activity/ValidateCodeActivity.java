/*
 * Runs the phone-verification screen for either registering or resetting a doctor's password,
 * depending on the "opt" intent extra. In register mode the user requests a code, the code is
 * checked, and on success the mobile number and password go to the app's register action. In
 * forgetPassword mode the number, code and new password are sent in a single request, and on
 * success the credentials are stored before moving on to the loading or index screen. Every
 * request goes through WebRequestUtils with this activity as the callback, and onSuccess/onFailure
 * tell them apart by the request URL. The sended flag, together with the handler-driven countdown,
 * blocks repeat code requests.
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
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SIMCardInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 手机验证码界面
 */
public class ValidateCodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;

    @ViewInject(id = R.id.title_tv)
    private TextView mTitleTV;

    @ViewInject(id = R.id.login_validate_code)
    private EditText mValidateCodeET;
    @ViewInject(click = "click", id = R.id.login_tv_agreement)
    private TextView mAgreementTV;
    @ViewInject(click = "click", id = R.id.login_tv_policy)
    private TextView mPolicyTV;

    @ViewInject(id = R.id.login_secret_code)
    private EditText mSecretCodeET;

    @ViewInject(click = "click", id = R.id.get_validate_btn)
    private Button registerBtn;
    @ViewInject(id = R.id.login_phone_no)
    private EditText mobileET;

    @ViewInject(click = "click", id = R.id.register_btn_code_submit)
    private Button mBtnSubmit;

    /**
     * sended is "Y" from the moment a code request starts until the countdown ends or the request
     * fails, and "" otherwise; onResume turns null into "" before click can read it.
     */
    private String mobile,opt, sended, code;
    private String mSecretCode;

    private DialogLoading dialog_load;
    private String accountNo;
    /**
     * Seconds left before another code may be requested; it is set to 60 on a successful send and
     * lowered by one on each message 2.
     */
    private int mCountdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_code);
		// The SIM number may be null; a leading "+86" is removed so that a number like "+86"
		// followed by 11 digits leaves just the 11 digits, which matches the length check in
		// click.
		mobile = new SIMCardInfo(this).getNativePhoneNumber();
		if(mobile == null) {
			mobile = "";
		} else if (mobile != null && mobile.startsWith("+86")) {
			mobile = mobile.substring(3);
		}
		mobileET.setText(mobile);
		dialog_load = new DialogLoading(this);

		// opt controls both the title and which submit path click takes; only "forgetPassword"
		// changes the title.
		opt = getIntent().getStringExtra("opt");
		if (opt != null && opt.equals("forgetPassword")){
			mTitleTV.setText("重置密码");
		}
	}

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.get_validate_btn:

                // This equals call relies on onResume having already replaced a null sended with
                // "".
                if (sended.equals("Y")) {
                    Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
                } else {
                    mobile = mobileET.getText().toString();
                    if (mobile == null || "".equals(mobile.trim())) {
                        Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    } else if (mobile.length() != 11) {
                        Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
                    } else {
                        getValidateCode();
                    }
                }
                break;

            case R.id.register_btn_code_submit:
                mSecretCode = mSecretCodeET.getText().toString().trim();
                // The password must be at least 6 characters after trimming.
                if (mSecretCode == null | mSecretCode.length() < 6) {
                    Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
                } else {
                    // An opt value other than "register" or "forgetPassword" makes submit do
                    // nothing.
                    if (opt.equals("register")){
                        checkValidateCode();
                    }else if (opt.equals("forgetPassword")){
                        updatePassword();
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Runs before the user can interact, so click never sees a null sended.
        if (sended == null) {
            sended = "";
        }
        super.onResume();
    }

    /**
     * sended is set to "Y" before the request goes out, so taps made while it is in flight get the
     * "already sent" toast. It is cleared again on an error reply or a failure. With no network,
     * nothing is sent and no message is shown.
     */
    public void getValidateCode() {
        mobile = mobileET.getText().toString();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            sended = "Y";
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", mobile);
            params.put("opt", opt);
            params.put("requestFrom", "fromDoctor");
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway.example/gateway/sendMobileValidateCode.action", params, this);
        }

    }

    /**
     * Handler on the main thread for UI steps triggered by responses: 2 is a countdown tick, 3
     * follows a passed code check, and 4 follows a successful password reset.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // The first tick shows 60, turns the button gray and schedules the next tick
                    // one second later. After sixty ticks mCountdown reaches 0, so about a minute
                    // later sended is cleared and the button becomes green again.
                    if (mCountdown > 0) {
                        registerBtn.setText(getString(R.string.sendCodeAgainAfter,mCountdown));
                        if (mCountdown == 60) {
                            registerBtn.setBackgroundResource(R.drawable.btn_shape_gray);
                        }
                        mCountdown--;
                        Message message = handler.obtainMessage(2);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        sended = "";
                        registerBtn.setText("获取验证码");
                        registerBtn.setBackgroundResource(R.drawable.btn_shape_green);
                    }
                    break;
                case 3:
                    // The password is read again because the user may have edited it while the
                    // check request was running.
                    mSecretCode = mSecretCodeET.getText().toString().trim();
                    if (mSecretCode == null | mSecretCode.length() < 6) {
                        Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
                    } else {

                        Intent intent = new Intent();
                        mobile = mobileET.getText().toString();
                        if (mobile == null || "".equals(mobile.trim())) {
                            Toast.makeText(ValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                        } else {

                                intent.putExtra("mobile", mobile);
                                intent.putExtra("secretcode", mSecretCode);
                                // The action is implicit, but setPackage limits delivery to
                                // activities inside this app.
                                intent.setAction("com.cyvonor.doctor.activity.register");
                                intent.setPackage(getPackageName());
                                startActivity(intent);
                        }
                    }

                    break;
                case 4:
                    dialog_load.dismiss();
                    gotoIndex();
                    break;
            }
        }
    };


    /**
     * The account number and password are written to the "data" preferences before navigation. The
     * first-use flag is keyed per account and defaults to true, so an account never seen before
     * goes to LoadingActivity. Both branches call finish, so back does not return here.
     */
    private void gotoIndex() {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // 存储
        editor.putString("loginname", ValidateCodeActivity.this.accountNo);
        editor.putString("loginpassword", ValidateCodeActivity.this.mSecretCode);
        editor.commit();
        Boolean firstUse = sp.getBoolean("emchatfirstuse" + ValidateCodeActivity.this.accountNo, true);
        if (firstUse) {
            Intent intentToLoading = new Intent(ValidateCodeActivity.this, LoadingActivity.class);
            intentToLoading.putExtra("USERID", ValidateCodeActivity.this.accountNo);
            intentToLoading.putExtra("initChatListnerer", "Y");
            startActivity(intentToLoading);
            finish();
        } else {
            Intent intentToMain = new Intent(ValidateCodeActivity.this, IndexActivity.class);
            intentToMain.putExtra("USERID", ValidateCodeActivity.this.accountNo);
            intentToMain.putExtra("initChatListnerer", "Y");
            startActivity(intentToMain);
            finish();
        }
    }

    /**
     * The request uses the mobile field as it was last set by onCreate, click or getValidateCode;
     * it is not re-read from the input box here.
     */
    public void checkValidateCode() {
        code = mValidateCodeET.getText().toString();
        if (code == null || "".equals(code.trim())) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("validateCode", code);
            params.put("mobile", mobile);
            params.put("opt", opt);
            dialog_load.show();
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway.example/gateway/checkValiateCode.action", params, this);
        } else {
            Toast.makeText(this, "请确认网络已开启", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * 忘记密码时更新密码
     */
    private void updatePassword() {
        // This mode checks all three inputs itself, because click only checks the password before
        // calling here.
        mobile = mobileET.getText().toString().trim();
        if (mobile == null || "".equals(mobile.trim())) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (mobile.length() != 11) {
            Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        code = mValidateCodeET.getText().toString();
        if (code == null || "".equals(code.trim())) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        mSecretCode = mSecretCodeET.getText().toString().trim();
        if (mSecretCode == null | mSecretCode.length() < 6) {
            Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
        }
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Map<String, String> params = new HashMap<>();
            // This local opt hides the field, so this request always sends "doctor" whatever mode
            // the intent chose.
            String opt = "doctor";
            params.put("opt",opt);
            Log.e("opt","doctor");
            params.put("mobile", mobile);
            Log.e("mobile", mobile);
            params.put("password", mSecretCode);
            params.put("validateCode", code);
            dialog_load.show();
            WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway.example/gateway/updatePasswordV2.action", params, this);
        }
    }

	/**
	 * A response counts as success only when it parses to a Result whose error code is exactly
	 * "ACK". A null parse result shows an empty toast.
	 */
	@Override
	public void onSuccess(String url, String result) {
        if (TextUtils.equals(url, "https://m.gateway.example/gateway/sendMobileValidateCode.action")) {
            Result re = new Gson().fromJson(result, Result.class);
            // Clearing sended lets the user ask again right away instead of waiting for a
            // countdown that never started.
            if (re == null || re.getErrorCode() == null || !"ACK".equals(re.getErrorCode())) {
                sended = "";
                Toast.makeText(this, re == null ? "" : re.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                mCountdown = 60;
                handler.sendEmptyMessage(2);
            }
        }else if (TextUtils.equals(url, "https://m.gateway.example/gateway/updatePasswordV2.action")){
            Log.e("重置密码返回值",result);
            Result re = new Gson().fromJson(result, Result.class);
            if (re == null || re.getErrorCode() == null || !"ACK".equals(re.getErrorCode())) {
                // The loading dialog shown by updatePassword is dismissed here on error; on
                // success it stays open until message 4 dismisses it.
                dialog_load.dismiss();
                String msg = (re == null || re.getMessage() == null) ? "" : re.getMessage();
                Log.e("验证失败",msg);
                Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
            } else {
                // Only a non-null account number leads on to gotoIndex through message 4.
                accountNo = re.getAccountNo();
                if (accountNo != null){
                    handler.sendEmptyMessage(4);
                    Log.e("accountNo!=null",accountNo);
                }
            }
        }else if (TextUtils.equals(url, "https://m.gateway.example/gateway/checkValiateCode.action")) {
            // The dialog is dismissed before the result is examined, so it closes whether the
            // check passes or not.
            dialog_load.dismiss();
        	Result re = new Gson().fromJson(result, Result.class);
        	if(re == null
        			|| re.getErrorCode() == null
        			|| !"ACK".equals(re.getErrorCode())) {
                Toast.makeText(this, re == null ? "" : re.getMessage(), Toast.LENGTH_SHORT).show();
        	} else {
                // Message 3 checks the password and number again and then starts registration.
                handler.sendEmptyMessage(3);
            }
        }
	}

	@Override
	public void onFailure(String url) {
        if (TextUtils.equals(url, "https://m.gateway.example/gateway/sendMobileValidateCode.action")){
            sended = "";
        }else if (TextUtils.equals(url, "https://m.gateway.example/gateway/updatePasswordV2.action")){
            if (dialog_load != null) {
                dialog_load.dismiss();
            }
        }else if (TextUtils.equals(url, "https://m.gateway.example/gateway/checkValiateCode.action")){
            if (dialog_load != null) {
                dialog_load.dismiss();
            }
        }
	}

	/**
	 * Upload and download progress is not shown on this screen.
	 */
	@Override
	public void onLoading(long count, long current) {
	}

}
