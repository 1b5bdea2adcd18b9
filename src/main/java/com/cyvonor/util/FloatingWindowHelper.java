/*
 * Checks the draw-over-other-apps permission and can send the user to the system screen that
 * grants it.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 悬浮窗权限检查
 */
public class FloatingWindowHelper {

	/**
	 * 是否可以显示悬浮窗；没有权限且request为true时打开系统授权页面
	 */
	public static boolean canDrawOverlays(Activity activity, boolean request) {
		if (Settings.canDrawOverlays(activity)) {
			return true;
		}
		if (request) {
			Toast.makeText(activity, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show();
			// The intent is scoped to this package, so the settings page opens on this app's
			// entry. The method returns false right away, and a grant is only seen by a later
			// call.
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		}
		return false;
	}
}
