/*
 * Sets the launcher icon badge by broadcasting the badge-count action with the count, the package
 * name and the launch activity's class. When a notification is given, the same count is also
 * written to its number. Only launchers that listen for this broadcast show the badge.
 */
package com.cyvonor.util;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标：通过启动器的角标广播设置未读数(通知不为null时同时写入通知的number)
 */
public class BadgeUtil {

	public static void setBadgeCount(Context context, int count, int iconResId, Notification notification) {
		// Negative counts are clamped to 0, the same value resetBadgeCount sends.
		if (count < 0) {
			count = 0;
		}
		if (notification != null) {
			notification.number = count;
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launch == null ? null : launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		// An app without a launch activity sends the broadcast without a class name.
		if (component != null) {
			intent.putExtra("badge_count_class_name", component.getClassName());
		}
		context.sendBroadcast(intent);
	}

	public static void resetBadgeCount(Context context, int iconResId, Notification notification) {
		setBadgeCount(context, 0, iconResId, notification);
	}
}
