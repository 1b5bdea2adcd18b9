package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * Serializable with a fixed serialVersionUID, so field changes that stay compatible still
 * deserialize older stored instances.
 */
public class MedGuide implements Serializable  {
	/**
	 * The afinal Transient annotation keeps this constant out of the SQLite table mapping.
	 * Changing its value breaks reading previously serialized guides.
	 */
	@Transient
	private static final long serialVersionUID = 5754859125191560951L;
	private String guideId;
	private String title;
	private String summary;
	private String medType;
	/**
	 * A boxed Long, so the count is null until set. Code doing arithmetic with it must check for
	 * null before unboxing.
	 */
	private Long  readNum;
	private String medTypeName;

	public String getMedTypeName() {
		return medTypeName;
	}
	public void setMedTypeName(String medTypeName) {
		this.medTypeName = medTypeName;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getMedType() {
		return medType;
	}
	public void setMedType(String medType) {
		this.medType = medType;
	}
	
	public Long getReadNum() {
		return readNum;
	}
	public void setReadNum(Long readNum) {
		this.readNum = readNum;
	}
	/**
	 * These fields are declared after some of the accessors, but they are ordinary instance fields
	 * and are included in serialization.
	 */
	private String keywords;
	private String author;
	/**
	 * The year is stored as text, not a number, so it is compared and sorted as a string.
	 */
	private String publishedYear;
	private String journalName;
	private String pdfUrl;
	private String pageUrl;
	private String partnerUrl;
	
	public String getGuideId() {
		return guideId;
	}
	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getPublishedYear() {
		return publishedYear;
	}
	public void setPublishedYear(String publishedYear) {
		this.publishedYear = publishedYear;
	}
	public String getJournalName() {
		return journalName;
	}
	public void setJournalName(String journalName) {
		this.journalName = journalName;
	}
	public String getPdfUrl() {
		return pdfUrl;
	}
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public String getPartnerUrl() {
		return partnerUrl;
	}
	public void setPartnerUrl(String partnerUrl) {
		this.partnerUrl = partnerUrl;
	}
	
}
