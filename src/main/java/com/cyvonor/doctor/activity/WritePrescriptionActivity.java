/*
 * Lets a doctor type a text prescription for the patient named by the "patientAccountNo" extra.
 * Submitting first asks for confirmation in an AlertDialog. Confirming posts the text
 * asynchronously with this activity as the callback. onSuccess decides whether the screen closes
 * or a failure toast is shown.
 */
package com.cyvonor.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.tsz.afinal.annotation.view.ViewInject;

public class WritePrescriptionActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.et_writeprescription_content)
	private EditText etContent;

	@ViewInject(id = R.id.btn_submit, click = "click")
	private Button btnSubmit;
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;
	private String mAccountNo;
	private String patientAccountNo;
	private SharedPreferences sharedata;
	/**
	 * Holds the confirmation dialog so onSuccess can dismiss it. It is set only after the network
	 * check passes.
	 */
	private DialogInterface mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writeprescription);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
	}

	// 提交处方
	private void submitPrescription(DialogInterface dialog) {
		// 检查网络
		boolean netWorkAvail = NetworkUtil.isNetworkAvail(MyApplication.getInstance());

		// Returns before mDialog is stored, so the confirmation dialog is left as it was.
		if (!netWorkAvail) {
			Toast.makeText(WritePrescriptionActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = dialog;
		String content = etContent.getText().toString();
		// Empty text only shows a toast. No request is sent and the dialog is not dismissed here.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "处方内容不可以为空", Toast.LENGTH_SHORT).show();
		} else {

			Map<String, String> params = new HashMap<String, String>();

			params.put("fromAccountNo", mAccountNo);
			params.put("fromAccountType", "doctor");
			// Null if the activity was started without the extra.
			params.put("patientAccountNo", patientAccountNo);
			params.put("picType", "text");
			params.put("content", content);

			// Returns at once; the reply arrives in onSuccess with this same URL.
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway-host.example/gateway/addPicturePrescription.action", params, this);

		}

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:

			finish();

			break;
		case R.id.btn_submit:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示");
			dialog.setMessage("您确认要提交该处方吗?");
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitPrescription(dialog);
				}
			});
			dialog.show();
			break;

		}
	}

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper. Failure toasts
	 * posted here show on that thread whichever thread calls onSuccess. Only what == 0 is handled.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(WritePrescriptionActivity.this, "处方提交失败", Toast.LENGTH_SHORT).show();
			}

		};
	};

	@Override
	public void onSuccess(String url, String t) {
		// Success is matched on the URL because this activity is the callback for every request it
		// starts. A reply whose errorCode is not ACK shows the failure toast and keeps the screen;
		// otherwise it dismisses and finishes only when a dialog was stored.
		if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/addPicturePrescription.action")) {
			String errorCode = "";
			try {
				// Malformed JSON or a missing errorCode leaves errorCode empty, which counts as a
				// failure below.
				errorCode = new JSONObject(t).getString("errorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!"ACK".equals(errorCode)) {
				mhandler.sendEmptyMessage(0);
			} else if (mDialog != null) {
				mDialog.dismiss();
				finish();
			}
		}
	}

	@Override
	public void onFailure(String strMsg) {

	}

	@Override
	public void onLoading(long count, long current) {

	}

}
