/*
 * Holds a doctor work-time payload: a list of WorktimeDateV2 entries plus guideline, price and
 * quantity text, exposed read-only through getters.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorWorktimeV2 implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * No setters exist, so these fields are filled only by reflection or deserialization;
     * getDetails returns the stored list itself, so changing that list changes this object.
     */
    private List<WorktimeDateV2> details;
    private String guideline;
    private Integer overtimeClinic;
    private String price;
    private String qty;

    public List<WorktimeDateV2> getDetails() {
        return details;
    }

    public String getGuideline() {
        return guideline;
    }

    public Integer getOvertimeClinic() {
        return overtimeClinic;
    }

    public String getPrice() {
        return price;
    }

    public String getQty() {
        return qty;
    }
}
