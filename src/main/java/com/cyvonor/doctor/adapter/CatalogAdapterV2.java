/*
 * Renders DrugCatalog entries as rows showing each catalog's name, highlighting the row whose
 * catalog id equals selectedItem. The highlighted row gets a white background and green text and
 * hides its divider; other rows get a gray background, the c7 text color and a visible divider. A
 * bgColor of "white" then forces every background to white.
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

public class CatalogAdapterV2 extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DrugCatalog> list;
	private String selectedItem;
	private String bgColor;
	private Context context;

	public  CatalogAdapterV2(Context context, List<DrugCatalog> list, String selectedItem, String bgColor){
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedItem = selectedItem;
		this.bgColor = bgColor;
		this.context = context;
	}

	/**
	 * Takes a catalog id, not a name; callers must refresh the view afterwards.
	 */
	public void setSelectedItem(String selectedItem){
		this.selectedItem = selectedItem;
	}

	public int getCount() {
		if(list!=null)return list.size();
		else return 0;
	}

	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every row, so selection handling has to
		// use positions or the list itself.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Row views are found once per inflated row and cached in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_catalog_list_v2, null);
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
		// A null selection is replaced in the field itself, so getSelectedItem-style reads later
		// see "" rather than null.
		if(selectedItem==null)selectedItem = "";
		// Matching is on the id, not the displayed name; a null id from the model throws here.
		if(id.equals(selectedItem)){
			holder.lineLL.setVisibility(View.INVISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
		}
		else{
			holder.lineLL.setVisibility(View.VISIBLE);
			holder.bgLL.setBackgroundColor(context.getResources().getColor(R.color.background_gray5));
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
		}

		// Applied after the selection branch, so "white" leaves only the text color to mark the
		// selected row.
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
