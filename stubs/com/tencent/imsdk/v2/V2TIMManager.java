// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
// Holds login state, users and every account's conversations in memory; callbacks are posted to the
// main looper. Test hooks: deliverIncomingMessage (a message from a peer), failNextLogin, kickOffline;
// heldMessages lets the backend stand-in in the same process read the chats, deliverMessage lets it send into them,
// putUser and putGroup register its accounts' and groups' names, putGroupMembers a change of a group's members;
// clearConversations and hold let it start the IM's records afresh with its chats' messages.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static Handler mainHandler;

    private boolean initialized;
    private int loginStatus = V2TIM_STATUS_LOGOUT;
    private String loginUser;
    private int nextLoginError;
    final List<V2TIMSDKListener> sdkListeners = new CopyOnWriteArrayList<>();
    final List<V2TIMAdvancedMsgListener> msgListeners = new CopyOnWriteArrayList<>();
    final List<V2TIMConversationListener> conversationListeners = new CopyOnWriteArrayList<>();
    private final Map<String, V2TIMUserFullInfo> users = new HashMap<>();
    private final Map<String, String> groupNames = new HashMap<>();
    /** login user -> conversation ID -> conversation */
    private final Map<String, Map<String, V2TIMConversation>> stores = new HashMap<>();
    private long nextOrderKey = 1;
    private long nextMsgNo = 1;
    private final Random random = new Random();

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.INSTANCE;
    }

    public static V2TIMGroupManager getGroupManager() {
        return V2TIMGroupManager.INSTANCE;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return V2TIMOfflinePushManager.INSTANCE;
    }

    static synchronized void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    static void success(final V2TIMCallback callback) {
        post(new Runnable() {
            public void run() {
                if (callback != null) callback.onSuccess();
            }
        });
    }

    static void error(final V2TIMCallback callback, final int code, final String desc) {
        post(new Runnable() {
            public void run() {
                if (callback != null) callback.onError(code, desc);
            }
        });
    }

    static <T> void value(final V2TIMValueCallback<T> callback, final T value) {
        post(new Runnable() {
            public void run() {
                if (callback != null) callback.onSuccess(value);
            }
        });
    }

    static void error(final V2TIMValueCallback<?> callback, final int code, final String desc) {
        post(new Runnable() {
            public void run() {
                if (callback != null) callback.onError(code, desc);
            }
        });
    }

    public synchronized boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        // Only a context and a positive app ID are checked; config is not read and nothing
        // connects, unlike the SDK.
        initialized = context != null && sdkAppID > 0;
        return initialized;
    }

    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            error(callback, ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
            return;
        }
        if (userID == null || userID.isEmpty() || userSig == null || userSig.isEmpty()) {
            error(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
            return;
        }
        if (nextLoginError != 0) {
            error(callback, nextLoginError, "login refused");
            nextLoginError = 0;
            return;
        }
        // Any non-empty userSig is taken and login succeeds at once, with onConnectSuccess after
        // the callback; the SDK has its server check the sig, so here only failNextLogin makes a
        // login fail.
        loginUser = userID;
        loginStatus = V2TIM_STATUS_LOGINED;
        success(callback);
        post(new Runnable() {
            public void run() {
                for (V2TIMSDKListener l : sdkListeners) l.onConnectSuccess();
            }
        });
    }

    /** Test hook: the server refuses the next login with that code (6206: sig expired; 6208: kicked). */
    public synchronized void failNextLogin(int code) {
        nextLoginError = code;
    }

    /** Test hook: the account logs in on another device: this one is logged out and the SDK listeners hear onKickedOffline. */
    public synchronized void kickOffline() {
        loginUser = null;
        loginStatus = V2TIM_STATUS_LOGOUT;
        post(new Runnable() {
            public void run() {
                for (V2TIMSDKListener l : sdkListeners) l.onKickedOffline();
            }
        });
    }

    public synchronized void logout(V2TIMCallback callback) {
        loginUser = null;
        loginStatus = V2TIM_STATUS_LOGOUT;
        success(callback);
    }

    public synchronized int getLoginStatus() {
        return loginStatus;
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public void addIMSDKListener(V2TIMSDKListener listener) {
        if (listener != null && !sdkListeners.contains(listener)) sdkListeners.add(listener);
    }

    public void removeIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.remove(listener);
    }

    public synchronized void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        List<V2TIMUserFullInfo> result = new ArrayList<>();
        if (userIDList != null) {
            for (String id : userIDList) {
                if (id != null) result.add(user(id));
            }
        }
        value(callback, result);
    }

    /** An account's profile on the IM server: its nickname, as the app's backend registers the account (a conversation's show name). */
    public synchronized void putUser(String userID, String nickName) {
        user(userID).nickName = nickName;
    }

    /** A group's profile on the IM server: its name, as the app's backend creates the group (a group conversation's show name). */
    public synchronized void putGroup(String groupID, String name) {
        groupNames.put(groupID, name);
    }

    /**
     * Members the app's backend adds to a group (or removes from it) on the IM server, by account and nickname: the
     * logged-in account hears it in the group as a member tip (invited, kicked).
     */
    public void putGroupMembers(String groupID, Map<String, String> nickNames, boolean added) {
        V2TIMGroupTipsElem tips = new V2TIMGroupTipsElem();
        tips.type = added ? V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE : V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED;
        for (Map.Entry<String, String> e : nickNames.entrySet()) {
            V2TIMGroupMemberInfo member = new V2TIMGroupMemberInfo();
            member.userID = e.getKey();
            member.nickName = e.getValue();
            tips.memberList.add(member);
        }
        deliverIncomingMessage(new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS, tips), getLoginUser(), groupID);
    }

    synchronized V2TIMUserFullInfo user(String userID) {
        V2TIMUserFullInfo info = users.get(userID);
        if (info == null) {
            info = new V2TIMUserFullInfo();
            info.userID = userID;
            info.nickName = userID;
            users.put(userID, info);
        }
        return info;
    }

    /** Conversations of the logged-in account (empty when logged out). */
    synchronized Map<String, V2TIMConversation> conversations() {
        return conversations(loginUser);
    }

    private Map<String, V2TIMConversation> conversations(String account) {
        String key = account == null ? "" : account;
        Map<String, V2TIMConversation> map = stores.get(key);
        if (map == null) {
            map = new LinkedHashMap<>();
            stores.put(key, map);
        }
        return map;
    }

    /** Finds or creates the conversation with that ID ("c2c_<user>" or "group_<id>"); null if the ID is malformed. */
    synchronized V2TIMConversation conversation(String conversationID, boolean create) {
        return conversation(conversations(), conversationID, create);
    }

    private V2TIMConversation conversation(Map<String, V2TIMConversation> held, String conversationID, boolean create) {
        V2TIMConversation conv = held.get(conversationID);
        if (conv != null || !create || conversationID == null) return conv;
        conv = new V2TIMConversation();
        conv.conversationID = conversationID;
        if (conversationID.startsWith("c2c_") && conversationID.length() > 4) {
            conv.type = V2TIMConversation.V2TIM_C2C;
            conv.userID = conversationID.substring(4);
            V2TIMUserFullInfo info = user(conv.userID);
            conv.showName = info.nickName;
            conv.faceUrl = info.faceUrl;
        } else if (conversationID.startsWith("group_") && conversationID.length() > 6) {
            conv.type = V2TIMConversation.V2TIM_GROUP;
            conv.groupID = conversationID.substring(6);
            conv.showName = groupNames.getOrDefault(conv.groupID, conv.groupID);
        } else {
            return null;
        }
        held.put(conversationID, conv);
        return conv;
    }

    /** The messages held for the account, of all its conversations (the backend stand-in reads chats from here as the IM server's records). */
    public synchronized List<V2TIMMessage> heldMessages(String account) {
        List<V2TIMMessage> all = new ArrayList<>();
        Map<String, V2TIMConversation> map = stores.get(account == null ? "" : account);
        if (map != null) for (V2TIMConversation c : map.values()) all.addAll(c.messages);
        return all;
    }

    /** The IM server starts afresh with the app's backend: no account holds a conversation until its chats' messages are held again. */
    public synchronized void clearConversations() {
        stores.clear();
    }

    /**
     * A message the IM server holds already (a chat's message of the app's backend, sent at that time in seconds): it is
     * put into the account's conversation with the peer (or the group), unread when from the peer and not read; no one is told.
     */
    public synchronized void hold(String account, V2TIMMessage msg, String fromUserID, String peerID, String groupID, long timestamp, boolean read) {
        msg.sender = fromUserID;
        msg.self = fromUserID.equals(account);
        msg.nickName = user(fromUserID).nickName;
        msg.faceUrl = user(fromUserID).faceUrl;
        put(conversation(conversations(account), conversationID(peerID, groupID), true), msg, !msg.self && !read);
        // Set after put, which stamps the device clock, so the held message keeps the backend's
        // time.
        msg.timestamp = timestamp;
    }

    static String conversationID(String userID, String groupID) {
        return groupID != null && !groupID.isEmpty() ? "group_" + groupID : "c2c_" + userID;
    }

    synchronized int totalUnread() {
        int total = 0;
        for (V2TIMConversation c : conversations().values()) total += c.unreadCount;
        return total;
    }

    /** Stamps the message, puts it into its conversation and tells the conversation listeners. */
    synchronized V2TIMConversation store(final V2TIMMessage msg, String userID, String groupID, boolean incoming) {
        final V2TIMConversation conv = conversation(conversationID(userID, groupID), true);
        final boolean isNew = conv.lastMessage == null;
        put(conv, msg, incoming);
        final int total = totalUnread();
        final List<V2TIMConversation> changed = new ArrayList<>();
        changed.add(conv);
        post(new Runnable() {
            public void run() {
                for (V2TIMConversationListener l : conversationListeners) {
                    if (isNew) l.onNewConversation(changed);
                    else l.onConversationChanged(changed);
                    l.onTotalUnreadMessageCountChanged(total);
                }
            }
        });
        return conv;
    }

    /** Stamps the message and puts it last into the conversation. */
    private void put(V2TIMConversation conv, V2TIMMessage msg, boolean incoming) {
        if (msg.msgID == null) msg.msgID = "msg-" + (nextMsgNo++) + "-" + Integer.toHexString(random.nextInt());
        // The timestamp is the device clock and seq is the message's place in its conversation,
        // counting from 1; the SDK takes both from its server.
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.seq = conv.messages.size() + 1;
        msg.random = random.nextInt() & 0x7fffffffL;
        msg.userID = conv.userID;
        msg.groupID = conv.groupID;
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        conv.messages.remove(msg);
        conv.messages.add(msg);
        conv.lastMessage = msg;
        conv.orderKey = nextOrderKey++;
        if (incoming) conv.unreadCount++;
    }

    synchronized void changed(V2TIMConversation conv) {
        final List<V2TIMConversation> changed = new ArrayList<>();
        changed.add(conv);
        final int total = totalUnread();
        post(new Runnable() {
            public void run() {
                for (V2TIMConversationListener l : conversationListeners) {
                    l.onConversationChanged(changed);
                    l.onTotalUnreadMessageCountChanged(total);
                }
            }
        });
    }

    /**
     * Test hook: delivers a message from a peer to the logged-in account as a receipt from the
     * server would: it lands in "c2c_<fromUserID>" (or "group_<groupID>" when groupID is set), counts
     * as unread, and the message listeners hear onRecvNewMessage on the main looper.
     */
    public V2TIMMessage deliverIncomingMessage(final V2TIMMessage msg, String fromUserID, String groupID) {
        return deliverMessage(msg, fromUserID, loginUser, groupID);
    }

    /**
     * A message the IM server delivers from one account to another (or into a group), as the backend stand-in sends
     * one on an account's behalf (a card of the logged-in doctor's, an assistant writing for his doctor): it lands in
     * the logged-in account's conversation with the other side (his own when he sent it) and his listeners hear it;
     * between two other accounts it is kept in the sender's conversation.
     */
    public V2TIMMessage deliverMessage(final V2TIMMessage msg, String fromUserID, String toUserID, String groupID) {
        synchronized (this) {
            msg.sender = fromUserID;
            msg.self = fromUserID != null && fromUserID.equals(loginUser);
            V2TIMUserFullInfo info = user(fromUserID);
            msg.nickName = info.nickName;
            msg.faceUrl = info.faceUrl;
            if (!msg.self && toUserID != null && !toUserID.equals(loginUser) && conversationID(toUserID, groupID).startsWith("c2c_")) {
                put(conversation(conversations(fromUserID), conversationID(toUserID, null), true), msg, false);
                return msg;
            }
            store(msg, msg.self ? toUserID : fromUserID, groupID, !msg.self);
        }
        post(new Runnable() {
            public void run() {
                for (V2TIMAdvancedMsgListener l : msgListeners) l.onRecvNewMessage(msg);
            }
        });
        return msg;
    }
}
