/*
 * Holds a bank card entry: a numeric account id, bank name, card number, holder name and two
 * Integer values. Everything can be read and written except status, which can only be set.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Bankcard implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * bankAccountId is a primitive int, so an entry never given an id reads 0.
     */
    private int bankAccountId;
    private String bankName;
    private String bankNo;
    private String fullName;
    /**
     * latest is boxed and stays null until set, so unboxing it without a check throws
     * NullPointerException.
     */
    private Integer latest;
    private Integer status;

    public int getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(int bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankNo() {
        return bankNo;
    }

    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getLatest() {
        return latest;
    }

    public void setLatest(Integer latest) {
        this.latest = latest;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
