// Stand-in for AndroidUtilCode's AdaptScreenUtils: adapts the pt unit to the screen's width, so that the
// screen is the given number of pt wide (the app sets its text sizes in pt); dp and sp stay as they are.
package com.blankj.utilcode.util;

import android.content.res.Resources;

public final class AdaptScreenUtils {
    private AdaptScreenUtils() {
    }

    public static Resources adaptWidth(Resources resources, int designWidth) {
        // 1pt = xdpi / 72 px: designWidth pt across widthPixels
        resources.getDisplayMetrics().xdpi = resources.getDisplayMetrics().widthPixels * 72f / designWidth;
        return resources;
    }
}
