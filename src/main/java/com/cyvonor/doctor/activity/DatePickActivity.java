/*
 * Shows a year–month–day wheel picker and returns the chosen date to the caller as a zero-padded
 * "yyyy-MM-dd" string under the "birthday" extra. onCreate reads an incoming "birthday" extra, and
 * initDatas builds the year, month and day lists. setUpData moves the wheels to that date.
 * Whenever the year or month wheel changes, updateDates rebuilds the month and day lists, so no
 * day past the month's length and no date after today can be picked. The confirm button turns the
 * three wheel indexes back into the date string.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvonor.util.UtilDate;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 修改日期的页面
 */
public class DatePickActivity extends BaseActivity implements View.OnClickListener,OnWheelChangedListener{
	/**
	 * Raw java.util.Date fields of the incoming birthday: year counts from 1900 and month is
	 * zero-based. All three stay null when there is no parsable birthday.
	 */
	private Integer year, month, day;
	private WheelView mViewYear, mViewMonth, mViewDate;
	private Button mBtnConfirm;
	/**
	 * Keeps all 12 months so mMonthList can be refilled after updateDates has trimmed it for the
	 * current year.
	 */
	private ArrayList<String> mTempMonthList = new ArrayList<String>();  //所有月份

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_date_pick);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		String birthday = getIntent().getStringExtra("birthday");
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year, and the picker
		// starts 100 years before it.
		setTime = new Date().getYear() + 1900 - 100;
		if (birthday != null && birthday.contains("-")) {
			Date date = UtilDate.stringToDate(birthday, UtilDate.DATE_EN);
			if (date != null) {
				if ((year = date.getYear()) != null) {
					Log.e("year=", year + "");
				}
				// 月份从0开始
				if ((month = date.getMonth()) != null) {
					Log.e("month=", month + "");
				}
				if ((day = date.getDate()) != null) {
					Log.e("day=", day + "");
				}
			}
		}

		
		
		setUpViews();
		setUpListener();
		setUpData();
		
	}
	
	
	private void setUpViews() {
		mViewYear= findViewById(R.id.id_year);
		mViewMonth= (WheelView) findViewById(R.id.id_month);
		mViewDate= (WheelView) findViewById(R.id.id_date);
		mBtnConfirm = findViewById(R.id.btn_confirm);
		
		
	}
	
	private void setUpListener() {
		mViewYear.addChangingListener(this);
		mViewMonth.addChangingListener(this);
		mViewDate.addChangingListener(this);
		mBtnConfirm.setOnClickListener(this);
	}
	
	private void setUpData() {
		initDatas();
		mViewYear.setViewAdapter(new ArrayWheelAdapter<String>(this, mYearList));
		mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
		
		mViewYear.setVisibleItems(5);
		mViewMonth.setVisibleItems(5);
		mViewDate.setVisibleItems(5);
		//自动调整年份滚轮
		if (year != null && year.intValue() + 1900 >= setTime && year.intValue() <= (calendar.get(Calendar.YEAR) - 1900)) {
			int yearIndex = year + 1900 - setTime;//滚轮第一项为起始年份setTime
			mViewYear.setCurrentItem(yearIndex);
		} else {
			// With no usable birthday, the wheel shows item 30, that is setTime + 30.
			mViewYear.setCurrentItem(30);
		}
		//自定调整月份滚轮
		updateDates();
		if (month != null && month >= 0 && month.intValue() <= mMonthList.size() - 1) {
			mViewMonth.setCurrentItem(month);
		}
		//自定调整日滚轮
		if (day != null && day > 0 && day.intValue() <= tempDateList.size()) {
			mViewDate.setCurrentItem(day - 1);
		}
	}
	
	private Calendar calendar;  // 获取当前日期时间
	private ArrayList<String> mMonthList,mDateList, mYearList;
	private ArrayList<String> tempDateList; // 当前选中年月下的有效日期
	/**
	 * Item i of the year wheel is always the year setTime + i.
	 */
	private int setTime; // 起始年份
	private void initDatas() {
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		mYearList = new ArrayList<String>();
		
		// Yields 101 entries, so the current year sits at index 100.
		for (int i = setTime; i <= calendar.get(Calendar.YEAR); i++) {
			mYearList.add(i + "年");
		}
		
		mMonthList = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			mMonthList.add(i + "月");
		}
		mTempMonthList.addAll(mMonthList);  //年份小于当前年份时候，月份显示所有月
		
		mDateList = new ArrayList<String>();
		// Holds 30 days as a base. updateDates adds "31日" or removes days per month.
		for (int i = 1; i <= 30; i++) {
			mDateList.add(i + "日");
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewYear) {
			updateDates();
		} else if (wheel == mViewMonth) {
			updateDates();
		}
	}
	
	private void updateDates() {
		int yearSelectedIndex = mViewYear.getCurrentItem();
		// Index of the current year in the year wheel, which is 100.
		int actualYear = calendar.get(Calendar.YEAR)-setTime;
		
		int monthSelectedIndex = mViewMonth.getCurrentItem();
		// In the current year, a month later than today's is pulled back to the current month.
		if (yearSelectedIndex == actualYear
				&& monthSelectedIndex > calendar.get(Calendar.MONTH)) {
			monthSelectedIndex = calendar.get(Calendar.MONTH);
			mViewMonth.setCurrentItem(monthSelectedIndex);
		}
		int dateSelectedIndex = mViewDate.getCurrentItem();
		
		// Works on a copy, so additions and removals never build up in mDateList.
		tempDateList = new ArrayList<String>(mDateList);
		
		// 11代表的就是12月了
		boolean isBigMonth = monthSelectedIndex == 11 || monthSelectedIndex == 0
				|| monthSelectedIndex == 2 || monthSelectedIndex == 4
				|| monthSelectedIndex == 6 || monthSelectedIndex == 7
				|| monthSelectedIndex == 9;
		if (isBigMonth) {  //31天的月
			tempDateList.add("31日");
		} else if (monthSelectedIndex == 1) { // 2月
			tempDateList.remove("30日");
			// Only divisibility by 4 is tested. For example, for setTime + index = a multiple of
			// 4, February keeps 29 days; otherwise it shows 28.
			if ((setTime + yearSelectedIndex) % 4 != 0) { // 不是闰年
				tempDateList.remove("29日");
			}
		}
	
		
		// 判断当前选中的年月是否是在当前时间里面 ，是则重置对应的月份、日期列表,结果是删除超出部分
		if (yearSelectedIndex == actualYear) {
			ArrayList<String> newMonthList = new ArrayList<String>();
			for (int i = 1; i <= calendar.get(Calendar.MONTH) + 1; i++) {
				newMonthList.add(i + "月");
			}
			// mMonthList is refilled in place. mTempMonthList keeps the full set for when another
			// year is chosen.
			mMonthList.clear();
			mMonthList.addAll(newMonthList);
			mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));

			// In the current month, days stop at today's date.
			if (monthSelectedIndex == calendar.get(Calendar.MONTH)) {
				tempDateList.clear();
				for (int i = 1; i <= calendar.get(Calendar.DATE); i++) {
					tempDateList.add(i + "日");
				}
			}
		}else {
			// A list shorter than 12 can only come from the current-year trim, so it is refilled.
			if (mMonthList.size() < 12) {
				mMonthList.clear();
				mMonthList.addAll(mTempMonthList);
			}
			mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
		}
		
		
		mViewDate.setViewAdapter(new ArrayWheelAdapter<String>(this, tempDateList));
		// Keeps the day in range. For example, day 31 (index 30) moved to a 30-day month becomes
		// index 29.
		if (dateSelectedIndex >= tempDateList.size()) {
			mViewDate.setCurrentItem(tempDateList.size() - 1);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent data = new Intent();
			// 判断月份，由于滚轮中的数字从0开始的
			int yearInt = setTime + mViewYear.getCurrentItem(); // 需要加上起始年份值
			// Wheel index 0 means January, so 1 is added. For example, index 2 with day index 8
			// gives "03" and "09".
			int monthInt = mViewMonth.getCurrentItem() + 1;
			String month="",day="";
			if (monthInt < 10) {
				month = "0" + monthInt;
			} else {
				month = "" + monthInt;
			}

			int dayInt = mViewDate.getCurrentItem() + 1;
			if (dayInt < 10) {
				day = "0" + dayInt;
			} else {
				day = "" + dayInt;
			}
			// Returns the date with RESULT_OK and closes the picker.
			data.putExtra("birthday", yearInt + "-" + month + "-" + day);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
}
