/*
 * Shows a list of discover entries, each with a title, an icon resource and an unread badge,
 * reusing row views through a holder kept in the view's tag.
 */
package com.cyvonor.doctor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DiscoverFragmentItemBean;

import java.util.List;

public class DiscoverFragmentAdapter extends BaseAdapter {
	private List<DiscoverFragmentItemBean> mData;

	public DiscoverFragmentAdapter(List<DiscoverFragmentItemBean> mData) {
		this.mData = mData;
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
			
			convertView = View.inflate(parent.getContext(), R.layout.adapter_discover_item, null);
			mHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
			mHolder.tvTitle = convertView.findViewById(R.id.tv_title);
			mHolder.ivUnRead = convertView.findViewById(R.id.iv_unread);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		DiscoverFragmentItemBean bean = mData.get(position);
		mHolder.tvTitle.setText(bean.getTitle());
		// The icon is applied as the view's background, from the resource id in the bean.
		mHolder.ivIcon.setBackgroundResource(bean.getIconID());
		// Badge visibility is set in both branches because a recycled row may still show the
		// previous entry's badge.
		if(bean.isHasUnRead()) {
			mHolder.ivUnRead.setVisibility(View.VISIBLE);
		} else {
			mHolder.ivUnRead.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	static class ViewHolder {
		ImageView ivIcon;
		ImageView ivUnRead;
		TextView tvTitle;
	}
}
