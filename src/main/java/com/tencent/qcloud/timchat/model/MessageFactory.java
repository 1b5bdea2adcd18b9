/*
 * Turns an SDK message into the Message subclass that matches its element type. NomalConversation
 * relies on it to summarise a conversation's last message.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * 按消息元素类型生成对应的Message
 */
public class MessageFactory {

    private MessageFactory() {
    }

    /**
     * @return 对应的消息；不支持的类型返回null
     */
    public static Message getMessage(V2TIMMessage message) {
        // A null message, such as the last message of an empty conversation, returns null instead
        // of throwing.
        if (message == null) {
            return null;
        }
        switch (message.getElemType()) {
            case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
                return new TextMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
                return new CustomMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
                return new ImageMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
                return new VoiceMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
                return new VideoMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
                return new FileMessage(message);
            case V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS:
                return new GroupTipMessage(message);
            // Any other element type also returns null, so every caller must check the result, as
            // getLastMessageSummary does.
            default:
                return null;
        }
    }
}
