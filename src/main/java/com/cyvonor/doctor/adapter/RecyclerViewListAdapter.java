/*
 * Binds options to horizontal RecyclerView chips, showing each name and highlighting chips whose
 * selected value is not blank. Tapping a chip sends message 28 to the host's handler with the
 * chip's position under "pos". Selection itself changes only through the host updating the
 * OptionVO list and refreshing.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;

import java.util.List;

public class RecyclerViewListAdapter extends RecyclerView.Adapter<RecyclerViewListAdapter.ViewHolder> {

    private List<OptionVO> dataList;
    private Context context;
    private Handler handler;

    public RecyclerViewListAdapter(Context context, Handler handler, List<OptionVO> data) {
        super();
        this.dataList = data;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false lets the layout params from the item's root apply, while
        // RecyclerView itself attaches the view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_horizontal_list_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        OptionVO optionVO = dataList.get(position);

        viewHolder.nameTV.setText(optionVO.getName());
        // Any non-blank selected value counts as selected; null or blank gives gray text and
        // clears the background.
        if(UtilString.isNotBlank(optionVO.getSelected())){
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.green_default));
            viewHolder.nameTV.setBackground(context.getResources().getDrawable(R.drawable.button_lightblue_bg_corner20));
        }else{
            viewHolder.nameTV.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
            viewHolder.nameTV.setBackground(null);
        }
        // The position is set as the tag on every bind, so a recycled chip reports the row it
        // currently shows when clicked.
        viewHolder.nameTV.setTag(position);

        viewHolder.nameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obtainMessage takes a pooled message addressed to this handler, and getData
                // creates its bundle if there is none, so the put fills the bundle sent with it.
                Message msg = handler.obtainMessage(28);
                Bundle bundle = msg.getData();
                bundle.putInt("pos", (int)v.getTag());
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView splitTV;
        TextView nameTV;

        public ViewHolder(View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.text);
        }
    }
}
