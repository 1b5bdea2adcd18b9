package com.cyvonor.model;

import java.io.Serializable;

/**
 * There is no serialVersionUID, so Java derives one from the class shape, and any change to the
 * fields breaks stored serialized objects.
 */
public class DrugPackageItem implements Serializable {
	/**
	 * Typed Long here, while Drug.itemId is Integer. Large values cannot be copied between them
	 * directly.
	 */
	private Long itemId;
	/**
	 * Typed Long here, while Drug and DrugStore use String for drugId.
	 */
	private Long drugId;
	private String name;
	private Double unitPrice;
	private Integer favorite;
	private String pageUrl;
	private Long sheetId;
	
	
	
	public Long getSheetId() {
		return sheetId;
	}
	public void setSheetId(Long sheetId) {
		this.sheetId = sheetId;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public Integer getFavorite() {
		return favorite;
	}
	public void setFavorite(Integer favorite) {
		this.favorite = favorite;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	
}
