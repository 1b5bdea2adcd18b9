/*
 * Pairs an account number with a raw message text, set through its two setters. It has no getters,
 * so the values are read only through serialization or reflection.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChatRecord implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    private String originalMessage;

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
    }
}
