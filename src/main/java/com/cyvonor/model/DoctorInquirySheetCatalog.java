/*
 * Holds one inquiry sheet catalog entry: its id, its name and a boxed childNum count that is null
 * when not supplied. All three are read-only here.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorInquirySheetCatalog implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String catalogId;
    private String catalogName;
    private Integer childNum;

    public String getCatalogId() {
        return catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public Integer getChildNum() {
        return childNum;
    }
}
