/*
 * Shows order line items. Each row holds the price with a "¥" prefix, the item name, the quantity
 * and specification, and a picture loaded with Glide. A divider is shown under every row except
 * the last. Picture paths pass through MyApplication's parseAnanUrl before loading. Rows are
 * reused through a holder stored as the view's tag.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OrderItem;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class OrderItemAdapter extends BaseAdapter {
	private List<OrderItem> balanceList;
	private LayoutInflater inflater;
	private Context context;
	private SharedPreferences sharedata;
	private ImageDownLoader mImageDownLoader;

	public OrderItemAdapter(Context context, List<OrderItem> balanceList) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.balanceList = balanceList;
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
	}

	@Override
	public int getCount() {
		if (balanceList != null)
			return balanceList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_order_item, null);
			holder = new ViewHolder();
			holder.type = convertView.findViewById(R.id.type_tv);
			holder.amount = convertView.findViewById(R.id.amount_tv);
			holder.result = (TextView) convertView
					.findViewById(R.id.result_tv);
			holder.picIV = convertView.findViewById(R.id.iv_pic);
			holder.lineV = convertView.findViewById(R.id.v_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrderItem item = balanceList.get(position);
		// A null item skips all binding, so a recycled row keeps the text and picture of the item
		// it showed before.
		if (item != null) {

			holder.amount.setText("¥" + item.getPrice());
			holder.result
					.setText(item.getName() != null ? item.getName() : "");
			// With quantity 2 and specification "10mg" this shows "数量 x2, 10mg". A null
			// specification leaves "数量 x2, " with the trailing separator.
			holder.type.setText("数量 x" + item.getQty() +  ", " + (item.getSpecification() != null ? item.getSpecification() : ""));
			
			
			// With 4 items, rows 0 to 2 show the divider and row 3 hides it with GONE, which also
			// frees its space.
			if(position < balanceList.size() - 1){
				holder.lineV.setVisibility(View.VISIBLE);
			}else{
				holder.lineV.setVisibility(View.GONE);
			}
			
			String pic = item.getPic();
			// With no picture the ImageView is cleared, so a recycled row does not show the
			// previous item's image.
			if (pic != null && !pic.equals("")) {
				// Glide first shows a thumbnail at a quarter of the full size, caches both the
				// source and the resized image on disk, and shows the default drawable if loading
				// fails.
				pic = MyApplication.getInstance().parseAnanUrl(pic);
				Glide.with(context).load(pic).thumbnail(0.25f)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.drawable.nopic_default3x).into(holder.picIV);
			} else {
				Glide.with(context).clear(holder.picIV);
				holder.picIV.setImageDrawable(null);
			}

		}
		return convertView;
	}

	static class ViewHolder {
		TextView type;
		TextView amount;
		TextView result;
		ImageView picIV;
		View lineV;
	}
}
