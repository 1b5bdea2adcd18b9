/*
 * Restarts the app's launcher Activity in a fresh task, clearing the current back stack. The
 * process itself is not killed here, so static fields keep their values.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.Intent;

/**
 * 重启应用：清空任务栈后重新打开启动页
 */
public class RestartAPPTool {

	public static void restartAPP(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			return;
		}
		// CLEAR_TASK takes effect only together with NEW_TASK, and that pair drops all existing
		// Activities of the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
