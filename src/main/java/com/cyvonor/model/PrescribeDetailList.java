/*
 * One page of prescription details plus an error code and a page count. totalPages is a primitive
 * int, so an absent value reads as 0, and the list getter returns null when the list was never
 * filled.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PrescribeDetailList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private List<PrescribeDetail> patientPrescription;
    private int totalPages;

    public String getErrorCode() {
        return errorCode;
    }

    public List<PrescribeDetail> getPatientPrescription() {
        return patientPrescription;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
