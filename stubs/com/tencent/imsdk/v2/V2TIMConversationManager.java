// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class V2TIMConversationManager {
    static final V2TIMConversationManager INSTANCE = new V2TIMConversationManager();

    private V2TIMManager im() {
        return V2TIMManager.getInstance();
    }

    public void addConversationListener(V2TIMConversationListener listener) {
        if (listener != null && !im().conversationListeners.contains(listener)) im().conversationListeners.add(listener);
    }

    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        if (im().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            V2TIMManager.error(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        V2TIMConversation conv = im().conversation(conversationID, true);
        if (conv == null) {
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid conversationID: " + conversationID);
        } else {
            V2TIMManager.value(callback, conv);
        }
    }

    /** Conversations that hold messages, most recent first; nextSeq is the offset of the next page. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        if (im().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            V2TIMManager.error(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMConversation> all = new ArrayList<>();
        synchronized (im()) {
            for (V2TIMConversation c : im().conversations().values()) {
                if (c.lastMessage != null) all.add(c);
            }
        }
        Collections.sort(all, new Comparator<V2TIMConversation>() {
            public int compare(V2TIMConversation a, V2TIMConversation b) {
                return Long.compare(b.orderKey, a.orderKey);
            }
        });
        int from = (int) Math.max(0, Math.min(nextSeq, all.size()));
        int to = Math.min(all.size(), from + Math.max(0, count));
        V2TIMManager.value(callback, new V2TIMConversationResult(new ArrayList<>(all.subList(from, to)), to, to >= all.size()));
    }

    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        V2TIMConversation removed;
        synchronized (im()) {
            removed = im().conversations().remove(conversationID);
        }
        if (removed != null && removed.unreadCount > 0) {
            final int total = im().totalUnread();
            V2TIMManager.post(new Runnable() {
                public void run() {
                    for (V2TIMConversationListener l : im().conversationListeners) l.onTotalUnreadMessageCountChanged(total);
                }
            });
        }
        V2TIMManager.success(callback);
    }

    public void setConversationDraft(String conversationID, String draftText, V2TIMCallback callback) {
        V2TIMConversation conv = im().conversation(conversationID, true);
        if (conv == null) {
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid conversationID: " + conversationID);
            return;
        }
        synchronized (im()) {
            conv.draftText = draftText == null || draftText.isEmpty() ? null : draftText;
        }
        V2TIMManager.success(callback);
    }
}
