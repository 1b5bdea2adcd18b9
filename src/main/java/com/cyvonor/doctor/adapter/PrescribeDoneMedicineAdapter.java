/*
 * Shows a list of Medicine entries as read-only rows of name and amount. Rows are inflated once
 * and then reused through a ViewHolder that caches the two text views. getView attaches no click
 * listeners, and getItem returns null, so data is read only while binding a row.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Medicine;

import java.util.List;

public class PrescribeDoneMedicineAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Activity activity;
    private boolean isEditable;

    private List<Medicine> list;
    public PrescribeDoneMedicineAdapter(Activity activity , List<Medicine> list,boolean isEditable){
        inflater = LayoutInflater.from(activity);
        this.list = list;
        this.activity = activity;
        this.isEditable = isEditable;
    }
    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never asked for a position.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);
            holder = new ViewHolder();
            holder.nameTV = convertView.findViewById(R.id.drug_name);
            holder.amountTV = convertView.findViewById(R.id.drug_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Medicine drug = list.get(position);
        holder.nameTV.setText(drug.getName());
        // Amount is quantity followed by unit, e.g. 2 and "盒" give "2盒".
        holder.amountTV.setText(drug.getQty() + drug.getUnit());
        return convertView;
    }

    /**
     * getView looks up and sets only nameTV and amountTV.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView usageTV;
        TextView dosageTV;
        TextView amountTV;
    }

    @Override
    public void onClick(View view) {
    }
}
