/*
 * Serializable value holder with six fields, all object types, so any of them can be null.
 * itemType, name, statType and totalCommission can be changed through setters, while totalQty and
 * unit have only getters and no method here assigns them.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Stat implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String itemType;
    private String name;
    /**
     * statType and totalQty are boxed Integer and totalCommission a boxed Double, so unboxing a
     * null getter result into int or double throws NullPointerException.
     */
    private Integer statType;
    private Double totalCommission;
    private Integer totalQty;
    private String unit;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatType() {
        return statType;
    }

    public void setStatType(Integer statType) {
        this.statType = statType;
    }

    public Double getTotalCommission() {
        return totalCommission;
    }

    public void setTotalCommission(Double totalCommission) {
        this.totalCommission = totalCommission;
    }

    public Integer getTotalQty() {
        return totalQty;
    }

    public String getUnit() {
        return unit;
    }
}
