/*
 * Describes a doctor account in full: identity and account numbers, hospital and department,
 * profile text and pictures, prices and fees, and many Integer switches for features and settings.
 * It also nests InviteDoctor entries and lists of WorkTagVO tags. Most fields are read-only here;
 * only a handful, such as name, mobile, pic, status and the hospital and department details, have
 * setters. CaseShare and CaseShareDiscussion embed this type, so a change here alters what they
 * carry.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Doctor implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    /**
     * answerPrice, inquiryFee and inviteRewardPrice are boxed Doubles. Each may be null, and as
     * binary floating point, 0.1 + 0.2 gives 0.30000000000000004 when prices are added.
     */
    private Double answerPrice;
    /**
     * The Integer switches from assServiceDoc through kljAvail are all boxed and may be null. Code
     * testing one as getOpenAssistant() == 1 throws NullPointerException when the value was never
     * supplied.
     */
    private Integer assServiceDoc;
    private Integer assUnreadNum;
    private Integer availExpertAnswer;
    private Integer beAssistant;
    private Integer changePrice;
    private Integer closeCommisionPush;
    private Integer closePrescription;
    /**
     * defaultDiscountId and defaultDiscountTitle arrive as separate fields and are not checked
     * against each other here.
     */
    private Long defaultDiscountId;
    private String defaultDiscountTitle;
    private Integer deleteRecord;
    private String departmentName;
    private String description;
    /**
     * doctorAccountNo sits beside accountNo, and nothing here links them, so callers must read the
     * one their context expects.
     */
    private String doctorAccountNo;
    /**
     * doctorId and hospitalId are boxed Longs. A Doctor built in code has both null until
     * setDoctorId and setHospitalId are called.
     */
    private Long doctorId;
    private String doctorSignPic;
    private Long hospitalId;
    private String hospitalLevel;
    private String hospitalName;
    private Double inquiryFee;
    @Transient
    private List<InviteDoctor> inviteDoctor;
    private Double inviteRewardPrice;
    private Integer jcHosId;
    private String mobile;
    private String name;
    private Integer openAssistant;
    private Integer openInquiryFee;
    private String pageUrl;
    private Integer personalCert;
    private String pic;
    /**
     * priceTags and workTags are likewise kept out of the database columns. A Doctor read back
     * from the database therefore has both lists null, while one built by deserialization may have
     * them filled.
     */
    @Transient
    private List<WorkTagVO> priceTags;
    private Integer privateClinic;
    private String professional;
    private String professor;
    private Integer psychologicalCounselorAvail;
    private String qrcodePic;
    /**
     * qrcodePicFroStore is a separate picture reference from qrcodePic; the two getters return
     * independent values.
     */
    private String qrcodePicFroStore;
    private Integer quickConsult;
    private Integer quickPhoneCall;
    private String rejectReason;
    private String selfSellerId;
    private Integer showRewardPrice;
    private Integer sortByEndTime;
    private String status;
    private String statusName;
    private String summary;
    private Integer wenxinBinded;
    private Integer withdrawPassword;
    @Transient
    private List<WorkTagVO> workTags;
    private Integer zyOpenInquiryFee;
    private Integer kljAvail;
    private String lastTime;
    private int id;

    public String getAccountNo() {
        return accountNo;
    }

    public Double getAnswerPrice() {
        return answerPrice;
    }

    public Integer getAssServiceDoc() {
        return assServiceDoc;
    }

    public void setAssServiceDoc(Integer assServiceDoc) {
        this.assServiceDoc = assServiceDoc;
    }

    public Integer getAssUnreadNum() {
        return assUnreadNum;
    }

    public Integer getAvailExpertAnswer() {
        return availExpertAnswer;
    }

    public Integer getBeAssistant() {
        return beAssistant;
    }

    public Integer getChangePrice() {
        return changePrice;
    }

    public Integer getCloseCommisionPush() {
        return closeCommisionPush;
    }

    public Integer getClosePrescription() {
        return closePrescription;
    }

    public Long getDefaultDiscountId() {
        return defaultDiscountId;
    }

    public String getDefaultDiscountTitle() {
        return defaultDiscountTitle;
    }

    public Integer getDeleteRecord() {
        return deleteRecord;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDescription() {
        return description;
    }

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public Long getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(Long doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorSignPic() {
        return doctorSignPic;
    }

    public Long getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(Long hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getHospitalLevel() {
        return hospitalLevel;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public Double getInquiryFee() {
        return inquiryFee;
    }

    public List<InviteDoctor> getInviteDoctor() {
        return inviteDoctor;
    }

    public Double getInviteRewardPrice() {
        return inviteRewardPrice;
    }

    public Integer getJcHosId() {
        return jcHosId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOpenAssistant() {
        return openAssistant;
    }

    public Integer getOpenInquiryFee() {
        return openInquiryFee;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public Integer getPersonalCert() {
        return personalCert;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public List<WorkTagVO> getPriceTags() {
        return priceTags;
    }

    public Integer getPrivateClinic() {
        return privateClinic;
    }

    public String getProfessional() {
        return professional;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    public String getProfessor() {
        return professor;
    }

    public Integer getPsychologicalCounselorAvail() {
        return psychologicalCounselorAvail;
    }

    public String getQrcodePic() {
        return qrcodePic;
    }

    public String getQrcodePicFroStore() {
        return qrcodePicFroStore;
    }

    public Integer getQuickConsult() {
        return quickConsult;
    }

    public Integer getQuickPhoneCall() {
        return quickPhoneCall;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getSelfSellerId() {
        return selfSellerId;
    }

    public Integer getShowRewardPrice() {
        return showRewardPrice;
    }

    public void setShowRewardPrice(Integer showRewardPrice) {
        this.showRewardPrice = showRewardPrice;
    }

    public Integer getSortByEndTime() {
        return sortByEndTime;
    }

    public String getStatus() {
        return status;
    }

    /**
     * setStatus and setStatusName change two independent fields, so updating one leaves the other
     * showing its old value.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getSummary() {
        return summary;
    }

    public Integer getWenxinBinded() {
        return wenxinBinded;
    }

    public Integer getWithdrawPassword() {
        return withdrawPassword;
    }

    public List<WorkTagVO> getWorkTags() {
        return workTags;
    }

    public Integer getZyOpenInquiryFee() {
        return zyOpenInquiryFee;
    }

    public Integer getKljAvail() {
        return kljAvail;
    }

    /**
     * As a static nested type, InviteDoctor can be created and serialized without a surrounding
     * Doctor. It holds a description and a price, both read-only here.
     */
    public static class InviteDoctor implements Serializable {
        private String description;
        private Double price;

        public String getDescription() {
            return description;
        }

        /**
         * price is a boxed Double that may be null, so totaling invite prices needs a null check
         * before unboxing.
         */
        public Double getPrice() {
            return price;
        }
    }

}
