/*
 * Lets a doctor edit a clinic schedule: a weekly grid of morning and afternoon slots, a month
 * calendar of individual days, the hospital name, and an optional extra-slot quantity. Taps on
 * slots and days, hospital search replies and save replies all arrive as messages on MyHandler, so
 * background threads never touch views directly. Typing a hospital name starts a search thread
 * whose reply fills a pick list. Day choices open a bottom dialog whose answer returns through
 * onActivityResult. Submitting serializes the weekly grid to JSON and posts it on a worker thread;
 * the reply closes the screen on "ACK".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.doctor.adapter.VedioWorktimeDayAdapter;
import com.cyvonor.doctor.adapter.WorktimeAddGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;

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

/**
 * 编辑医生排班
 */
public class WorkTimeAddV2Activity extends BaseActivity implements View.OnClickListener {

	private Context context;
	@ViewInject(id = R.id.lv_worktime)
	private GridView gridView;
	@ViewInject(id = R.id.lv_hospital)
	private ListView hospitalLV;
	@ViewInject(id = R.id.gv_date)
	private GridView dateGV;
	@ViewInject(id = R.id.et_hospital_name)
	private EditText hospitalNameET;
	@ViewInject(id = R.id.lv_reward)
	private ListView rewardsLV;
	@ViewInject(click = "click", id = R.id.v_switch_reward)
	private SwitchView rewardSwitch;
	@ViewInject(click = "click", id = R.id.rl_overtime_clinic)
	private RelativeLayout qytRL;
	/**
	 * Mirrors the switch's visual state. It is flipped in click, then forced again by
	 * initSwitchView from cooperate.
	 */
	private  boolean rewardSwitchOpened=false;
	@ViewInject(click="click",id=R.id.rl_add_worktime)
	private RelativeLayout submitTV;
	@ViewInject(id = R.id.tv_qty)
	private TextView qtyTV;
	@ViewInject(id=R.id.ll_main)
	private LinearLayout mainLL;
	@ViewInject(id = R.id.tv_current_month)
	private TextView monthCurrentTV;
	@ViewInject(click = "click", id = R.id.tv_next_month)
	private TextView monthNextTV;
	@ViewInject(click = "click", id = R.id.tv_pre_month)
	private TextView monthPreTV;

	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;

	private WorktimeAddGridAdapter gridAdapter;
	private VedioWorktimeDayAdapter dayAdapter;
	private CatalogAdapter diseaseAdapter;
	/**
	 * Backs the tips list. Its first entry is a group header.
	 */
	private TipsAdapter adapter;

	/**
	 * "additional" means the extra-slot option is on. It controls whether the quantity row shows
	 * and whether submit requires qty.
	 */
	private String cooperate = "";

	private SharedPreferences sharedata;
	private String hospitalName;
	private String doctorAccountNo;
	/**
	 * When non-null, the name check in updateWorktimeSetting passes even with an empty name, and
	 * the upload also sends this id.
	 */
	private Long hospitalId;
	/**
	 * Built by updateWorktimeSetting immediately before the upload thread starts and reads it.
	 */
	private String worktimeJson;
	/**
	 * Extra-slot count as text. initSwitchView clears it whenever cooperate is not "additional".
	 */
	private String qty = "";
	private String price = "";
	private String additionalMemo = "";
	/**
	 * Date string of the last chosen day. selectDateGrid stores a cell's value2 here, and
	 * selectDateGridBySelectedDate matches cells on value2.
	 */
	private String selectedDate;
	/**
	 * Weekly grid cells, eight rows of three: one header row, then a day label at i*3 followed by
	 * its morning and afternoon cells.
	 */
	private List<WeektimeBean> clist = null;
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	/**
	 * Options for the quantity dialog, filled only from a non-blank JSON source.
	 */
	private ArrayList<OptionVO> numOptionList = new ArrayList<OptionVO>();
	/**
	 * Hospital names from the last search reply. It is shared with diseaseAdapter.
	 */
	private List<String> diseaseList = new ArrayList<String>();
	/**
	 * Calendar cells shared with dayAdapter. initDateList rebuilds the list in place, so any
	 * adapter holding it sees the new month.
	 */
	private List<AdviceVO> adviceList = new ArrayList<AdviceVO>();


	/**
	 * Every worker-thread result and every grid or day tap goes through this handler, so the work
	 * runs on the UI thread.
	 */
	private MyHandler handler;

