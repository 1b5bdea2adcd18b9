/*
 * Shows a doctor's appointments for the seven days starting today, with a horizontal strip of days
 * on top and, below it, the hospitals and patients booked on the selected day. onCreate builds the
 * day entries and starts a GetAppointPatientThread for today when a login name is stored; tapping
 * another day starts a fetch for that day. Each thread posts to the server, marks the days that
 * have appointments, caches the parsed rows per date in listMap, and sends message 1 or 2 to
 * MyHandler. On the main thread, MyHandler then redraws the day strip or copies the cached rows
 * into the list shown. weekdayList, listMap and isDownloadedMap are written by worker threads and
 * read by the UI.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Appointment;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.HorizontalListView2;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private ListView mListView;

	@ViewInject(id = R.id.h_listview)
	private HorizontalListView2 dataListView;

	@ViewInject(id = R.id.empty_tv)
	private TextView emptyTV;

	@ViewInject(id = R.id.toback)
	private ImageView backIV;

	private Context context;

	private SharedPreferences sharedata;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, which runs from Sunday (1) to Saturday (7), so
	 * index 0 is Sunday's label.
	 */
	private String[] weekdays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	/**
	 * Seven entries with index 0 as today; an index here is also the row in the day strip and the
	 * value kept in selectedPosition.
	 */
	private List<Weekday> weekdayList;

	/**
	 * The list AppointmentAdapter draws; it is cleared and refilled in place so the adapter keeps
	 * the same reference.
	 */
	private List<Appointment> appointmentList;

	/**
	 * Parsed rows keyed by the "yyyy-MM-dd" date string, filled by the worker threads.
	 */
	private HashMap<String, List<Appointment>> listMap;

	private int selectedPosition;

	/**
	 * Set once a server "dates" array has been applied, so later replies do not mark days again.
	 */
	private boolean isHasAppointShow;

	/**
	 * Per-date flag telling whether a fetch was started; a failed fetch sets it back to false so a
	 * later tap retries.
	 */
	private HashMap<String, Boolean> isDownloadedMap;

	private String doctorAccountNo;

	private String hospitalId;

	private CalendarAdapter mCalendarAdapter;

	private AppointmentAdapter mAppointAdapter;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		hospitalId = getIntent().getStringExtra("hospitalId");
		selectedPosition = 0;
		Calendar c = Calendar.getInstance();
		isHasAppointShow = false;

		weekdayList = new ArrayList<Weekday>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		isDownloadedMap = new HashMap<String, Boolean>();
		for (int i = 0; i < 7; i++) {
			Weekday day = new Weekday();
			// For example, on a Wednesday DAY_OF_WEEK is 4, giving index 3.
			day.weekString = weekdays[c.get(Calendar.DAY_OF_WEEK) - 1];
			day.dateString = "" + c.get(Calendar.DATE);
			day.date = sdf.format(c.getTime());
			// All seven dates start as not downloaded, today included, even though today is
			// fetched just below.
			isDownloadedMap.put(day.date, false);
			day.dateShow = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"
					+ c.get(Calendar.DATE) + "日";
			weekdayList.add(day);
			// Calendar.add rolls month and year over, so starting on 30 December the entries run
			// into January of the next year.
			c.add(Calendar.DATE, 1);
		}
		listMap = new HashMap<String, List<Appointment>>();
		// Without a stored login name no request is made and the list stays empty.
		if (!doctorAccountNo.equals("")) {
			String startDate = weekdayList.get(selectedPosition).date;
			Thread t = new GetAppointPatientThread(doctorAccountNo, startDate);
			t.start();
		}
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		dataListView.setAdapter(mCalendarAdapter);
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the day that is already selected does nothing.
				if (selectedPosition != position) {
					selectedPosition = position;
					mCalendarAdapter.notifyDataSetChanged();

					Weekday day = weekdayList.get(position);
					// The first tap on a day starts a fetch and marks the day, and the list
					// updates later through message 2; later taps read listMap directly.
					if (!doctorAccountNo.equals("") && !isDownloadedMap.get(day.date)) {
						isDownloadedMap.put(day.date, true);
						Thread t = new GetAppointPatientThread(doctorAccountNo, day.date);
						t.start();
					} else {
						// A day that was fetched but has no cached rows clears the list.
						if (listMap.containsKey(day.date)) {
							appointmentList.clear();
							appointmentList.addAll(listMap.get(day.date));
							mAppointAdapter.notifyDataSetChanged();
						} else {
							appointmentList.clear();
							mAppointAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		// Created after the listener is set but before any tap or handler message can reach it,
		// since both are delivered on the main thread only after onCreate returns.
		appointmentList = new ArrayList<Appointment>();
		mAppointAdapter = new AppointmentAdapter(context, appointmentList);
		mListView.setAdapter(mAppointAdapter);

		backIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs through message 1, after hasAppointment flags have changed.
	 */
	private void refreshCalendar() {
		mCalendarAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs through message 2 and shows the rows of whichever day is selected now, which may differ
	 * from the date the finished thread fetched.
	 */
	private void afterAppointment() {
		String date = weekdayList.get(selectedPosition).date;
		appointmentList.clear();
		if (listMap.containsKey(date)) {
			appointmentList.addAll(listMap.get(date));
			mAppointAdapter.notifyDataSetChanged();
		} else {
			mAppointAdapter.notifyDataSetChanged();
		}
		// The empty label is only updated here, so it reflects the latest message 2.
		if (appointmentList.size() <= 0) {
			emptyTV.setVisibility(View.VISIBLE);
		} else {
			emptyTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取信息的线程
	 */
	private class GetAppointPatientThread extends Thread {

		private String account;

		private String date;

		/**
		 * Carries the account and the yyyy-MM-dd date to request; the date is also the key written
		 * into listMap and isDownloadedMap.
		 */
		GetAppointPatientThread(String account, String date) {
			this.account = account;
			this.date = date;
		}

		@Override
		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", account);
				map.put("searchDate", date);
				if (hospitalId != null) {
					map.put("hospitalId", hospitalId);
				}
				// A blocking post on this background thread, sending doctorAccountNo, searchDate
				// and hospitalId when the intent supplied one.
				String response = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.clinic.example/gateway/getDoctorOrders.action", map);
				if (response != null && !response.equals("")) {
					Log.d("收到appointList返回值", response);
					JSONObject json = new JSONObject(response);
					// Only a reply whose errorCode is "ACK" is parsed; any other reply sends no
					// message.
					if (json.has("errorCode") && json.getString("errorCode").equals("ACK")) {
						if (!isHasAppointShow && json.has("dates")) {
							JSONArray array = json.getJSONArray("dates");
							int arraySize = array.length();
							int listSize = weekdayList.size();

							if (arraySize > 0 && listSize > 0) {
								// Both lists are walked in order, and listPos keeps the last match
								// so each search starts there; with dates matching indices 2 and
								// 5, the second search runs from 2 and stops at 5, so a date
								// earlier than the last match is not found.
								int listPos = 0;
								for (int i = 0; i < arraySize; i++) {
									String item = array.getString(i);
									for (int j = listPos; j < listSize; j++) {
										if (weekdayList.get(j).date.equals(item)) {
											listPos = j;
											weekdayList.get(j).hasAppointment = true;
											break;
										}
									}
								}
								isHasAppointShow = true;
								// Message 1 is sent only when both the dates array and weekdayList
								// are non-empty.
								handler.sendEmptyMessage(1);
							}
						}
						if (json.has("hospitals")) {
							JSONArray jsonArray = json.getJSONArray("hospitals");
							if (jsonArray != null && jsonArray.length() > 0) {
								// This local list shadows the field; rows built here reach the UI
								// only through listMap.
								List<Appointment> appointmentList = new ArrayList<Appointment>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									if (obj.has("orders")) {
										JSONArray array = obj.getJSONArray("orders");
										if (array != null && array.length() > 0) {
											// A hospital with orders gets one header row flagged
											// as hospital, placed before its patient rows.
											if (obj.has("hospitalName")) {
												Appointment appoint = new Appointment();
												appoint.setHospital(true);
												appoint.setFullName(obj.getString("hospitalName"));
												appointmentList.add(appoint);
												Log.d("appointmentList", "加入hospital");
											}
											int arraySize = array.length();
											for (int j = 0; j < arraySize; j++) {
												JSONObject item = array.getJSONObject(j);
												Appointment appoint = new Appointment();
												// An order missing any of fullName, appointmentNo,
												// mobile or sex is skipped entirely.
												if (item.has("fullName")) {
													appoint.setFullName(item.getString("fullName"));
												} else {
													continue;
												}

												if (item.has("appointmentNo")) {
													appoint.setAppointmentNo(item.getString("appointmentNo"));
												} else {
													continue;
												}

												if (item.has("mobile")) {
													appoint.setMobile(item.getString("mobile"));
												} else {
													continue;
												}

												if (item.has("sex")) {
													appoint.setSex(item.getString("sex"));
												} else {
													continue;
												}
												appointmentList.add(appoint);
												Log.d("appointmentList", "加入appoint");
											}
										}
									}
								}

								// Cached only with more than one row, for example a hospital
								// header plus one patient; a single row is not stored.
								if (appointmentList.size() > 1) {
									Log.d("appointmentFragment", "appointmentList.size()>1");
									listMap.put(date, appointmentList);
								}
							}

							// Sent whenever "hospitals" is present, even empty, so
							// afterAppointment still shows the empty label.
							handler.sendEmptyMessage(2);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the request or the parsing clears the flag for this date, and
				// message 2 still refreshes the list and hides the dialog.
				isDownloadedMap.put(date, false);
				handler.sendEmptyMessage(2);
			}
			super.run();
		}
	}

	/**
	 * One day in the strip: date is the key for requests and maps, weekString the weekday label,
	 * dateString the day of month, dateShow a long form, and hasAppointment comes from the
	 * server's dates.
	 */
	private class Weekday {

		String date;

		String weekString;

		String dateString;

		String dateShow;

		boolean hasAppointment;
	}

	/**
	 * Wraps weekdayList itself, so edits to its entries appear after notifyDataSetChanged.
	 */
	private class CalendarAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<Weekday> calendarList;

		CalendarAdapter(Context context, List<Weekday> list) {
			inflater = LayoutInflater.from(context);
			calendarList = list;
		}

		@Override
		public int getCount() {
			if (calendarList != null) {
				return calendarList.size();
			} else {
				return 0;
			}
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_calendar, null);
				holder = new ViewHolder();
				holder.dayTV = convertView.findViewById(R.id.day_tv);
				holder.dateTV = convertView.findViewById(R.id.date_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Weekday item = calendarList.get(position);
			if (item != null) {
				// Position 0 always shows the today label instead of its weekday.
				if (position == 0) {
					holder.dayTV.setText("今天");
				} else {
					holder.dayTV.setText(item.weekString);
				}
				holder.dateTV.setText(item.dateString);
				// Recycled views keep old styling, so every branch sets both the text color and
				// the background: filled green for the selected day, a green ring for days with
				// appointments, white otherwise.
				if (selectedPosition == position) {
					holder.dateTV.setTextColor(getResources().getColor(R.color.white));
					holder.dateTV.setBackgroundResource(R.drawable.shape_round_green);
				} else {
					if (item.hasAppointment) {
						holder.dateTV.setTextColor(getResources().getColor(R.color.black));
						holder.dateTV.setBackgroundResource(R.drawable.shape_ring_green);
					} else {
						holder.dateTV.setTextColor(getResources().getColor(R.color.black));
						holder.dateTV.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			}
			return convertView;
		}

	}

	class ViewHolder {
		TextView dayTV;

		TextView dateTV;
	}

	/**
	 * Draws two row kinds, hospital headers and patient rows, from the same list.
	 */
	private class AppointmentAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<Appointment> appointmentList;

		AppointmentAdapter(Context context, List<Appointment> appointmentList) {
			inflater = LayoutInflater.from(context);
			this.appointmentList = appointmentList;
		}

		@Override
		public int getCount() {
			if (appointmentList != null) {
				return appointmentList.size();
			} else {
				return 0;
			}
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

		/**
		 * Returns 0 for a hospital header and 1 for a patient, matching getViewTypeCount, so a
		 * recycled view always has the kind and Holder fields its row needs.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = 0;
			Appointment item = appointmentList.get(position);
			if (item.isHospital()) {
				type = 0;
			} else {
				type = 1;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;

			Appointment item = appointmentList.get(position);
			if (convertView == null) {
				if (item.isHospital()) {
					// Header rows fill only fullNameTV; the other Holder fields stay null and are
					// never read for headers.
					convertView = inflater.inflate(R.layout.adaptor_worktime_address, null);
					mHolder = new Holder();
					mHolder.fullNameTV = convertView.findViewById(R.id.time_tv);
				} else {
					convertView = inflater.inflate(R.layout.adaptor_appoint_patient, null);
					mHolder = new Holder();
					mHolder.fullNameTV = convertView.findViewById(R.id.textview_2);
					mHolder.appointmentNoTV = convertView.findViewById(R.id.textview_1);
					mHolder.mobileTV = convertView.findViewById(R.id.textview_4);
					mHolder.genderTV = convertView.findViewById(R.id.textview_3);
					mHolder.divider = convertView.findViewById(R.id.divider);
				}
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}

			if (item.isHospital()) {
				mHolder.fullNameTV.setText(item.getFullName());
			} else {
				mHolder.fullNameTV.setText(item.getFullName());
				mHolder.genderTV.setText(item.getSex());

				String mobile = item.getMobile();
				if (mobile == null) {
					mobile = "";
				}
				mHolder.mobileTV.setText(mobile);

				String appointNo = item.getAppointmentNo();
				if (appointNo == null) {
					appointNo = "";
				}
				mHolder.appointmentNoTV.setText("#" + appointNo);
				// The divider shows only under the last row in the list.
				if (appointmentList.size() == position + 1) {
					mHolder.divider.setVisibility(View.VISIBLE);
				} else {
					mHolder.divider.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

	}

	class Holder {

		TextView fullNameTV;

		TextView appointmentNoTV;

		TextView genderTV;

		TextView mobileTV;

		ImageView divider;
	}

	/**
	 * Static and holding a weak reference, so a pending message does not keep a finished activity;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<AppointmentActivity> mActivity;

		MyHandler(AppointmentActivity activity) {
			mActivity = new WeakReference<AppointmentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppointmentActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Every message hides the loading dialog before acting on its code.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				theActivity.refreshCalendar();
				break;
			case 2:
				theActivity.afterAppointment();
				break;
			}
		}

	}

}
