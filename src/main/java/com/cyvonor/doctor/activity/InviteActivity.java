/*
 * Lets a doctor send an invitation text message to a patient, and returns the patient account
 * number to the caller once the server accepts it. onCreate reads the doctor login name from the
 * "data" preferences and the patient account and mobile from the launching intent, then starts
 * GetInviteContentThread, whose invite text reaches the screen as handler message 1. The submit
 * button starts InviteThread, which posts the doctor account, patient account and mobile. An "ACK"
 * reply sends message 2, which finishes with RESULT_OK. Worker threads never touch views directly;
 * they only post to handler.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 邀请患者进行就诊
 */
public class InviteActivity extends Activity implements View.OnClickListener{

	private EditText mobileET;
    private TextView contentTV;
    private ImageView backIV;
    private Button sendBtn;
    
	private String mAccountNo;//医生登录名
	private String patientAccountNo;//患者账号
	private String mobile;//患者手机号
	
	private Intent intent;
	/**
	 * Request guard: 1 while an InviteThread is running, 0 otherwise. onClick sets it on the main
	 * thread, and the worker thread clears it when its run ends.
	 */
	private int sending = 0;
	
	/**
	 * Built with no looper argument, so it binds to the looper of the thread that creates the
	 * activity, the main thread, and handleMessage may update views. Message 1 carries the invite
	 * text in obj, and message 2 means the invitation was accepted.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case 1:
        		contentTV.setText((String) msg.obj);
        		break;
        	case 2:
        		Toast.makeText(InviteActivity.this, "邀请短信已发送", Toast.LENGTH_SHORT).show();
    			// The result intent is the one that started this activity with patientAccountNo
    			// added, so the caller gets back its own extras plus the account.
    			intent.putExtra("patientAccountNo", patientAccountNo);
    			setResult(Activity.RESULT_OK, intent);
    			finish();
        		break;
        	}
     }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite);
		
		intent = getIntent();
		
		// 读取医生账户登录名
		SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		mobile = intent.getStringExtra("mobile");
		
		backIV = findViewById(R.id.toback);
		sendBtn = findViewById(R.id.btn_submit);
		contentTV = findViewById(R.id.content_et);
		mobileET = findViewById(R.id.mobile_et);
		
		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		
		// A mobile passed in by the caller is shown and locked, so submit uses it rather than
		// anything typed.
		if( mobile != null && mobile.length() > 0){
			mobileET.setText(mobile);
			mobileET.setEnabled(false);
		}
		
		//加载邀请内容
		new GetInviteContentThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// Only an empty stored mobile is replaced by the typed one; once it is set, later taps
			// do not read the field again.
			if( mobile == null || mobile.length() == 0){
				mobile = mobileET.getText().toString().trim();
			}
			
			if( mobile.length() == 0){
				Toast.makeText(InviteActivity.this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
			} else {
				// Stops a second tap from starting a parallel request; sending returns to 0 once
				// the request ends, whatever the server answers.
				if (sending == 0) {
					sending = 1;
					new InviteThread().start();
				} else {
					Toast.makeText(InviteActivity.this, "邀请发送中...", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}
	
	//邀请短信接口
	private class InviteThread extends Thread {
        /**
         * Reports success only through handler message 2; every other outcome ends with sending
         * back at 0 and no message.
         */
        @Override
        public void run() {
            try {
                String url = "https://m.clinic.example/gateway/inviteRegister.action";
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", mAccountNo);
                Log.e("doctorAccountNo", mAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
                map.put("mobile", mobile);
                Log.e("mobile", mobile);
                
        		// synPost blocks until the reply arrives, which is why this runs off the main
        		// thread.
        		String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, map);
        		
        		// An empty or null reply does nothing here; sending is cleared once the request ends.
        		if(result != null && result.length() > 0){
        			Log.e("提交邀请返回值", result);
        			JSONObject json = new JSONObject(result);
					// getString throws JSONException when errorCode is absent, and the catch below
					// then clears sending.
					String message = json.getString("errorCode");
					
                	// Any code other than "ACK" leaves the screen open with no message.
                	if( message != null && message.equals("ACK")){//提交成功
                		handler.sendEmptyMessage(2);
                		sending = 0;
                	}
        		}
            } catch (Exception e) {
            	sending = 0;
            	e.printStackTrace();
            }
            sending = 0;

            // The thread was built without a Runnable, so Thread.run here does nothing more.
            super.run();
        }
    }
	
	//获取邀请短信内容接口
	private class GetInviteContentThread extends Thread {
        /**
         * On "ACK" the inviteContent text is sent as message 1; on any failure contentTV keeps the
         * text it already has.
         */
        @Override
        public void run() {
            try {
                String url = "https://m.clinic.example/gateway/loadInviteContent.action";
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", mAccountNo);
                Log.e("doctorAccountNo", mAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo", patientAccountNo);
        		
        		String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, map);
        		
        		if(result != null && result.length() > 0){
        			Log.e("提交处方返回值", result);
        			JSONObject json = new JSONObject(result);
					String message = json.getString("errorCode");
					
                	if( message != null && message.equals("ACK")){//提交成功
 						String inviteContent = json.getString("inviteContent");
 						
 						Message msg = handler.obtainMessage(1);
 						msg.obj = inviteContent;
 						msg.sendToTarget();
                	}
        		}
            } catch (Exception e) {
            	e.printStackTrace();
            }

            super.run();
        }
    }
}
