/*
 * Shows one Hospital per row as a plain TextView built in code; a recycled view is reused and only
 * its text is reset.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.Hospital;

import java.util.List;

/**
 * 医院搜索结果列表：每行显示医院名称
 */
public class HospitalAdapter extends BaseAdapter {

	private final Context context;
	private final List<Hospital> list;

	public HospitalAdapter(Context context, List<Hospital> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			// The 14dp padding is converted to pixels once, when the view is first built, and
			// reused views keep it.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
			tv = new TextView(context);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setTextColor(Color.parseColor("#333333"));
		}
		String name = list.get(position).getHospitalName();
		// A null hospital name becomes an empty string, so a recycled row never shows the previous
		// hospital's name.
		tv.setText(name == null ? "" : name);
		return tv;
	}
}
