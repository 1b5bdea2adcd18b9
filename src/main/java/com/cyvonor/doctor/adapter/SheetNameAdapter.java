/*
 * Shows each ExpressInfo as one row by inflating adapter_sheet_name and putting the item's content
 * text into its name TextView. A null list gives zero rows, and getItem and getView read the list
 * the caller passed in without copying it.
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

public class SheetNameAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExpressInfo> mList;
	private Context context;

	public SheetNameAdapter(Context c, List<ExpressInfo> mList) {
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
		// A recycled row is reused as it is. This works because every row uses the same layout,
		// and getView rewrites the text each time.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_sheet_name, null);			
		}
		TextView nameTV=convertView.findViewById(R.id.name);
		View dotV =convertView.findViewById(R.id.dot_view);
		// Only the content is shown. The dot view is looked up but left as the layout defines it.
		nameTV.setText(info.getContent());
		return convertView;
	}



}
