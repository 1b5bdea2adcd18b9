/*
 * Shows chat groups as list rows with the group name, the owner's name and a round avatar loaded
 * by Glide. getView reuses a recycled row, finds or builds a holder through the view's tag, then
 * binds the group at that position. Any exception while binding is printed and the row is returned
 * as it stands. The view type methods declare a single row layout.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class ChatGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	protected List<ChatGroup> list;

	private DoctorListHolder viewHolder;
	private Handler handler;

	private ImageDownLoader mImageDownLoader;

	public ChatGroupAdapter(Context context, List<ChatGroup> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private final static int USER_TYPE = 1;

	@Override
	public int getItemViewType(int position) {

		return USER_TYPE;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int tempPosition = position;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_chat_group, null);
		}
		// Holder creation depends on the tag rather than on inflation, so any view without a
		// holder gets one here; the shared field only holds the holder for the row currently being
		// bound.
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();

			viewHolder.groupIV = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.groupNameTV = (TextView) convertView
					.findViewById(R.id.tv_doctor_name);
			viewHolder.ownerTV = (TextView) convertView
					.findViewById(R.id.tv_hospital_info);

			viewHolder.divider = (ImageView) convertView
					.findViewById(R.id.divider_iv);
			convertView.setTag(viewHolder);
		}
		try {
			ChatGroup group = list.get(tempPosition);
			if (group != null) {
				viewHolder.groupNameTV.setText(group.getName());
				// A missing owner name shows as the label alone instead of the text null.
				viewHolder.ownerTV.setText("群主："+(group.getDoctorName()!=null?group.getDoctorName():""));
				String pic = group.getPic();
				// A picture path without http in it is treated as relative and prefixed with the
				// media host before loading.
				if(pic.indexOf("http")<0) {
					pic = "https://media.example"+ pic;
				}
				if (pic != null && !pic.equals("")) {
					String anAnUrl = MyApplication.getInstance().parseAnanUrl(pic);

					// Glide first shows a quarter-size thumbnail, crops the image to a circle,
					// caches both source and result on disk, and shows the doctor icon until the
					// load finishes.
					Glide.with(context)
							.load(anAnUrl)
							.thumbnail(0.25f)
							.circleCrop()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.drawable.icon_doctor)
							.into(viewHolder.groupIV);
				}


			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class DoctorListHolder {

		ImageView groupIV = null;
		TextView groupNameTV = null;
		TextView ownerTV = null;

		ImageView divider = null;

	}

}
