/*
 * Lists a doctor's past prescriptions for one patient, fetched from a web gateway on a background
 * thread and shown through an inner adapter. The doctor account comes from the "loginname" shared
 * preference and the patient account from the launching intent. GetHistoryThread posts to the
 * main-thread handler, which either replaces the list and refreshes the adapter or shows the empty
 * view. isLoading is set on the main thread and cleared by the worker, and together with allLoaded
 * it keeps a new request from starting while one runs or after a short page. Tapping a row copies
 * its details into the launching intent and opens one of two detail screens, chosen by drug type.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeHistoryActivity extends BaseActivity implements View.OnClickListener{
	
	private String accountNo;
	private String patientAccountNo;
	private ImageView backIV;
	
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;
	private DetailAdapter mAdapter;
	private List<PrescribeDetail> detailList;
	private Context context;
	private Intent intent;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	
	/**
	 * Paging state. pageNumber stays 1 and pageSize grows by 20 after each full page, so each
	 * later request asks page 1 for more rows.
	 */
	private boolean isLoading;
	private boolean allLoaded;
	private int pageNumber;
	private int pageSize;
	
	/**
	 * Runs on the main thread. Message 1 carries the fetched list and replaces the shown rows;
	 * message 2 only reveals the empty view and leaves the current rows in place.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				detailList.clear();
				detailList.addAll((List<PrescribeDetail>) msg.obj);
				emptyRL.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				emptyRL.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};
	
	private SharedPreferences sharedata;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_history);
		intent = getIntent();
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);  
		// With no saved login name, an empty account number is sent.
		accountNo = sharedata.getString("loginname", "");
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		
		pageNumber = 1;
		pageSize = 20;
		isLoading = false;
		mListView = findViewById(R.id.listview);
		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<PrescribeDetail>();
		mAdapter = new DetailAdapter(context,detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
				// Extras go onto the activity's own launching intent, so values from an earlier
				// tap stay there unless overwritten.
				PrescribeDetail detail = detailList.get(location);
				if(detail != null){
					intent.putExtra("usage", detail.getUsage());
					intent.putExtra("dosage", detail.getDosage());
					intent.putExtra("diagnosis", detail.getDiagnosis());
					intent.putExtra("remark", detail.getMemo());
					intent.putExtra("qty", detail.getQty());
					intent.putExtra("inquiryFee", detail.getInquiryFee());
					intent.putExtra("processingWay", detail.getProcessingWay());
					intent.putExtra("drugType", detail.getDrugType());
					intent.putExtra("list", (Serializable)detail.getItems());
					intent.putExtra("totalPrice", detail.getTotalPrice());
					intent.putExtra("url",detail.getDoctorSignPic());
					intent.putExtra("createOn",detail.getCreatedOn());
					// The prescription id is sent as a string by concatenating it with "".
					intent.putExtra("patientPrescriptionId", ""+detail.getPrescriptionId());
					// Rows of type "ZCY" open the medicine detail screen without waiting for a
					// result. All other rows use request code 27, so their success result reaches
					// onActivityResult.
					if(detail.getDrugType() != null && detail.getDrugType().equals("ZCY")){
						intent.setClass(PrescribeHistoryActivity.this, PrescribeHistoryMedicineDetailActivity.class);
						startActivity(intent);
					}else{
						intent.setClass(PrescribeHistoryActivity.this, PrescribeHistoryDetailActivity.class);
						startActivityForResult(intent,27);
					}
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is visible. Example: first 15 plus 5 visible equals a
				// total of 20.
				if(firstVisibleItem + visibleItemCount == totalItemCount){
					// No request is made for an empty list, after a short page, or while a request
					// is already running.
					if(totalItemCount > 0 && !allLoaded && !isLoading){
						if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
							isLoading = true;
							new GetHistoryThread().start();
						}
					}
				}
			}

		});
		
		// Starts the first load only when the network is available; otherwise the list stays empty
		// until a scroll triggers a load.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading){
			isLoading = true;
			new GetHistoryThread().start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result from the detail screen is forwarded to this screen's caller, and
		// this screen closes.
		switch (requestCode) {
		case 27:
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK,data);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	
	class ViewHolder{
		TextView date;
		TextView result;
		TextView type;
		TextView amount;
	}
	
	private class DetailAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<PrescribeDetail> balanceList;
		
		DetailAdapter(Context mContext,List<PrescribeDetail> balanceList){
			this.inflater = LayoutInflater.from(mContext);
			this.balanceList = balanceList;
		}

		/**
		 * Rows are recycled: a new row stores its ViewHolder in the tag, and a reused row reads it
		 * back.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_prescribe_history, null);
				holder = new ViewHolder();
				holder.date = convertView.findViewById(R.id.date_tv);
				holder.result = (TextView) convertView.findViewById(R.id.result_tv);
				holder.type = convertView.findViewById(R.id.type_tv);
				holder.amount = convertView.findViewById(R.id.amount_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			PrescribeDetail detail = balanceList.get(position);
			if(detail != null){
				String createDate = detail.getCreatedOn();
				// Only the text before the first space of createdOn is shown.
				if(createDate.contains(" ")){
					createDate = createDate.substring(0, createDate.indexOf(" "));
				}
				holder.date.setText(createDate);
				holder.result.setText(detail.getDiagnosis());
				// Maps the drug type code to its label; an empty or null code shows nothing, and a
				// code not listed sets no text.
				if(detail.getDrugType() == null || detail.getDrugType().equals("")){
					holder.type.setText("");
				}else if(detail.getDrugType().equals("ZY")){
					holder.type.setText("中药");
				}else if(detail.getDrugType().equals("KLJ")){
					holder.type.setText("中药颗粒剂");
				}else if(detail.getDrugType().equals("ZCY")){
					holder.type.setText("西药及中成药");
				}else if(detail.getDrugType().equals("XY")){
					holder.type.setText("西药");
				}else if(detail.getDrugType().equals("XDF")){
					holder.type.setText("协定方");
				}
				holder.amount.setText(detail.getQty()+"");
			}
			return convertView;
		}

		public int getCount() {
			// A null list is treated as empty.
			return (balanceList != null) ? balanceList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
	}
	
	/**
	 * 获取医生、患者处方明细
	 * Form Data:
	 * doctorAccountNo 医生账号
	 * patientAccountNo  患者账号
	 * pageNumber 页码
	 * pageSize  每页数量
	 */
	private PrescribeDetailList balanceListEntity;
	/**
	 * Posts the doctor and patient accounts with the paging values, parses the reply with Gson,
	 * and reports to the handler.
	 */
	private class GetHistoryThread extends Thread{
		public void run() {
			try{
				Map<String,String> args = new HashMap<String,String>();
				args.put("doctorAccountNo", accountNo);
				args.put("patientAccountNo", patientAccountNo);
				args.put("pageNumber", pageNumber+"");
				args.put("pageSize", pageSize+"");
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptions.action", args);
				if(result != null){
					Log.e("收到明细列表", result);
					Gson gson=new Gson();
					balanceListEntity = gson.fromJson(result, PrescribeDetailList.class);
					// Only a reply whose error code is "ACK" changes the screen; any other reply
					// leaves the list as it is.
					if(balanceListEntity != null && balanceListEntity.getErrorCode() != null && balanceListEntity.getErrorCode().equals("ACK")){
						List<PrescribeDetail> mList = balanceListEntity.getPatientPrescription();
						if(mList.size() > 0){
							// Example: with pageSize 20, a reply of 20 rows raises pageSize to 40
							// for the next scroll. A later reply of 35 rows (fewer than 40) sets
							// allLoaded and stops further loads.
							if(mList.size() < pageSize){
								allLoaded = true;
							}else{
								pageSize += 20;
							}
							// The handler replaces the list on the main thread and then
							// refreshes the adapter.
							handler.obtainMessage(1, mList).sendToTarget();
						}else{
							handler.sendEmptyMessage(2);
						}
						
					}
				}
				// Cleared after a finished request and in the catch block, so later scrolls can
				// load again.
				isLoading = false;
			}catch(Exception e){
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.toback:
			finish();
			break;
		}
	}
	
	

	
	
}
