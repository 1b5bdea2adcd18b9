/*
 * Drives one chat screen for a single user or group conversation. The constructor derives the SDK
 * conversation ID and fetches the conversation. start registers with MessageEvent, shows any saved
 * draft and loads the newest page of history; stop must be called to unregister. Older history is
 * paged backwards from lastMsg. Incoming messages reach update through MessageEvent and are shown
 * only if they belong to this conversation, while sends, read marks and drafts go straight to the
 * SDK and results are reported to the ChatView.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面逻辑：拉取历史、发送消息、接收本会话的新消息
 */
public class ChatPresenter implements Observer {

    /**
     * Number of messages requested per history page.
     */
    private static final int LAST_MESSAGE_NUM = 20;

    private ChatView view;
    private String identify;
    private int type;
    private String conversationID;
    /**
     * Filled in asynchronously by the SDK callbacks, so getConversation can return null right
     * after construction.
     */
    private V2TIMConversation conversation;
    /** 已拉取的最早一条消息，下次从它往前拉 */
    private V2TIMMessage lastMsg;
    /**
     * Blocks overlapping history requests; both callbacks clear it, so a failed fetch does not
     * block later pulls.
     */
    private boolean isGetingMessage = false;

    /**
     * Shared callback for calls whose success or failure is ignored.
     */
    private static final V2TIMCallback NO_OP = new V2TIMCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String desc) {
        }
    };

    /**
     * @param identify 用户id或群id
     * @param type     会话类型：1单聊，2群聊
     */
    public ChatPresenter(ChatView view, String identify, int type) {
        this.view = view;
        this.identify = identify;
        this.type = type;
        // Example: a group with identify "g1" gives "group_g1", and a single chat with "u1" gives
        // "c2c_u1"; the same ID is used for conversation and draft calls.
        conversationID = (type == V2TIMConversation.V2TIM_GROUP ? "group_" : "c2c_") + identify;
        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation result) {
                conversation = result;
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    /**
     * 加载页面逻辑：监听新消息，显示草稿，拉取最近的消息
     */
    public void start() {
        // The presenter registers before history loads, so messages that arrive in the meantime
        // are still delivered to the view.
        MessageEvent.getInstance().addObserver(this);
        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation result) {
                conversation = result;
                // A draft is shown only when the SDK returns a non-null draft text.
                if (result.getDraftText() != null) {
                    view.showDraft(result.getDraftText());
                }
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        // On the first call lastMsg is null, which requests the newest page.
        getMessage();
    }

    /**
     * 中止页面逻辑
     */
    public void stop() {
        MessageEvent.getInstance().deleteObserver(this);
    }

    public V2TIMConversation getConversation() {
        return conversation;
    }

    public V2TIMMessage getLastMsg() {
        return lastMsg;
    }

    /**
     * 拉取更早的一页消息（由新到旧）
     */
    public void getMessage() {
        // A call made while a request is pending is dropped, not queued.
        if (isGetingMessage) {
            return;
        }
        isGetingMessage = true;
        V2TIMValueCallback<List<V2TIMMessage>> callback = new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                isGetingMessage = false;
                if (messages.size() > 0) {
                    // Pages run from newest to oldest, so the last element is the oldest message
                    // loaded so far and the next call fetches messages before it; for example,
                    // after a full page of 20 the next pull returns the 20 before that.
                    lastMsg = messages.get(messages.size() - 1);
                }
                // An empty page still reaches the view and leaves lastMsg unchanged, so a repeated
                // pull asks for the same range.
                view.showMessage(messages);
            }

            @Override
            public void onError(int code, String desc) {
                isGetingMessage = false;
                // Only the error path calls pullDownFinish; on success, the view's list
                // showMessage has to end the pull-down itself.
                view.pullDownFinish();
            }
        };
        if (type == V2TIMConversation.V2TIM_GROUP) {
            V2TIMManager.getMessageManager().getGroupHistoryMessageList(identify, LAST_MESSAGE_NUM, lastMsg, callback);
        } else {
            V2TIMManager.getMessageManager().getC2CHistoryMessageList(identify, LAST_MESSAGE_NUM, lastMsg, callback);
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(int type, String identify, final V2TIMMessage message) {
        // The parameters are used rather than the presenter's fields: for a group, receiver is
        // null and groupID carries identify, and for a single chat it is the other way round.
        String receiver = type == V2TIMConversation.V2TIM_GROUP ? null : identify;
        String groupID = type == V2TIMConversation.V2TIM_GROUP ? identify : null;
        V2TIMManager.getMessageManager().sendMessage(message, receiver, groupID, 0, false, new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(V2TIMMessage result) {
                view.onSendMessageSuccess(result);
            }

            @Override
            public void onError(int code, String desc) {
                // The original message object goes back to the view on failure, so the view can
                // mark that exact item.
                view.onSendMessageFail(code, desc, message);
            }
        });
    }

    /**
     * 设置会话为已读
     */
    public void readMessages() {
        if (type == V2TIMConversation.V2TIM_GROUP) {
            V2TIMManager.getMessageManager().markGroupMessageAsRead(identify, NO_OP);
        } else {
            V2TIMManager.getMessageManager().markC2CMessageAsRead(identify, NO_OP);
        }
    }

    /**
     * 保存草稿，null或空字符串时清除草稿
     */
    public void saveDraft(String text) {
        // Uses the same conversationID that start reads the draft from, so a saved draft is shown
        // the next time start runs.
        V2TIMManager.getConversationManager().setConversationDraft(conversationID, text, NO_OP);
    }

    /**
     * 收到新消息：属于本会话的显示出来并设为已读
     */
    @Override
    public void update(Observable observable, Object data) {
        // Ignores notifications from other observables and payloads that are not messages.
        if (!(observable instanceof MessageEvent) || !(data instanceof V2TIMMessage)) {
            return;
        }
        V2TIMMessage msg = (V2TIMMessage) data;
        // A group message matches on group ID; a single-chat message matches only if it has no
        // group ID and its user ID equals identify.
        boolean mine = type == V2TIMConversation.V2TIM_GROUP
                ? identify.equals(msg.getGroupID())
                : msg.getGroupID() == null && identify.equals(msg.getUserID());
        if (mine) {
            view.showMessage(msg);
            // Every matched incoming message marks the whole conversation as read.
            readMessages();
        }
    }
}
