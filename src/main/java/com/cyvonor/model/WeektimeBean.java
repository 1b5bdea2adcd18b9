/*
 * Serializable holder for one selectable week or time entry, built with its workTimeType and
 * title.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WeektimeBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty string, so getSelected() returns null only after setSelected(null).
     */
    private String selected = "";
    private String title;
    private String week;
    private String workTimeType;

    /**
     * Declaring this constructor removes the implicit no-argument one; week is never assigned
     * here, so getWeek() returns null.
     */
    public WeektimeBean(String workTimeType, String title) {
        this.workTimeType = workTimeType;
        this.title = title;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getWeek() {
        return week;
    }

    public String getWorkTimeType() {
        return workTimeType;
    }

    public void setWorkTimeType(String workTimeType) {
        this.workTimeType = workTimeType;
    }
}
