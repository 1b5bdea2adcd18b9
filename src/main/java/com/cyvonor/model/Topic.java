/*
 * Serializable holder for a topic or reply post: author account fields, content, two picture
 * fields, timestamps and counters, all kept as strings. Every field is read-only except read, the
 * one value the class lets callers change after construction.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Topic implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    private String accountPic;
    private String accountType;
    private String content;
    private String createdOn;
    private String lastReplyTime;
    private String nickName;
    private String pic1;
    private String pic2;
    /**
     * read and replyNum are strings, not numbers, so any count or flag check must parse or compare
     * them as text.
     */
    private String read;
    private String replyNum;
    private String topicId;

    public String getAccountNo() {
        return accountNo;
    }

    public String getAccountPic() {
        return accountPic;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getLastReplyTime() {
        return lastReplyTime;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPic1() {
        return pic1;
    }

    public String getPic2() {
        return pic2;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getReplyNum() {
        return replyNum;
    }

    public String getTopicId() {
        return topicId;
    }
}
