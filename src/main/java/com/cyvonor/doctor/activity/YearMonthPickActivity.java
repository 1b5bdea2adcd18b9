/*
 * Shows a year wheel (from setTime up to the current year) and a month wheel (1 to 12),
 * preselected from a "birthday" extra parsed with UtilDate.YEAR_MONTH_EN. Wheel positions map back
 * to values by arithmetic: year = setTime + index, month = index + 1. Confirm returns a display
 * string and a "year-MM" string. Cancel also returns RESULT_OK, with both extras empty, so callers
 * must test for empty strings rather than the result code.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.cyvonor.util.UtilDate;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class YearMonthPickActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

	// 年
	private WheelView mViewYear;
	// 月
	private WheelView mViewMonth;
	private Button mBtnConfirm;
	private Button mBtnCancel;

	// 月
	private ArrayList<String> mMonthList;
	private Integer month;
	private Integer day;
	private Integer year;
	private Calendar calendar;
	
	/**
	 * First year on the year wheel. A year's wheel index is its value minus setTime.
	 */
	private int setTime;
	
	// 年
	private ArrayList<String> mYearList;
	// 月
	private ArrayList<String> mTempMonthList = new ArrayList<String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_year_month_pick);
		// Stretches the window to full width while keeping it only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		String birthday = getIntent().getStringExtra("birthday");
		
		setTime = 2018;
		// Only strings containing '-' are parsed. Otherwise year and month stay null and the
		// wheels default to their last entries.
		if (birthday != null && birthday.contains("-")) {
			Date date = UtilDate.stringToDate(birthday, UtilDate.YEAR_MONTH_EN);
			if (date != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				year = calendar.get(Calendar.YEAR);
				if (year != null) {
					Log.e("year=", year + "");
				}
				// Calendar.MONTH counts from 0, so adding 1 matches the "1月".."12月" labels.
				month = calendar.get(Calendar.MONTH) + 1;
				if (month != null) {
					Log.e("month=", month + "");
				}
			}
		}
		// Views must exist before listeners are attached, and listeners before data, so
		// setUpData's selection changes go through onChanged.
		setUpViews();
		setUpListener();
		setUpData();
	}


	private void setUpViews() {
		mViewYear = findViewById(R.id.id_year);
		mViewMonth = findViewById(R.id.id_month);
		mBtnConfirm = findViewById(R.id.btn_confirm);
		mBtnCancel = findViewById(R.id.btn_cancel);
	}

	private void setUpListener() {
		// 添加change事件
		mViewYear.addChangingListener(this);
		// 添加change事件
		mViewMonth.addChangingListener(this);
		// 添加onclick事件
		mBtnConfirm.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	private void setUpData() {
		initDatas();
		mViewYear.setViewAdapter(new ArrayWheelAdapter<String>(this, mYearList));
		mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
		// 设置可见条目数量
		mViewYear.setVisibleItems(5);
		mViewMonth.setVisibleItems(5);
		if (year != null) {
			for (int i = 0; i < mYearList.size(); i++) {
				// A stored year outside setTime..current year matches no label, so no position is
				// set.
				if (mYearList.get(i).equals(year + "年")) {
					mViewYear.setCurrentItem(i);
					break;
				}
			}
		} else {
			mViewYear.setCurrentItem(mYearList.size() - 1);
		}
		// Refreshes the month adapter before the month position is chosen.
		updateDates();
		if (month != null) {
			for (int i = 0; i < mMonthList.size(); i++) {
				if (mMonthList.get(i).equals(month + "月")) {
					mViewMonth.setCurrentItem(i);
					break;
				}
			}
		} else {
			mViewMonth.setCurrentItem(mMonthList.size() - 1);
		}
	}

	private void initDatas() {
		calendar = Calendar.getInstance();
		// 注意：时间设置
		calendar.setTimeInMillis(System.currentTimeMillis());

		// 年
		mYearList = new ArrayList<String>();
		// 月
		mMonthList = new ArrayList<String>();

		// For example, with a current year of 2020 this gives "2018年", "2019年", "2020年" at indexes
		// 0 to 2.
		for (int i = setTime; i <= calendar.get(Calendar.YEAR);) {
			mYearList.add(i + "年");
			i++;
		}
		for (int i = 1; i <= 12;) {
			mMonthList.add(i + "月");
			i++;
		}
		mTempMonthList.addAll(mMonthList);
		
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewYear) {
			updateDates();
		} else if (wheel == mViewMonth) {
			updateDates();
		}

	}

	/**
	 * 刷新月份列表
	 */
	private void updateDates() {
		int currYearIndex = mViewYear.getCurrentItem();
		int currMonth = mViewMonth.getCurrentItem();
		// True when the last (current) year is selected. The month list is then rebuilt with the
		// same 12 entries. Either branch leaves a 12-month adapter.
		if (currYearIndex == (calendar.get(Calendar.YEAR) - setTime)) {
			ArrayList<String> monthList = new ArrayList<String>();
			for (int i = 1; i <= 12;) {
				monthList.add(i + "月");
				i++;
			}
			mMonthList.clear();
			mMonthList.addAll(monthList);
			mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
		} else {
			mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent data = new Intent();
			// 年
			int year = setTime + mViewYear.getCurrentItem();
			// 月
			int month = mViewMonth.getCurrentItem() + 1;
			String monthStr = "";
			if (month < 10) {
				monthStr = "0" + month;
			} else {
				monthStr = "" + month;
			}
			data.putExtra("showValue", year + "年" + monthStr + "月");
			// 年月之间是用中划线连接
			data.putExtra("yearMonth", year + "-" + monthStr);
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.btn_cancel:
			Intent it = new Intent();
			it.putExtra("showValue", "");
			it.putExtra("yearMonth", "");
			// Cancel reports RESULT_OK too, with both values empty.
			setResult(RESULT_OK, it);
			finish();
			break;
		}
	}
}
