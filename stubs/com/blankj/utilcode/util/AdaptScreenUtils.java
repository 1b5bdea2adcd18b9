// Stand-in for AndroidUtilCode's AdaptScreenUtils: scales the resources' density so the screen is the given
// number of dp wide (font scale kept).
package com.blankj.utilcode.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AdaptScreenUtils {
    private AdaptScreenUtils() {
    }

    public static Resources adaptWidth(Resources resources, int designWidthInDp) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        float fontScale = dm.scaledDensity / dm.density;
        dm.density = (float) dm.widthPixels / designWidthInDp;
        dm.densityDpi = (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);
        dm.scaledDensity = dm.density * fontScale;
        return resources;
    }
}
