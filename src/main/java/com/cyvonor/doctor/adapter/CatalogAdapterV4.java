/*
 * Renders DrugCatalog names as rows and highlights the one whose catalog id equals selectedItem
 * with a white background and green text. Other rows get the bg_gray background and the c7 text
 * color. The divider view is looked up but its visibility is never changed here. A bgColor of
 * "white" overrides every row's background after the selection choice.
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
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.util.UtilString;

import java.util.List;

public class CatalogAdapterV4 extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DrugCatalog> list;
	private String selectedItem;
	private String bgColor;
	private Context context;

	public  CatalogAdapterV4(Context context, List<DrugCatalog> list, String selectedItem, String bgColor){
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedItem = selectedItem;
		this.bgColor = bgColor;
		this.context = context;
	}

	/**
	 * Expects a catalog id; the view changes only after the caller notifies the adapter.
	 */
	public void setSelectedItem(String selectedItem){
		this.selectedItem = selectedItem;
	}

	public int getCount() {
		if(list!=null)return list.size();
		else return 0;
	}

	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for all positions.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// The holder is built once per inflated row and reused through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_catalog_list_v4, null);
			holder = new ViewHolder();
			holder.nameTV = convertView.findViewById(R.id.catalog_name_tv);
			holder.bgLL = convertView.findViewById(R.id.catalog_ll);
			holder.lineLL = convertView.findViewById(R.id.catalog_line_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = list.get(position).getCatalogName();
		String id = list.get(position).getCatalogId();
		holder.nameTV.setText(name);
		// Normalises a null selection to "" in the field, so id.equals is always called with a
		// non-null argument.
		if(selectedItem==null)selectedItem = "";
		// Only background and text color mark the selection; the divider keeps whatever visibility
		// the layout gave it.
		if(id.equals(selectedItem)){
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
		}
		else{
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
		}

		// Runs last, so "white" makes all backgrounds white and leaves text color as the only
		// selection cue.
		if(!UtilString.isBlank(this.bgColor) &&this.bgColor.equals("white")){
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		return convertView;
	}

	private class ViewHolder{
		TextView nameTV;
		LinearLayout bgLL;
		View lineLL;
	}

}
