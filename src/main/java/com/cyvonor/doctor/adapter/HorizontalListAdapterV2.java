/*
 * Works like HorizontalListAdapter over an OptionVO list, but marks a chosen item on the name
 * label itself: green text with the button_lightblue_bg_corner20 drawable as background, while
 * other items get gray text and no background. Only the name view is looked up and bound. The
 * caller's list is held by reference, and whether an item is chosen comes from
 * UtilString.isNotBlank on its selected value.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;

import java.util.List;

/**
 * 服药时间列表
 */
@SuppressWarnings("all")
public class HorizontalListAdapterV2 extends BaseAdapter {

    private LayoutInflater inflater;

    private List<OptionVO> drugList;

    private Context context;

    public HorizontalListAdapterV2(Context context, List<OptionVO> drugList) {
        this.inflater = LayoutInflater.from(context);
        this.drugList = drugList;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (drugList != null) {
            return drugList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null; unlike getCount this needs a non-null list.
        if (position < drugList.size()) {
            return drugList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_horizontal_list_v2, null);
            viewHolder = new ViewHolder();
            // The label id comes from the androidx.media R class and must exist in
            // adapter_horizontal_list_v2.
            viewHolder.nameTV = convertView.findViewById(androidx.media.R.id.text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        OptionVO drug = drugList.get(position);
        viewHolder.nameTV.setText(drug.getName());
        if (UtilString.isNotBlank(drug.getSelected())) {
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
            viewHolder.nameTV.setBackground(context.getResources().getDrawable(R.drawable.button_lightblue_bg_corner20));
        } else {
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
            // Clearing the background stops a recycled view from keeping a previous chosen item's
            // highlight.
            viewHolder.nameTV.setBackground(null);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView splitTV;
    }

}
