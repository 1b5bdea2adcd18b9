/*
 * Bottom dialog that picks a reminder date from a month grid plus an hour and minute from two
 * wheels, and returns the text under the "content" extra. onCreate seeds the selected date and
 * time from the "remindDate" extra, or uses the next hour when it is absent. initDateList fills
 * adviceList, which DayGridAdapter renders. Grid taps and month changes keep selectedDate and the
 * per-cell selected flags in step. Confirm joins the chosen date with the wheel positions. A quick
 * option returns a fixed 9:00 date at once and skips the wheels.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.DayGridAdapter;
import com.cyvonor.doctor.adapter.QuicklyDayGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 选择提醒日期和时间的底部弹窗
 */
public class BottomSelectDateDialogActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener {
	/**
	 * year and month (1-based) only feed the month header text.
	 */
	private int year;
	private int month;
	private Context context;
	
	//当前显示月份的日期
	private Date currentDate;
	
	private Intent intent;
	
	/**
	 * One entry per grid cell, padding first; selected is "" for none, "C" for today's marker and
	 * "Y" for the chosen day.
	 */
	private List<AdviceVO> adviceList=new ArrayList<AdviceVO>();
	
	@ViewInject(id=R.id.gv_date)
	private GridView dateGV;
	@ViewInject(id=R.id.gv_quickly_date)
	private GridView quicklyDateGV;
	
	//选择的日期
	private String selectedDate;
	//选择的时间
	private String selectedTime;
	//内容框；
	@ViewInject(id=R.id.bottom_ll)
	private LinearLayout bottomLL;
	//标题
	@ViewInject(id=R.id.tv_title)
	private TextView titleTV;
	@ViewInject(id=R.id.tv_current_month)
	private TextView monthCurrentTV;
	@ViewInject(id=R.id.tv_next_month,click="click")
	private TextView monthNextTV;
	@ViewInject(id=R.id.tv_pre_month,click="click")
	private TextView monthPreTV;
	
	//取消按钮
	@ViewInject(click="click",id=R.id.btn_cancel)
	private Button cancelBtn;
	//确定按钮
	@ViewInject(click="click",id=R.id.btn_confirm)
	private Button confirmBtn;
	
	//默认值
	private Integer selectedHour;
	private Integer selectedMin;
	private Date selectedDateVal;
	
	private DayGridAdapter dayAdapter;
	private String startDate;
	private String remindDate;
	private LayoutInflater inflater;
	

