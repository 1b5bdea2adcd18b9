package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ActualPatient implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Long actualPatientId;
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
    private Integer selected;
    private String sex;
    private Integer status;
    private String patientAccountNo;
    private int id;

    public Long getActualPatientId() {
        return actualPatientId;
    }

    public void setActualPatientId(Long actualPatientId) {
        this.actualPatientId = actualPatientId;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAgeInfo() {
        return ageInfo;
    }

    public void setAgeInfo(String ageInfo) {
        this.ageInfo = ageInfo;
    }

    public Integer getDiseaseManage() {
        return diseaseManage;
    }

    public void setDiseaseManage(Integer diseaseManage) {
        this.diseaseManage = diseaseManage;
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

    public void setGuardian(Guardian guardian) {
        this.guardian = guardian;
    }

    public Long getGuardianId() {
        return guardianId;
    }

    public void setGuardianId(Long guardianId) {
        this.guardianId = guardianId;
    }

    public String getLatestDiagnosis() {
        return latestDiagnosis;
    }

    public void setLatestDiagnosis(String latestDiagnosis) {
        this.latestDiagnosis = latestDiagnosis;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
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

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
