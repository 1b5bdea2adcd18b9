/*
 * A wheel picker for a service fee. It takes a list of fee strings, a starting index and optional
 * tip text from the intent. Confirm returns the wheel's current index under "selectedIndex";
 * cancel returns -1 under the same key, and both use RESULT_OK. setUpViews must run before
 * setUpListener and initData, because both use the fields it assigns.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.cyvonor.util.UtilString;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

/**
 * @Description: 医事服务费用选择控件
 */
public class MedicalServiceFeePickActivity extends BaseActivity implements View.OnClickListener,
		OnWheelChangedListener {

	private Button mBtnConfirm;
	private Button mBtnCancel;
	private WheelView mViewCity;
	private TextView tipsTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_fee_pick);
		// Makes the window full width and only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setUpViews();
		setUpListener();
		ArrayList<String> serviceFeeList = getIntent()
				.getStringArrayListExtra("servivceFeeList");
		int defaultOptionItem = getIntent().getIntExtra("defaultOptionItem", 0);
		initData(serviceFeeList, defaultOptionItem);
		
		String tips=getIntent().getStringExtra("tips");
		if(UtilString.isNotBlank(tips)){
			tipsTV.setText(tips);
			tipsTV.setVisibility(View.VISIBLE);
		}else{
			tipsTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 填充费用滚轮
	 */
	public void initData(ArrayList<String> serviceFeeList, int defaultOptionItem) {

		// Shows five rows. The current item is set after the adapter so that the index refers to
		// the given list.
		mViewCity.setVisibleItems(5);
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, serviceFeeList));
		mViewCity.setCurrentItem(defaultOptionItem);
	}

	/**
	 * 注册控件
	 */
	private void setUpViews() {
		mViewCity = findViewById(R.id.id_city);
		mBtnConfirm = findViewById(R.id.btn_confirm);
		tipsTV= findViewById(R.id.tv_tips);
		mBtnCancel = findViewById(R.id.btn_cancel);
	}

	/**
	 * 注册监听
	 */
	private void setUpListener() {
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加onclick事件
		mBtnConfirm.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	/**
	 * Left empty; the selection is only read when confirm is tapped.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent intent = new Intent();
			intent.putExtra("selectedIndex", mViewCity.getCurrentItem());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_cancel:
			Intent intent2 = new Intent();
			// Cancel also reports RESULT_OK, with -1, so callers have to check the index rather
			// than the result code.
			intent2.putExtra("selectedIndex", -1);
			setResult(RESULT_OK, intent2);
			finish();
			break;
		default:
			break;
		}
	}

}
