/*
 * Describes one chat message: its sender and the sender's account type, name and picture; the
 * message type and content or file link; when it was sent; and the order, prescription and medical
 * record it may refer to. Every field except oriMsg and processingWay has a getter and setter;
 * those two can only be written here. Every number is boxed, so any of them may be null.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChatRecordV2 implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * businessType, msgType and fromAccountType are free strings that nothing here limits to a
     * fixed set. Callers comparing them need equals, since == compares references.
     */
    private String businessType;
    private String content;
    private String drugType;
    private String fileUrl;
    private String fromAccountNo;
    private String fromAccountType;
    private String fromUserName;
    private String fromUserPic;
    /**
     * isPrescription and showHeadePic are Integer flags that stay null until set. A test such as
     * getIsPrescription() == 1 throws NullPointerException on a record where the flag was never
     * supplied.
     */
    private Integer isPrescription;
    /**
     * medicalRecordId and orderNo are strings while patientPrescriptionId is a Long, so combining
     * them in one lookup needs a conversion.
     */
    private String medicalRecordId;
    private String msgId;
    private String msgKey;
    /**
     * msgTime is a boxed Long, so sorting or subtracting times by unboxing fails on a record whose
     * time was never set.
     */
    private Long msgTime;
    private String msgType;
    private String orderNo;
    private Long patientPrescriptionId;
    private Integer showHeadePic;
    /**
     * Unlike content, oriMsg has a setter but no getter, so a stored value is reachable only
     * through serialization or reflection.
     */
    private String oriMsg;
    /**
     * Like the field of the same name in Catalog, processingWay is an Integer; here only
     * setProcessingWay writes it.
     */
    private Integer processingWay;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFromAccountNo() {
        return fromAccountNo;
    }

    public void setFromAccountNo(String fromAccountNo) {
        this.fromAccountNo = fromAccountNo;
    }

    public String getFromAccountType() {
        return fromAccountType;
    }

    public void setFromAccountType(String fromAccountType) {
        this.fromAccountType = fromAccountType;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserPic() {
        return fromUserPic;
    }

    public void setFromUserPic(String fromUserPic) {
        this.fromUserPic = fromUserPic;
    }

    public Integer getIsPrescription() {
        return isPrescription;
    }

    public void setIsPrescription(Integer isPrescription) {
        this.isPrescription = isPrescription;
    }

    public String getMedicalRecordId() {
        return medicalRecordId;
    }

    public void setMedicalRecordId(String medicalRecordId) {
        this.medicalRecordId = medicalRecordId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public Long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(Long msgTime) {
        this.msgTime = msgTime;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public Long getPatientPrescriptionId() {
        return patientPrescriptionId;
    }

    public void setPatientPrescriptionId(Long patientPrescriptionId) {
        this.patientPrescriptionId = patientPrescriptionId;
    }

    public Integer getShowHeadePic() {
        return showHeadePic;
    }

    public void setShowHeadePic(Integer showHeadePic) {
        this.showHeadePic = showHeadePic;
    }

    public void setOriMsg(String oriMsg) {
        this.oriMsg = oriMsg;
    }

    public void setProcessingWay(Integer processingWay) {
        this.processingWay = processingWay;
    }
}