	private QuicklyDayGridAdapter quickAdapter;
	//快速选择一周等项目
	private List<AdviceVO> quicklyDateList=new ArrayList<AdviceVO>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		initTopStatusBar=false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_select_date);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		inflater=LayoutInflater.from(this);
		intent=getIntent();
		//提醒日期
		remindDate=intent.getStringExtra("remindDate");
		// A missing extra becomes "" so the blank check below takes the else branch.
		if(remindDate==null){
			remindDate="";
		}
		if(UtilString.isNotBlank(remindDate)){
			try{
				// Parse failures fall through silently, leaving selectedDate and both time fields
				// unset.
				selectedDateVal=UtilDate.stringToDate(remindDate, UtilDate.DATEANDTIME_CN);
				if(selectedDateVal!=null){
					selectedDate=UtilDate.formatDateToString(selectedDateVal, UtilDate.DATE_CN);
					//修改提醒时间
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(selectedDateVal);
					
					selectedHour=calendar.get(Calendar.HOUR_OF_DAY);
					selectedMin=calendar.get(Calendar.MINUTE);
				}
			}catch(Exception ex){
				
			}
		}else{
			// With no remind date the hour wheel aims at the next hour, e.g. 14:xx gives 15; 23:xx
			// wraps to 0, which the 7-23 wheel list cannot match.
			Calendar calendar=Calendar.getInstance();
			selectedHour=calendar.get(Calendar.HOUR_OF_DAY);
			selectedHour=selectedHour+1;
			if(selectedHour==24){
				selectedHour=0;
			}
		}

		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		monthPreTV.setOnClickListener(this);
		monthNextTV.setOnClickListener(this);
		Calendar calendar=Calendar.getInstance();
		// The grid opens on the remind date's month when one was parsed, otherwise on the current
		// month.
		if(selectedDateVal!=null){
			calendar.setTime(selectedDateVal);
		}
		currentDate=calendar.getTime();
		//显示当月日历
		//YY,M月
		year=calendar.get(Calendar.YEAR);
		//计算当前是第几个月
		month=calendar.get(Calendar.MONTH);
		month++;
		monthCurrentTV.setText(year+"年"+month+"月");
		initDateList(calendar.getTime());
		
		
		dayAdapter = new DayGridAdapter(context,adviceList);
		dateGV.setAdapter(dayAdapter);
		
		dateGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdviceVO vo=adviceList.get(position);
				// Padding cells and past days have avail 0, so taps on them do nothing.
				if(vo.getAvail()==null||vo.getAvail()!=1){
					return;
				}
				for(AdviceVO avo:adviceList){
					// Matching by title (the day number) finds the tapped cell. Tapping it again
					// clears it to "" but leaves selectedDate as it was.
					if(avo.getTitle().equals(vo.getTitle())){
						if(avo.getSelected().equals("")||avo.getSelected().equals("C")){
							avo.setSelected("Y");
							//选中了当前天选中日期修改成选中的
							selectedDate=avo.getValue2();
						}else{
							avo.setSelected("");
						}
					}else{
						avo.setSelected("");
						//恢复当天的标记
						String currentDate=UtilDate.formatDateToString(new Date(),UtilDate.DATE_EN);
						String curDate=avo.getValue2().replace("年", "-").replaceAll("月", "-").replace("日", "");
						if(curDate.equals(currentDate)){
							avo.setSelected("C");
						}
					}
				}
				dayAdapter.notifyDataSetChanged();
			}
		});
		
		initQuickOptionData();
		quickAdapter = new QuicklyDayGridAdapter(context,quicklyDateList);
		quicklyDateGV.setAdapter(quickAdapter);
		
		
		quicklyDateGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdviceVO vo=quicklyDateList.get(position);
				//快速选择提醒期
				afterQuickOption(vo.getValue());
				
			}
		});
	
		initHourMinuteView();
	}
	
	/**
	 * Starts from today at 09:00:00 and adds the offset, e.g. "twoWeek" gives today plus 14 days
	 * at 09:00. An unrecognised value returns today at 09:00.
	 */
	private void afterQuickOption(String value){
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		if(value.equals("oneWeek")){
			calendar.add(Calendar.DAY_OF_MONTH, 7);
		}else if(value.equals("twoWeek")){
			calendar.add(Calendar.DAY_OF_MONTH, 14);
		}else if(value.equals("threeWeek")){
			calendar.add(Calendar.DAY_OF_MONTH, 21);
		}else if(value.equals("oneMon")){
			calendar.add(Calendar.MONTH, 1);
		}else if(value.equals("twoMon")){
			calendar.add(Calendar.MONTH, 2);
		}else if(value.equals("threeMon")){
			calendar.add(Calendar.MONTH, 3);
		}
		// The result is written in DATEANDTIME_CN and returned at once, so the wheels are ignored
		// on this path.
		selectedDate=UtilDate.formatDateToString(calendar.getTime(),UtilDate.DATEANDTIME_CN);
		Intent intent=new Intent();
		//日期和时间
		intent.putExtra("content", selectedDate);
		setResult(RESULT_OK,intent);
		finish();
	}
	
	private void initQuickOptionData(){
		quicklyDateList=new ArrayList<AdviceVO>();
		quicklyDateList.add(genQuickOption("oneWeek","一周后"));
		quicklyDateList.add(genQuickOption("twoWeek","两周后"));
		quicklyDateList.add(genQuickOption("threeWeek","三周后"));
		quicklyDateList.add(genQuickOption("oneMon","一月后"));
		quicklyDateList.add(genQuickOption("twoMon","两月后"));
		quicklyDateList.add(genQuickOption("threeMon","三月后"));
		
	}
	
	private AdviceVO genQuickOption(String value,String title){
		AdviceVO vo=new AdviceVO(title);
		vo.setValue(value);
		return vo;
	}
	
	/**
	 * Any argument other than "plus" steps back one month; currentDate remembers the displayed
	 * month between calls.
	 */
	private void changeMonth(String plus){
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(currentDate);
		if(plus.equals("plus")){
			//往后加
			calendar.add(Calendar.MONTH, 1);
		}else{
			//往前减
			calendar.add(Calendar.MONTH, -1);
		}
		
		currentDate=calendar.getTime();
		//显示当月日历
		//YY,M月
		year=calendar.get(Calendar.YEAR);
		//计算当前是第几个月
		month=calendar.get(Calendar.MONTH);
		month++;
		monthCurrentTV.setText(year+"年"+month+"月");
		
		initDateList(calendar.getTime());
		
		// A new adapter is made over the refilled list, so stale cell views are not reused.
		dayAdapter = new DayGridAdapter(context,adviceList);
		dateGV.setAdapter(dayAdapter);
		dayAdapter.notifyDataSetChanged();
	}
	//提醒日期
	// 第一步找到当月的第一天；
	private void initDateList(Date date) {
		Date currentTime=new Date();
		String currentDate=UtilDate.formatDateToString(currentTime,UtilDate.DATE_EN);
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		//第一步当前月的第一天
		// 当天是第几天，即周日，周一，周二。。。
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Pins the first day of the month at 23:59:59. Each later cell keeps that time, so today's
		// cell is not earlier than the current moment and stays selectable.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH)); 
		calendar.set(Calendar.HOUR_OF_DAY,23);
		calendar.set(Calendar.MINUTE,59);
		calendar.set(Calendar.SECOND,59);
		//获取当月的第一天23:59:59
		date=calendar.getTime();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); 
		//获取当月最后一天
		Date lastDayTime=calendar.getTime();
		//当前月一共有多少天
		int days=UtilDate.daysBetween(date, lastDayTime);
		//第一天是周几，之前的表格需要用空数据填满
		calendar.setTime(date);
		// Converts Calendar's Sunday=1 numbering to a Monday-first column: a month starting on
		// Wednesday gives startWeek 3 and two blank padding cells.
		int startWeek=calendar.get(Calendar.DAY_OF_WEEK)-1;
		//周日是1，转成7
		if(startWeek==0){
			startWeek=7;
		}
		adviceList.clear();
		//前面补的假数据个数
		Log.e("", "startWeek===="+startWeek+"===days==="+days);
		for(int i=0;i<startWeek-1;i++){
			AdviceVO vo=new AdviceVO("");
			vo.setAdviceId("");
			vo.setAvail(0);
			vo.setValue2("");
			adviceList.add(vo);
		}
		int avail;
		// The bound is inclusive, so days+1 cells are produced, stepping one day per pass from the
		// first of the month.
		for (int i = 0; i <= days; i++) {
			AdviceVO vo=new AdviceVO(""+calendar.get(Calendar.DAY_OF_MONTH));
			avail=0;
			//只有当前及之后的日期可选
			if(UtilDate.compareDates(calendar.getTime(), currentTime)>=0){
				avail=1;
			}
			String tempDate=UtilDate.formatDateToString(calendar.getTime(),UtilDate.DATE_EN);
			String cnDate=UtilDate.formatDateToString(calendar.getTime(),UtilDate.DATE_CN);
			//标记当天
			if(tempDate.equals(currentDate)){
				vo.setSelected("C");
			}
			//如果选中的有日期默认给选中
			if(UtilString.isNotBlank(selectedDate)){
				// Restores the "Y" mark when the month being built contains the stored
				// selectedDate, including after month changes.
				if(cnDate.equals(selectedDate)){
					vo.setSelected("Y");
				}
			}
			vo.setAvail(avail);
			vo.setValue2(cnDate);
			adviceList.add(vo);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
	
	/**
	 * Plays the close-from-top animation on every device except those whose manufacturer string
	 * contains the name in the check.
	 */
	@Override
	public void finish() {
		super.finish();
		String str=Build.MANUFACTURER;
		if(str==null||!str.toLowerCase(Locale.ENGLISH).contains("vivo")){
			overridePendingTransition(R.anim.activity_close_from_top,R.anim.activity_close_from_top);
		}
	}


	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		//时、分变化调用
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			// Cancel reuses the incoming intent with an empty content, so the caller also gets
			// back the extras it sent.
			intent.putExtra("content", "");
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.btn_confirm:
			//返回值
			for(AdviceVO vo:adviceList){
				if(vo.getSelected().equals("Y")){
					selectedDate=vo.getValue2();
				}
			}
			//如果选中的日期为空，提示
			if(UtilString.isBlank(selectedDate)){
				Toast.makeText(context, "请选择日期", Toast.LENGTH_SHORT).show();
				return;
			}
			String hourStr=mHourList.get(mViewHour.getCurrentItem());
			String minStr=mMinuteList.get(mViewMinute.getCurrentItem());
			hourStr=hourStr.replace("点","");
			// Only hours 7-9 need a leading zero, since the wheel starts at 7, e.g. "9点" becomes
			// "09". Minute labels are already two digits, giving e.g. "… 09:05".
			if(Integer.valueOf(hourStr)<10){
				hourStr="0"+hourStr;
			}
			minStr=minStr.replace("分", "");
			String content=selectedDate+" "+hourStr+":"+minStr;
			Intent intent=new Intent();
			//日期和时间
			intent.putExtra("content", content);
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.tv_pre_month:
			changeMonth("minus");
			break;
		case R.id.tv_next_month:
			changeMonth("plus");
			break;
		}
	}
	
	
	
	private WheelView mViewHour;
	private WheelView mViewMinute;//wheelView时、分
	
	/**
	 * Filled once by initHourDatas in onCreate with 17 hours, 7 to 23; wheel index i is hour i+7.
	 */
	private ArrayList<String> mHourList=new ArrayList<String>();
	//每隔5分钟，显示数据
	private ArrayList<String> mMinuteList=new ArrayList<String>();
	private void initHourMinuteView(){
		mViewHour = this.findViewById(R.id.id_hour);
		mViewMinute = this.findViewById(R.id.id_minute);
		mViewHour.addChangingListener(this);//滚动是调用数据更新当前选择时间钟点数据；
		mViewMinute.addChangingListener(this);//滚动是调用数据更新当前选择时间分数据；
		// 初始化分钟、钟点数据
		initHourDatas();
		mViewHour.setViewAdapter(new ArrayWheelAdapter(this, mHourList));
		mViewMinute.setViewAdapter(new ArrayWheelAdapter(this, mMinuteList));
		// 设置显示个数
		mViewHour.setVisibleItems(3);
		mViewMinute.setVisibleItems(3);
		// The search compares the hour without its suffix to selectedHour's text, and the wheel
		// keeps its position when nothing matches.
		if(selectedHour!=null){
			for(int i=0;i<mHourList.size();i++){
				String hour=mHourList.get(i).replaceAll("点","");
				//如果存在提醒钟点，更新默认选择提醒钟点
				if(hour.equals(selectedHour+"")){
					mViewHour.setCurrentItem(i);
					break;
				}
			}
		}else{
			//默认选中9点
			mViewHour.setCurrentItem(2);
		}
		if(selectedMin!=null){
			for(int i=0;i<mMinuteList.size();i++){
				String min=mMinuteList.get(i).replaceAll("分","");
				// selectedMin is zero-padded to match the labels, so only multiples of five are
				// found, e.g. 7 becomes "07", which is absent, so the wheel stays where it is.
				String tempMin=selectedMin+"";
				if(selectedMin<10){
					tempMin="0"+tempMin;
				}
				//如果存在提醒分钟，更新默认选择提醒分钟
				if(min.equals(tempMin)){
					mViewMinute.setCurrentItem(i);
					break;
				}
			}
		}else{
			//默认选中0分
			mViewMinute.setCurrentItem(0);
		}
	}
	// 初始化钟点数据
	private void initHourDatas() {
		for (int i = 7; i <= 23; i++) {
			mHourList.add(i+"点");
		}
		// Twelve minute labels from 00 to 55 in steps of five, padded to two digits.
		for(int i=0;i<=11;i++){
			int j=i*5;
			if(j<10){
				mMinuteList.add("0"+j+"分");
			}else{
				mMinuteList.add(j+"分");
			}
		}
	}
}
