/*
 * Describes a working-time setup tied to a hospital and a place. It holds guideline and tips text;
 * price, quantity and nums strings; Integer switches; and a list of WorktimeDetail entries. Most
 * values can be both read and set, but cooperate, editWorktime, placeName and showPatientOrders
 * are read-only here.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorWorktime implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String cooperate;
    private Integer editWorktime;
    private String guideline;
    /**
     * hospitalId and hospitalName are set separately, so code changing one must also set the other
     * to keep them matching.
     */
    private Long hospitalId;
    private String hospitalName;
    /**
     * nums, price and qty are strings, so any arithmetic on them needs parsing first, and a blank
     * value fails to parse.
     */
    private String nums;
    private Integer overtimeClinic;
    /**
     * placeId can be set, but placeName has no setter, so changing the place from code leaves the
     * old name in place.
     */
    private Long placeId;
    private String placeName;
    private String price;
    private String qty;
    private Integer showPatientOrders;
    private String tips;
    /**
     * setWorktimes stores the caller's list by reference, so edits to that list after the call
     * show up here. It is null until set.
     */
    private List<WorktimeDetail> worktimes;

    public String getCooperate() {
        return cooperate;
    }

    public Integer getEditWorktime() {
        return editWorktime;
    }

    public String getGuideline() {
        return guideline;
    }

    public void setGuideline(String guideline) {
        this.guideline = guideline;
    }

    public Long getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(Long hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) {
        this.nums = nums;
    }

    public Integer getOvertimeClinic() {
        return overtimeClinic;
    }

    public void setOvertimeClinic(Integer overtimeClinic) {
        this.overtimeClinic = overtimeClinic;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(Long placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public Integer getShowPatientOrders() {
        return showPatientOrders;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public List<WorktimeDetail> getWorktimes() {
        return worktimes;
    }

    public void setWorktimes(List<WorktimeDetail> worktimes) {
        this.worktimes = worktimes;
    }
}