	/**
	 * The two request codes tell the quantity dialog's result apart from the day-type dialog's
	 * result in onActivityResult.
	 */
	private final static int REQUEST_CODE_RETURN = 11;
	private final static int REQUEST_CODE_AMPM = 12;

	private TextWatcher watcher0;// 创建一个watcher对象

	/**
	 * The handler must exist before the grid adapter receives it. dayAdapter must exist before
	 * resetListViewLayout, which reads its count.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_worktime_add_v2);
		context = this;
		handler = new MyHandler(WorkTimeAddV2Activity.this);
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		// 表头及每周的时间格子：rows of three, a day label at i*3 and its two slots at i*3+1, i*3+2
		clist = new ArrayList<WeektimeBean>();
		clist.add(new WeektimeBean("", ""));
		clist.add(new WeektimeBean("", "上午"));
		clist.add(new WeektimeBean("", "下午"));
		String[] weekNames = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
		// For i from 3 to 23, multiples of 3 get a weekday label: i=6 gives weekNames[1], "周二".
		// Other cells get their own index as text, for example "7".
		for (int i = 3; i < 24; i++) {
			if (i % 3 == 0) {
				clist.add(new WeektimeBean("", weekNames[i / 3 - 1]));
			} else {
				clist.add(new WeektimeBean(i + "", ""));
			}
		}
		gridAdapter = new WorktimeAddGridAdapter(this, handler, clist);
		gridView.setAdapter(gridAdapter);

		monthPreTV.setOnClickListener(this);
		monthNextTV.setOnClickListener(this);

		Calendar mCalendar = Calendar.getInstance();// 获取当前日期

		// If selectedDateVal is set, the calendar opens on that month; otherwise it opens on the
		// current month.
		if (this.selectedDateVal != null) {
			mCalendar.setTime(this.selectedDateVal);
		}
		currentDate = mCalendar.getTime();
		year = mCalendar.get(Calendar.YEAR);// 获取年份
		month = mCalendar.get(Calendar.MONTH);// 获取月份
		// Calendar.MONTH is zero-based, so January (0) displays as "1月".
		month++;
		monthCurrentTV.setText(year + "年" + month + "月");
		initDateList(mCalendar.getTime());
		dayAdapter = new VedioWorktimeDayAdapter(context, adviceList);
		dateGV.setAdapter(dayAdapter);

		dateGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tap is routed through message 4 rather than calling selectDateGrid directly,
				// matching how grid taps arrive.
				Message msg = handler.obtainMessage(4);
				Bundle data = msg.getData();
				data.putInt("position", arg2);
				handler.sendMessage(msg);
			}
		});

		// The height is set here for the opening month. changeMonth recomputes it.
		resetListViewLayout();

		// cooperate is still empty here, so the quantity row starts hidden and qty and price are
		// cleared.
		initSwitchView();

		ExpressInfo expressInfo = null;
		expressInfo = new ExpressInfo();
		expressInfo.setContent("加号说明");
		expressInfo.setGroup(true);
		expressList.add(expressInfo);

		if (UtilString.isNotBlank("")) {
			try {
				JSONArray ja = new JSONArray("");
				JSONObject jo;

				for (int i = 0; i < ja.length(); i++) {
					jo = ja.getJSONObject(i);
					expressInfo = new ExpressInfo();
					expressInfo.setContent(jo.getString("title"));
					expressList.add(expressInfo);
				}

			} catch (Exception e) {
			}
		}

		adapter = new TipsAdapter(this.context, expressList);
		rewardsLV.setAdapter(adapter);
		resetListViewHeightLayout(rewardsLV, adapter);

		if (UtilString.isNotBlank("")) {
			try {
				JSONArray ja = new JSONArray("");

				for (int i = 0; i < ja.length(); i++) {
					numOptionList.add(new OptionVO(ja.getString(i), null));
				}

			} catch (Exception e) {
			}
		}

		watcher0 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// hospitalName is set before the pick list writes into the field, so text equal to
				// it is skipped and picking an entry does not start another search.
				if (hospitalName != null && hospitalName.length() > 0
						&& hospitalName.equals(s.toString())) {

				} else {
					hospitalName = s.toString();
					// A search needs at least two characters. Each qualifying change starts its
					// own thread, so replies can arrive out of order and the last reply to arrive
					// fills the list.
					if (hospitalName.length() > 1) {
						new searchHospitalThread().start();
					}

				}

			}
		};

		hospitalNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

				} else {

				}

			}
		});
		hospitalNameET.addTextChangedListener(watcher0);

		diseaseAdapter = new CatalogAdapter(this.context, diseaseList, "",
				"white");
		hospitalLV.setAdapter(diseaseAdapter);
		hospitalLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Hides the list and shows the form again, reversing what afterSearchHospital did.
				hospitalName = diseaseList.get(position).toString();
				hospitalNameET.setText(hospitalName);
				hospitalLV.setVisibility(View.GONE);
				mainLL.setVisibility(View.VISIBLE);
				hideSoftKeyboard();
			}
		});
	}
	/**
	 * "plus" moves one month forward and any other value moves one month back. Calendar.add rolls
	 * the year, so December plus one gives January.
	 */
	private void changeMonth(String option) {
		Calendar mCalendar = Calendar.getInstance();// 获取当前日期
		mCalendar.setTime(currentDate);
		if (option.equals("plus")) {
			mCalendar.add(Calendar.MONTH, 1);
		} else {
			mCalendar.add(Calendar.MONTH, -1);
		}
		currentDate = mCalendar.getTime();
		year = mCalendar.get(Calendar.YEAR);// 获取年份
		month = mCalendar.get(Calendar.MONTH);// 获取月份
		month++;
		monthCurrentTV.setText(year + "年" + month + "月");
		initDateList(mCalendar.getTime());
		dayAdapter = new VedioWorktimeDayAdapter(context, adviceList);
		dateGV.setAdapter(dayAdapter);
		dayAdapter.notifyDataSetChanged();
		resetListViewLayout();
	}

