/*
 * Feeds a grid of WorktimeDate cells, each showing the short date, the week name and the status
 * text. Each cell is inflated once and its child views are cached in a ViewHolder stored as the
 * view's tag, so a recycled cell is fully rebound on every getView call. The working flag picks
 * the look: a value of 1 gives a light blue rounded background with green text, and any other
 * value, null included, gives a white cell with gray text.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WorktimeDate;

import java.util.List;

public class VedioDaySelectAdapter extends BaseAdapter {
    /**
     * Held by reference and read live by getCount and getView, so the caller must call
     * notifyDataSetChanged after changing the list.
     */
    private List<WorktimeDate> mData;

    /**
     * Used only to resolve drawables and colors; inflation uses the parent's context instead.
     */
    private Context context;

    /**
     * Caches a cell's child views so findViewById runs once per inflated cell rather than on every
     * bind.
     */
    static class ViewHolder {
        TextView dateTV;
        TextView weekTV;
        TextView statusTV;
        LinearLayout bgRL;
    }

    public VedioDaySelectAdapter(Context context, List<WorktimeDate> mData) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WorktimeDate getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int currentPosition, View convertView, ViewGroup parent) {
        VedioDaySelectAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new VedioDaySelectAdapter.ViewHolder();
            convertView = View.inflate(
                    parent.getContext(), R.layout.adapter_vedio_days_select_grid, null);
            holder.dateTV = convertView.findViewById(R.id.tv_date);
            holder.weekTV = convertView.findViewById(R.id.tv_week);
            holder.statusTV = convertView.findViewById(R.id.tv_status);
            holder.bgRL = convertView.findViewById(R.id.ll_container);
            convertView.setTag(holder);
        } else {
            holder = (VedioDaySelectAdapter.ViewHolder) convertView.getTag();
        }

        WorktimeDate vo = mData.get(currentPosition);
        holder.dateTV.setText(vo.getShortDate());
        holder.weekTV.setText(vo.getWeekName());
        holder.statusTV.setText(vo.getStatus());

        // The null check must come first, because comparing a null Integer with 1 would unbox it
        // and throw.
        if (vo.getWorking() != null && vo.getWorking() == 1) {
            holder.bgRL.setBackground(context.getResources().getDrawable(R.drawable.light_blue_bg_v3_corner4));
            holder.dateTV.setTextColor(context.getResources().getColor(R.color.green_default));
            holder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
            holder.weekTV.setTextColor(context.getResources().getColor(R.color.green_default));
        } else {
            // A recycled cell may still hold the rounded drawable, so it is cleared before the
            // white color is set; both branches set the background and all three text colors, so
            // no styling carries over from a previous row.
            holder.bgRL.setBackground(null);
            holder.bgRL.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray11));

            holder.statusTV.setTextColor(context.getResources().getColor(R.color.gray11));
            holder.weekTV.setTextColor(context.getResources().getColor(R.color.c7));
        }
        return convertView;
    }
}
