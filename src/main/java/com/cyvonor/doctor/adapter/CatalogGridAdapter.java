/*
 * Renders DrugCatalog entries as grid cells, each showing the catalog name. The cell whose name
 * equals selectedItem gets green text and the blue-bordered background, and every other cell gets
 * the c7 color and the gray-bordered background. Data and selection can be swapped through the
 * setters, and refreshing is left to the caller. Item ids come from parsing each catalog id as a
 * long.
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

public class CatalogGridAdapter extends BaseAdapter {


    private List<DrugCatalog> mData;

    private String selectedItem;

    private Context context;



    public CatalogGridAdapter(Context context, List<DrugCatalog> data, String selectedItem){
        this.mData = data;
        this.context = context;
        this.selectedItem = selectedItem;
    }

    /**
     * Returns "" rather than null once getView has run with a null selection, because getView
     * writes the normalised value back.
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
     * Replaces the data reference only; getView reads mData directly, so the caller must notify
     * the adapter.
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
            // The catalog id must be a decimal number, e.g. "12" gives 12; a non-numeric or null
            // id makes Long.valueOf throw NumberFormatException.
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
            // Inflates with the parent's context and no root; the holder is then cached in the
            // cell's tag for reuse.
            convertView = View.inflate(parent.getContext(), R.layout.adapter_catalog_grid_item,null);
            viewHolder.tvAdvice = convertView.findViewById(R.id.tv_advice);
            viewHolder.rlAdvice = convertView.findViewById(R.id.rl_advice_bg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Unlike getCount, this reads mData without a null check; a null list yields zero cells,
        // so getView is not reached in that case.
        DrugCatalog drugCatalog = mData.get(position);
        viewHolder.tvAdvice.setText(drugCatalog.getCatalogName());
        if(selectedItem ==null){
            selectedItem = "";
        }
        // The selection is matched on the catalog name, not the id, so entries with the same name
        // are all highlighted.
        if(selectedItem.equals(drugCatalog.getCatalogName())){
            viewHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.green_default));
            // Both branches set the text color and the background, so a recycled cell never keeps
            // the previous cell's style.
            viewHolder.rlAdvice.setBackground(context.getResources().getDrawable(R.drawable.button_blue_border_white_bg_no_corner));
        }else{
            viewHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.c7));
            viewHolder.rlAdvice.setBackground(context.getResources().getDrawable(R.drawable.button_gray_border_white_bg_no_corner));
        }



        return convertView;
    }


    static class ViewHolder {
        TextView tvAdvice;
        RelativeLayout rlAdvice;
    }
}
