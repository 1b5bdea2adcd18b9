/*
 * Base type for conversation list entries. Subclasses supply the last-message time, unread count,
 * order key, avatar and navigation, and fill in identify and name. compareTo orders conversations
 * by last-message time, newest first.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;

/**
 * 会话基类，按最后一条消息时间由新到旧排序
 */
public abstract class Conversation implements Comparable<Conversation> {

    /** 会话对象id（用户id或群id） */
    protected String identify;

    /** 会话显示名 */
    protected String name;

    public String getIdentify() {
        return identify;
    }

    public String getName() {
        return name;
    }

    /** 最后一条消息时间（秒） */
    public abstract long getLastMessageTime();

    /** 未读消息数 */
    public abstract long getUnreadNum();

    /** 会话排序键，越大越新 */
    public abstract long getOrderKey();

    /** 头像地址 */
    public abstract String getAvatarUrl();

    /** 跳转到会话详情 */
    public abstract void navToDetail(Context context);

    @Override
    public int compareTo(Conversation another) {
        long diff = another.getLastMessageTime() - getLastMessageTime();
        // Only the sign of the difference is used: for this at 200 and another at 100, diff is
        // -100, so the result is -1 and the newer conversation sorts first.
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
}
