/*
 * Turns message timestamps into relative Chinese text or a fixed pattern, relying on UtilDate for
 * calendar-day differences and formatting.
 */
package com.cyvonor.util;

import java.util.Date;

/**
 * 消息时间显示
 */
public class TimeUtils {

	/**
	 * 相对时间：刚刚、X分钟前、X小时前、昨天、更早显示月-日(非今年显示年-月-日)
	 */
	public static String format(Date date) {
		if (date == null) {
			return "";
		}
		// Future dates give negative seconds and so land in the first branch.
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60) {
			return "刚刚";
		}
		if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		}
		// Past the first hour, calendar days decide the wording. The same day shows whole hours,
		// so 150 minutes ago gives 2. The previous calendar day shows 昨天 even when fewer than 24
		// hours have passed.
		int days = UtilDate.daysBetween(date, new Date());
		if (days == 0) {
			return seconds / 3600 + "小时前";
		}
		if (days == 1) {
			return "昨天";
		}
		if (UtilDate.formatDateToString(date, "yyyy").equals(UtilDate.formatDateToString(new Date(), "yyyy"))) {
			return UtilDate.formatDateToString(date, "MM-dd");
		}
		return UtilDate.formatDateToString(date, UtilDate.DATE_EN);
	}

	/**
	 * 完整时间 yyyy-MM-dd HH:mm
	 */
	public static String format3(Date date) {
		return UtilDate.formatDateToString(date, "yyyy-MM-dd HH:mm");
	}
}
