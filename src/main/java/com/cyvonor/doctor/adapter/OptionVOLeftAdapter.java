/*
 * Renders a list of option names where the row whose name equals selectedItem is highlighted with
 * a white background, green text and a hidden divider. Every other row gets a gray background, the
 * c7 text color and a visible divider. setSelectedItem only changes the stored name, so the caller
 * must refresh the list to redraw. A bgColor of "white" then turns every row's background white.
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
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;

import java.util.List;

public class OptionVOLeftAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<OptionVO> list;
	/**
	 * Matched against item names, not positions, so items with the same name are highlighted
	 * together.
	 */
	private String selectedItem;
	private Context context;
	private String bgColor;
	public OptionVOLeftAdapter(Context context, List<OptionVO> receiverInfos,
								String selectedItem, String bgColor) {
		this.inflater = LayoutInflater.from(context);
		this.list = receiverInfos;
		this.selectedItem = selectedItem;
		this.bgColor = bgColor;
		this.context = context;
	}
	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}
	@Override
	public int getCount() {
		if(list != null)
			return list.size();
		else
			return 0;
	}

	/**
	 * getItem always returns null and every id is 0, so callers must read items from their own
	 * list.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.adaptor_optionvo_left, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.catalog_name_tv);
			holder.bgLL = (LinearLayout) convertView
					.findViewById(R.id.catalog_ll);
			holder.lineLL = (LinearLayout) convertView
					.findViewById(R.id.catalog_line_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String itemName = list.get(position).getName();
		holder.nameTV.setText(itemName);
		
		// A null item name throws NullPointerException here, because equals is called on the name
		// itself.
		if (itemName.equals(selectedItem)) {
			holder.lineLL.setVisibility(View.INVISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources()
					.getColor(R.color.white));
			holder.nameTV.setTextColor(context.getResources()
					.getColor(R.color.green_default));
		} else {
			holder.lineLL.setVisibility(View.VISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources()
					.getColor(R.color.background_gray5));
			holder.nameTV.setTextColor(context.getResources()
					.getColor(R.color.c7));
		}

		// This runs after the selection colors are set, so "white" overrides the gray background
		// of unselected rows. A blank value or any other string keeps the selection colors.
		if (!UtilString.isBlank(bgColor)) {
			if (bgColor.equals("white"))
				holder.bgLL.setBackgroundColor(context.getResources()
						.getColor(R.color.white));
		}

		return convertView;
	}

	private class ViewHolder {
		TextView nameTV;
		LinearLayout bgLL;
		LinearLayout lineLL;
	}
}
