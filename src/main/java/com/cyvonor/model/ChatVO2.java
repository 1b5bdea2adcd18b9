/*
 * Plain data holder for one chat conversation entry between a patient, a doctor and an assistant.
 * It carries participant identities and profile text, the last and latest message data, unread and
 * unsent counters, paid service period and counts, and status flags. Every method reads or writes
 * exactly one field with no validation, conversion or side effect, so fields never update one
 * another. The primitive int fields (id, unSendNum, unReadNum) start at 0. The Integer, Long,
 * String and Bitmap fields start as null and stay null until something sets them.
 */
package com.cyvonor.model;

import android.graphics.Bitmap;

public class ChatVO2 {

    /**
     * Primitive, so a new instance reads 0 rather than null; it is separate from chatId, which is
     * a nullable Long.
     */
    private int id;
    /**
     * The patient and doctor account numbers are stored independently of fromAccountNo and
     * toAccountNo, and setting one pair leaves the other unchanged.
     */
    private String patientAccountNo;
    private String doctorAccountNo;
    //用户是否免费,仅用于管家消息
    private Integer vip;
    /**
     * Free-form string; nothing here checks or parses its content.
     */
    private String consultRange;

    public String getConsultRange() {
        return consultRange;
    }

    public void setConsultRange(String consultRange) {
        this.consultRange = consultRange;
    }

    /**
     * Returns the boxed remaining-days value, which is null when never set; unboxing it into an
     * int without a null check throws NullPointerException.
     */
    public Integer getChatRemainDays() {
        return chatRemainDays;
    }

    public void setChatRemainDays(Integer chatRemainDays) {
        this.chatRemainDays = chatRemainDays;
    }

    public Integer getChatRemainTimes() {
        return chatRemainTimes;
    }

    public void setChatRemainTimes(Integer chatRemainTimes) {
        this.chatRemainTimes = chatRemainTimes;
    }

    //剩余服务天数 year
    private Integer chatRemainDays;
    //剩余服务次数 cardNumber
    private Integer chatRemainTimes;
    /**
     * Kept apart from lastMessage; neither setter copies into the other.
     */
    private String oriMsg;
    /**
     * Numeric doctor key held beside the string doctorAccountNo; nothing here keeps the two
     * consistent.
     */
    private Long doctorId;
    private String assAccountNo;
    private String assName;
    private String assPic;

    public String getOriMsg() {
        return oriMsg;
    }

    public void setOriMsg(String oriMsg) {
        this.oriMsg = oriMsg;
    }

    /**
     * Profile values are raw strings; birthday is not parsed, so whatever date text is supplied is
     * stored as is.
     */
    private String sex;
    private String mobile;
    private String birthday;
    private String marriage;
    private String contentType;
    /**
     * lastTime is kept as text, not a parsed time, and is unrelated in code to latestChatTime.
     */
    private String lastMessage;
    private String lastTime;
    /**
     * Written by setAccountNo; lastAccountNo is a different field with its own accessors.
     */
    private String accountNo;
    //是否取消关注，1 是 0 否
    private Integer avail;

    public String getLatestChatTime() {
        return latestChatTime;
    }

    public void setLatestChatTime(String latestChatTime) {
        this.latestChatTime = latestChatTime;
    }

    //最新的聊天时间
    private String latestChatTime;

    /**
     * Boxed Long, so an unset count returns null, not 0.
     */
    public Long getConsultTimes() {
        return consultTimes;
    }

    public void setConsultTimes(Long consultTimes) {
        this.consultTimes = consultTimes;
    }

    //会诊次数
    private Long consultTimes;
    //查看用户状态
    private String statusName;

    public String getLatestMsOrderNo() {
        return latestMsOrderNo;
    }

    public void setLatestMsOrderNo(String latestMsOrderNo) {
        this.latestMsOrderNo = latestMsOrderNo;
    }

    //最新订单号
    private String latestMsOrderNo;

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Integer getMedicalServiceNum() {
        return medicalServiceNum;
    }

    public void setMedicalServiceNum(Integer medicalServiceNum) {
        this.medicalServiceNum = medicalServiceNum;
    }

    //该人对医生付费套餐总数
    private Integer medicalServiceNum;

    /**
     * Nullable flag; a missing value must be told apart from any numeric one before unboxing.
     */
    public Integer getPaidStatus() {
        return paidStatus;
    }

    public void setPaidStatus(Integer paidStatus) {
        this.paidStatus = paidStatus;
    }

