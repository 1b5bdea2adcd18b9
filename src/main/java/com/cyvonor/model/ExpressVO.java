/*
 * Pairs an express company name with an express number; both fields are read-only and are filled
 * only by reflection or deserialization.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ExpressVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String expressCompany;
    private String expressNo;

    public String getExpressCompany() {
        return expressCompany;
    }

    public String getExpressNo() {
        return expressNo;
    }
}
