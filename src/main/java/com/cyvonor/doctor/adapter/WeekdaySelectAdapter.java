/*
 * Binds AdviceVO items to a selectable list in which each row shows the item's title and a check
 * mark. The check mark is shown only when the item's selected string is non-empty. The owner
 * toggles selection by changing that field and then refreshing the adapter. Rows are reused
 * through ViewHolder, so both the title and the check visibility are set on every bind.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AdviceVO;

import java.util.List;

public class WeekdaySelectAdapter extends BaseAdapter {
    private List<AdviceVO> mData;
    private Context context;

    static class ViewHolder {
        TextView tvAdvice;
        RelativeLayout rlAdvice;
        ImageView gouIv;
    }

    // 构造方法，完成相关的初始化设置
    public WeekdaySelectAdapter(Context context, List<AdviceVO> data) {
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

    @Override
    public View getView(int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_weekday_select_item, null);
            viewHolder.tvAdvice = view.findViewById(R.id.tv_advice);
            viewHolder.gouIv = view.findViewById(R.id.imageView16);

            //设置ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AdviceVO advice = mData.get(currentPosition);
        viewHolder.tvAdvice.setText(advice.getTitle());
        // getSelected must be non-null. An empty string hides the check mark, and any other value,
        // such as "Y", shows it.
        if (advice.getSelected().equals("")) {
            viewHolder.gouIv.setVisibility(View.GONE);
        } else {
            viewHolder.gouIv.setVisibility(View.VISIBLE);
        }


        return view;
    }

}
