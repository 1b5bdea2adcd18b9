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
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 服务医生
 *
 */

public class ServiceDoctorAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	protected List<Doctor> list;
	private Context context;
	private ImageDownLoader mImageDownLoader;
	private DoctorListHolder viewHolder;
	private Handler handler;
	public ServiceDoctorAdapter(Context c, List<Doctor> data) {

		context = c;
		inflater = LayoutInflater.from(c);
		mImageDownLoader = new ImageDownLoader(c);
		this.list = data;
		handler = handler;

	}

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than failing.
		return list != null ? list.size() : 0;
	}

	public List<Doctor> getList() {
		return list;
	}

	public void setList(List<Doctor> list) {
		this.list = list;
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	class DoctorListHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ImageView divider = null;
		TextView professionalTV=null;
		RelativeLayout otherInfoRL=null;
		TextView rateTV=null;
		TextView questionNumTV=null;
	}

	

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_service_doctor, null);
		}
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = convertView.findViewById(R.id.tv_doctor_name);
			viewHolder.departmentName = convertView.findViewById(R.id.tv_hospital_info);
			viewHolder.professionalTV=convertView.findViewById(R.id.tv_professional);
		
			viewHolder.otherInfoRL=convertView.findViewById(R.id.rl_other_info);
			viewHolder.questionNumTV=convertView.findViewById(R.id.unread_num);			
			convertView.setTag(viewHolder);
		}
		try {
			Doctor data = list.get(position);
			if (data != null) {
				viewHolder.doctorName.setText(data.getName());
				viewHolder.professionalTV.setText(data.getDepartmentName()!=null?data.getDepartmentName():"");
				viewHolder.departmentName.setText(data.getHospitalName());
				// Rows flagged with 1 show the extra info block and always hide the count; a null
				// flag counts as unflagged.
				if(data.getAssServiceDoc()!=null&&data.getAssServiceDoc()==1){
					viewHolder.otherInfoRL.setVisibility(View.VISIBLE);
					viewHolder.questionNumTV.setVisibility(View.GONE);
				}else{
					viewHolder.otherInfoRL.setVisibility(View.GONE);
					// With no positive unread count the badge keeps whatever visibility and text
					// the recycled row last had.
					if(data.getAssUnreadNum()!=null&&data.getAssUnreadNum()>0){
						viewHolder.questionNumTV.setVisibility(View.VISIBLE);
						viewHolder.questionNumTV.setText(""+data.getAssUnreadNum());
					}
				}	
				String imageUrl = data.getPic();
				// relative paths are served from the image host
				if(imageUrl != null && imageUrl.indexOf("http") < 0) {
					imageUrl = "https://img.example" + imageUrl;
				}

				// Any pending load is cleared and the default icon set before any load, so a row
				// without a picture never shows a recycled doctor's photo.
				Glide.with(context).clear(viewHolder.doctorIcon);
				viewHolder.doctorIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_doctor));

				if (imageUrl != null && !imageUrl.equals("")) {
					imageUrl = MyApplication.getInstance().parseAnanUrl(imageUrl);
					// The thumbnail at 0.25 shows a quarter-size image first, and the placeholder
					// covers the wait for the full one.
					Glide.with(context).load(imageUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.drawable.icon_doctor)
							.into(viewHolder.doctorIcon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
