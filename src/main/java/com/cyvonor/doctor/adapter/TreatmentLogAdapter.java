/*
 * Lists OptionVO entries as rows with a name, a display name and a split line. The line is hidden
 * under the last row. The list passed in is used directly: removeAll and addItem change it in
 * place, and getCount and getView read it live.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;

import java.util.List;

/**
 * 诊疗记录
 *
 */

public class TreatmentLogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Holds the holder of the row bound most recently. getView overwrites it on each call.
	 */
	private ViewHolder viewHolder;
	private List<OptionVO> list;
	private Context context;
	
	public TreatmentLogAdapter(Context ctx, List<OptionVO> list) {
		this.context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	/**
	 * Clears the caller's list itself. The list view redraws only after notifyDataSetChanged is
	 * called.
	 */
	public void removeAll() {
		list.clear();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(OptionVO item) {
		list.add(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView nameTV = null;
		TextView serviceTimesTV = null;
		View lineV = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while binding is printed, and the view is returned as it stands.
		try {
			OptionVO data = list.get(position);
			// A new row caches its three child views in a ViewHolder stored as the tag. A recycled
			// row gets them back from the tag instead of calling findViewById again.
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adaptor_treatment_log, null);
				viewHolder.nameTV = convertView.findViewById(R.id.tv_name);
				viewHolder.serviceTimesTV = convertView.findViewById(R.id.tv_service_times);
				viewHolder.lineV = convertView.findViewById(R.id.v_split);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if(data != null) {
				viewHolder.nameTV.setText(data.getName());
				viewHolder.serviceTimesTV.setText(data.getDisplayName());
				// With 4 items, only position 3 hides the line. The else branch is needed because
				// a recycled view may still have GONE from when it was the last row.
				if(position == list.size()-1) {
					viewHolder.lineV.setVisibility(View.GONE);
				} else {
					viewHolder.lineV.setVisibility(View.VISIBLE);
				}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	

}
