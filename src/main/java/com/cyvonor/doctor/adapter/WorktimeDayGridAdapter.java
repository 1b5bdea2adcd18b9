/*
 * Fills a grid with one cell per AdviceVO from a list the caller supplies. getView inflates a cell
 * layout or reuses a recycled one, then styles it by the item's selected flag. Selected cells turn
 * green with white text and show a half-day marker taken from the item's value. Other cells are
 * white with grey text and no marker, and their background turns bg_gray when avail is null or 0.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AdviceVO;

import java.util.List;

public class WorktimeDayGridAdapter extends BaseAdapter {

	/**
	 * Kept by reference, not copied, and must be non-null because getCount calls size on it
	 * directly.
	 */
	private List<AdviceVO> mData;
	/**
	 * Used only to look up colour resources when styling each cell.
	 */
	private Context context;

	public WorktimeDayGridAdapter(Context context, List<AdviceVO> data) {
		mData = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public AdviceVO getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids follow list order.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new view is inflated only when there is nothing to recycle, and its looked-up child
		// views are kept in the tag so later calls skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_worktime_day_grid_item, null);
			holder.dateTV = convertView.findViewById(R.id.tv_date);
			holder.bgRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_advice_bg);
			holder.ampm1TV = (TextView) convertView
					.findViewById(R.id.tv_ampm_1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AdviceVO vo = mData.get(position);
		
		holder.dateTV.setText(vo.getTitle());
		String typeValue=vo.getValue();
		// A null value becomes an empty string so the equals checks below cannot throw and match
		// none of the marker codes.
		if(typeValue==null)typeValue="";
		// Only the exact string "Y" counts as selected; null or any other value falls to the
		// unselected style.
		if(vo.getSelected()!=null&&vo.getSelected().equals("Y")){
			holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
			holder.dateTV.setTextColor(context.getResources().getColor(R.color.white));
			holder.ampm1TV.setVisibility(View.VISIBLE);
			
			if(typeValue.equals("1")){
				holder.ampm1TV.setText("上");
			}
			if(typeValue.equals("2")){
				holder.ampm1TV.setText("下");
			}
			if(typeValue.equals("3")){
				holder.ampm1TV.setText("上下");
			}
		}else{
			holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
			holder.ampm1TV.setVisibility(View.GONE);

            // Applied after the white background, so an item with avail null or 0 ends up grey
            // instead of white.
            if (vo.getAvail() == null || vo.getAvail() == 0) {
                holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            }
		}
		return convertView;
	}

	static class ViewHolder {
		TextView weekTV;
		TextView dateTV;
		RelativeLayout bgRL;
        TextView ampm1TV;
	}


}
