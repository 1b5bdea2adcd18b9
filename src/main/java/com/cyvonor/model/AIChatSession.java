/*
 * A Serializable record of a chat session's id, showType and title; only showType and title have
 * setters.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class AIChatSession implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String chatSessionId;
    private String showType;
    private String title;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
