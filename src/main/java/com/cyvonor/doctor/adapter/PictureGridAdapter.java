/*
 * Fills a grid with one image per picture record and loads each picture URL through Glide. Views
 * are recycled through a holder that keeps the single ImageView.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PictureVO;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class PictureGridAdapter extends BaseAdapter {

	private List<PictureVO> mData;
	private ImageDownLoader mImageDownLoader;
	private Context context;
	private Handler handler;

	public PictureGridAdapter(Context context, List<PictureVO> list,
			Handler handler) {
		this.mData = list;
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
		this.handler = handler;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public PictureVO getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// The first use inflates the grid item and stores its holder in the view tag; a recycled
		// view gives its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_picture_grid_item, null);
			holder.ivPic = convertView.findViewById(R.id.iv_pic);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String picUrl = mData.get(position).getPicUrl();
		
		
		// Only a non-empty URL starts a load. The URL goes through parseAnanUrl, a quarter-size
		// thumbnail shows first, source and result are cached on disk, and the no-picture drawable
		// shows if loading fails.
		if(picUrl!=null&&!picUrl.equals("")){
			String filePath = MyApplication.getInstance().parseAnanUrl(picUrl);
			Glide.with(context).load(filePath)
					.thumbnail(0.25f)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.error(R.drawable.nopic_default3x)
					.into(holder.ivPic);
			
		}
		
		return convertView;
	}

	static class ViewHolder {
		ImageView ivPic;
	}
}
