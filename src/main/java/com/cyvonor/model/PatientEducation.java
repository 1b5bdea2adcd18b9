/*
 * Mutable record for one sent article: article id and URL, picture, title, reminder text, a send
 * date in raw and display form, a status, success and failure counts, and a JSON string of
 * recipients. Every field except doctorId has a getter and setter pair. doctorId can be written,
 * but this class offers no way to read it back.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientEducation implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Long articleId;
    private String articleUrl;
    /**
     * failureNum and successNum are Integer, so a missing count is null rather than 0. Adding
     * them, as in getSuccessNum() + getFailureNum(), throws NullPointerException when either is
     * null.
     */
    private Integer failureNum;
    private String objectType;
    private Long peId;
    private String pic;
    private String remind;
    /**
     * sendDate and sendDateDisplay are separate strings, and setting one never updates the other,
     * so callers must keep both in step.
     */
    private String sendDate;
    private String sendDateDisplay;
    private Integer status;
    private Integer successNum;
    private String title;
    /**
     * userJson is kept as an unparsed JSON string; this class never validates or parses it.
     */
    private String userJson;
    private Long doctorId;

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public Integer getFailureNum() {
        return failureNum;
    }

    public void setFailureNum(Integer failureNum) {
        this.failureNum = failureNum;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Long getPeId() {
        return peId;
    }

    public void setPeId(Long peId) {
        this.peId = peId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getRemind() {
        return remind;
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getSendDateDisplay() {
        return sendDateDisplay;
    }

    public void setSendDateDisplay(String sendDateDisplay) {
        this.sendDateDisplay = sendDateDisplay;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserJson() {
        return userJson;
    }

    public void setUserJson(String userJson) {
        this.userJson = userJson;
    }

    public void setDoctorId(Long doctorId) {
        this.doctorId = doctorId;
    }
}
