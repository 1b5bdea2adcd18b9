/*
 * Shows a grid of OptionVO choices, each as a bordered cell labelled with the option's name.
 * getView reuses recycled cells through a ViewHolder kept in the view tag and restyles every cell
 * from the option's selected value on each bind.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;

import java.util.List;

public class MyArrayAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<OptionVO> list;

    public MyArrayAdapter(Context context, List<OptionVO> list) {
        super();
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (list != null){
            return list.size();
        }else {
            return 0;
        }
    }

    @Override
    public OptionVO getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        // Inflated against the parent's context without attaching it, then the two looked-up views
        // are cached in the tag so recycled cells skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            //配置适配器的布局
            view = View.inflate(parent.getContext(), R.layout.adapter_advice_grid_item, null);
            holder.gridBg = view.findViewById(R.id.rl_advice_bg);
            holder.itemTV = view.findViewById(R.id.tv_advice);

            view.setTag(holder);
        } else {
            //利用tag获取直接对象，可以减少view的反复创建，节省资源。
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        OptionVO vo = list.get(position);
        holder.itemTV.setText(vo.getName());
        // An empty selected value means unselected (border drawable, c7 text); any other value
        // means selected (green fill, white text). Both branches set background and text color, so
        // a recycled cell never keeps the previous option's style. getSelected must not return
        // null.
        if (vo.getSelected().equals("")){
            holder.gridBg.setBackground(context.getResources().getDrawable(R.drawable.shape_item_border));
            holder.itemTV.setTextColor(context.getResources().getColor(R.color.c7));
        }else{
            holder.itemTV.setTextColor(context.getResources().getColor(R.color.white));
            holder.gridBg.setBackgroundColor(context.getResources().getColor(R.color.green_default));
        }
        return view;
    }

    static class ViewHolder {
        RelativeLayout gridBg;
        TextView itemTV;
    }

}
