/*
 * Province and city picker shown as a bottom sheet that returns the chosen positions, not names.
 * Both wheels read the lists held statically by NewBankActivity; each change of province reloads
 * the city wheel from the matching entry in cityLists. On Lollipop and later, a bottom spacer is
 * set to the navigation bar height, while older versions hide it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonor.util.ScreenUtil;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BankLocationPickActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener {

	// 省级滚轮
	private WheelView mViewProvince;

	// 市级滚轮
	private WheelView mViewCity;

	private Button mBtnConfirm;
	@ViewInject(id = R.id.ll_bottom_nav)
	private LinearLayout bottomNavLL;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {// 创建方法
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_pick);
		context = this;
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 初始化界面控件
		setUpViews();
		// 初始化界面控件的事件
		setUpListener();
		// 初始化数据
		setUpData();
		// 判断是否需要进行适配处理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The spacer takes the navigation bar height reported by ScreenUtil, so the wheels sit
			// above that bar.
			int navigationHeight = ScreenUtil.getNavigationHeight(context, this);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomNavLL.getLayoutParams();
			layoutParams.height = navigationHeight;
			bottomNavLL.setLayoutParams(layoutParams);
			bottomNavLL.setVisibility(View.VISIBLE);
		} else {// 不进行硬件适配，适配高度为0
			bottomNavLL.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化界面控件
	 */
	private void setUpViews() {
		mViewProvince = findViewById(R.id.id_province);
		mViewCity = findViewById(R.id.id_city);
		mBtnConfirm = findViewById(R.id.btn_confirm);
	}

	/**
	 * 初始化界面控件的事件监听
	 */
	private void setUpListener() {
		// 添加change事件
		mViewProvince.addChangingListener(this);
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加onclick事件
		mBtnConfirm.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void setUpData() {
		// provinceList and cityLists must line up by index, since cityLists.get(i) holds the
		// cities of province i.
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				NewBankActivity.provinceList));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(5);
		mViewCity.setVisibleItems(5);
		updateCities();

	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		// Example: with the province wheel at index 2, the city wheel shows cityLists.get(2).
		int pCurrent = mViewProvince.getCurrentItem();
		ArrayList<String> cities = NewBankActivity.cityLists.get(pCurrent);
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));

	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Only a province change rebuilds the cities. The city wheel then goes back to the first
		// city of the new list.
		if (wheel == mViewProvince) {
			updateCities();
			mViewCity.setCurrentItem(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent intent = new Intent();
			// Only indices are returned; the caller has to map them back through the same
			// NewBankActivity lists.
			intent.putExtra("province", mViewProvince.getCurrentItem());
			intent.putExtra("city", mViewCity.getCurrentItem());
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
