/*
 * Describes one conversation as a flat, mutable record: both sides' account numbers, types and
 * names, patient and doctor details, the last message and its time, counters, date strings and a
 * set of status flags, plus two in-memory icon Bitmaps. It implements Serializable, and its
 * serialVersionUID constant carries the Transient annotation from the afinal sqlite package. Every
 * instance field has a plain getter and setter, and nothing keeps fields consistent with each
 * other. Boxed Integer and Long values stay null until set, while id, unReadNum and unSendNum are
 * primitive ints that start at 0.
 */
package com.cyvonor.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChatVO implements Serializable {

    /**
     * The fixed serialVersionUID lets earlier serialized instances still be read back after
     * compatible changes; changing the value makes that older data fail to deserialize with
     * InvalidClassException.
     */
    @Transient
    private static final long serialVersionUID = -9217690467082614521L;
    /**
     * Primitive int, so it reads 0 until set, unlike the boxed chatId below, which reads null.
     */
    private int id;
    /**
     *会话长期Id
     */
    private Long chatId;
    /**
     * The from and to fields describe the two ends of the conversation by account number, account
     * type and user name; patientAccountNo and doctorAccountNo further down are separate fields
     * and are not derived from these.
     */
    private String fromAccountNo;
    private String toAccountNo;
    private String fromAccountType;
    private String toAccountType;
    private String fromUserName;
    private String toUserName;
    private String patientPic;

    private String patientAccountNo;
    private String doctorAccountNo;
    //科室名称
    private String departmentName;
    /**
     * doctorId, chatId and consultTimes are Long while most other numbers are Integer; assigning
     * between them needs an explicit conversion, and unboxing any of them while null throws a
     * NullPointerException.
     */
    private Long doctorId;
    private String professional;
    private String lastMessage;
    private String lastTime;
    private String contentType;
    private String fullName;
    private String sex;
    private String mobile;
    private String birthday;
    private String marriage;
    private String doctorName;
    private String doctorPic;
    /**
     * The explicit 0 initialisers match the int default; because these counters are never null,
     * code can add to them directly.
     */
    private int unReadNum = 0;
    private int unSendNum = 0;
    /**
     * Marked transient, so Java serialization skips both Bitmaps and a deserialized copy has null
     * icons until they are set again, while the picture strings patientPic and doctorPic are kept.
     */
    private transient Bitmap patientIcon;
    private transient Bitmap doctorIcon;
    private String statusName;
    private Long consultTimes;
    /**
     * startTime, endTime and the other time values are plain strings; this class never parses or
     * compares them, so their format is whatever the setter received.
     */
    private String startTime; //开始日期
    private String endTime; //结束日期
    private String latestChatTime;
    /**
     * Boxed, so a missing value is null rather than 0, and it needs a null check before being
     * compared to a number.
     */
    private Integer avail; //是否可用
    private String accountNo;//会话Id
    /**
     * chatTimes and chatRemainTimes are stored independently; nothing here keeps the remaining
     * count at or below the total.
     */
    private Integer chatTimes;//问诊单总数
    private Integer chatRemainTimes;//会话剩余数目
    private String assAccountNo;//助理会话id
    private String assName;//助理姓名
    private String assPic;//助理照片

    public String getAssAccountNo() {
        return assAccountNo;
    }

    public void setAssAccountNo(String assAccountNo) {
        this.assAccountNo = assAccountNo;
    }

    public String getAssName() {
        return assName;
    }

    public void setAssName(String assName) {
        this.assName = assName;
    }

    public String getAssPic() {
        return assPic;
    }

    public void setAssPic(String assPic) {
        this.assPic = assPic;
    }

    /**
     * '服务编号'
     */
    private String latestMsOrderNo;
    /**
     * 复诊次数
     */
    private Integer medicalServiceNum;
    /**
     * 付费状态
     */
    private Integer paidStatus;
    /**
     * 是否加入黑名单
     */
    private Integer blackList;
    /**
     * VIP字段
     */
    private Integer vip;

    /**
     * 会话范围
     */
    private String consultRange;

    /**
     * Another boxed count that stays null until its setter runs.
     */
    private  Integer chatRemainDays;

    /**
     * 紧急
     */
    private Integer urgent;
    /**
     * Stored independently of fromAccountNo and toAccountNo; no method here sets one from another.
     */
    private String lastAccountNo;
    /**
     * 推迟处理
     */
    private Integer handleLater;
    private String groupNo;
    /**
     * 备注
     */
    private String memo;
    /**
     * 购药备注
     */
    private String buyDrugMemo;
    /**
     * 是否购药
     */
    private Integer buyDrug;

    /**
     * 重要
     */
    private Integer important;

    /**
     * Boxed Integer, unlike the primitive unReadNum and unSendNum counters, so it can be null and
     * must be checked before any arithmetic.
     */
    private Integer offlineNum;

    /**
     * The Integer flags such as important, buyDrug, urgent and handleLater are returned exactly as
     * stored; the class gives no meaning to particular values, so any Integer or null may come
     * back.
     */
    public Integer getImportant() {
        return important;
    }

    public void setImportant(Integer important) {
        this.important = important;
    }

    public Integer getBuyDrug() {
        return buyDrug;
    }

    public void setBuyDrug(Integer buyDrug) {
        this.buyDrug = buyDrug;
    }

    public String getBuyDrugMemo() {
        return buyDrugMemo;
    }

    public void setBuyDrugMemo(String buyDrugMemo) {
        this.buyDrugMemo = buyDrugMemo;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public Integer getHandleLater() {
        return handleLater;
    }

    public void setHandleLater(Integer handleLater) {
        this.handleLater = handleLater;
    }

    public String getLastAccountNo() {
        return lastAccountNo;
    }

    public void setLastAccountNo(String lastAccountNo) {
        this.lastAccountNo = lastAccountNo;
    }

    public Integer getUrgent() {
        return urgent;
    }

    public void setUrgent(Integer urgent) {
        this.urgent = urgent;
    }

    /**
     * These one-line accessors read and write the field directly, the same as the multi-line
     * accessors elsewhere; none of them validates or converts.
     */
    public Integer getChatRemainDays() {return chatRemainDays;}

    public void setChatRemainDays(Integer chatRemainDays) {this.chatRemainDays = chatRemainDays;}

    public String getConsultRange() {return consultRange;}

    public void setConsultRange(String consultRange) {this.consultRange = consultRange;}

    public Integer getVip() {return vip;}

    public void setVip(Integer vip) {this.vip = vip;}

    public Integer getBlackList() {return blackList;}

    public void setBlackList(Integer blackList) {this.blackList = blackList;}

    public Integer getPaidStatus() {return paidStatus;}

    public void setPaidStatus(Integer paidStatus) {this.paidStatus = paidStatus;}

    public Integer getMedicalServiceNum() {
        return medicalServiceNum;
    }

    public void setMedicalServiceNum(Integer medicalServiceNum) {
        this.medicalServiceNum = medicalServiceNum;
    }

    public String getLatestMsOrderNo() {
        return latestMsOrderNo;
    }

    public void setLatestMsOrderNo(String latestMsOrderNo) {
        this.latestMsOrderNo = latestMsOrderNo;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public Integer getAvail() {
        return avail;
    }

    public void setAvail(Integer avail) {
        this.avail = avail;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLatestChatTime() {
        return latestChatTime;
    }

    public void setLatestChatTime(String latestChatTime) {
        this.latestChatTime = latestChatTime;
    }


    /**
     * Returns a Long, while chatTimes and chatRemainTimes are Integer; arithmetic mixing them
     * unboxes both and throws if either is null.
     */
    public Long getConsultTimes() {
        return consultTimes;
    }

    public void setConsultTimes(Long consultTimes) {
        this.consultTimes = consultTimes;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    /**
     * Returns the same Bitmap object that was set, not a copy, so recycling it elsewhere also
     * affects this record.
     */
    public Bitmap getDoctorIcon() {
        return doctorIcon;
    }

    public void setDoctorIcon(Bitmap doctorIcon) {
        this.doctorIcon = doctorIcon;
    }

    public Bitmap getPatientIcon() {
        return patientIcon;
    }

    public void setPatientIcon(Bitmap patientIcon) {
        this.patientIcon = patientIcon;
    }

    public int getUnSendNum() {
        return unSendNum;
    }

    public void setUnSendNum(int unSendNum) {
        this.unSendNum = unSendNum;
    }

    /**
     * Primitive int, so a result of 0 cannot tell an unset counter from one that was reset to 0.
     */
    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public String getPatientPic() {
        return patientPic;
    }

    public void setPatientPic(String patientPic) {
        this.patientPic = patientPic;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public Long getChatId() {
        return chatId;
    }

    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorPic() {
        return doctorPic;
    }

    public void setDoctorPic(String doctorPic) {
        this.doctorPic = doctorPic;
    }

    public String getFromAccountNo() {
        return fromAccountNo;
    }

    public void setFromAccountNo(String fromAccountNo) {
        this.fromAccountNo = fromAccountNo;
    }

    public String getToAccountNo() {
        return toAccountNo;
    }

    public void setToAccountNo(String toAccountNo) {
        this.toAccountNo = toAccountNo;
    }


    /**
     * May return null, unlike getUnReadNum and getUnSendNum, which always return an int.
     */
    public Integer getOfflineNum() {
        return offlineNum;
    }

    public void setOfflineNum(Integer offlineNum) {
        this.offlineNum = offlineNum;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromAccountType() {
        return fromAccountType;
    }

    public void setFromAccountType(String fromAccountType) {
        this.fromAccountType = fromAccountType;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getToAccountType() {
        return toAccountType;
    }

    public void setToAccountType(String toAccountType) {
        this.toAccountType = toAccountType;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public Long getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(Long doctorId) {
        this.doctorId = doctorId;
    }

    public String getProfessional() {
        return professional;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    /**
     * Returns 0 for an instance whose id was never set, since the field is primitive.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getChatTimes() {
        return chatTimes;
    }

    public void setChatTimes(Integer chatTimes) {
        this.chatTimes = chatTimes;
    }

    public Integer getChatRemainTimes() {
        return chatRemainTimes;
    }

    /**
     * Accepts null and any integer, including negatives or values above chatTimes; no range is
     * enforced.
     */
    public void setChatRemainTimes(Integer chatRemainTimes) {
        this.chatRemainTimes = chatRemainTimes;
    }
}