	/**
	 * Fills adviceList for the month containing date on a Monday-first grid: blank cells up to the
	 * weekday of the 1st, then one cell per day.
	 */
	private void initDateList(Date date) {
		Date nowDate = new Date();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置每周的开始日（星期几）
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMinimum(Calendar.DAY_OF_MONTH)); // 将日期设置成这个月的第一天
		// Every generated day carries the time 23:59:59, so its comparison against the current
		// moment is made at the end of that day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		Date firstDate = calendar.getTime();
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); // 将日期设置成这个月的最后一天

		Date lastDate = calendar.getTime();

		int daysBetween = UtilDate.daysBetween(firstDate, lastDate);

		calendar.setTime(firstDate);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one and mapping 0 to 7 gives
		// Monday=1 through Sunday=7. A month starting on Wednesday gives 4→3, which means 2
		// blanks; one starting on Sunday gives 1→0→7, which means 6 blanks.
		int startWeek = calendar.get(Calendar.DAY_OF_WEEK);

		startWeek = startWeek - 1;
		if (startWeek == 0) {
			startWeek = 7;
		}
		AdviceVO advice = null;

		adviceList.clear();
		Log.e("", "startWeek====" + startWeek + "===days===" + daysBetween);
		// Padding cells have an empty title and avail 0, so selectDateGrid ignores taps on them.
		for (int i = 0; i < (startWeek - 1); i++) {
			advice = new AdviceVO("");
			advice.setAdviceId("");
			advice.setAvail(0);
			advice.setValue2("");
			advice.setValue("1");
			adviceList.add(advice);
		}
		String dateStr = "";
		boolean avail = false;
		// The <= bound makes the loop include both the first and the last day of the month.
		for (int i = 0; i <= daysBetween; i++) {
			advice = new AdviceVO(calendar.get(Calendar.DATE) + "");
			avail = (UtilDate.compareDates(calendar.getTime(), nowDate) >= 0);
			dateStr = UtilDate.formatDateToString(calendar.getTime(),
					UtilDate.DATE_EN);
			if (UtilString.isNotBlank(this.selectedDate)
					&& dateStr.equals(this.selectedDate)) {
				advice.setSelected("Y");
			}
			if (avail) {
				advice.setAvail(1);
			} else {
				advice.setAvail(0);
			}
			// value2 holds the DATE_CN string that later serves as the key for selectedDate and
			// the dialog title.
			advice.setValue2(UtilDate.formatDateToString(calendar.getTime(),
					UtilDate.DATE_CN));

			adviceList.add(advice);
			calendar.add(Calendar.DATE, 1);
		}

	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	/**
	 * Sizes the day grid so all its rows fit. It rounds up to whole weeks; for example, 2 blanks
	 * plus 31 days make 33 cells, so 4 full rows plus 1 gives 5 rows.
	 */
	private void resetListViewLayout() {
		// 按每行7天计算行数
		int rows = dayAdapter.getCount() / 7;
		if (dayAdapter.getCount() % 7 != 0) {
			rows = rows + 1;
		}

		int totalHeight = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (int i = 0; i < rows; i++) {
				// Measures one item view per row with measure(0,0), which is unspecified in both
				// directions, and sums their heights. Before KitKat it uses a fixed 430 per row
				// instead.
				View listItem = dayAdapter.getView(i, null, dateGV);
				if (listItem != null) {
					listItem.measure(0, 0); // 计算子项View 的宽高
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}
			}
		} else {
			totalHeight = rows * 430;
		}
		ViewGroup.LayoutParams params = dateGV.getLayoutParams();
		params.height = totalHeight;

		((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 10);// 通过这种方式更改GridView的布局
		dateGV.setLayoutParams(params);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.rl_add_worktime:
			updateWorktimeSetting();
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.v_switch_reward:
			// Turning the switch on sets cooperate and a default quantity of 3. Turning it off
			// clears cooperate, and initSwitchView then clears qty and price.
			this.rewardSwitchOpened = !this.rewardSwitchOpened;
			rewardSwitch.setOpened(this.rewardSwitchOpened);
			if (this.rewardSwitchOpened) {
				this.cooperate = "additional";
				setOvertimeClickQty("3");
			} else {
				this.cooperate = "";
			}
			initSwitchView();
			break;
		case R.id.rl_overtime_clinic:
			showNumSelect();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the hospital, builds worktimeJson from the weekly grid, checks the quantity rule,
	 * then starts the upload.
	 */
	private void updateWorktimeSetting() {
		this.hospitalName = this.hospitalNameET.getText().toString();
		if (this.hospitalId == null && TextUtils.isEmpty(this.hospitalName)) {
			Toast.makeText(WorkTimeAddV2Activity.this, "请输入门诊名称",
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			JSONArray workTimeJA = new JSONArray();
			WeektimeBean timeBean = null;
			// Rows j=1..7 are Monday to Sunday and k=1..2 are morning and afternoon, read at index
			// j*3+k; for example, j=1, k=2 reads cell 5. The loop writes 14 objects.
			for (int j = 1; j <= 7; j++) {
				for (int k = 1; k <= 2; k++) {
					timeBean = clist.get(j * 3 + k);
					JSONObject object = new JSONObject();
					// week follows Calendar.DAY_OF_WEEK numbering: Monday (j=1) becomes 2,
					// Saturday becomes 7, and Sunday (j=7) wraps to 1.
					if (j + 1 == 8) {
						object.put("week", 1);
					} else {
						object.put("week", j + 1);
					}
					object.put("ampm", k);
					if (timeBean.getSelected().equals("Y")) {
						object.put("work", 1);
					} else {
						object.put("work", 0);
					}

					workTimeJA.put(object);
				}
			}
			this.worktimeJson = workTimeJA.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A successful build always holds 14 entries, so this check only stops a submit when the
		// build threw and no earlier build had set the field.
		if (TextUtils.isEmpty(this.worktimeJson)) {
			Toast.makeText(WorkTimeAddV2Activity.this, "请选择坐诊时间",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (this.cooperate.equals("additional") && TextUtils.isEmpty(qty)) {
			Toast.makeText(WorkTimeAddV2Activity.this, "请选择加号个数",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The loading dialog is closed by processRequestSuccess (message 2) or by message 3.
		showLoadingDialog();
		new updateWorktimeSettingThread().start();
	}



	/**
	 * Acts only on cells with avail 1. Day numbers are unique in the list and padding cells are
	 * unavailable, so the title match hits only the tapped day.
	 */
	private void selectDateGrid(int selectedIndex) {

		AdviceVO selectedAdviceVO = adviceList.get(selectedIndex);

		if (selectedAdviceVO.getAvail() != null
				&& selectedAdviceVO.getAvail() == 1) {
			for (AdviceVO adviceVO : adviceList) {
				if (adviceVO.getTitle().equals(selectedAdviceVO.getTitle())) {
					// The first tap marks the day and gives it value "3", the same value as the
					// full-day option. A later tap on a marked day opens the morning/afternoon
					// dialog for it.
					if (adviceVO.getSelected().equals("")) {
						adviceVO.setSelected("Y");
						this.selectedDate = adviceVO.getValue2();
						if (UtilString.isBlank(adviceVO.getValue())) {
							adviceVO.setValue("3");
						}
					} else {
						if (adviceVO.getSelected().equals("Y")) {
							this.selectedDate = adviceVO.getValue2();
							showAmpmType(this.selectedDate);
						}
					}
				}
			}
			dayAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Applies the dialog's value to the first cell whose value2 equals selectedDate. An empty
	 * value, from the no-clinic option, clears both the mark and the value; "1", "2" and "3" are
	 * stored as given.
	 */
	private void selectDateGridBySelectedDate(String selectedDateVoValue) {
		// A null is turned into "" so the equals comparison below cannot throw.
		if (this.selectedDate == null) {
			this.selectedDate = "";
		}

		for (AdviceVO adviceVO : adviceList) {
			if (adviceVO.getValue2().equals(this.selectedDate)) {

				if (selectedDateVoValue.equals("")) {
					adviceVO.setSelected("");
					adviceVO.setValue("");
				} else {
					adviceVO.setValue(selectedDateVoValue);
				}
				dayAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Acts only on replies that contain "hospitals". When that array is empty, the typed name is
	 * offered as the single choice. The list then replaces the main form on screen.
	 */
	private void afterSearchHospital(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			JSONObject ob = new JSONObject(resultJsonStr);
			if (ob.has("hospitals")) {
				JSONArray jsonArray = ob.getJSONArray("hospitals");
				diseaseList.clear();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						diseaseList.add(jsonArray.getJSONObject(i)
								.getString("name"));
					}
				} else {
					if (UtilString.isNotBlank(this.hospitalName)) {
						diseaseList.add(this.hospitalName);
					}
				}
				diseaseAdapter.notifyDataSetChanged();
				hospitalLV.setVisibility(View.VISIBLE);
				mainLL.setVisibility(View.GONE);
				resetListViewHeightLayout(hospitalLV, diseaseAdapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the loading dialog first so it closes even for an empty reply. A reply without
	 * errorCode shows nothing. A reply without message throws, which the catch reports as "更新失败".
	 */
	private void processRequestSuccess(String resultJsonStr) {
		hideLoadingDialog();
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		String errorMsg = "";
		try {
			JSONObject ob = new JSONObject(resultJsonStr);
			if (ob.has("errorCode")) {
				if ("ACK".equals(ob.getString("errorCode"))) {
					Toast.makeText(WorkTimeAddV2Activity.this, "更新成功",
							Toast.LENGTH_SHORT).show();
					this.finish();
				} else {
					errorMsg = ob.getString("message");
					Toast.makeText(
							WorkTimeAddV2Activity.this,
							TextUtils.isEmpty(errorMsg) ? "更新失败" : errorMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(WorkTimeAddV2Activity.this, "更新失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles a weekly cell: "" becomes "Y", and any other value becomes "".
	 */
	private void selectWorktime(int selectedIndex) {
		WeektimeBean timeBean = clist.get(selectedIndex);
		if (timeBean != null) {
			if (timeBean.getSelected().equals("")) {
				timeBean.setSelected("Y");
			} else {
				timeBean.setSelected("");
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished screen
	 * alive; messages that arrive after it is collected are dropped. Codes: 1 is a slot tap, 2 a
	 * save reply, 20 a search reply, 3 a network failure, 4 a day tap.
	 */
	static class MyHandler extends Handler {
		WeakReference<WorkTimeAddV2Activity> mActivity;

		MyHandler(WorkTimeAddV2Activity activity) {
			mActivity = new WeakReference<WorkTimeAddV2Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WorkTimeAddV2Activity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				int selectedIndex = msg.getData().getInt("selectedIndex");
				theActivity.selectWorktime(selectedIndex);
				break;
			case 2:
				// 设置工作时间保存返回值
				theActivity.processRequestSuccess(msg.getData().getString(
						"resultJsonStr"));

				break;
			case 20:
				theActivity.afterSearchHospital(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 3:
				theActivity.hideLoadingDialog();
				// The errorMsg that the threads attach to message 3 is not read; a fixed text is
				// shown instead.
				Toast.makeText(theActivity, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:

				theActivity.selectDateGrid(msg.getData().getInt("position"));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reads hospitalName when the thread runs rather than when it starts, so it can send a value
	 * typed after the thread started.
	 */
	private class searchHospitalThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {

				Map<String, String> request = new HashMap<String, String>();
				request.put("doctorAccountNo", doctorAccountNo);
				request.put("hospitalName", hospitalName);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/searchHospitals.action", request);

				Message msg = handler.obtainMessage(20);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", resultJsonStr);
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
	 * Sends the hospital name in both branches. Null qty and price are sent as "".
	 */
	private class updateWorktimeSettingThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {

				Map<String, String> request = new HashMap<String, String>();
				request.put("doctorAccountNo", doctorAccountNo);
				if (hospitalId != null) {
					request.put("hospitalId", hospitalId + "");
					request.put("hospitalName", hospitalName);
				} else {
					request.put("hospitalName", hospitalName);
				}
				request.put("worktimeJson", worktimeJson);
				request.put("qty", qty != null ? qty : "");
				request.put("price", price != null ? price : "");

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/updateDoctorWorktimeSetting.action",
						request);

				Message msg = handler.obtainMessage(2);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", resultJsonStr);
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
	 * A non-blank value is stored and shown in green, for example "3" shows "3个". A blank value
	 * leaves qty unchanged and shows the grey prompt.
	 */
	private void setOvertimeClickQty(String qty) {
		if(UtilString.isNotBlank(qty)){
			this.qty = qty;
			qtyTV.setText(qty + "个");
			qtyTV.setTextColor(context.getResources().getColor(
					R.color.green_default));
		}
		else{
			qtyTV.setText("请选择");
			qtyTV.setTextColor(context.getResources().getColor(
					R.color.hint_color));
		}
	}




	/**
	 * Derives the switch and the quantity row from cooperate. The label is refreshed from qty
	 * before qty is cleared.
	 */
	private void initSwitchView() {

		setOvertimeClickQty(this.qty);
		if (this.cooperate != null && this.cooperate.equals("additional")) {
			this.rewardSwitchOpened = true;
			qytRL.setVisibility(View.VISIBLE);
		} else {
			qytRL.setVisibility(View.GONE);
			this.qty = "";
			this.price = "";
			this.rewardSwitchOpened = false;

		}
		rewardSwitch.setOpened(this.rewardSwitchOpened);

	}

	/**
	 * The chosen quantity comes back under the "content" extra with REQUEST_CODE_RETURN.
	 */
	private void showNumSelect() {
		Intent intent = new Intent();
		intent.putExtra("title", "请选择");
		intent.putExtra("options", this.numOptionList);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RETURN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data or with any code other than RESULT_OK are ignored.
		if (data != null) {
			switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
				case REQUEST_CODE_RETURN: {
					String result = data.getStringExtra("content");
					if (UtilString.isNotBlank(result)) {
						setOvertimeClickQty(result);
					}
				}
					break;
				case REQUEST_CODE_AMPM: {
					String selectedDateVoValue = data
							.getStringExtra("voValue");
					if(selectedDateVoValue!=null){
						selectDateGridBySelectedDate(selectedDateVoValue);
					}
				}
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Anchor date of the month shown. changeMonth moves it one month at a time.
	 */
	private Date currentDate;
	private Date selectedDateVal;
	private int year;
	/**
	 * One-based month number, used only for the header text.
	 */
	private int month;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pre_month:
			changeMonth("minus");
			break;
		case R.id.tv_next_month:
			changeMonth("plus");
			break;
		default:
			break;
		}

	}
	/**
	 * Opens the day-type dialog titled with the chosen date. Its "voValue" result is handled in
	 * onActivityResult under REQUEST_CODE_AMPM.
	 */
	private void showAmpmType(String title) {
		Intent intent = new Intent();
		intent.putExtra("title", title);
		intent.putExtra("options", genDrugTypeOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, REQUEST_CODE_AMPM);
	}

	/**
	 * The third arguments "1", "2", "3" and "" match the values selectDateGridBySelectedDate
	 * stores for morning, afternoon and full day, and the value it uses to clear a day.
	 */
	private ArrayList<OptionVO> genDrugTypeOptions() {
		ArrayList<OptionVO> ops = new ArrayList<OptionVO>();
		ops.add(new OptionVO("上午", null, "1", "", ""));
		ops.add(new OptionVO("下午", null, "2", "", ""));
		ops.add(new OptionVO("全天", null, "3", "", ""));
		ops.add(new OptionVO("不坐诊", null, "", "", ""));
		return ops;
	}
}
