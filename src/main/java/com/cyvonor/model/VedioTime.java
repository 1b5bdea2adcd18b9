/*
 * Serializable holder for one time slot, the element type of WorktimeDate's slot list. Start and
 * end times, work date and week name are strings, active and status are boxed Integers, and
 * detailId is a Long; each of these has a getter and setter.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class VedioTime implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Integer active;
    private Long detailId;
    private String endTime;
    private String startTime;
    private Integer status;
    private String weekName;
    private String workDate;
    /**
     * internalMin, orderId and price are boxed, so each stays null until its setter is called
     * rather than taking a primitive default of zero; price is a Double, so it is not an exact
     * decimal amount.
     */
    private Integer internalMin;
    private Long orderId;
    private Double price;

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getWeekName() {
        return weekName;
    }

    public void setWeekName(String weekName) {
        this.weekName = weekName;
    }

    public String getWorkDate() {
        return workDate;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }

    public void setInternalMin(Integer internalMin) {
        this.internalMin = internalMin;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setPrice(Double price) {
        this.price = price;
    }
}
