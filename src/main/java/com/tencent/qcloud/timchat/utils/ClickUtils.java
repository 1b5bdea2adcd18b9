/*
 * Detects repeated clicks on the same view id within 2000 ms, keeping the last click time for each
 * id in a static map. Every call records the current time, even a click judged fast.
 */
package com.tencent.qcloud.timchat.utils;

import java.util.HashMap;

public class ClickUtils {

    private static HashMap<Integer, Long> sLastClickTimeMap = new HashMap<>();
    // 快速点击的间隔
    private static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * 是否快速点击
     *
     * @param viewId 每个控件只有一个id,所以记录下id,每次点击对比每次id的间隔来判断是否是快速点击
     * @return true:是，false:不是
     */
    public static boolean isFastClick(int viewId) {
        long currentTime = System.currentTimeMillis();
        // A first click on an id compares against 0, so the interval is the full clock value and
        // is never fast. Clicks at 1000 and 2500 ms give 1500, which counts as fast.
        long interval = currentTime - getLastClickTime(viewId);
        boolean isFast = interval < MIN_CLICK_DELAY_TIME;
        sLastClickTimeMap.put(viewId, currentTime);
        return isFast;
    }

    public static void clear() {
        sLastClickTimeMap.clear();
    }

    private static Long getLastClickTime(int viewId) {
        Long lastClickTime = sLastClickTimeMap.get(viewId);
        if (lastClickTime == null) {
            lastClickTime = (long) 0;
        }
        return lastClickTime;
    }

}
