/*
 * Binds a list of AdviceVO entries to grid cells, each showing the entry's title in one text view
 * and colored by its selected code and availability.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AdviceVO;

import java.util.List;

public class DayGridAdapter extends BaseAdapter {
	private List<AdviceVO> mData;
	private Context context;

	public DayGridAdapter(Context context, List<AdviceVO> mData) {
		this.mData = mData;
		this.context = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public AdviceVO getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// The holder is kept as the view's tag, so the findViewById lookup runs only when a cell
		// is first inflated.
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = View.inflate(parent.getContext(), R.layout.adapter_vedio_day_grid_item, null);
			mHolder.dateTV = convertView.findViewById(R.id.tv_date);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		AdviceVO vo = mData.get(position);
		mHolder.dateTV.setText(vo.getTitle());
		// Selected "Y" takes priority: the cell is green with white text, whatever its
		// availability.
		if(vo.getSelected() != null && vo.getSelected().equals("Y")) {
			mHolder.dateTV.setBackgroundColor(context.getResources().getColor(R.color.green_default));
			mHolder.dateTV.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			// "C" gives a light blue background and anything else white; both use gray13 text.
			if(vo.getSelected() != null && vo.getSelected().equals("C")){
				mHolder.dateTV.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
				mHolder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
			} else {
				mHolder.dateTV.setBackgroundColor(context.getResources().getColor(R.color.white));
				mHolder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
			}
			// A missing or zero avail then replaces only the background with gray. For example,
			// selected "C" with avail 0 ends with a gray background and gray13 text.
			if(vo.getAvail() == null || vo.getAvail() == 0) {
				mHolder.dateTV.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
			}
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView weekTV;
		TextView dateTV;
	}
}
