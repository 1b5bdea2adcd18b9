/*
 * Lays every adapter item out left to right as real children, and scrolls by shifting their layout
 * positions instead of using View scrolling. A single offset, clamped to 0..maxOffset, is the only
 * scroll state. Drags change it directly, flings feed it through a Scroller polled in
 * computeScroll, and every change requests a new layout. The dataChanged flag, set by the adapter
 * observer or setAdapter, makes the next measure or layout rebuild all children. maxOffset is
 * recomputed only in onLayout, so scrolling before the first layout stays at 0.
 */
package com.cyvonor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：把adapter的各项从左到右排开，可左右滑动(带惯性)，点击某项回调OnItemClickListener
 * (项目较少的场景，所有项一次创建)
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Pixels scrolled from the left; children are placed starting at paddingLeft minus offset.
	 */
	private int offset;
	private int maxOffset;
	/**
	 * Starts true so that the first measure pass builds the children.
	 */
	private boolean dataChanged = true;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			// An invalidated data set also returns to the start, unlike onChanged, which keeps the
			// current offset.
			offset = 0;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops a running fling so the list holds still under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Stops a parent from intercepting the drag. distanceX is positive when the finger
				// moves left, which increases offset.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollToOffset(offset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling has negative velocity but must
				// increase offset. The Scroller is bounded to 0..maxOffset.
				scroller.fling(offset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// The hit test uses x only. The child index equals the adapter position
					// because every item has a child.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter so its changes no longer trigger layouts here.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		offset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * 滚动使第position项显示在最左边
	 */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// getLeft already includes -offset, so adding offset back puts the child at the view's
			// left edge, subject to clamping. For example, left 120 at offset 50 targets offset
			// 170.
			scrollToOffset(getChildAt(position).getLeft() + offset);
		}
	}

	private void scrollToOffset(int newOffset) {
		offset = Math.max(0, Math.min(maxOffset, newOffset));
		requestLayout();
	}

	private void fillChildren() {
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// Views are never recycled: convertView is always null and every item is created at
			// once.
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				// Children without layout params wrap their width and fill the height.
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (dataChanged) {
			fillChildren();
			dataChanged = false;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Fixed widths are measured exactly. Anything else is measured unconstrained so the
			// child takes its natural width.
			int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// MATCH_PARENT children get the exact height only when this view's height is exact;
			// otherwise children may use up to the available height.
			int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), heightMode == MeasureSpec.EXACTLY && lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// With an exact height, super's result stands. Otherwise the height wraps the tallest
		// child plus padding, capped under AT_MOST.
		if (heightMode != MeasureSpec.EXACTLY) {
			int h = maxHeight + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (dataChanged) {
			fillChildren();
			dataChanged = false;
			// When data changed without a measure pass, the new children are measured here at the
			// current bounds so their widths are known.
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		// For example, three 200px children with no padding in a 500px view give a total of 600
		// and maxOffset 100. Content narrower than the view gives 0.
		maxOffset = Math.max(0, total + getPaddingLeft() + getPaddingRight() - (right - left));
		// Re-clamps in case the data or the view size shrank.
		offset = Math.max(0, Math.min(maxOffset, offset));
		int x = getPaddingLeft() - offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public void computeScroll() {
		// Each animation frame moves offset to the Scroller's position and schedules another frame
		// until the fling ends.
		if (scroller.computeScrollOffset()) {
			scrollToOffset(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children get the event first, but the gesture detector always sees it too, so drags and
		// taps work even over clickable items.
		return gestureDetector.onTouchEvent(ev) || handled;
	}
}
