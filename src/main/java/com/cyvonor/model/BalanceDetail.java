/*
 * Describes one balance log entry: name, price, operation type and date, account balance and a
 * detail link. All are read-only here and are filled by deserialization or reflection.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class BalanceDetail implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountBalance;
    private String detailUrl;
    private String name;
    private String optDate;
    private String optType;
    /**
     * price and accountBalance are strings, so any arithmetic on them needs parsing first, and a
     * non-numeric value fails at that step.
     */
    private String price;

    public String getAccountBalance() {
        return accountBalance;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getName() {
        return name;
    }

    public String getOptDate() {
        return optDate;
    }

    public String getOptType() {
        return optType;
    }

    public String getPrice() {
        return price;
    }
}
