/*
 * Wraps the drugs of one catalog name together with an error code string, all read-only; getDrugs
 * returns the stored list itself, which is null when absent.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class MedicineList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String catalogName;
    private List<Medicine> drugs;
    private String errorCode;

    public String getCatalogName() {
        return catalogName;
    }

    public List<Medicine> getDrugs() {
        return drugs;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
