/*
 * Describes a drug package: its id, name, a mini code URL, a total price and the DrugPackageItem
 * entries it contains, all read-only.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DrugPackage implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private List<DrugPackageItem> items;
    private String miniCodeUrl;
    private String name;
    private String packageId;
    /**
     * A Double, so it is null when absent and carries binary floating-point rounding in any
     * arithmetic.
     */
    private Double totalPrice;

    public List<DrugPackageItem> getItems() {
        return items;
    }

    public String getMiniCodeUrl() {
        return miniCodeUrl;
    }

    public String getName() {
        return name;
    }

    public String getPackageId() {
        return packageId;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }
}
