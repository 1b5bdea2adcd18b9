/*
 * Confirms and sends a prescription built on the previous screen, whose drug list and fields
 * arrive as intent extras. A background price request with a quantity of one fills totalPrice, and
 * the two text watchers and message 1 show totalPrice times the dose count plus the inquiry fee.
 * Usage and dosage choices come from lists cached in SharedPreferences per processingWay, or are
 * fetched when absent. Worker threads touch no views; they post codes to handler, which chains
 * submit (3), confirm (4 or 5) and the finished screen (6), whose result under request 27 is
 * passed back before this screen closes.
 */
package com.cyvonor.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.DrugAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeLastConfirmActivity extends BaseActivity{
	
	private Context context;
	/**
	 * The launching intent is kept because message 4 adds result extras to it and message 6 reuses
	 * this same object to open the finished screen, so every extra it was started with is
	 * forwarded too.
	 */
	private Intent intent;
	
	private String dataJson;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String recordContent;
	private String remark;
	private String prescriptionName;
	/**
	 * Dose count, where 0 means none entered yet; the amount watcher sets it to the entered
	 * number, or back to 0 when the entry is below 1.
	 */
	private int qty;
	/**
	 * Whole-number inquiry fee, added once to the total rather than per dose.
	 */
	private int inquiryFee;
	private String qtyNumber;
	/**
	 * Sent as the common flag, and when true the prescription name is sent too; the send button
	 * turns it on whenever the name field is not empty.
	 */
	private boolean addToCommon = false;
	private String drugType;
	private String doctorAccountNo;
	private String patientAccountNo;
	/**
	 * Id returned by the add request; for a guest value of "0" the confirm reply replaces it.
	 */
	private String patientPrescriptionId;
	private String processingWay;
	private String orderNo;
	private int state;
	/**
	 * Last picker choice for usage or dosage; only the TextViews are updated from it, and the send
	 * button reads usage and dosage back from them.
	 */
	private String temp;
	
	private List<Drug> mPrescribeList;
	private int good=0;// 0: 不要，  1:要 
	private boolean isOpen = false;//优质开关
	private SharedPreferences sharedata;
	/**
	 * Read from the add reply; together with guest "0" it decides whether message 4 adds the chat
	 * extras for the finished screen.
	 */
	private boolean notifyByApp = true;
	/**
	 * Empty until a price reply arrives, and both text watchers skip the total until then. The
	 * price request stores the per-dose price here, while a successful add request replaces it
	 * with that reply's totalPrice.
	 */
	private String totalPrice;
	/**
	 * Sent as is with the add request; onCreate overwrites it with the intent extra, which is null
	 * when the caller did not pass one.
	 */
	private String zwType = "0";
	
	/**
	 * Options for the bottom picker, filled from the cache in onCreate or by the fetch threads; an
	 * empty list makes the usage or dosage tap do nothing.
	 */
	private ArrayList<String> usageList;
	private ArrayList<String> dosageList;
	
	/**
	 * 态势显示用
	 */
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;

	/**
	 * 优质开关
	 */
	@ViewInject(click = "click", id = R.id.v_switch_1)
	private SwitchView	vSwitch1;
	
	/**
	 * Row holding the quality switch; hidden for any drugType other than ZY.
	 */
	@ViewInject(id=R.id.rl_good)
	private RelativeLayout rlGood;

	/**
	 * 返回
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv; // 返回
	
	@ViewInject(id=R.id.listview)
	private ListView mListViewPrescribe;
	
	@ViewInject(id=R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	
	@ViewInject(click="click", id=R.id.remarks_tv)
	private TextView mRemarkTV;
	
	@ViewInject(id=R.id.prescription_name_et)
	private EditText mCommonTV;
	
	private DrugAdapter mDrugAdapter;
	
	@ViewInject(id=R.id.amount_et)
	private EditText etAmount;
	
	@ViewInject(click="click", id=R.id.usage_rl)
	private RelativeLayout mUsageRL;
	
	@ViewInject(click="click", id=R.id.usage_tv)
	private TextView mUsageTV;
	
	@ViewInject(click="click", id=R.id.dosage_rl)
	private RelativeLayout mDosageRL;
	
	@ViewInject(click="click", id=R.id.dosage_tv)
	private TextView mDosageTV;
	
	@ViewInject(click="click", id=R.id.buy_btn)
	private Button saveBtn;
	@ViewInject(id = R.id.UnitPrice_et)
	private TextView unitPriceET;
	@ViewInject(id=R.id.textView8_2)
	private EditText etInquiryFee;
	/**
	 * Shows the per-dose price as (price元/剂) when message 1 arrives.
	 */
	@ViewInject(id=R.id.textView1_1)
	private TextView tvPrice;

	
	/**
	 * All prescription fields are read from the intent before any thread starts, because the
	 * price, usage and dosage requests send those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_last_confirm);
		
		context = this;
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		usage = intent.getStringExtra("usage");
		dosage = intent.getStringExtra("dosage");
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent") ;
		remark = intent.getStringExtra("remark");
		drugType = intent.getStringExtra("drugType");
		prescriptionName = intent.getStringExtra("prescriptionName");
		qty = intent.getIntExtra("qty", 0);
		inquiryFee = intent.getIntExtra("inquiryFee", 0);
		processingWay = intent.getStringExtra("processingWay");
		addToCommon = intent.getBooleanExtra("common", false);
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		// Unchecked cast; a missing extra gives null, and initView then sets no adapter.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		prescriptionName = intent.getStringExtra("prescriptionName");
		zwType = intent.getStringExtra("zwType");
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to the login name saved under "loginname" when the caller passed no doctor
		// account.
		if(TextUtils.isEmpty(doctorAccountNo)) {
			doctorAccountNo = sharedata.getString("loginname", "");
		}
		//获取处方单价
		new GetPriceThread().start();
		
		// Created before the fetch threads below start, since those threads add to these lists
		// directly.
		usageList = new ArrayList<>();
		dosageList = new ArrayList<>();
		
		// Usage options are cached per processingWay. The network is only asked when there is
		// nothing stored under "usageInfo" plus processingWay. An empty list is never cached, so
		// it is asked for again.
		String savedUsage = sharedata.getString("usageInfo" + processingWay, "");
		if(TextUtils.isEmpty(savedUsage)) {
			new GetUsageThread().start();
		} else {
			Log.e("用法","本地数据");
			try {
				// A cached value that fails to parse is only logged, leaving the list empty so its
				// picker does nothing for this visit.
				JSONArray array = new JSONArray(savedUsage);
				int length = array.length();
				if(length > 0) {
					usageList.clear();
					for (int i = 0; i < length; i++) {
						usageList.add(array.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Same cache-or-fetch rule as usage, under the key "dosageInfo" plus processingWay.
		String savedDosage = sharedata.getString("dosageInfo" + processingWay, "");
		if(TextUtils.isEmpty(savedDosage)) {
			new GetDosageThread().start();
		} else {
			Log.e("用量","本地数据");
			try {
				JSONArray array = new JSONArray(savedDosage);
				int length = array.length();
				if(length > 0) {
					dosageList.clear();
					for (int i = 0; i < length; i++) {
						dosageList.add(array.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		initView();
	}
	
	/**
	 * 初始化视图显示
	 */
	private void initView(){
		// Prefills only the values that were passed in, so empty extras keep the layout's
		// defaults.
		if(!TextUtils.isEmpty(usage)){
			mUsageTV.setText(usage);
		}
		if(!TextUtils.isEmpty(dosage)){
			mDosageTV.setText(dosage);
		}
		if(!TextUtils.isEmpty(remark)){
			mRemarkTV.setText(remark);
		}
		
		// A qty of 0 leaves the amount field blank, so the send button will ask for a dose count.
		if(qty != 0){
			etAmount.setText("" + qty);
		}
		if(inquiryFee != 0){
			etInquiryFee.setText("" + inquiryFee);
		}else {
			inquiryFee = 0;
		}
	
		if(mPrescribeList != null){
			mDrugAdapter = new DrugAdapter(this, mPrescribeList);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		
		if(!TextUtils.isEmpty(prescriptionName)){
			mCommonTV.setText(prescriptionName);
		}
		
		// Recomputes the total on each edit of the dose count, once a price is known. Example:
		// price 12.50, entry 3, fee 20 gives 12.50 × 3 + 20 = 57.50, shown as 合计: 57.50元. An entry
		// of 0 shows a warning and clears the field; the clear re-enters this watcher with empty
		// text, which is skipped, and qty stays 0.
		etAmount.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(totalPrice)){
					if(!TextUtils.isEmpty(s.toString())) {
						qtyNumber = s.toString();
						int temp = Integer.parseInt(s.toString());
						if(temp<1){
							Toast.makeText(PrescribeLastConfirmActivity.this, "剂量不可以小于1剂", Toast.LENGTH_SHORT).show();
							etAmount.setText("");
							qty = 0;
						}else{
							qty = temp;
							BigDecimal a = new BigDecimal(totalPrice);
							BigDecimal b = new BigDecimal(s.toString());
							mTotalFeeTV.setText("合计: " + a.multiply(b).add(new BigDecimal(inquiryFee + "")).toPlainString() + "元");
						}
					}
				}
			}
		});
		// Keeps inquiryFee in step with its field, resetting it to 0 when the field is empty or no
		// price has arrived yet, and redraws the total only when a dose count above 0 is set.
		etInquiryFee.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(totalPrice) && !TextUtils.isEmpty(s.toString())) {
					// 成功获取到价格添加
					inquiryFee = Integer.valueOf(s.toString());
				}else {
					inquiryFee = 0;
				}
				if(qty > 0 && !TextUtils.isEmpty(totalPrice)){
					BigDecimal a = new BigDecimal(totalPrice);
					BigDecimal b = new BigDecimal(qty+"");
					BigDecimal c = new BigDecimal(inquiryFee+"");
					mTotalFeeTV.setText("合计: " + a.multiply(b).add(c).toPlainString() + "元");
				}
			}
		});
		/*********************判断优质是否显示 ********************/
		if(!TextUtils.equals("ZY", drugType)) {
			rlGood.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared click handler named in the ViewInject annotations; the new intent is only used by the
	 * remarks case.
	 */
	public void click(View v){
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.toback: // 返回
				finish();
				break;
			case R.id.v_switch_1: //优质选择
				// Toggling flips good between 1 and 0 and asks for the price again, since good is
				// sent with the price request; message 1 then redraws the per-dose price and the
				// total.
				isOpen = !isOpen;
				vSwitch1.setOpened(isOpen);
				if(isOpen){
					good = 1;
					new GetPriceThread().start();
				}else{
					good = 0;
					new GetPriceThread().start();
				}
				break;
				
			case R.id.usage_rl:
			case R.id.usage_tv:
				// No options loaded yet, so no picker opens; the request code 1 or 2 tells
				// onActivityResult which field to fill.
				if(usageList.size() == 0) {
					return;
				}
				showSexSelect(usageList, 1);
				break;
			case R.id.dosage_rl:
			case R.id.dosage_tv:
				if(dosageList.size() == 0) {
					return;
				}
				showSexSelect(dosageList, 2);
				break;
			case R.id.remarks_rl:
			case R.id.remarks_tv:
				intent.putExtra("number", false);
				intent.putExtra("title", "请输入备注内容");
				intent.putExtra("isWide", true);
				intent.putExtra("content", remark);
				intent.setClass(this, EditActivity.class);
				// Request code 3 brings the edited remark back through onActivityResult.
				startActivityForResult(intent, 3);
				break;
			case R.id.buy_btn:
				if(TextUtils.isEmpty(etAmount.getText())){
					Toast.makeText(PrescribeLastConfirmActivity.this, "请填写剂量", Toast.LENGTH_SHORT).show();
					return;
				}
				// Parsed again from the field so the sent value matches what is shown, even if the
				// watcher skipped it before a price arrived.
				qty = Integer.parseInt(etAmount.getText().toString().trim());
				if(qty < 1){
					Toast.makeText(this, "剂量不可以小于1剂", Toast.LENGTH_SHORT).show();
					return;
				}else if(TextUtils.isEmpty(mUsageTV.getText())){
					Toast.makeText(this, "请填写用法", Toast.LENGTH_SHORT).show();
					return;
				}else{
					usage = mUsageTV.getText().toString().trim();
				}
				
				if(TextUtils.isEmpty(mDosageTV.getText())){
					Toast.makeText(this, "请填写用法", Toast.LENGTH_SHORT).show();
					return;
				}else{
					dosage = mDosageTV.getText().toString().trim();
				}
				remark = mRemarkTV.getText().toString().trim();
				prescriptionName = mCommonTV.getText().toString();
				if(!TextUtils.isEmpty(etInquiryFee.getText().toString())) {
					inquiryFee = Integer.valueOf(etInquiryFee.getText().toString());
				}else {
					inquiryFee = 0;
				}
				// Typing a name is what saves the prescription as common; an empty name leaves the
				// flag as the caller set it.
				if(!TextUtils.isEmpty(prescriptionName)){
					addToCommon = true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("确认发送处方吗？");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button stays disabled until message 2, 4, 5 or 7 re-enables it,
						// which blocks a second submit while one is in flight.
						rlLoading.setVisibility(View.VISIBLE);
						saveBtn.setEnabled(false);
						new AddPrescriptionThread().start();
						dialog.dismiss();
					}
				});
				builder.show();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Opens the list picker for a result under the given request code, 1 for usage and 2 for
	 * dosage.
	 */
	private void showSexSelect(ArrayList<String> items, int state) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("list", items);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, state);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers leave the fields unchanged.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					// Picker choices only update the TextView; usage and dosage are read from it
					// when sending.
					temp = data.getStringExtra("content");
					mUsageTV.setText(temp);
					break;
				case 2:
					temp = data.getStringExtra("content");
					mDosageTV.setText(temp);
					break;
				case 3:  // 备注
					remark = data.getStringExtra("content");
					// A null result becomes empty text before it is shown.
					if(null == remark){
						remark = "";
					}
					mRemarkTV.setText(remark);
					break;
				case 5:  //用法
					usage = data.getStringExtra("content");
					if(null == usage){
						usage = "";
					}
					mUsageTV.setText(usage);
					break;
				case 6: //用量
					dosage = data.getStringExtra("content");
					if(null == dosage){
						dosage = "";
					}
					mDosageTV.setText(dosage);
					break;
				// Reply from the finished screen opened by message 6: its data is handed to this
				// screen's caller and this screen closes.
				case 27:
					Log.e("PrescribeLastConfirmActivity", "out");
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Submits the prescription. On "ACK" it stores the returned id and totalPrice and posts
	 * message 3, which starts the confirm step. A non-ACK reply posts its message text as 7, and
	 * any exception or an empty reply posts 2.
	 */
	private class AddPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo",doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("doctorPrescriptionId", "");
				Log.e("doctorPrescriptionId","");
				params.put("hospitalId", "");
				Log.e("hospitalId","");
				params.put("qty", qty+"");
				Log.e("qty",qty+"");
				params.put("usage", usage);
				params.put("dosage", dosage);
				params.put("diagnosis", diagnosis);
				params.put("recordContent", recordContent);
				params.put("memo", remark);
				params.put("drugType", drugType);
				Log.e("drugType",drugType+"");
				params.put("inquiryFee", inquiryFee+"");
				Log.e("inquiryFee", inquiryFee+"");

				// processingWay is sent only for ZY prescriptions; the string concatenation turns
				// a null into the text "null".
				if(drugType != null && drugType.equals("ZY")){
					params.put("processingWay", processingWay+"");
					Log.e("processingWay",processingWay+"");
				}
				params.put("common", addToCommon + "");
				Log.e("common",addToCommon+"");
				// The name goes out only with the common flag set.
				if(addToCommon){
					params.put("prescriptionName", prescriptionName);
				}
				params.put("dataJson", dataJson);
				params.put("good", good + "");
				params.put("zwType", zwType); // zw 中成药
				// A reply without errorCode, or an ACK without result, notifyByApp or totalPrice,
				// makes org.json throw, which ends in the catch and message 2.
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/addPrescriptionV2.action", params);
				if(result != null && result.length() > 0){
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					
					if(errorCode != null && errorCode.equals("ACK")){
						patientPrescriptionId = jsonObject.getString("result");
						notifyByApp = jsonObject.getBoolean("notifyByApp");
						// totalPrice is replaced here by this reply's figure.
						totalPrice = jsonObject.getString("totalPrice");
						handler.sendEmptyMessage(3);
					}else{
						handler.obtainMessage(7, jsonObject.getString("message")).sendToTarget();
					}
				}else{
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 获取处方单价
	 *
	 */
	private class GetPriceThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				// A quantity of 1 and a fee of 0 make the reply's totalPrice the price of a single
				// dose, which tvPrice shows and the watchers multiply by the dose count.
				params.put("qty", "1");
				params.put("usage", usage);
				params.put("dosage", dosage);
				params.put("diagnosis", diagnosis);
				params.put("memo", remark);
				params.put("drugType", drugType);
				params.put("inquiryFee", "0");
				if(drugType != null && drugType.equals("ZY")){
					params.put("processingWay", processingWay+"");
				}
				params.put("common", addToCommon+"");
				if(addToCommon){
					params.put("prescriptionName", prescriptionName);
				}
				params.put("dataJson", dataJson);
				params.put("good", good + "");
				params.put("serviceFeeOpt", "v2");
				
				// The timeout is raised to 15000 for this call; message 8 restores the default
				// settings on the main thread, posted after the reply and again from the catch.
				WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);// 修改超时时间
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/calPrescription.action", params);
				handler.sendEmptyMessage(8);
				if(result != null && result.length() > 0){
					Log.e("获取处方价格返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					// A non-ACK reply posts nothing further, so the previous price and total stay
					// on screen.
					if(errorCode != null && errorCode.equals("ACK")){
						totalPrice = jsonObject.getString("totalPrice");// 获取方剂单价的地方
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(8);
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/*******用法、用量********/
	
	/** 
	 * 获取用法
	 * **/
	private class GetUsageThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// Only drugType is sent, yet the result is cached under processingWay.
				params.put("drugType", drugType);
				Log.e("drugType",drugType);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getUsageInfo.action", params);
				if(result != null && result.length() > 0){
					Log.e("获取Usage返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					JSONArray array = jsonObject.getJSONArray("usages");
					// A non-empty array is cached before the list is filled, so later visits load
					// it locally through onCreate.
					int length = array.length();
					if(length > 0) {
						sharedata.edit().putString("usageInfo" + processingWay, array.toString()).commit();
						usageList.clear();
						for (int i = 0; i < length; i++) {
							usageList.add(array.getString(i));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 获取用量
	 * **/
	private class GetDosageThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("drugType", drugType);
				Log.e("drugType",drugType);
				// Unlike usage, processingWay is sent here; the reply's list is still read from
				// the usages key.
				params.put("processingWay", processingWay+"");
				Log.e("processingWay",processingWay+"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDosageInfo.action", params);
				if(result !=null && result.length() >0){
					Log.e("获取Dosage返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					JSONArray array = jsonObject.getJSONArray("usages");
					int length = array.length();
					if(length > 0) {
						sharedata.edit().putString("dosageInfo" + processingWay, array.toString()).commit();
						dosageList.clear();
						for (int i = 0; i < length; i++) {
							dosageList.add(array.getString(i));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Created on the main thread as a field, so every message below runs there and may touch
	 * views. Codes: 1 price ready, 2 add failed, 3 add succeeded, 4 confirm succeeded, 5 confirm
	 * failed, 6 open finished screen, 7 server rejection text, 8 restore request settings.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				tvPrice.setText("("+(new BigDecimal(totalPrice)).toPlainString() + "元/剂)");// 方剂单价显示在这里
				// With qty 0 the total is just the inquiry fee: price 12.50, qty 0 and fee 20 give
				// 0.00 + 20 = 20.00.
				if(qty !=-1){ // 合计
					if(inquiryFee != -1){
						mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice).multiply(new BigDecimal(qty+"")).add(new BigDecimal(inquiryFee+"")).toPlainString() + "元");
					}else{
						mTotalFeeTV.setText("合计: " + new BigDecimal(totalPrice).multiply(new BigDecimal(qty+"")).toPlainString() + "元");
					}
				}else{
					mTotalFeeTV.setText("合计: 0.00元");
				}
				break;
			case 2:
				Toast.makeText(PrescribeLastConfirmActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				rlLoading.setVisibility(View.GONE);
				saveBtn.setEnabled(true);
				break;
			case 3:
				// guest comes from the launching intent and decides which confirm branch runs.
				guest = intent.getStringExtra("guest");
				new ConfirmPrescriptionThread("").start();
				
				break;
			case 4:
				// Only for guest "0" with notifyByApp true are the chat extras added to the
				// launching intent that message 6 forwards.
				if(TextUtils.equals(guest, "0")&&notifyByApp){
					String brief = getDrugTypeName(drugType, processingWay);
					sendNotifyToAppUser(drugType, patientPrescriptionId, orderNo, patientAccountNo, brief);
					intent.putExtra("patientPrescriptionId", patientPrescriptionId);
					intent.putExtra("orderNo", orderNo);
					intent.putExtra("sendPrescription", true);
					intent.putExtra("chat", true);
				}
				
				rlLoading.setVisibility(View.GONE);
				saveBtn.setEnabled(true);
				String result = (String) msg.obj;
				
				// Guest "0" confirms carry the text 处方已发送; other confirms carry none and show no
				// toast.
				if(!TextUtils.isEmpty(result)){
					Toast.makeText(PrescribeLastConfirmActivity.this, result, Toast.LENGTH_SHORT).show();
				}
				
				sendEmptyMessage(6);
				break;
			case 5:
				rlLoading.setVisibility(View.GONE);
				saveBtn.setEnabled(true);
				Toast.makeText(PrescribeLastConfirmActivity.this, "处方发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Log.e("PrescribeLastConfirmActivity", "in");
				// Reuses the launching intent, so its original extras plus any added above reach
				// the finished screen.
				intent.setClass(PrescribeLastConfirmActivity.this, PrescriptionFinishedActivity.class);
				startActivityForResult(intent, 27);
				break;
			case 7:
				rlLoading.setVisibility(View.GONE);
				saveBtn.setEnabled(true);
				Toast.makeText(PrescribeLastConfirmActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 8:
				WebRequestUtils.getInstance(getApplicationContext()).setDefaultSetting();
				break;
			}
		}
	};
	
	/**
	 * Maps ZY processingWay codes 0 to 3, 6 and 7, or the KLJ type, to a display name for the
	 * notification; anything else gives an empty string.
	 */
	private String getDrugTypeName(String drugType, String processingWay) {
		if(TextUtils.equals("ZY", drugType)){
			if("0".equals(processingWay)){
				return "汤剂";
			}else if("1".equals(processingWay)){
				return "水丸";
			}else if("2".equals(processingWay)){
				return "散剂";
			}else if("3".equals(processingWay)){
				return "膏方";
			}else if(processingWay.equals("6")){
				return "小蜜丸";
			}else if(processingWay.equals("7")){
				return "大蜜丸";
			}
		}else if(TextUtils.equals("KLJ", drugType)){
			return "中药颗粒剂";
		}
		return "";
	}
	
	private String guest;
	
	private class ConfirmPrescriptionThread extends Thread{
		private String sendWay = "";
		ConfirmPrescriptionThread(String sendWay) {
			this.sendWay = sendWay;
		}
		@Override
		public void run() {
			// result stays false unless an ACK reply passes its branch, so every other outcome,
			// including an exception, ends in message 5.
			boolean result = false;
			try {
				Map<String, String> params =  new HashMap<String, String>();
				params.put("patientPrescriptionId", patientPrescriptionId);
				Log.e("patientPrescriptionId",patientPrescriptionId);
				String res = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/confirmPrescription.action", params);
				if(res !=null && res.length() > 0){
					Log.e("确认处方返回值", res);
					JSONObject jsonObject = new JSONObject(res);
					String errorCode = jsonObject.getString("errorCode");
					
					if(errorCode !=null && errorCode.equals("ACK")){
						// For guest "0" the reply must also carry result and orderNo, which
						// replace the stored id and set orderNo before message 4.
						if("0".equals(guest)) {
							patientPrescriptionId = jsonObject.getString("result");
							orderNo = jsonObject.getString("orderNo");
							if(patientPrescriptionId != null){
								result = true;
								Message msg = handler.obtainMessage(4);
								msg.obj = "处方已发送";
								msg.sendToTarget();
							}
						}else {
							result = true;
							handler.sendEmptyMessage(4);
						}
					}
				}
				if(!result){
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
			super.run();
		}
	}
	
	private void sendNotifyToAppUser(String drugType, String patientPrescriptionId, String orderNo, String patientAccountNo, String drugTypeName) {
	}
	
	public void setState(int state) {
		this.state = state;
	}
}
