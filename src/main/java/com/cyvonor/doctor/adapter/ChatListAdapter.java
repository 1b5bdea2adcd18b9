/*
 * Builds rows with a left area and a right area for a conversation list, where tapping the right
 * area reports the row's position to a registered listener. getView recycles the row, sets the
 * layout params of the two areas and attaches the click handler; it binds no conversation data.
 * The constructor makes sure a default avatar bitmap is stored in the shared image cache under the
 * key defaultIcon.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private Context context;
	private List<Object> conversationList;

	private Handler handler;

	HashMap<String, Patient> patientMap;

	public ChatListAdapter(Context context, List<Object> conversationList,
			HashMap<String, Patient> patientMap, Handler handler) {
		this.context = context;
		this.conversationList = conversationList;

		this.handler = handler;
		this.patientMap = patientMap;

		// The resource is decoded only when the cache lacks the entry, so constructing several
		// adapters stores the bitmap once.
		if (ImageCache.getInstance().getBitmap("defaultIcon") == null) {

			Bitmap defaultBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_man);
			ImageCache.getInstance().save("defaultIcon", defaultBitmap);

		}

	}

	@Override
	public int getCount() {
		// Expects a non-null conversation list; getItem gives null for every position, so row data
		// has to come from the caller's own list.
		return conversationList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Null until set, and clicks on the right area are ignored while no listener is registered.
	 */
	private onRightItemClickListener mListener = null;

	// 设置监听器
	public void setOnRightItemClickListener(
			ChatListAdapter.onRightItemClickListener listener) {
		// Replaces any earlier listener; passing null turns the callback off.
		mListener = listener;
	}

	// 右侧条目点击回调接口
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 数据绑定
		ChatListHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adaptor_chatlist, parent, false);
			holder = new ChatListHolder();

			holder.leftItem = (RelativeLayout) convertView
					.findViewById(R.id.item_left);
			holder.rightItem = (RelativeLayout) convertView
					.findViewById(R.id.item_right);

			convertView.setTag(holder);
		} else {
			holder = (ChatListHolder) convertView.getTag();
		}

		// The left part fills the row width, the right part is only as wide as its content.
		LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftItem.setLayoutParams(left);

		LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightItem.setLayoutParams(right);

		// 点击右侧条目时，如果设置了回调则通知
		holder.rightItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		return convertView;
	}

	static class ChatListHolder {
		RelativeLayout leftItem = null;
		RelativeLayout rightItem = null;

		ImageView doctorIcon = null;

		TextView lastTimeTV = null;

		TextView lastMessageTV = null;
		TextView doctorNameTV = null;
		TextView userInfoTV = null;

		ImageView newMessageIcon = null;
		ImageView divider = null;

	}

}
