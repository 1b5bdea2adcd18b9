/*
 * Pairs a group name with a joined flag, both settable; the primitive flag is never null and
 * starts false until setJoined(true) is called.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class JoinedPatientGroup implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String groupName;
    private boolean joined;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
