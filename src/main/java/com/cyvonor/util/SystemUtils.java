/*
 * Gathers static, stateless device and app helpers. Manufacturer checks feed getSystem. Process
 * and task queries go through ActivityManager. Notification parameters launch PushStartActivity.
 * Two-part text spans are built. A bitmap is written into MediaStore. Each call reads system
 * services fresh from the given Context. Manufacturer checks lower-case Build.MANUFACTURER and
 * match by substring, so a brand name appearing anywhere in it counts.
 */
package com.cyvonor.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.cyvonor.doctor.activity.PushStartActivity;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 系统相关工具类：机型判断、前后台、通知、相册等
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	private static String manufacturer() {
		// A null manufacturer becomes an empty string, so every contains check returns false
		// instead of throwing. Locale.ROOT keeps lower-casing stable under locales such as
		// Turkish.
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
	}

	public static boolean isXiaoMi() {
		return manufacturer().contains("xiaomi") || manufacturer().contains("redmi");
	}

	public static boolean isHuaWei() {
		return manufacturer().contains("huawei");
	}

	public static boolean isHonor() {
		return manufacturer().contains("honor");
	}

	public static boolean isOPPO() {
		return manufacturer().contains("oppo") || manufacturer().contains("realme");
	}

	public static boolean isVivo() {
		return manufacturer().contains("vivo");
	}

	public static boolean isMeiZu() {
		return manufacturer().contains("meizu");
	}

	/**
	 * 当前手机系统(厂商)名称
	 */
	public static String getSystem() {
		String system;
		// The first matching brand wins, and Honor maps to the same name as Huawei.
		if (isXiaoMi()) {
			system = "MIUI";
		} else if (isHuaWei() || isHonor()) {
			system = "EMUI";
		} else if (isMeiZu()) {
			system = "FLYME";
		} else if (isOPPO()) {
			system = "COLOROS";
		} else if (isVivo()) {
			system = "FUNTOUCH";
		} else {
			system = "ANDROID";
		}
		Log.i(TAG, "system==" + system);
		return system;
	}

	/**
	 * 设备信息：厂商 型号 Android版本
	 */
	public static String getCurrentDeviceInfo() {
		// Raw Build fields are concatenated, so a null field appears as the text null.
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/**
	 * 去掉IM会话标识两端的空白，null返回空串
	 */
	public static String filterChatIdentity(String identify) {
		return identify == null ? "" : identify.trim();
	}

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager is reported as screen off.
		return pm != null && pm.isInteractive();
	}

	public static boolean areNotificationsEnabled(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unlike isScreenOn, a missing NotificationManager yields true.
		return nm == null || nm.areNotificationsEnabled();
	}

	/**
	 * 应用进程是否在运行
	 */
	public static boolean isAppAlive(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// This is a prefix match, so secondary processes named packageName:suffix also count
			// as alive.
			if (info.processName != null && info.processName.startsWith(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 任务栈中是否有指定的Activity(例如首页)
	 */
	public static boolean isExistMainActivity(Context context, Class<?> activity) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// getAppTasks lists only this app's own tasks. The activity counts if it is either the
		// root or the top of any of them.
		for (ActivityManager.AppTask task : am.getAppTasks()) {
			ActivityManager.RecentTaskInfo info = task.getTaskInfo();
			if (info == null) {
				continue;
			}
			if ((info.baseActivity != null && activity.getName().equals(info.baseActivity.getClassName()))
					|| (info.topActivity != null && activity.getName().equals(info.topActivity.getClassName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把应用的任务栈拉到前台
	 */
	public static void setTopApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}
		List<ActivityManager.AppTask> tasks = am.getAppTasks();
		if (tasks != null && !tasks.isEmpty()) {
			// Only the first task is moved; with no tasks the call does nothing.
			tasks.get(0).moveToFront();
		}
	}

	/**
	 * 推送通知点击：参数(JSON或a=1&b=2)中的messageType等交给PushStartActivity处理
	 */
	public static void gotoActivity(Context context, String params) {
		Intent intent = new Intent(context, PushStartActivity.class);
		// NEW_TASK is required because context may be an Application or Service rather than an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Blank params still start PushStartActivity, just with no extras.
		if (UtilString.isNotBlank(params)) {
			try {
				// JSON is tried first, and any parse failure falls back to query-string parsing.
				// For example, messageType=3&messageObjectId=12 gives extras "3" and "12". Missing
				// JSON keys become empty strings through optString, while missing query keys
				// become null extras.
				JSONObject obj = new JSONObject(params);
				intent.putExtra("messageType", obj.optString("messageType"));
				intent.putExtra("messageObjectId", obj.optString("messageObjectId"));
				intent.putExtra("messageUrl", obj.optString("messageUrl"));
			} catch (Exception e) {
				Map<String, String> map = UtilString.parseUrlQuery(params);
				intent.putExtra("messageType", map.get("messageType"));
				intent.putExtra("messageObjectId", map.get("messageObjectId"));
				intent.putExtra("messageUrl", map.get("messageUrl"));
			}
		}
		context.startActivity(intent);
	}

	/**
	 * 拼接两段文字，第二段使用指定颜色，size不为null时第二段字号为size(sp)
	 */
	public static SpannableString createSpannableString(String text1, String text2, String color, Integer size) {
		// Null parts become empty strings. The styled range runs from first.length to first.length
		// plus second.length, so "Total " and "12" style indices 6 up to 8.
		String first = text1 == null ? "" : text1;
		String second = text2 == null ? "" : text2;
		SpannableString span = new SpannableString(first + second);
		int start = first.length();
		int end = start + second.length();
		// An empty second part skips both spans, so color is then never parsed.
		if (end > start) {
			span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (size != null) {
				// The true flag interprets size in dip rather than raw pixels.
				span.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/**
	 * 提示文字：第一段中出现的第二段使用指定颜色和字号(sp)突出显示
	 */
	public static CharSequence createSpannableStringV2(String text1, String text2, String color, int size) {
		String first = text1 == null ? "" : text1;
		String second = text2 == null ? "" : text2;
		SpannableString span = new SpannableString(first);
		// Only the first occurrence of second is styled, and an empty or absent second leaves the
		// text plain. For example, "Add 5 items" with "5" styles index 4 only.
		int start = second.length() > 0 ? first.indexOf(second) : -1;
		if (start >= 0) {
			span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, start + second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(size, true), start, start + second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * 把图片保存到系统相册
	 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ContentValues values = new ContentValues();
		// The current time in millis makes repeated saves get distinct display names in the shared
		// images collection.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		OutputStream out = null;
		try {
			Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the provider refuses the row. The user then sees the
			// failure toast and nothing is written.
			if (uri == null) {
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			out = context.getContentResolver().openOutputStream(uri);
			// Written as JPEG at quality 100. The stream is closed in finally even if compress
			// throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
