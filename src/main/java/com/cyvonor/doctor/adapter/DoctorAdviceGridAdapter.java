/*
 * Lays out AdviceVO entries as grid tiles, showing each title and switching between an unselected
 * and a selected look from the entry's selected value.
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

public class DoctorAdviceGridAdapter extends BaseAdapter {
	private List<AdviceVO> mData;
	private Context context;

	public DoctorAdviceGridAdapter(Context context, List<AdviceVO> mData) {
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
		// The holder is kept as the view's tag, so the lookups run only when a tile is first
		// inflated.
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = View.inflate(parent.getContext(), R.layout.adapter_advice_grid_item, null);
			mHolder.rlAdvice = convertView.findViewById(R.id.rl_advice_bg);
			mHolder.tvAdvice = convertView.findViewById(R.id.tv_advice);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		AdviceVO vo = mData.get(position);
		mHolder.tvAdvice.setText(vo.getTitle());
		// An empty selected value draws a white tile with a gray border and c7 text; any other
		// value draws a green tile with white text. Both branches set the background and the
		// color, so recycled tiles are fully restyled.
		if(vo.getSelected().equals("")) {
			mHolder.rlAdvice.setBackgroundResource(R.drawable.shape_white_bg_grayborder);
			mHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.c7));
		}else {
			mHolder.rlAdvice.setBackgroundResource(R.drawable.shape_green_bg_noborder);		
			mHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}
	
	static class ViewHolder {
		RelativeLayout rlAdvice;
		TextView tvAdvice;
	}
}
