/*
 * Holds one comment: its id, text, creation date, diagnosis, author nickname, rate and reply. Only
 * reply can be changed after creation, through setReply.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class CommentBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String commentId;
    private String content;
    private String createdOn;
    private String diagnosis;
    private String nickName;
    /**
     * rate is a boxed Double, so a comment without one returns null and needs a check before
     * unboxing.
     */
    private Double rate;
    private String reply;

    public String getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getNickName() {
        return nickName;
    }

    public Double getRate() {
        return rate;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }
}
