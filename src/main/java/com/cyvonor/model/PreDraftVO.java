/*
 * Draft summary with an id, date, name, patient account number, a status code with its display
 * name, and a prescription JSONObject. The JSONObject is the only field that can be set.
 */
package com.cyvonor.model;

import java.io.Serializable;

import org.json.JSONObject;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PreDraftVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String draftDate;
    private String draftId;
    private String name;
    private String patientAccountNo;
    /**
     * Marked transient, so Java serialization skips it. A copy rebuilt from a serialized stream
     * has a null prescription until setPrescription is called again.
     */
    private transient JSONObject prescription;
    private String status;
    private String statusName;

    public String getDraftDate() {
        return draftDate;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getName() {
        return name;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public JSONObject getPrescription() {
        return prescription;
    }

    public void setPrescription(JSONObject prescription) {
        this.prescription = prescription;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }
}
