/*
 * Adapts a V2TIMConversation to the Conversation base class used by the conversation list.
 * identify is fixed at construction and is what navToDetail passes to the chat screen. A Message
 * set through setLastMessage takes priority over the SDK's own last message for both time and
 * summary, so a newly received message can show before the conversation object is refreshed.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.cyvonor.doctor.activity.ChatActivity;
import com.tencent.imsdk.v2.V2TIMConversation;

/**
 * 单聊或群聊会话
 */
public class NomalConversation extends Conversation {

    private V2TIMConversation conversation;

    /** 最后一条消息（收到新消息时由界面更新） */
    private Message lastMessage;

    public NomalConversation(V2TIMConversation conversation) {
        this.conversation = conversation;
        // Group conversations are identified by group ID and all others by user ID, so identify
        // always matches the ID the chat screen opens.
        identify = conversation.getType() == V2TIMConversation.V2TIM_GROUP ? conversation.getGroupID() : conversation.getUserID();
        name = conversation.getShowName();
    }

    /** 会话类型：1单聊，2群聊 */
    public int getType() {
        return conversation.getType();
    }

    @Override
    public String getAvatarUrl() {
        return conversation.getFaceUrl();
    }

    @Override
    public void navToDetail(Context context) {
        // Opens the chat with this conversation's ID and type and an empty final argument.
        ChatActivity.navToChat(context, identify, getType(), "");
    }

    @Override
    public long getLastMessageTime() {
        if (lastMessage != null) {
            return lastMessage.getMessage().getTimestamp();
        }
        // Returns 0 when neither the UI nor the SDK has a last message.
        return conversation.getLastMessage() == null ? 0 : conversation.getLastMessage().getTimestamp();
    }

    @Override
    public long getUnreadNum() {
        return conversation.getUnreadCount();
    }

    @Override
    public long getOrderKey() {
        return conversation.getOrderKey();
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** 最后一条消息摘要 */
    public String getLastMessageSummary() {
        // Without a UI-set message, a new wrapper is built from the SDK message on each call; an
        // unsupported or missing message gives an empty summary.
        Message message = lastMessage != null ? lastMessage : MessageFactory.getMessage(conversation.getLastMessage());
        return message == null ? "" : message.getSummary();
    }
}
