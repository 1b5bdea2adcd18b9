/*
 * Supplies grid cells for a picture upload list. Each string in the data list becomes one cell: an
 * empty string hides the cell, "add" shows an add button, and any other value is loaded as an
 * image with Glide. Taps do not act directly; they post messages to the Handler passed in,
 * carrying the tapped path in the message Bundle. Image and add-button taps are wired only when
 * styleVal is 0, and they first run checkPermission, which posts 301 and stops the tap when a
 * needed permission is missing. The delete icon is wired for every style.
 */
package com.cyvonor.doctor.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.cyvonor.doctor.activity.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class UploadPicGridV2Adapter extends BaseAdapter {

	/**
	 * The list is held by reference, so changes the owner makes to it show up the next time the
	 * grid asks for a count or a view.
	 */
	private List<String> mData;
	private Context context;
	private Handler handler;
	private int screenWidth;
	private int styleVal;
	private int maxSelectNum;
	public UploadPicGridV2Adapter(Context ctx, Handler hand,List<String> data,int screenWidth,int styleVal,int maxSelectNum) {
		super();
		this.mData = data;
		this.context = ctx;
		this.handler = hand;
		this.screenWidth =screenWidth;
		this.styleVal = styleVal;
		this.maxSelectNum = maxSelectNum;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int currentPosition, View convertView, ViewGroup parent) {

		final String currentPath = mData.get(currentPosition);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			// styleVal picks the layout only when a new view is inflated: 0 uses the base layout,
			// 3 the v3 layout, and any other value, such as 1, the v2 layout.
			if(this.styleVal==0){
				convertView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item, null);
			}else if(this.styleVal==3){
				convertView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item_v3, null);
			}else{
				convertView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item_v2, null);
			}

			holder.rlUploadPic = convertView.findViewById(R.id.rl_upload_pic);
			holder.ivUploadPic = convertView.findViewById(R.id.iv_icon);
			holder.ivUploadOpt = convertView.findViewById(R.id.iv_upload);
			holder.ivDel = convertView.findViewById(R.id.iv_del);

			// Storing the holder as the tag lets a recycled convertView skip the four findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			String path = mData.get(currentPosition);

		// "" hides the cell, "add" shows the add button, anything else is an image path
		if(path.equals("")){
			holder.rlUploadPic.setVisibility(View.GONE);
			holder.ivDel.setVisibility(View.GONE);
		}else if(path.equals("add")){
			holder.rlUploadPic.setVisibility(View.VISIBLE);
			holder.ivDel.setVisibility(View.GONE);
			holder.ivUploadPic.setVisibility(View.GONE);
			holder.ivUploadOpt.setVisibility(View.VISIBLE);
		}else{
			holder.rlUploadPic.setVisibility(View.VISIBLE);
			holder.ivDel.setVisibility(View.VISIBLE);
			holder.ivUploadPic.setVisibility(View.VISIBLE);
			holder.ivUploadOpt.setVisibility(View.GONE);
			// thumbnail(0.25f) first shows a copy at a quarter of the target size while the full
			// image loads into the same view.
			Glide.with(context).load(currentPath).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivUploadPic);
		}

		// Only style 0 reacts to taps on the image or add button; other styles leave those views
		// without listeners. setOnClickListener replaces any earlier listener, so a recycled
		// view's listener captures this row's path and position, not a previous row's.
		if(this.styleVal==0){
			holder.ivUploadPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(currentPath,currentPosition+"");

					// Permission is checked before the path, so an "add" tap without permission
					// posts only 301 and never 5001.
					if(!checkPermission()){
						return;
					}
					if (currentPath.equals("add")) {
						handler.sendEmptyMessage(5001);
					} else {
						if (currentPath.equals("")) {
							return;
						} else {
							// obtainMessage takes a pooled Message already targeted at this
							// handler; what is set to 8 and the tapped path travels in its Bundle
							// under the key currentPath.
							Message message = handler.obtainMessage();
							message.what = 8;
							message.getData().putString("currentPath", currentPath);
							handler.sendMessage(message);
						}
					}
				}
			});

			holder.ivUploadOpt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(currentPath,currentPosition+"");

					if(!checkPermission()){
						return;
					}
					if (currentPath.equals("add")) {
						handler.sendEmptyMessage(5001);
					}
				}
			});
		}



		// Delete is wired for every style and skips the permission check; only a real image path
		// posts what 6, with the path under the key delPic.
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(currentPath,currentPosition+"del");
				if(currentPath.equals("") || currentPath.equals("add")){
					return;
				}else{
					Message message =handler.obtainMessage();
					message.what=6;
					message.getData().putString("delPic", currentPath);
					handler.sendMessage(message);
				}
			}
		});

		return convertView;
	}

	// Notifies the handler (301) when a required permission is missing
	private boolean checkPermission(){
		// On API 33 (TIRAMISU) and above only CAMERA is checked; below that, CAMERA plus write and
		// read external storage must all be granted. The method only checks and reports; it never
		// requests a permission itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				handler.sendEmptyMessage(301);
				return false;
			}
		} else {
			if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED||
					ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED||
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
				handler.sendEmptyMessage(301);
				return false;
			}
		}
		return true;
	}

	static class ViewHolder {
		RelativeLayout rlUploadPic;
		ImageView ivUploadPic;
		ImageView ivUploadOpt;
		ImageView ivDel;
	}
}
