/*
 * Opens a prescription screen and immediately starts a background thread. The thread posts the
 * doctor and patient account numbers from the launching intent, plus fixed "picture" values for
 * the image fields, to the addPicturePrescription endpoint. The reply is only written to the log.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyvonor.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片处方
 * */
public class PicturePrescriptionActivity extends BaseActivity {
	private Intent intent;
	
	private String accountNo;
	private String patientAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe);
		
		intent = getIntent();
		
		// Either extra is null if the launching intent omits it. The thread reads both fields, so
		// they are set before it starts.
		accountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		new AddPicPrescriptionThread().start();
	}
	
	private class AddPicPrescriptionThread extends Thread{

		@Override
		public void run() {
			Map<String, String> map = null;
			try {
				map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("picType", "picture");
				map.put("picPath", "picture");
				map.put("doctorSignPic", "picture");
				map.put("patientAccountNo", patientAccountNo);
				String url = "https://m.clinic.example/gateway/addPicturePrescription.action";
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, map);

				// Null or empty replies are skipped. Exceptions are caught and printed, so nothing
				// reaches the screen either way.
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					Log.e("提交图片处方返回值",resultJsonStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
