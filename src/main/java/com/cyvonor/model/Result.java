/*
 * Read-only reply with result and message text, an error code, an account number, an identifier, a
 * chat id, a user signature with its expiry time, and a bindedMobile value.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Result implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    /**
     * Boxed Integer, so a reply without it gives null. Testing it with getBindedMobile() == 1
     * unboxes the value and throws NullPointerException.
     */
    private Integer bindedMobile;
    private String chatId;
    private String errorCode;
    private String expireTime;
    private String identifier;
    private String message;
    private String result;
    private String userSig;

    public String getAccountNo() {
        return accountNo;
    }

    public Integer getBindedMobile() {
        return bindedMobile;
    }

    public String getChatId() {
        return chatId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public String getUserSig() {
        return userSig;
    }
}
