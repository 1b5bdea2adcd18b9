/*
 * Pairs a hospital id with its name, both readable and writable, so callers can build one by hand
 * as well as receive it.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Hospital implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Both fields start null, and nothing here checks that the id matches the name.
     */
    private String hospitalId;
    private String hospitalName;

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }
}
