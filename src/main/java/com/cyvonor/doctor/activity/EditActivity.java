/*
 * Runs a single-text-field editing screen in one of three flows, chosen by launch extras: save a
 * patient's memo to the server and the local database, send a rejection for a medicine request, or
 * hand the edited text back to the caller. onCreate picks the layout, and only the default layout
 * turns on memo mode. onClick checks memo mode first, then opt, and otherwise falls back to the
 * plain edit. Server results reach the main thread through MyHandler as message codes 1, 4 and 99,
 * which lead to afterUpdatePatientInfo, afterRejectSuccess or an error toast.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleSideTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑通用页面
 */
public class EditActivity extends BaseActivity implements View.OnClickListener ,WebRequestUtils.CallBack<String>{

	private ImageView mBackIV;
	private TextView mtitleTV;
	private TitleSideTextView tvCancel, tvSubmit;
	private EditText mEditText;
	private Button mConfirmBtn;
	private Context context;
	private String content;
	private String memo;
	private Patient patient;
	private int position;
	private SharedPreferences sharedata;
	private String accountNo;
	private MyHandler handler;
	/**
	 * True only when neither the "number" nor the "isWide" extra is set, and onClick tests it
	 * before opt, so a reject request is sent only from one of those two layouts.
	 */
	private Boolean isUpdateMemo = false;
	/**
	 * Both come straight from intent extras and stay null when the caller omits them.
	 */
	private String opt = "", optId = ""; //指定操作方法（拒绝开药申请），要处理的信息Id（订单no）
	private DialogMsgOpt forceDialog = null;
	private DialogSelect existDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");

		// "number" takes precedence over "isWide" when both are set.
		boolean isNum = getIntent().getBooleanExtra("number", false);
		boolean isWide=getIntent().getBooleanExtra("isWide",false);
		opt = getIntent().getStringExtra("opt");
		optId = getIntent().getStringExtra("optId");
		if (isNum) {
			setContentView(R.layout.activity_edit_number);
		} else if(isWide){
			setContentView(R.layout.activity_edit_wide);
		}else {
			setContentView(R.layout.activity_edit);
			isUpdateMemo = true;
		}
		mtitleTV = findViewById(R.id.title_tv);
		mEditText = findViewById(R.id.register_et_validate_code);
		mConfirmBtn = findViewById(R.id.register_btn_code_submit);
		mBackIV = findViewById(R.id.toback);

		String title = getIntent().getStringExtra("title");
		mtitleTV.setText(title);
		content = getIntent().getStringExtra("content");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		// Defaults to -1; any position of 0 or more limits input to 3 characters, but onClick only
		// returns a position above 0, so position 0 is limited yet never sent back.
		position = getIntent().getIntExtra("position", -1);
		if(!UtilString.isBlank(title)){
			if(title.equals("处方备注")){
				mEditText.setHint("如：中药加工注意事项，患者邮寄地址等");
			}else if(title.equals("拒绝开药申请")){
				mEditText.setHint("拒绝原因，可以不填写");
				mConfirmBtn.setText("拒绝开药");
			}
		}else{
			mEditText.setHint("");
		}

