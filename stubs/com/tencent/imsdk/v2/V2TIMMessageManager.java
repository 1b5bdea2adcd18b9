// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageManager {
    static final V2TIMMessageManager INSTANCE = new V2TIMMessageManager();

    private V2TIMManager im() {
        return V2TIMManager.getInstance();
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (listener != null && !im().msgListeners.contains(listener)) im().msgListeners.add(listener);
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMTextElem elem = new V2TIMTextElem();
        elem.text = text;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, elem);
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        return createCustomMessage(data, null, null);
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        V2TIMCustomElem elem = new V2TIMCustomElem();
        elem.data = data;
        elem.description = description;
        elem.extension = extension;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, elem);
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, new V2TIMImageElem(imagePath));
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMSoundElem elem = new V2TIMSoundElem();
        elem.path = soundPath;
        elem.duration = duration;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_SOUND, elem);
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMVideoElem elem = new V2TIMVideoElem();
        elem.videoPath = videoFilePath;
        elem.type = type;
        elem.duration = duration;
        elem.snapshotPath = snapshotPath;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO, elem);
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMFileElem elem = new V2TIMFileElem();
        elem.path = filePath;
        elem.fileName = fileName;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_FILE, elem);
    }

    /**
     * Sends to a user (receiver) or a group (groupID). The message gets an ID, a timestamp, the login
     * user as sender and lands in its conversation; the peer's side is not modelled.
     */
    public String sendMessage(final V2TIMMessage message, String receiver, String groupID, int priority,
                              boolean onlineUserOnly, final V2TIMSendCallback<V2TIMMessage> callback) {
        if (message == null) {
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "message is null");
            return null;
        }
        if (im().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            V2TIMManager.error(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return message.msgID;
        }
        boolean toGroup = groupID != null && !groupID.isEmpty();
        if (!toGroup && (receiver == null || receiver.isEmpty())) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "receiver and groupID are empty");
            return message.msgID;
        }
        // Priority and onlineUserOnly are ignored, and put marks the message sent at once; nothing
        // goes to a server.
        synchronized (im()) {
            V2TIMUserFullInfo self = im().user(im().getLoginUser());
            message.sender = self.userID;
            message.nickName = self.nickName;
            message.faceUrl = self.faceUrl;
            message.self = true;
            im().store(message, receiver, toGroup ? groupID : null, false);
        }
        // Media are not uploaded: the callback gets a single onProgress(100) before onSuccess,
        // where the SDK reports upload progress as it goes.
        final boolean media = message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                || message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_SOUND
                || message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO
                || message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_FILE;
        V2TIMManager.post(new Runnable() {
            public void run() {
                if (callback == null) return;
                if (media) callback.onProgress(100);
                callback.onSuccess(message);
            }
        });
        return message.msgID;
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("c2c_" + userID, count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("group_" + groupID, count, lastMsg, callback);
    }

    /** Up to count messages older than lastMsg (or the newest ones when lastMsg is null), newest first. */
    private void history(String conversationID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (im().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            V2TIMManager.error(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMMessage> result = new ArrayList<>();
        synchronized (im()) {
            V2TIMConversation conv = im().conversation(conversationID, false);
            if (conv != null) {
                int end = conv.messages.size();
                if (lastMsg != null) {
                    int at = conv.messages.indexOf(lastMsg);
                    end = at >= 0 ? at : end;
                }
                for (int i = end - 1; i >= 0 && result.size() < count; i--) {
                    result.add(conv.messages.get(i));
                }
            }
        }
        V2TIMManager.value(callback, result);
    }

    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        List<V2TIMMessage> result = new ArrayList<>();
        synchronized (im()) {
            if (messageIDList != null) {
                for (V2TIMConversation conv : im().conversations().values()) {
                    for (V2TIMMessage m : conv.messages) {
                        if (messageIDList.contains(m.msgID)) result.add(m);
                    }
                }
            }
        }
        V2TIMManager.value(callback, result);
    }

    private V2TIMConversation owner(V2TIMMessage msg) {
        if (msg == null) return null;
        V2TIMConversation conv = im().conversation(V2TIMManager.conversationID(msg.userID, msg.groupID), false);
        return conv != null && conv.messages.contains(msg) ? conv : null;
    }

    /** Marks the message revoked in its conversation; the message listeners hear onRecvMessageRevoked. */
    public void revokeMessage(final V2TIMMessage msg, V2TIMCallback callback) {
        V2TIMConversation conv;
        synchronized (im()) {
            conv = owner(msg);
            // Any stored message can be revoked, of any age and by anyone; the SDK's server allows
            // it only within a time limit and to the sender or a group's admins.
            if (conv != null) msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        }
        if (conv == null) {
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "message not found");
            return;
        }
        V2TIMManager.success(callback);
        V2TIMManager.post(new Runnable() {
            public void run() {
                for (V2TIMAdvancedMsgListener l : im().msgListeners) l.onRecvMessageRevoked(msg.msgID);
            }
        });
        im().changed(conv);
    }

    public void deleteMessageFromLocalStorage(V2TIMMessage msg, V2TIMCallback callback) {
        List<V2TIMMessage> list = new ArrayList<>();
        list.add(msg);
        // Here this is the same as deleteMessages, taking the message out of the in-memory store;
        // in the SDK it deletes only the local copy and the message stays on the server.
        deleteMessages(list, callback);
    }

    public void deleteMessages(List<V2TIMMessage> messages, V2TIMCallback callback) {
        List<V2TIMConversation> touched = new ArrayList<>();
        synchronized (im()) {
            if (messages != null) {
                for (V2TIMMessage msg : messages) {
                    V2TIMConversation conv = owner(msg);
                    if (conv == null) continue;
                    conv.messages.remove(msg);
                    msg.status = V2TIMMessage.V2TIM_MSG_STATUS_HAS_DELETED;
                    if (conv.lastMessage == msg) {
                        conv.lastMessage = conv.messages.isEmpty() ? null : conv.messages.get(conv.messages.size() - 1);
                    }
                    if (!touched.contains(conv)) touched.add(conv);
                }
            }
        }
        V2TIMManager.success(callback);
        for (V2TIMConversation conv : touched) im().changed(conv);
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        markRead("c2c_" + userID, callback);
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        markRead("group_" + groupID, callback);
    }

    private void markRead(String conversationID, V2TIMCallback callback) {
        V2TIMConversation conv;
        boolean had;
        synchronized (im()) {
            conv = im().conversation(conversationID, false);
            had = conv != null && conv.unreadCount > 0;
            if (conv != null) {
                conv.unreadCount = 0;
            }
        }
        V2TIMManager.success(callback);
        if (had) im().changed(conv);
    }
}
