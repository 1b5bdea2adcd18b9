/*
 * Sets the status bar in one of two ways, both by changing window flags and decor-view system UI
 * bits. One makes it transparent with content laid out beneath it. The other gives it a colour
 * resource with dark or light icons.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏样式
 */
public class StatusBarUtil {

	/**
	 * 透明状态栏，内容延伸到状态栏下
	 */
	public static void setTranslucentStatus(Activity activity) {
		Window window = activity.getWindow();
		// Translucent-status must be cleared, and system-bar background drawing enabled, or
		// setStatusBarColor has no visible effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * 设置状态栏颜色(colorId为颜色资源)，dark为true时状态栏文字为深色
	 */
	public static void setStatusBarMode(Activity activity, boolean dark, int colorId) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(activity.getResources().getColor(colorId));
		View decor = window.getDecorView();
		// Reads the current bits and toggles only the light-status-bar bit, so layout flags set
		// earlier by setTranslucentStatus survive.
		int flags = decor.getSystemUiVisibility();
		if (dark) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(flags);
	}
}
