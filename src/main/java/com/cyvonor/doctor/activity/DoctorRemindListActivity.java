/*
 * Shows a doctor's reminders in two tabs: current reminders grouped under month headers, and a
 * paged history list with pull-to-refresh. Background threads post form parameters through
 * WebRequestUtils.synPost and pass the JSON reply to MyHandler on the main thread under what codes
 * 5 (current), 15 (history) or 14 (stop the refresh indicator). The handler parses the reply into
 * the lists that the two adapters share by reference, then notifies them. currentPage selects the
 * tab and must be set before changeMenu and showListView run. RESULT_OK from
 * DoctorRemindAddActivity reloads the first tab and sets updated, which the back button reports to
 * the caller.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.DoctorRemind;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorRemindListActivity extends BaseActivity {

	@ViewInject(id=R.id.listview)
	private ListView mListView;
	/**
	 * Mixes month header entries (monthVal true) with reminders; mAppointAdapter holds this same
	 * list, so it is cleared and filled in place, never reassigned.
	 */
	private List<DoctorRemind> appointmentList;
	/**
	 * Created in onCreate before the first load thread starts; both threads post through this
	 * field.
	 */
	private MyHandler handler;
	private Context context;
	
	private SharedPreferences sharedata;
	
	private DoctorRemindAdapter mAppointAdapter;
	/**
	 * Taken from the "loginname" preference, or an empty string if absent, and sent as
	 * fromAccountNo on every request.
	 */
	private String doctorAccountNo;
	@ViewInject(id=R.id.toback)
	private ImageView backIV;
	@ViewInject(id=R.id.ll_main)
	private LinearLayout mainLL;
	@ViewInject(click="click",id=R.id.rl_add)
	private RelativeLayout addRL;

	/**
	 * Optional; when blank, requests carry no toAccount parameters and the add button is hidden.
	 */
	private String patientAccountNo;
	@ViewInject(id=R.id.rl_empty)
	private RelativeLayout emptyRL;
	@ViewInject(id=R.id.empty_tv)
	private TextView emptyTV;
	/**
	 * When non-blank, the group extras are forwarded to DoctorRemindAddActivity.
	 */
	private String groupType;
	private String fullName;
	private String sex;
	private String age;
	private String marriage;
	@ViewInject(click="click",id=R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click="click",id=R.id.rl_menu2)
	private RelativeLayout radio2;
	/**
	 * These three lists are indexed by tab, matching currentPage: 0 for current reminders, 1 for
	 * history.
	 */
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	@ViewInject(id=R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id=R.id.tv_menu_text2)
	private TextView menuText2;
	/**
	 * Set from the last history reply with errorCode ACK; pull-up requests a further page only
	 * while pageNumber stays within it.
	 */
	private int totalPages = 0;
	private DoctorRemindHistoryAdapter historyAdapter;
	private List<DoctorRemind> historyList;
	@ViewInject(id=R.id.lv_history)
	private PullToRefreshListView historyLV;
	private int pageSize;
	/**
	 * One-based and read by getHistoryDoctorRemindThread when it runs, not when it is created.
	 */
	private int pageNumber = 1;
	private boolean isLoading ;
	
	@ViewInject(id=R.id.ll_select_ivs)
	private LinearLayout selectMenuLL;
	@ViewInject(id=R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id=R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id=R.id.rl_wait_for_reply)
	private RelativeLayout waitRL;
	@ViewInject(id=R.id.rl_history)
	private RelativeLayout historyRL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_remind_list);
		context = this;
		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// Added in tab order so that list index equals the currentPage value.
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		
		// Built on the main thread, so its messages run there and can touch the views.
		handler = new MyHandler(this);
		
		appointmentList = new ArrayList<DoctorRemind>();
		mAppointAdapter = new DoctorRemindAdapter(context, appointmentList);
		mListView.setAdapter(mAppointAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position counts month header entries too; a header is a non-null DoctorRemind,
				// so it passes this check like a reminder.
				DoctorRemind remind = appointmentList.get(position);
				if (remind != null) {
					Intent intent = new Intent();
					intent.putExtra("doctorRemind", remind);
					if(UtilString.isNotBlank(groupType)){
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
					}
					intent.setClass(context, DoctorRemindAddActivity.class);
					// onActivityResult ignores this request code and reacts only to RESULT_OK.
					startActivityForResult(intent, 27);
				}
				
			}

		});
		backIV.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// updated is true once any child screen has returned RESULT_OK, and the caller is
				// told so.
				if(updated){
					setResult(RESULT_OK);
				}
				finish();
			}
			
		});
		
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		actualPatientId = getIntent().getStringExtra("actualPatientId");
		// adding a reminder is only offered when a patient is given
		if(UtilString.isNotBlank(patientAccountNo)){
			addRL.setVisibility(View.VISIBLE);
		}else{
			addRL.setVisibility(View.GONE);
		}
		// These ap* extras are only forwarded to the add screen in gotoDoctorRemind.
		fullName = getIntent().getStringExtra("apfullName");
		sex  = getIntent().getStringExtra("apSex");
		age = getIntent().getStringExtra("apAge");
		marriage = getIntent().getStringExtra("apMarriage");
		pageNumber = 1;
		pageSize = 10;
		isLoading = false;
		historyList = new ArrayList<DoctorRemind>();
		historyAdapter = new DoctorRemindHistoryAdapter(context, historyList);
		historyLV.setAdapter(historyAdapter);
		historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(historyList!=null){
					historyList.size();
				}
			}
		});
		// BOTH enables pull-down (reload from page 1) and pull-up (next page).
		historyLV.setMode(PullToRefreshBase.Mode.BOTH);
		historyLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Clears rows at once so old ones vanish before the reply;
				// afterLoadHistoryDataSuccess also clears when pageNumber is 1.
				pageNumber = 1;
				isLoading = true;
				historyList.clear();
				historyAdapter.notifyDataSetChanged();
				new getHistoryDoctorRemindThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The increment happens before the check: with totalPages 3 and page 3 shown,
				// pageNumber becomes 4, no request is sent and it stays 4 until a pull-down or the
				// history tab resets it to 1.
				pageNumber++;
				if (pageNumber <= totalPages) {
					isLoading = true;
					new getHistoryDoctorRemindThread().start();
				} else {
					Log.e("总大小", historyList.size() + "");
					// No request runs here, so message 14 is posted after 1000 ms to end the pull
					// indicator.
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(14);
						}
					}, 1000);
				}
			}
		});
		showFirstView();
	}

	/**
	 * Static and holding the activity weakly, so queued messages do not keep it alive; once it is
	 * collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorRemindListActivity> mActivity;

		MyHandler(DoctorRemindListActivity activity) {
			mActivity = new WeakReference<DoctorRemindListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DoctorRemindListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Runs for every message, including what 4 from a failed current load, which then
			// matches no case.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 5: // current reminders loaded
				Bundle bundle = msg.getData();
				String resultJsonStr = bundle.getString("resultJsonStr");
				theActivity.afterLoadDataSuccess(resultJsonStr);
				break;
			case 14: // stop the pull-to-refresh indicator
				theActivity.closeLoadingRL();
				break;
			case 15: // history reminders loaded
				bundle = msg.getData();
				resultJsonStr = bundle.getString("resultJsonStr");
				theActivity.afterLoadHistoryDataSuccess(resultJsonStr);
				break;
			default:
				break;
			}
		}

	}

	private void closeLoadingRL(){
		historyLV.onRefreshComplete();
	}
	/**
	 * Handles what 15. Stops the refresh indicator first; page 1 replaces the list and later pages
	 * append. Only errorCode ACK updates totalPages and adds rows, otherwise the list stays as it
	 * is (empty on page 1).
	 */
	private void afterLoadHistoryDataSuccess(String resultJsonStr) {
		Log.e("收到明细列表", resultJsonStr);
		try {
			handler.sendEmptyMessage(14);
			if (pageNumber == 1) {
				historyList.clear();
			}
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			// getString throws when the key is missing; the catch then skips the rest, including
			// the adapter notify.
			String errorCode = jsonObject.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				totalPages = jsonObject.getInt("totalPages");
				JSONArray dataArray = jsonObject.getJSONArray("data");
				if (dataArray != null && dataArray.length() > 0) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject 	dataObject = dataArray.getJSONObject(i);
							Gson gson = new Gson();
							DoctorRemind remind = gson
									.fromJson(dataObject.toString(),
											DoctorRemind.class);
							// History rows are never month headers, so the flag is forced off
							// whatever the JSON holds.
							remind.setMonthVal(false);
							historyList.add(remind);
					}
				}
			}
			historyAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Wired through the ViewInject click attribute for rl_add, rl_menu1 and rl_menu2.
	 */
	public void click(View view){
		switch(view.getId()){
		case R.id.rl_add:
			gotoDoctorRemind();
			break;
		case R.id.rl_menu1:
			showFirstView();
			break;
		case R.id.rl_menu2:
			// currentPage must be 1 before changeMenu and showListView, which both read it;
			// pageNumber returns to 1 so the reply replaces the list.
			currentPage = 1;
			changeMenu();
			showListView();
			pageNumber = 1;
			new getHistoryDoctorRemindThread().start();
			break;
		}
	}
	/**
	 * 0 shows current reminders, 1 shows history.
	 */
	private int currentPage = 0;
	/**
	 * Each call refetches current reminders from scratch; used at start, by the first tab and
	 * after a child returns RESULT_OK.
	 */
	private void showFirstView(){
		currentPage = 0;
		changeMenu();
		showListView();
		new getDoctorRemindThread().start();
	}
	private String groupName;
	private String groupNo;
	private String actualPatientId;
	private void gotoDoctorRemind(){
		Intent intent = new Intent();
		intent.setClass(context, DoctorRemindAddActivity.class);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("apfullName", fullName);
		intent.putExtra("apSex", sex);
		intent.putExtra("apAge", age);
		intent.putExtra("apMarriage", marriage);
		// Only this extra is turned from null into an empty string; the others are passed as they
		// are.
		String patientId = actualPatientId==null?"":actualPatientId;
		intent.putExtra("actualPatientId", patientId);
		if(UtilString.isNotBlank(groupType)){
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName",groupName);
		}
		// Request code 30 is handled the same way as 27.
		startActivityForResult(intent, 30);
	}
	/**
	 * Runs the blocking synPost off the main thread. A non-null reply goes to the handler as what
	 * 15 and returns. A null reply or an exception falls through to message 14, so the pull
	 * indicator still stops.
	 */
	private class getHistoryDoctorRemindThread extends Thread{
		@Override
		public void run() {
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pageNumber",""+pageNumber);
				if(UtilString.isNotBlank(patientAccountNo)){
					params.put("toAccountType", "patient");
					params.put("toAccountNo", ""+patientAccountNo);
				}
				WebRequestUtils webRequestUtils = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultJsonStr = webRequestUtils.synPost(
						"https://m.doctorapp.example/gateway/getHistoryDoctorRemindItems.action",
						params);
				if (resultJsonStr != null) {
					Message message = handler
							.obtainMessage(15);
					Bundle bundle = message.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message);
					return;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			handler
			.sendEmptyMessage(14);
			// Thread.run with no Runnable given does nothing here.
			super.run();
		}
	}
	/**
	 * Like the history thread but without paging; on a null reply or an exception it sends what 4,
	 * which the handler only uses to hide the loading dialog.
	 */
	private class getDoctorRemindThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				if(UtilString.isNotBlank(patientAccountNo)){
					params.put("toAccountType", "patient");
					params.put("toAccountNo", ""+patientAccountNo);
				}
				WebRequestUtils webRequestUtils = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultJsonStr = webRequestUtils.synPost(
						"https://m.doctorapp.example/gateway/getDoctorRemindItems.action",
						params);
				if (resultJsonStr != null) {
					Message message = handler
							.obtainMessage(5);
					Bundle bundle = message.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler
					.sendEmptyMessage(4);
			super.run();
		}

	}
	/**
	 * Shows exactly one of the two tab containers, by currentPage.
	 */
	private void showListView(){
		if(currentPage==0){
			waitRL.setVisibility(View.VISIBLE);
			historyRL.setVisibility(View.GONE);
		}else{
			waitRL.setVisibility(View.GONE);
			historyRL.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The selected tab gets green text and a green underline; the others get the normal text
	 * colour and a transparent underline.
	 */
	private void changeMenu(){
		int selectColor = getResources()
				.getColor(R.color.green_default);
		int normalColor = getResources()
				.getColor(R.color.news_title_color);
		for(int i=0;i<menuTextList.size();i++){
			TextView view = menuTextList.get(i);
			if(i==currentPage){
				view.setTextColor(selectColor);
			}else{
				view.setTextColor(normalColor);
			}
		}
		for(int i=0;i<radioLineList.size();i++){
			View view = radioLineList.get(i);
			if(i==currentPage){
				view.setBackgroundColor(selectColor);
			}else{
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	/**
	 * Handles what 5. The reply's data holds groups, each with itemName and items; each non-empty
	 * group adds a header from itemName, then its items. Example: two groups, the first with 2
	 * items and the second empty, give 3 entries: header, item, item.
	 */
	private void afterLoadDataSuccess(String resultJsonStr) {
		Log.e("收到明细列表", resultJsonStr);
		try {
			// Cleared and notified before parsing, so a parse failure leaves an empty list rather
			// than stale rows.
			appointmentList.clear();
			mAppointAdapter.notifyDataSetChanged();
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			// Read before the errorCode check; a missing totalNum throws and the catch skips every
			// visibility change below.
			int totalNum = jsonObject.getInt("totalNum");
			if (errorCode != null && errorCode.equals("ACK")) {
				JSONArray dataArray = jsonObject.getJSONArray("data");
				if (dataArray != null && dataArray.length() > 0) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject 	dataObject = dataArray.getJSONObject(i);
						JSONArray itemsArray = dataObject
								.getJSONArray("items");
						if (itemsArray != null && itemsArray.length() > 0) {
							
							genMonthItem(dataObject.getString("itemName"));
							for (int j1 = 0; j1 < itemsArray.length(); j1++) {
								
								JSONObject itemObject = itemsArray.getJSONObject(j1);
								
									Gson gson = new Gson();
									DoctorRemind remind = gson
											.fromJson(itemObject.toString(),
													DoctorRemind.class);
									remind.setMonthVal(false);
									appointmentList.add(remind);
								
							}
						}
					}
				}
			}
			// totalNum decides the empty placeholder; if it is positive but nothing was parsed,
			// both tab containers are hidden instead.
			if(totalNum<=0){
				emptyRL.setVisibility(View.VISIBLE);
				mainLL.setVisibility(View.GONE);
			}else{
				emptyRL.setVisibility(View.GONE);
				mainLL.setVisibility(View.VISIBLE);
				if(appointmentList.size()<=0){
					waitRL.setVisibility(View.GONE);
					historyRL.setVisibility(View.GONE);
				}
			}
			mAppointAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A header entry carries only the month text and the monthVal flag.
	 */
	private void genMonthItem(String month){
		DoctorRemind bean = new DoctorRemind();
		bean.setMonth(month);
		bean.setMonthVal(true);
		appointmentList.add(bean);
	}
	/**
	 * Shared by both adapters; header rows fill only fullNameTV, so the other fields stay null for
	 * them.
	 */
	class Holder{
		TextView fullNameTV;
		TextView dateTV;
		View divider;
		TextView titleTV;
	}
	/**
	 * Reads the activity's appointmentList through the constructor argument, so
	 * notifyDataSetChanged shows changes made in place.
	 */
	private class DoctorRemindAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<DoctorRemind> appointmentList;
		DoctorRemindAdapter(Context context, List<DoctorRemind> appointmentList){
			inflater = LayoutInflater.from(context);
			this.appointmentList = appointmentList;
		}
		@Override
		public int getCount() {
			if(appointmentList!=null){
				return appointmentList.size();
			}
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
		/**
		 * Two types keep ListView from handing a header view to a reminder row, which matters
		 * because getView casts the tag to Holder and uses fields that only the reminder layout
		 * sets.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			DoctorRemind remind = appointmentList.get(position);
			if(remind.isMonthVal()){
				return 0;
			}
			return 1;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			DoctorRemind remind = appointmentList.get(position);
			if (view == null) {
				// The layout is chosen only on first inflation; recycled views already match
				// through getItemViewType.
				if(remind.isMonthVal()){
					view = inflater.inflate(R.layout.adaptor_worktime_address,
							null);
					holder = new Holder();
					holder.fullNameTV = view.findViewById(R.id.time_tv);
				}else{
				view = inflater.inflate(R.layout.adaptor_doctor_remind_item,
						null);
				holder = new Holder();
				holder.fullNameTV = view.findViewById(R.id.tv_fullname);
				holder.dateTV = view.findViewById(R.id.tv_remind_date);
				holder.titleTV = view.findViewById(R.id.tv_title);
				holder.divider = view.findViewById(R.id.divider);
				}
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			if(remind.isMonthVal()){
				holder.fullNameTV.setText(remind.getMonth());
				holder.fullNameTV.setTextColor(context.getResources().getColor(R.color.news_title_color));
			}else{
				holder.fullNameTV.setText(remind.getFullName());
				holder.titleTV.setText(remind.getTitle());
				// A null display date is shown as an empty string.
				holder.dateTV.setText(remind.getRemindDateDisplay()!=null?remind.getRemindDateDisplay():"");
			}

			return view;
		}
		
	}
	private boolean updated = false;
	/**
	 * Any RESULT_OK, from request code 27 or 30, switches back to the first tab and reloads it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
		case RESULT_OK:
			updated = true;
			showFirstView();
			break;
		}
	}
	/**
	 * Shows history reminders from historyList with one row layout, without month headers.
	 */
	private class DoctorRemindHistoryAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<DoctorRemind> appointmentList;
		DoctorRemindHistoryAdapter(Context context, List<DoctorRemind> appointmentList){
			inflater = LayoutInflater.from(context);
			this.appointmentList = appointmentList;
		}
		@Override
		public int getCount() {
			if(appointmentList!=null){
				return appointmentList.size();
			}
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
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			DoctorRemind remind = appointmentList.get(position);
			if (view == null) {
				// Uses the history row layout, which needs the same four view ids as the current
				// reminder row.
				view = inflater.inflate(R.layout.adaptor_doctor_hisotry_remind_item,
							null);
					holder = new Holder();
					holder.fullNameTV = view.findViewById(R.id.tv_fullname);
					holder.dateTV = view.findViewById(R.id.tv_remind_date);
					holder.titleTV = view.findViewById(R.id.tv_title);
					holder.divider = view.findViewById(R.id.divider);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			holder.fullNameTV.setText(remind.getFullName());
			holder.titleTV.setText(remind.getTitle());
			// A null display date is shown as an empty string, as in the current list.
			holder.dateTV.setText(remind.getRemindDateDisplay()!=null?remind.getRemindDateDisplay():"");
			return view;
		}
		
	}
}
