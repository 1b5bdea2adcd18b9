// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are package-private with no setters, and unlike the SDK class there is no
 * getConversationID.
 */
public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;
    public static final int V2TIM_GROUP = 2;

    String conversationID;
    int type;
    String userID;
    String groupID;
    String showName;
    String faceUrl;
    int unreadCount;
    V2TIMMessage lastMessage;
    String draftText;
    long orderKey;
    /** Messages of this conversation, oldest first. */
    final List<V2TIMMessage> messages = new ArrayList<>();

    public int getType() {
        return type;
    }

    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getShowName() {
        return showName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public V2TIMMessage getLastMessage() {
        return lastMessage;
    }

    public String getDraftText() {
        return draftText;
    }

    public long getOrderKey() {
        return orderKey;
    }
}
