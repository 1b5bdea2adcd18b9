/*
 * Read-only serializable page of WithdrawDetail records with an errorCode and errorMsg.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WithdrawDetailList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private String errorMsg;
    /**
     * totalPages is a primitive int and reads 0 when never set; the withdraws list may be null.
     */
    private int totalPages;
    private List<WithdrawDetail> withdraws;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<WithdrawDetail> getWithdraws() {
        return withdraws;
    }
}
