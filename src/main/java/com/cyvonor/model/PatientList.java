/*
 * One page of a patient listing: the patients on the page, patients listed as deleted, the page
 * number, total counts and an error code, all read-only.
 */
package com.cyvonor.model;

import java.util.ArrayList;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private ArrayList<Patient> deletedPatients;
    private String errorCode;
    private Integer pageNumber;
    private ArrayList<Patient> patients;
    /**
     * totalCount is Integer and may be null, while totalPages is int and reads 0 when absent. So a
     * loop like page < getTotalPages() runs zero times on a missing value.
     */
    private Integer totalCount;
    private int totalPages;

    public ArrayList<Patient> getDeletedPatients() {
        return deletedPatients;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public ArrayList<Patient> getPatients() {
        return patients;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
