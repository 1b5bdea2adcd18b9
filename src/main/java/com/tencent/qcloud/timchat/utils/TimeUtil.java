/*
 * Formats message timestamps in seconds for the time row above chat messages. The format depends
 * on how far back the date is, compared by calendar day and year in the device's time zone.
 */
package com.tencent.qcloud.timchat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天时间显示
 */
public class TimeUtil {

    /**
     * 聊天消息上方的时间：今天显示时分，昨天显示"昨天 时分"，今年显示月日，其余显示年月日
     *
     * @param timeStamp 秒
     */
    public static String getChatTimeStr(long timeStamp) {
        // Zero or negative timestamps give an empty string instead of a 1970 date.
        if (timeStamp <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        // Converts seconds to the milliseconds Calendar expects.
        then.setTimeInMillis(timeStamp * 1000);
        Date date = then.getTime();
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one day through Calendar handles year boundaries: on the first day of a
        // year, the last day of the previous year still counts as yesterday.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(now, then)) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        } else if (sameDay(yesterday, then)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            // Older dates in the current year omit the year, for example "3月5日 14:07".
            return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(date);
    }

    /**
     * 同getChatTimeStr，参数为空时返回空字符串
     */
    public static String getTimeStrV2(Long timeStamp) {
        // A null Long gives an empty string; otherwise the value is unboxed and formatted the same
        // way.
        return timeStamp == null ? "" : getChatTimeStr(timeStamp);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
