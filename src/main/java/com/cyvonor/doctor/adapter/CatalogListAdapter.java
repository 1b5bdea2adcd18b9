/*
 * Feeds a list widget with one row per drug catalog entry, showing each entry's catalog name. Rows
 * are inflated once and recycled through a holder kept in the view's tag, so getView looks up
 * child views only for a freshly inflated row.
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

import java.util.List;

public class CatalogListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<DrugCatalog> list;
	private Context context;
	public CatalogListAdapter(Context context, List<DrugCatalog> list) {

		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the widget shows no rows instead of failing.
		if (list != null) {
			return list.size();
		}
		return 0;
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

		ViewHolder holder = null;

		// Lookups run only for a fresh view; a recycled view already carries its holder in its
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_catalog_list_v3,
					null);
			holder = new ViewHolder();

			holder.nameTV = (TextView) convertView
					.findViewById(R.id.catalog_name_tv);
			holder.bgLL = (LinearLayout) convertView
					.findViewById(R.id.catalog_ll);
			holder.lineLL = convertView.findViewById(R.id.catalog_line_ll);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String catalogName = list.get(position).getCatalogName();

		list.get(position).getCatalogId();
		
		holder.nameTV.setText(catalogName);

		return convertView;
	}

	/**
	 * Caches the row's child views so each is found once per inflated row.
	 */
	private class ViewHolder {

		TextView nameTV;
		LinearLayout bgLL;
		View lineLL;
	}

}
