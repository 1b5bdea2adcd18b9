/*
 * Describes a node in a catalog tree. Each Catalog may hold child Catalogs in subCatalogs, so a
 * whole hierarchy is built from this one type. Besides id and name, it carries a drug type, first
 * letter, prescription id and two Integer settings.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Catalog implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String catalogId;
    private String drugType;
    private String firstLetter;
    private String name;
    private String prescriptionId;
    private Integer processingWay;
    private Integer showSub;
    private List<Catalog> subCatalogs;
    /**
     * group has a getter but no setter or constructor argument, so objects built in code always
     * report false; only deserialization or reflection can make it true.
     */
    private boolean group;

    /**
     * Sets only name. Every other reference field stays null and group stays false: for example,
     * new Catalog("A") gives getCatalogId() null and isGroup() false.
     */
    public Catalog(String name) {
        this.name = name;
    }

    /**
     * Lets reflective or deserializing code create an empty instance before filling its fields.
     */
    public Catalog() {
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public Integer getProcessingWay() {
        return processingWay;
    }

    public void setProcessingWay(Integer processingWay) {
        this.processingWay = processingWay;
    }

    public Integer getShowSub() {
        return showSub;
    }

    public void setShowSub(Integer showSub) {
        this.showSub = showSub;
    }

    public List<Catalog> getSubCatalogs() {
        return subCatalogs;
    }

    /**
     * Stores the given list itself, so later edits to that list change this node's children.
     * getSubCatalogs returns null until something sets it, so code walking the tree must check for
     * null.
     */
    public void setSubCatalogs(List<Catalog> subCatalogs) {
        this.subCatalogs = subCatalogs;
    }

    public boolean isGroup() {
        return group;
    }
}
