/*
 * Feeds a ListView with one row per Patient from the constructor's list, each showing the
 * patient's full name. Every row has a left area that fills the row and a right area 67 dp wide. A
 * tap on the right area is passed, with the row position, to the listener set through
 * setRightItemClickListener. Rows are recycled through a ViewHolder kept as the view's tag, so
 * sizes and the click listener are applied again on each bind.
 */
package com.cyvonor.doctor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.DisplayUtil;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    /**
     * Kept by reference, so the caller's later edits to the list appear once the list view is told
     * to refresh.
     */
    private List<Patient> mData; //数据集
    /**
     * Null until setRightItemClickListener runs; taps on the right area are dropped while it is
     * null.
     */
    private onRightItemClickListener mListener = null;

    public GroupMemberAdapter(List<Patient> mData) {
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Patient getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow rows rather than patients.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row; recycled rows read them back from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_item_group_member, null);
            holder.ivIcon = convertView.findViewById(R.id.iv_member_icon);
            holder.tvName = convertView.findViewById(R.id.tv_member_name);
            holder.item_left = convertView.findViewById(R.id.item_left);
            holder.item_right = convertView.findViewById(R.id.item_right);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        holder.item_left.setLayoutParams(layoutParams);
        // The right area's 67 dp are converted to pixels for the current screen by
        // DisplayUtil.dip2px.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(DisplayUtil.dip2px(parent.getContext(),67),LinearLayout.LayoutParams.MATCH_PARENT);
        holder.item_right.setLayoutParams(layoutParams2);

        //拿到数据
        final Patient msg = mData.get(position);
        // A new listener on each bind captures this row's current position; mListener is read at
        // tap time, so a listener set after binding still receives taps.
        holder.item_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onRightItemClick(v, position);
            }
        });
        holder.tvName.setText(msg.getFullName());

        return convertView;

    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        RelativeLayout item_left;
        RelativeLayout item_right;
    }

    public void setRightItemClickListener(onRightItemClickListener listener) {
        mListener = listener;
    }

    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

}