		if (position > -1) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		}
		// Memo mode replaces the title from the intent set above and passes the handler and 500 to
		// openKeyboard.
		if (isUpdateMemo) {
			mtitleTV.setText("修改备注");
			mBackIV.setVisibility(View.VISIBLE);
			mConfirmBtn.setVisibility(View.VISIBLE);
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
			openKeyboard(handler, 500);
		} else {
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
		}
		// The prefilled content is also the baseline that the plain edit flow compares against to
		// detect an unchanged text.
		if (content != null) {

			mEditText.setText(content);
			mEditText.setSelection(content.length());
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it reachable, and drops them once
	 * it is gone. Code 1 carries the memo in obj, code 4 the reject response in the data bundle,
	 * and code 99 an error text in the bundle.
	 */
	static class MyHandler extends Handler {
		WeakReference<EditActivity> mActivity;

		MyHandler(EditActivity activity) {
			mActivity = new WeakReference<EditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EditActivity act = mActivity.get();
			if (act == null) {
				return;
			}

			switch (msg.what) {
			case 1:
				act.afterUpdatePatientInfo((String) msg.obj);
				break;
			case 4:
                act.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
				break;
            case 99:
            	Toast.makeText(act, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}
	/**
	 * 拒绝开药申请成功后处理方法
	 * @param resultJsonStr
	 */
	private void afterRejectSuccess(String resultJsonStr) {
		// A blank response is ignored: no dialog appears and the screen stays open.
		if(UtilString.isBlank(resultJsonStr)){
			return;
		}
		try {
			JSONObject jo = new JSONObject(resultJsonStr);
			// Only a response with errorCode shows a dialog. "ACK" closes the screen with
			// RESULT_OK once confirmed, while any other code shows the server message and leaves
			// the screen open to retry. A missing "message" key throws a JSONException, which is
			// only logged.
			if(jo.has("errorCode")){
				String errorCode = jo.getString("errorCode");
				String message = jo.getString("message");
				if("ACK".equals(errorCode)){
					//拒绝成功
					forceDialog = new DialogMsgOpt(context, message, "确定",new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(v.getId() == R.id.rl_confirm_btn){
								forceDialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						}
					});
					forceDialog.show();
				}else{
					//拒绝失败
					forceDialog = new DialogMsgOpt(context, message, "确定",new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(v.getId() == R.id.rl_confirm_btn){
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改备注回调
	 * 
	 * @param memo
	 */
	private void afterUpdatePatientInfo(String memo) {
		// The patient is non-null here because updatePatientMemo returns before sending when it is
		// null; the memo is set on this copy before the local row is overwritten.
		patient.setMemo(memo);
		FinalDb db = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true,
				4, new FinalDbUpdateListener());
		// Single quotes are doubled so the account number stays inside the SQL literal, e.g. a'b
		// becomes 'a''b'.
		db.update(patient, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
		Intent i = new Intent();
		i.putExtra("patient", patient.getAccountNo());
		i.setAction("action.updatePatient");
		sendBroadcast(i);
		// setResult ignores this intent's target class; only the memo extra reaches the caller.
		Intent intent = new Intent(EditActivity.this, PatientActivity.class);
		intent.putExtra("memo", memo);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLoading(long total, long current) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_tv:
			finish();
			break;
		case R.id.register_btn_code_submit:
			if (isUpdateMemo) {
				updatePatientMemo();
			} else if(!UtilString.isBlank(opt)){//拒绝开药逻辑
				// The trimmed text is stored in content before the thread starts, because the
				// thread reads that field as the reason. Any opt other than "rejectMedicine" does
				// nothing.
				content = mEditText.getText().toString().trim();
				if(opt.equals("rejectMedicine")){
					
					new submitRejectThread().start();
				}
			}else {
				
				// Null content counts as empty. For example, with content "abc" and typed " abc ",
				// the trimmed text equals "abc", so the screen closes without RESULT_OK.
				if (content == null) {
					content = "";
				}
				String cont = mEditText.getText().toString().trim();
				
				Intent intent = new Intent();
				if (cont.equals(content)) {
					finish();
				} else {
					if (position > 0) {
						intent.putExtra("position", position);
					}
					intent.putExtra("content", cont);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		case R.id.toback:
			// Hides the keyboard before finishing; any failure there is only logged.
			try {
				// 隐藏软键盘
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(mEditText.getWindowToken(),
								0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		}

	}
	/**
	 * Does a blocking post off the main thread using the accountNo, optId and content fields set
	 * on the main thread. Its result or failure goes back through the handler as code 4 or code
	 * 99.
	 */
	private class submitRejectThread extends Thread{
		@Override
		public void run() {
			
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("orderNo", optId);
				params.put("reason", content != null ? content : "");
				String path = "https://m.clinic.example/gateway/doctorRejectMedicineInquiry.action";
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, params);
				Log.e("请求返回", result);
				Message msg = EditActivity.this.handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", result);
				EditActivity.this.handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = EditActivity.this.handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				EditActivity.this.handler.sendMessage(msg);
				super.run();
			}
			
		}
		

	}

	/**
	 * Keeps the trimmed text in memo, which onSuccess later posts as message 1. With no network it
	 * returns without any message.
	 */
	private void updatePatientMemo() {
		
		memo = mEditText.getText().toString().trim();

		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}
		if (patient == null) {
			Toast.makeText(EditActivity.this, "出现异常,请重试", Toast.LENGTH_SHORT)
					.show();
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}
		
		// Every stored patient field is sent, with only the memo taken from the input.
		Map<String, String> params = new HashMap<String, String>();
		params.put("patientAccountNo", patient.getAccountNo());
		params.put("fullName", patient.getFullName());
		params.put("mobile", patient.getMobile());
		params.put("sex", patient.getSex());
		params.put("marriage", patient.getMarriage());
		params.put("birthday", patient.getBirthday());
		params.put("memo", memo);
		params.put("cityName", patient.getCityName());
		params.put("doctorAccountNo", patient.getDoctorAccountNo());
		params.put("pic", patient.getPic());
		
		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/updatePatientInfo.action", params, this);
		
	}
	
	
	@Override
	public void onSuccess(String url, String res) {
		// The response body is not inspected, so any success callback for this URL counts as a
		// saved memo.
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/updatePatientInfo.action")) {
			handler.obtainMessage(1, memo).sendToTarget();
		}
	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/updatePatientInfo.action")) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the activity.
		if(forceDialog != null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	

	

}
