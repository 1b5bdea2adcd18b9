/*
 * Formats, parses and compares dates with SimpleDateFormat in Locale.CHINA and the default time
 * zone, then derives day counts, ages, countdowns and list labels from them. A new formatter is
 * built on every call, so no mutable state is shared between methods or threads. Parse helpers
 * return null on blank or unparseable input, and the display methods turn that into empty strings
 * or the raw text. daysBetween underpins both the list labels here and TimeUtils.
 */
package com.cyvonor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class UtilDate {

	public static final String DATE_EN = "yyyy-MM-dd";
	public static final String DATE_CN = "yyyy年MM月dd日";
	public static final String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";
	public static final String SOMEDATEANDTIME_EN2 = "yyyy-MM-dd HH:mm";
	public static final String DATEANDTIME_CN = "yyyy年MM月dd日 HH:mm";
	public static final String DATE_TIME_EN = "yyyyMMddHHmmss";
	public static final String TIME_WITHOUT_HOUR_EN = "mm:ss";
	public static final String YEAR_MONTH_EN = "yyyy-MM";
	public static final String YYMM_CN = "yyyy年MM月";
	public static final String MONTH_DAY_CN = "MM月dd日";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first.
	 */
	private static final String[] WEEK_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
	private static final String[] WEEK_SHORT_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

	/**
	 * 按格式把日期转成字符串，date为null时返回空串
	 */
	public static String formatDateToString(Date date, String format) {
		if (date == null) {
			return "";
		}
		// A fresh SimpleDateFormat is created per call because that class is not thread-safe.
		return new SimpleDateFormat(format, Locale.CHINA).format(date);
	}

	/**
	 * 按格式解析日期，解析失败返回null
	 */
	public static Date stringToDate(String str, String format) {
		if (UtilString.isBlank(str)) {
			return null;
		}
		try {
			// Input is trimmed. SimpleDateFormat is lenient by default, so out-of-range fields
			// roll over rather than fail. Trailing text after the pattern is ignored.
			return new SimpleDateFormat(format, Locale.CHINA).parse(str.trim());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 今天的日期 yyyy-MM-dd
	 */
	public static String getDate() {
		return formatDateToString(new Date(), DATE_EN);
	}

	/**
	 * 毫秒数按格式显示(时长，按UTC计算不受时区影响)，例如 65000 按 mm:ss 为 01:05
	 */
	public static String long2String(long millis, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		// UTC keeps a duration from picking up the local offset. Patterns without a day field wrap
		// at 24 hours.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(millis));
	}

	/**
	 * 比较两个日期：date1早于date2为负数，相同为0，晚于为正数
	 */
	public static int compareDates(Date date1, Date date2) {
		return date1.compareTo(date2);
	}

	/**
	 * 比较两个日期字符串(yyyy-MM-dd，或带时间)：前者早于后者为-1，相同为0，晚于为1
	 */
	public static int compareDates(String date1, String date2) {
		Date d1 = parseDateOrTime(date1);
		Date d2 = parseDateOrTime(date2);
		if (d1 == null || d2 == null) {
			// If either side fails to parse, this falls back to plain string comparison reduced to
			// -1, 0 or 1. String.valueOf turns null into the text "null".
			return Integer.signum(String.valueOf(date1).compareTo(String.valueOf(date2)));
		}
		return d1.compareTo(d2);
	}

	private static Date parseDateOrTime(String str) {
		// Strings longer than ten characters are tried as date-time first. If that fails, or the
		// string is date-only, the yyyy-MM-dd pattern parses just the leading date.
		if (str != null && str.trim().length() > 10) {
			Date d = stringToDate(str, SOMEDATEANDTIME_EN);
			if (d != null) {
				return d;
			}
		}
		return stringToDate(str, DATE_EN);
	}

	/**
	 * 两个日期相差的天数(按日历日，date2 - date1)
	 */
	public static int daysBetween(Date date1, Date date2) {
		// Both calendars are truncated to local midnight, so 23:59 and 00:01 the next morning
		// differ by 1 day.
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		clearTime(c1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		clearTime(c2);
		long diff = c2.getTimeInMillis() - c1.getTimeInMillis();
		// Rounding absorbs 23- or 25-hour days at daylight-saving changes. The result is negative
		// when date2 is the earlier date.
		return (int) Math.round(diff / (24 * 3600 * 1000.0));
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar rolls over months and years, and negative days go backward.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/**
	 * 相差的秒数(end - start)
	 */
	public static long secondMinus(Date start, Date end) {
		if (start == null || end == null) {
			return 0;
		}
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return (end.getTime() - start.getTime()) / 1000;
	}

	/**
	 * 相差的秒数，时间格式 yyyy-MM-dd HH:mm:ss
	 */
	public static long secondMinus(String start, String end) {
		return secondMinus(stringToDate(start, SOMEDATEANDTIME_EN), stringToDate(end, SOMEDATEANDTIME_EN));
	}

	/**
	 * 相差的分钟数(end - start)，不足一分钟的部分向上取整
	 */
	public static int minuteMinusV2(Date start, Date end) {
		if (start == null || end == null) {
			return 0;
		}
		long millis = end.getTime() - start.getTime();
		// For example, 61 s gives 2 minutes and exactly 60 s gives 1. Negative spans round toward
		// zero.
		return (int) Math.ceil(millis / 60000.0);
	}

	/**
	 * 周几的全称，参数为Calendar.DAY_OF_WEEK(1为周日)
	 */
	public static String getWeekName(int dayOfWeek) {
		// The double modulo maps any int into 0..6. For example, 1 (Sunday) gives 0, 8 gives 0,
		// and 0 gives 6.
		return WEEK_NAMES[((dayOfWeek - 1) % 7 + 7) % 7];
	}

	/**
	 * 周几的简称(日、一 ... 六)，参数为Calendar.DAY_OF_WEEK
	 */
	public static String getWeekShortName(int dayOfWeek) {
		return WEEK_SHORT_NAMES[((dayOfWeek - 1) % 7 + 7) % 7];
	}

	/**
	 * 周岁，birthday为null时为0
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		// Year difference, reduced by one if this year's birthday (compared by day of year) has
		// not come yet. Future birthdays clamp to 0.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return Math.max(age, 0);
	}

	/**
	 * 年龄描述：满一岁为"X岁"，不满一岁为"X个月"，birthday为null时为空串
	 */
	public static String getAgeInfo(Date birthday) {
		if (birthday == null) {
			return "";
		}
		int age = getAge(birthday);
		if (age >= 1) {
			return age + "岁";
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		// Calendar months are zero-based, but only their difference is used. For example, born at
		// month index 10 last year and now at index 2 gives 12 + 2 - 10 = 4, less one if today's
		// day of month is before the birth day.
		int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
				+ now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		return Math.max(months, 0) + "个月";
	}

	/**
	 * 距截止时间(yyyy-MM-dd HH:mm:ss)的剩余描述，如"剩余2天3小时"，已过期或无法解析时为空串
	 */
	public static String getCountDownInfoV2(String endTime) {
		Date end = stringToDate(endTime, SOMEDATEANDTIME_EN);
		if (end == null) {
			return "";
		}
		// Seconds from now until end; zero or less means expired.
		long seconds = secondMinus(new Date(), end);
		if (seconds <= 0) {
			return "";
		}
		// For example, 183600 s gives 2 days and a remaining 10800 s, which is 3 hours, shown as
		// 剩余2天3小时. Minutes appear only when less than a day remains. Under a minute still shows
		// 1分钟.
		long days = seconds / (24 * 3600);
		long hours = seconds % (24 * 3600) / 3600;
		long minutes = seconds % 3600 / 60;
		if (days > 0) {
			return "剩余" + days + "天" + hours + "小时";
		}
		if (hours > 0) {
			return "剩余" + hours + "小时" + minutes + "分钟";
		}
		return "剩余" + Math.max(minutes, 1) + "分钟";
	}

	/**
	 * 列表日期显示：今天显示时:分，昨天显示"昨天"，今年显示月-日，更早显示年-月-日
	 */
	public static String getDateDisplayV2(String dateStr) {
		// Tries date-time first, then date only. Unparseable text is returned unchanged, and null
		// becomes empty.
		Date date = stringToDate(dateStr, SOMEDATEANDTIME_EN);
		if (date == null) {
			date = stringToDate(dateStr, DATE_EN);
		}
		if (date == null) {
			return dateStr == null ? "" : dateStr;
		}
		// Future dates give negative day counts and fall through to the year check.
		int days = daysBetween(date, new Date());
		if (days == 0) {
			return formatDateToString(date, "HH:mm");
		}
		if (days == 1) {
			return "昨天";
		}
		Calendar c = Calendar.getInstance();
		// The current year is read before setTime overwrites the same calendar.
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		if (c.get(Calendar.YEAR) == year) {
			return formatDateToString(date, "MM-dd");
		}
		return formatDateToString(date, DATE_EN);
	}

	/**
	 * 秒级时间戳转 yyyy-MM-dd HH:mm
	 */
	public static String getDateFromTimestampV3(long timestamp) {
		// Seconds are multiplied by 1000 as a long, so the product does not overflow int.
		return formatDateToString(new Date(timestamp * 1000), "yyyy-MM-dd HH:mm");
	}
}
