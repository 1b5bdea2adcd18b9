/*
 * Read-only serializable holder for one order: order number, patient account, name and picture,
 * start and end times as strings, and active and status as boxed Integers.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class VedioOrder implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Integer active;
    /**
     * detailId is a String here, while VedioTime keeps its detailId as a Long, so matching the two
     * needs a conversion.
     */
    private String detailId;
    private String endTime;
    private String orderNo;
    private String patientAccountNo;
    private String patientName;
    private String patientPic;
    private String startTime;
    private Integer status;

    public Integer getActive() {
        return active;
    }

    public String getDetailId() {
        return detailId;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientPic() {
        return patientPic;
    }

    public String getStartTime() {
        return startTime;
    }

    public Integer getStatus() {
        return status;
    }
}