    //是否购买医学管家服务
    private Integer paidStatus;
    //是否加入黑名单，1 是 0 否
    private Integer blackList;

    /**
     * The paid period start and end are plain strings with no check that the start comes before
     * the end.
     */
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

    //医学管家付费开始时间
    private String startTime;
    //医学管家付费服务截止日期
    private String endTime;
    //备注
    private String memo;
    //是否加急，0=否，1=是（显示闪电）
    private Integer urgent;

    /**
     * Nullable count, unlike the primitive unSendNum and unReadNum, which read 0 when unset.
     */
    public Integer getOfflineNum() {
        return offlineNum;
    }

    public void setOfflineNum(Integer offlineNum) {
        this.offlineNum = offlineNum;
    }

    //离线未回复消息条数
    private Integer offlineNum;
    //待处理标示，0=否，1=是
    private Integer handleLater;

    public String getAccountNo() {
        return accountNo;
    }

    /**
     * The parameter is named lastAccountNo but it assigns accountNo; the lastAccountNo field is
     * written only by setLastAccountNo.
     */
    public void setAccountNo(String lastAccountNo) {
        this.accountNo = lastAccountNo;
    }

    public String getLastAccountNo() {
        return lastAccountNo;
    }

    public void setLastAccountNo(String lastAccountNo) {
        this.lastAccountNo = lastAccountNo;
    }

    private String lastAccountNo;
    /**
     * patientPic is a string, distinct from the patientIcon Bitmap; setting one does not fill the
     * other.
     */
    private String patientPic;
    private String groupNo;

    /**
     * Marked transient so serializers that honour the keyword skip these in-memory Bitmaps.
     */
    private transient Bitmap doctorIcon;
    private transient Bitmap patientIcon;

    /**
     * Returns avail as an Integer, null when never set; compare it against 1 or 0 only after a
     * null check, since unboxing null throws NullPointerException.
     */
    public Integer getAvail() {
        return avail;
    }

    public void setAvail(Integer avail) {
        this.avail = avail;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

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
     * As a primitive it defaults to 0, so there is no way to express an unknown count.
     */
    private int unSendNum;

    /**
     * The explicit 0 equals Java's default for int fields, so a new instance reports no unread
     * messages.
     */
    private int unReadNum = 0;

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

    private String fullName;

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

    /**
     * chatId is a nullable Long, unlike the primitive id field.
     */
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

    private Long chatId;

    private String doctorName;
    private String doctorPic;
    private String fromAccountNo;
    private String toAccountNo;



    /**
     * Nullable Integer; null here means the value was never supplied.
     */
    public Integer getVip() {
        return vip;
    }

    public void setVip(Integer vip) {
        this.vip = vip;
    }

    /**
     * Same null caveat as the other Integer flags: check before unboxing to 1 or 0.
     */
    public Integer getBlackList() {
        return blackList;
    }

    public void setBlackList(Integer blackList) {
        this.blackList = blackList;
    }

    /**
     * Sender and receiver names and account types are plain strings set independently of
     * fromAccountNo and toAccountNo.
     */
    private String fromUserName;
    private String toUserName;
    private String fromAccountType;
    private String toAccountType;
    /**
     * Department and professional title are free text with no validation.
     */
    private String departmentName;
    private String professional;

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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    //累计购买
    private Integer chatTimes;

    /**
     * The purchase total is a nullable Integer, so null and 0 are different states.
     */
    public Integer getChatTimes() {
        return chatTimes;
    }

    public void setChatTimes(Integer chatTimes) {
        this.chatTimes = chatTimes;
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

    //管家全部信息 ----------------------------------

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
    //管家全部信息 ----------------------------------
    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    /**
     * Although the field comment lists only 0 and 1, an unset value is null, and unboxing it
     * throws.
     */
    public Integer getHandleLater() {
        return handleLater;
    }

    public void setHandleLater(Integer handleLater) {
        this.handleLater = handleLater;
    }

    /**
     * Same as handleLater: 0 or 1 when set, null otherwise.
     */
    public Integer getUrgent() {
        return urgent;
    }

    public void setUrgent(Integer urgent) {
        this.urgent = urgent;
    }

    /**
     * No value set is documented for important; like the other Integer flags it stays null until
     * setImportant is called.
     */
    private Integer important;

    public Integer getImportant() {
        return important;
    }

    public void setImportant(Integer important) {
        this.important = important;
    }
}
