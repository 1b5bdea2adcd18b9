/*
 * Drives a doctor's clinic management screen along two choices: workType picks offline clinics or
 * video clinics, and currentPage picks the schedule settings tab or the appointments tab. Each
 * server request runs on its own Thread, which posts either the raw reply or an error text to
 * MyHandler under a numeric what code. The handler runs the matching parse or display method on
 * the main thread, and several parse methods post follow-up codes back to the same handler. Lists
 * are fields shared with their adapters, so updates clear and refill them in place and then call
 * notifyDataSetChanged. Dialog and child-screen results come back through onActivityResult request
 * codes 1, 3, 4 and 11, and each one either opens another screen or restarts a fetch.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.VedioOrderAdapter;
import com.cyvonor.doctor.adapter.VedioWorktimeItemAdapter;
import com.cyvonor.doctor.adapter.WeekGridAdapter;
import com.cyvonor.doctor.adapter.WorktimeListAdapterV3;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.Appointment;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Result;
import com.cyvonor.model.VedioOrder;
import com.cyvonor.model.WorktimeVedio;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView2;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊管理
 */
public class WorkTimeV3Activity extends BaseActivity {
	/**
	 * Fields annotated with ViewInject name a view id from the layout; those carrying
	 * click="click" name the click method below as their tap handler.
	 */
	@ViewInject(id= R.id.gv_date)
	private GridView dateGV;
	@ViewInject(id=R.id.tv_date)
	private TextView dateTV;

	/**
	 * Horizontal strip of the next seven days for offline appointments, fed from weekdayList
	 * through CalendarAdapter.
	 */
	@ViewInject(id=R.id.h_listview)
	private HorizontalListView2 dataListView;
	@ViewInject(id=R.id.empty_tv)
	private TextView emptyTV;
	/**
	 * Offline appointments for the day picked in dataListView, fed from appointmentList by
	 * AppointmentAdapter.
	 */
	@ViewInject(id=R.id.listview)
	private ListView orderLV;
	@ViewInject(id=R.id.ll_order)
	private LinearLayout orderLL;

	
	/**
	 * Tapping this goes through gotoAddWorktimeSetting, the same path as picking the first option
	 * in the add-type bottom sheet.
	 */
	@ViewInject(click="click",id = R.id.tv_to_add_worktime)
	private TextView addWorktimeTV;
	//返回
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	// 设置排班
	@ViewInject(click = "click", id = R.id.rl_add)
	private RelativeLayout tvAddWorktime;
	//发送
	@ViewInject(click = "click", id = R.id.rl_send)
	private RelativeLayout sendRL;
	/**
	 * Offline clinic settings list backed by worktimeList; parseWorktime swaps it with
	 * worktimeSettingEmptyLL when no hospitals come back.
	 */
	@ViewInject(id = R.id.lv_worktime)
	private ListView mListView;
	private Context context;
	private SharedPreferences sharedata;

	private DialogMsgOpt forceDialog;
	/**
	 * A groupType of "doctor" hides the send button in onCreate. A non-blank groupNo makes
	 * SendWorkTimeThread address the group instead of patientAccountNo.
	 */
	private String doctorAccountNo, patientAccountNo,groupName,groupNo,groupType;
	private DialogSelect existDialog;
	/**
	 * Place id chosen for deletion in gotoDeleteWorkplace and read by delWorkplaceThread;
	 * cancelling the dialog resets it to an empty string.
	 */
	private String delPlaceId;
	/**
	 * Detail id of the video slot chosen in gotoDelVedioOrder, read later by
	 * inactiveVedioSettingThread once the stop is confirmed.
	 */
	private String detailId;
	private WorktimeListAdapterV3 listAdapter;
	/**
	 * Single handler created in onCreate; every background thread in this class posts its results
	 * here, so it must exist before the first thread starts.
	 */
	private WorkTimeV3Activity.MyHandler handler;

	/**
	 * Offline clinic entries parsed by parseWorktime. sendToPatient offers to send only when this
	 * list is non-empty, and the edit lookup searches it by place id.
	 */
	List<DoctorWorktime> worktimeList;
	private HashMap<String,Boolean> isDownloadedMap;
	private AppointmentAdapter mAppointAdapter;
	private List<Appointment> appointmentList;
	/**
	 * Appointment rows per date in yyyy-MM-dd form, filled by GetAppointPatientThread and read by
	 * afterAppointment; a date with no entry shows the empty text.
	 */
	private HashMap<String,List<Appointment>> listMap;
	/**
	 * Index into weekdayList of the highlighted day. It starts at 0 (today) and changes only when
	 * a different strip item is tapped.
	 */
	private int selectedPosition;
	private List<Boolean> hasAppointment;
	
