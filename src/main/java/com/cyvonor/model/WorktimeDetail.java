/*
 * Read-only serializable holder for one schedule detail: ampm and cooperate as strings, export,
 * week and qty as boxed Integers, and a Long detailId, each null unless set when built.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorktimeDetail implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String ampm;
    private Integer export;
    private Integer week;
    private Integer qty;
    private Long detailId;
    private String cooperate;

    public String getAmpm() {
        return ampm;
    }

    public Integer getExport() {
        return export;
    }

    public Integer getWeek() {
        return week;
    }

    public Integer getQty() {
        return qty;
    }

    public Long getDetailId() {
        return detailId;
    }

    public String getCooperate() {
        return cooperate;
    }
}
