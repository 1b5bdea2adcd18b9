/*
 * Lazily opens the app's private SharedPreferences named "data" on the first getInstance call and
 * returns that same object afterwards.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvonor.application.MyApplication;

public class SharePrefUtil {
    public static SharedPreferences preferences = null;
    public static SharedPreferences getInstance() {
        if (preferences == null) {
            preferences = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
