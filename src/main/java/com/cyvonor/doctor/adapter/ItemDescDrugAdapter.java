/*
 * Shows a list of drugs as one text line per row, built from each Drug's name, quantity and unit.
 * The constructor swaps a null list for an empty one, so getCount and getView need no null checks,
 * and getView recycles rows through a ViewHolder kept in the view's tag.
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
import com.cyvonor.model.Drug;

import java.util.ArrayList;
import java.util.List;

public class ItemDescDrugAdapter extends BaseAdapter{

	private List<Drug> mData;
	private Context context;
	private Handler handler;
	private int parentPos;
	
	/**
	 * The given list is kept by reference, so changes made to it show up once the list view
	 * refreshes.
	 */
	public ItemDescDrugAdapter(Context context,List<Drug> data){
		if(data == null){
			this.mData = new ArrayList<Drug>();
		}else{
			this.mData = data;
		}
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Drug getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView nameTV;
		RelativeLayout nameRL;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up only once; a recycled row gets its
		// holder back from the tag.
		if(null == convertView){
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_desc, null);
			holder.nameTV = convertView.findViewById(R.id.tv_catalog_name);
			holder.nameRL = convertView.findViewById(R.id.rl_catalog_parent);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Drug bean = mData.get(position);
		StringBuilder catalogItemNameSb = new StringBuilder();
		// Quantity and unit are joined with no space, e.g. name "Aspirin", qty 2, unit "tablets"
		// gives "Aspirin 2tablets"; a null part is appended as the text "null".
		catalogItemNameSb.append(bean.getDrugName()).append(" ").append(bean.getQty()).append(bean.getUnit());
		holder.nameTV.setText(catalogItemNameSb.toString());
		
		return convertView;
	}

}
