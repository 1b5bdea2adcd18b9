/*
 * Process-wide singleton holding a string-to-string friends map. getInstance is synchronized, so
 * only one instance is ever created, and clear empties the map in place.
 */
package com.tencent.qcloud.timchat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 好友列表缓存，退出登录时清空
 */
public class FriendshipInfo {

    private static FriendshipInfo instance;

    private final Map<String, String> friends = new HashMap<>();

    private FriendshipInfo() {
    }

    public static synchronized FriendshipInfo getInstance() {
        if (instance == null) {
            instance = new FriendshipInfo();
        }
        return instance;
    }

    public void clear() {
        friends.clear();
    }
}
