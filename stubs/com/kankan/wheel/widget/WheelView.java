// Stand-in for the android-wheel library (com.kankan.wheel): a column of rows showing the items around the
// current one (the middle row, in bold); tapping a row, or a vertical swipe, moves the current item.
package com.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private float downY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * Only an ArrayWheelAdapter is accepted, where the library takes any WheelViewAdapter. Rows
     * here are TextViews rebuilt on each change rather than drawn and scrolled.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Ignored when there are no items or the index is out of range; listeners hear a real change. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (index < 0 || index >= count || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rebuild();
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
            l.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        int half = visibleItems / 2;
        for (int row = 0; row < visibleItems; row++) {
            final int index = currentItem - half + row;
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setPadding(0, 8, 0, 8);
            tv.setText(adapter == null ? "" : adapter.getItemText(index));
            if (index == currentItem) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                tv.setAlpha(0.5f);
                tv.setOnClickListener(v -> setCurrentItem(index));
            }
            addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && getChildCount() > 0) {
            // A swipe jumps straight to the item the distance covers, with no fling, scroll
            // animation or cyclic wrap as in the library. For example, rows 40 px high and a 100
            // px swipe up give round(2.5) = 3 steps.
            int steps = Math.round((downY - ev.getY()) / Math.max(1, getChildAt(0).getHeight()));
            int count = adapter == null ? 0 : adapter.getItemsCount();
            if (steps != 0 && count > 0) {
                setCurrentItem(Math.max(0, Math.min(count - 1, currentItem + steps)));
            }
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
