// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh): a LinearLayout holding the
// refreshable view; a vertical drag past the top or bottom edge, or performPull(Mode), fires the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * The library's DISABLED and MANUAL_REFRESH_ONLY modes are absent.
         */
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Only the flag is cleared. The library also hides its loading header or footer, and here
     * there is none.
     */
    public final void onRefreshComplete() {
        refreshing = false;
    }

    /**
     * Does what a finished pull in the given direction does: PULL_FROM_START calls onPullDownToRefresh,
     * PULL_FROM_END onPullUpToRefresh, when the mode allows that direction and no refresh is running.
     * Returns whether a callback ran.
     */
    public boolean performPull(Mode direction) {
        boolean start = direction == Mode.PULL_FROM_START;
        if (refreshing || listener == null || (start ? !mode.allowsStart() : !mode.allowsEnd())) {
            return false;
        }
        refreshing = true;
        if (start) {
            listener.onPullDownToRefresh(this);
        } else {
            listener.onPullUpToRefresh(this);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The library follows the pull as the finger moves and shows a loading header. Here only
        // the distance between down and up counts, and nothing moves on screen.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            float threshold = 64 * getResources().getDisplayMetrics().density;
            if (dy > threshold && !refreshableView.canScrollVertically(-1)) {
                performPull(Mode.PULL_FROM_START);
            } else if (-dy > threshold && !refreshableView.canScrollVertically(1)) {
                performPull(Mode.PULL_FROM_END);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
