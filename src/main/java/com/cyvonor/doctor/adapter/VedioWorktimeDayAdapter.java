/*
 * Binds AdviceVO entries to a grid of day cells showing each title and, for selected days, a short
 * half-day label. A selected value of "Y" marks a chosen cell: green background, white title, and
 * a visible label picked from value, where 1, 2 and 3 map to three fixed labels. Unselected cells
 * are white with gray text and no label, and switch to a gray background when avail is null or 0.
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

public class VedioWorktimeDayAdapter extends BaseAdapter {
    private List<AdviceVO> mData;

    private Context context;

    static class ViewHolder {
        TextView dateTV;
        TextView weekTV;
        TextView ampm1TV;
        RelativeLayout bgRL;
    }

    public VedioWorktimeDayAdapter(Context context, List<AdviceVO> mData) {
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
    public View getView(int currentPosition, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_worktime_day_grid_item, null);
            holder.dateTV = convertView.findViewById(R.id.tv_date);
            holder.bgRL = convertView.findViewById(R.id.rl_advice_bg);
            holder.ampm1TV = convertView.findViewById(R.id.tv_ampm_1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdviceVO vo = mData.get(currentPosition);
        holder.dateTV.setText(vo.getTitle());

        String ampmvalue = vo.getValue();
        // An empty string lets the equals checks below run without null checks, and it matches
        // none of them.
        if (ampmvalue == null) {
            ampmvalue = "";
        }

        // The comparison is case sensitive, so "y" or a null selected counts as unselected.
        if (vo.getSelected() != null && vo.getSelected().equals("Y")) {
            holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
            holder.dateTV.setTextColor(context.getResources().getColor(R.color.white));
            holder.ampm1TV.setVisibility(View.VISIBLE);
            if (ampmvalue.equals("1")) {
                holder.ampm1TV.setText("上");
            } else if (ampmvalue.equals("2")) {
                holder.ampm1TV.setText("下");
            } else if (ampmvalue.equals("3")) {
                holder.ampm1TV.setText("上下");
            }
        } else {
            holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
            holder.ampm1TV.setVisibility(View.GONE);
            // This overrides the white set just above: avail null or 0 ends gray, while avail 2,
            // for example, stays white.
            if (vo.getAvail() == null || vo.getAvail().intValue() == 0) {
                holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            }
        }
        return convertView;
    }
}
