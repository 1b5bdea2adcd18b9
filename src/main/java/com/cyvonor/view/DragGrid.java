/*
 * Adds long-press reordering to OtherGridView. A long press records the item and dims it.
 * onTouchEvent then consumes every event until the finger lifts, when the item under it is swapped
 * through DragAdapter.exchange. Position 0 can neither start nor receive a drag, and nothing
 * happens unless the adapter is a DragAdapter.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyvonor.adapter.DragAdapter;

/**
 * 可拖动排序的栏目网格：长按某项开始拖动，松手处的项与其交换位置(第一项固定不动)；展开显示全部内容
 */
public class DragGrid extends OtherGridView {

	/**
	 * INVALID_POSITION means no drag is active; any other value is the adapter position being
	 * dragged.
	 */
	private int dragPosition = INVALID_POSITION;

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0 || !(getAdapter() instanceof DragAdapter)) {
					return false;
				}
				dragPosition = position;
				view.setAlpha(0.5f);
				((DragAdapter) getAdapter()).startDragging();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition != INVALID_POSITION) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int target = pointToPosition((int) ev.getX(), (int) ev.getY());
				// Converts the adapter position into a child index, since only visible items have
				// views. The result is null if the item has scrolled off.
				View dragged = getChildAt(dragPosition - getFirstVisiblePosition());
				if (dragged != null) {
					dragged.setAlpha(1f);
				}
				// Cancel only restores alpha. A release over empty space, the first item or the
				// dragged item itself swaps nothing.
				if (action == MotionEvent.ACTION_UP && target != INVALID_POSITION && target != 0 && target != dragPosition) {
					((DragAdapter) getAdapter()).exchange(dragPosition, target);
				}
				dragPosition = INVALID_POSITION;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
