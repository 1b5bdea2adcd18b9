/*
 * Read-only question entry: the asker's nickname, account and picture, the text content, three
 * fixed picture slots, a voice URL with its seconds, a price, a listener count, timestamps, a
 * Doctor and an optional CommentBean holding comment text, nickname and rate.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class QuestionsBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private CommentBean comment;
    private String content;
    private String createdOn;
    private Doctor doctor;
    private String latestAnswerTime;
    private String listenerNum;
    private String nickName;
    private String patientAccountNo;
    private String patientPic;
    /**
     * The pictures occupy three fixed fields rather than a list, so callers must check each of
     * pic1 to pic3 for null or empty on its own.
     */
    private String pic1;
    private String pic2;
    private String pic3;
    /**
     * price is a primitive double, so a missing value reads as 0.0 and cannot be told apart from a
     * price of zero.
     */
    private double price;
    private String questionId;
    /**
     * seconds, like listenerNum, is text, so using it as a number needs parsing.
     */
    private String seconds;
    private String voiceUrl;

    public CommentBean getComment() {
        return comment;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public String getLatestAnswerTime() {
        return latestAnswerTime;
    }

    public String getListenerNum() {
        return listenerNum;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public String getPatientPic() {
        return patientPic;
    }

    public String getPic1() {
        return pic1;
    }

    public String getPic2() {
        return pic2;
    }

    public String getPic3() {
        return pic3;
    }

    public double getPrice() {
        return price;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getSeconds() {
        return seconds;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    /**
     * Declares no serialVersionUID, so the JVM computes one from the class shape and any member
     * change alters it. rate is a primitive double that defaults to 0.0.
     */
    public static class CommentBean implements Serializable {
        private String content;
        private String nickName;
        private double rate;

        public String getContent() {
            return content;
        }

        public String getNickName() {
            return nickName;
        }

        public double getRate() {
            return rate;
        }
    }

}
