/*
 * Lists parent catalogs, each row holding its own grid of sub-catalogs that can be expanded or
 * collapsed. For each row, getView binds a PreCatalogSubAdapter to the row's grid and sizes the
 * grid to the summed height of its items. It then shows or hides the grid by the catalog's showSub
 * flag. A tap on a sub-catalog is not handled here: it goes to the caller's handler with the
 * parent and item positions, and the caller decides what changes and redraws.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Catalog;

import java.util.ArrayList;
import java.util.List;

public class PreCatalogAapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Catalog> list;
	private ViewHolder viewHolder;
	private Context context;
	private Catalog catalog = null;
	private Handler handler;


	public PreCatalogAapter(Context context, Handler handler, List<Catalog> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		 if (list != null) {
			 return list.size();
		 } else {
				return 0;
		 }
	}

	/**
	 * removeAll and addItem change the caller's list directly and do not notify, so the caller
	 * must call notifyDataSetChanged afterwards.
	 */
	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(Catalog pre) {
		list.add(pre);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int parentPos, View convertView, ViewGroup parent) {

		try {
			// Each call inflates a fresh row and ignores convertView, so no state from a recycled
			// row carries into this one.
			catalog = list.get(parentPos);
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adaptor_pre_catalog, null);
			viewHolder.gridView = (GridView) convertView
					.findViewById(R.id.gv_worktime);
			viewHolder.nameTV = (TextView) convertView
					.findViewById(R.id.tv_hospital_name);
			viewHolder.parentRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_catalog_parent);
			viewHolder.gridViewRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_grid_view);

			viewHolder.rightIv = (ImageView) convertView
					.findViewById(R.id.iv_toright);

			// The tag holds the parent position rather than a holder.
			convertView.setTag(parentPos);
			if (catalog != null) {
				viewHolder.nameTV.setText(catalog.getName());

				int height = 0;

				if (catalog.getSubCatalogs() != null
						&& catalog.getSubCatalogs().size() > 0) {
					viewHolder.subList = catalog.getSubCatalogs();
					viewHolder.subAdapter = new PreCatalogSubAdapter(context,
							viewHolder.subList);
					viewHolder.gridView.setAdapter(viewHolder.subAdapter);
					viewHolder.subAdapter.notifyDataSetChanged();

					// The listener captures this row's parentPos, so each grid reports its own
					// parent; message 200 carries "parentPos" and "itemPos".
					viewHolder.gridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parentView, View arg1,
										int itemPos, long arg3) {
									Message msg = handler.obtainMessage(200);
									msg.getData().putInt("parentPos", parentPos);
									msg.getData().putInt("itemPos", itemPos);
									handler.sendMessage(msg);
								}
							});
					height = rebuildGridViewHeight(viewHolder.gridView);
				}

				// The wrapper takes the summed grid height, or 0 when the catalog has no
				// sub-catalogs.
				ViewGroup.LayoutParams rlParam = viewHolder.gridViewRL.getLayoutParams();
				rlParam.height = height;
				viewHolder.gridViewRL.setLayoutParams(rlParam);
				// Only showSub equal to 1 expands the row: the grid shows, the name turns green,
				// and the arrow points down if there are sub-catalogs. Otherwise the grid is gone,
				// the name takes the line_split color and the arrow points right.
				if (catalog.getShowSub() != null && catalog.getShowSub() == 1) {
					viewHolder.gridViewRL.setVisibility(View.VISIBLE);
					viewHolder.nameTV.setTextColor(context.getResources()
							.getColor(R.color.green_default));
					if (catalog.getSubCatalogs() != null
							&& catalog.getSubCatalogs().size() > 0)
						viewHolder.rightIv.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.down_gray_12));
				} else {
					viewHolder.gridViewRL.setVisibility(View.GONE);
					viewHolder.nameTV.setTextColor(context.getResources()
							.getColor(R.color.line_split));
					viewHolder.rightIv.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.right_gray_12));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	}

	class ViewHolder {
		GridView gridView = null;
		TextView nameTV = null;
		RelativeLayout parentRL = null;
		RelativeLayout gridViewRL = null;
		PreCatalogSubAdapter subAdapter;
		ImageView rightIv;
		List<Catalog> subList = new ArrayList<Catalog>();
	}

	/**
	 * Measures every item with an unspecified size, adds their heights, and sets the sum as the
	 * grid height so the grid can sit inside a scrolling list; e.g. three items of 40 px give 120.
	 * Heights are added per item, not per grid row. Returns 0 when there is no adapter, and a
	 * failure leaves the total gathered so far.
	 */
	public int rebuildGridViewHeight(GridView view) {
		int totalHeight = 0;
		try {
			ListAdapter ladapter = view.getAdapter();
			if (ladapter == null) {
				return 0;
			}
			for (int i = 0; i < ladapter.getCount(); i++) {
				View v = ladapter.getView(i, null, view);
				v.measure(0, 0);
				totalHeight += v.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = totalHeight;
			view.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalHeight;
	}

	private PreCatalogSubAdapter initGridView(Catalog catalog) {
			return new PreCatalogSubAdapter(context, catalog.getSubCatalogs());
	}


}
