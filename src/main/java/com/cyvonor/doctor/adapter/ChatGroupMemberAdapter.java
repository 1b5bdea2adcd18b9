/*
 * Lists DiscoverFragmentItemBean items as rows with a title, an avatar and an optional flag badge.
 * A row's avatar comes from a remote picture through Glide when one is set, and otherwise from a
 * local resource id. The badge picks one of two drawables by the item's flag value. Rows are
 * recycled through a holder kept in the view's tag.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.ui.CircleImageView;

import java.util.List;

public class ChatGroupMemberAdapter extends BaseAdapter {

	private List<DiscoverFragmentItemBean> mData;
	private Context context;
	private ImageDownLoader mImageDownLoader;


	public ChatGroupMemberAdapter(Activity context,
			List<DiscoverFragmentItemBean> mData) {
		this.context = context;
		this.mData = mData;
		mImageDownLoader = new ImageDownLoader(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DiscoverFragmentItemBean getItem(int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public android.view.View getView(int position,
			android.view.View convertView, android.view.ViewGroup parent) {
		// 使用ViewHolder优化ListView
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.adapter_chat_group_member, null);
			holder.ivIcon = convertView.findViewById(R.id.iv_icon);
			holder.tvTitle = convertView.findViewById(R.id.tv_title);
			holder.ivUnRead = (ImageView) convertView
					.findViewById(R.id.iv_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DiscoverFragmentItemBean it = mData.get(position);
		holder.tvTitle.setText(it.getTitle());

		// A blank picture falls back to the item's icon resource, which is set as the view's
		// background rather than its image.
		if(UtilString.isNotBlank(it.getPic())) {
			String imgUrl = it.getPic();// 头像
			if (imgUrl != null && !imgUrl.equals("")) {
				// The picture is passed through parseAnanUrl before Glide loads it, with the
				// doctor icon as placeholder.
				String anAnUrl = MyApplication.getInstance().parseAnanUrl(imgUrl);

				Glide.with(context)
						.load(anAnUrl)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.icon_doctor)
						.into(holder.ivIcon);
			}
		}else {
			holder.ivIcon.setBackgroundResource(it.getIconID());
		}
		// A flag value of 2 picks the first badge drawable and any other non-null value picks the
		// second; the else branch hides the badge so a recycled row does not keep the badge of an
		// earlier item.
		if(it.getShowFlagIcon() !=null){
			if(it.getShowFlagIcon()==2){
				holder.ivUnRead.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_emergency_v2_3x));
			} else {
				holder.ivUnRead.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_emergency_doc_3x));
			}

			holder.ivUnRead.setVisibility(View.VISIBLE);
		}
		else {
			holder.ivUnRead.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		CircleImageView ivIcon;
		TextView tvTitle;
		ImageView ivUnRead;
	}

}
