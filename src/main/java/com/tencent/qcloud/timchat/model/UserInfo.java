/*
 * Process-wide holder of the logged-in IM user ID and signature; the single instance is created
 * eagerly and its fields stay null until setId and setUserSig are called.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 当前登录的IM用户
 */
public class UserInfo {

    private static UserInfo instance = new UserInfo();

    private String id;

    private String userSig;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }
}
