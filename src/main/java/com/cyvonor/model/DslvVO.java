/*
 * Holds one entry of a named group: objectId, name, group id and name, an int seq and string
 * flags. Its fields are public, so callers may read and write them directly besides the few
 * accessors.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DslvVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    public String deleteable;
    public String groupId;
    public String groupName;
    public String name;
    public String objectId;
    public String selected;
    public int seq;
    public String sortable;

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
