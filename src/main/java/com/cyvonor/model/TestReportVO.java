/*
 * Read-only serializable holder for one report entry: itemId and parentId as Long, text fields for
 * names, date, status and URL, and genReport as a boxed Integer.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class TestReportVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String fullName;
    private Integer genReport;
    private String itemDate;
    /**
     * itemId and parentId are boxed Long values that stay null unless set when the object is
     * built; compare them with equals, because == compares references.
     */
    private Long itemId;
    private String itemStatus;
    private String itemUrl;
    private String name;
    private Long parentId;
    private String statusName;

    public String getFullName() {
        return fullName;
    }

    public Integer getGenReport() {
        return genReport;
    }

    public String getItemDate() {
        return itemDate;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemStatus() {
        return itemStatus;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getStatusName() {
        return statusName;
    }
}
