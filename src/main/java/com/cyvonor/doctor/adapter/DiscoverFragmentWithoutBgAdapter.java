/*
 * Shows discover entries with a row layout chosen by viewType, and can enlarge titles from a
 * per-account preference. The constructor reads the login name from the "data" preferences, and
 * getView builds the font key from it. With a null context, both stay unset and titles keep the
 * layout's size.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DiscoverFragmentItemBean;

import java.util.List;

public class DiscoverFragmentWithoutBgAdapter extends BaseAdapter {
	private List<DiscoverFragmentItemBean> mData;
	private int viewType;
	private SharedPreferences sharedata;
	private String doctorAccountNo;

	public DiscoverFragmentWithoutBgAdapter(Context context, int viewType, List<DiscoverFragmentItemBean> mData) {
		this.mData = mData;
		this.viewType = viewType;
		if(context != null) {
			sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			doctorAccountNo = sharedata.getString("loginname", "");
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DiscoverFragmentItemBean getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView == null) {
			mHolder = new ViewHolder();
			// viewType 2 uses the v2 layout and binds no unread view, so ivUnRead stays null for
			// those rows; 3 and every other value use the layout with the badge.
			if(this.viewType == 2) {
				convertView = View.inflate(parent.getContext(), R.layout.adapter_discover_item_without_bg_v2, null);
				mHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
				mHolder.tvTitle = convertView.findViewById(R.id.tv_title);
			} else if (this.viewType == 3) {
				convertView = View.inflate(parent.getContext(), R.layout.adapter_discover_item_without_bg, null);
				mHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
				mHolder.tvTitle = convertView.findViewById(R.id.tv_title);
				mHolder.ivUnRead = convertView.findViewById(R.id.iv_unread);
			} else {
				convertView = View.inflate(parent.getContext(), R.layout.adapter_discover_item_without_bg, null);
				mHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
				mHolder.tvTitle = convertView.findViewById(R.id.tv_title);
				mHolder.ivUnRead = convertView.findViewById(R.id.iv_unread);
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		DiscoverFragmentItemBean bean = mData.get(position);
		mHolder.tvTitle.setText(bean.getTitle());
		mHolder.ivIcon.setBackgroundResource(bean.getIconID());
		// Enlarged sizes are in points: 16, or 13 for viewType 2.
		int initTextSize = 16;
		if(this.viewType == 2) {
			initTextSize = 13;
		}
		//增大字体
		int showBigFont = 0;
		if(sharedata != null) {
			// The flag is read on every bind, so a change to the preference shows the next time
			// rows are drawn.
			showBigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
		}
		// Only the value 1 sets the size; any other value leaves the current size as it is.
		if(showBigFont == 1) {
			mHolder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, initTextSize);
		}
		// Skips the badge for v2 rows, whose holder has no unread view.
		if(mHolder.ivUnRead != null) {
			if(bean.isHasUnRead()) {
				mHolder.ivUnRead.setVisibility(View.VISIBLE);
			} else {
				mHolder.ivUnRead.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	static class ViewHolder {
		ImageView ivIcon;
		ImageView ivUnRead;
		TextView tvTitle;
	}
}
