// Stand-in for the Tencent MTA "mid" library's Util class: only isEmpty, as the app calls it.
package com.tencent.mid.util;

public class Util {

    /** True for null or a zero-length string; a string of spaces is not empty (callers use UtilString.isBlank for that). */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
