/*
 * Read-only holder of content and diagnosis text. The two account numbers and the int id have no
 * accessors in this class.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientRecord implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private String diagnosis;
    private String patientAccountNo;
    private String doctorAccountNo;
    private int id;

    public String getContent() {
        return content;
    }

    public String getDiagnosis() {
        return diagnosis;
    }
}
