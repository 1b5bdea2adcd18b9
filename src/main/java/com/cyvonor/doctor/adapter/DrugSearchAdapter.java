/*
 * Renders drug search results with the drug name and a second line. That line shows either how
 * many herbs the drug contains or its unit price, depending on its return type. Rows are recycled
 * through a ViewHolder kept in the view's tag, and getItem hands the Drug at a position back to
 * the caller.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Drug;

import java.util.List;

/**
 * 药品检索适配器
 */
public class DrugSearchAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Drug> drugList;

    public DrugSearchAdapter(Context context, List<Drug> drugList) {
        inflater = LayoutInflater.from(context);

        this.drugList = drugList;
    }

    @Override
    public int getCount() {

        // A null list gives zero rows.
        return drugList != null ? drugList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (position < drugList.size()) {
            return drugList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_drug, null);
            viewHolder = new ViewHolder();
            // The name view is found by an id from the androidx.media resources, so the row layout
            // must contain a view with that id.
            viewHolder.nameTV = (TextView) convertView
                    .findViewById(androidx.media.R.id.text);
            viewHolder.unitPriceTV = convertView.findViewById(R.id.tv_unit_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Drug drug = drugList.get(position);

        viewHolder.nameTV.setText(drug.getDrugName());
        // Return type 1 switches the second line to a herb count, e.g. drugNum 5 gives "内含5味药材". A
        // null or zero count blanks it, which also clears text left by a recycled row.
        if (drug.getReturnType() != null && drug.getReturnType() == 1) {
            if (drug.getDrugNum() != null && drug.getDrugNum() > 0) {
                viewHolder.unitPriceTV.setText("内含" + drug.getDrugNum() + "味药材");
            } else {
                viewHolder.unitPriceTV.setText("");
            }
        } else {
            // Any other return type shows a positive unit price per unit, e.g. 3.5 with unit "g"
            // gives "3.5元/g". A null or non-positive price leaves the line blank.
            if (drug.getUnitPrice() != null && drug.getUnitPrice() > 0) {

                viewHolder.unitPriceTV.setText(drug.getUnitPrice() + "元/" + drug.getUnit());
            } else {
                viewHolder.unitPriceTV.setText("");
            }
        }

        return convertView;
    }

    private class ViewHolder {

        TextView nameTV;
        TextView unitPriceTV;
    }
}
