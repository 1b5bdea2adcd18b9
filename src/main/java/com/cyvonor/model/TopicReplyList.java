/*
 * Serializable result holder that pairs one Topic with a list of replies, each also a Topic, plus
 * an errorCode; all three are read-only and may be null.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class TopicReplyList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private List<Topic> replies;
    private Topic topic;

    public String getErrorCode() {
        return errorCode;
    }

    public List<Topic> getReplies() {
        return replies;
    }

    public Topic getTopic() {
        return topic;
    }
}
