/*
 * Serializable link between a tag name, a doctor account number and a patient account number, with
 * an int id.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorPatientTag implements Serializable{
    @Transient
    private static final long serialVersionUID = 25402336399273054L;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    private String tagName;

    private String doctorAccountNo;

    private String patientAccountNo;

    private int id;

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
