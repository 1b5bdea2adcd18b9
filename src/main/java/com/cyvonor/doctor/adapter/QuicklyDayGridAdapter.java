/*
 * Shows advice options as grid cells, each with the option title on a rounded background. A cell
 * is green with white text when its selected flag is "Y" and light gray otherwise. Selection lives
 * in the AdviceVO objects themselves, so a change shows only after the host refreshes the adapter.
 * Views are recycled through a holder kept in the tag.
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

public class QuicklyDayGridAdapter extends BaseAdapter {
    /**
     * Only the reference to the caller's list is kept, and getCount reads its size directly, so
     * the list must not be null.
     */
    private List<AdviceVO> mData;
    private Context context;

    public QuicklyDayGridAdapter(Context context, List<AdviceVO> list) {
        this.mData = list;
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

        // BaseAdapter returns 0 here, so every cell shares one view type.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_quickly_day_grid_item, null);
            viewHolder.optionTV = convertView.findViewById(R.id.tv_option);
            viewHolder.bgRL = convertView.findViewById(R.id.rl_option);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        AdviceVO adviceVO = mData.get(position);

        viewHolder.optionTV.setText(adviceVO.getTitle());
        // Only the exact string "Y" counts as selected; null, "N" or "y" fall to gray. Both
        // branches set the background and the colour, so recycled cells never keep an old state.
        if(adviceVO.getSelected() != null && adviceVO.getSelected().equals("Y")){
            viewHolder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_corner5_green_no_border));
            viewHolder.optionTV.setTextColor(context.getResources().getColor(R.color.white));
        }else{
            viewHolder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_corner5_light_gray_no_border));
            viewHolder.optionTV.setTextColor(context.getResources().getColor(R.color.news_title_color));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView optionTV;
        RelativeLayout bgRL;
    }

}
