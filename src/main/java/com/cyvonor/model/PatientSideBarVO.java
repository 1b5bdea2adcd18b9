/*
 * Wraps a list of patients. The setter stores the given list reference and the getter returns that
 * same list, so edits made through either are shared.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientSideBarVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private List<Patient> patientList;

    public List<Patient> getPatientList() {
        return patientList;
    }

    public void setPatientList(List<Patient> patientList) {
        this.patientList = patientList;
    }
}
