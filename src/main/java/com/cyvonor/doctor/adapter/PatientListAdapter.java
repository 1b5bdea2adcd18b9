/*
 * Binds a patient list in which each row shows the name with memo, sex and age, the time the
 * patient was added, a round avatar loaded by Glide, and an optional strip of tags and source
 * type. The list is held by reference; it can be swapped with setList or grown with addItem, and
 * the view only changes after the caller notifies the adapter. As a click listener, the adapter
 * reads the Patient stored in the clicked view's tag and posts it to the handler.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表
 */
public class PatientListAdapter extends BaseAdapter implements View.OnClickListener {
	protected List<Patient> list;
	/**
	 * Points at the holder of the row being bound; showPatientTag reads it, so that method must
	 * run inside getView after this field is set.
	 */
	private DoctorListHolder viewHolder;
	private Handler handler;
	private LayoutInflater inflater;
	private ImageDownLoader mImageDownLoader;
	/**
	 * Added to the count as extra rows; nothing in this class assigns it, so it stays 0 here.
	 */
	private int moveDown;

	private Activity context;

	class DoctorListHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ProgressBar progress = null;
		ImageView divider = null;
		TextView tvCatalog = null;
		TextView inviteTV = null;
		LinearLayout tagsLL = null;
		TextView addTime = null;
		TextView fromTypeTV = null;
		RelativeLayout otherInfoRL = null;
	}

	class MyCallBack implements AsyncProgressLoader.Callback {
		@Override
		public void loaded(Integer total, Integer current, ProgressBar progress, TextView textView) {
			if ((progress != null) && (textView != null)) {
				progress.setProgress(current);
				// The percent is taken against a fixed 150, not against total; a current of 75
				// shows "50%".
				int percent = current * 100 / 150;
				textView.setText(percent + "%");
			}
		}
	}

	public PatientListAdapter(Activity context, List<Patient> doctorLists, Handler handler, String keyword) {

		// The activity is kept for Glide loads and for building tag views.
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		this.list = doctorLists;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		if (null != list) {
			return list.size() + moveDown;
		}
		return 1 + moveDown;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void addItem(Patient item) {
		list.add(item);
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_patient_list_v2, null);
		}
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = convertView.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = convertView.findViewById(R.id.opencity_tv_cityname);
			viewHolder.doctorDetail = convertView.findViewById(R.id.patientlist_tv_patient_info);
			viewHolder.divider = convertView.findViewById(R.id.divider_iv);
			viewHolder.tagsLL = convertView.findViewById(R.id.ll_tags);
			viewHolder.addTime = convertView.findViewById(R.id.tv_add_friend_time);
			viewHolder.otherInfoRL = convertView.findViewById(R.id.rl_other_info);
			viewHolder.fromTypeTV = convertView.findViewById(R.id.tv_fromType);
			convertView.setTag(viewHolder);
		}

		try {
			final Patient doctor = list.get(position);

			if (null != doctor) {
				if (null != doctor.getFullName()) {
					String displayName = "";
					if (!TextUtils.isEmpty(doctor.getMemo())) {
						displayName = doctor.getFullName() + "(" + doctor.getMemo() + ")";
					} else {
						displayName = doctor.getFullName();
					}
					viewHolder.doctorName.setText(displayName);
				} else {
					viewHolder.doctorName.setText("");
				}
				String sex = doctor.getSex();
				// Shows the sex alone when the age info is blank, and otherwise "sex | age".
				String ageString = UtilDate.getAgeInfo(UtilDate.stringToDate(doctor.getBirthday(), UtilDate.DATE_EN));
				String deptName = sex;
				if (UtilString.isNotBlank(ageString))
					deptName = deptName + " | " + ageString;
				
				viewHolder.doctorDetail.setText(deptName);

				viewHolder.addTime.setText(doctor.getAddFriendTime() != null ? doctor.getAddFriendTime() : "");

				String picUrl = doctor.getPic();
				String sexTemp = doctor.getSex();
				// An empty sex is treated as male, only for choosing the avatar.
				if (TextUtils.isEmpty(sexTemp)) {
					sexTemp = "男";
				}
				// With no picture, a default avatar path is chosen by sex and the account number
				// is added as a query. Each patient then gets its own URL, and so its own Glide
				// cache key.
				if (TextUtils.isEmpty(picUrl)) {
					if (sexTemp.equals("男")) {
						picUrl = "/media/account/icon_man.png";
					} else if (sexTemp.equals("女")) {
						picUrl = "/media/account/icon_women.png";
					}
					picUrl += "?" + doctor.getAccountNo();
				} else {
					// For a woman whose picture path contains the male default icon, the path is
					// switched to the female default.
					if (sexTemp.equals("女")) {
						if (picUrl.indexOf("icon_man") > 0) {
							picUrl = "/media/account/icon_women.png";
						}
					}
				}

				picUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
				// Glide first shows a thumbnail at 20% size, crops the image to a circle, and
				// caches both source and result on disk.
				Glide.with(context).load(picUrl).thumbnail(0.2f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(viewHolder.doctorIcon);
				
				// The tag and source row is shown when either the tags or the source type is set.
				if (UtilString.isNotBlank(doctor.getTags())
						|| UtilString.isNotBlank(doctor.getFromType())) {
					viewHolder.otherInfoRL.setVisibility(View.VISIBLE);
					if (viewHolder.tagsLL != null) {
						showPatientTag(doctor);
					}
					
					String fromType = doctor.getFromType();
					if (fromType == null) {
						fromType = "";
					}
					viewHolder.fromTypeTV.setVisibility(View.VISIBLE);
					String strContext = "";
					// Only "scan" and "consult" get a label; any other source hides the label.
					if (fromType.equals("scan")) {
						strContext = "扫码关注";
					} else if (fromType.equals("consult")) {
						strContext = "线上患者";
					} else {
						viewHolder.fromTypeTV.setVisibility(View.GONE);
					}
					viewHolder.fromTypeTV.setText(strContext);
				} else {
					viewHolder.otherInfoRL.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Tags are laid into one row that is built only when the first tag is added. Their lengths are
	 * summed, and adding stops at the first tag that takes the total over 8. For example, tags of
	 * 3, 4 and 2 characters give totals of 3, 7 and 9, so only the first two show.
	 */
	private void showPatientTag(Patient doctor) {
		viewHolder.tagsLL.removeAllViews();
		ArrayList<String> tagList = DBUtil.getPatientTagList(doctor.getTags());
		if (tagList.size() <= 0) {
			viewHolder.tagsLL.setVisibility(View.GONE);
		} else {
			viewHolder.tagsLL.setVisibility(View.VISIBLE);
		}
		if (tagList != null && tagList.size() > 0) {
			int tagsLength = 0;
			LinearLayout linearLayout = null;
			for (String value : tagList) {
				tagsLength += value.length();
				if (tagsLength > 8) {
					break;
				}
				if (linearLayout == null) {
					linearLayout = ScreenUtil.createLinearLayout(context);
					viewHolder.tagsLL.addView(linearLayout);
				}
				TextView textView = ScreenUtil.createTextView(context, value);
				linearLayout.addView(textView);
			}
			viewHolder.tagsLL.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tagsLL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is cast straight to Patient; a view with no tag is ignored.
		Patient patient = (Patient) v.getTag();
		if (patient != null) {
			// A message with what 55 carries the patient under the key "patient".
			Message msg = handler.obtainMessage(55);
			Bundle bundle = msg.getData();
			bundle.putSerializable("patient", patient);
			msg.sendToTarget();
		}
	}

	public List<Patient> getList() {
		return list;
	}

	public void setList(List<Patient> list) {
		this.list = list;
	}

}
