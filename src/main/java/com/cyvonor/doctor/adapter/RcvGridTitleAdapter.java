/*
 * A RecyclerView adapter for a grid of PictureVO entries that mixes section titles (view type 0)
 * with picture cells (any other type). Title rows fill the whole grid width through a span lookup
 * installed when the adapter is attached. Picture cells load their address through parseAnanUrl
 * and Glide. When selection mode is 1, an overlay shows each picture's selected state. Taps on the
 * overlay post message 999, and taps on the cell post message 12 to the owner's Handler.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PictureVO;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class RcvGridTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<PictureVO> dataList;
    private ImageDownLoader mImageDownLoader;
    private Handler handler;
    private Integer selected;
    private Integer maxSelectedNum;

    public RcvGridTitleAdapter(Context mContext, List<PictureVO> dataList, Handler handler, Integer selected, Integer maxSelectedNum) {
        this.mContext = mContext;
        this.dataList = dataList;
        mImageDownLoader = new ImageDownLoader(mContext);
        this.handler = handler;
        // A null selected becomes 0, which keeps the selection overlay hidden.
        this.selected = selected == null ? 0 : selected;
        this.maxSelectedNum = maxSelectedNum;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType, that is, from the entry's own view type. Type 0
        // gets the title layout, and every other value gets the picture layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_title, parent, false);
            holder = new TitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_management, parent, false);
            holder = new MyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast depends on this check using the same view type that chose the holder in
        // onCreateViewHolder.
        if (dataList.get(position).getViewType() == 0) {
            ((TitleViewHolder) holder).tv.setText(dataList.get(position).getTitle());
        } else {
            MyViewHolder holder1 = (MyViewHolder) holder;
            final PictureVO vo = dataList.get(position);
            String icon = vo.getPicUrl();
            String url = MyApplication.getInstance().parseAnanUrl(icon);

            // DiskCacheStrategy.ALL caches both the source and the resized image. A preview at 0.4
            // of the size and a default drawable are shown while loading.
            Glide.with(mContext).load(url).thumbnail(0.4f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.chat_pic_default_small).into(holder1.iv);

            // Only the value 1 turns on selection mode. Any other value hides the overlay.
            if (selected != null && selected == 1) {
                holder1.checkedRL.setVisibility(View.VISIBLE);

                if (vo.getSelected() != null && vo.getSelected().equals("Y")) {
                    holder1.checkedIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selected_3x));
                } else {
                    holder1.checkedIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.not_selected_v3));
                }
                // The position is stored in the tag and read back on click, so message 999 carries
                // it under "position".
                holder1.checkedRL.setTag(position);
                holder1.checkedRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message message = handler.obtainMessage(999);
                        message.getData().putInt("position", (Integer)v.getTag());
                        handler.sendMessage(message);
                    }
                });
            } else {
                holder1.checkedRL.setVisibility(View.GONE);
            }

            // Message 12 carries the position captured at bind time under "picIndex".
            holder1.myItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message message = handler.obtainMessage(12);
                    message.getData().putInt("picIndex", position);
                    handler.sendMessage(message);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).getViewType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The RecyclerView must already have a GridLayoutManager when the adapter is attached, or
        // this cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 4, a title row takes 4 spans (a full row) and each picture
                // takes 1, so four pictures fit on a line.
                return dataList.get(position).getViewType() == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView tv;

        public TitleViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv_grid_item_title);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        ImageView checkedIV;
        RelativeLayout checkedRL;
        View myItemView;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.iv = itemView.findViewById(R.id.iv_pic);
            checkedRL = itemView.findViewById(R.id.rl_selected);
            checkedIV = itemView.findViewById(R.id.iv_selected);
            myItemView = itemView;
        }
    }

    private Bitmap getThumb(Bitmap bitmap){

        return bitmap;
    }
}
