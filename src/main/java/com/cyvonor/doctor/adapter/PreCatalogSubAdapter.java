/*
 * Supplies the sub-catalog cells for one parent row's grid, showing each name in a color set by
 * its showSub flag. A null list is replaced by an empty one, so getCount gives 0 instead of
 * failing. Clicks are handled by the listener the parent adapter sets on the grid.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Catalog;

import java.util.ArrayList;
import java.util.List;

public class PreCatalogSubAdapter extends BaseAdapter {

	private Handler handler;
	private int parentPos;
	private List<Catalog> mData;
	private Context context;

	public PreCatalogSubAdapter(Context context, List<Catalog> list) {
		if (list == null) {
			mData = new ArrayList<Catalog>();
		} else {
			mData = list;
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Catalog getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated and its holder kept in the tag; a recycled cell reuses the holder
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_pre_catalog_sub, null);
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.tv_catalog_name);
			holder.nameRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_catalog_parent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Catalog catalog = mData.get(position);
		holder.nameTV.setText(catalog.getName());
		// showSub equal to 1 marks the sub-catalog in green; null or any other value uses the
		// line_split color.
		if (catalog.getShowSub() != null && catalog.getShowSub() == 1) {
			holder.nameTV.setTextColor(context.getResources().getColor(
					R.color.green_default));
		} else {
			holder.nameTV.setTextColor(context.getResources().getColor(
					R.color.line_split));
		}
		return convertView;
	}

	static class ViewHolder {
		TextView nameTV;
		RelativeLayout nameRL;
	}

}
