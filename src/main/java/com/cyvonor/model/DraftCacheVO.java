/*
 * Serializable cache entry that holds a draft as a JSON string, tagged with an int id, a doctor
 * account, a drug type and a patient key.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the derived one changes whenever the fields change.
 */
public class DraftCacheVO implements Serializable {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private String doctorAccountNo;
    private String drugType;
    private String patientKey;

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getPatientKey() {
        return patientKey;
    }

    public void setPatientKey(String patientKey) {
        this.patientKey = patientKey;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    /**
     * Stored as raw text; this class neither parses nor validates the JSON, so callers must encode
     * and decode it themselves.
     */
    private String dataJson;


}
