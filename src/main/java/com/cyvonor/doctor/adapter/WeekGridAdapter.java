/*
 * Binds AdviceVO items to a grid of cells, each with a title and a circled date label. The date
 * label's look depends on two fields: a non-empty selected string gives a blue circle with white
 * text. An empty selected string gives a light gray circle, with green text when avail is 1 and
 * gray text otherwise. getSelected must not return null, because it is compared with equals.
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

public class WeekGridAdapter extends BaseAdapter {
    private List<AdviceVO> mData;
    private Context context;

    static class ViewHolder {
        TextView weekTV;
        TextView dateTV;
    }
    // 构造方法，完成相关的初始化设置
    public WeekGridAdapter(Context context, List<AdviceVO> data) {
        mData = data;
        this.context = context;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AdviceVO getItem(int i) {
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

    /**
     * Each call sets the text, background and color every time, so no state from a recycled cell
     * carries over.
     */
    @Override
    public View getView(int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_vedio_week_grid_item, null);
            viewHolder.weekTV = view.findViewById(R.id.tv_week);
            viewHolder.dateTV = view.findViewById(R.id.tv_date);

            //设置ViewHolder
            view.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        AdviceVO advice = mData.get(currentPosition);
        viewHolder.weekTV.setText(advice.getTitle());
        // The date label shows the item's getAdviceId value, not a formatted date.
        viewHolder.dateTV.setText(advice.getAdviceId());
        if (advice.getSelected().equals(""))
        {
            viewHolder.dateTV.setBackgroundResource(R.drawable.shape_gray_light_cycle);
            viewHolder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
            // A null avail counts the same as any value other than 1 and gives gray text.
            if (advice.getAvail() != null && advice.getAvail().intValue() == 1) {
                viewHolder.dateTV.setTextColor(context.getResources().getColor(R.color.green_default));
            } else {
                viewHolder.dateTV.setTextColor(context.getResources().getColor(R.color.gray13));
            }
        }
        else
        {
            viewHolder.dateTV.setBackgroundResource(R.drawable.shape_blue_light_cycle);
            viewHolder.dateTV.setTextColor(context.getResources().getColor(R.color.white));
        }


        return view;
    }

}
