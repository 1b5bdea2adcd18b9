/*
 * A Serializable patient record holding identity, age, diagnosis, guardian and status fields. Only
 * fullName, selected and patientAccountNo have setters in this class.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ActualPatient implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Long actualPatientId;
    /**
     * The age is held twice: as an Integer that may be null and as the free-text ageInfo.
     */
    private Integer age;
    private String ageInfo;
    private Integer diseaseManage;
    private String fullName;
    @Transient
    private Guardian guardian;
    private Long guardianId;
    private String latestDiagnosis;
    private String marriage;
    private String memo;
    private String relationName;
    /**
     * selected is an Integer, so an unset value is null rather than 0 and must be checked before
     * unboxing.
     */
    private Integer selected;
    private String sex;
    private Integer status;
    private String patientAccountNo;
    /**
     * A primitive int that starts at 0 and has no accessor in this class.
     */
    private int id;

    public Long getActualPatientId() {
        return actualPatientId;
    }

    public Integer getAge() {
        return age;
    }

    public String getAgeInfo() {
        return ageInfo;
    }

    public Integer getDiseaseManage() {
        return diseaseManage;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Guardian getGuardian() {
        return guardian;
    }

    public Long getGuardianId() {
        return guardianId;
    }

    public String getLatestDiagnosis() {
        return latestDiagnosis;
    }

    public String getMarriage() {
        return marriage;
    }

    public String getMemo() {
        return memo;
    }

    public String getRelationName() {
        return relationName;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    public String getSex() {
        return sex;
    }

    public Integer getStatus() {
        return status;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }
}
