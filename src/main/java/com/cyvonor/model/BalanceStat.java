/*
 * Groups a list of Stat items under an item name and type, with a total commission figure; all
 * values are read-only here.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class BalanceStat implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String itemName;
    private String itemType;
    private List<Stat> items;
    /**
     * totalCommission is a boxed Double, so it may be null, and unboxing it without a check throws
     * NullPointerException.
     */
    private Double totalCommission;

    public String getItemName() {
        return itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public List<Stat> getItems() {
        return items;
    }

    public Double getTotalCommission() {
        return totalCommission;
    }
}
