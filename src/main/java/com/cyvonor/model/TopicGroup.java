/*
 * Read-only serializable holder for a topic group: its id, name, description and picture, all
 * strings and null unless set when built.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class TopicGroup implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String description;
    private String groupId;
    private String groupName;
    private String pic;

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPic() {
        return pic;
    }
}
