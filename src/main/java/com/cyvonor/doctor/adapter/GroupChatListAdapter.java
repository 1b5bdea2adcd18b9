/*
 * Shows query records, each row switching between a loading panel with a progress bar while the
 * request status is 0 and a result panel with date, ID number, name, sex and supplier otherwise.
 * Progress for loading rows runs through an AsyncProgressLoader. The loader reports back through
 * MyCallBack with the bar and percentage text to update. The list is held by reference and changed
 * in place by addItem and removeAll, so notifyDataSetChanged must follow for the rows to match it.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.QueryRecord;
import com.cyvonor.util.AsyncProgressLoader;

import java.util.ArrayList;

/**
 * 界面头部测评记录列表
 * 
 * @功能介绍 显示已测评记录列表
 */
public class GroupChatListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<QueryRecord> list;
	private AssessmentRecordsHolder viewHolder;
	private Context context;
	AsyncProgressLoader asyncProgressLoader;

	public GroupChatListAdapter(Context context, ArrayList<QueryRecord> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		asyncProgressLoader = new AsyncProgressLoader();
	}

	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}

	@Override
	public int getCount() {

		return list != null ? list.size() : 0;
	}

	/**
	 * Clears the caller's own list, since it is held by reference.
	 */
	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	public void addItem(QueryRecord mQueryRecord) {
		// Inserting at index size appends the record to the end.
		list.add(list.size(), mQueryRecord);
	}

	@Override
	public long getItemId(int position) {

		// The position itself serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is printed, and the row is returned as far as it was bound.
		try {

			// A new row is inflated and its views kept in a holder; a recycled row brings its own.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_groupchat_list, null);
				viewHolder = new AssessmentRecordsHolder();
				viewHolder.haveLoaded = (RelativeLayout) convertView.findViewById(R.id.haveLoaded);
				viewHolder.loading = (RelativeLayout) convertView.findViewById(R.id.loading);
				viewHolder.togo = (ImageView) convertView.findViewById(R.id.togo);
				viewHolder.risklevel = (TextView) convertView.findViewById(R.id.risklevel);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.personid = (TextView) convertView.findViewById(R.id.personid);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.sex = (TextView) convertView.findViewById(R.id.sex);
				viewHolder.supplier = (TextView) convertView.findViewById(R.id.supplier);
				viewHolder.loadingprogress = (TextView) convertView.findViewById(R.id.loadingprogress);
				viewHolder.loading_time = (TextView) convertView.findViewById(R.id.loading_time);
				viewHolder.loading_personid = (TextView) convertView.findViewById(R.id.loading_personid);
				viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AssessmentRecordsHolder) convertView.getTag();
			}

			// Status 0 shows the loading panel. INVISIBLE keeps the hidden panel's space.
			if (list.get(position).getRequestStatus() == 0) {
				viewHolder.haveLoaded.setVisibility(View.INVISIBLE);
				viewHolder.loading.setVisibility(View.VISIBLE);
				viewHolder.loading_time.setText(list.get(position)
						.getRequestDate());
				viewHolder.loading_personid.setText(list.get(position)
						.getPersonIDNumber());
				// Progress runs on a 0 to 150 scale. Below 150 the loader continues from the
				// record's schedule. At 150 or more the bar stops at 149 and shows "99%", so a row
				// never reads complete while its status is 0.
				viewHolder.progress.setMax(150);

				if (list.get(position).getSchedule() < 150) {
					asyncProgressLoader.loadProgress(position, list.get(
							position).getSchedule(), new MyCallBack(),
							viewHolder.progress, viewHolder.loadingprogress);
				} else {
					viewHolder.progress.setProgress(149);
					viewHolder.loadingprogress.setText("99%");
				}
			} else {

				viewHolder.haveLoaded.setVisibility(View.VISIBLE);
				viewHolder.loading.setVisibility(View.INVISIBLE);
				// Ensure status 0 with a non-empty person name sets a 14.8 text size for the level
				// text.
				if (list.get(position).getEnsureStatus() == 0
						&& !"".equals(list.get(position).getPersonName())) {
					viewHolder.risklevel.setTextSize(14.8f);
				}
				viewHolder.risklevel.setText(getLevelString((list.get(position)
						.getTotalScore()), (list.get(position)
						.getRequestStatus()), (list.get(position)
						.getEnsureStatus()), (list.get(position)
						.getPersonName())));
				viewHolder.time.setText(list.get(position).getRequestDate());

				viewHolder.personid.setText(list.get(position)
						.getPersonIDNumber());
				viewHolder.name.setText(list.get(position).getPersonName());
				viewHolder.sex.setText(list.get(position).getSexType());
				viewHolder.supplier.setText(list.get(position)
						.getSupplierName());
				// The arrow shows for every finished status except 2.
				if (list.get(position).getRequestStatus() != 2) {
					viewHolder.togo.setVisibility(View.VISIBLE);
				} else {
					viewHolder.togo.setVisibility(View.INVISIBLE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private String getLevelString(int pro, int status, int ensure,
			String name) {

		return "";
	}

	/**
	 * Turns progress on the 150 scale into a whole percent, e.g. 75 gives 75*100/150 = 50, shown
	 * as "50%". Nothing happens when either view is null.
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {

		@Override
		public void loaded(Integer position, Integer progress,
				ProgressBar progressBar, TextView loadingPercents) {
			if (progressBar != null && loadingPercents != null) {
				progressBar.setProgress(progress);
				loadingPercents.setText((progress * 100 / 150) + "%");
			}
		}
	};

	/**
	 * Holds a record row's looked-up views for both panels, stored as the row's tag.
	 */
	class AssessmentRecordsHolder {
		RelativeLayout haveLoaded = null;
		RelativeLayout loading = null;
		ImageView riskbg = null;
		ImageView togo = null;
		TextView risklevel = null;
		TextView time = null;
		TextView personid = null;
		TextView name = null;
		TextView sex = null;
		TextView supplier = null;
		TextView loadingprogress = null;
		TextView loading_time = null;
		TextView loading_personid = null;
		ProgressBar progress = null;
	}
}
