// Stand-in for the RichEditor module's HTML helpers.
package com.leo.copytoutiao.utils;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RichUtils {
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);

    private RichUtils() {
    }

    /** True when the HTML shows nothing: no visible text and no image. */
    public static boolean isEmpty(String html) {
        if (TextUtils.isEmpty(html)) {
            return true;
        }
        if (IMG_SRC.matcher(html).find()) {
            return false;
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim().replace("\u00a0", "").isEmpty();
    }

    /** The src of every img tag, in order. */
    public static ArrayList<String> returnImageUrlsFromHtml(String html) {
        ArrayList<String> urls = new ArrayList<>();
        if (html != null) {
            Matcher m = IMG_SRC.matcher(html);
            while (m.find()) {
                urls.add(m.group(1));
            }
        }
        return urls;
    }
}
