/*
 * Serializable record of one inquiry sheet. It holds an id, title, type, description, a page URL
 * string, show and favorite flags, a selected marker, and an optional drug id with unit price.
 * Each accessor reads or writes one field without checks.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding or
 * removing fields changes it and stops older serialized instances from deserializing.
 */
public class DoctorInquirySheet implements Serializable {
    private Long sheetId;

    private String title;

    private String sheetType;

    private String description;

    private String pageUrl;

    private Integer show;

    private Integer favorite;

    /**
     * selected is a String, not a boolean, and this class defines none of its accepted values.
     */
    private String selected;

    private Long drugId;

    /**
     * Boxed Double, null when no price is set; as binary floating point it cannot hold amounts
     * like 0.1 exactly.
     */
    private Double unitPrice;

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public Long getDrugId() {
        return drugId;
    }

    public void setDrugId(Long drugId) {
        this.drugId = drugId;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Integer getFavorite() {
        return favorite;
    }

    public void setFavorite(Integer favorite) {
        this.favorite = favorite;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSheetType() {
        return sheetType;
    }

    public void setSheetType(String sheetType) {
        this.sheetType = sheetType;
    }

    public Integer getShow() {
        return show;
    }

    public void setShow(Integer show) {
        this.show = show;
    }
}
