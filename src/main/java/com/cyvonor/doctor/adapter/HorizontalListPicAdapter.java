/*
 * Shows each OptionVO as a picture alone: the item's pic value is passed through
 * MyApplication.getInstance().parseAnanUrl and the resulting URL is loaded by Glide into the row's
 * image view. The list is held by reference and rows are recycled through a ViewHolder tag, so
 * each bind starts a new load for the item now at that position.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 服药时间列表带图片
 */
@SuppressWarnings("all")
public class HorizontalListPicAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<OptionVO> drugList;

    private Context context;

    private ImageDownLoader mImageDownLoader;

    public HorizontalListPicAdapter(Context context, List<OptionVO> drugList) {
        this.inflater = LayoutInflater.from(context);
        this.drugList = drugList;
        this.context = context;
        this.mImageDownLoader = new ImageDownLoader(context);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (drugList != null) {
            return drugList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null; this check needs a non-null list.
        if (position < drugList.size()) {
            return drugList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_horizontal_list_pic, null);
            vholder = new ViewHolder();
            vholder.picIV = convertView.findViewById(R.id.iv_pic);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }

        OptionVO drug = drugList.get(position);
        // Glide's into on a recycled view replaces that view's earlier request, so an image for an
        // item scrolled away does not land in this row.
        showImage(vholder.picIV, drug.getPic());
        return convertView;
    }

    private void showImage(ImageView picImageView, String imgUrl) {
        String url = MyApplication.getInstance().parseAnanUrl(imgUrl);
        // DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk, so
        // showing the item again can skip the download.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(picImageView);
    }

    private class ViewHolder {
        ImageView picIV;
    }

}
