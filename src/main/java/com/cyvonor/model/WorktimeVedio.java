/*
 * Read-only serializable holder for a recurring time rule: start and end times, a timeRange,
 * intervalMin and price, all strings, plus the list of weekday numbers it applies to.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorktimeVedio implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String endTime;
    /**
     * intervalMin and price are text, so any slot arithmetic must parse them first.
     */
    private String intervalMin;
    private String price;
    private String startTime;
    private String timeRange;
    private List<Integer> weekdays;

    public String getEndTime() {
        return endTime;
    }

    public String getIntervalMin() {
        return intervalMin;
    }

    public String getPrice() {
        return price;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public List<Integer> getWeekdays() {
        return weekdays;
    }
}
