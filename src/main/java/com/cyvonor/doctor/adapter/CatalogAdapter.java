/*
 * Renders a list of catalog names as rows, highlighting the row whose name equals selectedItem.
 * The highlighted row gets a white background and green text and hides its divider; every other
 * row gets a gray background, the c7 text color and a visible divider. A bgColor of "white" forces
 * every row's background to white after that choice.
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
import com.cyvonor.util.UtilString;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> list;
	private String selectedItem;
	private String bgColor;
	private Context context;
	
	public  CatalogAdapter(Context context,List<String> list,String selectedItem,String bgColor){
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedItem = selectedItem;
		this.bgColor = bgColor;
		this.context = context;
	}
	
	/**
	 * Only changes the field; rows restyle on the next getView, so callers must call
	 * notifyDataSetChanged.
	 */
	public void setSelectedItem(String selectedItem){
		this.selectedItem = selectedItem;
	}
	
	public int getCount() {
		if(list!=null)return list.size();
		else return 0;
	}

	public Object getItem(int position) {
		// getItem always returns null and getItemId always returns 0, so callers identify rows by
		// position alone.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Views are looked up once when a row is first inflated, then read back from the tag on
		// reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_catalog_list, null);
			holder = new ViewHolder();
			holder.nameTV = convertView.findViewById(R.id.catalog_name_tv);
			holder.bgLL = convertView.findViewById(R.id.catalog_ll);
			holder.lineLL = convertView.findViewById(R.id.catalog_line_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String name = list.get(position);
		holder.nameTV.setText(name);
		// The selection is matched by exact name text; duplicate names would all be highlighted.
		if(name.equals(selectedItem)){
			holder.lineLL.setVisibility(View.INVISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
		}
		else{
			holder.lineLL.setVisibility(View.VISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.background_gray5));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
		}
		
		// This runs after the selection branch, so with "white" every background is white and the
		// selection shows only through text color and divider.
		if(!UtilString.isBlank(this.bgColor) &&this.bgColor.equals("white")){
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView nameTV;
		LinearLayout bgLL;
		LinearLayout lineLL;
	}

}
