/*
 * Binds VedioTime slots into a grid of time buttons, each labeled with its start time. Two fields
 * drive the look: active must be 1 for a slot to look selectable, and status then picks an
 * outlined blue button for 0, a filled blue one for -1, or gray for anything else. Selection lives
 * in each slot's status rather than in the adapter, and getView itself writes to the model by
 * replacing a null status with 0.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.VedioTime;

import java.util.List;

public class VedioTimeSelectAdapter extends BaseAdapter {
    /**
     * Shared with the caller, so the status defaults written in getView show up in the caller's
     * objects too.
     */
    private List<VedioTime> mData;

    private Context context;

    static class ViewHolder {
        TextView dateTV;
        RelativeLayout bgRL;
    }

    public VedioTimeSelectAdapter(Context context, List<VedioTime> mData) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public VedioTime getItem(int position) {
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
            convertView = View.inflate(parent.getContext(), R.layout.adapter_worktime_time_option, null);
            holder.dateTV = convertView.findViewById(R.id.tv_worktime);
            holder.bgRL = convertView.findViewById(R.id.rl_worktime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VedioTime vo = mData.get(currentPosition);
        holder.dateTV.setText(vo.getStartTime());
        // This changes the caller's slot, not just the display, so later reads of this slot see 0
        // instead of null.
        if (vo.getStatus() == null) {   // 默认 未选择
            vo.setStatus(0);
        }
        // Inactive slots are always gray, whatever their status.
        if (vo.getActive() == 1) {
            if (vo.getStatus() == 0) {  // 0: not selected
                holder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_corner16));
                holder.dateTV.setTextColor(context.getResources().getColor(R.color.green_default));
            } else if (vo.getStatus() == -1) {  // -1 : is choose
                holder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_blue_bg_corner16));
                holder.dateTV.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner16));
                holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray11));
            }
        } else {
            holder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_corner16));
            holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray11));
        }
        return convertView;
    }
}
