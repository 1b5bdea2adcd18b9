/*
 * Shows a prescription's drugs as rows of name, usage and amount. Each row's layout is inflated
 * once, and its three text views are kept in a ViewHolder stored as the view's tag for reuse. The
 * list is held by reference, so the list shows changes to it only after notifyDataSetChanged is
 * called.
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
 * 处方药品适配器
 */
public class DrugAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Drug> list;

    public DrugAdapter(Context context, List<Drug> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {

        // A null list gives zero rows, so getView is never asked to bind one.
        return list != null ? list.size() : 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTV = convertView.findViewById(R.id.drug_name);
            viewHolder.usageTV = convertView.findViewById(R.id.drug_usage);
            viewHolder.amountTV = convertView.findViewById(R.id.drug_amount);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Drug drug = list.get(position);
        // A null name is shown as an empty line.
        viewHolder.nameTV.setText(drug.getDrugName());

        // Usage that is null or exactly "常规" is shown blank, so only other usage text appears, and
        // a recycled row's old usage is cleared.
        String usageSb = drug.getOpt();
        if (usageSb == null || usageSb.equals("常规")) {
            usageSb = "";
        }

        viewHolder.usageTV.setText(usageSb);

        // Quantity and unit are concatenated with no separator between them.
        viewHolder.amountTV.setText(drug.getQty() + drug.getUnit());

        return convertView;
    }

    /**
     * Keeps a row's three text views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {

        TextView nameTV;
        TextView usageTV;
        TextView amountTV;
    }
}
