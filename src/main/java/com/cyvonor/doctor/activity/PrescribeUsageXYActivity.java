/*
 * Collects the consultation fee and remark for a prescription whose medicine list, diagnosis and
 * account numbers arrive in the launching intent, then asks the server for a total price before
 * moving on. onCreate copies the extras into fields and builds the medicine JSON once, and
 * initView shows them. Taps on the fee or remark rows open EditActivity for a result, and
 * onActivityResult writes the edited value back into fields and labels. The buy button starts a
 * background thread that posts the form, and its reply reaches the UI thread through handler,
 * which opens the confirmation screen and passes that screen's result back up.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 用法用量
 */
public class PrescribeUsageXYActivity extends BaseActivity {
	
	@ViewInject(click = "click", id= R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout mBottomLL;
	@ViewInject(click = "click", id = R.id.diagnosis_fee_rl)
	private RelativeLayout mDiagnosisFeeRL;
	@ViewInject(click = "click", id = R.id.remarks_rl)
	private RelativeLayout mRemarkRL;
	@ViewInject(click = "click", id = R.id.buy_btn)
	private Button buyBtn;
	@ViewInject(click = "click", id = R.id.diagnosis_fee_tv)
	private TextView mDiagnosisFeeTV;
	@ViewInject(click = "click", id = R.id.remarks_tv)
	private TextView mRemarkTV;
	
	private PrescribeDoneMedicineAdapter mPrescribeAdapter;
	
	/**
	 * The same list object is shown by the adapter and edited in place by onActivityResult, so
	 * notifyDataSetChanged is enough to redraw the edits.
	 */
	private List<Medicine> mPrescribeList;
	
	
	private String doctorAccountNo;
	private String patientAccountNo;
	private String diagnosis;
	private String recordContent;
	private String drugType;
	private boolean addToCommon;
	private String dataJson;
	private String totalPrice;
	
	private String remark ;
	/**
	 * Stays 0 unless a fee extra or an edited value parses as an integer.
	 */
	private int inquiryFee;
	private String inquiryFee2;
	
	private SharedPreferences sharedata;
	private String usage;
	/**
	 * Holds the launching intent, which is reused both for the back result and to start the
	 * confirmation screen, so the extras it carries are passed on.
	 */
	private Intent intent;
	private String dosage;
	private boolean addCommon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_usage_xy);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		
		intent = getIntent();
		remark = intent.getStringExtra("remark");
		
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		// A missing or empty extra falls back to the stored login name, or to an empty string if
		// none is stored.
		if(TextUtils.isEmpty(doctorAccountNo)){
			doctorAccountNo = sharedata.getString("loginname", "");
		}
		
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		diagnosis = intent.getStringExtra("diagnosis");
		recordContent = intent.getStringExtra("recordContent");
		drugType =intent.getStringExtra("drugType");
		addToCommon = intent.getBooleanExtra("common", false);
		usage = intent.getStringExtra("usage");
		dosage = intent.getStringExtra("dosage");
		inquiryFee2 = intent.getStringExtra("inquiryFee");
		if(!TextUtils.isEmpty(inquiryFee2)){
			try {
				// For example, "30元" becomes 30. If parsing fails, inquiryFee stays 0 while the
				// label still shows the raw text.
				inquiryFee = Integer.parseInt(inquiryFee2.replace("元", "").trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An absent dosage extra is replaced by the literal "dosage", and that literal is the
		// value posted.
		if (dosage == null) {
			dosage = "dosage";
		}
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		// Built only here, so it reflects the list as it arrived.
		dataJson = JsonUtil.getMedicineJson(mPrescribeList);
		
		initView();
	}


	/**
	 * 初始化视图，显示咨询费、备注和药品列表
	 */
	private void initView() {
		if(!TextUtils.isEmpty(inquiryFee2)){
			mDiagnosisFeeTV.setText(inquiryFee2);
		}
		
		if(!TextUtils.isEmpty(remark)){
			mRemarkTV.setText(remark);
		}
		mPrescribeAdapter = new PrescribeDoneMedicineAdapter(PrescribeUsageXYActivity.this, mPrescribeList,true);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
	}
	
	
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.buy_btn:
			// Runs the network call off the UI thread. Each tap starts a new thread.
			new GetPrescriptionPriceThread().start();
			break;

		case R.id.remarks_rl:
		case R.id.remarks_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			// Request code 3 routes the edited text to the remark branch of onActivityResult.
			startActivityForResult(intent, 3);
			break;
		
		case R.id.diagnosis_fee_rl:
		case R.id.diagnosis_fee_tv:
			intent.putExtra("number", true);
			intent.putExtra("title", "请输入咨询费");
			// The fee editor opens empty rather than showing the current fee.
			intent.putExtra("content", "");
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 7);
			break;
			
		case R.id.toback:
			// Returns the label texts, not the parsed fields, with result code 51, so the caller
			// gets the fee as displayed, for example "30元".
			this.intent.putExtra("remark", mRemarkTV.getText().toString());
			this.intent.putExtra("inquiryFee", mDiagnosisFeeTV.getText().toString());
			setResult(51, this.intent);
			finish();
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepted edits that carry data are applied. Other results leave the state
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			switch (requestCode) {
			case 7:
				String xx = data.getStringExtra("content");
				if (null != xx && xx.length() > 0) {
					try {
						// "25" gives the label "25元". Non-numeric input keeps the previous fee,
						// and the label redraws that value.
						inquiryFee = Integer.parseInt(xx);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mDiagnosisFeeTV.setText(inquiryFee + "元");
				}
				break;
			case 3: // 备注
				
				remark = data.getStringExtra("content");
				// A null reply is normalised to empty, so the label clears and the posted memo is
				// never null.
				if (null == remark) {
					remark = "";
				}
				mRemarkTV.setText(remark);
				break;
			case 5: // 药品用法
				String drugId = data.getStringExtra("drugId");
				String usage = data.getStringExtra("content");
				if (usage != null && drugId != null) {
					// Only the first medicine whose drugId matches is updated.
					for (Medicine medicine : mPrescribeList) {
						if (medicine.getDrugId().equals(drugId)) {
							medicine.setUsage(usage);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
				}
				break;
			case 6: // 每次剂量
				String drugId1 = data.getStringExtra("drugId");
				String dosage = data.getStringExtra("content");
				if (dosage != null && drugId1 != null) {
					for (Medicine medicine : mPrescribeList) {
						if (medicine.getDrugId().equals(drugId1)) {
							medicine.setDosage(dosage);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
				}
				break;
			case 27: // 最终确定
				// The confirmation screen's result is passed up unchanged, closing this step as
				// well.
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}
	
	/**
	 * 提交给后台,获取显示给用户的总价格
	 */
	private class GetPrescriptionPriceThread extends Thread {
		@Override
		public void run() {
			try {
				// Every value is sent as a string. The fee and the common flag are turned into
				// text by concatenation, for example 30 becomes "30" and true becomes "true".
				Map<String, String> maps = new HashMap<String, String>();
				
				maps.put("doctorAccountNo", doctorAccountNo);
				maps.put("patientAccountNo", patientAccountNo);
				maps.put("doctorPrescriptionId", "");
				maps.put("hospitalId", "");
				maps.put("qty", "1");
				maps.put("usage", usage);
				maps.put("dosage", dosage);
				maps.put("diagnosis", diagnosis);
				maps.put("recordContent", recordContent);
				maps.put("inquiryFee", inquiryFee + "");
				maps.put("memo", remark);
				maps.put("drugType", drugType);
				maps.put("common", addToCommon + "");
				maps.put("dataJson", dataJson);
				
				maps.put("serviceFeeOpt", "v2");
				
				String cc = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.prescribe-service.example/gateway/calPrescription.action", maps);
				
				// A null or empty reply posts no message, so the user sees nothing.
				if (null != cc && cc.length() > 0) {
					Log.e("提交处方返回值", cc);
					JSONObject json = new JSONObject(cc);
					String errorCode = json.getString("errorCode");
					// Only errorCode "ACK" counts as success. Any other code shows the server's
					// message field.
					if (null != errorCode
							&& errorCode.equals("ACK")) {
						totalPrice = json.getString("totalPrice");
						handler.obtainMessage(1, totalPrice).sendToTarget();
					} else {
						handler.obtainMessage(2, json.getString("message")).sendToTarget();
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including malformed JSON or a missing key, posts what=3, which
				// falls into the handler's default branch.
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
	
	/**
	 * Created during the activity's construction on the main thread, so handleMessage runs on the
	 * UI thread, where starting activities and showing toasts is allowed.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 提交处方表单成功
				String tempTotalPrice = (String) msg.obj;
				intent.putExtra("dataJson", dataJson);
				intent.putExtra("remark", remark);
				// Sent here as an int, whereas the back path sends the fee as label text.
				intent.putExtra("inquiryFee", inquiryFee);
				intent.putExtra("usage", usage);
				intent.putExtra("list", (Serializable) mPrescribeList);
				intent.putExtra("totalPrice", tempTotalPrice);
				intent.setClass(PrescribeUsageXYActivity.this, PrescribeLastConfirmXYActivity.class);
				// Request code 27 makes onActivityResult finish this screen with the
				// confirmation's result.
				startActivityForResult(intent, 27);
				break;
			case 2:
				Toast.makeText(PrescribeUsageXYActivity.this, (String) msg.obj,Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(PrescribeUsageXYActivity.this, "网络异常",Toast.LENGTH_SHORT).show();	
			}
		}
	};
}
