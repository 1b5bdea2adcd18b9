/*
 * Mutable prescription and order record. It gathers patient identity and age, guardian details,
 * diagnosis and advice, drug items, dosage and intake text, processing choices, prices and fees,
 * and delivery and order tracking data. Most fields have a getter and setter, but the address and
 * contact fields, the region ids and drugPrice are read-only here. Values are stored exactly as
 * given, with no checks or derived fields, so keeping related fields consistent is up to callers.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Prescription implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * actualPatientId and patientAccountNo are separate fields; setting one leaves the other
     * unchanged.
     */
    private String actualPatientId;
    /**
     * The address, contact name and mobile, and the province, city and county ids have getters
     * only, so they stay null unless filled by deserialization or reflection.
     */
    private String address;
    /**
     * Age is split into age, ageUnit and ageInfo, all strings. Setting age does not update ageInfo
     * or ageUnit, and the class never combines them.
     */
    private String age;
    private String ageInfo;
    private String ageUnit;
    /**
     * Region ids here are Strings, while PatientAddress keeps them as Long. Moving an id across
     * needs String.valueOf one way and Long.parseLong the other, and Long.parseLong throws on null
     * or non-numeric text.
     */
    private String cityId;
    private String contactMobile;
    private String contactName;
    private String countyId;
    private String createdOn;
    /**
     * diabetes holds text, not a boolean, so a flag check must compare its exact string value.
     */
    private String diabetes;
    private String diagnosis;
    private String doctorAdvice;
    private String dosage;
    /**
     * drugPrice, totalPrice and unitPrice are text, while inquiryFee is a Double. Totaling them
     * needs parsing: Double.parseDouble("12.5") + 3.0 gives 15.5, and a null price string makes
     * parseDouble throw.
     */
    private String drugPrice;
    private String drugType;
    /**
     * The courier name and tracking number are stored separately and can be set in either order;
     * neither is required by this class.
     */
    private String expressCompany;
    private String expressNo;
    private String fuliao;
    private String fullname;
    /**
     * The guardian name, id and relation are independent strings alongside relationName; nothing
     * links them or requires them to be set together.
     */
    private String guardianFullname;
    private String guardianId;
    private String guardianRelation;
    /**
     * Boxed Double, so an absent fee is null, and unboxing it, as in getInquiryFee() > 0, throws
     * NullPointerException.
     */
    private Double inquiryFee;
    /**
     * setItems stores the caller's list reference and getItems returns that same list. Adding or
     * removing drugs through either one therefore changes this prescription.
     */
    private List<Drug> items;
    private String memo;
    private String mobile;
    private String orderId;
    private String orderNo;
    /**
     * orderStatus is a String, so status checks must use equals; == tests reference identity and
     * can fail for equal text.
     */
    private String orderStatus;
    private String patientAccountNo;
    private String prescriptionId;
    private String prescriptionName;
    /**
     * privateClinic, processingWay and qty are Integer rather than int, so each can be null.
     * Comparisons such as getQty() == 0 unbox the value and throw when it is unset.
     */
    private Integer privateClinic;
    /**
     * processing and processingUnit are text while processingWay is a boxed Integer. The three are
     * set separately and never checked against each other.
     */
    private String processing;
    private String processingUnit;
    private Integer processingWay;
    private String provinceId;
    private Integer qty;
    private String relationName;
    private String sendWay;
    private String sex;
    /**
     * The intake fields are all free text. Multiplying takeQty "2" by takeTimesDaily "3" to get 6
     * needs Integer.parseInt on each value first.
     */
    private String takeMedicineTime;
    private String takeQty;
    private String takeTimesDaily;
    private String takeUnit;
    private String takeway;
    private String totalPrice;
    private String unitPrice;
    private String usage;
    private String usageDateRange;

    public String getActualPatientId() {
        return actualPatientId;
    }

    public void setActualPatientId(String actualPatientId) {
        this.actualPatientId = actualPatientId;
    }

    public String getAddress() {
        return address;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAgeInfo() {
        return ageInfo;
    }

    public void setAgeInfo(String ageInfo) {
        this.ageInfo = ageInfo;
    }

    public String getAgeUnit() {
        return ageUnit;
    }

    public void setAgeUnit(String ageUnit) {
        this.ageUnit = ageUnit;
    }

    public String getCityId() {
        return cityId;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public String getContactName() {
        return contactName;
    }

    public String getCountyId() {
        return countyId;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getDiabetes() {
        return diabetes;
    }

    public void setDiabetes(String diabetes) {
        this.diabetes = diabetes;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDoctorAdvice() {
        return doctorAdvice;
    }

    public void setDoctorAdvice(String doctorAdvice) {
        this.doctorAdvice = doctorAdvice;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getDrugPrice() {
        return drugPrice;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getExpressCompany() {
        return expressCompany;
    }

    public void setExpressCompany(String expressCompany) {
        this.expressCompany = expressCompany;
    }

    public String getExpressNo() {
        return expressNo;
    }

    public void setExpressNo(String expressNo) {
        this.expressNo = expressNo;
    }

    public String getFuliao() {
        return fuliao;
    }

    public void setFuliao(String fuliao) {
        this.fuliao = fuliao;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getGuardianFullname() {
        return guardianFullname;
    }

    public void setGuardianFullname(String guardianFullname) {
        this.guardianFullname = guardianFullname;
    }

    public String getGuardianId() {
        return guardianId;
    }

    public void setGuardianId(String guardianId) {
        this.guardianId = guardianId;
    }

    public String getGuardianRelation() {
        return guardianRelation;
    }

    public void setGuardianRelation(String guardianRelation) {
        this.guardianRelation = guardianRelation;
    }

    public Double getInquiryFee() {
        return inquiryFee;
    }

    public void setInquiryFee(Double inquiryFee) {
        this.inquiryFee = inquiryFee;
    }

    public List<Drug> getItems() {
        return items;
    }

    public void setItems(List<Drug> items) {
        this.items = items;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getPrescriptionName() {
        return prescriptionName;
    }

    public void setPrescriptionName(String prescriptionName) {
        this.prescriptionName = prescriptionName;
    }

    public Integer getPrivateClinic() {
        return privateClinic;
    }

    public void setPrivateClinic(Integer privateClinic) {
        this.privateClinic = privateClinic;
    }

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String processing) {
        this.processing = processing;
    }

    public String getProcessingUnit() {
        return processingUnit;
    }

    public void setProcessingUnit(String processingUnit) {
        this.processingUnit = processingUnit;
    }

    public Integer getProcessingWay() {
        return processingWay;
    }

    public void setProcessingWay(Integer processingWay) {
        this.processingWay = processingWay;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public Integer getQty() {
        return qty;
    }

    public void setQty(Integer qty) {
        this.qty = qty;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getSendWay() {
        return sendWay;
    }

    public void setSendWay(String sendWay) {
        this.sendWay = sendWay;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTakeMedicineTime() {
        return takeMedicineTime;
    }

    public void setTakeMedicineTime(String takeMedicineTime) {
        this.takeMedicineTime = takeMedicineTime;
    }

    public String getTakeQty() {
        return takeQty;
    }

    public void setTakeQty(String takeQty) {
        this.takeQty = takeQty;
    }

    public String getTakeTimesDaily() {
        return takeTimesDaily;
    }

    public void setTakeTimesDaily(String takeTimesDaily) {
        this.takeTimesDaily = takeTimesDaily;
    }

    public String getTakeUnit() {
        return takeUnit;
    }

    public void setTakeUnit(String takeUnit) {
        this.takeUnit = takeUnit;
    }

    public String getTakeway() {
        return takeway;
    }

    public void setTakeway(String takeway) {
        this.takeway = takeway;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getUsageDateRange() {
        return usageDateRange;
    }

    public void setUsageDateRange(String usageDateRange) {
        this.usageDateRange = usageDateRange;
    }
}
