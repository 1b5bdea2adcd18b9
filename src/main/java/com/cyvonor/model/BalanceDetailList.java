/*
 * Wraps a list of BalanceDetail entries together with the reply's errorCode and stat strings and a
 * total page count.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class BalanceDetailList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private List<BalanceDetail> balanceLogs;
    private String errorCode;
    private String stat;
    /**
     * totalPages is a primitive int, so when no value is supplied it reads 0 rather than null.
     */
    private int totalPages;

    public List<BalanceDetail> getBalanceLogs() {
        return balanceLogs;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getStat() {
        return stat;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
