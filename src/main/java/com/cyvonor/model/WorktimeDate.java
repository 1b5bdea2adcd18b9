/*
 * Mutable serializable holder for one working date: full and short date, status and week name as
 * strings, a boxed working value, and the list of VedioTime slots for that date. Every field has a
 * getter and setter.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorktimeDate implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String date;
    private String shortDate;
    private String status;
    private List<VedioTime> timeList;
    private String weekName;
    private Integer working;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getShortDate() {
        return shortDate;
    }

    public void setShortDate(String shortDate) {
        this.shortDate = shortDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<VedioTime> getTimeList() {
        return timeList;
    }

    /**
     * The list reference is stored as passed, so later changes to the caller's list show through
     * getTimeList().
     */
    public void setTimeList(List<VedioTime> timeList) {
        this.timeList = timeList;
    }

    public String getWeekName() {
        return weekName;
    }

    public void setWeekName(String weekName) {
        this.weekName = weekName;
    }

    public Integer getWorking() {
        return working;
    }

    public void setWorking(Integer working) {
        this.working = working;
    }
}
