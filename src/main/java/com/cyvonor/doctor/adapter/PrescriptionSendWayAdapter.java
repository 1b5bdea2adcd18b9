/*
 * Lists ways of sending a prescription as OptionVO rows with a name, a description and an icon
 * chosen by the option's pic key. Options with a blank name keep their row but hide its main
 * layout. The list must be non-null, since getCount reads its size directly.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.util.List;

public class PrescriptionSendWayAdapter extends BaseAdapter {

    private List<OptionVO> mData;
    private Context context;

    public PrescriptionSendWayAdapter(Context context, List<OptionVO> mData) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public OptionVO getItem(int position) {
        return mData.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id.
        return position;
    }

    static class ViewHolder {
        TextView nameTV;
        TextView descTV;
        ImageView iconIV;
        LinearLayout mainLL;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to BaseAdapter, which reports type 0 for every row.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_pre_send_way, null);
            holder.nameTV = convertView.findViewById(R.id.tv_name);
            holder.descTV = convertView.findViewById(R.id.tv_desc);
            holder.iconIV = convertView.findViewById(R.id.iv_logo);
            holder.mainLL = convertView.findViewById(R.id.ll_main);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OptionVO statusVO = mData.get(position);
        String pic = statusVO.getPic();
        String name = statusVO.getName();
        // Only options with a non-blank name are shown. The others hide the whole main layout
        // while still taking a row.
        if (UtilString.isNotBlank(name)) {
            String display = statusVO.getDisplayName();
            holder.nameTV.setText(name);
            // A null display name is shown as empty text.
            holder.descTV.setText(display == null ? "" : display);
            // An empty pic leaves the icon view as it is. Each of the seven known keys sets a
            // drawable background.
            if (holder.iconIV != null && !Util.isEmpty(pic)) {
                if (pic.equals("weixin")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_wechat3x));
                } else if (pic.equals("app")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_kaifang_3x));
                } else if (pic.equals("payByDoctor")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_daigou_3x));
                } else if (pic.equals("vedio")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_vedio3x));
                } else if (pic.equals("voice")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_voice3x));
                } else if (pic.equals("contact")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_tongxunlu));
                } else if (pic.equals("camera")) {
                    holder.iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_xiangji));
                } else {
                    // Any other non-empty key hides the icon.
                    holder.iconIV.setVisibility(View.GONE);
                }
            }
            holder.mainLL.setVisibility(View.VISIBLE);
        } else {
            holder.mainLL.setVisibility(View.GONE);
        }
        return convertView;
    }
}
