/*
 * Shows a grid of pictures from a list of URL strings, loading each into a recycled cell with
 * Glide.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class MyPicAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> list;

    public MyPicAdapter(Context context, List<String> list) {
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
    public String getItem(int position) {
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
        // Recycled cells are reused through the holder kept in the view tag; only the image view
        // is looked up on a new cell.
        if (convertView == null) {
            holder = new ViewHolder();
            //配置适配器的布局
            view = View.inflate(parent.getContext(), R.layout.adapter_pic_grid_item, null);
            holder.picIV = view.findViewById(R.id.imageView1);

            view.setTag(holder);
        } else {
            //利用tag获取直接对象，可以减少view的反复创建，节省资源。
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        String picUrl = list.get(position);
        // The raw string goes through MyApplication's parseAnanUrl before loading. Glide shows a
        // thumbnail at 0.3 of full size first and caches both original and transformed data on
        // disk; loading into a recycled ImageView replaces its earlier request.
        picUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
        Glide.with(context).load(picUrl).thumbnail(0.3f).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.picIV);
        return view;
    }

    static class ViewHolder {
        RelativeLayout gridBg;
        ImageView picIV;
    }

}
