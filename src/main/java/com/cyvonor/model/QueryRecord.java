/*
 * Read-only record of one request: request id and date, person name, id number and sex type,
 * supplier name, and numeric status, schedule and total score fields.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class QueryRecord implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * The four numeric fields are Integer, so any of them can be null. Code such as
     * getTotalScore() > 60 unboxes the value and throws NullPointerException when the score is
     * absent.
     */
    private Integer ensureStatus;
    private String personIDNumber;
    private String personName;
    private String requestDate;
    private String requestId;
    private Integer requestStatus;
    private Integer schedule;
    private String sexType;
    private String supplierName;
    private Integer totalScore;

    public Integer getEnsureStatus() {
        return ensureStatus;
    }

    public String getPersonIDNumber() {
        return personIDNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getRequestStatus() {
        return requestStatus;
    }

    public Integer getSchedule() {
        return schedule;
    }

    public String getSexType() {
        return sexType;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public Integer getTotalScore() {
        return totalScore;
    }
}
