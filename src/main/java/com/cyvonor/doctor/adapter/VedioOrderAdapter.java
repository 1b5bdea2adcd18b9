/*
 * Lists VedioOrder rows with the patient name, a start~end time range, a round avatar and one
 * action button whose look and text follow the order's active and status values. Clicks are not
 * handled here: the button's listener sends message 306 to the Handler given to the constructor,
 * with the row position in its data bundle under "position", and whoever owns that Handler looks
 * the order up. Avatars load through Glide from the URL returned by MyApplication.parseAnanUrl.
 * Rows are recycled through a ViewHolder, so each bind first resets the button's visibility, tag
 * and listener.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.VedioOrder;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class VedioOrderAdapter extends BaseAdapter {
    private List<VedioOrder> mData;
    private Context context;
    private ImageDownLoader mImageDownLoader;
    /**
     * Receives the click messages; it must be non-null once any row with active 1 can be clicked.
     */
    private Handler handler;

    public VedioOrderAdapter(Context context, List<VedioOrder> mData, Handler handler) {
        this.mData = mData;
        this.context = context;
        this.handler = handler;
        mImageDownLoader = new ImageDownLoader(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public VedioOrder getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView nameTV;
        TextView timeTV;
        TextView btnTV;
        MyRoundImageView2 headerIV;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int currentPosition, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_veido_order_item, null);
            holder.nameTV = convertView.findViewById(R.id.tv_name);
            holder.timeTV = convertView.findViewById(R.id.tv_time);
            holder.btnTV = convertView.findViewById(R.id.tv_submit);
            holder.headerIV = convertView.findViewById(R.id.iv_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VedioOrder order = mData.get(currentPosition);
        String patientName = order.getPatientName();
        // A name that UtilString.isBlank rejects is replaced with a fixed placeholder text, so the
        // row never shows an empty name.
        if (UtilString.isBlank(patientName)) {
            patientName = "暂无预约";
        }
        holder.nameTV.setText(patientName);
        // For example, a start of 09:00 and an end of 09:30 show as 09:00~09:30; a null on either
        // side prints as the text null through string concatenation.
        holder.timeTV.setText(order.getStartTime() + "~" + order.getEndTime());

        // These resets undo what a previous row may have left on the recycled button: hidden
        // visibility, an old position tag and an old listener.
        holder.btnTV.setVisibility(View.VISIBLE);
        // The listener reads the position back from this tag at click time, so it always reports
        // the row the view is currently bound to.
        holder.btnTV.setTag(currentPosition);
        holder.btnTV.setOnClickListener(null);
        Integer active = order.getActive();
        // Only active 1 gets a click listener; for active 0 or any other value the null listener
        // set above stays, so the button does nothing.
        if (active == 1) {
            Integer status = order.getStatus();
            // Status 0 and 10 share the orange button but differ in its label and in the row text
            // color; 1 and 2 give a blue button with white text; any other status hides the
            // button.
            if (status == 0) {
                holder.btnTV.setBackground(context.getResources().getDrawable(R.drawable.bg_orange_corner50));
                holder.btnTV.setTextColor(context.getResources().getColor(R.color.consult_tip_text_color));
                holder.btnTV.setText("停诊");
                holder.nameTV.setTextColor(context.getResources().getColor(R.color.gray15));
                holder.timeTV.setTextColor(context.getResources().getColor(R.color.gray15));
            } else if (status == 10) {
                holder.btnTV.setBackground(context.getResources().getDrawable(R.drawable.bg_orange_corner50));
                holder.btnTV.setTextColor(context.getResources().getColor(R.color.consult_tip_text_color));
                holder.btnTV.setText("回复咨询");
                holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
                holder.timeTV.setTextColor(context.getResources().getColor(R.color.c7));
            } else if (status == 1 || status == 2) {
                holder.btnTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_corner50));
                holder.btnTV.setTextColor(context.getResources().getColor(R.color.white));
                holder.btnTV.setText("查看预约");
                holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
                holder.timeTV.setTextColor(context.getResources().getColor(R.color.c7));
            } else { // 其他
                // The listener below is still attached, but a GONE view receives no taps.
                holder.btnTV.setVisibility(View.GONE);
            }
            holder.btnTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getData creates an empty Bundle when the message has none, so the position
                    // can be put in directly.
                    Message msg = handler.obtainMessage(306);
                    msg.getData().putInt("position", (Integer) v.getTag());
                    handler.sendMessage(msg);
                }
            });
        } else if(active == 0) {
            // Active 0 and any other non-1 value both get the gray button; they differ only in the
            // label, and the fallback reuses the label of status 0.
            holder.btnTV.setText("已停诊");
            holder.btnTV.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_corner50));
            holder.btnTV.setTextColor(context.getResources().getColor(R.color.gray2));
        } else {
            holder.btnTV.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_corner50));
            holder.btnTV.setTextColor(context.getResources().getColor(R.color.gray2));
            holder.btnTV.setText("停诊");
        }

        // A null or empty picture skips the load and shows the default avatar instead.
        String patientPic = order.getPatientPic();
        if (patientPic != null && !patientPic.equals("")) {
            String avatarUrl = MyApplication.getInstance().parseAnanUrl(patientPic);
            // thumbnail(0.25f) first shows a quarter-size version, circleCrop cuts the image to a
            // circle, and DiskCacheStrategy.ALL caches both the source and the transformed result.
            Glide.with(context).load(avatarUrl)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_default_patient_m_3x).into(holder.headerIV);
        } else {
            // clear cancels any pending Glide load on this recycled view, so an earlier row's
            // avatar cannot arrive late and replace the default image.
            Glide.with(context).clear(holder.headerIV);
            holder.headerIV.setImageResource(R.drawable.icon_default_patient_m_3x);
        }

        return convertView;
    }
}
