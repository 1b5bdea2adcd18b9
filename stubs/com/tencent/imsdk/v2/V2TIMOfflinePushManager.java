// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

/** There is no push server on this device: these calls only report success. */
public class V2TIMOfflinePushManager {
    static final V2TIMOfflinePushManager INSTANCE = new V2TIMOfflinePushManager();

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        V2TIMManager.success(callback);
    }

    public void doForeground(V2TIMCallback callback) {
        V2TIMManager.success(callback);
    }
}
