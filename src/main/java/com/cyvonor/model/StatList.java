/*
 * Serializable result holder pairing an errorCode and errorMsg string with a list of BalanceStat
 * entries; it has only getters, and getStat returns null when no list was set.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class StatList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private String errorMsg;
    private List<BalanceStat> stat;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<BalanceStat> getStat() {
        return stat;
    }
}
