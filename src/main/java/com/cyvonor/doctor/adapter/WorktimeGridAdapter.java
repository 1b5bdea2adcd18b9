/*
 * Binds WeektimeBean items to a grid of bordered cells, each with a title label and a selection
 * icon. The workTimeType value decides which of the two is visible. "expert" and "normal" show the
 * icon, and "week" and "ampm" show the title. The title text, black text color and border
 * background are applied to every cell whatever its type.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WeektimeBean;

import java.util.List;

public class WorktimeGridAdapter extends BaseAdapter {
    private List<WeektimeBean> mData;
    private Context context;

    static class ViewHolder {
        TextView tvWorktimeType;
        ImageView ivSelected;
        RelativeLayout rlWorktimeBg;
    }
    // 构造方法，完成相关的初始化设置
    public WorktimeGridAdapter(Context context, List<WeektimeBean> data) {
        mData = data;
        this.context = context;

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
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_worktime_grid_item, null);
            viewHolder.tvWorktimeType = view.findViewById(R.id.tv_worktime_type);
            viewHolder.rlWorktimeBg = view.findViewById(R.id.rl_worktime_bg);
            viewHolder.ivSelected = view.findViewById(R.id.iv_selected);

            //设置ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WeektimeBean timeBean = mData.get(currentPosition);
        String workTimeType = timeBean.getWorkTimeType();

        // The color comes from the image picker library's resources, and the border drawable is
        // loaded again on each bind.
        int color = context.getResources().getColor(com.lzy.imagepicker.R.color.black);
        Drawable drawable = context.getResources().getDrawable(R.drawable.shape_item_border);

        // workTimeType must be non-null. Hidden views use INVISIBLE rather than GONE, so they keep
        // their space and the cell layout does not shift. For an empty or unrecognised type both
        // visibilities stay as the reused cell last had them.
        if (!workTimeType.equals("")) {
            if (workTimeType.equals("expert")) {
                viewHolder.ivSelected.setVisibility(View.VISIBLE);
                viewHolder.tvWorktimeType.setVisibility(View.INVISIBLE);
            } else if (workTimeType.equals("normal")) {
                viewHolder.ivSelected.setVisibility(View.VISIBLE);
                viewHolder.tvWorktimeType.setVisibility(View.INVISIBLE);
            }
            else if (workTimeType.equals("week")) {
                viewHolder.ivSelected.setVisibility(View.INVISIBLE);
                viewHolder.tvWorktimeType.setVisibility(View.VISIBLE);

            }
            else if (workTimeType.equals("ampm")) {
                viewHolder.ivSelected.setVisibility(View.INVISIBLE);
                viewHolder.tvWorktimeType.setVisibility(View.VISIBLE);
            }
        }

        // The title is set even when the label is hidden, so switching a cell's type later needs
        // no rebind of the text.
        viewHolder.tvWorktimeType.setText(timeBean.getTitle());
        viewHolder.tvWorktimeType.setTextColor(color);
        viewHolder.rlWorktimeBg.setBackground(drawable);

        return view;
    }

}
