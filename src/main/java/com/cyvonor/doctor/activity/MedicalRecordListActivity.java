/*
 * Displays the logged-in doctor's record list and submits single-drug prescriptions for the
 * patient passed in the intent. onCreate reads the account and a cached doctor from the "data"
 * preferences and looks up the patient in a local FinalDb table. It then starts a background
 * thread that posts to the gateway. Each thread hands its raw response to MyHandler as a Message
 * keyed by a code, and the handler runs the matching after-method on the main thread. detailList
 * is shared with DetailAdapter, and submitDrugList is refilled before each submission thread
 * starts.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordListActivity extends BaseActivity{

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;

	/**
	 * Dismissed in onDestroy only when it has been assigned.
	 */
	private DialogSelect existDialog;
	private Context context;
	private SharedPreferences sharedata;
	private String accountNo;
	/**
	 * The adapter holds this same instance, so appending to it and then calling
	 * notifyDataSetChanged updates the list view; the field is never reassigned.
	 */
	private List<MedicalRecord> detailList=new ArrayList<MedicalRecord>();
	private DetailAdapter mAdapter;
	/**
	 * Set to true just before the list thread starts, so the check in onCreate starts at most one
	 * request.
	 */
	private boolean isLoading;

	/**
	 * Created in onCreate on the main thread, before either worker thread can run, so its messages
	 * are handled on the main looper.
	 */
	private MyHandler handler;
	private Doctor doctor = null;// 存入sharedata的doctor信息
	/**
	 * Opened in onCreate with schema version 4; the only use here is the patient lookup.
	 */
	private FinalDb finalDb;
	private String doctorAccountNo;
	private String drugId = "";

	private Patient patient = null;// 当前聊天的患者基本信息
	
	private String patientAccountNo;

	private List<Drug> submitDrugList = new ArrayList<Drug>();// 提交处方时准备的一个集合，发送前一定要先清空，再做添加。

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zl_drug_list);
		this.context = this;
		// Both account fields read the "loginname" key and default to an empty string when nobody
		// is logged in.
		sharedata = this.getSharedPreferences("data", context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		
		isLoading=false;
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		
		doctorAccountNo = sharedata.getString("loginname", "");
		// The doctor JSON is stored per account, so account "d01" reads the key "doctord01". A
		// parse failure leaves doctor null, and click then ignores the start button.
		String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// The patient lookup depends on patientAccountNo, so it must run after this intent extra
		// has been read.
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		patient=getPatient();
		
		mListView = this.findViewById(R.id.listview);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MedicalRecord medicalRecord = detailList.get(position);
				
			}
		});
		
		// 请求数据
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			// With no network, no request is sent and the list stays empty; the empty view's
			// visibility is not changed on this path.
			if (!isLoading) {
				isLoading=true;
				loadZLDrugList();
			}
		}
	}
	
	/**
	 * Returns null for a blank account and otherwise the first matching row. Single quotes are
	 * doubled for the SQL literal, so O'Neil becomes accountNo='O''Neil'.
	 */
	private Patient getPatient() {
		if (UtilString.isBlank(patientAccountNo))
			return null;
		List<Patient> list = finalDb.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo.replace("'", "''") + "'");
		if (list != null && list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Each submission carries exactly one drug. The loading dialog shown here is hidden again by
	 * afterSubmitPrescription when message 20 arrives.
	 */
	private void sendZLPrescription(Drug drug) {
		submitDrugList.clear();
		submitDrugList.add(drug);
		showLoadingDialog();
		new AddPrescriptionThread().start();
		
	}
	/**
	 * 提交问诊处方到后台
	 */
	private class AddPrescriptionThread extends Thread {

		@Override
		public void run() {
			// Each null patient field is sent as an empty string, quantity is fixed at 1 and
			// drugType is "ZL". Any exception sends message 11 with an error text instead of 20.
			try {
				String mobileStr = patient.getMobile();
				String fullNameStr = patient.getFullName();
				String sexStr = patient.getSex();
				
				String submitDrugJsonStr = JsonUtil
						.getDrugJson(submitDrugList);

				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorAccountNo", doctorAccountNo);
				requestMap.put("patientAccountNo",
						patientAccountNo != null ? patientAccountNo : "");
				requestMap.put("mobile", mobileStr != null ? mobileStr : "");
				requestMap.put("fullName", fullNameStr != null ? fullNameStr : "");
				requestMap.put("sex", sexStr != null ? sexStr : "");
				requestMap.put("qty", 1 + "");
				requestMap.put("usage", "");
				requestMap.put("dosage", "");
				requestMap.put("diagnosis", "\u5a0c\u8364\u679f");
				requestMap.put("recordContent", "\u5a0c\u8364\u679f");
				requestMap.put("memo", "");
				requestMap.put("drugType", "ZL");
				requestMap.put("prescriptionName", "");

				requestMap.put("dataJson", submitDrugJsonStr);

				// synPost blocks until the server replies, which is why this runs on its own
				// thread rather than on the UI thread.
				String result = WebRequestUtils
						.getInstance(getApplicationContext()).synPost(
								"https://m.clinic-gateway.example/gateway/addPrescriptionV2.action",
								requestMap);

				Log.e("\u7487\u950b\u7730\u6769\u65bf\u6d16", result);
				Message msg = handler
						.obtainMessage(20);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler
						.obtainMessage(11);
				msg.getData().putString("errorMsg", "\u7f03\u6220\u7cb6\u5bee\u509a\u7236,\u7487\u98ce\u25e2\u935a\u5ea1\u5540\u7487\ufffd");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	private void loadZLDrugList() {
		new GetZLDrugListThread().start();
	}

	private class GetZLDrugListThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// The list is requested for the login account read from preferences, sent with the
				// account type "doctor".
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountType", "doctor");
				requestParams.put("fromAccountNo", accountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-gateway.example/gateway/getDoctorZLDrugs.action", requestParams);
				// Code 10 routes the response to afterGetDataSuccess on the main thread.
				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * The dialog is hidden before any checks, so it closes even for an empty or unparsable reply.
	 * A reply with no errorCode is ignored, a non-"ACK" code shows the server's "message" text,
	 * and "ACK" does nothing more.
	 */
	private void afterSubmitPrescription(String json) {
		hideLoadingDialog();
		if (TextUtils.isEmpty(json)) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.has("errorCode")) {
				return;
			}
			String errorCode = jsonObject.getString("errorCode");
			if (!"ACK".equals(errorCode)) {
				Toast.makeText(MedicalRecordListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects an errorCode of "ACK"; if the key is absent, getString throws and the JSONException
	 * catch ends the method without a toast. On failure it shows the "errorMsg" field, which is a
	 * different key from the "message" used by the submit path.
	 */
	private void afterGetDataSuccess(String json) {
		closeLoadingRL();
		if(TextUtils.isEmpty(json)){
			return;
		}
		Log.e("===", json);
		
		try {
			JSONObject jsonObject=new JSONObject(json);
			String errorCode=jsonObject.getString("errorCode");
			if(Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				Toast.makeText(MedicalRecordListActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Each entry in "doctors" appends one new, empty MedicalRecord, and the entry's fields
			// are not copied; three entries give three rows. Rows are appended without clearing,
			// so a repeated call adds to the existing rows.
			JSONArray doctorArray=jsonObject.getJSONArray("doctors");
			if(doctorArray!=null && doctorArray.length()>0){
				for(int i=0;i<doctorArray.length();i++){
					try {
						JSONObject doctorObject=doctorArray.getJSONObject(i);
						MedicalRecord doctor=new MedicalRecord();
						detailList.add(doctor);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The empty view is shown or hidden from the list's total size after the append, not
			// from this response alone.
			if(detailList.size()>0){
				emptyRL.setVisibility(View.GONE);
			}else{
				emptyRL.setVisibility(View.VISIBLE);
			}
			
			mAdapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载结束时调用，目前不做处理
	 */
	private void closeLoadingRL() {
	}

	/**
	 * Reached only through handler code 2.
	 */
	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	/**
	 * Counts rows directly from the shared detailList and reports 0 if the list is null.
	 */
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<MedicalRecord> recordList;

		DetailAdapter(Context context, List<MedicalRecord> recordList) {
			this.inflater = LayoutInflater.from(context);
			this.recordList = recordList;
		}

		@Override
		public int getCount() {
			return recordList != null ? recordList.size() : 0;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is given; its three text views are
			// cached in a ViewHolder stored as the view's tag, which avoids repeating
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_zl_drug_list, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_drug_name);
				holder.specTV = convertView.findViewById(R.id.tv_spec);
				holder.priceTV=convertView.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MedicalRecord medicalRecord=recordList.get(position);
			
			return convertView;
		}
	}

	class ViewHolder {
		TextView nameTV;
		TextView specTV;
		TextView priceTV;
	}

	/**
	 * Bound through the ViewInject click attribute. The start button opens NewZLDrugActivity only
	 * when a cached doctor was parsed in onCreate, and the back button finishes this screen.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_startchat:
			if (this.doctor != null) {
				Intent intent = new Intent();
				intent.setClass(context, NewZLDrugActivity.class);
				startActivity(intent);
			} 
			break;
		case R.id.toback:
			MedicalRecordListActivity.this.finish();
			break;
		}
	}
	
	/**
	 * handle类，接收服务器返回的信息后发送给自己，让自己做内容的修改
	 * 
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while worker threads still hold
		 * the handler; messages that arrive after that are dropped.
		 */
		WeakReference<MedicalRecordListActivity> mActivity;

		MyHandler(MedicalRecordListActivity activity) {
			mActivity = new WeakReference<MedicalRecordListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			MedicalRecordListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Codes: 10 list reply, 20 submission reply, 11 error toast, 4 loading finished, 2
			// show empty view; any other code is ignored.
			switch (msg.what) {
			case 10:
				theActivity.afterGetDataSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 2:
				theActivity.showEmptyRL();
				break;
			case 20:
				theActivity.afterSubmitPrescription(msg.getData().getString("resultJsonStr"));
				break;
			case 11:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;

			}
		}

	}
	
	@Override
	protected void onDestroy() {
		// Closes the dialog before the window goes away.
		if (existDialog != null)
			existDialog.dismiss();
		super.onDestroy();
	}

}
