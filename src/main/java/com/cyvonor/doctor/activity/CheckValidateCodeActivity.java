/*
 * Verifies an SMS code for the mobile number passed in the intent, then opens the next step of
 * registration or password recovery. Submitting posts the code, mobile and opt to the server
 * asynchronously. onSuccess parses the reply into a Result and posts message 1 or 2 to MyHandler,
 * which runs afterSuccess or afterFailure on the main thread. afterSuccess picks the next screen
 * by intent action according to opt.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class CheckValidateCodeActivity extends BaseActivity  implements WebRequestUtils.CallBack<String> {

	// 手机号
	private String mobile;
	// 验证码
	private String code;
	private MyHandler handler;
	@ViewInject(id = R.id.register_tv_mobile)
	private TextView mobileTV;
	@ViewInject(id = R.id.register_et_validate_code)
	private EditText codeET;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.register_tv_not_receive)
	private TextView notReceiveTV;
	/**
	 * Taken from the intent and sent with the request; "register" chooses the register action, and
	 * any other value chooses the forgot-password action.
	 */
	private String opt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_validate_code);
		handler = new MyHandler(this);
		mobile = getIntent().getStringExtra("mobile");
		mobileTV.setText("+86 " + mobile);
		codeET.setOnFocusChangeListener(focusListener);
		opt = getIntent().getStringExtra("opt");
	}

	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus && view.getId() == R.id.register_et_validate_code) {
				// Clears the field only when it holds the placeholder text exactly, so a code
				// already typed is kept.
				if (codeET.getText().toString().equals("请输入验证码")) {
					codeET.setText("");
				}
			}
		}
	};

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		// Closing returns to the previous screen, where a new code can be requested.
		case R.id.register_tv_not_receive:
			finish();
			break;
		case R.id.register_btn_code_submit:
			checkValidateCode();
			break;
		}
	}
	/**
	 * 校验手机验证码
	 */
	public void checkValidateCode() {
		try {
			code = codeET.getText().toString();
			// Blank or whitespace-only input stops with a toast and sends nothing.
			if (code == null || "".equals(code.trim())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("validateCode", code);
			params.put("mobile", mobile);
			params.put("opt", opt);
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/checkValiateCode.action", params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}

	@Override
	public void onSuccess(String addr, String responseStr) {
		// Matches the request address so replies for any other request are ignored.
		if (TextUtils.equals(addr,
				"https://m.clinic-gateway.example/gateway/checkValiateCode.action")) {
			Gson gson = new Gson();
			// A failed Gson parse is treated like an empty body, which gives a null result.
			Result result;
			// A body that Gson cannot parse ends as a null result and takes the failure branch.
			try {
				result = gson.fromJson(responseStr, Result.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
				result = null;
			}
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {
				handler.sendEmptyMessage(1);
			} else {
				Message msg = handler.obtainMessage(2);
				// Passes the server's message text, or null when nothing was parsed, for
				// afterFailure to toast.
				msg.getData().putString("resultJsonStr", result != null ? result.getMessage() : null);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFailure(String api) {
	}

	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler {
		WeakReference<CheckValidateCodeActivity> mActivity;

		MyHandler(CheckValidateCodeActivity activity) {
			mActivity = new WeakReference<CheckValidateCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CheckValidateCodeActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.afterSuccess();
				break;
			case 2:
				Bundle data = msg.getData();
				theActivity.afterFailure(data.getString("resultJsonStr"));
				break;
			default:
				break;
			}
		}
	}

	private void afterFailure(String errorMsg) {
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	private void afterSuccess() {
		Intent intent = new Intent();
		// Starts the next screen by implicit action and leaves this one open.
		if (opt.equals("register")) {
			intent.setAction("com.cyvonor.doctor.activity.register");
		} else {
			intent.setAction("com.cyvonor.doctor.activity.forgetPassword");
		}
		intent.putExtra("mobile", mobile);
		startActivity(intent);
	}
}
