package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 药品信息
 * 
 * 
 */
public class DrugStore implements Serializable {
	/**
	 * This constant is excluded from afinal's SQLite mapping. Changing it breaks deserialization
	 * of previously serialized DrugStore objects.
	 */
	@Transient
	private static final long serialVersionUID = 5626652658320790203L;

	/**
	 * A String identifier, matching Drug.drugId but not DrugPackageItem's Long.
	 */
	private String drugId;
	/**
	 * Initialised to an empty string, so getName returns "" rather than null for a new object.
	 * setName(null) can still make it null.
	 */
	private String name = "";
	private String unit;
	private String spec;
	private String supplier;
	private Double unitPrice;
	private Integer common;
	private String pic;
	private String fastCode;
	private String pinYin;
	private Integer par;
	private Integer hideCommission;
	private Integer inDoctorStore;
	private Integer discounted;
	private Double discountRate;
	private Integer discountQty;
	private Double platformPrice;
	private Double customPrice;
	/**
	 * A Double rating kept separately from the Integer star field. Nothing in this class keeps the
	 * two consistent.
	 */
	private Double starV2;
	private Integer star;
	private String commissionLab;
	private Integer highProfit;
	private Integer showFeedback;
	private Integer overseas; // 是否是国外直采
	private Integer efficacyTag;
	private String indications;
	private Double clinicPrice;
	private Double bidPrice;

	public Integer getHighProfit() {
		return highProfit;
	}

	public void setHighProfit(Integer highProfit) {
		this.highProfit = highProfit;
	}

	public Integer getShowFeedback() {
		return showFeedback;
	}

	public void setShowFeedback(Integer showFeedback) {
		this.showFeedback = showFeedback;
	}

	public Integer getEfficacyTag() {
		return efficacyTag;
	}

	public void setEfficacyTag(Integer efficacyTag) {
		this.efficacyTag = efficacyTag;
	}

	public String getIndications() {
		return indications;
	}

	public void setIndications(String indications) {
		this.indications = indications;
	}

	public Integer getDiscounted() {
		return discounted;
	}

	public void setDiscounted(Integer discounted) {
		this.discounted = discounted;
	}

	public Double getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(Double discountRate) {
		this.discountRate = discountRate;
	}

	public Integer getDiscountQty() {
		return discountQty;
	}

	public void setDiscountQty(Integer discountQty) {
		this.discountQty = discountQty;
	}

	public Double getPlatformPrice() {
		return platformPrice;
	}

	public void setPlatformPrice(Double platformPrice) {
		this.platformPrice = platformPrice;
	}

	public Double getCustomPrice() {
		return customPrice;
	}

	public void setCustomPrice(Double customPrice) {
		this.customPrice = customPrice;
	}

	public Integer getStar() {
		return star;
	}

	public void setStar(Integer star) {
		this.star = star;
	}

	/**
	 * These two fields are declared in the middle of the accessors, but they are ordinary instance
	 * fields like the ones above.
	 */
	private Double commission;
	private Integer availCustomPrice;

	public Double getCommission() {
		return commission;
	}

	public void setCommission(Double commission) {
		this.commission = commission;
	}

	public Integer getAvailCustomPrice() {
		return availCustomPrice;
	}

	public void setAvailCustomPrice(Integer availCustomPrice) {
		this.availCustomPrice = availCustomPrice;
	}

	public Double getStarV2() {
		return starV2;
	}

	public void setStarV2(Double starV2) {
		this.starV2 = starV2;
	}

	public String getCommissionLab() {
		return commissionLab;
	}

	public void setCommissionLab(String commissionLab) {
		this.commissionLab = commissionLab;
	}

	public Integer getInDoctorStore() {
		return inDoctorStore;
	}

	public void setInDoctorStore(Integer inDoctorStore) {
		this.inDoctorStore = inDoctorStore;
	}

	public Integer getHideCommission() {
		return hideCommission;
	}

	public void setHideCommission(Integer hideCommission) {
		this.hideCommission = hideCommission;
	}

	public Integer getPar() {
		return par;
	}

	public void setPar(Integer par) {
		this.par = par;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getFastCode() {
		return fastCode;
	}

	public void setFastCode(String fastCode) {
		this.fastCode = fastCode;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDrugId() {
		return drugId;
	}

	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public Integer getCommon() {
		return common;
	}

	public void setCommon(Integer common) {
		this.common = common;
	}

	public Double getClinicPrice() {
		return clinicPrice;
	}

	public void setClinicPrice(Double clinicPrice) {
		this.clinicPrice = clinicPrice;
	}

	public Double getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(Double bidPrice) {
		this.bidPrice = bidPrice;
	}

	public Integer getOverseas() {
		return overseas;
	}

	public void setOverseas(Integer overseas) {
		this.overseas = overseas;
	}
}
