/*
 * Singleton Observable that relays each new IM message to its registered observers. The first
 * getInstance call registers one SDK listener. Each received message marks the observable as
 * changed and broadcasts the V2TIMMessage, which observers such as ChatPresenter then filter by
 * conversation.
 */
package com.tencent.qcloud.presentation.event;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.Observable;

/**
 * 消息通知事件：收到新消息时通知所有观察者，参数为V2TIMMessage
 */
public class MessageEvent extends Observable {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile MessageEvent instance;

    private MessageEvent() {
        V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                onNewMessage(msg);
            }
        });
    }

    public static MessageEvent getInstance() {
        if (instance == null) {
            synchronized (MessageEvent.class) {
                if (instance == null) {
                    instance = new MessageEvent();
                }
            }
        }
        return instance;
    }

    /**
     * 通知观察者有新消息
     */
    private void onNewMessage(V2TIMMessage message) {
        // notifyObservers does nothing unless setChanged was called first, so both steps are
        // needed for every message.
        setChanged();
        notifyObservers(message);
    }

    /**
     * 清理观察者
     */
    public void clear() {
        // Removes only the observers and keeps the SDK listener, so later messages still reach any
        // observer added afterwards.
        deleteObservers();
    }
}
