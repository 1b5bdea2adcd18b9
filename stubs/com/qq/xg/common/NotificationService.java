// Stand-in for the XG push demo's NotificationService: the received push notifications, kept in memory.
package com.qq.xg.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing ever fills the list, so getCount stays 0, and getInstance ignores its context.
 */
public class NotificationService {
    private static NotificationService instance;
    private final List<Object> notifications = new ArrayList<Object>();

    private NotificationService() {
    }

    public static synchronized NotificationService getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    public synchronized int getCount() {
        return notifications.size();
    }

    public synchronized void deleteAll() {
        notifications.clear();
    }
}
