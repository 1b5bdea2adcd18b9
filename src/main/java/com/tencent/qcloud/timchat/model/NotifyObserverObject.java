/*
 * Carries an operation, an object name and a payload for refresh events; it has only getters, so
 * the fields are read but never set here.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 刷新事件携带的数据：操作、对象名、对象
 */
public class NotifyObserverObject {

    private String opt;

    private String objName;

    private Object obj;

    public String getOpt() {
        return opt;
    }

    public String getObjName() {
        return objName;
    }

    public Object getObj() {
        return obj;
    }
}
