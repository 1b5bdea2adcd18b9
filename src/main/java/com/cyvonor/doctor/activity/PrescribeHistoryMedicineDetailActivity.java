/*
 * Shows one past prescription (drugs, diagnosis, record, remark, total, creation time and
 * signature image) and lets the doctor reopen it in an editing screen. If a prescription id
 * arrives as an extra, a background thread fetches the details from the server; otherwise every
 * value is read straight from the intent extras. The worker threads only fill the activity's
 * fields and post message codes to the handler, which does all view work on the main thread. The
 * save action picks the editing screen by drug type and forwards the loaded fields, looking up the
 * patient's guest value in the local database when the caller passed none.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeHistoryMedicineDetailActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	private Intent intent;
	private String prescriptionId;// 处方码
	private List<Drug> mPrescribeList;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	private PrescribeHistoryMedicineDetailActivity.MedicineAdapter mDrugAdapter;
	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	private Bitmap bitmap;
	private String totalPrice;
	@ViewInject(id = R.id.buy_btn)
	private ImageView signIV;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(id = R.id.time_tv)
	private TextView timeTV;
	private String url;
	private String createOn;
	private String accountNo;
	private String diagnosis;
	private String remark;
	private String drugType;
	private String patientName;
	private int processingWay;
	private String patientPrescriptionId;
	private String patientAccountNo;
	@ViewInject(click = "click", id = R.id.diagnosis_rl)
	private RelativeLayout diagnosisRL;
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	private String recordContent;
	@ViewInject(id = R.id.recordContent_tv)
	private TextView tvRecordContent;
	@ViewInject(click = "click", id = R.id.recordContent_rl)
	private RelativeLayout recordContentRL;
	@ViewInject(id = R.id.remarks_rl)
	private RelativeLayout remarksRl;
	private double inquiryFee;
	private String usage;
	private int qty;
	private String dosage;

	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * messages run there: 1 shows the downloaded signature, 2 redraws after the detail fetch, and
	 * 3 shows a server error and closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				signIV.setImageBitmap(bitmap);
				break;
			case 2:
				initView();
				break;
			case 3:
				String info = (String) msg.obj;
				// A null or empty error text is ignored, so the screen stays open and keeps
				// whatever it already shows.
				if (info != null && info.length() > 0) {
					Toast.makeText(PrescribeHistoryMedicineDetailActivity.this, info, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_history_medicine_detail);
		intent = getIntent();
		mPrescribeList = new ArrayList<>();
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");

		// With an id the server is the only source, so the other extras are not read; without one,
		// all display values come from the caller.
		if (prescriptionId != null && prescriptionId.length() > 0) {
			new LoadDetailThread().start();
		} else {
			diagnosis = intent.getStringExtra("diagnosis");
			remark = intent.getStringExtra("remark");
			drugType = intent.getStringExtra("drugType");
			totalPrice = intent.getStringExtra("totalPrice");
			// This cast is unchecked and yields null when the "list" extra is absent; initView
			// skips the adapter in that case.
			mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
			url = intent.getStringExtra("url");
			createOn = intent.getStringExtra("createOn");
			processingWay = intent.getIntExtra("processingWay", 0);
			inquiryFee = intent.getDoubleExtra("inquiryFee", 0);
			usage = intent.getStringExtra("usage");
			qty = intent.getIntExtra("qty", 0);
			dosage = intent.getStringExtra("dosage");
		}
		// Runs at once in both branches; in the fetch branch most fields are still unset here, so
		// it runs again when message 2 arrives.
		initView();
	}

	private void initView() {
		// The url holds a path on the image host, and the picture is fetched only once a non-empty
		// path is known, so in the fetch branch the download starts on the second initView.
		if (url != null && url.length() > 0) {
			new LoadPicThread().start();
		}
		if (mPrescribeList != null) {
			mDrugAdapter = new MedicineAdapter(this, mPrescribeList);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		if (!TextUtils.isEmpty(createOn)) {
			timeTV.setText(createOn);
		}
		// A null value here leaves the text view empty.
		tvRecordContent.setText(recordContent);
		mDiagnosisTV.setText(diagnosis);
		if (!TextUtils.isEmpty(remark)) {
			mRemarksTV.setText(remark);
			remarksRl.setVisibility(View.VISIBLE);
		} else {
			remarksRl.setVisibility(View.GONE);
		}
		// For example, a total of "56.5" is shown as "总计：56.5元"; with no total the view keeps its
		// layout text.
		if (totalPrice != null) {
			mTotalFeeTV.setText("总计：" + totalPrice + "元");
		}

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.save:
			Intent intent_user = new Intent();
			// Only "ZY" and "KLJ" open the ZY adjust screen; any other value, including null,
			// opens the XY screen.
			if (TextUtils.equals("ZY", drugType) || TextUtils.equals("KLJ", drugType)) {
				intent_user.setClass(this, PrescribeAdjustZYV2Activity.class);
			} else {
				intent_user.setClass(this, PrescribeXYActivity.class);
			}
			// A guest value from the caller is passed on unchanged; only when it is missing is the
			// local patient table queried.
			String guest = getIntent().getStringExtra("guest");
			if (!TextUtils.isEmpty(guest)) {
				intent_user.putExtra("guest", guest);
			} else {
				FinalDb db;
				db = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
						new FinalDbUpdateListener());;
				List<Patient> patientList;
				try {
					// quotes are doubled so the account number stays inside the SQL string literal
					patientList = db.findAllByWhere(Patient.class,
							"accountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'");
					// An empty result makes get(0) throw, and the catch returns, so no editing
					// screen opens when the patient is not stored locally.
					Log.e("patientList", patientList.size() + "");
					intent_user.putExtra("guest", patientList.get(0).getGuest() + "");
				} catch (Exception e) {
					return;
				}
			}
			String entryClass = getIntent().getStringExtra("entryClass");
			// Callers that name no entry class get this activity's own name, so the next screen
			// always receives a value.
			entryClass = TextUtils.isEmpty(entryClass) ? "PrescribeHistoryMedicineDetailActivity" : entryClass;
			intent_user.putExtra("entryClass", entryClass);
			intent_user.putExtra("prescriptionId", prescriptionId);
			intent_user.putExtra("drugType", drugType);
			intent_user.putExtra("patientAccountNo", patientAccountNo);
			intent_user.putExtra("doctorAccountNo", accountNo);
			intent_user.putExtra("isNew", false);
			// The processing way is sent as text, for example 2 becomes "2".
			intent_user.putExtra("processWay", processingWay + "");
			intent_user.putExtra("isHistory", true);
			intent_user.putExtra("diagnosis", diagnosis);
			intent_user.putExtra("recordContent", recordContent);
			intent_user.putExtra("usage", usage);
			intent_user.putExtra("dosage", dosage);
			intent_user.putExtra("qty", qty);
			intent_user.putExtra("remark", remark);
			intent_user.putExtra("inquiryFee", inquiryFee);
			intent_user.putExtra("patitentName", patientName);
			startActivity(intent_user);
			break;

		// Both rows open the same editor with the diagnosis and record content.
		case R.id.diagnosis_rl:
		case R.id.recordContent_rl:
			Intent intent = new Intent(this, NameEditActivity.class);
			intent.putExtra("isDiagnosis", true);
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("recordContent", recordContent);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Posts message 2 only on an "ACK" reply that contains a prescription, and message 3 only on
	 * an error reply that carries a message; any other outcome posts nothing.
	 */
	private class LoadDetailThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", accountNo);
				Log.e("doctorAccountNo", accountNo);
				params.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);

				String result = WebRequestUtils
						.getInstance(PrescribeHistoryMedicineDetailActivity.this.getApplicationContext()).synPost(
								"https://m.clinic-gateway.example/gateway/getDoctorPatientPrescriptionDetail.action", params);

				if (result != null) {
					Log.e("收到明细列表", "length=" + result.length());
					Gson gson = new Gson();
					PrescribeDetailEntity entity = gson.fromJson(result, PrescribeDetailEntity.class);
					// Any error code other than "ACK", including a missing one, goes to the error
					// branch.
					if (entity != null && entity.getErrorCode() != null && entity.getErrorCode().equals("ACK")) {
						PrescribeDetail prescription = entity.getPatientPrescription();
						if (prescription != null) {

							// These fields are written on this thread and read by initView on the
							// main thread after message 2 is handled.
							mPrescribeList = prescription.getItems();
							usage = prescription.getUsage();
							dosage = prescription.getDosage();
							diagnosis = prescription.getDiagnosis();
							inquiryFee = prescription.getInquiryFee();
							processingWay = prescription.getProcessingWay();
							remark = prescription.getMemo();
							drugType = prescription.getDrugType();
							qty = prescription.getQty();
							totalPrice = prescription.getTotalPrice();
							url = prescription.getDoctorSignPic();
							recordContent = prescription.getRecordContent();
							patientName = prescription.getPatientName();
							createOn = prescription.getCreatedOn();
							totalPrice = prescription.getTotalPrice();

							// Message 2 reruns initView, which now also sees the signature path
							// and starts the picture download.
							handler.sendEmptyMessage(2);
						}
					} else {
						if (entity != null && entity.getErrorMsg() != null && entity.getErrorMsg().length() > 0) {
							Message msg = handler.obtainMessage(3);
							msg.obj = entity.getErrorMsg();
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				// A network, parsing or null-value failure is only printed; the screen keeps what
				// it showed before.
				e.printStackTrace();
			}
			// Thread.run does nothing when no Runnable was given, so this call has no effect.
			super.run();
		}

	}

	/**
	 * Draws each drug as its name plus quantity and unit, from the list handed in at construction.
	 */
	public class MedicineAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Drug> list;

		public MedicineAdapter(Context context, List<Drug> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			if (list != null)
				return list.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, and their two text views are looked up again on every
			// call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);

			}
			TextView mDrugNameTV = convertView.findViewById(R.id.drug_name);
			TextView mDrugAmountTV = convertView.findViewById(R.id.drug_amount);
			Drug drug = list.get(position);
			mDrugNameTV.setText(drug.getDrugName());
			mDrugAmountTV.setText(drug.getQty() + drug.getUnit());
			return convertView;
		}

	}

	/**
	 * Downloads the signature image and posts message 1 only when it decodes to a bitmap; the
	 * bitmap field carries the image to the handler.
	 */
	private class LoadPicThread extends Thread {

		@Override
		public void run() {
			try {
				// The relative path is appended to the image host, so a path like "/sign/a.png"
				// becomes a full address on that host.
				URL url3 = new URL("https://image.clinic-gateway.example" + url);
				InputStream ins3 = url3.openStream();
				// decodeStream returns null for data it cannot decode; then no message is posted
				// and the image view keeps its layout content.
				bitmap = BitmapFactory.decodeStream(ins3);
				if (bitmap != null) {
					handler.sendEmptyMessage(1);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
