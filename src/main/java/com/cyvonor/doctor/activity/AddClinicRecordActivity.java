/*
 * Screen where a doctor enters a clinical diagnosis and record text and picks a dosage form before
 * moving on to a prescribing screen. onCreate fills the fields from a passed MedicalRecord, from
 * intent extras, or from the first matching PatientRecord row in the local FinalDb. It also
 * preselects a form from the drugType, processWay and zwType extras through
 * processWay2CurrentIndex and showDosageForm. The chosen form is kept in index; onClick checks
 * both texts, then opens a prescribing screen (request 27) or the photo-prescription screen
 * (request 28). onActivityResult closes this screen when either returns RESULT_OK, except when
 * request 27 returns with "another" set to true.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientRecord;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AddClinicRecordActivity extends BaseActivity implements View.OnClickListener {
	private FinalDb finalDb;
	private EditText mDiagnosisET, mRecordET;
	private TextView mNameTV;
	private ImageView backIV;
	private Button submitBtn, submitPicBtn;
	private TextView tv_dosageforms_1;
	private TextView tv_dosageforms_2;
	private TextView tv_dosageforms_4;
	private TextView tv_dosageforms_5;
	private TextView tv_dosageforms_6;
	private TextView tv_dosageforms_7;
	private TextView tv_dosageforms_9;
	
	/**
	 * Tag value of the selected dosage-form view, used by setProcessWay on submit. It starts at 1
	 * without any view being disabled, so submitting without a tap sends the index 1 settings.
	 */
	private int index = 1;
	
	private Patient patient;
	/**
	 * Set to 1 by setProcessWay for the ZY forms 2, 3, 5 and 9 and never reset to 0, so later
	 * submits from this screen keep sending qty 1.
	 */
	private int qty = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clinic_record);

		// Opens the local database with debug on, schema version 4 and FinalDbUpdateListener for
		// upgrades; it is only read here, in the PatientRecord lookup.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		mNameTV = findViewById(R.id.patient_fullname_et);
		mDiagnosisET = findViewById(R.id.patient_diagnosis_et);
		mRecordET = (EditText) findViewById(R.id.patient_medical_content_et);
		submitBtn = findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		
		tv_dosageforms_1 = this.findViewById(R.id.tv_dosageforms_1);
		tv_dosageforms_2 = this.findViewById(R.id.tv_dosageforms_2);
		tv_dosageforms_4 = this.findViewById(R.id.tv_dosageforms_4);
		tv_dosageforms_5 = this.findViewById(R.id.tv_dosageforms_5);
		tv_dosageforms_6 = this.findViewById(R.id.tv_dosageforms_6);
		tv_dosageforms_7 = this.findViewById(R.id.tv_dosageforms_7);
		tv_dosageforms_9 = this.findViewById(R.id.tv_dosageforms_9);
		
		tv_dosageforms_1.setOnClickListener(this);
		tv_dosageforms_2.setOnClickListener(this);
		tv_dosageforms_4.setOnClickListener(this);
		tv_dosageforms_5.setOnClickListener(this);
		tv_dosageforms_6.setOnClickListener(this);
		tv_dosageforms_7.setOnClickListener(this);
		tv_dosageforms_9.setOnClickListener(this);
		

		// Tags are the index values that setProcessWay and processWay2CurrentIndex translate.
		tv_dosageforms_1.setTag(1);
		tv_dosageforms_2.setTag(2);
		tv_dosageforms_4.setTag(4);
		tv_dosageforms_5.setTag(5);
		tv_dosageforms_6.setTag(6);
		// tv_dosageforms_7 carries tag 3, not 7; index 3 maps to ZY with processWay 1 and zwType
		// 1.
		tv_dosageforms_7.setTag(3);
		tv_dosageforms_9.setTag(9);
		
		View view = null;
		int processWay = 0;
		if(!TextUtils.isEmpty(getIntent().getStringExtra("drugType"))){
			String drugType = getIntent().getStringExtra("drugType");
			// Whenever drugType is present, the processWay extra must be a numeric string, or
			// parseInt throws here.
			processWay = Integer.parseInt(getIntent().getStringExtra("processWay"));
			int zwType = getIntent().getIntExtra("zwType", 1);
			if (TextUtils.equals(drugType, "ZY")) {
				// processWay -1 leaves view null, so no form is preselected and index keeps its
				// value of 1.
				if (processWay == -1) {
				} else if (processWay == 0) {
					view = tv_dosageforms_1;
				} else if (processWay == 1) {
					if (zwType == 1) {
						view = tv_dosageforms_7;
					} else if (zwType == 2) {
						view = tv_dosageforms_9;
					}
				} else if (processWay == 2) {
					view = tv_dosageforms_5;
				} else if (processWay == 3) {
					view = tv_dosageforms_2;
				}
			}else if (TextUtils.equals(drugType, "ZCY")||TextUtils.equals(drugType, "XY")) {
				view = tv_dosageforms_6;
				processWay = 5;
			}else if (TextUtils.equals(drugType, "KLJ")) {
				view = tv_dosageforms_4;
				processWay = 4;
			}
			if (null != view) {
				// Example: ZY with processWay 1 and zwType 2 gives index 9 and disables
				// tv_dosageforms_9.
				showDosageForm(processWay2CurrentIndex(processWay,zwType), view);
			}
		}
		
		submitPicBtn = (Button) findViewById(R.id.btn_submit_pic);
		submitPicBtn.setOnClickListener(this);

		try {
			patient = (Patient) getIntent().getSerializableExtra("patient");
			if (patient != null) {
				mNameTV.setText(patient.getFullName());
			} else {
				mNameTV.setText(getIntent().getStringExtra("patitentName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MedicalRecord medicalRecord = (MedicalRecord) getIntent().getSerializableExtra("latestMedicalRecord");
		if (medicalRecord == null) {
			String patientAccountNo = getIntent().getStringExtra("patientAccountNo");
			String doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
			String diagnosis = getIntent().getStringExtra("diagnosis");
			String recordContent = getIntent().getStringExtra("recordContent");
			// Both texts must be non-empty to build a record from extras; if only one is present,
			// the else branch near the end of this method fills it on its own.
			if (!TextUtils.isEmpty(diagnosis) && !TextUtils.isEmpty(recordContent)) {
				medicalRecord = new MedicalRecord();
				medicalRecord.setContent(recordContent);
				medicalRecord.setDiagnosis(diagnosis);
			} else if (!TextUtils.isEmpty(patientAccountNo) && !TextUtils.isEmpty(doctorAccountNo)) {
				// 转义单引号，避免拼接查询条件出错
				List<PatientRecord> recordList = finalDb.findAllByWhere(PatientRecord.class,
						"patientAccountNo='" + patientAccountNo.replace("'", "''") + "' and doctorAccountNo='" + doctorAccountNo.replace("'", "''") + "'");
				// Only the first row returned is used; any other rows for the same patient and
				// doctor are ignored.
				if (recordList.size() > 0) {
					PatientRecord record = recordList.get(0);
					medicalRecord = new MedicalRecord();
					medicalRecord.setContent(record.getContent());
					medicalRecord.setDiagnosis(record.getDiagnosis());
				}
			}
		}
		if (medicalRecord != null) {
			mDiagnosisET.setText(medicalRecord.getDiagnosis() != null ? medicalRecord.getDiagnosis() : "");
			// Moves the cursor to the end of the prefilled diagnosis.
			if (!TextUtils.isEmpty(mDiagnosisET.getText().toString())) {
				mDiagnosisET.setSelection(mDiagnosisET.getText().toString().length());
			}
			mRecordET.setText(medicalRecord.getContent() != null ? medicalRecord.getContent() : "");
			mNameTV.clearFocus();
			mDiagnosisET.clearFocus();
			mRecordET.clearFocus();
		} else {
			boolean flag = false;
			String diagnosis = getIntent().getStringExtra("diagnosis");
			String recordContent = getIntent().getStringExtra("recordContent");
			if (!TextUtils.isEmpty(diagnosis)) {
				mDiagnosisET.setText(diagnosis);
				mDiagnosisET.setSelection(diagnosis.length());
				flag = true;
			}
			if (!TextUtils.isEmpty(recordContent)) {
				mRecordET.setText(recordContent);
				flag = true;
			}
			// Focus is cleared when anything was prefilled; otherwise the diagnosis field takes
			// focus for typing.
			if (flag) {
				mNameTV.clearFocus();
				mDiagnosisET.clearFocus();
				mRecordET.clearFocus();
			} else {
				mDiagnosisET.requestFocus();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result or a false "another" flag passes the result back and closes this screen;
		// "another" set to true keeps it open.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			if(data == null || !data.getBooleanExtra("another", false)){
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (requestCode == 28 && resultCode == RESULT_OK) {
			// The photo flow returns an empty Intent, so none of that screen's result extras reach
			// this screen's caller.
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
		case R.id.btn_submit_pic:
			// The incoming intent itself is reused, so every extra this screen received (patient,
			// account numbers and so on) goes on to the prescribing screen, with the new extras
			// added or overwritten.
			Intent it = getIntent();
			String diagnosis = mDiagnosisET.getText().toString().trim();
			// After trim the text cannot be null, so only the length check matters; an all-space
			// entry counts as empty.
			if (diagnosis == null || diagnosis.length() <= 0) {
				Toast.makeText(this, "请输入临床诊断", Toast.LENGTH_SHORT).show();
				return;
			}
			it.putExtra("diagnosis", diagnosis);
			String recordContent = mRecordET.getText().toString().trim();
			if (recordContent == null || recordContent.length() <= 0) {
				Toast.makeText(this, "请输入病历记录", Toast.LENGTH_SHORT).show();
				return;
			}
			it.putExtra("recordContent", recordContent);
			if(view.getId() == R.id.btn_submit){
				// Re-putting the values with their defaults makes isNew and isHistory always
				// present for the next screen.
				it.putExtra("isNew", it.getBooleanExtra("isNew", true));
				it.putExtra("isHistory", it.getBooleanExtra("isHistory", false));
				it.putExtra("index", index);
				it = setProcessWay(index,it);
				
				// Index 6 (ZCY) goes to the XY prescribing screen; every other index, including 4
				// (KLJ), goes to the ZY adjusting screen.
				if (index == 6) {
					it.setClass(AddClinicRecordActivity.this, PrescribeXYActivity.class);
				} else {
					it.setClass(AddClinicRecordActivity.this, PrescribeAdjustZYV2Activity.class);
				}
				
				startActivityForResult(it, 27);
			}else if (view.getId() == R.id.btn_submit_pic){
				// A fresh intent is used, so only the diagnosis, record text and, if a patient was
				// passed, name and mobile go to the photo screen.
				Intent intent = new Intent();
				intent.setClass(AddClinicRecordActivity.this, SimplePicturePrescriptionActivity.class);
				intent.putExtra("isFirst", true);
				intent.putExtra("isPic", true);
				intent.putExtra("title", "拍照传方");
				intent.putExtra("diagnosis", diagnosis);
				intent.putExtra("recordContent", recordContent);
				if (patient != null) {
					intent.putExtra("patientName", patient.getFullName());
					intent.putExtra("patientMobile", patient.getMobile());
				}
				startActivityForResult(intent, 28);
			}
			break;
		case R.id.tv_dosageforms_1:
		case R.id.tv_dosageforms_2:
		case R.id.tv_dosageforms_4:
		case R.id.tv_dosageforms_5:
		case R.id.tv_dosageforms_6:
		case R.id.tv_dosageforms_7:
		case R.id.tv_dosageforms_9:
			// The tag set in onCreate is the index value, not the view id.
			int tagIndex = (Integer) view.getTag();
			showDosageForm(tagIndex, view);
			break;
		default:
			break;
		}
	}

	private void showDosageForm(int index, View view) {
		
		// Re-enables the view of the previous selection, found through this.index, before
		// disabling the new one, so exactly one form view looks selected after any call.
		switch(this.index){
		case 1:
			tv_dosageforms_1.setEnabled(true);
			break;
		case 2:
			tv_dosageforms_2.setEnabled(true);
			break;
		case 3:
			tv_dosageforms_7.setEnabled(true);
			break;
		case 4:
			tv_dosageforms_4.setEnabled(true);
			break;
		case 5:
			tv_dosageforms_5.setEnabled(true);
			break;
		case 6:
			tv_dosageforms_6.setEnabled(true);
			break;
		case 9:
			tv_dosageforms_9.setEnabled(true);
			break;
		}
		
		view.setEnabled(false);
		
		this.index = index;
	} 

	/**
	 * Translates a form index into the drugType, processWay and zwType strings, plus qty when it
	 * is non-zero. Example: position 3 gives "ZY", "1", "1" and qty 1; an unknown position leaves
	 * drugType and processWay empty and zwType "0".
	 */
	private Intent setProcessWay(int position,Intent it) {
		String zwtype = "0";
		String processWay = "";
		String drugType = "";
		switch (position) {
		case 1:
			drugType = "ZY";
			processWay = "0";
			break;
		case 2:
			drugType = "ZY";
			processWay = "3";
			qty = 1;
			break;
		case 3:
			drugType = "ZY";
			processWay = "1";
			zwtype = "1";
			qty = 1;
			break;
		case 9:
			drugType = "ZY";
			processWay = "1";
			zwtype = "2";
			qty = 1;
			break;
		case 4:
			drugType = "KLJ";
			processWay = "4";
			break;
		case 5:
			drugType = "ZY";
			processWay = "2";
			qty = 1;
			break;
		case 6:
			drugType = "ZCY";
			processWay = "5";
			break;

		}
		it.putExtra("drugType", drugType);
		it.putExtra("processWay", processWay);
		it.putExtra("zwType", zwtype);
		
		if (qty != 0) {
			it.putExtra("qty", qty);
		}
		
		return it;
	}

	/**
	 * 点击输入框以外区域时隐藏键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs on each touch-down before normal dispatch; super is still called, so the touch
		// reaches its target view.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Inverse of setProcessWay. Example: processWay 1 with zwType 2 gives 9; an unmatched
	 * processWay, or processWay 1 with any other zwType, gives 0.
	 */
	private int processWay2CurrentIndex(int processWay,int zwType){
		int index = 0;
		switch(processWay){
		case 0:
			index = 1;
			break;
		case 1:
			if(zwType == 1){
				index = 3;
			}else if(zwType == 2){
				index = 9;
			}
			break;
		case 2:
			index = 5;
			break;
		case 3:
			index = 2;
			break;
		case 4:
			index = 4;
			break;
		case 5:
			index = 6;
			break;
		}
		return index;
	}

}