	private WeekGridAdapter weekAdapter;
	/**
	 * Seven video-week cells built once by initDateList; refreshVedioWeek decides which are
	 * selectable and which one is selected.
	 */
	private List<AdviceVO> adviceList = new ArrayList<AdviceVO>();
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7)
	 * maps to index 6.
	 */
	private String [] weekdays = {"周日","周一","周二","周三","周四","周五","周六"};

	private CalendarAdapter mCalendarAdapter;
	/**
	 * Seven consecutive days starting today, built by initOrderView; GetAppointPatientThread sets
	 * hasAppointment on the matching entries.
	 */
	private List<Weekday> weekdayList;
	
	private boolean isHasAppointShow;
	private String startDate;
	/**
	 * Pending video and offline order counts from GetAllWorktimeOrderNumThread. showUnread turns
	 * them into dots, and both stay 0 until the first successful reply.
	 */
	private Integer detailOrderNum = 0,vedioOrderNum = 0;
	@ViewInject(id=R.id.ll_offiline_worktime)
	private LinearLayout offlineLL;
	@ViewInject(id=R.id.ll_empty_worktime_stting)
	private LinearLayout worktimeSettingEmptyLL;
	@ViewInject(click="click",id=R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click="click",id=R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(id=R.id.tv_menu_text1)
	private TextView menuText1;
	
	@ViewInject(id=R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id=R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id=R.id.tv_menu_text2)
	private TextView menuText2;
	/**
	 * radioLineList and menuTextList hold the two tab underlines and labels in tab order, so index
	 * i matches currentPage value i in changeMenu.
	 */
	private List<View> radioLineList;
	
	private List<TextView> menuTextList;
	private List<RelativeLayout> radioList;
	private Integer currentPage; //当前选中项的索引
	@ViewInject(id=R.id.lv_vedio_order)
	private ListView vedioOrderLV;
	private VedioOrderAdapter vedioOrderAdapter;
	private List<VedioOrder> vedioOrderList = new ArrayList<VedioOrder>();
	@ViewInject(id=R.id.ll_vedio_worktime)
	private LinearLayout vedioLL;
	
	
	@ViewInject(id=R.id.iv_unread_all)
	private ImageView unreadALL;
	@ViewInject(id=R.id.iv_unread_vedio)
	private ImageView unreadVedio;
	@ViewInject(id=R.id.iv_unread_worktime)
	private ImageView unreadWorktime;
	@ViewInject(id=R.id.ll_veido_order)
	private LinearLayout vedioOrderLL;
	@ViewInject(id=R.id.ll_empty_vedio_order)
	private LinearLayout vedioOrderEmptyLL;
	/**
	 * Date of the video week being shown, sent as startDate by GetVedioOrderThread. A tapped cell
	 * sets it, and the startDate field of the server reply can overwrite it.
	 */
	private String vedioStartDate;
	/**
	 * Latest tips and nums arrays from the offline settings reply. A reply without them keeps the
	 * previous values, and their JSON text is copied into each DoctorWorktime.
	 */
	private JSONArray tipsArr=new JSONArray(),numsArr=new JSONArray();
	@ViewInject(id=R.id.ll_empty_vedio_stting)
	private LinearLayout vedioSettingEmptyLL;
	@ViewInject(id=R.id.rl_vedio_setting)
	private RelativeLayout vedioSettingRL;
	/**
	 * Looked up with findViewById in initVedioSettingView rather than injected.
	 */
	private ListView vedioSettingLV;
	private VedioWorktimeItemAdapter vedioSettingAdapter;
	@ViewInject(click="click",id=R.id.tv_to_add_vedio)
	private TextView addVedioTV;
	private List<WorktimeVedio> vedioSettingList = new ArrayList<WorktimeVedio>();
	/**
	 * Becomes true once a video order reply carries a non-empty weekdays array, and no code in
	 * this class sets it back to false. While it is false, showVedioWorkTimeOrder shows the empty
	 * page.
	 */
	private boolean workTimeSetted=false;
	private Integer workType=0; //门诊类型 0线下门诊 1视频门诊
	@ViewInject(click="click",id=R.id.tv_single)
	private TextView singleTV;
	@ViewInject(click="click",id=R.id.tv_multi)
	private TextView multiTV;
	
	/**
	 * Request code 4 is shared with editing, so both results reload the video settings in
	 * onActivityResult.
	 */
	private void gotoAddVedioSetting(){
		Intent intent = new Intent(context,VedioSettingAddActivity.class);
		startActivityForResult(intent, 4);
	}
	/**
	 * Needs handler to exist already, because both adapters receive it. initDateList must run
	 * first so that adviceList holds the seven cells before WeekGridAdapter is built.
	 */
	private void initVedioSettingView(){
		initDateList();
		
		vedioSettingAdapter = new VedioWorktimeItemAdapter(context, vedioSettingList, handler);
		vedioSettingLV = findViewById(R.id.lv_vedio_worktime);
		vedioSettingLV.setAdapter(vedioSettingAdapter);
		
		weekAdapter = new WeekGridAdapter(context, adviceList);
		dateGV.setAdapter(weekAdapter);
		dateGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Cells whose avail is anything other than 1, including null, ignore taps.
				AdviceVO advice = adviceList.get(position);
				if(advice.getAvail()==null || advice.getAvail()!=1){
					return;
				}
				// Toggles the tapped cell and clears all others, matching by title. Tapping the
				// selected cell again clears it, yet vedioStartDate still takes its date and the
				// orders reload. Example: with 周一 selected, tapping 周二 sets 周一 to "" and 周二 to
				// "Y".
				for(AdviceVO item:adviceList){
					if(item.getTitle().equals(advice.getTitle())){
						if(item.getSelected().equals("")){
							item.setSelected("Y");
						}else{
							item.setSelected("");
						}
					}else{
						item.setSelected("");
					}
				}
				weekAdapter.notifyDataSetChanged();
				// value2 holds the cell's date in UtilDate.DATE_EN form, which GetVedioOrderThread
				// sends as startDate.
				vedioStartDate		= advice.getValue2();
				new GetVedioOrderThread().start();
			}
		});
		vedioOrderAdapter = new VedioOrderAdapter(context, vedioOrderList, handler);
		vedioOrderLV.setAdapter(vedioOrderAdapter);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worktime_v3);
		context = this;
		handler = new MyHandler(this);
		// The login name stored under "loginname" in the "data" preferences identifies the doctor
		// in every request. An empty value skips the first appointment fetch in initOrderView.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		groupType = this.getIntent().getStringExtra("groupType");
		groupName = this.getIntent().getStringExtra("groupName");
		groupNo = this.getIntent().getStringExtra("groupNo");
		// The send button is hidden for doctor groups; otherwise it shows only when there is a
		// patient or a group to send to.
		if(UtilString.isNotBlank(groupType) && groupType.equals("doctor")){
			sendRL.setVisibility(View.GONE);
		}else{
			if (UtilString.isNotBlank(patientAccountNo) || UtilString.isNotBlank(groupNo)) {
				sendRL.setVisibility(View.VISIBLE);
			} else {
				sendRL.setVisibility(View.GONE);
			}
		}

		// The list and its adapter share this one instance, so parseWorktime must clear and refill
		// it rather than replace it.
		worktimeList = new ArrayList<DoctorWorktime>();
		listAdapter = new WorktimeListAdapterV3(WorkTimeV3Activity.this,handler, worktimeList);
		mListView.setAdapter(listAdapter);
		// The order of these adds sets the tab index: radio1 is page 0 and radio2 is page 1.
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		menuText1.getPaint().setFakeBoldText(true);
		menuText2.getPaint().setFakeBoldText(true);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		
		// initOrderView starts the appointment fetch for today; initVedioSettingView wires the
		// video week grid and both video lists.
		initOrderView();
		
		initVedioSettingView();
		
		// Starts on the settings tab for offline clinics. changeSingleMultiMenu ends by calling
		// changeMenu, which starts the fetches for that combination.
		currentPage		= 0;
		changeMenu();
		workType		= 0;//默认线下门诊
		changeSingleMultiMenu();
	}

	/**
	 * 增加医院的工作时间
	 */
	private void gotoAddWorktimeSetting(){
		Intent intent = new Intent();
		intent.setClass(context, WorkplaceAddActivity.class);
		// Request code 1: a placeId returned by WorkplaceAddActivity then opens
		// WorkTimeAddV3Activity for that place.
		WorkTimeV3Activity.this.startActivityForResult(intent, 1);
	}
	/**
	 * Single tap handler named by the ViewInject click attributes; it switches on the view id.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_to_add_worktime:
			gotoAddWorktimeSetting();
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.rl_add:// 选择添加类型
			showSendOption();//[添加线下门诊、添加视频门诊]
			break;
		case R.id.rl_send:
			sendToPatient();
			break;
		case R.id.rl_menu1:
			// Tab taps set currentPage before calling changeMenu, which reads it to choose the
			// panels and fetches.
			currentPage		= 0;
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage		= 1;
			changeMenu();
			break;
		case R.id.tv_multi:
			// workType swaps the offline and video panels, and changeSingleMultiMenu then reruns
			// changeMenu so the current tab reloads for the new type.
			workType		= 1;
			changeSingleMultiMenu();
			break;
		case R.id.tv_single:
			workType		= 0;
			changeSingleMultiMenu();
			break;
		case R.id.tv_to_add_vedio:
			gotoAddVedioSetting();
			break;
		}

	}

	/**
	 * Opens BottomSelectDialogActivity with the two add options; the label the user picks comes
	 * back under request code 11.
	 */
	private void showSendOption() {
		Intent intent2 = new Intent();
		intent2.putExtra("title", "");
		intent2.putExtra("options",genSelectOptions());
		intent2.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent2, 11);
	}
	/**
	 * These labels double as result keys: onActivityResult case 11 compares the returned content
	 * against these exact strings, so any change here must be made there too.
	 */
	private ArrayList<OptionVO> genSelectOptions(){
		ArrayList<OptionVO>  list = new ArrayList<OptionVO>();
		list.add(new OptionVO("添加线下门诊",""));
		list.add(new OptionVO("添加视频门诊",""));
		return list;
	}
	/**
	 * 切换线下门诊或视频门诊
	 */
	private void changeSingleMultiMenu(){
		// The active pill gets the blue background with white text; the inactive pill gets the
		// white background with blue text.
		int selectedColor = getResources().getColor(R.color.blue_light);
		int noSelectedColor = getResources().getColor(R.color.white);
		if(workType			== 0){
			singleTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_all_corner15));
			singleTV.setTextColor(noSelectedColor);
			multiTV.setBackground(context.getResources().getDrawable(R.drawable.button_white_bg_corner15));
			multiTV.setTextColor(selectedColor);
			offlineLL.setVisibility(View.VISIBLE);
			vedioLL.setVisibility(View.GONE);
		}else{//视频
			multiTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_all_corner15));
			multiTV.setTextColor(noSelectedColor);
			singleTV.setBackground(context.getResources().getDrawable(R.drawable.button_white_bg_corner15));
			singleTV.setTextColor(selectedColor);
			vedioLL.setVisibility(View.VISIBLE);
			offlineLL.setVisibility(View.GONE);
		}
		// Rerunning changeMenu reloads the data for the current tab under the new type.
		changeMenu();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 add workplace, 3 video order detail, 4 add or edit a video setting, 11
		// add-type picker. Results other than RESULT_OK are ignored.
		switch (requestCode) {
			case 1:
				if(resultCode		== RESULT_OK){
					if(data!=null){
						// The new place screen opens with startActivity, so its result does not
						// come back here.
						String placeId							= data.getStringExtra("placeId");
						if(UtilString.isNotBlank(placeId)){
							Intent intent = new Intent();
							intent.setClass(context, WorkTimeAddV3Activity.class);
							intent.putExtra("placeId", placeId);
							context.startActivity(intent);
						}
					}
				}
				break;
			case 3:
				if(resultCode		== RESULT_OK){
					// Reloads the video orders for vedioStartDate after the detail screen reports
					// a change.
					new GetVedioOrderThread().start();
				}
				break;
			case 4:
				if(resultCode		== RESULT_OK){
					new GetVedioSettingThread().start();
				}
				break;
			case 11:
				if(resultCode		== RESULT_OK){
					// A null content becomes "", which matches neither option, so nothing opens.
					if(data==null){
						return;
					}
					String content							= data.getStringExtra("content");
					if(content==null){
						content								= "";
					}
					if(content.equals("添加线下门诊")){
						gotoAddWorktimeSetting();
					}else if(content.equals("添加视频门诊")){
						gotoAddVedioSetting();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sending needs at least one offline clinic entry loaded; otherwise a single-button dialog
	 * asks the user to set clinic hours first.
	 */
	private void sendToPatient() {
		if (worktimeList != null && worktimeList.size() > 0) {
			existDialog = new DialogSelect(
					context,
					"您确定发送门诊信息吗？",
					"",
					"确定",
					"取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							// send only starts SendWorkTimeThread; the outcome arrives later as
							// handler code 3 or 2.
							send();
							break;
						default:
							break;
					}
				}
			});
			existDialog.show();
		} else {
			forceDialog = new DialogMsgOpt(context, "请先设置坐诊时间", "确定",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									break;
								default:
									break;
							}
						}
					});
			forceDialog.show();
		}
	}

	private void send() {
		new SendWorkTimeThread().start();
	}

	/**
	 * 发送信息成功
	 */
	private void afterSendSuccess() {
		// Confirming the success dialog also finishes the activity.
		forceDialog = new DialogMsgOpt(context, "发送成功", "确定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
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
	 * 编辑视频门诊设置
	 * @param position
	 */
	private void gotoEditVedioSetting(int position){
		// An out-of-range position throws inside the try and is only printed, so nothing opens.
		try {
			WorktimeVedio  vedioWorktime1	= vedioSettingList.get(position);
			if (vedioWorktime1 != null) {
				Intent intent 				= new Intent(context,VedioSettingAddActivity.class);
				// The WorktimeVedio goes as the "editVedio" extra; request code 4 reloads the
				// settings on RESULT_OK.
				intent.putExtra("editVedio", vedioWorktime1);
				startActivityForResult(intent, 4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 待删除的视频门诊时间段
	private String timeRange;
	/**
	 * 删除视频门诊设置
	 * @param position
	 */
	private void gotoDelVedioSetting(int position){
		// The time range, not the position, identifies the slot for delVedioSettingThread. It is
		// captured now, before the list can be refilled.
		timeRange= vedioSettingList.get(position).getTimeRange();
		existDialog = new DialogSelect(
				context,
				"确定删除视频门诊排班吗？",
				"",
				"确定",
				"取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						// The loading dialog stays up until the next handler message, because
						// MyHandler hides it on every message.
						showLoadingDialog("处理中");
						new delVedioSettingThread().start();
						break;
					default:
						break;
				}
			}
		});
		existDialog.show();
	}
	/**
	 * Handler code 304. workTimes is the order array text, or "" when the reply had none.
	 */
	private void showVedioWorkTimeOrder(Message msg){
		String workTimes		= msg.getData().getString("workTimes");
		// Orders are shown only after some weekday has been set for video; otherwise the list is
		// cleared and the empty page shown.
		if(workTimeSetted){
			//已设置视频坐诊时间，显示视频坐诊时间列表，隐藏空页面
			initVedioWorkTimeOrder(workTimes);
			if(UtilString.isBlank(workTimes)){
				vedioOrderLV.setVisibility(View.GONE);
				vedioOrderEmptyLL.setVisibility(View.VISIBLE);
			}else{
				vedioOrderLV.setVisibility(View.VISIBLE);
				vedioOrderEmptyLL.setVisibility(View.GONE);
			}
		}else{
			vedioOrderLV.setVisibility(View.GONE);
			vedioOrderEmptyLL.setVisibility(View.VISIBLE);
			vedioOrderList.clear();
			vedioOrderAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Rebuilds vedioOrderList in place; an empty string just clears it.
	 */
	private void initVedioWorkTimeOrder(String workTimes){
		if(Util.isEmpty(workTimes)){
			vedioOrderList.clear();
			vedioOrderAdapter.notifyDataSetChanged();
			return;
		}
		try {
			vedioOrderList.clear();
			// Entries with a non-blank order number go first and the rest follow, each group
			// keeping server order. Example: [A no order, B with order, C no order] becomes [B, A,
			// C]. Null entries land in the second group.
			List<VedioOrder> normalVideoOrders = new ArrayList<>();
			List<VedioOrder> finishedVideoOrders = new ArrayList<>();

			JSONArray vedioOrders	= new JSONArray(workTimes);
			if(vedioOrders.length() > 0){
				Gson gson            = new Gson();
				for(int i = 0; i < vedioOrders.length(); i++){
					VedioOrder vedioOrder                  = gson.fromJson(vedioOrders.getJSONObject(i).toString(),VedioOrder.class);
					if(vedioOrder!=null && UtilString.isNotBlank(vedioOrder.getOrderNo()))
						normalVideoOrders.add(vedioOrder);
					else
						finishedVideoOrders.add(vedioOrder);
				}

				vedioOrderList.addAll(normalVideoOrders);
				vedioOrderList.addAll(finishedVideoOrders);
			}
			vedioOrderAdapter.notifyDataSetChanged();
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handler code 306 from VedioOrderAdapter. Only active slots (active 1) react, and status
	 * picks the action: 0 asks to stop the slot, 10 opens a chat with the patient, 1 or 2 opens
	 * the order detail.
	 */
	private void gotoDelVedioOrder(int position){
		VedioOrder vedioOrder	= vedioOrderList.get(position);
		Integer active	= vedioOrder.getActive();
		// detailId is stored before the status check so that inactiveVedioSettingThread can read
		// it once the stop is confirmed.
		detailId	= vedioOrder.getDetailId();
		if(active==1){
			Integer status	= vedioOrder.getStatus();
			if(status==0){//没有约满,点击【停诊】
				//确定停诊提示
				existDialog = new DialogSelect(
						context,
						"确定停诊吗？",
						"",
						"确定",
						"取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								showLoadingDialog("处理中");
								new inactiveVedioSettingThread().start();
								break;
							default:
								break;
						}
					}
				});
				existDialog.show();
			}else if(status==10){//已经取消,点击【查看】换成沟通记录
				Intent intent					= new Intent(context,ChatActivity.class);
				intent.putExtra("identify",vedioOrder.getPatientAccountNo());
				intent.putExtra("type",1);
				intent.putExtra("toAccountType","");
				context.startActivity(intent);
			}else if(status==1||status==2){//等待接诊||已接诊,点击【查看】进入订单详情页
				Intent intent	= new Intent();
				intent.setClass(this,VedioOrderDetailActivity.class);
				intent.putExtra("orderNo",vedioOrder.getOrderNo());
				intent.putExtra("detailId",vedioOrder.getDetailId());
				// Request code 3 reloads the orders when the detail screen returns RESULT_OK.
				startActivityForResult(intent, 3);
			}
		}
	}
	/**
	 * Handler code 305. weekdays is a JSON array of day-of-week values, and cells whose value
	 * (Calendar.DAY_OF_WEEK as text) appears in it become selectable. Example: ["2","4"] enables
	 * the Monday and Wednesday cells and disables the other five.
	 */
	private void refreshVedioWeek(Message msg){
		try {
			String weekdays		= msg.getData().getString("weekdays");
			
			Map<String,String> weeksMap	= new HashMap<String,String>();
			JSONArray weedArr	= new JSONArray(weekdays);
			if(weedArr.length()>0){
				for(int i=0;i<weedArr.length();i++){
					weeksMap.put(weedArr.getString(i),weedArr.getString(i));
				}
			}
			for(AdviceVO item:adviceList){
				if(weeksMap.containsKey(item.getValue())){
					item.setAvail(1);
				}else{
					item.setAvail(0);
				}
				// Selection follows vedioStartDate, which parseVedioOrderList may have just
				// replaced with the server's startDate.
				if(vedioStartDate!=null && vedioStartDate.equals(item.getValue2())){
					item.setSelected("Y");
				}else{
					item.setSelected("");
				}
			}
			weekAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}


	/**
	 * Static, holding the activity through a weak reference, so a queued message does not keep a
	 * destroyed activity alive. Messages that arrive after the activity is gone or finishing are
	 * dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<WorkTimeV3Activity> mActivity;

		MyHandler(WorkTimeV3Activity activity) {
			mActivity = new WeakReference<WorkTimeV3Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final WorkTimeV3Activity activity = mActivity.get();
			if (activity == null || activity.isFinishing())
				return;

			// Every message hides the loading dialog first, which is how threads started after
			// showLoadingDialog end its spinner, whether they succeed or fail.
			activity.hideLoadingDialog();
			switch (msg.what) {
				case 1:// 获取门诊设置信息
					activity.parseWorktime(msg.getData().getString(
							"resultJsonStr"));
					break;
				case 2:// 异常处理
					// Code 2 carries errorMsg from any thread or parse method; it can be an empty
					// string when the server gave no message.
					Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					activity.afterSendSuccess();
					break;
				case 6:// 删除门诊设置结果
					activity.afterDelWorkplace(msg.getData().getString("resultJsonStr"));
					break;
				case 1002://编辑门诊信息
					activity.gotoEditWorkplacePlace(msg.getData().getString("placeId"));
					break;
				case 1001://删除门诊信息
					activity.gotoDeleteWorkplace(msg.getData().getString("placeId"));
					break;
				case 201:
					activity.refreshCalendar();
					break;
				case 202:
					activity.afterAppointment();
					break;
				case 301://解析视频门诊排班
					activity.parseVedioWorktime(msg.getData().getString("resultJsonStr"));
					break;
				case 302://显示已经设置的视频门诊排班
					activity.showVedioWorkTimeSetting(msg);
					break;
				case 303://处理视频门诊预约订单
					activity.parseVedioOrderList(msg.getData().getString("resultJsonStr"));
					break;
				case 304://显示视频门诊预约列表
					activity.showVedioWorkTimeOrder(msg);
					break;
				case 305://显示视频门诊可设置星期
					activity.refreshVedioWeek(msg);
					break;
				case 306://视频门诊预约操作（停诊或查看）
					activity.gotoDelVedioOrder(msg.getData().getInt("position"));
					break;
				case 307:
					activity.afterInactiveVedioWorktime();
					break;
				case 308:
					activity.afterDelVedioSetting();
					break;
				case 311://编辑视频门诊设置
					activity.gotoEditVedioSetting(msg.getData().getInt("position"));
					break;
				case 312://删除视频门诊设置
					activity.gotoDelVedioSetting(msg.getData().getInt("position"));
					break;
				case 309:
					activity.parseAllWorktimeNum(msg.getData().getString("resultJsonStr"));
					break;
				default:
					break;
			}
		}
	}

 	/**
 	 * Posts code 3 on an ACK reply. Any other reply or an exception ends with code 2, carrying the
 	 * server message, an empty string, or a network-error text.
 	 */
 	private class SendWorkTimeThread extends Thread {
		public void run() {
			String error = "";
			try {
				Map<String, String> hm = new HashMap<String, String>();
				hm.put("fromAccountType", "doctor");
				hm.put("fromAccountNo", doctorAccountNo);
				// A non-blank groupNo sends the group fields and leaves out patientAccountNo;
				// otherwise only the patient account is sent.
				if(UtilString.isNotBlank(groupNo)){
					hm.put("groupType", groupType);
					hm.put("groupNo", groupNo);
					hm.put("groupName", groupName);
				}else{
					hm.put("patientAccountNo", patientAccountNo);
				}
				
				String urlAddress = "https://app.example/gateway/sendDoctorWorktime.action";
				String responseJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(urlAddress, hm);
				if (responseJsonStr != null) {
					Log.e("收到添加患者返回值", responseJsonStr);
					JSONObject jsonObject = new JSONObject(responseJsonStr);
					// A reply without errorCode leaves error as "" and falls through to code 2.
					if (jsonObject.has("errorCode")) {
						if (jsonObject.getString("errorCode") != null
								&& jsonObject.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(3);
							return;
						} else {
							if (jsonObject.has("message")) {
								error = jsonObject.getString("message");
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = "网络异常，请稍后重试。";
			}

			Message msg = handler.obtainMessage(2);
			msg.getData().putString("errorMsg", error);
			handler.sendMessage(msg);

			super.run();
		}
	}


	@Override
	protected void onDestroy() {
		// Each open dialog is dismissed before super.onDestroy so no dialog window outlives the
		// activity; MyHandler's isFinishing check covers messages that arrive later.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Code 1 carries the raw reply to parseWorktime; groupNo is sent as "" when absent.
	 */
	private class GetWorktimeSettingThread extends Thread {

		public void run() {
			super.run();
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("groupNo", groupNo!=null?groupNo:"");
				String urlAddress = "https://app.example/gateway/getDoctorWorktimeList.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				Log.e("请求返回", responseJsonStr);
				// 保存结果的json串
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr",responseJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				return;
			}
		}
	}
	/**
	 * Code 309 carries the raw count reply to parseAllWorktimeNum.
	 */
	private class GetAllWorktimeOrderNumThread extends Thread {

		public void run() {
			super.run();
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				String urlAddress = "https://app.example/gateway/getAllWorktimeOrderNum.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				Log.e("请求返回", responseJsonStr);
				// 保存结果的json串
				Message msg = handler.obtainMessage(309);
				msg.getData().putString("resultJsonStr",responseJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络请求异常，请稍后重试。");
				handler.sendMessage(msg);
				return;
			}
		}
	}
	/**
	 * Code 301 carries the raw reply to parseVedioWorktime; groupNo is sent as "" when absent.
	 */
	private class GetVedioSettingThread extends Thread {

		public void run() {
			super.run();
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("groupNo", groupNo!=null?groupNo:"");
				String urlAddress = "https://app.example/gateway/getDoctorVedioWorkTimeSetting.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				Log.e("请求返回", responseJsonStr);
				// 保存结果的json串
				Message msg = handler.obtainMessage(301);
				msg.getData().putString("resultJsonStr",responseJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络请求异常，请稍后重试。");
				handler.sendMessage(msg);
				return;
			}
		}
	}
	/**
	 * Reads vedioStartDate when the thread runs, so a tap that changed it before then decides what
	 * is sent. Code 303 passes the reply to parseVedioOrderList.
	 */
	private class GetVedioOrderThread extends Thread {

		public void run() {
			super.run();
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("startDate", vedioStartDate!=null?vedioStartDate:"");
				String urlAddress = "https://app.example/gateway/getDoctorVedioWorkTimeDetailList.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				Log.e("请求返回", responseJsonStr);
				// 保存结果的json串
				Message msg = handler.obtainMessage(303);
				msg.getData().putString("resultJsonStr",responseJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络请求异常，请稍后重试。");
				handler.sendMessage(msg);
				return;
			}
		}
	}
	/**
	 * Code 6 passes the raw reply to afterDelWorkplace.
	 */
	private class delWorkplaceThread extends Thread {

		public void run() {
			super.run();
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("placeId", (delPlaceId!=null?delPlaceId:""));
				String urlAddress = "https://app.example/gateway/delDoctorWorkspace.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				Log.e("请求返回", responseJsonStr);
				// 保存结果的json串
				Message msg = handler.obtainMessage(6);
				msg.getData().putString("resultJsonStr", responseJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				return;
			}
		}
	}
	/**
	 * Posts 307 on ACK; otherwise code 2 carries the server message or a fixed fallback text.
	 */
	private class inactiveVedioSettingThread extends Thread {

		public void run() {
			super.run();
			String errorStr = "";
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("detailId", detailId);
				String urlAddress = "https://app.example/gateway/inactiveDoctorVedioWorkTimeDetail.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				if (responseJsonStr != null) {
					Result result		= new Gson().fromJson(responseJsonStr, Result.class);
					// The ACK check here reads a Result object instead of a JSONObject. Any
					// exception, including a malformed reply, becomes the network-error text.
					if (result != null && result.getErrorCode()!= null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(307);
						return;
					} else {
						errorStr	= result.getMessage();
						if(TextUtils.isEmpty(errorStr)){
							errorStr= "停诊失败";
						}
					}
				} else {
					errorStr		= "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorStr			= "网络异常，请稍后重试";
			}
			Message msg		= handler.obtainMessage(2);
			msg.getData().putString("errorMsg", errorStr);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Same flow as inactiveVedioSettingThread, but keyed by timeRange and posting 308 on ACK.
	 */
	private class delVedioSettingThread extends Thread {

		public void run() {
			super.run();
			String errorStr = "";
			try {
				Map<String, String> hm = new HashMap<>();
				hm.put("fromAccountNo", doctorAccountNo);
				hm.put("timeRange", timeRange);
				String urlAddress = "https://app.example/gateway/delDoctorVedioWorkTime.action";
				String responseJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlAddress, hm);
				if (responseJsonStr != null) {
					Result result		= new Gson().fromJson(responseJsonStr, Result.class);
					if (result != null && result.getErrorCode()!= null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(308);
						return;
					} else {
						errorStr	= result.getMessage();
						if(TextUtils.isEmpty(errorStr)){
							errorStr= "删除失败";
						}
					}
				} else {
					errorStr		= "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorStr			= "网络异常，请稍后重试";
			}
			Message msg		= handler.obtainMessage(2);
			msg.getData().putString("errorMsg", errorStr);
			handler.sendMessage(msg);
		}
	}


	/**
	 * Colours the active tab, then shows the panel for currentPage and workType and starts its
	 * fetch.
	 */
	@SuppressWarnings("deprecation")
	private void changeMenu(){
		int selectedColor = getResources().getColor(R.color.black_page_title);
		int noSelectedColor = getResources().getColor(R.color.gray2);
		for(int i=0;i<menuTextList.size();i++){
			TextView text			= menuTextList.get(i);
			if(i==currentPage){
				text.setTextColor(selectedColor);
			}else{
				text.setTextColor(noSelectedColor);
			}
		}
		for(int i=0;i<radioLineList.size();i++){
			View lineView			= radioLineList.get(i);
			if(i==currentPage){
				lineView.setBackgroundColor(getResources().getColor(R.color.blue_light));
			}else{
				lineView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// Example: page 0 with workType 1 shows vedioSettingRL and starts GetVedioSettingThread.
		// Page 1 with workType 0 only swaps panels, since the day strip fetches offline
		// appointments.
		if(currentPage==0){
			if(workType==0){
				mListView.setVisibility(View.VISIBLE);
				orderLL.setVisibility(View.GONE);
				new GetWorktimeSettingThread().start();
			}else{
				vedioSettingRL.setVisibility(View.VISIBLE);
				vedioOrderLL.setVisibility(View.GONE);
				new GetVedioSettingThread().start();
			}
			// On the settings tab the per-type dots are hidden at once. The appointments tab
			// instead waits for the count reply, which calls showUnread on success.
			showUnread();
		}else if(currentPage==1){
			if(workType==0){
				mListView.setVisibility(View.GONE);
				orderLL.setVisibility(View.VISIBLE);
			}else{
				vedioSettingRL.setVisibility(View.GONE);
				vedioOrderLL.setVisibility(View.VISIBLE);
				new GetVedioOrderThread().start();
			}
			new GetAllWorktimeOrderNumThread().start();
		}
	}
	 
	/**
	 * unreadALL reflects both counts on either tab, while the per-type dots show only on the
	 * appointments tab. Example: on page 1 with vedioOrderNum 2 and detailOrderNum 0, unreadVedio
	 * and unreadALL show and unreadWorktime hides.
	 */
	private void showUnread(){
		if(currentPage==0){//坐诊设置界面
			unreadWorktime.setVisibility(View.GONE);
			unreadVedio.setVisibility(View.GONE);
		}else{//待接诊列表
			if(vedioOrderNum>0){
				unreadVedio.setVisibility(View.VISIBLE);
			}else{
				unreadVedio.setVisibility(View.GONE);
			}
			if(detailOrderNum>0){
				unreadWorktime.setVisibility(View.VISIBLE);
			}else{
				unreadWorktime.setVisibility(View.GONE);
			}
		} 
		if(vedioOrderNum>0 || detailOrderNum>0){
			unreadALL.setVisibility(View.VISIBLE);
		}else{
			unreadALL.setVisibility(View.GONE);
		}
	}
	/**
	 * Handler code 309. On ACK with a data object it updates whichever counts are present, keeps
	 * the old values for absent keys, and redraws the dots.
	 */
	private void parseAllWorktimeNum(String worktimeNumStr){
		String msgStr = "";
		try {
			JSONObject  jsonObject	= new JSONObject(worktimeNumStr);
			// getString throws when errorCode is missing, which lands in the catch and posts the
			// network-error text.
			String errorCode		= jsonObject.getString("errorCode");
			// optString gives an empty string when errorMsg is missing, so the ACK check still runs.
			msgStr					= jsonObject.optString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")&& jsonObject.has("data")) {
				JSONObject  dataJsonObject				= jsonObject.getJSONObject("data");
				if(dataJsonObject.has("vedioOrderNum")){
					vedioOrderNum = dataJsonObject.getInt("vedioOrderNum");
				}
				if(dataJsonObject.has("detailOrderNum")){
					detailOrderNum = dataJsonObject.getInt("detailOrderNum");
				}
				showUnread();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgStr = "网络异常，请稍后再试";
		}
		// Reached on a non-ACK reply or a missing data object, so the toast shows errorMsg, which
		// may be empty.
		Message msg = handler.obtainMessage(2);
		msg.getData().putString("errorMsg", msgStr);
		handler.sendMessage(msg);
	}
	/**
	 * Handler code 303. On ACK it may post 305 for the week cells and then always posts 304 with
	 * the order text; the two are queued in that order.
	 */
	private void parseVedioOrderList(String vedioWorktime){
		String msgStr = "";
		try {
			JSONObject  jsonObject	= new JSONObject(vedioWorktime);
			String errorCode		= jsonObject.getString("errorCode");
			msgStr					= jsonObject.optString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) {
				if(jsonObject.has("startDate")){
					vedioStartDate				= jsonObject.getString("startDate");
				}
				if(jsonObject.has("weekdays")){
					JSONArray worktimeArr		= jsonObject.getJSONArray("weekdays");
					if(worktimeArr!=null && worktimeArr.length()>0){
						workTimeSetted			= true;
						Message msg = handler.obtainMessage(305);
						msg.getData().putString("weekdays", worktimeArr.toString());
						handler.sendMessage(msg);
					}
				}
				// Stays "" when workTimes is absent or empty, which showVedioWorkTimeOrder treats
				// as no orders.
				String worktime = "";
				if(jsonObject.has("workTimes")){
					JSONArray worktimeArr					= jsonObject.getJSONArray("workTimes");
					if(worktimeArr!=null && worktimeArr.length()>0){
						worktime 							= worktimeArr.toString();
					}
				}
				Message msg = handler.obtainMessage(304);
				msg.getData().putString("workTimes", worktime);
				handler.sendMessage(msg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgStr = "网络异常，请稍后再试";
		}
		Message msg = handler.obtainMessage(2);
		msg.getData().putString("errorMsg", msgStr);
		handler.sendMessage(msg);
	}
	/**
	 * Handler code 301. It needs ACK and a workTimes key; an empty array is passed on as "", so
	 * the settings panel shows its empty page.
	 */
	private void parseVedioWorktime(String vedioWorktime){
		String msgStr = "";
		try {
			JSONObject  jsonObject	= new JSONObject(vedioWorktime);
			String errorCode		= jsonObject.getString("errorCode");
			msgStr					= jsonObject.optString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK") && jsonObject.has("workTimes")) {
				JSONArray worktimeArr	= jsonObject.getJSONArray("workTimes");
				String workTimesStr		= "";
				if(worktimeArr!=null && worktimeArr.length()>0){
					workTimesStr 		= worktimeArr.toString();
				}
				Message msg = handler.obtainMessage(302);
				msg.getData().putString("workTimes", workTimesStr);
				handler.sendMessage(msg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgStr = "网络异常，请稍后再试";
		}
		Message msg = handler.obtainMessage(2);
		msg.getData().putString("errorMsg", msgStr);
		handler.sendMessage(msg);
	}
	/**
	 * Handler code 302. A blank workTimes clears the list and shows the empty page; otherwise
	 * initWorkTime fills the list.
	 */
	private void showVedioWorkTimeSetting(Message msg){
		String workTimes		= msg.getData().getString("workTimes");
		if(UtilString.isBlank(workTimes)){//坐诊设置为空，则显示空页面，并清空列表
			vedioSettingLV.setVisibility(View.GONE);
			vedioSettingEmptyLL.setVisibility(View.VISIBLE);
			vedioSettingList.clear();
			vedioSettingAdapter.notifyDataSetChanged();
		}else{//坐诊设置不为空，显示列表，隐藏空页面
			vedioSettingLV.setVisibility(View.VISIBLE);
			vedioSettingEmptyLL.setVisibility(View.GONE);
			initWorkTime(workTimes);
		}
	}
	/**
	 * Parses each array element into a WorktimeVedio in server order. A JSONException stops the
	 * loop and is only printed, with no adapter refresh.
	 */
	private void initWorkTime(String workTimes){
		if(Util.isEmpty(workTimes)){
			vedioSettingList.clear();
			vedioSettingAdapter.notifyDataSetChanged();
			return;
		}
		try {
			vedioSettingList.clear();
			JSONArray worktimeArr	= new JSONArray(workTimes);
			if(worktimeArr.length()>0){
				Gson gson            = new Gson();
				for(int i=0;i<worktimeArr.length();i++){
					WorktimeVedio worktime                  = gson.fromJson(worktimeArr.getJSONObject(i).toString(),WorktimeVedio.class);
					vedioSettingList.add(worktime);
				}
			}
			vedioSettingAdapter.notifyDataSetChanged();
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除门诊信息成功后处理
	 * 
	 * @param resultJsonStr
	 */
	private void afterDelWorkplace(String resultJsonStr) {
		// Handler code 6. An empty reply or a non-ACK code does nothing visible; ACK shows the
		// server's errorMsg text and reloads the offline settings.
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			if ("ACK".equals(jsonObject.getString("errorCode"))) {
				Toast.makeText(WorkTimeV3Activity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				new GetWorktimeSettingThread().start();
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handler code 307. The orders reload only when the user confirms the dialog.
	 */
	private void afterInactiveVedioWorktime(){
		forceDialog = new DialogMsgOpt(context, "停诊成功", "确定",
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						new GetVedioOrderThread().start();
						break;
				}
			}
		});
		forceDialog.show();
	}
	/**
	 * Handler code 308. The video settings reload only when the user confirms the dialog.
	 */
	private void afterDelVedioSetting(){
		forceDialog = new DialogMsgOpt(context, "删除成功", "确定",
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						new GetVedioSettingThread().start();
						break;
				}
			}
		});
		forceDialog.show();
	}
	
	/**
	 * 编辑门诊信息
	 * 
	 * @param placeId
	 */
	private void gotoEditWorkplacePlace(String placeId) {
		// Handler code 1002 from the list adapter. A null id becomes "" so that the text
		// comparison below still runs.
		if (placeId == null) {
			placeId = "";
		}
		DoctorWorktime dw = null;
		// 找到该门诊信息
		if (worktimeList != null && worktimeList.size() > 0) {
			for (DoctorWorktime item : worktimeList) {
				// Prefixing "" turns the place id into text, so a numeric id 12 matches the string
				// "12".
				String pid = "" + item.getPlaceId();
				if (pid.equals(placeId)) {
					dw = item;
					break;
				}
			}
		}
		if (dw == null) {
			// An id that is not in worktimeList opens nothing.
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, WorkplaceAddActivity.class);
		intent.putExtra("placeId", placeId);
		intent.putExtra("hospitalName", dw.getHospitalName());
		intent.putExtra("placeName", dw.getPlaceName());
		// Opened without a request code, so nothing here reloads after it closes.
		context.startActivity(intent);
	}
	private void gotoEditWorkplace(String placeId) {
		if (placeId == null) {
			placeId = "";
		}
		DoctorWorktime dw = null;
		// 找到该门诊信息
		if (worktimeList != null && worktimeList.size() > 0) {
			for (DoctorWorktime item : worktimeList) {
				String pid = "" + item.getPlaceId();
				if (pid.equals(placeId)) {
					dw = item;
					break;
				}
			}
		}
		if (dw == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, WorkTimeAddV3Activity.class);
		intent.putExtra("placeId", placeId);
		intent.putExtra("hospitalName", dw.getHospitalName());
		intent.putExtra("placeName", dw.getPlaceName());
		context.startActivity(intent);
	}

	/**
	 * 删除该门诊信息
	 * 
	 * @param placeId
	 */
	private void gotoDeleteWorkplace(String placeId) {
		// Handler code 1001. The id waits in delPlaceId until the dialog is answered; confirming
		// starts delWorkplaceThread, whose reply comes back as code 6.
		delPlaceId = placeId;
		existDialog = new DialogSelect(
				context,
				"确定删除坐诊排班吗？",
				"",
				"确定",
				"取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						delPlaceId = "";
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("处理中");
						new delWorkplaceThread().start();
						break;
					default:
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * 处理设置结果的json字符串
	 * 
	 * @param resultMsg
	 */
	private void parseWorktime(String resultMsg) {
		// Handler code 1. Empty replies and replies without errorCode are ignored; a non-ACK code
		// shows errorMsg.
		if (TextUtils.isEmpty(resultMsg)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultMsg);
			if (!jsonObject.has("errorCode")) {
				return;
			} else if (!"ACK".equals(jsonObject.getString("errorCode"))) {
				Toast.makeText(WorkTimeV3Activity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}else{
				if(jsonObject.has("tips")){
					tipsArr							= jsonObject.getJSONArray("tips");
				}
				if(jsonObject.has("nums")){
					numsArr 						= jsonObject.getJSONArray("nums");
				}
				// getJSONArray throws when hospitals is missing, so such a reply lands in the
				// catch before the list is cleared and leaves it untouched.
				JSONArray hosArr = jsonObject.getJSONArray("hospitals");
				worktimeList.clear();
				// No hospitals turns the send button grey; any hospital turns it green.
				if(hosArr==null || hosArr.length()<=0){
					sendRL.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
				}else{
					// The same nums and tips text is attached to every entry.
					String numsStr = numsArr.toString();
					String tipsStr = tipsArr.toString();
					for(int i=0;i<hosArr.length();i++){
						JSONObject hosObj		= hosArr.getJSONObject(i);
						DoctorWorktime item = new Gson().fromJson(hosObj.toString(), DoctorWorktime.class);
						item.setNums(numsStr);
						item.setTips(tipsStr);
						worktimeList.add(item);
					}
					sendRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
				}
				listAdapter.notifyDataSetChanged();
				// The empty page and the list swap here, after the adapter has been notified.
				if(worktimeList.size()<=0){
					worktimeSettingEmptyLL.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}else{
					worktimeSettingEmptyLL.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds today plus the next six days and, when a login name is present, starts the
	 * appointment fetch for today.
	 */
	private void initOrderView(){
		selectedPosition=0;
		Calendar calendar = Calendar.getInstance();
		isHasAppointShow = false;
		weekdayList = new ArrayList<Weekday>();
		
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		isDownloadedMap = new HashMap<String, Boolean>();
		// Each step records the weekday label, the day of month, the yyyy-MM-dd key used for
		// listMap and a long display date, then moves the calendar forward one day, so month and
		// year rollovers come from Calendar.
		for(int i=0;i<7;i++){
			Weekday day = new Weekday();
			
			day.weekString = weekdays[calendar.get(Calendar.DAY_OF_WEEK)-1];
			day.dateString = calendar.get(Calendar.DAY_OF_MONTH)+"";

			day.date=mFormat.format(calendar.getTime());
			
			isDownloadedMap.put(day.date, false);
			
			day.dateShow = calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DAY_OF_MONTH)+"日";
			
			weekdayList.add(day);
			calendar.add(Calendar.DATE, 1);
		}
		listMap = new HashMap<String,List<Appointment>>();
		if (!doctorAccountNo.equals("")) {
			String date = weekdayList.get(selectedPosition).date;
			new GetAppointPatientThread(doctorAccountNo, date).start();
		}
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		dataListView.setAdapter(mCalendarAdapter);
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Tapping the day that is already selected does nothing. A new day starts a fetch
				// for that date, and afterAppointment shows its rows when the reply arrives.
				if (selectedPosition != position) {
					selectedPosition = position;
					mCalendarAdapter.notifyDataSetChanged();
					Weekday date = weekdayList.get(position);
					new GetAppointPatientThread(doctorAccountNo, date.date).start();
				}
			}

		});
		
		appointmentList = new ArrayList<Appointment>();
		mAppointAdapter = new AppointmentAdapter(context, appointmentList);
		orderLV.setAdapter(mAppointAdapter);
	}
	/**
	 * Handler code 201, sent after the hasAppointment flags change.
	 */
	private void refreshCalendar(){
		mCalendarAdapter.notifyDataSetChanged();
	}
	/**
	 * Handler code 202. It shows the rows for whichever day is selected now, which may differ from
	 * the day the reply was for.
	 */
	private void afterAppointment() {
		String date = weekdayList.get(selectedPosition).date; 
		if (listMap.containsKey(date)) {
			appointmentList.clear();
			appointmentList.addAll(listMap.get(date));
			mAppointAdapter.notifyDataSetChanged();
			emptyTV.setVisibility(View.GONE);
		} else {
			appointmentList.clear();
			mAppointAdapter.notifyDataSetChanged();
			emptyTV.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Holder for both row kinds; header rows fill only fullNameTV.
	 */
	class OrderPatientHolder{
		TextView fullNameTV;
		TextView appointmentNoTV;
		TextView mobileTV;
		TextView genderTV;
		ImageView divider;
		TextView tipTV;
	}
	/**
	 * getViewTypeCount and getItemViewType keep header rows and patient rows in separate recycle
	 * pools, so a recycled view always carries the holder fields its kind needs.
	 */
	private class AppointmentAdapter extends BaseAdapter{
		private List<Appointment> appointmentList;
		private Context context;
		private LayoutInflater inflater;
		//获取Adpater数据
		AppointmentAdapter(Context context, List<Appointment> list)
		{
			inflater = LayoutInflater.from(context);
			appointmentList = list;
			this.context = context;
		}
		@Override
		public int getCount() {
			if(appointmentList!=null)
				return appointmentList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			if (appointmentList.get(position).isHospital())
				return 0;
			else {
				return 1;
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Appointment appointPatient = appointmentList.get(position);
			OrderPatientHolder holder;
			if (convertView == null) {
				if (appointPatient.isHospital()) {
					convertView = inflater.inflate(R.layout.adaptor_worktime_address,null);
					holder = new OrderPatientHolder();
					holder.fullNameTV = (TextView) convertView
							.findViewById(R.id.time_tv);
				} else {
					convertView = inflater.inflate(R.layout.adaptor_appoint_patient, null);
					holder = new OrderPatientHolder();
					holder.fullNameTV = convertView.findViewById(R.id.textview_2);
					
					holder.appointmentNoTV = convertView.findViewById(R.id.textview_1);
					holder.mobileTV = convertView.findViewById(R.id.textview_4);
					holder.genderTV = convertView.findViewById(R.id.textview_3);
					holder.divider = convertView.findViewById(R.id.divider);
					holder.tipTV = convertView.findViewById(R.id.tv_tips);
				}
				convertView.setTag(holder);
			} else {
				holder = (OrderPatientHolder) convertView.getTag();
			}
			if (appointPatient.isHospital()) {
				holder.fullNameTV.setText(appointPatient.getFullName());
			} else {
				holder.fullNameTV.setText(appointPatient.getFullName());
				holder.genderTV.setText(appointPatient.getSex());
				holder.mobileTV.setText(appointPatient.getMobile()!=null?appointPatient.getMobile():"");
				// Numbering uses the list position, which counts header rows too: the patient
				// right after the first header shows #1.
				holder.appointmentNoTV.setText("#"+position); 
				// Tip text is the time range with parentheses stripped, then the remaining count
				// when it is above 0, then a video mark when clinicVedio is 1. Example:
				// "(08:00-09:00)" with 3 remaining gives "08:00-09:00 剩3次 ".
				String tipStr			= "";
				if(UtilString.isNotBlank(appointPatient.getTimeRange())){
					tipStr				= appointPatient.getTimeRange();
					 if(tipStr!=null){
						 tipStr			= tipStr.replace(")", "").replace("(","");
					 }
				}
				if(appointPatient.getRemainTimes()!=null && appointPatient.getRemainTimes() > 0){
					tipStr				= tipStr+" 剩"+appointPatient.getRemainTimes()+"次 ";
				}
				if(appointPatient.getClinicVedio()!=null && appointPatient.getClinicVedio()==1){
					tipStr				= tipStr+" 视频";
				}
				if(UtilString.isNotBlank(tipStr)){
					holder.tipTV.setText(tipStr);
					holder.tipTV.setVisibility(View.VISIBLE);
				}else{
					holder.tipTV.setVisibility(View.GONE);
				}
				// Only the last row shows its divider; the others keep its space with INVISIBLE.
				if(appointmentList.size()==position+1){
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.INVISIBLE);
				}
				
			}
			return convertView;
		}
		
	}
	
	class CalendarViewHolder {
		TextView dayTV;
		TextView dateTV;
	}

	/**
	 * Renders the day strip; position 0 is labelled today whatever its weekString is.
	 */
	private class CalendarAdapter extends BaseAdapter {

		private List<Weekday> calendarList;
		private LayoutInflater inflater;

		// 获取Adpater数据
		CalendarAdapter(Context context, List<Weekday> chatMsgList) {
			inflater = LayoutInflater.from(context);
			calendarList = chatMsgList;
		}

		@Override
		public int getCount() {
			if (calendarList != null)
				return calendarList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarViewHolder calendarHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_calendar, null);
				calendarHolder = new CalendarViewHolder();
				calendarHolder.dayTV = (TextView) convertView
						.findViewById(R.id.day_tv);
				calendarHolder.dateTV = (TextView) convertView
						.findViewById(R.id.date_tv);
				convertView.setTag(calendarHolder);
			} else {
				calendarHolder = (CalendarViewHolder) convertView.getTag();
			}
			Weekday bean = calendarList.get(position);
			if (bean != null) {
				if ( position == 0) {
					calendarHolder.dayTV.setText("今天");
				} else {
					calendarHolder.dayTV.setText(bean.weekString);
				}
				calendarHolder.dateTV.setText(bean.dateString);

				// Selection takes priority over hasAppointment. Unselected days with appointments
				// get a ring; all other days get a plain white background.
				if (selectedPosition == position) {
					calendarHolder.dateTV.setTextColor(getResources().getColor(R.color.white));
					calendarHolder.dateTV.setBackgroundResource(R.drawable.shape_round_green);
				} else if (bean.hasAppointment) {
					calendarHolder.dateTV.setTextColor(getResources().getColor(R.color.black));
					calendarHolder.dateTV.setBackgroundResource(R.drawable.shape_ring_green);
				} else {
					calendarHolder.dateTV.setTextColor(getResources().getColor(R.color.black));
					calendarHolder.dateTV.setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
			return convertView;
		}
	}
	

	/**
	 * Captures the account and date when built, so later taps do not change what this run
	 * requests. It updates weekdayList and listMap from the background, then posts 201 and 202 so
	 * the strip and the list redraw on the main thread.
	 */
	private class GetAppointPatientThread extends Thread {
		private String account;
		private String date;
		GetAppointPatientThread(String account,String date){
			this.account = account;
			this.date = date;
		}
		@Override
		public void run() {
			try {
				Map<String, String> hm = new HashMap<String, String>();
				hm.put("fromAccountNo", account);
				hm.put("searchDate", date);
				String urlAddress = "https://app.example/gateway/getDoctorAppointmentOrders.action";
				String jsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(urlAddress, hm);
				// A null or empty reply returns without posting anything, so the list keeps its
				// previous contents.
				if (jsonStr == null || jsonStr.equals("")) {
					return;
				}
				JSONObject resultObj = new JSONObject(jsonStr);
				if (resultObj.has("errorCode")
						&& resultObj.getString("errorCode").equals("ACK")) {
					if (resultObj.has("dates")) {
						JSONArray datesArr = resultObj.getJSONArray("dates");
						int length=datesArr.length();
						int listLen=weekdayList.size();
						// Each returned date marks the first matching day; dates outside the seven
						// days are skipped. Code 201 is posted whenever dates is non-empty.
						if(length>0&&listLen>0){
							for(int i=0;i<length;i++){
								String dateStr=datesArr.getString(i);
								for(int j=0;j<listLen;j++){
									if(weekdayList.get(j).date.equals(dateStr)){
										weekdayList.get(j).hasAppointment=true;
										break;
									}
								}
							}
							isHasAppointShow=true;
							handler.sendEmptyMessage(201);
						}
					}

					if (resultObj.has("hospitals")) {
						JSONArray addressArr = resultObj.getJSONArray("hospitals");
						if(addressArr!=null && addressArr.length()>0){
							List<Appointment> appointmentList = new ArrayList<Appointment>();
							for (int i = 0; i < addressArr.length(); i++) {
								JSONObject addressObj = addressArr.getJSONObject(i);
								if (addressObj.has("orders")) {
									JSONArray registerArr = addressObj.getJSONArray("orders");
									if (registerArr != null && registerArr.length() > 0) {
										// Each hospital with orders adds a header row ahead of its
										// patients; hospitals with no orders add nothing.
										if (addressObj.has("hospitalName")) {
											Appointment ad = new Appointment();
											ad.setHospital(true);
											ad.setFullName(addressObj.getString("hospitalName"));
											appointmentList.add(ad);
										}
										int len = registerArr.length();
										for (int j = 0; j < len; j++) {
											JSONObject registerObj	= registerArr.getJSONObject(j);
											Appointment ap = new Appointment();

											if (registerObj.has("hospitalId")) {
												ap.setHospitalId(registerObj.getString("hospitalId"));
											}
											if (registerObj.has("orderId")) {
												ap.setOrderId(registerObj.getString("orderId"));
											}
											if (registerObj.has("doctorId")) {
												ap.setDoctorId(registerObj.getString("doctorId"));
											}
											if (registerObj.has("patientId")) {
												ap.setPatientId(registerObj.getString("patientId"));
											}
											if (registerObj.has("actualPatientId")) {
												ap.setActualPatientId(registerObj.getString("actualPatientId"));
											}
											if(registerObj.has("addOrderAvail")){
												ap.setAddOrderAvail(registerObj.getInt("addOrderAvail"));
											}
											// A patient row is kept only when fullName,
											// appointmentNo, mobile and sex are all present. The
											// count fields then default to 0 and timeRange to ""
											// when missing.
											if (registerObj.has("fullName")) {
												ap.setFullName(registerObj.getString("fullName"));
												if (registerObj.has("appointmentNo")) {
													ap.setAppointmentNo(registerObj.getString("appointmentNo"));
													if (registerObj.has("mobile")) {
														ap.setMobile(registerObj.getString("mobile"));
														if (registerObj.has("sex")) {
															ap.setSex(registerObj.getString("sex"));
															if (registerObj.has("servcieTimes")) {
																ap.setServcieTimes(registerObj.getInt("servcieTimes"));
															}else{
																ap.setServcieTimes(0);
															}
															if (registerObj.has("totalTimes")) {
																ap.setTotalTimes(registerObj.getInt("totalTimes"));
															}else{
																ap.setTotalTimes(0);
															}
															if (registerObj.has("remainTimes")) {
																ap.setRemainTimes(registerObj.getInt("remainTimes"));
															}else{
																ap.setRemainTimes(0);
															}
															if (registerObj.has("timeRange")) {
																ap.setTimeRange(registerObj.getString("timeRange"));
															}else{
																ap.setTimeRange("");
															}
															ap.setClinicVedio(JsonUtil.getJsonInt(registerObj,"clinicVedio"));
															appointmentList.add(ap);
															Log.d("appointmentList","加入appoint");
														}
													}
												}
											}
										}
									}
								}
							}
							// Only lists with more than one entry are cached, for example one
							// header plus one patient. A shorter list leaves any earlier cache for
							// the date in place.
							if(appointmentList.size()>1){
								Log.d("appointmentFragment","appointmentList.size()>1");
								listMap.put(date, appointmentList);
							}
						}
						// Sent whenever hospitals is present, even when no rows were built.
						handler.sendEmptyMessage(202);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				isDownloadedMap.put(date, false);
			}
			super.run();
		}
	}
	/**
	 * One day of the offline strip; date is the key into listMap.
	 */
	private class Weekday{
		String weekString;
		String dateString;
		String date; // 按照 yyyy-MM-dd 格式来保存
		String dateShow; // 按照 yyyy年M月d日 格式来保存
		boolean hasAppointment;
	}

	/**
	 * Called once, from initVedioSettingView. It appends seven cells starting today without
	 * clearing adviceList, and dateTV shows the current year and month.
	 */
	private void initDateList(){
		Calendar calendar = Calendar.getInstance();
		dateTV.setText(UtilDate.formatDateToString(calendar.getTime(), UtilDate.YYMM_CN));
		for(int i=0;i<7;i++){
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
			AdviceVO item				= new AdviceVO("周"+UtilDate.getWeekShortName(dayOfWeek));
			item.setAdviceId(calendar.get(Calendar.DAY_OF_MONTH)+"");
			// Cells start unselectable until refreshVedioWeek enables the days the server returns.
			item.setAvail(0);//默认不可选择
			// value holds Calendar.DAY_OF_WEEK as text (1 for Sunday to 7 for Saturday), the key
			// refreshVedioWeek matches against; value2 holds the date that is sent as startDate.
			item.setValue(dayOfWeek+"");
			item.setValue2(UtilDate.formatDateToString(calendar.getTime(), UtilDate.DATE_EN));
			adviceList.add(item);
			calendar.add(Calendar.DATE, 1);
		}
	}

}
