/*
 * Exposes the soft-keyboard listener of SoftKeyBroadManager under a second class name, passing the
 * root view straight through.
 */
package com.cyvonor.util;

import android.view.View;

/**
 * 软键盘状态监听(同SoftKeyBroadManager)
 */
public class SoftKeyboardStateHelper extends SoftKeyBroadManager {

	public SoftKeyboardStateHelper(View activityRootView) {
		super(activityRootView);
	}
}
