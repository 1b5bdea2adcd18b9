/*
 * Read-only serializable holder for one ampm entry inside WorktimeDateV2: ampm, cycle, fixedQty
 * and working as boxed Integers, plus a nested WorktimeDetail.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorktimeAmpmDetail implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * ampm is an Integer here but a String in WorktimeDetail, so the two cannot be compared
     * directly.
     */
    private Integer ampm;
    private Integer cycle;
    private WorktimeDetail detail;
    private Integer fixedQty;
    private Integer working;

    public Integer getAmpm() {
        return ampm;
    }

    public Integer getCycle() {
        return cycle;
    }

    public WorktimeDetail getDetail() {
        return detail;
    }

    public Integer getFixedQty() {
        return fixedQty;
    }

    public Integer getWorking() {
        return working;
    }
}
