/*
 * Shows a finished prescription's drugs as read-only rows of name, usage and amount. Rows are
 * recycled through a ViewHolder, and no listeners are attached.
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

public class PrescribeDoneAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<Drug> list;
    public PrescribeDoneAdapter(Context context , List<Drug> list){
        inflater = LayoutInflater.from(context);
        this.list = list;
    }
    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so row data is read only inside getView.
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
            convertView = inflater.inflate(R.layout.adaptor_precribe_drug_unmodifiable, null);
            holder = new ViewHolder();
            holder.nameTV = convertView.findViewById(R.id.drug_name);
            holder.usageTV = convertView.findViewById(R.id.drug_usage);
            holder.amountTV = convertView.findViewById(R.id.drug_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Drug drug = list.get(position);
        // A null name or usage shows as empty.
        holder.nameTV.setText(drug.getDrugName());
        holder.usageTV.setText(drug.getOpt());
        // Quantity and unit are joined as text, e.g. 10 and "g" give "10g".
        holder.amountTV.setText(drug.getQty() + drug.getUnit());
        return convertView;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView usageTV;
        TextView amountTV;
    }

}
