/*
 * Checks for pinned launcher shortcuts by label and asks the launcher to pin a shortcut that opens
 * a given Activity class. Both use ShortcutManager and do nothing when it is missing or pinning
 * isn't supported.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {

	/**
	 * 是否已有名为name的桌面快捷方式
	 */
	public static boolean isInstallShortcut(Context context, String name) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		if (sm == null) {
			return false;
		}
		// Only this app's pinned shortcuts are listed, and the match is on the short label, so
		// name must not be null.
		for (ShortcutInfo info : sm.getPinnedShortcuts()) {
			if (info.getShortLabel() != null && name.equals(info.getShortLabel().toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 为当前Activity创建快捷方式
	 */
	public static void createShortCut(Activity activity, int iconResId, int nameResId) {
		createShortCut(activity, activity.getClass(), iconResId, nameResId);
	}

	/**
	 * 请求启动器添加打开cls的快捷方式(启动器不支持时不做处理)
	 */
	public static void createShortCut(Activity activity, Class<?> cls, int iconResId, int nameResId) {
		ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
		if (sm == null || !sm.isRequestPinShortcutSupported()) {
			return;
		}
		String name = activity.getString(nameResId);
		Intent intent = new Intent(activity, cls);
		// A shortcut Intent must carry an action. MAIN plus LAUNCHER makes it open like a launcher
		// entry.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The ID comes from the class's simple name, so two classes with the same simple name in
		// different packages share one ID.
		ShortcutInfo info = new ShortcutInfo.Builder(activity, "shortcut_" + cls.getSimpleName())
				.setShortLabel(name)
				.setIcon(Icon.createWithResource(activity, iconResId))
				.setIntent(intent)
				.build();
		// This only asks the launcher, which may show a confirmation. No callback is registered,
		// so the outcome isn't known here.
		sm.requestPinShortcut(info, null);
	}
}
