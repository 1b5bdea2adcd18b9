/*
 * Binds Doctor records to rows of one layout for a ListView, showing name, title, department with
 * hospital, and a circular avatar loaded by Glide. The ListView asks getCount for the size and
 * then calls getView for each visible row. getView reuses a recycled row and the view holder
 * cached in its tag, then fills it from list.get(position). The list reference is shared with the
 * caller and not copied, and setList swaps it without notifying the ListView.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Doctor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 已添加医生
 */
public class DoctorFriendAdapter extends BaseAdapter  {
	
	protected List<Doctor> list;
	private LayoutInflater inflater;

	/**
	 * Holder of the row being bound, reassigned at the start of every getView call, so it is only
	 * meaningful during that call.
	 */
	private DoctorListHolder viewHolder;

	private Context context;
	private Handler handler;

	public DoctorFriendAdapter(Context context, List<Doctor> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
	}

	/**
	 * A null list counts as empty, so no rows are requested and getItem is not reached through the
	 * ListView.
	 */
	public int getCount() {
        if(list != null){
            return list.size();
        }
		return 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return  position;
	}

	// ==============================ViewHolder==================================================================
	class DoctorListHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ImageView divider= null;
		TextView professionalTV = null;    //职称
		RelativeLayout otherInfoRL = null;    //评分、问题数
		TextView rateTV=null;
		TextView questionNumTV=null;
	}

	/**
	 * Every row shares one layout, so recycling treats all rows alike.
	 */
	public int getItemViewType(int position) {
		return 1;
	}

	public int getViewTypeCount() {
		return 1;
	}

	// ===============================================用户记录==========================================================
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_doctor_friend, null);
		}
		// A recycled row already carries its holder in the view tag; a freshly inflated row has
		// none, so the view lookups below run once per inflated view.
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.tv_doctor_name);
			viewHolder.departmentName = (TextView) convertView
					.findViewById(R.id.tv_hospital_info);
			viewHolder.divider= (ImageView) convertView
					.findViewById(R.id.divider_iv);

            viewHolder.professionalTV = convertView.findViewById(R.id.tv_professional);
            viewHolder.otherInfoRL= (RelativeLayout) convertView
                    .findViewById(R.id.rl_other_info);
            viewHolder.rateTV = convertView.findViewById(R.id.tv_rate);
			viewHolder.questionNumTV = convertView.findViewById(R.id.tv_question_num);

			convertView.setTag(viewHolder);
		}
		// Any exception while binding is printed and swallowed, and the row is returned as far as
		// it was filled.
		try {
			Doctor doctor = list.get(position);
			// A null entry returns the row without binding any doctor data.
			if (doctor == null)
                return convertView;

				viewHolder.doctorName.setText(doctor.getName());
				// A missing title is shown as empty text, so the previous row's title is not kept.
				viewHolder.professionalTV.setText(doctor.getProfessional()!=null ? doctor.getProfessional():"");
				viewHolder.departmentName.setText(doctor.getDepartmentName()+" "+doctor.getHospitalName());

                String pic=doctor.getPic();
                // The default icon is set first so it shows until Glide finishes. Glide loads a
                // quarter-size thumbnail ahead of the full image, crops it to a circle and caches
                // both the source and the transformed result on disk.
                viewHolder.doctorIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_doctor));
                String url = MyApplication.getInstance().parseAnanUrl(pic);
                Glide.with(context)
                        .load(url)
                        .thumbnail(0.25f)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.doctorIcon);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public List<Doctor> getList() {
		return list;
	}

	/**
	 * Replaces the reference only; the ListView is not notified here.
	 */
	public void setList(List<Doctor> list) {
		this.list = list;
	}

}
