/*
 * Wraps chat text in a SpannableString and returns it unchanged, turning null into an empty span.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.Activity;
import android.text.SpannableString;
import android.widget.TextView;

/**
 * 表情文字处理
 */
public class EmoticonUtil {

    /**
     * 把文字转成可显示的内容；表情在文字里只以序号保存，无法和普通数字区分，所以按原文显示
     */
    public static SpannableString getEmotionContent(Activity context, TextView tv, String source) {
        return new SpannableString(source == null ? "" : source);
    }
}
