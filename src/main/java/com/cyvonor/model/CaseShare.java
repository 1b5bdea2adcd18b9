/*
 * Carries one shared case: its id and type, title and text, pictures and tags, the Doctor who
 * posted it, and counters and Integer flags shown with it. Most fields have a getter and setter
 * pair. doctorId, mine, publishDate, status and thumbnails have setters only, so they are read
 * back only through serialization or reflection. The Doctor and the lists are stored by reference,
 * so changing them after a set call also changes this case.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class CaseShare implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Long caseId;
    private String caseType;
    /**
     * commentNum is a Long while likeNum is an Integer, so the two counters need different
     * handling when compared or summed.
     */
    private Long commentNum;
    private String content;
    /**
     * doctor holds a whole Doctor object, and doctorId is a separate field that nothing here keeps
     * in step with doctor.getDoctorId(), so the two can disagree.
     */
    private Doctor doctor;
    /**
     * favorited, followed, good, likeNum and mine are boxed Integers that stay null until set. A
     * check such as getFavorited() == 1 throws NullPointerException on an unset value.
     */
    private Integer favorited;
    private Integer followed;
    private Integer good;
    private Integer likeNum;
    /**
     * pics, tags and thumbnails are independent lists with no size relation enforced here, so a
     * thumbnail at index i is not guaranteed to belong to the picture at index i.
     */
    private List<String> pics;
    private String shareUrl;
    private List<String> tags;
    private String title;
    private Long doctorId;
    private Integer mine;
    private String publishDate;
    private String status;
    private List<String> thumbnails;

    public Long getCaseId() {
        return caseId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public Long getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(Long commentNum) {
        this.commentNum = commentNum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public Integer getFavorited() {
        return favorited;
    }

    public void setFavorited(Integer favorited) {
        this.favorited = favorited;
    }

    public Integer getFollowed() {
        return followed;
    }

    public void setFollowed(Integer followed) {
        this.followed = followed;
    }

    public Integer getGood() {
        return good;
    }

    public void setGood(Integer good) {
        this.good = good;
    }

    public Integer getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(Integer likeNum) {
        this.likeNum = likeNum;
    }

    public List<String> getPics() {
        return pics;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getPics.
     */
    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDoctorId(Long doctorId) {
        this.doctorId = doctorId;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThumbnails(List<String> thumbnails) {
        this.thumbnails = thumbnails;
    }
}
