/*
 * A lazily created singleton whose only job is to forward an overlay-permission check for an
 * activity to FloatingWindowHelper.canDrawOverlays with true.
 */
package com.cyvonor.util.permission;

import android.app.Activity;

import com.cyvonor.util.FloatingWindowHelper;

/**
 * 悬浮窗权限申请
 */
public class FloatPermissionManager {

	private static FloatPermissionManager instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FloatPermissionManager getInstance() {
		if (instance == null) {
			instance = new FloatPermissionManager();
		}
		return instance;
	}

	/**
	 * 已有悬浮窗权限时返回true，否则引导用户去授权并返回false
	 */
	public boolean applyFloatWindow(Activity activity) {
		return FloatingWindowHelper.canDrawOverlays(activity, true);
	}
}
