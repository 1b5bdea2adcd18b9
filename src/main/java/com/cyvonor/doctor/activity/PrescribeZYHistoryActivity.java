/*
 * Shows a patient's earlier medical records for one drug type so the doctor can reopen one of
 * their prescriptions. onCreate reads the account numbers, drug type and processing way from the
 * launching intent and starts a worker thread. That thread posts them to the server and parses the
 * reply into MedicalRecord objects. The handler then hides the loading view and binds the list on
 * the main thread. Tapping a row adds the prescription id and history flags to the same launching
 * intent and opens the adjust screen; a RESULT_OK coming back closes this screen as well.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvonor.doctor.adapter.ClinicRecordAdapter;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeZYHistoryActivity extends BaseActivity {

	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;
	@ViewInject(id = R.id.lv_prescribe_history)
	private ListView lvHistory;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView toBack;

	private Context context;
	/**
	 * Kept from onCreate and reused on item clicks, so every extra the caller supplied, such as
	 * the account numbers, travels on to the adjust screen with the added ones.
	 */
	private Intent intent;

	private ClinicRecordAdapter mRecordAdapter;
	/**
	 * Backs the adapter and is read by position in the click listener; it is filled only in the
	 * handler's what 1 case.
	 */
	private List<MedicalRecord> mRecordList;

	private String doctorAccountNo;
	private String patientAccountNo;
	
	private String drugType;
	private String processingWay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribezy_history);
		context = this;
		intent = getIntent();

		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		drugType = intent.getStringExtra("drugType");
		// Read under the key "processWay" and forwarded under the same key, but sent to the server
		// as "processingWay" and only for drug type "ZY".
		processingWay = intent.getStringExtra("processWay");

		mRecordList = new ArrayList<>();

		// The request runs off the main thread. Results come back through handler: what 1 carries
		// the parsed list, what 2 means the request threw or got no reply.
		new GetHistoryPrescriptionThread().start();
		// Showing the view after start() cannot lose a race with the reply: the handler runs on
		// the main thread, so its GONE is processed only after onCreate returns.
		rlLoading.setVisibility(View.VISIBLE);

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MedicalRecord record = mRecordList.get(position);
				// Rows flagged as group have no prescription to open, so taps on them are ignored.
				if (record.isGroup()){
					return;
				}
				if (record != null) {
					// Records whose server entry had no prescriptions, or an empty prescriptionId,
					// open nothing when tapped.
					if (record.getPrescriptionId() != null
							&& record.getPrescriptionId().length() > 0) {
						intent.putExtra("prescriptionId",
								record.getPrescriptionId());
						intent.putExtra("isNew", false);
						intent.putExtra("isHistory", true);
						intent.putExtra("processWay", processingWay);
						intent.setClass(context, PrescribeAdjustZYV2Activity.class);
						// The request code is not checked on return; any RESULT_OK from the adjust
						// screen ends this screen.
						startActivityForResult(intent, 27);
					}
				}
			}
		});
	}
	
	/**
	 * Bound by name through the ViewInject click attribute on toBack.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so its
	 * messages are handled there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				rlLoading.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				List<MedicalRecord> records = (List<MedicalRecord>) msg.obj;
				// Appends to the list the click listener reads, then builds a fresh adapter over
				// it; the adapter also receives this handler.
				mRecordList.addAll(records);
				mRecordAdapter = new ClinicRecordAdapter(context,
						mRecordList, "", true, handler);
				lvHistory.setAdapter(mRecordAdapter);
				break;
			case 2:
				rlLoading.setVisibility(View.GONE);
				break;
			}
		}
	};

	private class GetHistoryPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
			    Map<String, String> params = new HashMap<>();
			    params.put("doctorAccountNo", doctorAccountNo);
			    params.put("patientAccountNo", patientAccountNo);
			    params.put("drugType", drugType);
			    if (drugType != null && drugType.equals("ZY")) {
                    params.put("processingWay", processingWay);
                }
                // Blocking call, which is why it runs on this worker thread rather than in
                // onCreate.
                String content = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-host.example/gateway/getPatientMedicalRecordsByDrugType.action", params);
				// An errorCode other than "ACK" sends no message, so the loading view stays
				// visible. Empty content hides it through what 2.
				if (content != null && content.length() > 0) {
				    Log.e("获取处方记录返回值", "length=" + content.length());
                    JSONObject jsonObject = new JSONObject(content);
				    // getString throws when errorCode is missing; the catch below then sends what
				    // 2.
				    String errorCode = jsonObject.getString("errorCode");
				    if (errorCode != null && errorCode.equals("ACK")) {
				        // When medicalRecords is absent no message is sent and the loading view
				        // stays up.
				        if (jsonObject.has("medicalRecords")) {
                            List<MedicalRecord> medicalRecords = new ArrayList<>();
                            JSONArray array = jsonObject.getJSONArray("medicalRecords");
                            // An empty array still sends what 1 with an empty list, which hides
                            // the loading view and shows no rows.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    MedicalRecord medicalRecord = new MedicalRecord();
                                    if (object.has("actualPatientId")) {
                                        medicalRecord.setActualPatientId(object.getString("actualPatientId"));
                                    }
                                    if (object.has("diagnosis")) {
                                        medicalRecord.setDiagnosis(object.getString("diagnosis"));
                                    }
                                    if (object.has("content")) {
                                        medicalRecord.setContent(object.getString("content"));
                                    }
                                    if (object.has("createdOn")) {
                                        medicalRecord.setCreatedOn(object.getString("createdOn"));
                                    }
                                    if (object.has("prescriptions")) {
                                        JSONArray prearr = object.getJSONArray("prescriptions");
                                        if (prearr.length() > 0) {
                                            // Only the first prescription is read: prescriptions
                                            // [{prescriptionId:"a"},{prescriptionId:"b"}] gives
                                            // the record prescriptionId "a".
                                            JSONObject preobj = prearr.getJSONObject(0);
                                            if (preobj.has("prescriptionId")) {
                                                medicalRecord.setPrescriptionId(preobj.getString("prescriptionId"));
                                            }
                                            if (preobj.has("drugItemsDesc")) {
                                                medicalRecord.setDrugItemDesc(preobj.getString("drugItemsDesc"));
                                            }
                                        }
                                    }
                                    medicalRecords.add(medicalRecord);
                                }
                            }
                            Message message = handler.obtainMessage(1);
                            message.obj = medicalRecords;
                            message.sendToTarget();
                        }
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }

			} catch (Exception e) {
				// Catches JSON parse failures and request errors alike; either way the loading
				// view is hidden.
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Log.e("PrescribeZYHistoryActivity", "out");
			finish();
		}
	}


}
