/*
 * Read-only response holding an error code and a list of catalogs. The getter returns the stored
 * list itself, which is null when the list was never filled.
 */
package com.cyvonor.model;

import java.util.ArrayList;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PrescriptionList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private ArrayList<Catalog> catalogs;
    private String errorCode;

    public ArrayList<Catalog> getCatalogs() {
        return catalogs;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
