/*
 * Displays OptionVO items as name labels, treating an item as chosen when UtilString.isNotBlank
 * accepts its selected value. A chosen item gets green text and a visible green split view; the
 * others get gray text and a hidden split view. The list is held by reference, so callers change
 * the items' selected values and refresh the adapter to redraw.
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
public class HorizontalListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<OptionVO> drugList;

    private Context context;

    public HorizontalListAdapter(Context context, List<OptionVO> drugList) {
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
        // A null list yields no rows instead of failing.
        if (drugList != null) {
            return drugList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null; this check reads drugList directly, so unlike
        // getCount it needs a non-null list.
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
            convertView = inflater.inflate(R.layout.adapter_horizontal_list, null);
            viewHolder = new ViewHolder();
            // The name view uses an id from the androidx.media R class, so adapter_horizontal_list
            // must contain a view with that id.
            viewHolder.nameTV = convertView.findViewById(androidx.media.R.id.text);
            viewHolder.splitTV = convertView.findViewById(R.id.select_iv_2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        OptionVO drug = drugList.get(position);
        viewHolder.nameTV.setText(drug.getName());
        if (UtilString.isNotBlank(drug.getSelected())) {
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
            viewHolder.splitTV.setBackgroundColor(context.getResources().getColor(R.color.green_default));
            viewHolder.splitTV.setVisibility(View.VISIBLE);
        } else {
            // Both branches set colour, background and visibility, so a recycled view never keeps
            // the previous item's look.
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.gray2));
            viewHolder.splitTV.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            viewHolder.splitTV.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView splitTV;
    }

}
