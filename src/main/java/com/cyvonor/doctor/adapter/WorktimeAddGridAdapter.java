/*
 * Binds WeektimeBean items to a grid that mixes plain label cells with checkable cells. An item
 * with an empty workTimeType is shown as its title text. Any other item is shown as a check image:
 * a hollow circle when selected is empty, and a tick otherwise. Tapping a check cell posts what 1
 * to the Handler with the cell's index under "selectedIndex", and the Handler's owner is expected
 * to update the beans and refresh the grid.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WeektimeBean;

import java.util.List;

public class WorktimeAddGridAdapter extends BaseAdapter {
    private List<WeektimeBean> mData;
    private Context context;
    private Handler handler;

    static class ViewHolder {
        TextView tvWorktimeType;
        ImageView ivSelect;
    }
    // 构造方法，完成相关的初始化设置
    public WorktimeAddGridAdapter(Context context, Handler handler ,List<WeektimeBean> data) {
        mData = data;
        this.context = context;
        this.handler = handler;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WeektimeBean getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_worktime_add_grid_item, null);
            viewHolder.tvWorktimeType = view.findViewById(R.id.tv_worktime_type);
            viewHolder.ivSelect = view.findViewById(R.id.iv_check);

            //设置ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WeektimeBean advice = mData.get(currentPosition);
        String workTimeType = advice.getWorkTimeType();
        // workTimeType must be non-null. Any non-empty value, whatever its text, makes the cell
        // checkable.
        if (!workTimeType.equals("")) {
            viewHolder.tvWorktimeType.setVisibility(View.GONE);
            viewHolder.ivSelect.setVisibility(View.VISIBLE);
            if (advice.getSelected().equals("")) {
                viewHolder.ivSelect.setImageResource(R.drawable.icon_check_cycle);
            } else {
                viewHolder.ivSelect.setImageResource(R.drawable.icon_gou3x);
            }

            //设置按钮的点击事件
            viewHolder.ivSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // currentPosition is captured at bind time, and a new listener replaces the
                    // old one on every bind, so the index sent matches the cell's current item.
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putInt("selectedIndex", currentPosition);
                    handler.sendMessage(msg);
                }
            });

        } else {
            // Hiding the check image also stops a listener left over from an earlier binding from
            // being tapped in a label cell.
            viewHolder.tvWorktimeType.setVisibility(View.VISIBLE);
            viewHolder.ivSelect.setVisibility(View.GONE);
            viewHolder.tvWorktimeType.setText(advice.getTitle());
        }

        return view;
    }

}
