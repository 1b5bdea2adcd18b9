/*
 * Lists OptionVO settings as rows of title, value and description. Each row is inflated once and
 * reused, but its three text views are looked up again on every bind. The adapter reports a single
 * view type.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;

import java.util.List;

public class PrescribeSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<OptionVO> mList;
    private Context context;

    public PrescribeSettingAdapter(Context context,
                                   List<OptionVO> mList) {
        inflater = LayoutInflater.from(context);
        this.mList = mList;
        this.context = context;
    }

    @Override
    public int getCount() {//决定有几个子项
        // A null list gives zero rows. getItem and getView, however, read mList directly and need
        // it non-null.
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    @Override
    public OptionVO getItem(int position) {//返回子项
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionVO option = mList.get(position);
        if(convertView==null){
            convertView = inflater.inflate(R.layout.adapter_prescribe_setting, null);
        }
        TextView tv_name = convertView.findViewById(R.id.tv_item_name);
        TextView tv_value = convertView.findViewById(R.id.tv_item_value);
        TextView tv_description = convertView.findViewById(R.id.tv_description);

        tv_name.setText(option.getTitle());
        // Value comes from getDisplayName and description from getDisplayName2.
        tv_value.setText(option.getDisplayName());
        tv_description.setText(option.getDisplayName2());
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Both methods return 1. getItemViewType must stay below getViewTypeCount for recycling,
        // and 1 is not below 1.
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
