/*
 * Shows the logged-in doctor's list of treatment drugs, loaded from the server, and lets the
 * doctor send one item as a prescription to a patient or delete an item from a long-press menu.
 * Every server call runs on its own background thread and posts its result to MyHandler, which
 * calls back into the activity on the main thread to change detailList and refresh the adapter.
 * The patient comes from the local database, looked up by the account number passed in the
 * launching intent. A delete is a two-step flow: the context menu stores the chosen id in drugId,
 * and the delete thread and refreshAfterDel both read it back.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class ZLDrugListActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;

	private DetailAdapter mAdapter;
	/**
	 * Set to true just before the list load in onCreate; that check and network availability
	 * together decide whether the load starts.
	 */
	private boolean isLoading;
	private MyHandler handler;
	private Context context; // 上下文
	private SharedPreferences sharedata;
	private FinalDb finalDb;

	/**
	 * The adapter holds this same list instance, so adding or removing items here and then calling
	 * notifyDataSetChanged is how rows change on screen; assigning a new list would detach it from
	 * the adapter.
	 */
	private List<Drug> detailList = new ArrayList<Drug>(); // 数据集合
	private String accountNo;
	private Doctor doctor = null;
	private String doctorAccountNo;
	/**
	 * Carries the id picked in the context menu to the delete thread's request and to
	 * refreshAfterDel, which removes the matching row.
	 */
	private String drugId = "";
	private DialogSelect existDialog;
	private Patient patient = null;
	private String patientAccountNo;
	/**
	 * Cleared and refilled with a single drug in sendZLPrescription, and serialized to JSON by
	 * AddPrescriptionThread.
	 */
	private List<Drug> submitDrugList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zl_drug_list);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is saved under the "loginname" key.
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());

		doctorAccountNo = sharedata.getString("loginname", "");
		// The cached doctor JSON is keyed by "doctor" plus the login name, so login "d01" reads
		// key "doctord01"; a missing or malformed value leaves doctor null, and the start button
		// in click then does nothing.
		String doctorJson = sharedata.getString("doctor"+doctorAccountNo, "");
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		// Null when the intent carries no account number or no local row matches it.
		patient=getPatient();

		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		// Long-pressing a row calls onCreateContextMenu, which offers the delete item.
		registerForContextMenu(mListView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the dialog's confirm callback submits the drug that was
				// tapped, not one picked later.
				final Drug drug = detailList.get(position);
				existDialog = new DialogSelect(context, "确定发送治疗处方吗？", "", "确定", "取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the confirm button starts a submission; cancel just closes the
						// dialog.
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							sendZLPrescription(drug);
							break;
						}
					}
				});
				existDialog.show();

			}
		});

		// 有网络并且没有正在加载数据，才从服务端加载数据
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
			isLoading = true;
			loadZLDrugList();
		}
	}
	
	/**
	 * 根据患者账号在数据库中查询患者数据
	 */
	private Patient getPatient() {
		// A blank account number returns null without touching the database.
		if (UtilString.isBlank(patientAccountNo)) {
			return null;
		}
		// 转义单引号，避免拼接进查询条件时破坏语句
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class,
				"accountNo='" + patientAccountNo.replace("'", "''") + "'");
		if (patientList != null && patientList.size() > 0) {
			// If several rows share the account number, only the first is used.
			return patientList.get(0);
		}
		return null;
	}
	
	/**
	 * 发送治疗处方
	 */
	private void sendZLPrescription(Drug drug) {
		submitDrugList.clear();
		submitDrugList.add(drug);
		// The loading dialog shown here is hidden by afterSubmitPrescription when message 20
		// arrives.
		showLoadingDialog();
		new AddPrescriptionThread().start();
	}

	private void loadZLDrugList() {
		new GetZLDrugListThread().start();
	}

	private void afterSubmitPrescription(String result) {
		// Hidden before any checks, so the dialog closes even when the response is empty or
		// unparsable.
		hideLoadingDialog();
		if(TextUtils.isEmpty(result)){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!jsonObject.has("errorCode")) {
				return;
			}
			String errorCode = jsonObject.getString("errorCode");
			// A non-ACK code shows the response's "message" field; an ACK, or a response without
			// errorCode, shows nothing.
			if (!"ACK".equals(errorCode)) {
				Toast.makeText(ZLDrugListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void refreshAfterDel() {
		Toast.makeText(context, "文章删除成功", Toast.LENGTH_SHORT).show();
		if (detailList != null && detailList.size() > 0) {
			for (Drug drug : detailList) {
				if (drugId != null && drugId.equals(drug.getDrugId())) {
					// The break is required: removing from the list and then continuing the
					// for-each would throw ConcurrentModificationException. Only the first drug
					// with a matching id is removed.
					detailList.remove(drug);
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取数据成功后
	 * 
	 * @param resultJsonStr
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		closeLoadingRL();
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		Log.e("===", resultJsonStr);
		try {
			JSONObject jsonObj = new JSONObject(resultJsonStr);
			// A response without errorCode makes getString throw, and the outer catch then leaves
			// the list and empty view unchanged.
			String errorCode = jsonObj.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}

			// 解析json
			JSONArray drugArray = jsonObj.getJSONArray("doctors");
			if (drugArray != null && drugArray.length() > 0) {
				for (int i = 0; i < drugArray.length(); i++) {
					// Each item is parsed inside its own try, so a bad item is skipped and the
					// rest still load; an array of three whose second item lacks "spec" gives two
					// rows.
					try {
						JSONObject drugJson = drugArray.getJSONObject(i);
						Drug drug = new Drug();
						drug.setDrugName(drugJson.getString("name"));
						drug.setDrugId(drugJson.getString("drugId"));
						drug.setSpec(drugJson.getString("spec"));
						drug.setUnitPrice(drugJson.getDouble("unitPrice"));
						drug.setUnit(drugJson.getString("unit"));

						detailList.add(drug);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// 数据长度为0的话显示空界面
			if (detailList.size() > 0) {
				emptyRL.setVisibility(View.GONE);
			} else {
				emptyRL.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示空界面
	 */
	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	private void closeLoadingRL() {
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_startchat:
			// 点击进入新增治疗项目界面
			if (doctor != null) {
				Intent intent = new Intent();
				intent.setClass(context, NewZLDrugActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu has a single item, id 1, which onContextItemSelected handles.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Drug drug = detailList.get(info.position);
		if (drug instanceof Drug) {
			menu.add(0, 1, 0, "删除治疗项目");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Drug drug = detailList.get(menuInfo.position);
		switch (item.getItemId()) {
		case 1:
			if (drug != null) {
				// Stored before the confirmation dialog opens, so the delete thread started from
				// that dialog reads this id.
				drugId = drug.getDrugId();
				confirmDelArticle();
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void confirmDelArticle() {
		existDialog = new DialogSelect(context, "确定删除治疗项目吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					new delZLDrughread().start();
					break;
				}
			}
		});
		existDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * A weak reference means a pending message does not keep a finished activity alive; messages
	 * that arrive after the activity has been collected are dropped. It is created in onCreate on
	 * the main thread, so handleMessage runs there and may touch views.
	 */
	static class MyHandler extends Handler {

		WeakReference<ZLDrugListActivity> mActivity;

		MyHandler(ZLDrugListActivity activity) {
			mActivity = new WeakReference<ZLDrugListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ZLDrugListActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// 10 carries the list response, 11 an error text for a toast, 20 the prescription
			// response and 41 a confirmed delete.
			switch (msg.what) {
			case 2:
				activity.showEmptyRL();
				break;
			case 4:
				activity.closeLoadingRL();
				break;
			case 10:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.afterGetDataSuccess(resultJsonStr);
				break;
			case 11:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 20:
				activity.afterSubmitPrescription(msg.getData().getString("resultJsonStr"));
				break;
			case 41:
				activity.refreshAfterDel();
				break;
			}
		}

	}

	/**
	 * 提交治疗处方
	 */
	private class AddPrescriptionThread extends Thread {
		public void run() {
			try {
				// Everything that builds and sends the request sits inside the try, so any
				// exception becomes message 11 with a network-error toast.
				String mobile = patient.getMobile();
				String fullName = patient.getFullName();
				String sex = patient.getSex();
				
				String drugJsonStr = JsonUtil.getDrugJson(submitDrugList);
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// Null values are replaced by empty strings, so every parameter sent is a non-null
				// string.
				params.put("patientAccountNo", patientAccountNo == null ? "" : patientAccountNo);
				params.put("mobile", mobile == null ? "" : mobile);
				params.put("fullName", fullName == null ? "" : fullName);
				params.put("sex", sex == null ? "" : sex);
				// Each submission sends quantity 1, drug type "ZL" and the fixed diagnosis and
				// record text.
				params.put("qty", 1 + "");
				params.put("usage", "");
				params.put("dosage", "");
				params.put("diagnosis", "治疗");
				params.put("recordContent", "治疗");
				params.put("memo", "");
				params.put("drugType", "ZL");
				params.put("prescriptionName", "");
				params.put("dataJson", drugJsonStr);
				
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-gateway.example/gateway/addPrescriptionV2.action", params);
				Log.e("请求返回", resultJsonStr);
				// Message 20 hands the response to afterSubmitPrescription on the main thread,
				// since this worker thread must not touch views.
				Message msg = handler.obtainMessage(20);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	/**
	 * 加载治疗项目列表
	 */
	private class GetZLDrugListThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				// accountNo and doctorAccountNo both come from the "loginname" preference, so this
				// is the logged-in doctor's list.
				params.put("fromAccountNo", accountNo);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-gateway.example/gateway/getDoctorZLDrugs.action", params);

				// A null or empty response is still posted; afterGetDataSuccess returns early for
				// it.
				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

	private class delZLDrughread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// drugId is read when the thread runs, so the request uses whichever id was stored
				// most recently in onContextItemSelected.
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", drugId);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic-gateway.example/gateway/delDoctorZLDrugs.action", params);
				// Only a response whose errorCode is ACK counts as a successful delete; any other
				// response or an exception sends no message, so the list stays as it is.
				if (resultJsonStr != null && resultJsonStr.length() > 0
						&& "ACK".equals(new JSONObject(resultJsonStr).optString("errorCode"))) {
					handler.sendEmptyMessage(41);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Drug> balanceList;

		DetailAdapter(Context context, List<Drug> balanceList) {
			this.inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return balanceList != null ? balanceList.size() : 0;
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
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered; the holder stored in the
			// tag means findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_zl_drug_list, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_drug_name);
				holder.specTV = (TextView) convertView.findViewById(R.id.tv_spec);
				holder.priceTV = (TextView) convertView.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Drug drug = balanceList.get(position);
			if (drug != null) {
				holder.nameTV.setText(drug.getDrugName());
				// A null spec shows as blank instead of the text "null".
				holder.specTV.setText(drug.getSpec() != null ? drug.getSpec() : "");
				// The double price is printed as Java formats it, plus the unit character, so 12.5
				// shows "12.5元" and 30 shows "30.0元".
				holder.priceTV.setText(drug.getUnitPrice() + "元");
			}
			return convertView;
		}
	}

	/**
	 * Caches the three text views of one inflated row so getView can refill them on reuse.
	 */
	class ViewHolder {

		TextView nameTV, specTV, priceTV;
	}
}
