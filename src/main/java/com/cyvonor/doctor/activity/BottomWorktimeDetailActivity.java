/*
 * Lets a doctor pick a new video-clinic time slot for an order. onCreate builds seven day entries
 * starting today, shows them in a grid, and starts a thread that posts the doctor's account to the
 * work-time endpoint. Results return to the main thread through MyHandler as message codes: 1
 * parses the list, 2 shows an error toast, 3 redraws both grids, and 4 handles the update reply.
 * Choosing a day copies that day's slots into timeList, and tapping a slot toggles its status
 * between 0 and -1. Save posts the chosen slot's detailId and closes with optSuccess "Y" only when
 * the server answers "ACK".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.VedioDaySelectAdapter;
import com.cyvonor.doctor.adapter.VedioTimeSelectAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.VedioTime;
import com.cyvonor.model.WorktimeDate;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomWorktimeDetailActivity extends BaseActivity  {
	private Context context;
	@ViewInject(id = R.id.rl_empty) private RelativeLayout emptyRL;
	@ViewInject(click = "click", id = R.id.tv_cancel) private TextView cancelTV;
	@ViewInject(click = "click", id = R.id.tv_save) private TextView saveTV;
	@ViewInject(id = R.id.tv_title) private TextView titleTV;
	@ViewInject(id = R.id.gv_weeks) private GridView daysGV;
	@ViewInject(id = R.id.gv_times) private GridView timesGV;
	private VedioDaySelectAdapter daySelectAdapter;
	private VedioTimeSelectAdapter timeSelectAdapter;
	private LayoutInflater inflater;
	private Intent intent;
	private ArrayList<OptionVO> numOptionList = new ArrayList<OptionVO>();
	private List<WorktimeDate> dayList = new ArrayList<WorktimeDate>();
	/**
	 * Slots of the selected day. Its contents are replaced in place with clear and addAll, and the
	 * same list object is handed to every new VedioTimeSelectAdapter.
	 */
	private List<VedioTime> timeList = new ArrayList<VedioTime>();
	private MyHandler handler;
	private DialogSelect existDialog;
	/**
	 * Uses the DATE_EN format, the same one initDaysList uses for each day's date, so
	 * parseWorktime can match server dates with a plain equals.
	 */
	private String today = "";
	private String orderNo;
	private String accountNo;
	private String patientAccountNo;
	private String detailId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		this.initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_worktime_detail);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		handler = new MyHandler(this);
		// The login name comes from the "data" shared preferences and is "" if it was never
		// stored.
		accountNo = MyApplication.getContext().getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		intent = getIntent();
		orderNo = intent.getStringExtra("orderNo");
		today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
		
		initDaysList();
		daySelectAdapter = new VedioDaySelectAdapter(context, dayList);
		daysGV.setAdapter(daySelectAdapter);
		// Marks only the tapped day with working 1 and copies its slots into timeList; a day with
		// no slots leaves timeList empty. Message 3 then rebuilds the grids.
		daysGV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for(int i = 0 ; i < dayList.size(); i++) {
					WorktimeDate Vo = dayList.get(i);
					if(i == position) {
						Vo.setWorking(1);
						timeList.clear();
						if(Vo.getTimeList() != null && Vo.getTimeList().size() > 0)
							timeList.addAll(Vo.getTimeList());
					}else {
						Vo.setWorking(0);
					}
				}
				handler.sendEmptyMessage(3);
			}
		});
		
		// Started after the day list and its adapter exist, because parseWorktime fills in those
		// same WorktimeDate objects.
		new loadVedioDetailThread().start();
	}
	
	
	/**
	 * 就诊时间区间日期
	 */
	private void initDaysList() {
		Calendar calendar = Calendar.getInstance();
		

		// Builds today and the six following days. If today is Monday, the names are 今日 followed
		// by the names for Tuesday through Sunday. Every day starts as 休假, and only the first is
		// selected. calendar.add rolls over month and year ends.
		for(int i = 0 ; i < 7 ; i++) {
			String dateStr = UtilDate.formatDateToString(calendar.getTime(), UtilDate.DATE_EN);
			String shortDate = UtilDate.formatDateToString(calendar.getTime(), "MM/dd");
			String weekName =  UtilDate.getWeekName((calendar.get(Calendar.DAY_OF_WEEK))) ;
			if(i == 0)weekName="今日";
			WorktimeDate Vo = new WorktimeDate();
			Vo.setDate(dateStr);
			Vo.setShortDate(shortDate);
			Vo.setWeekName(weekName);
			if(i == 0)Vo.setWorking(1);//默认选中今日
			else Vo.setWorking(0);
			Vo.setStatus("休假");
			dayList.add(Vo);
			calendar.add(Calendar.DATE, 1);
		}
	}
	
	/**
	 * Shows the empty placeholder whenever timeList has no slots. A new slot adapter and listener
	 * are installed on every call.
	 */
	private void refreshGrid() {
		daySelectAdapter.notifyDataSetChanged();
		if(timeList != null && timeList.size() > 0) {
			emptyRL.setVisibility(View.GONE);
		}else {
			emptyRL.setVisibility(View.VISIBLE);
		}
		timeSelectAdapter = new VedioTimeSelectAdapter(context, timeList);
		timesGV.setAdapter(timeSelectAdapter);
		timesGV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps at most one slot pending. Tapping an active slot toggles it between 0 and
				// -1, and every other pending slot goes back to 0. Example: statuses [0, -1, 1],
				// tap index 0 → [-1, 0, 1]. Inactive slots and other statuses are left as they
				// are.
				for(int i = 0 ; i < timeList.size(); i++) {
					VedioTime vo = timeList.get(i);
					if(i == position) {
						if(vo.getActive() == 1) {
							if(vo.getStatus() == 0)vo.setStatus(-1); //默认 -》 待选中
							else if(vo.getStatus() == -1) vo.setStatus(0); //待选中 -》 默认
						}
					}else {
						if(vo.getStatus() == -1) vo.setStatus(0); //待选中 -》 默认
					}
				}
				timeSelectAdapter.notifyDataSetChanged();
			}
		});
		
		rebuildGridViewHeight(timesGV, 4);
	}
	
	/**
	 * Toasts the server message for any errorCode but closes only on "ACK", so after a refusal the
	 * user can pick another slot. A reply without errorMsg throws, is caught, and shows nothing.
	 */
	private void afterUpdateTimeSuccess(String resultJsonStr) {
		if(TextUtils.isEmpty(resultJsonStr))return ;
		try {
			JSONObject rtn = new JSONObject(resultJsonStr);
			if(!rtn.has("errorCode"))return ;
			String errorCode = rtn.getString("errorCode");
			String errorMsg = rtn.getString("errorMsg");
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			if("ACK".equals(errorCode)) {
				closeWindow("Y");
				return ;
			}
			
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Expects {errorCode, errorMsg, workTimes:[{workDate, details:[...]}]}. A non-"ACK" reply
	 * changes nothing and triggers no redraw.
	 */
	private void parseWorktime(String resultJsonStr) {
		if(TextUtils.isEmpty(resultJsonStr))return ;
		try {
			JSONObject rtn = new JSONObject(resultJsonStr);
			if(!rtn.has("errorCode"))return ;
			String errorCode = rtn.getString("errorCode");
			String errorMsg = rtn.getString("errorMsg");
			if("ACK".equals(errorCode)) {
				JSONArray workTimeListJSON = rtn.getJSONArray("workTimes");
				for(int i = 0 ; i < workTimeListJSON.length(); i++) {
					JSONObject wt = workTimeListJSON.getJSONObject(i);
					String workDate = wt.getString("workDate");
					JSONArray vedioTimeListJSON = null;
					if(wt.has("details"))vedioTimeListJSON = wt.getJSONArray("details");
					
					// Matches on the exact date string and stops at the first match. Dates outside
					// the seven-day window are ignored, and days without details stay 休假.
					for(WorktimeDate Vo : dayList) {
						if(UtilString.isNotBlank(workDate) && UtilString.isNotBlank(Vo.getDate())) {
							if(workDate.equals(Vo.getDate())) {
								if(vedioTimeListJSON != null && vedioTimeListJSON.length() > 0) {
									Vo.setStatus("可约");
									List<VedioTime> vedioTimeList = new ArrayList<VedioTime>();
									for(int j = 0 ; j < vedioTimeListJSON.length() ; j++) {
										VedioTime vedioTime = JsonUtil.genVedioTime(vedioTimeListJSON.getJSONObject(j));
										vedioTimeList.add(vedioTime);
									}
									Vo.setTimeList(vedioTimeList);
									
									if(workDate.equals(today)) {
										// Preloads today's slots, since today is the day selected
										// by default, but only if timeList is still empty.
										if(vedioTimeList != null && vedioTimeList.size() > 0 && timeList.isEmpty()) {
											timeList.addAll(vedioTimeList);
										}
									}
									break;
								}
							}
						}
					}
				}
				
				handler.sendEmptyMessage(3);
			}
			
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public void click(View v) {
		switch(v.getId()) {
		case R.id.tv_cancel: 				//取消
			closeWindow("N");
			break;
		case R.id.tv_save: 					//完成
			changeVedioTime();
			break;
		}
	}
	
	/**
	 * 提交所选的视频门诊时间
	 */
	private void changeVedioTime() {
		String vedioTime = "";
		if(timeList != null) {
			VedioTime selectedVedioTime = null;
			// The first active slot with status -1 wins; the slot click handler keeps at most one
			// slot in that state.
			for(int i = 0 ; i < timeList.size() ; i ++) {
				VedioTime Vo = timeList.get(i);
				if(Vo.getActive() == 1 && Vo.getStatus() == -1) {
					selectedVedioTime = Vo;
					break;
				}
			}
			
			if(selectedVedioTime != null) {
				// The joined label is used here only to check that a slot was chosen.
				vedioTime = selectedVedioTime.getWorkDate() + " " + selectedVedioTime.getWeekName() + " " 
							+ selectedVedioTime.getStartTime() + "~" + selectedVedioTime.getEndTime() ;
				// Stored in a field because updateDetailThread reads it; it has to be set before
				// that thread starts.
				detailId = "" + selectedVedioTime.getDetailId();
			}
		}
		
		if(UtilString.isBlank(vedioTime)) {
			Toast.makeText(context, "请选择视频门诊时间", Toast.LENGTH_SHORT).show();
			return ;
		}
		// MyHandler hides this dialog when any message arrives, including the failure message 2.
		showLoadingDialog("处理中");
		new updateDetailThread().start();
	}
	
   private void closeWindow(String optSuccess) {
		Intent intent = new Intent();
		intent.putExtra("optSuccess", optSuccess);
		setResult(RESULT_OK, intent);
		finish();
   }
   
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		if(existDialog != null)existDialog.dismiss();
		super.onDestroy();
	}
	
	
	/**
	 * Runs the blocking POST off the main thread and hands the reply, or the failure, back as
	 * message 1 or 2, since grids and toasts must be touched on the main thread.
	 */
	private class loadVedioDetailThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String,String> params = new HashMap<String,String>();
				
				params.put("fromAccountNo", accountNo); //医生端
				// Sends an empty string whenever patientAccountNo is null.
				params.put("patientAccountNo", patientAccountNo != null?patientAccountNo:""); //患者端
				
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medgateway.example/gateway/getDoctorVedioWorkTimeDetailListForDoctor.action", params);
				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr",result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "更新失败");
				handler.sendMessage(msg);
			}
		}
	}
	
	
	private class updateDetailThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String,String> params = new HashMap<String,String>();
				params.put("fromAccountNo", accountNo);
				params.put("orderNo", orderNo);
				params.put("detailId", detailId);
				Log.e("请求返回 params", params.toString());
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medgateway.example/gateway/updateOrderVedioWorkTimeDetail.action", params);
				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr",result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "操作失败");
				handler.sendMessage(msg);
			}
		}
	}
	
	
	/**
	 * Holds the activity only weakly, so queued messages don't keep a closed activity alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<BottomWorktimeDetailActivity> mActivity;

		MyHandler(BottomWorktimeDetailActivity activity) {
			mActivity = new WeakReference<BottomWorktimeDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BottomWorktimeDetailActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 1:
					theActivity.parseWorktime(msg.getData().getString("resultJsonStr"));
					break;
				case 2:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					theActivity.refreshGrid();
					break;
				case 4:
					theActivity.afterUpdateTimeSuccess(msg.getData().getString("resultJsonStr"));
					break;
			}
		}
	}
}
