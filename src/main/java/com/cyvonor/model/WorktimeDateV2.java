/*
 * Serializable holder for one date in a nested schedule: a date string, weekday number and week
 * name, and a list of WorktimeAmpmDetail entries that each wrap a WorktimeDetail. Only weekName
 * can be changed after building.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorktimeDateV2 implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private List<WorktimeAmpmDetail> ampms;
    private String date;
    private String weekName;
    private Integer weekday;

    public List<WorktimeAmpmDetail> getAmpms() {
        return ampms;
    }

    public String getDate() {
        return date;
    }

    public String getWeekName() {
        return weekName;
    }

    public void setWeekName(String weekName) {
        this.weekName = weekName;
    }

    public Integer getWeekday() {
        return weekday;
    }
}
