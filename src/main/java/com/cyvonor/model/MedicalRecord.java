/*
 * Stores one medical record for a patient: identity and age fields, clinical text such as chief
 * complaint, anamnesis, diagnosis and treatment, up to nine picture strings, a prescription id and
 * an embedded Guardian. Most fields have a getter and a setter, but guardian and group are
 * read-only, while drugType, marriage, orderStatus and orderStatusName can only be written. Order
 * embeds a MedicalRecord, so serializing an Order also serializes this record and its Guardian.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class MedicalRecord implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String actualPatientId;
    /**
     * Both age and ageInfo are kept as strings; setting one does not update the other.
     */
    private String age;
    private String ageInfo;
    private String anamnesis;
    private String chiefComplain;
    private String content;
    private String createdOn;
    private String diagnosis;
    /**
     * doctorCanDelete and visiable are boxed Integers that stay null until set; unboxing them, for
     * example in a comparison with an int literal, throws NullPointerException when they are null.
     */
    private Integer doctorCanDelete;
    private String drugItemDesc;
    private String drugTypeName;
    private String fullName;
    /**
     * Read-only: with no setter, the guardian is filled only by reflection or deserialization and
     * is null for a record built through setters alone.
     */
    private Guardian guardian;
    private String physicalCondition;
    /**
     * The nine picture slots are independent fields rather than a list; each starts null and
     * nothing here keeps them packed, so pic3 may be set while pic2 is null.
     */
    private String pic1;
    private String pic2;
    private String pic3;
    private String pic4;
    private String pic5;
    private String pic6;
    private String pic7;
    private String pic8;
    private String pic9;
    private String prescriptionId;
    private String recordId;
    private String sex;
    private String treatment;
    private Integer visiable;
    /**
     * Primitive flags that default to false; expand can be changed with setExpand, but group has
     * no setter and stays false unless filled by reflection or deserialization.
     */
    private boolean expand;
    private boolean group;
    /**
     * These four fields have setters but no getters, so their values are kept on the object and
     * written by serialization but never read back in this class.
     */
    private String drugType;
    private String marriage;
    private String orderStatus;
    private String orderStatusName;

    public String getActualPatientId() {
        return actualPatientId;
    }

    public void setActualPatientId(String actualPatientId) {
        this.actualPatientId = actualPatientId;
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

    public String getAnamnesis() {
        return anamnesis;
    }

    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }

    public String getChiefComplain() {
        return chiefComplain;
    }

    public void setChiefComplain(String chiefComplain) {
        this.chiefComplain = chiefComplain;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public Integer getDoctorCanDelete() {
        return doctorCanDelete;
    }

    public void setDoctorCanDelete(Integer doctorCanDelete) {
        this.doctorCanDelete = doctorCanDelete;
    }

    public String getDrugItemDesc() {
        return drugItemDesc;
    }

    public void setDrugItemDesc(String drugItemDesc) {
        this.drugItemDesc = drugItemDesc;
    }

    public String getDrugTypeName() {
        return drugTypeName;
    }

    public void setDrugTypeName(String drugTypeName) {
        this.drugTypeName = drugTypeName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Returns the stored Guardian object itself, so changes made through it show up in this
     * record.
     */
    public Guardian getGuardian() {
        return guardian;
    }

    public String getPhysicalCondition() {
        return physicalCondition;
    }

    public void setPhysicalCondition(String physicalCondition) {
        this.physicalCondition = physicalCondition;
    }

    public String getPic1() {
        return pic1;
    }

    public void setPic1(String pic1) {
        this.pic1 = pic1;
    }

    public String getPic2() {
        return pic2;
    }

    public void setPic2(String pic2) {
        this.pic2 = pic2;
    }

    public String getPic3() {
        return pic3;
    }

    public void setPic3(String pic3) {
        this.pic3 = pic3;
    }

    public String getPic4() {
        return pic4;
    }

    public void setPic4(String pic4) {
        this.pic4 = pic4;
    }

    public String getPic5() {
        return pic5;
    }

    public void setPic5(String pic5) {
        this.pic5 = pic5;
    }

    public String getPic6() {
        return pic6;
    }

    public void setPic6(String pic6) {
        this.pic6 = pic6;
    }

    public String getPic7() {
        return pic7;
    }

    public void setPic7(String pic7) {
        this.pic7 = pic7;
    }

    public String getPic8() {
        return pic8;
    }

    public void setPic8(String pic8) {
        this.pic8 = pic8;
    }

    public String getPic9() {
        return pic9;
    }

    public void setPic9(String pic9) {
        this.pic9 = pic9;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public Integer getVisiable() {
        return visiable;
    }

    public void setVisiable(Integer visiable) {
        this.visiable = visiable;
    }

    /**
     * Reflects only the last setExpand call; a freshly built record returns false.
     */
    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * Stores drugType without exposing it; drugTypeName is the related field with both accessors.
     */
    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOrderStatusName(String orderStatusName) {
        this.orderStatusName = orderStatusName;
    }
}
