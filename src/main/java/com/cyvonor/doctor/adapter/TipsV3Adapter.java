/*
 * Shows each ExpressInfo as a title and content pair in the adapter_tips_v3 layout. A null list
 * gives zero rows, and each call builds a new view.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ExpressInfo;

import java.util.List;

public class TipsV3Adapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExpressInfo> mList;
	private Context context;

	public TipsV3Adapter(Context c, List<ExpressInfo> mList) {
		inflater = LayoutInflater.from(c);
		this.mList = mList;
		this.context = c;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public ExpressInfo getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpressInfo info=mList.get(position);
			// convertView is always replaced by a freshly inflated view, so nothing is recycled
			// between rows.
			convertView = inflater.inflate(R.layout.adapter_tips_v3, null);

		TextView titleTV = convertView.findViewById(R.id.tv_title);
		TextView contentTV = convertView.findViewById(R.id.tv_content);

		// A null title or content is shown as an empty string.
		titleTV.setText(info.getTitle() != null ? info.getTitle() : "");
		contentTV.setText(info.getContent() != null ? info.getContent(): "");

		return convertView;
	}
}
