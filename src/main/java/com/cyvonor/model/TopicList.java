/*
 * Serializable result holder carrying an errorCode string and a list of Topic objects; both are
 * read-only and the list may be null.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class TopicList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private List<Topic> topics;

    public String getErrorCode() {
        return errorCode;
    }

    public List<Topic> getTopics() {
        return topics;
    }
}
