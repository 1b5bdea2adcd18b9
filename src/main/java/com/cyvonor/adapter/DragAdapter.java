/*
 * Backs a DragGrid with the caller's ChannelItem list and shows each item as a centred TextView.
 * startDragging puts the adapter into edit mode. From then on, every item except the first gets a
 * click listener that records its position and passes the tap to the caller's delete listener.
 * While the caller animates, it toggles setIsDeleting and setVisible, then calls remove to drop
 * the recorded item and leave delete mode. exchange and remove change the constructor's list in
 * place, so the caller sees the new order.
 */
package com.cyvonor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChannelItem;
import com.cyvonor.view.DragGrid;

import java.util.ArrayList;

/**
 * 我的栏目(可拖动排序)的适配器：长按开始拖动，拖动中点击某项回调删除；
 * 移动动画期间最后一项隐藏(setVisible)，动画结束后移除待删除的项(remove)
 */
public class DragAdapter extends BaseAdapter {

	public interface OnDelecteItemListener {
		void onDelete(int position, View view, ViewGroup gridView);
	}

	public interface OnStartDragingListener {
		void onStartDraging();
	}

	private final Context context;
	private final ArrayList<ChannelItem> channelList;
	private final DragGrid gridView;
	private boolean isVisible = true;
	private boolean isDeleting;
	private boolean isDragging;
	/**
	 * -1 means no item is waiting to be removed; getView keeps the item at this index invisible
	 * until remove() runs.
	 */
	private int removePosition = -1;
	private OnDelecteItemListener onDeleteItemListener;
	private OnStartDragingListener onStartDraggingListener;

	public DragAdapter(Context context, ArrayList<ChannelItem> channelList, DragGrid gridView) {
		this.context = context;
		this.channelList = channelList;
		this.gridView = gridView;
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
			// 8dp converted to pixels, e.g. 16px at density 2.0.
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(pad, pad, pad, pad);
		}
		ChannelItem item = channelList.get(position);
		textView.setText(item.getName());
		// Position 0 is grey and is never made clickable below, so the first channel can never be
		// deleted.
		textView.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
		// && binds tighter than ||, so the item is hidden when it is the last one while isVisible
		// is false, or when it is the item waiting for removal.
		textView.setVisibility(!isVisible && position == getCount() - 1 || position == removePosition ? View.INVISIBLE : View.VISIBLE);
		// No listener is attached while a delete is in progress, so a second tap cannot overwrite
		// removePosition before remove() runs.
		textView.setOnClickListener(isDragging && !isDeleting && position != 0 ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDeleteItemListener != null) {
					onDeleteItemListener.onDelete(position, v, gridView);
				}
			}
		} : null);
		textView.setClickable(isDragging && position != 0);
		return textView;
	}

	/**
	 * 长按开始拖动(进入编辑状态)
	 */
	public void startDragging() {
		isDragging = true;
		notifyDataSetChanged();
		if (onStartDraggingListener != null) {
			onStartDraggingListener.onStartDraging();
		}
	}

	/**
	 * 交换两项的位置
	 */
	public void exchange(int from, int to) {
		// Out-of-range indices are ignored. Removing and then inserting shifts the items in
		// between: moving 1 to 3 in [A,B,C,D] gives [A,C,D,B].
		if (from < 0 || to < 0 || from >= getCount() || to >= getCount()) {
			return;
		}
		ChannelItem item = channelList.remove(from);
		channelList.add(to, item);
		notifyDataSetChanged();
	}

	public void setIsDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	/**
	 * 最后一项(正在移入的项)是否显示
	 */
	public void setVisible(boolean visible) {
		isVisible = visible;
	}

	/**
	 * 移除正在删除的项(删除中为最后点击的项)，结束删除状态
	 */
	public void remove() {
		// An unset (-1) or stale index removes nothing, but the delete state is still reset.
		if (removePosition >= 0 && removePosition < getCount()) {
			channelList.remove(removePosition);
		}
		removePosition = -1;
		isDeleting = false;
		notifyDataSetChanged();
	}

	public void setOnDelecteItemListener(final OnDelecteItemListener listener) {
		// The wrapper records the tapped position before forwarding the tap, so remove() knows
		// which item to drop; with a null listener the position is still recorded.
		onDeleteItemListener = new OnDelecteItemListener() {
			@Override
			public void onDelete(int position, View view, ViewGroup grid) {
				removePosition = position;
				if (listener != null) {
					listener.onDelete(position, view, grid);
				}
			}
		};
	}

	public void setOnStartDragingListener(OnStartDragingListener listener) {
		onStartDraggingListener = listener;
	}
}
