/*
 * Describes a journal by id, name and first letter, with Integer hideDriver and showGroup values
 * that, unlike the other fields, can be changed through setters.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Journal implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String firstLetter;
    /**
     * Boxed, so a missing value is null; compare with equals or guard before unboxing, since
     * unboxing null throws NullPointerException.
     */
    private Integer hideDriver;
    private String journalId;
    private String name;
    private Integer showGroup;

    public String getFirstLetter() {
        return firstLetter;
    }

    public Integer getHideDriver() {
        return hideDriver;
    }

    public void setHideDriver(Integer hideDriver) {
        this.hideDriver = hideDriver;
    }

    public String getJournalId() {
        return journalId;
    }

    public String getName() {
        return name;
    }

    public Integer getShowGroup() {
        return showGroup;
    }

    public void setShowGroup(Integer showGroup) {
        this.showGroup = showGroup;
    }
}
