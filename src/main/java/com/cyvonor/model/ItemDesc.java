/*
 * Describes one named item with a description, a list of Drug entries and Integer editable and
 * showType values, all with getters and setters.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ItemDesc implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String description;
    /**
     * setDrugList stores the given list itself and getDrugList returns that same list, so changes
     * made through either reference are shared.
     */
    private List<Drug> drugList;
    /**
     * Boxed values may be null; unboxing them without a check throws NullPointerException.
     */
    private Integer editable;
    private String name;
    private Integer showType;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Drug> getDrugList() {
        return drugList;
    }

    public void setDrugList(List<Drug> drugList) {
        this.drugList = drugList;
    }

    public Integer getEditable() {
        return editable;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getShowType() {
        return showType;
    }

    public void setShowType(Integer showType) {
        this.showType = showType;
    }
}
