// Stand-in for the Xiaomi push SDK: no push channel here, so there are no push notifications to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void clearNotification(Context context) {
    }
}
