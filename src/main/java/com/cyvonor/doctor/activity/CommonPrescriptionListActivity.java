/*
 * Shows the logged-in doctor's saved common prescriptions, filtered by a search keyword, and lets
 * the doctor open one or start a new one after picking a drug type. Each load runs
 * GetDoctorPrescriptionThread off the main thread. It posts message 5 with the raw JSON to
 * MyHandler, which calls afterLoadDataSuccess; that method refills mClassicList and posts message
 * 3, which makes refreshPres swap the empty panel and list. Request code 11 carries the drug-type
 * picker result and request code 10 marks a return from a detail or creation screen that should
 * reload the list. A second flow keeps a partner-drug list in detailList, with context-menu
 * deletion done by a background thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading is started from onCreate, onResume, search edits and activity results. So a first launch
 * sends two list requests, one from onCreate and one from onResume.
 */
public class CommonPrescriptionListActivity extends BaseActivity{
	
	@ViewInject(id = R.id.lv_prescription)
	private ListView preLV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.rl_new)
	private RelativeLayout newTV; 
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;

	private Context context;
	private boolean isLoading;
	private SharedPreferences sharedata;
	/**
	 * Created in onCreate on the main thread, so every message it handles, and every parse method
	 * it calls, runs on the main thread.
	 */
	private MyHandler handler; // 数据加载相关
	private PrescriptionAdater mClassicAdapter;
	/**
	 * The same list instance is handed to PrescriptionAdater, so clearing or adding here shows up
	 * in the list once the adapter is notified.
	 */
	private List<ClassicPrescription> mClassicList;
	private String doctorAccountNo;
	private DetailAdapter mAdapter;
	private DialogSelect existDialog;
	
	private Doctor doctor = null;
	private String accountNo;

	/**
	 * Set from the context menu before the delete dialog appears. Read later by the delete thread
	 * and by refreshAfterDel to find the row to remove.
	 */
	private String drugId ="";
	
	private List<Drug> detailList = new ArrayList<Drug>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_prescription_list);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		isLoading = false;
		handler = new MyHandler(this);
		// Falls back to an empty string when no login name is stored, and that value is still sent
		// with requests.
		doctorAccountNo = sharedata.getString("loginname","");
		mClassicList = new ArrayList<ClassicPrescription>();
		mClassicAdapter = new PrescriptionAdater(context, mClassicList);
		preLV.setAdapter(mClassicAdapter);
		// Rows are looked up by position, not by id, because PrescriptionAdater reports 0 as the
		// id of every row.
		preLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClassicPrescription prescription = mClassicList.get(position);
				if(prescription == null){
					return;
				}
				Intent intent = new Intent(CommonPrescriptionListActivity.this,PrescribeCommonDetailActivity.class);
				intent.putExtra("name", prescription.getName());
				intent.putExtra("prescriptionId", prescription.getPrescriptionId());
				intent.putExtra("doctorAccountNo", doctorAccountNo);
				intent.putExtra("drugType", prescription.getDrugType());
				intent.putExtra("position", position);
				// Request code 10 makes onActivityResult reload the list when the detail screen
				// returns RESULT_OK.
				startActivityForResult(intent,10);
			}
		});
		initSearchView();
		loadCommonPres();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including right after onCreate.
		loadCommonPres();
	}
	
	private void loadCommonPres(){
		// Each call starts a new thread, so requests can overlap. Every ACK response clears and
		// refills the list, so the last one handled decides what is shown.
		new GetDoctorPrescriptionThread().start();
	}


	/**
	 * Only an "ACK" errorCode replaces the list. Any other code, an empty string or a parse
	 * exception leaves mClassicList and the screen unchanged, and the exception is swallowed.
	 */
	private void afterLoadDataSuccess(String jstext) {
		try {
			if (jstext != null && jstext.length() > 0) {
				Log.e("获取常用处方返回值", jstext);
				JSONObject jsonObject = new JSONObject(jstext);
				String errorCode = jsonObject.getString("errorCode");
				if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
					mClassicList.clear();
					JSONArray imageArray = jsonObject.getJSONArray("prescriptions");
					if (imageArray != null && imageArray.length() > 0) {
						for (int i = 0; i < imageArray.length(); i++) {
							JSONObject image = imageArray.getJSONObject(i);
							ClassicPrescription classicPrescription = new ClassicPrescription();
							classicPrescription.setName(image.getString("name"));
							classicPrescription.setPrescriptionId(image.getString("prescriptionId"));
							classicPrescription.setDrugType(image.getString("drugType"));
							// drugTypeName is optional. When it is missing, the row's type label
							// is left unset and the adapter shows an empty string.
							if(image.has("drugTypeName")){
								classicPrescription.setDrugTypeName(image.getString("drugTypeName"));
							}
							
							mClassicList.add(classicPrescription);
						}
					}
					// Refreshing goes through the handler instead of a direct call, so
					// handleMessage also hides the loading dialog first.
					handler.sendEmptyMessage(3);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The empty panel and the list swap visibility. The adapter is notified in both cases, so
	 * going from some rows to zero also updates the list's count.
	 */
	private void refreshPres() {
		if (mClassicList != null && mClassicList.size() > 0) {
			emptyRL.setVisibility(View.INVISIBLE);
			preLV.setVisibility(View.VISIBLE);
		} else {
			emptyRL.setVisibility(View.VISIBLE);
			preLV.setVisibility(View.INVISIBLE);
		}
		mClassicAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only a non-ACK response has an effect: it toasts the server's "message". An ACK response, a
	 * response without errorCode, or empty input returns quietly after the loading dialog is
	 * hidden.
	 */
	private void afterSubmitPrescription(String result){
		hideLoadingDialog();
		if(TextUtils.isEmpty(result)){
			return;
		}
		try {
			JSONObject jsonData = new JSONObject(result);
			if(!jsonData.has("errorCode")){
				return;
			}
			String errorCode = jsonData.getString("errorCode");
			if(!"ACK".equals(errorCode)){
				Toast.makeText(CommonPrescriptionListActivity.this, jsonData.getString("message"), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only the first drug whose id equals drugId.
	 */
	private void refreshAfterDel(){

		Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
		if(detailList != null && detailList.size() > 0){
			for(Drug drug :detailList){
				if (drugId != null && drugId.equals(drug.getDrugId())) {
					// The break right after remove is required. Continuing the for-each over the
					// changed ArrayList would throw ConcurrentModificationException on the next
					// step.
					detailList.remove(drug);
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}


	private void closeLoadingRL(){
	}

	/**
	 * Appends to detailList without clearing it first, so each successful call adds rows on top of
	 * the ones already there.
	 */
	private void afterGetDataSuccess(String jstext){
		closeLoadingRL();
		if(TextUtils.isEmpty(jstext)){
			return;
		}
		Log.e("===",jstext);
		try {
			JSONObject jsonData = new JSONObject(jstext);
			String errorCode = jsonData.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONArray jsonArray = jsonData.getJSONArray("partnerDrugs");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int j = 0; j < jsonArray.length(); j++) {
						// Each drug is parsed in its own try block. A row missing a field is
						// skipped and the others are still added.
						try {
							JSONObject modelObj = jsonArray.getJSONObject(j);
							Drug drug = new Drug();
							drug.setDrugName(modelObj.getString("drugName"));
							drug.setDrugId(modelObj.getString("partnerDrugId"));
							drug.setSpec(modelObj.getString("spec"));
							drug.setUnit(modelObj.getString("unit"));
							drug.setSupplier(modelObj.getString("manufacturerName"));
							drug.setStatus(modelObj.getInt("status"));
							drug.setStatusName(modelObj.getString("statusName"));
							drug.setReason(modelObj.getString("reason"));

							detailList.add(drug);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if(detailList.size()>0){
					emptyRL.setVisibility(View.GONE);
				}else{
					emptyRL.setVisibility(View.VISIBLE);
				}

				mAdapter.notifyDataSetChanged();
			}else{
				// On a non-ACK code this reads the "errorMsg" key, while afterSubmitPrescription
				// reads "message".
				Toast.makeText(this,jsonData.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showEmptyRL(){
		emptyRL.setVisibility(View.VISIBLE);
	}


	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.rl_new:
			showDrugTypeSelect();
			break;
		case R.id.iv_close:
			cancelSearch();
			break;
		case R.id.tv_cancel_search:
			// Clearing the text fires the watcher with blank text, which does not reload. So the
			// keyword is reset before loadCommonPres, and the thread then sends an empty name and
			// fetches the full list.
			mSearchET.setText("");
			cancelSearchTV.setVisibility(View.GONE);
			searchKeyword = "";
			hideSoftKeyboard();
			loadCommonPres();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are acted on. A cancelled picker or editor does nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				String drugTypeName = data.getStringExtra("content");
				if(UtilString.isBlank(drugTypeName)){
					return;
				}
				// Each picker label maps to a drugType code and a processingWay. For example, the
				// fourth label gives "ZCY" with -1, and the second gives "ZY" with 3. A label that
				// matches none keeps the values from the previous pick.
				if(drugTypeName.equals("中药饮片")){
					drugType = "ZY";
					processingWay = 0;
				}else if(drugTypeName.equals("丸散膏丹胶囊")){
					drugType = "ZY";
					processingWay = 3;
				}else if(drugTypeName.equals("中药颗粒剂")){
					drugType = "KLJ";
					processingWay = -1;
				}else if(drugTypeName.equals("西药及中成药")){
					drugType = "ZCY";
					processingWay = -1;
				}
				gotoAddCommonPrescription();
				break;
			case 10:
				loadCommonPres();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Set from the picker result in onActivityResult and read by gotoAddCommonPrescription. They
	 * keep their values between picks.
	 */
	private String drugType;
	private int processingWay;
	/**
	 * Returns early until a drug type has been chosen. "ZCY" opens PrescribeXYActivity, while "ZY"
	 * and "KLJ" both open PrescribeAdjustZYV2Activity, with extras that mark a new common
	 * prescription.
	 */
	private void gotoAddCommonPrescription(){
		if(TextUtils.isEmpty(drugType)){
			return;
		}
		Intent intent = null;
		if(drugType.equals("ZCY")){
			intent = new Intent(this, PrescribeXYActivity.class);
		}else{
			intent = new Intent(this, PrescribeAdjustZYV2Activity.class);
		}
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("isCommonPrescribe", true);
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", processingWay);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", true);
		// Uses request code 10 so a RESULT_OK return reloads the list.
		startActivityForResult(intent, 10);
	}
	
	/**
	 * The picker returns the chosen label in the "content" extra under request code 11.
	 */
	private void showDrugTypeSelect(){

		Intent i = new Intent();
		List<String> list = new ArrayList<String>();
		list.add("西药及中成药");
		list.add("中药饮片");
		// The granule option is listed only when "klj_avail" is 1. It is also listed when the key
		// is absent, since the default is 1.
		if(sharedata.getInt("klj_avail", 1) == 1){
			list.add("中药颗粒剂");
		}
		list.add("丸散膏丹胶囊");
		// The cast holds because list was created as an ArrayList just above.
		i.putStringArrayListExtra("list", (ArrayList<String>) list);
		i.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(i, 11);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The pressed position is used as an index into detailList, so it must match the order of
		// the list the menu was opened from.
		Drug drug = detailList.get(info.position);
		// The instanceof check passes for any non-null Drug, so item id 1 is added for every such
		// row.
		if (drug instanceof Drug) {
			menu.add(0, 1, 0, "删除药品");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Drug drug = detailList.get(menuInfo.position);

		int itemId = item.getItemId();
		switch (itemId) {
		// Item 1 only records the drug id and asks for confirmation. Deletion starts only when the
		// dialog's confirm button is pressed.
		case 1:
			if(drug != null){
				drugId = drug.getDrugId();
				confirmDelArticle();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void confirmDelArticle() {
		// Kept in a field so onDestroy can dismiss it if it is still showing.
		existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.rl_confirm:
					existDialog.dismiss();
					new delPartnerDrughread().start();
					break;
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				default:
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
	 * Only a response whose errorCode is "ACK" counts as success (code 41).
	 */
	private class delPartnerDrughread extends Thread {
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// Reads doctorAccountNo and drugId when the thread runs, so drugId must be set
				// before confirmation starts the thread.
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("partnerDrugId", drugId);
				
				String retString= WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/delDoctorPartnerDrug.action", map);
				if (retString != null && retString.length() > 0
						&& "ACK".equals(new JSONObject(retString).optString("errorCode"))) {
					// On success this sends message 41. An empty response, a non-ACK code or an
					// exception sends no message at all.
					handler.sendEmptyMessage(41);
					return;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Null until the first edit. The load thread sends "" in that case. It holds trimmed,
	 * upper-cased text.
	 */
	private String searchKeyword;
	@ViewInject(click="click",id=R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click="click",id=R.id.iv_close)
	private ImageView closeIV;

	private TextWatcher watcher0;
	/**
	 * Clears the text and keyword but does not reload, because the watcher skips blank text. The
	 * list keeps its last filtered rows. It then calls openKeyboard with the handler and 300.
	 */
	private void cancelSearch(){
		hideSoftKeyboard();
		mSearchET.setText("");
		searchKeyword = "";
		openKeyboard(handler, 300);
	}
	
	private void hideSoftKeyboard(){
		// Uses the decor view's window token, so this works whichever view has focus.
		InputMethodManager imm0 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm0.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	private void initSearchView(){
		watcher0 = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, typing " ab " gives "AB". Each non-blank edit starts a new load, so
				// typing "ab" sends one request for "A" and one for "AB".
				searchKeyword = s.toString().trim().toUpperCase();
				if(UtilString.isNotBlank(searchKeyword)){
					closeIV.setVisibility(View.VISIBLE);
					cancelSearchTV.setVisibility(View.VISIBLE);
					loadCommonPres();
				}else{
					// Blank text only hides the clear icon. It neither reloads nor hides the
					// cancel button.
					closeIV.setVisibility(View.GONE);
				}
			}
		};
		
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					cancelSearchTV.setVisibility(View.VISIBLE);
				}else{
					cancelSearchTV.setVisibility(View.GONE);
				}
			}
		});
		
		//搜索框响应搜索按钮,实现搜索功能
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard and consumes the event. The query was
				// already sent by the text watcher.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		
		mSearchET.addTextChangedListener(watcher0);
	}

	/**
	 * Static, and holds the activity only weakly, so queued messages do not keep a finished
	 * activity alive. Every message, whatever its code, hides the loading dialog before it is
	 * dispatched.
	 */
	static class MyHandler extends Handler {
		WeakReference<CommonPrescriptionListActivity> mActivity;

		MyHandler(CommonPrescriptionListActivity activity) {
			mActivity = new WeakReference<CommonPrescriptionListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CommonPrescriptionListActivity theActivity = mActivity.get();
			if(theActivity == null){
				return;
			}
			if(theActivity != null){
				theActivity.hideLoadingDialog();
			}
			
			switch (msg.what) {
			case 5:
				String jstext = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadDataSuccess(jstext);
				break;
			case 3:
				theActivity.refreshPres();
				break;
			case 100:
				// Reads "errorMsg" from the message data. When the message was sent empty, that
				// data holds no such key.
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	private class GetDoctorPrescriptionThread extends Thread{

		@Override
		public void run() {
			try {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("doctorAccountNo", doctorAccountNo);
				// drugType is sent empty and prescriptionName carries the search keyword.
				postData.put("drugType", "");
				postData.put("prescriptionName", searchKeyword != null ? searchKeyword : "");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/getDoctorPrescriptions.action", postData);
				// Only a non-null response is forwarded as message 5. A null response or an
				// exception falls through to message 100.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}
	
	/**
	 * Shares its list with the activity instead of copying it, so notifyDataSetChanged is enough
	 * after mClassicList changes.
	 */
	private class PrescriptionAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ClassicPrescription> mList;
		private Context context;

		PrescriptionAdater(Context context,List<ClassicPrescription> mList) {
			inflater = LayoutInflater.from(context);
			this.mList = mList;
			this.context =context;
			
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassicPrescription prescription = mList.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_doctor_prescripiton, null);
			}
			// Views are looked up again on every call, including for recycled rows, since no
			// holder is attached here.
			TextView nameTV = convertView.findViewById(R.id.tv_member_name);
			TextView typeTV = convertView.findViewById(R.id.tv_drug_type);
			
			
			nameTV.setText(prescription.getName());
			// A missing type name is shown as an empty string, so a recycled row does not keep the
			// previous row's label.
			typeTV.setText(prescription.getDrugTypeName() != null ? prescription.getDrugTypeName() : "");

			return convertView;
		}

		@Override
		public ClassicPrescription getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
				return 1;
		}
		
	}
	
	

	/**
	 * getItem returns null and getItemId returns 0, so callers must index drugList by position
	 * directly.
	 */
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<Drug> drugList;


		DetailAdapter(Context context, List<Drug> drugList) {
			inflater = LayoutInflater.from(context);
			this.drugList = drugList;
		}

		@Override
		public int getCount() {
			return drugList != null ? drugList.size() : 0;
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

			ViewHolder holder = null;
			// Holder pattern: the holder is tagged on a newly inflated row, so a recycled row
			// reuses its TextViews without findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_partner_drug_list, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_drug_name);
				holder.specTV = convertView.findViewById(R.id.tv_spec);
				holder.statusTV = convertView.findViewById(R.id.tv_status);
				holder.supplierTV = convertView.findViewById(R.id.tv_supplier);
				holder.reasonTV = convertView.findViewById(R.id.tv_reason);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Drug drug = drugList.get(position);
			if (drug != null) {
				holder.nameTV.setText(drug.getDrugName());
				holder.specTV.setText("规格：" + (drug.getSpec() != null ? drug.getSpec() : ""));
				holder.statusTV.setText(drug.getStatusName() != null ? drug.getStatusName() : "");
				// A null status counts as 0. Then 0 shows news_lucky_red, 1 green_default, 2
				// green_color, and any other value gray8.
				Integer status = drug.getStatus();
				if(status ==null){
					status = 0;
				}
				int colorRedId = R.color.gray8;
				if(status ==0){
					colorRedId = R.color.news_lucky_red;
				}else if(status ==1){
					colorRedId = R.color.green_default;
				}else if(status ==2){
					colorRedId = R.color.green_color;
				}
				// context here is the enclosing activity's field, because this adapter keeps no
				// context of its own.
				holder.statusTV.setTextColor(context.getResources().getColor(colorRedId));

				holder.supplierTV.setText("厂商：" + (drug.getSupplier() != null ? drug.getSupplier() : ""));
				// Visibility is set in both branches, so a recycled row that showed a reason hides
				// it again when the new drug has none.
				if (UtilString.isBlank(drug.getReason())) {
					holder.reasonTV.setVisibility(View.GONE);
				} else {
					holder.reasonTV.setVisibility(View.VISIBLE);
					holder.reasonTV.setText(drug.getReason());
				}
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's five TextViews for DetailAdapter.
	 */
	class ViewHolder {

		TextView nameTV;
		TextView specTV;
		TextView statusTV;
		TextView supplierTV;
		TextView reasonTV;
	}
	
	/**
	 * Posts accountNo and forwards whatever comes back, null included, as message 10 under
	 * "resultJsonStr". An exception instead sends message 11 with a network-error text under
	 * "errorMsg".
	 */
	private class GetPartnerDrugListThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("fromAccountType", "doctor");
				postData.put("fromAccountNo", accountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/getDoctorPartnerDrugs.action", postData);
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
}
