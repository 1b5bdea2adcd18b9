/*
 * Holds one order: ids and numbers, type and status codes with display names, dates, price,
 * patient and contact details, nested MedicalRecord, Prescription, PhoneCallInfo and VoiceCommInfo
 * objects, and lists of drugs, order items and order packages. Only some fields have setters; the
 * nested objects and lists are read-only and set only by reflection or deserialization, while
 * birthday and deptId can be written but not read in this class. Serializing an order walks every
 * nested object, so each must be serializable.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Order implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * ageInfo is a display string separate from birthday; setBirthday does not update it.
     */
    private String ageInfo;
    /**
     * Boxed, so avail is null until set; unboxing it without a null check throws
     * NullPointerException.
     */
    private Integer avail;
    private String chiefComplain;
    private String contactMobile;
    private String contactName;
    private String deptName;
    private String doctorId;
    /**
     * A list of Drug objects with no setter; the getter returns the stored list itself.
     */
    private List<Drug> drugJson;
    private String fullName;
    private String marriage;
    /**
     * The embedded MedicalRecord brings its own Guardian, and both are written along with the
     * order by Java serialization.
     */
    private MedicalRecord medicalRecord;
    private String name;
    private String orderAddress;
    private String orderDate;
    private String orderId;
    private List<OrderItem> orderItems;
    private String orderNo;
    private List<OrderPackage> orderPackages;
    private String orderType;
    private String orderTypeName;
    private String paidDate;
    private String patientAccountNo;
    private String patientName;
    private String patientPic;
    /**
     * phoneCallInfo and voiceInfo have no setters and stay null unless filled by reflection or
     * deserialization.
     */
    private PhoneCallInfo phoneCallInfo;
    private Prescription prescription;
    /**
     * price, like the dates, is a string, so totals or comparisons need parsing first.
     */
    private String price;
    private String quickConsultEndDate;
    private String quickConsultType;
    private String selected;
    private String sex;
    /**
     * status holds the code and statusName its display text; setStatus does not update statusName,
     * so both must be set to keep them consistent.
     */
    private String status;
    private String statusName;
    /**
     * The vedio fields are read-only and keep the spelling their getters use.
     */
    private String vedioDetailId;
    private String vedioEndTime;
    private String vedioStartTime;
    private VoiceCommInfo voiceInfo;
    private String weekName;
    private String workDate;
    /**
     * Write-only: no getter reads birthday or deptId back in this class.
     */
    private String birthday;
    private String deptId;

    public String getAgeInfo() {
        return ageInfo;
    }

    public void setAgeInfo(String ageInfo) {
        this.ageInfo = ageInfo;
    }

    public Integer getAvail() {
        return avail;
    }

    public void setAvail(Integer avail) {
        this.avail = avail;
    }

    public String getChiefComplain() {
        return chiefComplain;
    }

    public void setChiefComplain(String chiefComplain) {
        this.chiefComplain = chiefComplain;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public String getContactName() {
        return contactName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public List<Drug> getDrugJson() {
        return drugJson;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMarriage() {
        return marriage;
    }

    /**
     * Returns the embedded record itself, so edits made through it change this order.
     */
    public MedicalRecord getMedicalRecord() {
        return medicalRecord;
    }

    public String getName() {
        return name;
    }

    public String getOrderAddress() {
        return orderAddress;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * orderItems and orderPackages are returned as stored and are null when absent, so callers
     * that iterate them need a null check.
     */
    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public List<OrderPackage> getOrderPackages() {
        return orderPackages;
    }

    public String getOrderType() {
        return orderType;
    }

    /**
     * Changing orderType leaves orderTypeName as it was, since that field has no setter.
     */
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientPic() {
        return patientPic;
    }

    public PhoneCallInfo getPhoneCallInfo() {
        return phoneCallInfo;
    }

    public Prescription getPrescription() {
        return prescription;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuickConsultEndDate() {
        return quickConsultEndDate;
    }

    /**
     * quickConsultEndDate is a plain string; nothing here validates or parses it.
     */
    public void setQuickConsultEndDate(String quickConsultEndDate) {
        this.quickConsultEndDate = quickConsultEndDate;
    }

    public String getQuickConsultType() {
        return quickConsultType;
    }

    public void setQuickConsultType(String quickConsultType) {
        this.quickConsultType = quickConsultType;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getVedioDetailId() {
        return vedioDetailId;
    }

    public String getVedioEndTime() {
        return vedioEndTime;
    }

    public String getVedioStartTime() {
        return vedioStartTime;
    }

    public VoiceCommInfo getVoiceInfo() {
        return voiceInfo;
    }

    public String getWeekName() {
        return weekName;
    }

    public String getWorkDate() {
        return workDate;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
