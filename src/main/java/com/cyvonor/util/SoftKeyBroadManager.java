/*
 * Detects the soft keyboard opening and closing by comparing the root view's height with the
 * visible window frame on every global layout pass. The constructor registers the listener, and
 * listeners added later are told only when the state flips.
 */
package com.cyvonor.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 监听软键盘的弹出和收起(根据根布局可见区域的高度变化判断)
 */
public class SoftKeyBroadManager implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
	private final View activityRootView;
	/**
	 * Tracks the last reported state, so repeated layout passes don't send duplicate events.
	 */
	private boolean isSoftKeyboardOpened;

	public SoftKeyBroadManager(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = activityRootView.getRootView().getHeight();
		// The hidden height includes the keyboard and any other area outside the visible frame,
		// such as the status bar. The opened callback reports this whole difference.
		int heightDiff = screenHeight - (r.bottom - r.top);
		// For example, with root height 1920 and a visible frame of 1000, the difference is 920,
		// which is above 480, so the state is opened. A difference exactly equal to a quarter
		// causes no change in either direction.
		if (!isSoftKeyboardOpened && heightDiff > screenHeight / 4) {
			isSoftKeyboardOpened = true;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardOpened(heightDiff);
			}
		} else if (isSoftKeyboardOpened && heightDiff < screenHeight / 4) {
			isSoftKeyboardOpened = false;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardClosed();
			}
		}
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}
}
