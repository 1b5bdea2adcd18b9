/*
 * Lists ExpressInfo entries, showing each entry's content as the name and its keyword in the
 * second text view.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ExpressInfo;

import java.util.List;

public class DiseaseAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExpressInfo> list;
	@SuppressWarnings("unused")
	private Context context;

	public DiseaseAdapter(Context context, List<ExpressInfo> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return list != null ? list.size() : 0;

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
		// Views are inflated once, and the holder with both text views is kept in the tag for
		// reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_disease_list,
					null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.catalog_name_tv);
			
			
			holder.icdTV = convertView.findViewById(R.id.tv_icd);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ExpressInfo part = list.get(position);
		holder.nameTV.setText(part.getContent());
		
		// A null keyword is shown as blank, so a recycled row doesn't keep the previous entry's
		// text.
		holder.icdTV.setText(part.getKeyword() != null?part.getKeyword() : "");
		return convertView;
	}

	/* 存放控件 的ViewHolder */
	private class ViewHolder {
		LinearLayout lineLL;
		LinearLayout bgLL;
		TextView nameTV;
		TextView icdTV;
	}

}
