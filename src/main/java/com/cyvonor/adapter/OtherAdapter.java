package com.cyvonor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChannelItem;

import java.util.ArrayList;

/**
 * 其他栏目(可添加到我的栏目)的适配器：点击的项在移动动画结束后移除(remove)，
 * 动画期间最后一项(正在移入的项)隐藏(setVisible)
 */
public class OtherAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<ChannelItem> channelList;
	private boolean isVisible = true;
	private int removePosition = AdapterView.INVALID_POSITION;

	public OtherAdapter(Context context, ArrayList<ChannelItem> channelList) {
		this.context = context;
		this.channelList = channelList;
	}

	@Override
	public int getCount() {
		return channelList == null ? 0 : channelList.size();
	}

	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			textView.setId(R.id.text_item);
			textView.setGravity(Gravity.CENTER);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(pad, pad, pad, pad);
		}
		textView.setText(channelList.get(position).getName());
		textView.setVisibility(!isVisible && position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
		if (parent instanceof AdapterView) {
			final AdapterView<?> grid = (AdapterView<?>) parent;
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removePosition = position;
					grid.performItemClick(v, position, position);
				}
			});
		}
		return textView;
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}

	/**
	 * 移除最后点击的项
	 */
	public void remove() {
		if (removePosition >= 0 && removePosition < getCount()) {
			channelList.remove(removePosition);
		}
		removePosition = AdapterView.INVALID_POSITION;
		notifyDataSetChanged();
	}
}
