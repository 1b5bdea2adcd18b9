/*
 * Read-only message with a title, message title, type, summary, content, creation time and object
 * id, plus an ext JSONObject, which is the only field that can be replaced through a setter.
 */
package com.cyvonor.model;

import java.io.Serializable;

import org.json.JSONObject;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PushMessage implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private String createdOn;
    /**
     * Marked transient, so Java serialization leaves it out and a deserialized copy has a null
     * ext. Callers must check for null before reading keys from it.
     */
    private transient JSONObject ext;
    private String messageTitle;
    private String messageType;
    private String objectId;
    private String summary;
    private String title;

    public String getContent() {
        return content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public JSONObject getExt() {
        return ext;
    }

    public void setExt(JSONObject ext) {
        this.ext = ext;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }
}
