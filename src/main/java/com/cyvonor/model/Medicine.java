/*
 * Holds one drug entry as a plain bean: private fields with one getter and one setter each, and no
 * logic beyond storing and returning values. It implements Serializable, and afinal's @Transient
 * marks the members to leave out of its SQLite table mapping. The one-argument constructor builds
 * a group marker instead: it carries only a name and has isGroup set to true. A string field left
 * unset reads as "" where a default is given and as null otherwise. Every numeric field except qty
 * is boxed, so an unset one reads as null.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;

public class Medicine implements Serializable {
	@Transient
	private static final long serialVersionUID = -8838386942322263456L;

	/**
	 * This is the only identifier field, and it stays null until setDrugId is called. The group
	 * constructor never sets it.
	 */
	private String drugId;

	/**
	 * name, pinYin, fastCode, usage and dosage start as "", not null. Their getters return null
	 * only if a setter was passed null.
	 */
	private String name = "";

	private String pinYin = "";

	private String unit;

	private String fastCode = "";

	private String spec;

	/**
	 * qty is a primitive int, so it reads 0 when never set and can never be null, unlike the boxed
	 * counts further down.
	 */
	private int qty;

	private String usage = "";

	private String dosage = "";

	/**
	 * salePrice, clinicPrice, bidPrice and the other Double prices are null until set. Unboxing
	 * one in arithmetic without a null check throws NullPointerException.
	 */
	private Double salePrice;

	private Double clinicPrice;

	private Double bidPrice;

	// 是否下架联动等级(1:是)
	private Integer offshelfRelated;

	/**
	 * takeTimes is a Double, so a fractional value such as 0.5 can be stored. It is null when
	 * absent.
	 */
	private Double takeTimes;

	// 是否单品溢价
	private Integer highProfit;

	// 供应商
	private String supplier;

	// 平台挂网价
	private Double platformPrice;

	// 分组标签
	private boolean isGroup;

	// 单件出货数量
	private Integer par;

	// 图片
	private String pic;

	// 自定义价格
	private Double customPrice;

	// 是否折扣(1:是)
	private Integer discounted;

	// 折扣率
	private Double discountRate;

	// 可购买数量
	private Integer discountQty;

	// 库存数量
	private Integer stockQty;

	// 商品评分
	private Integer star;

	/**
	 * starV2 is a Double and star is an Integer. The two are stored independently, and nothing
	 * here converts one into the other.
	 */
	private Double starV2;

	/**
	 * availCustomPrice and lockUsage are Integer values set from outside. This class applies no
	 * rule between them and customPrice or usage.
	 */
	private Integer availCustomPrice;

	// 送货延时提示
	private String deliveryDelayTip;

	private Integer lockUsage;

	// 可购买数量
	private Integer buyLimit;

	private String indications;

	private String specialUsage;

	// 服药方式
	private String takeway;

	// 采购价格
	private Double unitPrice;

	// 服药单位
	private String takeUnit;

	// 等级
	private Integer drugLevel;

	// 等级名称
	private String drugLevelName;

	// 展示评价
	private Integer showFeedback;

	// 跳转url
	private String pageUrl;

	// 表示是否海外药品 1:是 0或者不返回:不是
	private Integer overseas;

	// 和药品名称相关字段
	@Transient
	private transient JSONArray drugInfoItems;

	// 请求地址
	private String address;

	/**
	 * Every accessor reads or writes its field directly, with no validation, rounding or
	 * defaulting.
	 */
	public Double getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(Double salePrice) {
		this.salePrice = salePrice;
	}

	public Double getKljChangeRate() {
		return kljChangeRate;
	}

	public void setKljChangeRate(Double kljChangeRate) {
		this.kljChangeRate = kljChangeRate;
	}

	/**
	 * kljChangeRate is declared after its accessors. It behaves like the other Double fields and
	 * is null by default.
	 */
	private Double kljChangeRate;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * This returns the stored JSONArray reference itself. Changes made through it show up in this
	 * object. Because the field is transient, it comes back null after Java deserialization.
	 */
	public JSONArray getDrugInfoItems() {
		return drugInfoItems;
	}

	public void setDrugInfoItems(JSONArray drugInfoItems) {
		this.drugInfoItems = drugInfoItems;
	}

	public Integer getOverseas() {
		return overseas;
	}

	public void setOverseas(Integer overseas) {
		this.overseas = overseas;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public Integer getShowFeedback() {
		return showFeedback;
	}

	public void setShowFeedback(Integer showFeedback) {
		this.showFeedback = showFeedback;
	}

	public Integer getDrugLevel() {
		return drugLevel;
	}

	public void setDrugLevel(Integer drugLevel) {
		this.drugLevel = drugLevel;
	}

	public String getDrugLevelName() {
		return drugLevelName;
	}

	public void setDrugLevelName(String drugLevelName) {
		this.drugLevelName = drugLevelName;
	}

	public Integer getBuyLimit() {
		return buyLimit;
	}

	public void setBuyLimit(Integer buyLimit) {
		this.buyLimit = buyLimit;
	}

	public String getIndications() {
		return indications;
	}

	public void setIndications(String indications) {
		this.indications = indications;
	}

	public Integer getLockUsage() {
		return lockUsage;
	}

	public void setLockUsage(Integer lockUsage) {
		this.lockUsage = lockUsage;
	}

	public void setDiscounted(Integer discounted) {
		this.discounted = discounted;
	}

	public Integer getDiscounted() {
		return discounted;
	}

	public void setDiscountRate(Double discountRate) {
		this.discountRate = discountRate;
	}

	public Double getDiscountRate() {
		return discountRate;
	}

	public void setDiscountQty(Integer discountQty) {
		this.discountQty = discountQty;
	}

	public Integer getDiscountQty() {
		return discountQty;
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

	public String getTakeway() {
		return takeway;
	}

	public void setTakeway(String takeway) {
		this.takeway = takeway;
	}

	public String getSpecialUsage() {
		return specialUsage;
	}

	public void setSpecialUsage(String specialUsage) {
		this.specialUsage = specialUsage;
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

	public Integer getStar() {
		return star;
	}

	public void setStar(Integer star) {
		this.star = star;
	}

	public String getDeliveryDelayTip() {
		return deliveryDelayTip;
	}

	public void setDeliveryDelayTip(String deliveryDelayTip) {
		this.deliveryDelayTip = deliveryDelayTip;
	}

	public String getTakeUnit() {
		return takeUnit;
	}

	public void setTakeUnit(String takeUnit) {
		this.takeUnit = takeUnit;
	}

	public Integer getStockQty() {
		return stockQty;
	}

	public void setStockQty(Integer stockQty) {
		this.stockQty = stockQty;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public Integer getPar() {
		return par;
	}

	public void setPar(Integer par) {
		this.par = par;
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

	/**
	 * This constructor is used for ordinary entries. Assigning false only restates the default
	 * value of a boolean field.
	 */
	public Medicine() {
		isGroup = false;
	}

	/**
	 * For the boolean field isGroup, the accessors are named isGroup/setGroup, so bean
	 * introspection sees a property called "group", not "isGroup".
	 */
	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * This builds a group marker that carries only a name. For example, new Medicine("A") gives
	 * isGroup() true, getQty() 0, getDrugId() null and getSalePrice() null, while pinYin and the
	 * other defaulted strings stay "".
	 */
	public Medicine(String name) {
		this.isGroup = true;
		this.name = name;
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

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getFastCode() {
		return fastCode;
	}

	public void setFastCode(String fastCode) {
		this.fastCode = fastCode;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	/**
	 * This returns 0 when setQty was never called, so 0 cannot be told apart from a quantity that
	 * was never set.
	 */
	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getDosage() {
		return dosage;
	}

	public void setDosage(String dosage) {
		this.dosage = dosage;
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

	public Integer getOffshelfRelated() {
		return offshelfRelated;
	}

	public void setOffshelfRelated(Integer offshelfRelated) {
		this.offshelfRelated = offshelfRelated;
	}

	public Double getTakeTimes() {
		return takeTimes;
	}

	public void setTakeTimes(Double takeTimes) {
		this.takeTimes = takeTimes;
	}

	public Integer getHighProfit() {
		return highProfit;
	}

	public void setHighProfit(Integer highProfit) {
		this.highProfit = highProfit;
	}

}
