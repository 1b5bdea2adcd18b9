/*
 * Lazily created singleton Observable that serves as a shared channel for refresh notifications;
 * clear drops every registered observer at once.
 */
package com.tencent.qcloud.presentation.event;

import java.util.Observable;

/**
 * 刷新事件：数据需要刷新时通知观察者，参数为NotifyObserverObject
 */
public class RefreshEvent extends Observable {

    private static volatile RefreshEvent instance;

    private RefreshEvent() {
    }

    /**
     * Double-checked locking on the volatile field ensures that only one instance is created, even
     * when the first calls come from several threads.
     */
    public static RefreshEvent getInstance() {
        if (instance == null) {
            synchronized (RefreshEvent.class) {
                if (instance == null) {
                    instance = new RefreshEvent();
                }
            }
        }
        return instance;
    }

    /**
     * 清理观察者
     */
    public void clear() {
        deleteObservers();
    }
}
