/*
 * Submits a new prescription to the server as soon as the screen opens, while showing the drug
 * list, diagnosis, inquiry fee and remark from the intent extras. On an "ACK" reply the background
 * thread stores the returned prescription id and total price and posts message 1, so the main
 * thread shows the total. The buy button then forwards the incoming intent, with the id added, to
 * the signature screen. A successful result from that screen is handed back to this screen's
 * caller before it closes.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.WebRequestUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class PrescribeLastConfirmMedicineActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	private Intent intent;
	private List<Medicine> mPrescribeList;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	private PrescribeDoneMedicineAdapter mDrugAdapter;
	@ViewInject(click = "click", id = R.id.buy_btn)
	private Button saveBtn;
	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	private String patientPrescriptionId;
	private String totalPrice;
	private String dosage;
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	private String diagnosis;
	private String doctorAccountNo;
	private String patientAccountNo;
	private String remark;
	private String drugType;
	private int inquiryFee;
	private int qty;
	private String recordContent;
	@ViewInject(id = R.id.inquiry_fee_tv)
	private TextView mInquiryFeeTV;
	private String usage;
	/**
	 * Starts as true, but onCreate always replaces it with the "common" extra, which defaults to
	 * false.
	 */
	private boolean addToCommon = true;// 是否加入常用
	private String dataJson;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// toPlainString keeps the text free of exponent notation, for example "1E+2" is
				// shown as "总价: 100元".
				mTotalFeeTV.setText("总价: "+new BigDecimal(totalPrice).toPlainString() + "元");
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_medicine_last_confirm);
		intent = getIntent();
		
		dataJson = intent.getStringExtra("dataJson");
		usage = intent.getStringExtra("usage");
		dosage = intent.getStringExtra("dosage");
		dosage = "dosage";
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent");
		inquiryFee = intent.getIntExtra("inquiryFee", 0);
		remark = intent.getStringExtra("remark");
		drugType = intent.getStringExtra("drugType");
		qty  = intent.getIntExtra("qty", 0);
		addToCommon = intent.getBooleanExtra("common", false);
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		// The submit starts before the views are filled; its reply reaches the screen only through
		// message 1.
		new AddPrescriptionThread().start();
		initView();
	}

	private void initView() {
		if (mPrescribeList != null) {
			mDrugAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList, false);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		mDiagnosisTV.setText(diagnosis);
		// For example, a fee of 20 is shown as "20元".
		mInquiryFeeTV.setText(inquiryFee + "元");
		mRemarksTV.setText(remark);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.buy_btn:
			// The id is set only by a successful submit, so while it is null or empty the button
			// shows a retry message.
			if (patientPrescriptionId != null && !patientPrescriptionId.equals("")) {
				// The incoming intent is reused, so every extra this screen received also goes to
				// the signature screen.
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.setClass(this, SignatureActivity.class);
				startActivityForResult(intent, 27);

			} else {
				Toast.makeText(this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed signature leaves this screen open so the doctor can press the
		// button again.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class AddPrescriptionThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				// The ids, quantity, usage and dosage are sent as fixed values here, whatever the
				// extras held.
				params.put("doctorPrescriptionId", "");
				Log.e("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				Log.e("hospitalId", "");
				params.put("qty", "1");
				Log.e("qty", "1");
				params.put("usage", "详见说明书");
				params.put("dosage", "详见说明书");
				params.put("diagnosis", diagnosis);
				params.put("recordContent", recordContent);
				// Log.e throws on a null message, so a missing drug type extra aborts the submit
				// through the catch below.
				params.put("inquiryFee", inquiryFee + "");
				Log.e("inquiryFee", inquiryFee + "");
				params.put("memo", remark);
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
				// The boolean is sent as "true" or "false".
				params.put("common", addToCommon + "");
				Log.e("common", addToCommon + "");
				params.put("dataJson", dataJson);
				String result = WebRequestUtils
						.getInstance(PrescribeLastConfirmMedicineActivity.this.getApplicationContext())
						.synPost("https://m.clinic-gateway.example/gateway/addPrescriptionV2.action", params);
				if (result != null && result.length() > 0) {
					// getString throws when a key is missing, which lands in the catch and leaves
					// the id unset.
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// The "result" value holds the new prescription id that the buy button
						// needs.
						patientPrescriptionId = jsonObject.getString("result");
						totalPrice = jsonObject.getString("totalPrice") ;
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				// Any failure is only printed; the id stays unset, so the buy button keeps showing
				// the retry message.
				e.printStackTrace();
			}
			super.run();
		}
	}
}
