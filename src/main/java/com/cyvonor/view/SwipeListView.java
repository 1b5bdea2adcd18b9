/*
 * ListView whose rows can be slid left to reveal their second child. A gesture that moves sideways
 * past the touch slop is taken over, either in onInterceptTouchEvent or, when no child claimed it,
 * in onTouchEvent. The touched row is then moved with scrollTo, and on release it snaps fully open
 * or fully closed. At most one row stays open: touching down on another row closes it.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 左滑显示删除按钮的ListView：每行为横向布局，左边内容铺满，右边为按钮(item_right)，左滑时整行滚动露出按钮
 */
public class SwipeListView extends ListView {

	/**
	 * Minimum finger travel before a move counts as a swipe.
	 */
	private final int touchSlop;
	private float downX, downY;
	private boolean swiping;
	/**
	 * touchedRow is the row under the latest ACTION_DOWN, or null; openedRow is the row left open,
	 * or null.
	 */
	private View touchedRow;
	private View openedRow;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The reveal distance is the width of the row's second child; a row with fewer children gets 0
	 * and cannot slide.
	 */
	private int rightWidth(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
			return ((ViewGroup) row).getChildAt(1).getWidth();
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			// Only visible rows are children, so the adapter position is converted to a child
			// index.
			touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (openedRow != null && openedRow != touchedRow) {
				openedRow.scrollTo(0, 0);
				openedRow = null;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchedRow != null) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// Horizontal travel must exceed both the slop and the vertical travel, e.g. dx 20 and
			// dy 5 with a slop of 16 start a swipe.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				swiping = true;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 行内没有可点击控件时，移动事件不经过onInterceptTouchEvent，在这里判断横向滑动
		if (!swiping && touchedRow != null && ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			swiping = true;
			// The list receives a CANCEL copy so it drops its own press and scroll handling before
			// the row takes over.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping || touchedRow == null) {
			return super.onTouchEvent(ev);
		}
		int max = rightWidth(touchedRow);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// An open row starts from full reveal, so dragging right closes it.
				int start = touchedRow == openedRow ? max : 0;
				// Dragging left raises scrollX, e.g. downX 300 and x 240 on a closed row give 60,
				// which is then clamped to the range 0 to max.
				int x = (int) (start + downX - ev.getX());
				touchedRow.scrollTo(Math.max(0, Math.min(max, x)), 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The snap threshold is half the reveal width.
				if (touchedRow.getScrollX() > max / 2) {
					touchedRow.scrollTo(max, 0);
					openedRow = touchedRow;
				} else {
					touchedRow.scrollTo(0, 0);
					if (openedRow == touchedRow) {
						openedRow = null;
					}
				}
				swiping = false;
				return true;
		}
		return true;
	}

	/**
	 * 删除某行后把该行滑回原位(行视图会被复用)
	 */
	public void deleteItem(View row) {
		// Slides a row back when its item is removed, so a recycled view does not reappear slid
		// open.
		if (row != null) {
			row.scrollTo(0, 0);
		}
		if (openedRow == row) {
			openedRow = null;
		}
	}
}
