/*
 * Reads the display's current width in pixels from an Activity's resources; the value follows the
 * current orientation.
 */
package com.cyvonor.scrollhuadong;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class BaseTools {

	/**
	 * 屏幕宽度(像素)
	 */
	public static int getWindowsWidth(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
}
