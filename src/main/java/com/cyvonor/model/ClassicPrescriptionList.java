/*
 * Wraps the ClassicPrescription entries of one reply with its errorCode. prescriptions stays null
 * unless deserialization or reflection fills it.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ClassicPrescriptionList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private List<ClassicPrescription> prescriptions;

    public String getErrorCode() {
        return errorCode;
    }

    public List<ClassicPrescription> getPrescriptions() {
        return prescriptions;
    }
}
