/*
 * Shows a prescription's drugs with read-only amounts, plus the unit, a unit price, a marker for
 * unmatched drugs and a usage label. Rows are recycled through a ViewHolder and read from the
 * caller's list. A delete tap removes the drug from that shared list and calls emptyDrugListener
 * once the list becomes empty. A usage tap, when isOptEditable is true, opens
 * BottomSelectDialogActivity with eight string choices under request code 1001.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Drug;

import java.util.ArrayList;
import java.util.List;

public class PrescribeAdapterZY extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater inflater;
	private Activity activity;
	private boolean isOptEditable;
	private List<Drug> list;
	/**
	 * Unboxed in the price check, so it must be non-null whenever a row has a positive unit price.
	 */
	private Integer privateClinic;
    /**
     * Read only when privateClinic is 2, and must then be non-null.
     */
    private String drugType;
    private emptyDrugListener listener;

    public PrescribeAdapterZY(Activity activity , List<Drug> list, boolean isOptEditable,Integer privateClinic,
                              String drugType){
        inflater = LayoutInflater.from(activity);
        this.list = list;
        this.activity = activity;
        this.isOptEditable = isOptEditable;
        this.privateClinic=privateClinic;
        this.drugType=drugType;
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
        // A null list gives null. An out-of-range position throws from the list.
        if (list != null) {
            return list.get(position);
        }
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
            convertView = inflater.inflate(R.layout.adaptor_precribe_adjust_zy, null);
            holder = new ViewHolder();
            holder.deleteIcon = convertView.findViewById(R.id.delete_icon_iv);
            holder.nameTV = convertView.findViewById(R.id.drug_name);
            holder.usageTV = convertView.findViewById(R.id.drug_usage);
            holder.amountTV = convertView.findViewById(R.id.drug_amount);
            holder.unitTV = convertView.findViewById(R.id.drug_unit_tv);
            holder.unitPriceTV=convertView.findViewById(R.id.tv_unit_price);
            holder.missTV=convertView.findViewById(R.id.tv_drug_miss);
            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
		}
        if(list!=null){
            Drug drug = list.get(position);
            holder.amountTV.setHint("?" + drug.getUnit());
            holder.deleteIcon.setTag(drug);
            holder.deleteIcon.setOnClickListener(this);
			holder.nameTV.setText(drug.getDrugName());
            // A matched value of 0 turns the name red and shows the miss marker. A null or any
            // other value restores color c7 and hides the marker, which recycled rows need.
            if (drug.getMatched() != null && drug.getMatched() == 0){//未匹配到的药品
                holder.missTV.setVisibility(View.VISIBLE);
                holder.nameTV.setTextColor(activity.getResources().getColor(R.color.red));
            }else{
                holder.missTV.setVisibility(View.GONE);
                holder.nameTV.setTextColor(activity.getResources().getColor(R.color.c7));
            }

            String opt = drug.getOpt();
            // A null or empty opt is shown as the default label "常规".
            if (TextUtils.isEmpty(opt)) {
                opt = "常规";
            }
            holder.usageTV.setText(opt);

            // Any label other than the default is drawn in green_default, and the default in
            // gray2.
            if (!opt.equals("常规")) {
                holder.usageTV.setTextColor(activity.getResources().getColor(R.color.green_default));
            } else {
                holder.usageTV.setTextColor(activity.getResources().getColor(R.color.gray2));
            }

            // For example, unit price 0.5 and unit "g" give "0.5元/g". When privateClinic is 2 and
            // drugType is "KLJ", the spec replaces the price, as spec + "/" + unit. A null or
            // non-positive price clears the text.
            if( drug.getUnitPrice() != null && drug.getUnitPrice()>0 ){
                String priceText = drug.getUnitPrice()+"元/"+drug.getUnit();
                if (privateClinic == 2 && drugType.equals("KLJ")){
                    priceText = drug.getSpec()+"/" + drug.getUnit();
                }
                holder.unitPriceTV.setText(priceText);
            }else{
                holder.unitPriceTV.setText("");
            }

            holder.usageTV.setTag(drug);
            holder.usageTV.setOnClickListener(this);
            // The usage label is shown only when isOptEditable is true, and hidden otherwise.
            if (isOptEditable) {
                holder.usageTV.setVisibility(View.VISIBLE);
            } else {
                holder.usageTV.setVisibility(View.GONE);
            }
			// A quantity of 0 or less leaves the text empty so the "?unit" hint shows.
			if (drug.getQty() > 0 ) {
                holder.amountTV.setText("" + drug.getQty());//引发界面显示数量

			} else{
                holder.amountTV.setText("");
			}

                // A null unit leaves the unit view's previous text in place.
                if(drug.getUnit() !=null){
                    holder.unitTV.setText(drug.getUnit());
                }

		}
        return convertView;
    }

    public void setListener(emptyDrugListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        Drug drug = (Drug) view.getTag();
        switch (view.getId()) {
            case R.id.delete_icon_iv:
                list.remove(drug);
                // The callback fires only when this removal empties the list, and it runs before
                // the redraw.
                if(listener != null && list.size()==0){
                    listener.emptyDrug();
                }
                notifyDataSetChanged();
                break;
            case R.id.drug_usage:
                if (isOptEditable) {
                    Intent intent = new Intent();
                    intent.putExtra("drugId", drug.getDrugId());
                    // The local list hides the adapter's field of the same name. It holds eight
                    // labels, passed as the "list" extra.
                    ArrayList<String> list = new ArrayList<>();
                    list.add("常规");
                    list.add("先煎");
                    list.add("后下");
                    list.add("包煎");
                    list.add("另煎");
                    list.add("烊化");
                    list.add("冲服");
                    list.add("另包");
                    intent.putStringArrayListExtra("list",list);
                    intent.setClass(activity, BottomSelectDialogActivity.class);
                    activity.startActivityForResult(intent, 1001);
                }
                break;
            default:
                break;
        }
    }

    private class ViewHolder {
        ImageView deleteIcon;
        TextView nameTV;
        TextView usageTV;
        TextView amountTV;
        TextView unitTV;
        TextView unitPriceTV;
        TextView missTV;
    }

    /**
     * Callback for when the last drug has been deleted from the list.
     */
    public interface emptyDrugListener{
        void emptyDrug();
    }

}
