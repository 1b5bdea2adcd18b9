/*
 * Lists patient groups, each with its name and a check icon that shows whether that group is
 * joined. getView recycles rows through a ViewHolder stored in the view's tag, and the list is
 * kept by reference, with getCount treating a null list as empty.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.JoinedPatientGroup;

import java.util.List;

public class JoinPatientGroupAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 动态布局映射
    private List<JoinedPatientGroup> list;

    private class ViewHolder {
        TextView groupName = null;//分组名称
        ImageView checkIcon = null;//加入状态
        ImageView divider = null;//分割线
    }

    /**
     * The list may be null; getCount then reports 0, so no row is built from it.
     */
    public JoinPatientGroupAdapter(Context context,List<JoinedPatientGroup> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(list != null){
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_join_patient_group,null);
            holder = new ViewHolder();
            holder.groupName = convertView.findViewById(R.id.opencity_tv_cityname);
            holder.divider = convertView.findViewById(R.id.divider_iv);
            holder.checkIcon = convertView.findViewById(R.id.check_icon_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.groupName.setText(list.get(position).getGroupName());
        // The icon is set in both branches because a recycled row still carries the previous
        // group's icon.
        if(list.get(position).isJoined()){
            holder.checkIcon.setImageResource(R.drawable.selected_green);
        }else{
            holder.checkIcon.setImageResource(R.drawable.unselected);
        }
        // The divider is shown only under the last row, e.g. with 5 groups only at position 4;
        // other rows use GONE, which also removes the divider's space.
        if(position == list.size() -1){
            holder.divider.setVisibility(View.VISIBLE);
        }else{
            holder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }

}
