/*
 * Screen for adding or editing a doctor's remote video clinic schedule: start time, end time,
 * weekdays, session length and fee. onCreate fills the fields from an optional "editVedio" extra,
 * then asynchronously fetches the allowed session lengths with their fee bounds, plus tips.
 * onSuccess keeps the lengths in minutesStr and posts the tips to MyHandler, which renders them on
 * the main thread. Each picker is a separate activity started with request code 11, 12, 13 or 14,
 * and its answer arrives in onActivityResult. Submitting validates the fee and selections, then a
 * worker thread posts the schedule and reports back through MyHandler with message 1 on success or
 * 4 with error text.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Result;
import com.cyvonor.model.WorktimeVedio;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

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
 * 添加远程视频门诊
 *
 */

public class VedioSettingAddActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	/**
	 * Moves worker-thread and callback results onto the main looper, where it was created in
	 * onCreate; it holds the activity only weakly, so a message handled after the screen is gone
	 * does nothing.
	 */
	static class MyHandler extends Handler {

        WeakReference<VedioSettingAddActivity> mActivity;

        MyHandler(VedioSettingAddActivity activity) {

            mActivity = new WeakReference<VedioSettingAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final VedioSettingAddActivity theActivity = mActivity.get();

            if(theActivity == null){

                return;
            }

            // The loading dialog is hidden first for every message code, before dispatching.
            theActivity.hideLoadingDialog();

            switch (msg.what) {
				// Codes used: 1 means the save was acknowledged, 4 carries error text in
				// "errorMsg", and 6 carries the tips JSON in "tips".
				case 1:
					theActivity.updatePriceSuccess();
					break;
				case 4:
					Toast.makeText(theActivity,
							msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 6:
					theActivity.updateConsultTips(msg);
			}
        }
    }

	@ViewInject(id=R.id.tv_minutes)
	private TextView minutesTV;//会话时长

	@ViewInject(id=R.id.tv_weekdays)
	private TextView weekdaysTV;

	@ViewInject(id=R.id.rl_minutes,click="click")
	private RelativeLayout minutesRL;

	@ViewInject(id=R.id.tv_start_time)
	private TextView startTimeTV;

	@ViewInject(id=R.id.rl_start_time,click="click")
	private RelativeLayout startTimeRL;

	@ViewInject(id=R.id.tv_end_time)
	private TextView endTimeTV;

	@ViewInject(id=R.id.rl_end_time,click="click")
	private RelativeLayout endTimeRL;

	@ViewInject(id=R.id.rl_weekdays,click="click")
	private RelativeLayout weekdayRL;

	@ViewInject(id=R.id.tv_edit_bank,click="click")
	private TextView tvUpdateBtn;
	private SharedPreferences sharedata;
	private Context context;

	@ViewInject(id=R.id.toback,click="click")
	private TitleImageView toBack;
	private DialogMsgOpt tipDialog;
	private DialogSelect existDialog;

	/**
	 * Read from the "loginname" preference, defaulting to empty, and sent as fromAccountNo on both
	 * requests.
	 */
	private String doctorAccountNo;
	private String price;
	/**
	 * Time range of the schedule being edited; it is sent as oldTimeRange only when non-blank, so
	 * a new schedule omits it.
	 */
	private String oldTimeRange;
	@ViewInject(id=R.id.et_price)
	private EditText priceET;
	@ViewInject(id=R.id.tv_price_range)
	private TextView priceRangeTV;
	/**
	 * Fee bounds for the chosen session length, set from the first minutes entry or from the
	 * length picker; while one is null, its check in updatePrice is skipped.
	 */
	private Double minPrice;
	private Double maxPrice;
	//添加成功的对话框
	private DialogMsgOpt forceDialog;
	private MyHandler handler;
	private TipsAdapter adapter;
	private ListView rewardsLV;

	/**
	 * JSON array text of the "minutes" entries, each with minutes, minPrice and maxPrice; it stays
	 * unset until the tips request succeeds, and the length picker will not open before then.
	 */
	private String minutesStr; //平均在线接诊时间列表

	/**
	 * Hour of the chosen start time; both time pickers offer hours starting here, so picking a
	 * start narrows the end choices.
	 */
	private int startHour= 0;
	private String startTime;
	private String endTime;
	/**
	 * weekdays holds comma-separated day numbers for the server, and selectedWeekdays holds the
	 * matching names from UtilDate, in the same order; for example, days 1 and 3 give "1,3".
	 */
	private String weekdays;
	private String selectedWeekdays;
	/**
	 * Session length in minutes as text, for example "30"; updatePrice strips a "分钟" suffix before
	 * sending.
	 */
	private String minutes;

	/**
	 * Rebuilt by showLocation before each time picker; the picker returns indices into these
	 * lists, so they must stay unchanged until its result arrives.
	 */
	private ArrayList<String> hourList = new ArrayList<String>();//可选择的时间列表
	private ArrayList<String> minuteList = new ArrayList<String>();//可选择的分钟列表
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();//设置时间说明信息类


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vedio_setting_add);

		context = this;
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		adapter = new TipsAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		// A WorktimeVedio extra means edit mode; without it, every selection starts null and must
		// be picked before submitting.
		WorktimeVedio worktimeVedio = (WorktimeVedio) getIntent()
				.getSerializableExtra("editVedio");

		//编辑
		if(worktimeVedio != null){
			oldTimeRange = worktimeVedio.getTimeRange();
			startTime = worktimeVedio.getStartTime();
			startTimeTV.setText(startTime);
			endTime = worktimeVedio.getEndTime();
			endTimeTV.setText(endTime);
			minutes = worktimeVedio.getIntervalMin() + "";
			minutesTV.setText(minutes + "分钟");
			price = worktimeVedio.getPrice();
			priceET.setText(price);

			List<Integer> weekList = worktimeVedio.getWeekdays();
			selectedWeekdays = "";
			weekdays = "";
			// Builds both strings in one pass so the numbers and names line up; an empty list
			// leaves both as empty strings rather than null.
			for(Integer week: weekList){

				if(weekdays.equals("")){

					weekdays = week+"";
				}
				else {

					weekdays += "," +week;
				}

				if(selectedWeekdays.equals("")){

					selectedWeekdays = UtilDate.getWeekName(week) + "";
				}else{
					selectedWeekdays += "," + UtilDate.getWeekName(week);
				}
			}

			weekdaysTV.setText(selectedWeekdays);
		}

		// Runs in both modes, because the session lengths and fee range come only from this
		// response.
		loadServiceSetting();
	}
	/**
	 * 获取视频门诊信息
	 */
	private void loadServiceSetting(){

		// The response reaches onSuccess together with this URL, which is how onSuccess recognises
		// it.
		Map<String,String> params = new HashMap<String, String>();
		params.put("fromAccountNo",doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic-portal.example/gateway/getDoctorVedioWorkTimeTips.action",  params, VedioSettingAddActivity.this);
	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * Bound through the click attribute of the injected views and dispatched by view id.
	 */
	@SuppressWarnings("ResourceType")
	public void click(View v) {

		switch(v.getId()) {

			case R.id.toback:

				finish();
				break;
			// Opens a confirmation dialog; only rl_confirm goes on to updatePrice, while rl_cancel
			// just dismisses it.
			case R.id.tv_edit_bank: //更新设置
				existDialog = new DialogSelect(context, "确定提交吗？", "","确定", "取消",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								switch (v.getId()) {
									case R.id.rl_cancel:
										existDialog.dismiss();
										break;
									case R.id.rl_confirm:
										existDialog.dismiss();
										updatePrice();
										break;
									default:
										break;
								}
							}
						});
				existDialog.show();
				break;
			case R.id.rl_minutes: //时长设置

				showMinutesSelect();
				break;
			case R.id.rl_start_time:

				// The argument is the request code handed back to onActivityResult: 12 sets the
				// start time and 13 sets the end time.
				showLocation(12);
				break;
			case R.id.rl_end_time:

				showLocation(13);
				break;
			case R.id.rl_weekdays:

				Intent intent = new Intent();
				intent.setClass(this,WeekdaySelectActivity.class);
				// Passes the current day names so the weekday picker can preselect them; null is
				// sent as empty.
				intent.putExtra("selectedWeekdays", null == selectedWeekdays? "": selectedWeekdays);
				startActivityForResult(intent, 14);

				break;
			default:
				break;

		}
	}

	/**
	 * Validation runs on the main thread before the worker starts, and each failed check shows a
	 * toast and returns without sending a request.
	 */
	private void updatePrice(){

		price = priceET.getText().toString();

		try {

			if(Util.isEmpty(price)){

				Toast.makeText(this, "请输入远程门诊诊费", Toast.LENGTH_SHORT).show();
				return;
			}

			// Example: with bounds 50 and 200, an input of "30" is rejected as too low, "250" as
			// too high, and "120" passes.
			double apPrice =Double.parseDouble(price);

			if(minPrice != null && apPrice < minPrice){

				Toast.makeText(this, "远程门诊诊费不能小于" + minPrice+"元", Toast.LENGTH_SHORT).show();
				return ;
			}

			if(maxPrice != null && apPrice > maxPrice){

				Toast.makeText(this, "远程门诊诊费不能高于"+ maxPrice+"元", Toast.LENGTH_SHORT).show();
				return ;
			}
		} catch (NumberFormatException e) {

			e.printStackTrace();
		}

		// If any of start time, end time, weekdays or length is unset, submission is blocked.
		if(startTime == null || endTime == null || weekdays == null || minutes == null){

			Toast.makeText(this, "请选择开始时间、结束时间、出诊日期和视频时长", Toast.LENGTH_SHORT).show();
			return;
		}

		if(minutes != null){

			minutes = minutes.replace("分钟", "");
		}

		// The keyboard is closed and the loading dialog shown before the thread starts; the
		// handler hides the dialog whichever message returns.
		closeKeyboard(handler, 200);
		showLoadingDialog("提交中");
		new updateServiceSettingThread().start();
	}

	/**
	 * Posts the schedule synchronously off the main thread, reading the activity's fields at run
	 * time, and sends exactly one handler message: 1 on ACK, otherwise 4 with a message.
	 */
	private class updateServiceSettingThread extends Thread{

		@Override
		public void run() {

			super.run();

			String errorMsg = "";

			try {

				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("price", price);
				params.put("startTime", startTime);
				params.put("endTime", endTime+"");
				params.put("weekdays", weekdays+"");
				params.put("intervalMin", minutes+"");
				if(!UtilString.isBlank(oldTimeRange)){

					params.put("oldTimeRange", oldTimeRange);
				}

				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/addDoctorVedioWorkTime.action", params);

				// A null response counts as failure; a non-ACK result uses the server message,
				// with a default when it is empty; any exception becomes a generic network error.
				if (result == null) {

					errorMsg = "更新失败";
				} else {

					Gson gson = new Gson();
					Result res = gson.fromJson(result, Result.class);

					if (res != null && res.getErrorCode() != null
							&& "ACK".equals(res.getErrorCode())) {

						handler.sendEmptyMessage(1);
						return;
					}

					errorMsg = res.getMessage();

					if (TextUtils.isEmpty(errorMsg)) {

						errorMsg = "保存失败";
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}

			// getData creates the Bundle on the message itself, so the extra travels with it.
			Message message = handler.obtainMessage(4);
			Bundle data = message.getData();
			data.putString("errorMsg", errorMsg);
			handler.sendMessage(message);
		}
	}

	@Override
	public void onFailure(String errorMsg) {

	}

	/**
	 * Handles the async tips request; a non-ACK reply, bad JSON or any other URL leaves success
	 * false and ends in a message 4 toast, with a default text when no message was found.
	 */
	@Override
	public void onSuccess(String url, String data) {

		boolean success = false;
		String errorMsg = "";

		try
		{
			JSONObject obj = new JSONObject(data);
			// getString throws when errorCode is absent, which lands in the JSONException catch.
			String errorCode = obj.getString("errorCode");

			if(TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getDoctorVedioWorkTimeTips.action")) {
				if (errorCode!=null && errorCode.equals("ACK")) {
					if(obj.has("minutes")){

						minutesStr = obj.getJSONArray("minutes").toString();
					}
					// Tips go through the handler so that the list and fee range are updated on
					// the main thread; updateConsultTips also reads minutesStr, which is set just
					// above.
					if(obj.has("tips")){
						JSONArray tipArray = obj.getJSONArray("tips");
						// With no tips, no message 6 is sent, so the fee range is not filled in
						// here.
						if(tipArray != null && tipArray.length() > 0){//有说明
							Message m = handler.obtainMessage(6);
							m.getData().putString("tips", tipArray.toString());
							handler.sendMessage(m);
						}
					}

					success = true;
				} else {

					errorMsg = obj.getString("message");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}

		if(!success){

			if(TextUtils.isEmpty(errorMsg)){

				errorMsg = "请求失败，请稍后重试";
			}

			Message m = handler.obtainMessage(4);
			m.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(m);
		}
	}

	/**
	 * On confirm, returns RESULT_OK to the caller and closes the screen.
	 */
	private void updatePriceSuccess(){

		forceDialog = new DialogMsgOpt(context, "设置成功", "确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {

					case R.id.rl_confirm_btn:

						forceDialog.dismiss();
						setResult(RESULT_OK);
						finish();

						break;
					default:
						break;
				}
			}
		});
		forceDialog.show();
	}

	/**
	 * 加载咨询说明
	 * @param msg
	 */
	private void updateConsultTips(Message msg){

		// Defaults the fee bounds to the first session length; for example, minPrice 49.9 and
		// maxPrice 200.0 show "(49~200元)" because intValue truncates. Any parse failure is ignored
		// and leaves the bounds unchanged.
		initConsultTipsView(msg.getData().getString("tips"));

		try
		{
			JSONArray minuteArray = new JSONArray(minutesStr);

			if(minuteArray.length() > 0){

				JSONObject minuteObj = minuteArray.getJSONObject(0);
				minPrice = minuteObj.getDouble("minPrice");
				maxPrice = minuteObj.getDouble("maxPrice");

				if(minPrice != null && maxPrice != null){

					priceRangeTV.setText("(" + minPrice.intValue() + "~" + maxPrice.intValue()+"元)");
					priceRangeTV.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 说明
	 * @param tipJson
	 */
	private void initConsultTipsView(String tipJson){

		// An empty input leaves the current list as it is.
		if(Util.isEmpty(tipJson)){

			return;
		}

		try{

			// Cleared first, so a repeated load replaces rows instead of appending them.
			expressList.clear();

			JSONArray tipArray = new JSONArray(tipJson);
			if(tipArray.length() > 0){

				// A group row "说明：" comes first, followed by one non-group row per tip.
				ExpressInfo expressInfo = null;
				expressInfo = new ExpressInfo();
				expressInfo.setContent("说明：");
				expressInfo.setGroup(true);

				expressList.add(expressInfo);

				for(int i = 0; i < tipArray.length(); i ++){

					JSONObject tipObj = tipArray.getJSONObject(i);

					// getString throws for a missing title, and the catch then ends the loop.
					String title = tipObj.getString("title");
					expressInfo = new ExpressInfo();

					String showText = "";

					if(tipObj.has("keyword")){

						showText = tipObj.getString("keyword");
					}
					if(tipObj.has("keyword2")){

						expressInfo.setKeyword(tipObj.getString("keyword2"));
					}

					if(title == null){

						title = "";
					}

					expressInfo.setContent(title);
					expressInfo.setGroup(false);
					expressInfo.setKeyword(showText);

					expressList.add(expressInfo);
				}
			}

			adapter.notifyDataSetChanged();
		}
		catch (JSONException e){

			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

		// Nothing is applied when no data comes back, and each case applies its result only for
		// RESULT_OK.
		if(intentData != null) {
			switch (requestCode) {
				case 12:
					// A cancelled picker leaves the current values unchanged.
					if (resultCode == RESULT_OK) {
						int h = intentData.getIntExtra("hour", -1);
						int m = intentData.getIntExtra("minute", -1);

						// A default of -1 means no index was returned; for example, with startHour
						// 8, h=2 picks "10" and m=1 picks "30", giving "10:30".
						if (h >= 0 && m >= 0) {
							String hour = hourList.get(h);
							String minute = minuteList.get(m);
							// Turns the hour text back into startHour, for example "08" becomes 8
							// and "14" becomes 14.
							if(hour.startsWith("0")){
								startHour = Integer.valueOf(hour.substring(1,2));
							}else{
								startHour = Integer.valueOf(hour);
							}
							startTime = hour + ":" + minute;
							startTimeTV.setText(startTime);
						}
					}
					break;
				case 13:
					if (resultCode == RESULT_OK) {

						int h = intentData.getIntExtra("hour", -1);
						int m = intentData.getIntExtra("minute", -1);

						if (h >= 0 && m >= 0) {
							String hour = hourList.get(h);
							String minute = minuteList.get(m);

							// The end time does not change startHour, so it does not narrow later
							// pickers.
							endTime = hour + ":" + minute;
							endTimeTV.setText(endTime);
						}
					}

					break;
				case 14:
					if (resultCode == RESULT_OK) {


						// Both strings are taken exactly as the weekday picker returns them, and
						// the label shows empty for null.
						weekdays = intentData.getStringExtra("weekdays");
						selectedWeekdays = intentData.getStringExtra("selectedWeekdays");
						weekdaysTV.setText(selectedWeekdays==null?"":selectedWeekdays);

					}
					break;
				//视频时长
				case 11:
					if (resultCode == RESULT_OK) {
						// A blank label leaves the length and bounds unchanged; otherwise the
						// bounds in displayName and displayName2 replace any earlier range, for
						// example "50.0" and "200.0" show "(50~200元)".
						String minStr = intentData.getStringExtra("content");

						if(!UtilString.isBlank(minStr)){
							String value = intentData.getStringExtra("voValue");

							String minPriceStr = intentData.getStringExtra("displayName");
							String maxPriceStr = intentData.getStringExtra("displayName2");

							minutesTV.setText(minStr);
							minutes = value;

							minPrice = Double.valueOf(minPriceStr);
							maxPrice = Double.valueOf(maxPriceStr);

							priceRangeTV.setText("(" + minPrice.intValue() + "~" + maxPrice.intValue()+"元)");
							priceRangeTV.setVisibility(View.VISIBLE);
						}

					}

					break;
			}
		}
	}

	private void showLocation(int type){

		// Hours run from startHour to 23, zero-padded below 10, and minutes are only 00 and 30;
		// for example, startHour 21 offers 21, 22 and 23.
		hourList.clear();
		for(int i = startHour; i <= 23; i ++){
			if(i < 10){

				hourList.add("0" + i + "");
			}
			else{

				hourList.add(i +"");
			}
		}

		minuteList.clear();
		minuteList.add("00");
		minuteList.add("30");

		Intent selectIntent = new Intent();
		selectIntent.setClass(this, HourMinutePickActivity.class);
		selectIntent.putExtra("hourList", hourList);
		selectIntent.putExtra("minuteList", minuteList);
		startActivityForResult(selectIntent, type);
	}

	@Override
	protected void onDestroy() {

		// Dismisses any dialogs still held, so none remain attached to the finishing activity.
		if(existDialog != null){

			existDialog.dismiss();
		}

		if(tipDialog != null){

			tipDialog.dismiss();
		}

		if(forceDialog != null){

			forceDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * 时长选择
	 */
	private void showMinutesSelect() {
		// Does nothing until the tips response has filled minutesStr.
		if(UtilString.isBlank(minutesStr)) return;

		Intent selectIntent = new Intent();
		selectIntent.putExtra("title", "视频时长");
		ArrayList<OptionVO> mOptions = genVoiceMinutes();
		selectIntent.putExtra("options", mOptions);
		selectIntent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(selectIntent, 11);
	}

	private ArrayList<OptionVO> genVoiceMinutes(){
		// Builds one option per minutes entry, for example {minutes:30, minPrice:50, maxPrice:200}
		// becomes label "30分钟" with values "30", "50.0" and "200.0"; a parse error returns the
		// options built so far.
		ArrayList<OptionVO> voList = new ArrayList<>();
		try {
			JSONArray minuteList = new JSONArray(minutesStr);
			for(int i = 0; i < minuteList.length(); i ++){
				JSONObject minuteObj = minuteList.getJSONObject(i);
				OptionVO vo = new OptionVO(minuteObj.getInt("minutes") + "分钟","", minuteObj.getInt("minutes") + "", minuteObj.getDouble("minPrice") + "", minuteObj.getDouble("maxPrice") + "");
				voList.add(vo);
			}
		}catch (Exception e){

		}

		return voList;
	}
}
