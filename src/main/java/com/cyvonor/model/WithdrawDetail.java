/*
 * Read-only serializable holder for one withdrawal record: bank name and number, creation time,
 * price, a numeric status and its display name.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WithdrawDetail implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String bankName;
    private String bankNo;
    private String createdOn;
    /**
     * price is text, not a number, so sums or comparisons must parse it first.
     */
    private String price;
    private Integer status;
    private String statusName;

    public String getBankName() {
        return bankName;
    }

    public String getBankNo() {
        return bankNo;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getPrice() {
        return price;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }
}
