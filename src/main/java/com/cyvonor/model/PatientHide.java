/*
 * Pairs a hideNo string with an account number. Only hideNo can be read back; accountNo is
 * write-only here, and the int id defaults to 0.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientHide implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String hideNo;
    private String accountNo;
    private int id;

    public String getHideNo() {
        return hideNo;
    }

    public void setHideNo(String hideNo) {
        this.hideNo = hideNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }
}
