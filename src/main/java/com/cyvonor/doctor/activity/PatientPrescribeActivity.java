/*
 * Lists a patient's earlier medical records of one drug type for the logged-in doctor, page by
 * page, so one prescription can be reused. onCreate reads the patient, drug type, processing way
 * and clinic flag from the starting intent and the doctor from the "data" preferences, then starts
 * a background thread that posts one JSON page request to the gateway. The thread parses the
 * records and hands them to MyHandler, which appends them to mRecordList on the main thread and
 * refreshes the adapter. Tapping a record opens its detail screen, and a prescription chosen there
 * is forwarded to PrescriptionAddActivity before this screen closes.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.adapter.ClinicRecordAdapter;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处方调用页
 * 
 **/
public class PatientPrescribeActivity extends  BaseActivity {
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.prescription_title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.title_tv)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	private ClinicRecordAdapter mRecordAdapter;
	/**
	 * Backs the adapter; a page loaded while refreshMode is 1 clears it first, otherwise pages are
	 * appended in load order.
	 */
	private List<MedicalRecord> mRecordList;
	@ViewInject(id = R.id.tv_emtpy)
	private TextView emptyTV;
	private Intent intent;
	private String patientAccountNo;
	private String doctorAccountNo;
	private Context context;
	private String drugType;
	private Integer processingWay;
	private String processWay;
	private boolean isCommonPrescribe;
	private SharedPreferences sharedata;
	private DialogMsgOpt forceDialog;
	private boolean isUpdatePrescribe;
	/**
	 * Overwritten from the server's totalPages after each successful page on the loader thread,
	 * and read on the main thread by the pull-up check.
	 */
	private Integer totalPages=1;
	private int myPageNumber=1;//当前页码
	/**
	 * 1 means the next page replaces the list and 2 means it is appended; it starts at 1 for the
	 * first load, and the first pull-up sets it to 2 for good.
	 */
	private int refreshMode=1;
	private boolean isLoading=false;
	/**
	 * Only value 2 changes behaviour, by adding the privateClinic parameter to the request.
	 */
	private Integer privateClinic=0;
	@ViewInject( id = R.id.toback ,click="click")
	private ImageView goBackIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_prescribe);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		context = this;
		intent = getIntent();
		drugType = intent.getStringExtra("drugType");
		// The extra is read as an int and boxed, so processingWay is never null and holds -1 when
		// the caller sent none.
		processingWay=intent.getIntExtra("processingWay",-1);
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		doctorAccountNo = sharedata.getString("loginname", "");
		privateClinic=intent.getIntExtra("privateClinic",0);

		mRecordList = new ArrayList<MedicalRecord>();
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		// 设置刷新数据适配器
		handler = new MyHandler(this);
		mListView .setAdapter(mRecordAdapter);
		mListView .setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long  id) {

				// Positions count one row before the first record, so a tap at position 1 reads
				// mRecordList index 0.
				MedicalRecord record =  mRecordList.get(position-1);
				// Group rows are headings and open nothing; only a row with a non-empty
				// prescription id goes on.
				if (record .isGroup()) {
					return;
				}
				if (record != null) {
					if (record.getPrescriptionId() != null
							&& record.getPrescriptionId().length() > 0) {
						// The starting intent is reused, so the detail screen also receives every
						// extra this activity was started with.
						intent.putExtra("prescriptionId",
								record.getPrescriptionId());
						intent.putExtra("forCall", true);
						intent.setClass(context, PrescribeHistoryDetailActivity.class);
						// Request code 27 is matched in onActivityResult to pick up a prescription
						// chosen for reuse.
						startActivityForResult(intent, 27);
					}
				}
			}
		});
		// Only pull-up is enabled, so pulling always loads the next page and the pull-down
		// callback stays empty.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END );
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				myPageNumber++;
				refreshMode=2;
				// myPageNumber is raised before this check, so with totalPages 3 pulls load pages
				// 2 and 3 and the fourth pull only stops the spinner.
				if (myPageNumber<=totalPages) {
					isLoading=true;
					loadPatientHistoryPres();
				} else {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}

			}

		});
		showLoadingDialog("加载中");
		loadPatientHistoryPres();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent detailIntent) {
		// Anything other than an OK result with data for request 27 is ignored, and the list stays
		// open.
		if (detailIntent!=null&&resultCode==RESULT_OK) {
			if (requestCode==27) {
				Prescription callPrescription=(Prescription) detailIntent.getSerializableExtra("callPrescription");
				if(callPrescription!=null){
					Intent callPreIntent=new Intent();
					callPreIntent.setClass(PatientPrescribeActivity.this,PrescriptionAddActivity.class);
					callPreIntent.putExtra("callPrescription",callPrescription);
					callPreIntent.putExtra("patientAccountNo",callPrescription.getPatientAccountNo());
					callPreIntent.putExtra("entryClass","PrescribeHistoryDetailActivity") ;
					callPreIntent.putExtra("entryObjectId",""+callPrescription.getPrescriptionId()) ;
					callPreIntent.putExtra("actualPatientId",callPrescription.getActualPatientId());
					// Only private-clinic value 2 adds the doctor-pays send way and the clinic
					// flag.
					if(callPrescription.getPrivateClinic()!=null&&callPrescription.getPrivateClinic()==2){
						callPreIntent.putExtra("sendWay","payByDoctor");
						callPreIntent.putExtra("privateClinic",callPrescription.getPrivateClinic()!=null?callPrescription.getPrivateClinic().intValue():0) ;
					}
					startActivityForResult(callPreIntent,50);
					// This screen closes right after starting the editor, so the result for
					// request 50 does not come back here.
					finish();
				}
			}
		}
	}

	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
		}
	}

	private void processAfterPatientPrescriptionLoaded(Object result) {
		hideLoadingDialog();
		closeLoading();
		List<MedicalRecord> list = (List<MedicalRecord>) result;
		// The first load fills the list; later pages are appended to it, and the adapter is
		// created only once.
		if (refreshMode == 1) {
			mRecordList.clear();
		}
		if (list != null && list.size() > 0) {
			mRecordList.addAll(list);
		} else if (mRecordList.isEmpty()) {
			emptyTV.setText("暂无处方");
		}
		if (mRecordAdapter == null) {
			mRecordAdapter = new ClinicRecordAdapter(context, mRecordList, "",
					false, handler);
			 mListView.setAdapter(mRecordAdapter);
		}
		mRecordAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the chosen record to the caller instead of opening details: the prescription id,
	 * diagnosis and history flags go onto the starting intent, which is set as RESULT_OK before
	 * finishing. pos indexes mRecordList directly, with no header offset.
	 */
	private void callPre(int pos) {
		Object obj = mRecordList.get(pos);
		if (obj instanceof MedicalRecord) {
			MedicalRecord record = (MedicalRecord) obj;
			if (record.isGroup()) {
				return;
			}
			if (record != null) {
				if (record.getPrescriptionId() != null
						&& record.getPrescriptionId().length() > 0) {
					intent.putExtra("prescriptionId", record.getPrescriptionId());
					intent.putExtra("isNew", false);
					intent.putExtra("isHistory", true);
					intent.putExtra("processWay", processWay);
					intent.putExtra("diagnosis", record.getDiagnosis());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	private void closeLoading() {
		mListView.onRefreshComplete();
	}

	private void loadError() {
		hideLoadingDialog();
	}

	private MyHandler handler;

	/**
	 * Holds the activity weakly, so messages still queued after it is gone are dropped instead of
	 * keeping it alive. Every message, including unlisted ones such as 100 from a failed load,
	 * hides the loading dialog first.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientPrescribeActivity> mActivity;

		MyHandler(PatientPrescribeActivity activity) {
			mActivity = new WeakReference<PatientPrescribeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientPrescribeActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();
			switch (msg.what) {

			case 1:
				theActivity.processAfterPatientPrescriptionLoaded(msg.obj);
				break;
				// Only stops the pull-to-refresh spinner, after an empty response or a pull past
				// the last page.
				case 4:
					theActivity.closeLoading();
					break;
			// Carries the row position under the key "pos" in its data bundle; this handler is
			// passed to ClinicRecordAdapter.
			case 5:
				theActivity.callPre(msg.getData().getInt("pos"));
				break;
			}
		}
	}

	/**
	 * Runs one page request off the main thread, reads the activity's fields directly and reports
	 * back only through handler messages.
	 */
	private class GetHistoryPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("drugType", drugType);
				// myPageNumber is 1-based and has already been raised by the pull-up listener
				// before this thread starts.
				params.put("pageNumber", myPageNumber + "");
				// ZY is the only drug type that sends a processing way.
				if (drugType!=null&&drugType.equals("ZY")) {
					if(processingWay!=null){
						params.put("processingWay", ""+processingWay);
					}
				}
				if (privateClinic!=null&&privateClinic==2) {
					params.put("privateClinic", ""+privateClinic);
				}
				String url = "https://m.clinic-gateway.example/gateway/getPatientMedicalRecordsByDrugType.action";
				String resultJson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, params);
				// An errorCode other than "ACK", or a missing medicalRecords key, posts no
				// message. The loading dialog then stays open and the list is not refreshed. An
				// empty response posts 4, which closes the dialog and the pull-to-refresh.
				if (resultJson != null && resultJson.length() > 0) {
					Log.e("获取处方记录返回值","length="+resultJson.length());
					JSONObject jo = new JSONObject(resultJson);
					// getString throws when errorCode is missing, and the catch then posts 100.
					String errorCode = jo.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {

						// Read before the loop because jo is reassigned to each record object
						// below.
						totalPages = jo.getInt("totalPages");
						if (jo.has("medicalRecords")) {
							List<MedicalRecord> recordList = new ArrayList<MedicalRecord>();
							JSONArray ja = jo.getJSONArray("medicalRecords");
							if (ja.length() > 0) {
								MedicalRecord record;
								for (int i = 0; i < ja.length(); i++) {
									// Fields missing from a record stay unset, except sex, age and
									// marriage, which go through JsonUtil.getJsonStr.
									jo = ja.getJSONObject(i);
									record = new MedicalRecord();
									if (jo.has("actualPatientId")) {
										record.setActualPatientId(
												jo.getString("actualPatientId"));
									}
									if (jo.has("diagnosis")) {
										record.setDiagnosis(jo.getString("diagnosis"));
									}
									if (jo.has("fullName")) {
										record.setFullName(jo.getString("fullName"));
									}

									record.setSex(JsonUtil.getJsonStr(jo, "sex"));
									record.setAgeInfo(JsonUtil.getJsonStr(jo, "ageInfo"));
									record.setMarriage(JsonUtil.getJsonStr(jo, "marriage"));

									if (jo.has("content")) {
										record.setContent(jo.getString("content"));
									}
									if (jo.has("createdOn")) {
										record.setCreatedOn(jo.getString("createdOn"));
									}

									if (jo.has("drugType")) {
										record.setDrugType(jo.getString("drugType"));
									}
									if (jo.has("drugTypeName")) {
										record.setDrugTypeName(jo.getString("drugTypeName"));
									}
									if(jo.has("prescriptions")){
										JSONArray prescriptionsArray=jo.getJSONArray("prescriptions");
										if(prescriptionsArray.length()>0){
											// Only the first prescription of each record is used;
											// a record without one keeps a null id and cannot be
											// opened.
											JSONObject prescriptionJO=prescriptionsArray.getJSONObject(0);
											if(prescriptionJO.has("prescriptionId")){
												record.setPrescriptionId(prescriptionJO.getString("prescriptionId"));
											}
											if(prescriptionJO.has("drugItemsDesc")){
												record.setDrugItemDesc(prescriptionJO.getString("drugItemsDesc"));
											}
											if(prescriptionJO.has("orderStatus")){
												record.setOrderStatus(prescriptionJO.getString("orderStatus"));
											}
											if(prescriptionJO.has("orderStatusName")){
												record.setOrderStatusName(prescriptionJO.getString("orderStatusName"));
											}
										}
									}
										recordList.add(record);

								}
							}

							// An empty medicalRecords array still posts an empty list, which on
							// the first load shows the empty text.
							Message msg = handler.obtainMessage(1);
							msg.obj = recordList;
							msg.sendToTarget();
						}
					}
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(100);
				e.printStackTrace();
			}
			super.run();

		}
	}

	private void loadPatientHistoryPres() {
		new GetHistoryPrescriptionThread().start();
	}

	/**
	 * Shows a one-button notice whose confirm button dismisses it; a blank message shows nothing.
	 */
	private void showPopupTips(String message) {
		if (UtilString.isBlank(message)) {
			return;
		}
		forceDialog = new DialogMsgOpt(context,
				message, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (R.id.rl_confirm_btn == v.getId()) {
					forceDialog.dismiss();
				}
			}
		});
		forceDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Closes a notice that is still open so it does not outlive the activity's window.
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

}
