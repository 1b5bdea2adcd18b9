/*
 * Renders DrugCatalog entries as grid cells using the v2 cell layout, each showing the catalog
 * name. The cell whose name equals selectedItem gets green text, and every other cell gets the c7
 * text color. The background container is looked up, but its background is never changed here.
 * Data and selection are set through setters, refreshing is left to the caller, and item ids come
 * from parsing each catalog id as a long.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DrugCatalog;

import java.util.List;

public class CatalogGridAdapterV2 extends BaseAdapter {


    private List<DrugCatalog> mData;

    private String selectedItem;

    private Context context;



    public CatalogGridAdapterV2(Context context, List<DrugCatalog> data, String selectedItem){
        this.mData = data;
        this.context = context;
        this.selectedItem = selectedItem;
    }

    /**
     * After any getView call, a null selection has been stored back as "".
     */
    public String getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    public List<DrugCatalog> getmData() {
        return mData;
    }

    /**
     * Swaps the list reference; getCount and getView read the new list only after the caller
     * refreshes.
     */
    public void setmData(List<DrugCatalog> mData) {
        this.mData = mData;
    }

    @Override
    public int getCount() {
        if(mData !=null){
            return mData.size();
        }else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if(mData !=null){
            return mData.get(position);
        }else{
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if(mData !=null){
            // Parses the catalog id as a long, e.g. "7" gives 7; a non-numeric or null id throws
            // NumberFormatException.
            return Long.valueOf(mData.get(position).getCatalogId()).longValue();
        }else{
            return 0;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The holder is created only for a freshly inflated cell and recovered from the tag
            // afterwards.
            convertView = View.inflate(parent.getContext(), R.layout.adapter_catalog_grid_item_v2,null);
            viewHolder.tvAdvice = convertView.findViewById(R.id.tv_advice);
            viewHolder.rlAdvice = convertView.findViewById(R.id.rl_advice_bg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DrugCatalog drugCatalog = mData.get(position);
        viewHolder.tvAdvice.setText(drugCatalog.getCatalogName());
        // Normalising to "" in the field lets the equals call below run on a non-null receiver.
        if(selectedItem ==null){
            selectedItem = "";
        }
        // The selection is compared with the catalog name, and only the text color reflects it.
        if(selectedItem.equals(drugCatalog.getCatalogName())){
            viewHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.green_default));
        }else{
            viewHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.c7));
        }



        return convertView;
    }


    static class ViewHolder {
        TextView tvAdvice;
        RelativeLayout rlAdvice;
    }
}
