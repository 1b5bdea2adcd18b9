/*
 * Holds a prescription record's details as a mutable bean: patient and contact fields, dosing
 * text, drug items, order and shipping data, prices and status. It has no logic beyond paired
 * getters and setters, each of which reads or replaces one field directly, so any value a caller
 * sets is returned unchanged. Unlike the other model classes in this package, it does not
 * implement Serializable.
 */
package com.cyvonor.model;

import java.util.List;

public class PrescribeDetail {

    private String selected ;
    private String fuliao;
    private String sendWay;
    /**
     * These three flags are boxed Integers, so an unset value stays null, and unboxing it into an
     * int throws NullPointerException. The primitive int fields further down read 0 instead.
     */
    private Integer privateClinic;
    private Integer  addByPatient;
    private Integer  showAddress;
    private String contactName;
    private String contactMobile;
    private String address;


    /**
     * 1日几次
     */
    private String takeTimesDaily;
    /**
     * Dosing amount and unit are kept as separate strings and are never combined or parsed here,
     * so any text joining them is built by the caller.
     */
    private String takeQty;
    private String takeUnit;
    private String takeway;
    private String processing;
    private String orderNo;
    private String drugItemsDesc;
    /**
     * MedicalRecord, Drug and ExpressVO are used without an import, so they belong to this same
     * com.cyvonor.model package.
     */
    private MedicalRecord medicalRecord;
    private String expressNo;
    private String expressCompany;
    private String orderId;
    private String orderStatus;
    private String takeMedicineTime;
    private String doctorAdvice;
    private String sex;

    private String mobile;
    private String age;
    //状态
    private String displayStatusName;
    /**
     * Primitive int fields such as this one default to 0 on a new instance, so 0 cannot be told
     * apart from a value that was never set.
     */
    private int zwType;
    //处方类型名称
    private String drugTypeName;
    private int prescriptionId;
    private String recordContent;
    /**
     * The list is held by reference: setItems stores the caller's list and getItems hands back
     * that same object, so edits through either side are seen by both.
     */
    private List<Drug> items;
    private String diagnosis;
    private int qty; //数量
    private int processingWay;
    private String createdOn;
    private String drugType;
    private String usage;
    /**
     * Money values use three types here: this fee is an int, totalPrice is a String and drugPrice
     * is a nullable Double. Nothing in this class converts between them.
     */
    private int inquiryFee;
    private String memo;
    private String totalPrice;
    private String dosage;

    private String doctorSignPic;
    private String patientName;
    private String patientAccountNo;
    private List<ExpressVO> orderPackages;

    private String ageInfo;
    private String diabetes;
    private Double drugPrice;


    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getFuliao() {
        return fuliao;
    }

    public void setFuliao(String fuliao) {
        this.fuliao = fuliao;
    }

    public String getSendWay() {
        return sendWay;
    }

    public void setSendWay(String sendWay) {
        this.sendWay = sendWay;
    }

    public Integer getPrivateClinic() {
        return privateClinic;
    }

    public void setPrivateClinic(Integer privateClinic) {
        this.privateClinic = privateClinic;
    }

    public Integer getAddByPatient() {
        return addByPatient;
    }

    public void setAddByPatient(Integer addByPatient) {
        this.addByPatient = addByPatient;
    }

    public Integer getShowAddress() {
        return showAddress;
    }

    public void setShowAddress(Integer showAddress) {
        this.showAddress = showAddress;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Kept as a String, so a count such as 3 arrives as the text "3" and must be parsed before any
     * arithmetic.
     */
    public String getTakeTimesDaily() {
        return takeTimesDaily;
    }

    public void setTakeTimesDaily(String takeTimesDaily) {
        this.takeTimesDaily = takeTimesDaily;
    }

    public String getTakeQty() {
        return takeQty;
    }

    public void setTakeQty(String takeQty) {
        this.takeQty = takeQty;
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

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String processing) {
        this.processing = processing;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDrugItemsDesc() {
        return drugItemsDesc;
    }

    public void setDrugItemsDesc(String drugItemsDesc) {
        this.drugItemsDesc = drugItemsDesc;
    }

    public MedicalRecord getMedicalRecord() {
        return medicalRecord;
    }

    public void setMedicalRecord(MedicalRecord medicalRecord) {
        this.medicalRecord = medicalRecord;
    }

    public String getExpressNo() {
        return expressNo;
    }

    public void setExpressNo(String expressNo) {
        this.expressNo = expressNo;
    }

    public String getExpressCompany() {
        return expressCompany;
    }

    public void setExpressCompany(String expressCompany) {
        this.expressCompany = expressCompany;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getTakeMedicineTime() {
        return takeMedicineTime;
    }

    public void setTakeMedicineTime(String takeMedicineTime) {
        this.takeMedicineTime = takeMedicineTime;
    }

    public String getDoctorAdvice() {
        return doctorAdvice;
    }

    public void setDoctorAdvice(String doctorAdvice) {
        this.doctorAdvice = doctorAdvice;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDisplayStatusName() {
        return displayStatusName;
    }

    public void setDisplayStatusName(String displayStatusName) {
        this.displayStatusName = displayStatusName;
    }

    public int getZwType() {
        return zwType;
    }

    public void setZwType(int zwType) {
        this.zwType = zwType;
    }

    public String getDrugTypeName() {
        return drugTypeName;
    }

    public void setDrugTypeName(String drugTypeName) {
        this.drugTypeName = drugTypeName;
    }

    /**
     * Being an int, an unset record reports 0, and no id above Integer.MAX_VALUE can be held.
     */
    public int getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(int prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getRecordContent() {
        return recordContent;
    }

    public void setRecordContent(String recordContent) {
        this.recordContent = recordContent;
    }

    /**
     * Returns null until setItems is called, since the field has no initializer.
     */
    public List<Drug> getItems() {
        return items;
    }

    public void setItems(List<Drug> items) {
        this.items = items;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int getProcessingWay() {
        return processingWay;
    }

    public void setProcessingWay(int processingWay) {
        this.processingWay = processingWay;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public int getInquiryFee() {
        return inquiryFee;
    }

    public void setInquiryFee(int inquiryFee) {
        this.inquiryFee = inquiryFee;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getDoctorSignPic() {
        return doctorSignPic;
    }

    public void setDoctorSignPic(String doctorSignPic) {
        this.doctorSignPic = doctorSignPic;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    /**
     * Also null until set; callers iterating the packages need a null check first.
     */
    public List<ExpressVO> getOrderPackages() {
        return orderPackages;
    }

    public void setOrderPackages(List<ExpressVO> orderPackages) {
        this.orderPackages = orderPackages;
    }

    public String getAgeInfo() {
        return ageInfo;
    }

    public void setAgeInfo(String ageInfo) {
        this.ageInfo = ageInfo;
    }

    public String getDiabetes() {
        return diabetes;
    }

    public void setDiabetes(String diabetes) {
        this.diabetes = diabetes;
    }

    /**
     * Null when unset; using it in arithmetic unboxes it and would then throw
     * NullPointerException.
     */
    public Double getDrugPrice() {
        return drugPrice;
    }

    public void setDrugPrice(Double drugPrice) {
        this.drugPrice = drugPrice;
    }
}
