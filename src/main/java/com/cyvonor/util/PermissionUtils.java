/*
 * Turns runtime permission results into one callback. The granted callback fires only when every
 * result is a grant, otherwise a toast is shown.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * 运行时权限申请结果的统一处理
 */
public class PermissionUtils {

	private static PermissionUtils instance;

	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}

	public static synchronized PermissionUtils getInstance() {
		if (instance == null) {
			instance = new PermissionUtils();
		}
		return instance;
	}

	/**
	 * 全部授权时回调onPermissionGranted，否则提示未授权
	 */
	public void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
		// An empty result array returns without a toast or a callback.
		if (grantResults == null || grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			// One denial is enough to stop. The toast needs a non-null activity, but the callback
			// is skipped either way.
			if (result != PackageManager.PERMISSION_GRANTED) {
				if (activity != null) {
					Toast.makeText(activity, "未获得所需权限，请在设置中开启", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
		if (permissionGrant != null) {
			permissionGrant.onPermissionGranted(requestCode);
		}
	}
}
