/*
 * Serializable record of one reminder. It holds the person's name, sex, age and marriage text, a
 * raw and a display date, a title, type and target fields, and Integer status and recipient flags.
 * There is also a month string and a primitive monthVal boolean. Every accessor reads or writes
 * one field with no parsing, so related values such as the two dates are never derived from each
 * other.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorRemind implements Serializable{
    @Transient
    private static final long serialVersionUID = 2540233639927305400L;
    private Long remindId;
    private String fullName;
    /**
     * remindDate and remindDateDisplay are separate strings; setting one never updates the other,
     * so both need setting when the date changes.
     */
    private String remindDate;
    private String sex;
    /**
     * Age is text, not a number; nothing parses or validates it.
     */
    private String age;
    private String marriage;
    private String title;
    /**
     * Type and target fields are plain strings with no fixed value set defined in this class.
     */
    private String remindType;
    private String remindObjectType;
    private String remindObjectAccountNo;
    private String remindDateDisplay;
    /**
     * status, remindSelf and remindPatient are Integers that stay null until set, so check for
     * null before unboxing.
     */
    private Integer status;

    private Integer remindSelf;

    private Integer remindPatient;
    private String month;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public boolean isMonthVal() {
        return monthVal;
    }

    public void setMonthVal(boolean monthVal) {
        this.monthVal = monthVal;
    }

    /**
     * Primitive boolean that starts false; no code here derives it from month.
     */
    private boolean monthVal;

    public Long getRemindId() {
        return remindId;
    }

    public void setRemindId(Long remindId) {
        this.remindId = remindId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getRemindDate() {
        return remindDate;
    }

    public void setRemindDate(String remindDate) {
        this.remindDate = remindDate;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemindType() {
        return remindType;
    }

    public void setRemindType(String remindType) {
        this.remindType = remindType;
    }

    public String getRemindObjectType() {
        return remindObjectType;
    }

    public void setRemindObjectType(String remindObjectType) {
        this.remindObjectType = remindObjectType;
    }

    public String getRemindObjectAccountNo() {
        return remindObjectAccountNo;
    }

    public void setRemindObjectAccountNo(String remindObjectAccountNo) {
        this.remindObjectAccountNo = remindObjectAccountNo;
    }

    public String getRemindDateDisplay() {
        return remindDateDisplay;
    }

    public void setRemindDateDisplay(String remindDateDisplay) {
        this.remindDateDisplay = remindDateDisplay;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getRemindSelf() {
        return remindSelf;
    }

    public void setRemindSelf(Integer remindSelf) {
        this.remindSelf = remindSelf;
    }

    public Integer getRemindPatient() {
        return remindPatient;
    }

    public void setRemindPatient(Integer remindPatient) {
        this.remindPatient = remindPatient;
    }
}
