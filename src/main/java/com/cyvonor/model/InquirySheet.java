/*
 * Read-only record of an inquiry sheet: patient name, age, sex, creation time, a page URL, a title
 * and an id, plus a nested AIAnalysis object.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class InquirySheet implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Age and createdOn are kept as raw strings, so any numeric or date handling must parse them
     * first.
     */
    private String age;
    /**
     * Serializing a sheet also writes this object, which must then be serializable itself.
     */
    private AIAnalysis aiAnalysis;
    private String createdOn;
    private String fullName;
    private String pageUrl;
    private String sex;
    private String sheetId;
    private String sheetTitle;

    public String getAge() {
        return age;
    }

    public AIAnalysis getAiAnalysis() {
        return aiAnalysis;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getSex() {
        return sex;
    }

    public String getSheetId() {
        return sheetId;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }
}
