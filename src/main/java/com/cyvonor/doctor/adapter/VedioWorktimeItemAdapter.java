/*
 * Binds a list of video-consultation work time entries to rows, each showing a time range, a price
 * line and up to seven weekday icons. getView reuses rows through ViewHolder and first hides every
 * weekday icon, because a recycled row may still show the icons of an earlier entry. Edit and
 * delete clicks do not change the list here; they post messages to the Handler passed in, carrying
 * the row position, and the Handler's owner does the actual edit or removal.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WorktimeVedio;

import java.util.List;

public class VedioWorktimeItemAdapter extends BaseAdapter {
    private List<WorktimeVedio> mData;
    private Context context;
    /**
     * Receives the edit (what 311) and delete (what 312) messages built in getView; it must be
     * non-null before any click, because the listeners call it directly.
     */
    private Handler handler;

    /**
     * Caches the row's child views so findViewById runs only once, when a row is first inflated.
     */
    static class ViewHolder {
        TextView workTimeTV;
        TextView priceTV;
        TextView editTV;
        RelativeLayout delTV;
        ImageView weekdayTV1;
        ImageView weekdayTV2;
        ImageView weekdayTV3;
        ImageView weekdayTV4;
        ImageView weekdayTV5;
        ImageView weekdayTV6;
        ImageView  weekdayTV7;
    }
    // 构造方法，完成相关的初始化设置
    public VedioWorktimeItemAdapter(Context context, List<WorktimeVedio> data, Handler handler) {
        mData = data;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WorktimeVedio getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int currentPosition, View convertView, ViewGroup viewGroup) {
        // A new row is inflated and its holder is stored as the view tag; a recycled row gets its
        // holder back from that tag.
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_veido_worktime_item, null);
            viewHolder.workTimeTV = view.findViewById(R.id.tv_worktime);
            viewHolder.editTV = view.findViewById(R.id.tv_edit);
            viewHolder.delTV = view.findViewById(R.id.rl_del);
            viewHolder.priceTV = view.findViewById(R.id.tv_price);
            viewHolder.weekdayTV1 = view.findViewById(R.id.iv_weekday_1);
            viewHolder.weekdayTV2 = view.findViewById(R.id.iv_weekday_2);
            viewHolder.weekdayTV3 = view.findViewById(R.id.iv_weekday_3);
            viewHolder.weekdayTV4 = view.findViewById(R.id.iv_weekday_4);
            viewHolder.weekdayTV5 = view.findViewById(R.id.iv_weekday_5);
            viewHolder.weekdayTV6 = view.findViewById(R.id.iv_weekday_6);
            viewHolder.weekdayTV7 = view.findViewById(R.id.iv_weekday_7);
            //设置ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // All seven icons are hidden first so that only the current entry's weekdays end up
        // visible.
        viewHolder.weekdayTV1.setVisibility(View.GONE);
        viewHolder.weekdayTV2.setVisibility(View.GONE);
        viewHolder.weekdayTV3.setVisibility(View.GONE);
        viewHolder.weekdayTV4.setVisibility(View.GONE);
        viewHolder.weekdayTV5.setVisibility(View.GONE);
        viewHolder.weekdayTV6.setVisibility(View.GONE);
        viewHolder.weekdayTV7.setVisibility(View.GONE);

        WorktimeVedio worktime = mData.get(currentPosition);
        if (worktime != null) {
            // The position is kept in each button's tag, and the listener reads it from the
            // clicked view, so the message carries the position of the row's latest binding.
            viewHolder.editTV.setTag(currentPosition);
            viewHolder.delTV.setTag(currentPosition);
            //设置按钮的点击事件
            viewHolder.editTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // obtainMessage sets what to 311, and getData creates the Bundle that the
                    // receiver reads through the "position" key.
                    Message msg = handler.obtainMessage(311);
                    msg.getData().putInt("position", (Integer) view.getTag());
                    handler.sendMessage(msg);
                }
            });

            viewHolder.delTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same scheme as edit, but with what 312.
                    Message msg = handler.obtainMessage(312);
                    msg.getData().putInt("position", (Integer) view.getTag());
                    handler.sendMessage(msg);
                }
            });


            viewHolder.workTimeTV.setText(worktime.getTimeRange());
            // For example, a price of 50 and an interval of 15 give "视频门诊诊费50元/15分钟".
            viewHolder.priceTV.setText("视频门诊诊费"+worktime.getPrice()+"元/" + worktime.getIntervalMin() + "分钟");
            // 周
            List<Integer> weekdays = worktime.getWeekdays();
            // Each value maps to one icon: 1 goes to the seventh icon, and 2 through 7 go to the
            // first through sixth. Values outside 1..7 are ignored, a repeated value just sets the
            // same icon visible again, and a null element would throw when unboxed for the switch.
            if(weekdays!=null&& weekdays.size()>0) {
                for (Integer weekday:weekdays) {
                    switch (weekday) {
                        case 1:
                            viewHolder.weekdayTV7.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            viewHolder.weekdayTV1.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            viewHolder.weekdayTV2.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            viewHolder.weekdayTV3.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            viewHolder.weekdayTV4.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            viewHolder.weekdayTV5.setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            viewHolder.weekdayTV6.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

        }

        return view;
    }

}
