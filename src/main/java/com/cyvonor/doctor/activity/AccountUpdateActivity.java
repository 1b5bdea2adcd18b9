/*
 * Lets the signed-in doctor edit one text field named by the intent's editField extra. The screen
 * opens with the old text and a title chosen from the field key. On submit, the trimmed text is
 * either returned to the caller at once or, when submitUpdate is true (the default), posted to the
 * server on a background thread with the account number and field key. The thread reports back
 * through MyHandler: message 1 closes the screen with the new text as the result, and message 2
 * shows an error toast. newContent is set on the UI thread before the thread starts, and both the
 * thread and the success path read it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 *编辑医生信息的单个文本字段（擅长、简介、主诉/现病史、处理）
 */
public class AccountUpdateActivity extends BaseActivity {

	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id=R.id.title_tv)
	private TitleTextView tvTitle;
	@ViewInject(id=R.id.et_content)
	private EditText etContent;
	@ViewInject(click="click",id=R.id.btn_submit)
	private Button btnSubmit;
	
	private String oriContent="";
	private String newContent="";
	private String editField;
	private MyHandler handler;

	private String doctorAccountNo;
	private SharedPreferences sharedata;
	/**
	 * False means the caller only wants the edited text back and saves it itself.
	 */
	private boolean submitUpdate=true;//是否提交上传服务器


	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_update);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// The account number is read from the "data" preferences under "loginname", and is an
		// empty string when nothing is stored there.
		doctorAccountNo=sharedata.getString("loginname", "");
		
		editField = this.getIntent().getStringExtra("editField");
		oriContent = this.getIntent().getStringExtra("oriContent");
		submitUpdate = this.getIntent().getBooleanExtra("submitUpdate",true);
		
		// Null extras become empty strings so the equals checks below cannot throw; an unknown key
		// leaves the layout's default title.
		editField=(editField==null)?"":editField;
		oriContent=(oriContent==null)?"":oriContent;
		
		etContent.setText(oriContent);
		if(editField.equals("summary")){
			tvTitle.setText("擅长");
		}else if(editField.equals("description")){
			tvTitle.setText("简介");
		}else if(editField.equals("chief")){
			tvTitle.setText("主诉/现病史");
		}else if(editField.equals("treatment")){
			tvTitle.setText("处理");
		}
		// The handler is created here because the worker thread posts to it once submit is
		// pressed.
		handler = new MyHandler(this);
	}
	
	
	 public void click(View view){
			int id=view.getId();
			switch(id){
			case R.id.toback:
				this.finish();
				break;
			case R.id.btn_submit:
				// The text is trimmed, so whitespace-only input is sent or returned as an empty
				// string.
				newContent=etContent.getText().toString().trim();
				if(submitUpdate){
					showLoadingDialog();
					// The loading dialog shown before this stays up until MyHandler hides it on
					// message 1 or 2.
					new updateDoctorInfoThread().start(); 
				}else{
					//不提交服务器，直接返回新内容
					Intent intent=new Intent();
					intent.putExtra("newContent", newContent);
					setResult(RESULT_OK, intent);
					this.finish();
				}
				break;
			default:
				break;
			}
		}
	
	private class updateDoctorInfoThread extends Thread{
		public void run(){
			super.run();
			boolean isUpdated=false;
			// This default is shown if the server answers without a usable message.
			String analysisErrMsg="更新失败";
			try{
				// 设置参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("content", newContent);
				params.put("fieldName", editField);
				
				String path = "https://api.clinic.example/gateway/updateDoctorInfo.action";
				WebRequestUtils loader = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = loader.synPost(path, params);
				if (resultJsonStr != null) {
					Gson g = new Gson();
					Result result = g.fromJson(resultJsonStr, Result.class);
					// Only an errorCode of exactly "ACK" counts as success.
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(1);
						isUpdated=true;
					} else{
						String serverMsg= result.getMessage();
						if(!TextUtils.isEmpty(serverMsg)){
							analysisErrMsg=serverMsg;
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				analysisErrMsg="网络异常，请稍后重试";
			}
			// A null response, a non-ACK reply or an exception all reach this point with isUpdated
			// false, so each ends in message 2.
			if(!isUpdated){
				//如果没有设置成功
				Message msg=handler.obtainMessage(2);
				msg.getData().putString("errorMsg", analysisErrMsg);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * A weak reference lets a finished activity be collected while a message is still pending;
	 * such messages are then dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<AccountUpdateActivity> mActivity;

		MyHandler(AccountUpdateActivity activity) {
			mActivity = new WeakReference<AccountUpdateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AccountUpdateActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1: // 成功设置
				theActivity.processAfterUpdateSuccess();
				break;
			case 2: // 未成功设置
				theActivity.hideLoadingDialog();
				String errorMsg=msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	private void processAfterUpdateSuccess() {
		hideLoadingDialog();
		Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show();
		
		//设置成功，返回
		Intent intent=new Intent();
		// The result uses the same "newContent" extra as the no-submit branch, so the caller reads
		// it the same way either way.
		intent.putExtra("newContent", newContent);
		setResult(RESULT_OK, intent);
		this.finish();
	}
}
