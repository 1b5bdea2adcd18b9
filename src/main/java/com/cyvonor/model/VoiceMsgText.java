/*
 * Serializable holder of a message text whose content can be read and replaced, plus a msgKey that
 * this class only offers a setter for.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class VoiceMsgText implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private String msgKey;
    private int id;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }
}
