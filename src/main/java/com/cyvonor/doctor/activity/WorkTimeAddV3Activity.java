/*
 * Lets a doctor edit the schedule for one workplace: hospital and room labels, daily work-hour
 * ranges, a holiday toggle, and a calendar grid of dated slots. When the intent carries a placeId,
 * a background thread posts a detail request, and MyHandler passes the reply to parseWorktime on
 * the main thread. parseWorktime fills clist for the grid, the label fields and a fixed-schedule
 * object; without a placeId only initView runs. Edits come back through onActivityResult under
 * request codes 10 to 14. The save button posts holidayOpen, worktime, placeName and placeId, and
 * afterSaveWorkplace closes the page on an ACK reply. These fields are shared by all paths, and
 * each reload reassigns several of them.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.WorktimeGridAdapterV4;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.DoctorWorktimeV2;
import com.cyvonor.model.WorktimeDateV2;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;
import com.google.gson.Gson;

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
 * 添加排班页面
 */
public class WorkTimeAddV3Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in onCreate on the main thread, so messages posted from the worker threads are
	 * handled on the main thread, where views may be touched.
	 */
	private MyHandler handler;

	private Context context;		
	/**
	 * Each click="click" names the click(View) method below as the listener, so renaming that
	 * method would leave these views without handlers.
	 */
	@ViewInject(click="click", id=R.id.toback)
	private ImageView backIV;	
	@ViewInject(click="click", id=R.id.rl_hospital)
	private RelativeLayout hospitalRL;		//选择医院
	@ViewInject(click="click", id=R.id.rl_workplace)
	private RelativeLayout placeRL;			//具体科室
	@ViewInject(click="click", id=R.id.rl_worktime)
	private RelativeLayout worktimeRL;
	@ViewInject(click="click", id=R.id.v_switch_reward)
	private SwitchView holidaySwitch;			//是否使用节假日设置
	@ViewInject(click="click", id=R.id.rl_edit_worktime)
	private RelativeLayout quickAddRL;		//快速添加
	@ViewInject(click="click", id=R.id.rl_add_worktime)
	private RelativeLayout submitTV;

	@ViewInject(id=R.id.tv_hospital_name)
	private TextView hospitalNameTV; //显示：医院名+科室名
	@ViewInject(id=R.id.tv_room_name)
	private TextView placeNameTV;    //具体科室
	@ViewInject(id=R.id.tv_worktime)
	private TextView worktimeTV;	//工作时间
	
	@ViewInject(id=R.id.gv_date)
	private GridView gridView;
	@ViewInject(id=R.id.lv_hospital)
	private ListView hospitalLV;
	@ViewInject(id=R.id.tv_qty)
	private TextView qtyTV;

	@ViewInject(id=R.id.ll_main)
	private LinearLayout mainLL;
	
	private String worktimeJson;			//排班数据
	
	/**
	 * Sent to the server as 1 to use holiday settings or 0 otherwise; initSwitchView treats null
	 * or any value other than 1 as off.
	 */
	private Integer holidayOpen = 0;		//是否采用节假日设置
	/**
	 * Mirrors holidayOpen for the switch view; click toggles it, and initSwitchView sets it from
	 * holidayOpen.
	 */
	private boolean holidaySwitchOpened = false;
	
	private WorktimeGridAdapterV4 gridAdapter;
	private String doctorAccountNo;
	private String cooperate = "";
	private String qty = "";//号源
	private String price = "";
	private String additionalMemo = "";//附加介绍;
	private SharedPreferences sharedata;
	/**
	 * Backing list shared by reference with gridAdapter; parseWorktime clears and refills this
	 * same instance, so replacing it with a new list would leave the adapter showing the old one.
	 */
	private List<WorktimeDateV2> clist = null;

	private String placeId = null;
	/**
	 * JSON array text of "nums" from the last detail reply, passed to the single-day editor and
	 * into fixedWorktime; empty until a reply contains it.
	 */
	private String numsStr="";
	private String tips="";
	
	private String placeName;				//具体科室名
	private String placeNameHint = "";		//默认的科室提示
	private String hospitalName;			//医院名
	private String guideline;
	private Long hospitalId;				//医院id
	/**
	 * JSON array text of time ranges, each with ampm, ampmName, startTime and endTime; initView
	 * formats it for display and the save sends it as is.
	 */
	private String worktime;				//工作时间段数据
	
	/**
	 * Built only when a detail reply has a non-empty fixedWorktimes array; until then it is null,
	 * and the quick-add page receives that.
	 */
	private DoctorWorktime fixedWorktime;	//固定排班信息
	
	/**
	 * 是否统一更新所有数据
	 */
	private boolean updateAll = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worktime_add_v3);
		
		context= this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The stored login name identifies the doctor in every request; it is an empty string when
		// none is stored.
		doctorAccountNo = sharedata.getString("loginname", "");  

		clist = new ArrayList<WorktimeDateV2>();
		
		gridAdapter = new WorktimeGridAdapterV4(context, handler, clist);
		gridView.setAdapter(gridAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		
		// A non-blank placeId means an existing workplace is being edited, so initView waits for
		// the server reply; for a new one the fields are still unset when initView runs.
		placeId = getIntent().getStringExtra("placeId");
		//修改
		if(UtilString.isNotBlank(placeId)){
			//更新整个数据
			loadWorktimeSetting();
		} 
		//新增
		else {
			initView();
		}
	}

	/**
	 * 初始化显示页面
	 */
	private void initView() {
		// With hospitalName "A" and placeName "B" the header reads "A B"; a blank placeName leaves
		// only the hospital name.
		String title = hospitalName;
		if(UtilString.isNotBlank(placeName)) {
			title += " " + placeName;
		}
		
		hospitalNameTV.setText(title);
		placeNameTV.setText(placeName);
		
		initSwitchView();
		
		// Example:
		// [{"ampm":"1","startTime":"08:00","endTime":"12:00"},{"ampm":"2","startTime":"14:00","endTime":"17:00"}]
		// is shown as "08:00~12:00 14:00~17:00"; entries with any other ampm value are skipped.
		if(UtilString.isNotBlank(worktime)){
			String worktimeV = "";
			try {
	    		JSONArray a = new JSONArray(worktime);
				for(int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					String ampm = o.getString("ampm");
					String ampmName = o.getString("ampmName");
					String startTime = o.getString("startTime");
					String endTime = o.getString("endTime");
					if(ampm.equals("1")){//上午
						worktimeV += startTime + "~" + endTime;
					} else if(ampm.equals("2")) {//下午
						worktimeV += " " + startTime + "~" + endTime;
					} else if(ampm.equals("3")) {//晚上
						worktimeV += " " + startTime + "~" + endTime;
					}
				}
			} catch (Exception e) {
			}
			
			// A missing key or bad JSON ends the loop early, and the text built before the failing
			// entry is still shown.
			worktimeTV.setText(worktimeV);
		}
	}

	/**
	 * 加载具体的排班情况
	 */
	private void loadWorktimeSetting() {
		// Each call starts a new thread, so several loads can run at once; their replies are
		// applied in the order they reach the handler.
		GetWorktimeSettingThread t = new GetWorktimeSettingThread();
		t.start();
	}

	/**
	 * 点击事件
	 */
	public void click(View view) {
		
		switch (view.getId()) {
		case R.id.toback:
            finish();
            break;
		case R.id.rl_workplace: {
			//具体科室
			Intent intent = new Intent();
			intent.setClass(this, OneRowEditActivity.class);
			intent.putExtra("content", placeName);
			intent.putExtra("title", "具体诊室");
			intent.putExtra("hint", placeNameHint);
			// The edited text comes back under request code 13 in the "content" extra.
			startActivityForResult(intent, 13);
		}
		break;
		case R.id.rl_worktime: {
			//编辑工作时间段
			Intent intent = new Intent();
			intent.setClass(this, WorkHoursActivity.class);
			intent.putExtra("worktime", worktime);
			// The result returns under code 14 with "worktime" and "displayWorktime" extras.
			startActivityForResult(intent, 14);  
		}
		break;
		case R.id.v_switch_reward: {
			//是否使用平台配置的节假日设置
			holidaySwitchOpened = !holidaySwitchOpened;
			if(holidaySwitchOpened){
				holidayOpen = 1;
			} else {
				holidayOpen = 0;
			}
			
			holidaySwitch.setOpened(holidaySwitchOpened);
			return;
		}
		case R.id.rl_edit_worktime: {
			//进入原有的排班极速
			Intent intent = new Intent();
			intent.setClass(this, WorkTimeAddActivity.class);
			// fixedWorktime is null if no fixed schedule has been loaded, and an empty placeId is
			// sent for a new workplace.
			intent.putExtra("worktime", fixedWorktime);
			String placeIdStr = (placeId != null ? placeId : "");
			intent.putExtra("placeId", placeIdStr);
			startActivityForResult(intent, 11);
		}
		break;
		case R.id.rl_add_worktime: {
			//点击保存，保存成功后关闭页面
			saveWorkplaceThread thread = new saveWorkplaceThread();
			thread.start();

		}
		break;
		default:
		break;
		}
	}
	
	/**
	 * 处理用户点击事件
	 * @param selectedIndex
	 */
	private void handleGridClick(int selectedIndex, int time) {
		// -1 is the default MyHandler uses when a message has no "position".
		if(selectedIndex == -1) {
			return;
		}
		// The index counts the blank week-leading cells in clist as well as the real dates.
		WorktimeDateV2 worktimeDate = clist.get(selectedIndex);
		
		//编辑排班
		Intent intent = new Intent();
		intent.setClass(this, BottomWorktimeSettingActivity.class);
		intent.putExtra("worktimeDate", worktimeDate);
		intent.putExtra("ampm", time);
		intent.putExtra("placeId", placeId);
		intent.putExtra("numsStr", numsStr);
		intent.putExtra("tips", tips);
		startActivityForResult(intent, 10);
	}

	
	private class GetWorktimeSettingThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			try {
				Map<String,String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				String placeIdStr = (placeId != null ? placeId : "");
				params.put("placeId", placeIdStr);
				
				String url = "https://m.clinic.example/gateway/getDoctorWorktimeDetailInfo.action";
				String ret = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
				Log.e("请求返回", ret);
				
				// Message 101 carries the raw reply; any exception, including a failed request,
				// sends message 3 instead.
				Message msg = handler.obtainMessage(101);
				msg.getData().putString("resultJsonStr", ret);
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}
	}
	
	/**
	 * 处理详情请求返回数据
	 * @param resultJsonStr
	 */
	private void parseWorktime(String resultJsonStr) {
		if(TextUtils.isEmpty(resultJsonStr))
		{
			return;
		}
		String msg = "";
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			//请求失败时
			if(!json.has("errorCode")) {
				// A reply without errorCode is ignored, and the page stays as it was.
				return;
			}
			if("ACK".equals(json.getString("errorCode")))
			{
				if(json.has("tips"))
				{
					tips=json.getJSONArray("tips").toString();
				}
				if(json.has("nums"))
				{
					numsStr=json.getJSONArray("nums").toString();
				}
				
				JSONObject data = json.getJSONObject("data");
				// If "data" is missing, getJSONObject throws before this line, so the grid keeps
				// its old cells, although tips and numsStr are already updated.
				clist.clear();
				//信息数据
				hospitalName = JsonUtil.getJsonStr(data, "hospitalName"); 
				placeName = JsonUtil.getJsonStr(data, "placeName");
				
				guideline = JsonUtil.getJsonStr(data, "guideline");
				hospitalId = JsonUtil.getJsonLong(data, "hospitalId");
				
				final Gson gson = new Gson();
				DoctorWorktimeV2 d = gson.fromJson(data.toString(), DoctorWorktimeV2.class);
				List<WorktimeDateV2> clistV2 = d.getDetails();
				// One blank cell goes before every seventh entry, so 14 dates become 16 cells:
				// blank, dates 0 to 6, blank, dates 7 to 13.
				for (int i = 0; i < clistV2.size(); i++) {
					// 每周前插入一个空白的首格
					if(i % 7 == 0) {
						WorktimeDateV2 ww = new WorktimeDateV2();
						ww.setWeekName("");
						clist.add(ww);	
					}
					clist.add(clistV2.get(i));
				}
				gridAdapter.notifyDataSetChanged();
				rebuildGridViewHeight(gridView);
				
				//更新所有信息
				if(updateAll) {
					holidayOpen = JsonUtil.getJsonInt(data, "holidayOpen");
					worktime = JsonUtil.getJsonStr(data, "worktime");
					initView();
				}
				
				if(json.has("fixedWorktimes")) {
					JSONArray worktimes = json.getJSONArray("fixedWorktimes");	//固定排班
					if(worktimes != null && worktimes.length() > 0) {
						
						List<WorktimeDetail> wlist = new ArrayList<WorktimeDetail>();
						for(int i = 0; i < worktimes.length(); i++) {
							JSONObject w = worktimes.getJSONObject(i);
							WorktimeDetail detail = gson.fromJson(w.toString(), WorktimeDetail.class); 
							wlist.add(detail);
						}
						
						fixedWorktime = new DoctorWorktime();
						fixedWorktime.setWorktimes(wlist);
						
						fixedWorktime.setNums(numsStr);
						fixedWorktime.setTips(tips);
						// placeId must be a numeric string here whenever the reply contains fixed
						// worktimes.
						fixedWorktime.setPlaceId(Long.valueOf(placeId));
						fixedWorktime.setQty(d.getQty());
						fixedWorktime.setPrice(d.getPrice());
						fixedWorktime.setHospitalId(hospitalId);
						fixedWorktime.setHospitalName(hospitalName);
						fixedWorktime.setOvertimeClinic(d.getOvertimeClinic());
						fixedWorktime.setGuideline(d.getGuideline());
					}
				}
				
			}
			else
			{
				// The server's "message" is shown; if that key is missing, getString throws and
				// nothing is shown.
				msg = json.getString("message");
				Toast.makeText(WorkTimeAddV3Activity.this, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sends holidayOpen, worktime, placeName and placeId. A null holidayOpen is sent as an empty
	 * string, and a null worktime or placeName goes into the map as null.
	 */
	private class saveWorkplaceThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String,String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				
				String holidayOpenStr = (holidayOpen == null ? "" : +holidayOpen + "");
				params.put("holidayOpen", holidayOpenStr);
				params.put("worktime", worktime);
				params.put("placeName", placeName);
				String placeIdStr = (placeId != null ? placeId : "");
				params.put("placeId", placeIdStr);
				String url = "https://m.clinic.example/gateway/saveDoctorWorkspace.action";
				String ret = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(url, params);
				Message msg = handler.obtainMessage(5);
				msg.getData().putString("resultJsonStr", ret);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 保存成功或失败后的处理
	 * @param resultJsonStr
	 */
	private void afterSaveWorkplace(String resultJsonStr) {
		// The loading dialog is dismissed first, whatever the reply.
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr)){
			return;
		}
		String msg = "";
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			// optString gives an empty string if errorMsg is missing, so the ACK check still runs.
			msg = json.optString("errorMsg");
			// If errorCode is missing, getString throws and msg keeps the errorMsg value: a reply
			// of {"errorMsg":"x"} shows "x", and with neither key the fallback text is shown.
			if("ACK".equals(json.getString("errorCode"))){//数据更新成功
				Toast.makeText(WorkTimeAddV3Activity.this, "更新成功", Toast.LENGTH_SHORT).show();
				
				finish();
				return;
			}
			else{
				// "message" replaces any errorMsg; if it is missing, the exception leaves msg
				// holding the errorMsg value.
				msg = json.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(msg)){
			msg = "更新失败";
		}
		Toast.makeText(WorkTimeAddV3Activity.this, msg, Toast.LENGTH_SHORT).show();
	}

	static class MyHandler extends Handler {
		/**
		 * Once the activity has been garbage-collected, a late message is dropped, so the handler
		 * does not keep the activity alive.
		 */
		WeakReference<WorkTimeAddV3Activity> mActivity;

		MyHandler(WorkTimeAddV3Activity activity) {
			mActivity = new WeakReference<WorkTimeAddV3Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WorkTimeAddV3Activity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			Bundle data;
			// Codes 1 and 102 carry grid positions (gridAdapter holds this handler), 5 and 101
			// carry server replies, and 3 reports a failed request.
			switch (msg.what) {
			case 1:
				data = msg.getData();
				int selectedIndex = data.getInt("selectedIndex");
				activity.selectWorktime(selectedIndex);
				break;
			case 102:
				data = msg.getData();
				// A 102 message without a position reads as -1, which handleGridClick ignores.
				selectedIndex = data.getInt("position", -1);
				int time = data.getInt("ampm");
				activity.handleGridClick(selectedIndex, time);
				break;
			case 5:
				data = msg.getData();
				String resultJsonStr = data.getString("resultJsonStr");
				activity.afterSaveWorkplace(resultJsonStr);
				break;
			case 101:
				data = msg.getData();
				resultJsonStr = data.getString("resultJsonStr");
				activity.parseWorktime(resultJsonStr);
				break;
			case 3:
				activity.hideLoadingDialog();
				Toast.makeText(activity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * 保存排班情况
	 * @param resultJsonStr
	 */
	private void processRequestSuccess(String resultJsonStr) {
		// Unlike afterSaveWorkplace, a reply without errorCode returns with no message shown.
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr)){
			return;
		}
		String msg = "";
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			//请求失败时
			if(!json.has("errorCode")) {
				return;
			}
			
			if("ACK".equals(json.getString("errorCode")))//数据更新成功
			{
				Toast.makeText(WorkTimeAddV3Activity.this, "更新成功", Toast.LENGTH_SHORT).show();
				
				finish();
				
				return;
			}
			else
			{
				msg = json.getString("message");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(TextUtils.isEmpty(msg)){
			msg = "更新失败";
		}
		Toast.makeText(WorkTimeAddV3Activity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 排班选择处理
	 * @param selectedIndex
	 */
	private void selectWorktime(int selectedIndex) {
		WorktimeDateV2 worktimeDate = clist.get(selectedIndex);
		
		gridAdapter.notifyDataSetChanged();
	}

	private void initSwitchView() {
		// Null counts as off, so the switch always ends in a defined state.
		if(holidayOpen != null && holidayOpen == 1){	//打开了使用节假日设置
			holidaySwitchOpened = true;
		} else {
			holidaySwitchOpened = false;
		}
		holidaySwitch.setOpened(holidaySwitchOpened);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so closing a child page without saving changes nothing.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 10: //单日排班
			case 11://极速排班
				// Clearing updateAll keeps the user's unsaved holiday and work-hour choices from
				// being overwritten by server values on this reload.
				updateAll = false;
				//更新页面
				loadWorktimeSetting();
				break;
			case 12://修改医院
				if(data != null){
					String newHospitalId = data.getStringExtra("hospitalId");//返回医院id
					String newHospitalName = data.getStringExtra("hospitalName");//返回医院名称
					// The label changes only when a hospital name was already set. The id changes
					// only when the returned id is non-blank, and Long.valueOf needs it to be
					// numeric.
					if(UtilString.isNotBlank(hospitalName)){
						hospitalNameTV.setText(newHospitalName);
						hospitalName = newHospitalName;
						
						if(UtilString.isNotBlank(newHospitalId)){
							hospitalId = Long.valueOf(newHospitalId);
						}
					}
				}
				break;
			//修改具体诊室
			case 13:
				if(data != null){
					String newPlaceName = data.getStringExtra("content");
					
					// placeName is kept with the label, so the next edit opens with it and the save
					// sends it.
					placeName = newPlaceName;
					placeNameTV.setText(newPlaceName);
				}
				break;
			//修改工作时间段
			case 14:
				if(data != null){
					String newWorktime = data.getStringExtra("worktime");
					String newDisplayWorktime = data.getStringExtra("displayWorktime");
					
					// A blank display string leaves both worktime and its label unchanged, so the
					// stored value and the shown text stay in step.
					if(UtilString.isNotBlank(newDisplayWorktime)){
						worktime = newWorktime;
						worktimeTV.setText(newDisplayWorktime);
					}
				}
				break;
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
}
