/*
 * Describes one patient contact: account number and type, name, pingyin and pingyinOrderNo for
 * ordering, age and birthday, city, mobile, memo, tags, the owning doctorAccountNo and several
 * Integer flags. Most fields have a getter and a setter, but addFriendTime, diseaseManage,
 * fromType, latestActualPatientId and patientId are read-only and filled only by reflection or
 * deserialization.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Patient implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    private String accountType;
    private String addFriendTime;
    /**
     * age is a boxed Integer while birthday is a string; setBirthday does not recompute age, so
     * both must be set to stay consistent.
     */
    private Integer age;
    private String birthday;
    private String cityName;
    /**
     * delSelected, diseaseManage, exited, guest and important are boxed Integers that are null
     * until set; unboxing any of them without a null check throws NullPointerException.
     */
    private Integer delSelected;
    private Integer diseaseManage;
    private String doctorAccountNo;
    private Integer exited;
    /**
     * firstLetter, pingyin and pingyinOrderNo are set independently; changing fullName updates
     * none of them.
     */
    private String firstLetter;
    private String fromType;
    private String fullName;
    private Integer guest;
    private Integer important;
    private String latestActualPatientId;
    private String marriage;
    private String memo;
    /**
     * mobile and memo are stored as given; nothing here checks their format.
     */
    private String mobile;
    private String patientId;
    private String pic;
    private String pingyin;
    /**
     * Boxed, so sorting on it must handle null for patients where it was never set.
     */
    private Integer pingyinOrderNo;
    private String sex;
    /**
     * tags is a single string; no splitting or parsing happens in this class.
     */
    private String tags;
    private String nameFirstLetter;
    private int id;

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAddFriendTime() {
        return addFriendTime;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Integer getDelSelected() {
        return delSelected;
    }

    public void setDelSelected(Integer delSelected) {
        this.delSelected = delSelected;
    }

    public Integer getDiseaseManage() {
        return diseaseManage;
    }

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public Integer getExited() {
        return exited;
    }

    public void setExited(Integer exited) {
        this.exited = exited;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFromType() {
        return fromType;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getGuest() {
        return guest;
    }

    public void setGuest(Integer guest) {
        this.guest = guest;
    }

    public Integer getImportant() {
        return important;
    }

    public void setImportant(Integer important) {
        this.important = important;
    }

    public String getLatestActualPatientId() {
        return latestActualPatientId;
    }

    public String getMarriage() {
        return marriage;
    }

    /**
     * marriage has both accessors here, unlike in MedicalRecord, where it can only be written.
     */
    public void setMarriage(String marriage) {
        this.marriage = marriage;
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

    /**
     * patientId has no setter, unlike accountNo, so a patient built through setters alone has a
     * null patientId.
     */
    public String getPatientId() {
        return patientId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPingyin() {
        return pingyin;
    }

    public void setPingyin(String pingyin) {
        this.pingyin = pingyin;
    }

    public Integer getPingyinOrderNo() {
        return pingyinOrderNo;
    }

    public void setPingyinOrderNo(Integer pingyinOrderNo) {
        this.pingyinOrderNo = pingyinOrderNo;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
