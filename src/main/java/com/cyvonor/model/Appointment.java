/*
 * Holds one appointment's data as mutable fields, each with a getter and a setter: counters and
 * flags as Integer, personal details such as name, sex, mobile, age info and marriage as strings,
 * several ids as strings, and one primitive boolean. It has only the implicit no-argument
 * constructor, so a caller creates an instance and then fills it through setters. Nothing here
 * checks or links the values; for example, remainTimes is not kept at or below totalTimes.
 */
package com.cyvonor.model;

public class Appointment {
    /**
     * The Integer fields start as null, not 0, until set; unboxing a getter result into an int
     * while the field is unset throws a NullPointerException.
     */
    private Integer clinicVedio;
    private Integer addOrderAvail;
    private Integer remainTimes;
    private String timeRange;
    private Integer totalTimes;
    private Integer servcieTimes;
    private String fullName;
    private String sex;
    private String mobile;
    /**
     * Primitive, so it defaults to false and can never be null; its getter uses the boolean
     * is-prefix, which gives the bean property name hospital.
     */
    private boolean hospital;
    private String appointmentNo;
    private String orderId;
    private String ageInfo;
    private String marriage;
    /**
     * Every identifier here, including hospitalId, doctorId and patientId, is held as a String, so
     * comparing two ids needs equals rather than ==.
     */
    private String hospitalId;
    private String doctorId;
    private String patientId;
    /**
     * Kept apart from patientId; the class never copies one into the other, so each one has to be
     * set on its own.
     */
    private String actualPatientId;
    public Integer getClinicVedio() {
        return clinicVedio;
    }
    public void setClinicVedio(Integer clinicVedio) {
        this.clinicVedio = clinicVedio;
    }
    public Integer getAddOrderAvail() {
        return addOrderAvail;
    }
    public void setAddOrderAvail(Integer addOrderAvail) {
        this.addOrderAvail = addOrderAvail;
    }
    public Integer getRemainTimes() {
        return remainTimes;
    }
    public void setRemainTimes(Integer remainTimes) {
        this.remainTimes = remainTimes;
    }
    public String getTimeRange() {
        return timeRange;
    }
    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }
    public Integer getTotalTimes() {
        return totalTimes;
    }
    public void setTotalTimes(Integer totalTimes) {
        this.totalTimes = totalTimes;
    }
    public Integer getServcieTimes() {
        return servcieTimes;
    }
    public void setServcieTimes(Integer servcieTimes) {
        this.servcieTimes = servcieTimes;
    }
    public String getFullName() {
        return fullName;
    }
    public void setFullName(String fullName) {
        this.fullName = fullName;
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
    public boolean isHospital() {
        return hospital;
    }
    public void setHospital(boolean hospital) {
        this.hospital = hospital;
    }
    public String getAppointmentNo() {
        return appointmentNo;
    }
    public void setAppointmentNo(String appointmentNo) {
        this.appointmentNo = appointmentNo;
    }
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getAgeInfo() {
        return ageInfo;
    }
    public void setAgeInfo(String ageInfo) {
        this.ageInfo = ageInfo;
    }
    public String getMarriage() {
        return marriage;
    }
    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }
    public String getHospitalId() {
        return hospitalId;
    }
    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }
    public String getDoctorId() {
        return doctorId;
    }
    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }
    public String getPatientId() {
        return patientId;
    }
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
    public String getActualPatientId() {
        return actualPatientId;
    }
    public void setActualPatientId(String actualPatientId) {
        this.actualPatientId = actualPatientId;
    }

}
