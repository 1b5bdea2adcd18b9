/*
 * Lets a user edit one half-day slot of a work schedule (picked by the "ampm" extra from the
 * "worktimeDate" extra) and save it to a remote service. onCreate copies the matching slot's
 * cycle, working, quantity and "additional" flag into fields and shows them on three switches.
 * Switch taps and the quantity picker change those fields. Save sends them from a background
 * thread. MyHandler brings the reply back to the UI thread, where parseWorktime shows the server
 * message and closes the screen with RESULT_OK on "ACK".
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.WorktimeAmpmDetail;
import com.cyvonor.model.WorktimeDateV2;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomWorktimeSettingActivity extends BaseActivity {

	@ViewInject(click="click", id=R.id.sv_cycle)
	private SwitchView cycleSV;	// 循环门诊
	@ViewInject(id=R.id.tv_week_ampm_cycle)
	private TextView weekampmTV;	// 循环门诊说明，上午/下午/晚上
	@ViewInject(click="click", id=R.id.v_switch_reward)
	private SwitchView workingSwitch;	// 奖励门诊开关

	@ViewInject(click="click", id=R.id.tv_cancel)
	private TextView cancelTV;
	@ViewInject(click="click", id=R.id.tv_save)
	private TextView saveTV;

	@ViewInject(id=R.id.tv_title)
	private TextView titleTV;	// 门诊时间
	@ViewInject(click="click", id=R.id.rl_qty)
	private RelativeLayout qtyRL;// 奖励号选择框
	@ViewInject(id=R.id.tv_qty)
	private TextView qtyTV;	// 奖励号数量
	@ViewInject(click="click", id=R.id.v_switch_overtime)
	private SwitchView overtimeSwitch;	// 加号奖励号开关

	/**
	 * Mirrors of the three switch positions; initSwitchView sets them from the loaded values, and
	 * click flips them together with the matching Integer field.
	 */
	private boolean workingSwitchOpened = false;
	private boolean cycleSwitchOpened = false;
	private boolean overtimeSwitchOpened = false;

	private Context context;
	private LayoutInflater inflater;
	private MyHandler handler;
	private Intent intent;
	private String accountNo;	// 当前用户

	private String placeId;	// 机构ID
	private String detailId;	// 排班详情id
	/**
	 * Stays -1 when the extra is missing, so no slot in the loop matches and the title gets no
	 * period text.
	 */
	private Integer ampm = -1;	// 1=上午，2=下午，3=晚上

	private String workDate;
	private String weekName;
	private Integer weekday;
	/**
	 * These Integer flags hold 0 or 1 after a tap, but can hold whatever the model returned before
	 * any tap; initSwitchView treats any value above 0 as on.
	 */
	private Integer working = 0;	// 奖励号开关
	private Integer qty = 0;	// 奖励号
	private Integer cycle = 0;	// 循环开关
	private Integer overtimeClinic = 0;	// 加号奖励号开关
	/**
	 * Options for the quantity picker, filled from the "numsStr" extra; each option has a name and
	 * a null second argument.
	 */
	private ArrayList<OptionVO> numOptionList = new ArrayList<OptionVO>();	// 加号奖励号数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_worktime_setting);

		this.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		inflater = LayoutInflater.from(this);
		handler = new MyHandler(this);

		// 获取当前用户accountNo
		SharedPreferences preferences_edit = MyApplication
				.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty account number when no login name is stored.
		accountNo = preferences_edit.getString("loginname", "");

		intent = getIntent();
		placeId = intent.getStringExtra("placeId");
		ampm = intent.getIntExtra("ampm", -1);
		WorktimeDateV2 worktimeDate = (WorktimeDateV2)intent.getSerializableExtra("worktimeDate");
		if(worktimeDate != null){
			workDate = worktimeDate.getDate();	// 排班日期
			weekName = worktimeDate.getWeekName();	// 星期名称
			weekday = worktimeDate.getWeekday();	// 星期
			List<WorktimeAmpmDetail> worktimeAmpms = worktimeDate.getAmpms();
			// 从在排班上下午AmpmsList里面的缓存里面获取值
			if (worktimeAmpms != null && worktimeAmpms.size() > 0) {
				for (WorktimeAmpmDetail worktimeAmpm : worktimeAmpms) {
					// Only the entry whose ampm equals the requested one is copied; if several
					// match, the last one wins.
					if (worktimeAmpm.getAmpm().intValue() == ampm) {
						cycle = worktimeAmpm.getCycle();
						working = worktimeAmpm.getWorking();

						// With a detail, quantity and detailId come from it; without one, fixedQty
						// is used and detailId stays null, which the save request sends as an
						// empty string.
						if (worktimeAmpm.getDetail() != null) {
							qty = worktimeAmpm.getDetail()
									.getQty();
							detailId = worktimeAmpm.getDetail().getDetailId()
									+ "";

							// The overtime switch starts on only when the detail's cooperate value
							// is exactly "additional".
							if (worktimeAmpm.getDetail().getCooperate() != null
									&& worktimeAmpm.getDetail().getCooperate().equals("additional")) {
								overtimeClinic = 1;
							} else {
								overtimeClinic = 0;
							}
						} else {
							qty = worktimeAmpm.getFixedQty();
						}
					}
				}
			}
		}
		// Must run after the loop above so the switches reflect the loaded values rather than the
		// field defaults.
		initSwitchView();
		// 初始化数据
		if (qty == null) {
			qty = 0;
		}
		qtyTV.setText(qty + "");

		// 标题显示
		String ampmTxt = "";
		// For example, ampm 2 gives "下午", and a weekName of "三" gives the prefix "周三 下午"; any
		// other ampm leaves the period text empty.
		if( ampm == 1 )
			ampmTxt = "上午";
		else if( ampm == 2 )
			ampmTxt = "下午";
		else if( ampm == 3 )
			ampmTxt = "晚上";
		//排班日期-周几
		String datePre =  "周"+weekName+" " +ampmTxt;

		weekampmTV.setText("开启 每" + datePre +  " 循环门诊");

		// Reformats workDate from the DATE_EN pattern to the MONTH_DAY_CN pattern and appends the
		// weekday and period prefix.
		String headerTitle = UtilDate.formatDateToString(UtilDate.stringToDate(workDate, UtilDate.DATE_EN), UtilDate.MONTH_DAY_CN)
				+ " " +  datePre;

		titleTV.setText(headerTitle);

		// 循环门诊加号奖励号个数
		// 加号奖励号数量数据
		String numsStr = intent.getStringExtra("numsStr");
		// Expects a JSON array whose entries are read as strings; if parsing fails partway, the
		// entries added before the failure are kept.
		if(UtilString.isNotBlank(numsStr)){
			try {
				JSONArray numsArray = new JSONArray(numsStr);
				for(int i=0; i<numsArray.length(); i++){
					numOptionList.add(new OptionVO(numsArray.getString(i), null));
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Turns the loaded 0/1 values into switch positions and shows the quantity row only while the
	 * overtime flag is above 0.
	 */
	private void initSwitchView(){
		if (working != null && working > 0) {
			workingSwitchOpened = true;
		} else {
			workingSwitchOpened = false;
		}
		workingSwitch.setOpened(workingSwitchOpened);

		if (cycle != null && cycle > 0) {
			cycleSwitchOpened = true;
		} else {
			cycleSwitchOpened = false;
		}
		cycleSV.setOpened(cycleSwitchOpened);

		if(overtimeClinic != null && overtimeClinic>0){
			overtimeSwitchOpened = true;
			qtyRL.setVisibility(View.VISIBLE);
		}else{
			overtimeSwitchOpened = false;
			qtyRL.setVisibility(View.GONE);
		}
		overtimeSwitch.setOpened(overtimeSwitchOpened);
	}

	/**
	 * Does nothing on an empty reply or one without "errorCode"; otherwise it always toasts
	 * "message", and only "ACK" sets RESULT_OK (with no extras) and finishes.
	 */
	private void parseWorktime(String resultStr) {
		if (TextUtils.isEmpty(resultStr))
			return;

		try {
			JSONObject json = new JSONObject(resultStr);
			if (!json.has("errorCode"))
				return;

			String errorCode = json.getString("errorCode");
			Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT)
					.show();
			if ("ACK".equals(errorCode)) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateWorktime(){
		// For example, overtime on with qty 0 shows a dialog and sends nothing; with qty 3, or
		// with overtime off, the request thread starts.
		if(overtimeClinic == 1 && qty==0){
			showDialogMsg("请设置加号数");
			return;
		}
		new updateDetailThread().start();
	}
	/**
	 * Runs the blocking post off the UI thread and hands the outcome to the handler, since views
	 * and toasts must be touched on the main thread.
	 */
	private class updateDetailThread extends Thread {
		@Override
		public void run() {
			super.run();

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);
				map.put("placeId", placeId != null ? placeId : "");
				map.put("detailId", detailId != null ? detailId : "");
				map.put("ampm", "" + String.valueOf(ampm));
				map.put("weekday", "" + String.valueOf(weekday));
				map.put("workDate", "" + workDate);
				map.put("working", ""+ String.valueOf(working));
				// A null quantity is sent as "0"; a null detailId or placeId is sent as an empty
				// string.
				map.put("qty", qty != null ? "" + String.valueOf(qty) : "0");
				map.put("cycle", "" + String.valueOf(cycle));

				String url = "https://m.clinic-gateway.example/gateway/updateWorktimeDetail.action";
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, map);
				Log.e("请求返回", resultJsonStr);

				// Message 1 carries the raw reply for parseWorktime; message 2 carries a fixed
				// failure text when any exception is thrown.
				Message msg = handler.obtainMessage(1);
				Bundle b = msg.getData();
				b.putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				Bundle b = msg.getData();
				b.putString("errorMsg", "更新失败");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Bound to the injected views through the click="click" attribute of their ViewInject
	 * annotations.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.v_switch_reward: // 奖励开关
				if (workingSwitchOpened) {
					workingSwitchOpened = false;
					working = 0;
				} else {
					workingSwitchOpened = true;
					working = 1;
				}
				break;
			case R.id.sv_cycle: // 循环开关
				if (cycleSwitchOpened) {
					cycleSwitchOpened = false;
					cycle = 0;
				} else {
					cycleSwitchOpened = true;
					cycle = 1;
				}
				break;
			// Turning overtime off hides the quantity row and resets qty to 0; turning it on only
			// shows the row, so qty keeps its last value.
			case R.id.v_switch_overtime:
				if (overtimeSwitchOpened) {
					overtimeSwitchOpened = false;
					overtimeClinic = 0;
					qtyRL.setVisibility(View.GONE);
					qty = 0;
				} else {
					overtimeSwitchOpened = true;
					overtimeClinic = 1;
					qtyRL.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.rl_qty:	// 选择加号奖励号
				showNumSelect();
				break;
			case R.id.tv_cancel:
				closeWindow("N");
				break;
			case R.id.tv_save:
				updateWorktime();
		}
	}

	/**
	 * Returns RESULT_OK even on cancel; the caller tells the outcomes apart by the "optSuccess"
	 * extra.
	 */
	private void closeWindow(String stateflag) {

		Intent i = new Intent();
		i.putExtra("optSuccess", stateflag);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Opens the picker with request code 11, which onActivityResult checks before reading the
	 * choice.
	 */
	private void showNumSelect(){
		Intent intent = new Intent();
		intent.putExtra("title", "加号数");
		intent.putExtra("options", numOptionList);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	/**
	 * Only a non-blank "content" from request 11 with RESULT_OK updates the label and qty; "5",
	 * for example, shows "5" and sets qty to 5.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK) {
			if (requestCode == 11) {
				String selectedNum = data.getStringExtra("content");
				if(UtilString.isNotBlank(selectedNum)) {
					qtyTV.setText(selectedNum);
					qty = Integer.valueOf(selectedNum);
				}
			}
		}
	}

	/**
	 * Holds the activity weakly, so a reply that arrives after the activity has been collected is
	 * dropped instead of touching a dead screen.
	 */
	static class MyHandler extends Handler {
		WeakReference<BottomWorktimeSettingActivity> mActivity;

		MyHandler(BottomWorktimeSettingActivity activity) {
			mActivity = new WeakReference<BottomWorktimeSettingActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BottomWorktimeSettingActivity bw = mActivity.get();
			if (bw == null)
				return;

			switch (msg.what) {
				case 1:
					bw.parseWorktime(msg.getData().getString("resultJsonStr"));
					break;
				case 2:
					Toast.makeText(bw, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
			}
		}
	}
}
