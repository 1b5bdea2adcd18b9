package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

/**
 *药品信息
 *
 *
 */
public class Drug implements Serializable {
	/**
	 * The afinal Transient annotation keeps this constant out of the SQLite table mapping. The
	 * class is Serializable, so changing the value makes previously serialized Drug objects fail
	 * to deserialize.
	 */
	@Transient
	private static final long serialVersionUID = -2515642669708609487L;
	
	/**
	 * This count of doses in the prescription is stored separately from qty. Nothing in this class
	 * links the two values.
	 */
	private Integer drugNum; //该药品的处方剂数
	
	private Long prescriptionId; //药品对应的处方电子单id
	/**
	 * Marked Transient for afinal, so this editing state lives only in memory and is not stored in
	 * the SQLite table. It still takes part in Java serialization.
	 */
	@Transient
	private Integer editing;
	/**
	 * Also Transient, so it is not stored in the SQLite table. It holds the quantity as text while
	 * editing and is kept apart from the int qty field.
	 */
	@Transient
	private String editQty;
	
	private String drugName; //药品名字
	private String pinyin; //药品的拼音首字母缩写
	private Double unitPrice; //药品零售价（平台售价）
	private Double platformPrice; //平台价
	private Double customPrice; //进销差价
	private Integer discounted; //是否是特价标签
	private Double discountRate; //折扣率
	private Integer discountQty; //特价数量
	private String supplier; //供应商名字
	private Integer itemId; //药品Code
	/**
	 * A String identifier. DrugPackageItem stores its drugId as Long, so moving values between the
	 * two needs a conversion.
	 */
	private String drugId; //药品内码，可以用作查询标识
	private String spec; //药品规格
	private String dosage; //药品剂型
	/**
	 * This is a primitive int, so it defaults to 0 and can never be null, unlike the Integer
	 * counters around it. Code reading it cannot tell an unset quantity from zero.
	 */
	private int qty; //用户要求的数量/PT要求的数量
	/**
	 * It defaults to "g" unless set, so a drug built without a unit still shows a unit. Passing
	 * null to setUnit removes this default.
	 */
	private String unit = "g"; //药品单位
	/**
	 * It defaults to "常规" unless set. Passing null to the setter clears it.
	 */
	private String opt = "常规"; 
	private String usage; //用法
	private String usedDays; //使用几天
	private String takeUnit2;

	private Integer selected; // 是否选中此药
	private String takeway;
	private String indications;
	private Double takeTimes;
	private String takeUnit;
	private Integer matched;//用来判断该药品是否在服务目录之外

	private Integer par;//用药检查是否有问题
	//处方审核的相关属性
	private Integer status; //处方审核的状态
	private String statusName;
	private String reason; //处方/用药检查错误的原因
	private String specialUsage; // 特殊用法类型
	
	private String description; //药品描述
	private String summary;  //药品注意事项
	private String lookupId; //药品的lookup值（唯一）
	
	private Integer drugLevel; //药品等级
	private String drugLevelName; 
	private Integer offshelfRelated;
	
	private Integer stockQty; //库存数量
	private Integer buyLimit; //限购数量
	
	private String deliveryDelayTip; //配送延迟的提示语
	
	private Integer returnType;
	private Integer showType;//用来限制客户端显示搜索药品的名字
	
	private String usageError;
	private Integer usageUnAvail;
	
	private String drugType; //药品类型（成药、草药、煎药）
	
	private Integer lockUsage;
	private Integer overseas; //是否是国外直采
	private Double kljChangeRate;//特价值
	
	public String getEditQty() {
		return editQty;
	}


	public void setEditQty(String editQty) {
		this.editQty = editQty;
	}

	public Integer getEditing() {
		return editing;
	}


	public void setEditing(Integer editing) {
		this.editing = editing;
	}


	public Double getKljChangeRate() {
		return kljChangeRate;
	}


	public void setKljChangeRate(Double kljChangeRate) {
		this.kljChangeRate = kljChangeRate;
	}


	public Integer getOverseas() {
		return overseas;
	}


	public void setOverseas(Integer overseas) {
		this.overseas = overseas;
	}


	public Integer getDrugNum() {
		return drugNum;
	}


	public void setDrugNum(Integer drugNum) {
		this.drugNum = drugNum;
	}


	public Long getPrescriptionId() {
		return prescriptionId;
	}


