/*
 * Shows the names of OptionVO items, one text row each, and lets callers add to or empty the list
 * through addItem and removeAll. Neither method calls notifyDataSetChanged, so the caller must do
 * that for the list to redraw. Rows are reused through a holder kept as the view's tag.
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

import java.util.ArrayList;

public class OptionVOAdapter  extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<OptionVO> list;
	/**
	 * Holds only the holder of the row being bound; each getView call overwrites it.
	 */
	private CityListHolder viewHolder;

	public OptionVOAdapter(Context context, ArrayList<OptionVO> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		if(list!=null)
			return list.size();
		else
			return 0;
	}
	/**
	 * This clears the same list object given to the constructor, so the caller's list is emptied
	 * too; with a null list it throws NullPointerException.
	 */
	public void removeAll(){
		list.clear();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void addItem(OptionVO optionVO){
		list.add(optionVO);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while binding, such as a position out of range, is printed and swallowed,
		// and convertView is returned as it stands at that point.
		try{
			OptionVO data = list.get(position);
			if (convertView == null) {
				viewHolder = new CityListHolder();
				convertView = inflater.inflate(R.layout.adaptor_option_vo, null);
				viewHolder.nameTV = convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);

			}else {
				viewHolder = (CityListHolder) convertView.getTag();
			}
			if (data != null){
				viewHolder.nameTV.setText(data.getName());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	class CityListHolder {
		TextView nameTV = null;
	}
}
