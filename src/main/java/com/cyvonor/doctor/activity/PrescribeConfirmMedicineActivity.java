/*
 * Shows a prescription under review, lets the doctor edit the diagnosis, remark and consultation
 * fee in EditActivity, and hands everything to PrescribeLastConfirmMedicineActivity. Diagnosis,
 * remark and the medicine list arrive as extras of the launching intent. That same intent object
 * is later reused, both as the result sent back and as the carrier to the next screen. Each edit
 * comes back through onActivityResult, keyed by request code, which updates the fields and views.
 * When the next screen reports success, its data is passed straight back to the caller and this
 * screen closes.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyvonor.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;

import java.io.Serializable;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeConfirmMedicineActivity extends BaseActivity{

	@ViewInject(id=R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIV;
	@ViewInject(click="click",id=R.id.diagnosis_rl)
	private RelativeLayout mDiagnosisRL;
	@ViewInject(click="click",id=R.id.remarks_rl)
	private RelativeLayout mRemarkRL;
	@ViewInject(click="click",id=R.id.buy_rl)
	private RelativeLayout mbuyRL;
	@ViewInject(click="click",id=R.id.buy_btn)
	private Button buyBtn;
	@ViewInject(click="click",id=R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(click="click",id=R.id.remarks_tv)
	private TextView mRemarkTV;

	@ViewInject(click="click",id=R.id.diagnosis_fee_rl)
	private RelativeLayout mDiagnosisFeeRL;
	@ViewInject(click="click",id=R.id.diagnosis_fee_tv)
	private TextView mDiagnosisFeeTV;

	@ViewInject(id=R.id.toggle_btn)
	private ToggleButton mCommonToggle;
	
	@ViewInject(id=R.id.background)
	private View mBackground;
	@ViewInject(id=R.id.bottom_ll)
	private LinearLayout mBottomLL;
	
	/**
	 * Taken unchecked from the "list" extra and shared with the adapter, so usage and dosage edits
	 * made in place show after notifyDataSetChanged.
	 */
	private List<Medicine> mPrescribeList;
	private String diagnosis;
	private String remark;
	/**
	 * The launching intent, kept so extras can be added to it and it can be sent back as a result
	 * or forward to the next screen.
	 */
	private Intent intent;
	private PrescribeDoneMedicineAdapter mPrescribeAdapter;
	/**
	 * Whole amount from the fee editor; stays 0 until a parsable number comes back.
	 */
	private int inquiryFee;
	/**
	 * Mirrors the toggle's checked state and is forwarded as the "common" extra.
	 */
	private boolean addCommon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_drug_confirm);
		intent = getIntent();
		diagnosis = intent.getStringExtra("diagnosis");
		// Absent extras become empty strings so the later equals checks and setText calls have a
		// value.
		if(diagnosis == null){
			diagnosis = "";
		}
		remark = intent.getStringExtra("remark");
		if(remark == null){
			remark = "";
		}
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		initView();
	}
	
	private void initView(){
		mDiagnosisTV.setText(diagnosis);
		mRemarkTV.setText(remark);
		
		// The adapter gets the same list object, so in-place edits in onActivityResult reach the
		// rows.
		mPrescribeAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList,true);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		
		mCommonToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				addCommon = isChecked;
			}
		});
		
		// Sets the buy button's first look from the incoming diagnosis.
		checkContents();
	}
	
	@SuppressWarnings("deprecation")
	private void checkContents(){
		if(diagnosis == null || diagnosis.equals("")){
			buyBtn.setBackgroundColor(getResources().getColor(R.color.line_gray));
		}else{
			buyBtn.setBackgroundResource(R.drawable.btn_selector_buy);
		}
	}

	/**
	 * Each EditActivity launch uses its own request code (2 diagnosis, 3 remark, 7 fee), and
	 * onActivityResult matches on these codes.
	 */
	public void click(View view){
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			// Going back returns result code 51 with the current diagnosis and remark, so the
			// caller can keep edits made here.
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			setResult(51,this.intent);
			finish();
			break;
		case R.id.diagnosis_tv:
		case R.id.diagnosis_rl:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入诊断结果");
			intent.putExtra("content", diagnosis);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.diagnosis_fee_tv:
		case R.id.diagnosis_fee_rl:
			// The fee editor is numeric and always opens blank rather than showing the current
			// fee.
			intent.putExtra("number", true);
			intent.putExtra("title", "请输入诊疗费金额");
			intent.putExtra("content", "");
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 7);
			break;
		case R.id.remarks_tv:
		case R.id.remarks_rl:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 3);
			break;
		case R.id.buy_rl:
			// Toggles the bottom panel. Hiding slides it from offset 0 down by its own full height
			// (1.0) over 500 ms and hides the dim background.
			if(mBottomLL.getVisibility() == View.VISIBLE){
				mBackground.setVisibility(View.GONE);
				TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, 1.0f); // 声明并初始化一个TranslateAnimation对象。
				animation.setDuration(500);
				mBottomLL.setAnimation(animation);
				mBottomLL.setVisibility(View.GONE);
			}else{
				// Showing makes the background and panel visible first, then slides the panel from
				// one height below (1f) up to its place (0f).
				mBackground.setVisibility(View.VISIBLE);
				// 平移动画，从1f~0f 相当于从底部往上布局
				TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f,
				        Animation.RELATIVE_TO_SELF, 0f); // 声明并初始化一个TranslateAnimation对象。
				animation.setDuration(500);
				mBottomLL.setVisibility(View.VISIBLE);
				mBottomLL.setAnimation(animation);
			}
			break;
		case R.id.buy_btn:
			// Buying needs a non-empty diagnosis; otherwise only a toast appears.
			if(diagnosis == null || diagnosis.equals("")){
				Toast.makeText(this, "请输入诊断结果", Toast.LENGTH_SHORT).show();
			}else{
				// The list goes forward both as JSON and as the serializable list, and request
				// code 27 lets a successful result close this screen too.
				this.intent.putExtra("dataJson", JsonUtil.getMedicineJson(mPrescribeList));
				this.intent.putExtra("diagnosis", diagnosis);
				this.intent.putExtra("remark", remark);
				this.intent.putExtra("inquiryFee", inquiryFee);
				this.intent.putExtra("usage", "详见说明书");
				this.intent.putExtra("list", (Serializable) mPrescribeList);
				this.intent.putExtra("common", addCommon);
				this.intent.setClass(this, PrescribeLastConfirmMedicineActivity.class);
				startActivityForResult(this.intent,27);
			}
			break;
		
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or data-less results are ignored, so earlier values stay.
		if(resultCode != RESULT_OK){
			return;
		}
		if(data == null){
			return;
		}
		String content;
		String id;
		switch (requestCode) {
		case 2:
			content = data.getStringExtra("content");
			if(content == null){
				content = "";
			}
			diagnosis = content;
			mDiagnosisTV.setText(diagnosis);
			// A new diagnosis can change the buy button's look, so it is re-checked here.
			checkContents();
			break;
		case 3:
			content = data.getStringExtra("content");
			if(content == null){
				content = "";
			}
			remark = content;
			mRemarkTV.setText(remark);
			break;
		case 7:
			content = data.getStringExtra("content");
			// Example: "30" sets inquiryFee to 30 and shows "30元". "abc" throws in parseInt, so
			// the fee keeps its previous value (0 at first) and that value is shown.
			if(content != null && content.length() > 0){
				try{
					inquiryFee = Integer.parseInt(content);
				}catch(Exception e){
					e.printStackTrace();
				}
				mDiagnosisFeeTV.setText(inquiryFee+"元");
			}
			break;
		case 5:
			id = data.getStringExtra("drugId");
			content = data.getStringExtra("content");
			if(content != null && id != null){
				// Only the first medicine whose drugId matches gets the new usage; with no match
				// nothing changes, though the adapter still refreshes.
				for (Medicine medicine : mPrescribeList) {
					if(medicine.getDrugId().equals(id)){
						medicine.setUsage(content);
						break;
					}
				}
				mPrescribeAdapter.notifyDataSetChanged();
			}
			break;
		case 6:
			id = data.getStringExtra("drugId");
			content = data.getStringExtra("content");
			if(content != null && id != null){
				for (Medicine medicine : mPrescribeList) {
					if(medicine.getDrugId().equals(id)){
						medicine.setDosage(content);
						break;
					}
				}
				mPrescribeAdapter.notifyDataSetChanged();
			}
			break;
		case 27:
			// Success from the final confirm screen is passed back unchanged and this screen
			// closes.
			setResult(RESULT_OK,data);
			finish();
			break;
		default:
			break;
		}

	}
}