	public void setPrescriptionId(Long prescriptionId) {
		this.prescriptionId = prescriptionId;
	}


	public String getDrugType() {
		return drugType;
	}


	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}


	public Integer getReturnType() {
		return returnType;
	}


	public void setReturnType(Integer returnType) {
		this.returnType = returnType;
	}


	public Integer getShowType() {
		return showType;
	}


	public void setShowType(Integer showType) {
		this.showType = showType;
	}


	public String getUsageError() {
		return usageError;
	}


	public void setUsageError(String usageError) {
		this.usageError = usageError;
	}


	public Integer getUsageUnAvail() {
		return usageUnAvail;
	}


	public void setUsageUnAvail(Integer usageUnAvail) {
		this.usageUnAvail = usageUnAvail;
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

	public Integer getMatched() {
		return matched;
	}


	public void setMatched(Integer matched) {
		this.matched = matched;
	}
	

	
	public String getTakeway() {
		return takeway;
	}


	public void setTakeway(String takeway) {
		this.takeway = takeway;
	}
	
	
	/**
	 * This returns salePrice, which is declared further down the class. It is separate from
	 * unitPrice, platformPrice and customPrice, and none of these is derived from another here.
	 */
	public Double getSalePrice() {
		return salePrice;
	}


	public void setSalePrice(Double salePrice) {
		this.salePrice = salePrice;
	}


	public String getTakeUnit2() {
		return takeUnit2;
	}


	public void setTakeUnit2(String takeUnit2) {
		this.takeUnit2 = takeUnit2;
	}


	/**
	 * Declared after the accessors that use it. Java field order does not affect access, so this
	 * placement changes nothing.
	 */
	private Double salePrice;//处方价格
	

	public Integer getSelected() {
		return selected;
	}


	public void setSelected(Integer selected) {
		this.selected = selected;
	}


	public String getLookupId() {
		return lookupId;
	}


	public void setLookupId(String lookupId) {
		this.lookupId = lookupId;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getSummary() {
		return summary;
	}


	public void setSummary(String summary) {
		this.summary = summary;
	}


	public Integer getStockQty() {
		return stockQty;
	}


	public void setStockQty(Integer stockQty) {
		this.stockQty = stockQty;
	}


	public Double getTakeTimes() {
		return takeTimes;
	}


	public void setTakeTimes(Double takeTimes) {
		this.takeTimes = takeTimes;
	}


	public String getTakeUnit() {
		return takeUnit;
	}


	public void setTakeUnit(String takeUnit) {
		this.takeUnit = takeUnit;
	}


	public Integer getStatus() {
		return status;
	}


	public void setStatus(Integer status) {
		this.status = status;
	}


	public String getStatusName() {
		return statusName;
	}


	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}


	public String getReason() {
		return reason;
	}


	public void setReason(String reason) {
		this.reason = reason;
	}


	public Integer getPar() {
		return par;
	}


	public void setPar(Integer par) {
		this.par = par;
	}


	public String getSpecialUsage() {
		return specialUsage;
	}


	public void setSpecialUsage(String specialUsage) {
		this.specialUsage = specialUsage;
	}


	/**
	 * This no-argument constructor leaves every field at its default, except unit ("g") and opt
	 * ("常规"). Serialization and ORM frameworks often need such a constructor to create objects
	 * reflectively.
	 */
	public Drug(){
	}

	/**
	 * Only the name is set. Other fields keep their defaults, including qty = 0, unit = "g" and
	 * opt = "常规".
	 */
	public Drug(String drugName) {
		this.drugName = drugName;
	}
	
	public String getDrugName() {
		return drugName;
	}
	
	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}
	
	public Integer getItemId() {
		return itemId;
	}
	
	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}
	public String getDrugId() {
		return drugId;
	}
	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}



	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	/**
	 * Returns 0 when no quantity has been set, never null.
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

	public String getDeliveryDelayTip() {
		return deliveryDelayTip;
	}

	public void setDeliveryDelayTip(String deliveryDelayTip) {
		this.deliveryDelayTip = deliveryDelayTip;
	}

	public Integer getOffshelfRelated() {
		return offshelfRelated;
	}

	public void setOffshelfRelated(Integer offshelfRelated) {
		this.offshelfRelated = offshelfRelated;
	}

	public String getUsedDays() {
		return usedDays;
	}
	
	public void setUsedDays(String usedDays) {
		this.usedDays = usedDays;
	}
}
