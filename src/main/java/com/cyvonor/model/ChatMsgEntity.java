/*
 * Represents one chat message for display: sender name, date and time strings, a type string and
 * text, the account numbers of both sides, a local record id and a ChatVO reference. Values come
 * either from the ten-argument constructor or from setters after the no-argument one. getUrl
 * derives a media address from msgType, the sender account and the text instead of returning the
 * stored url.
 */
package com.cyvonor.model;

/**
 * 需要显示的消息体
 *
 */
public class ChatMsgEntity {
    private static final String TAG = "ChatMsgEntity";
    private String name;//消息来自谁
    private String showTime;//消息展示时间
    private String date;//消息创建日期
    private String time;//消息的创建时间
    private String msgType;//消息类型
    private String text;//消息内容
    private String url;//消息url

    private int comFlag;
    private String imageReady;
    private String fromAccountNo;
    private String toAccountNo;
    private String localChatRecordId;
    private ChatVO chatVO;

    /**
     * msgType must be set first because it is dereferenced directly. For "img" or "vedio" a new
     * string is built from a fixed base path for that type, then fromAccountNo, a slash and text;
     * for example, type "img", sender "A1" and text "p.jpg" give the image base path followed by
     * "A1/p.jpg". Any other type resets url to empty and returns that, so a value given to setUrl
     * is never what this returns.
     */
    public String getUrl() {
        if(msgType.equals("img")){
            return new StringBuilder().append("https://images.example/media/img/").append(this.getFromAccountNo()).append("/").append(getText()).toString();
        }else if(msgType.equals("vedio")){
            return new StringBuilder().append("https://images.example/media/vedio/").append(this.getFromAccountNo()).append("/").append(getText()).toString();
        }else{
            this.url = "";
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageReady() {
        return imageReady;
    }

    public void setImageReady(String imageReady) {
        this.imageReady = imageReady;
    }

    public String getLocalChatRecordId() {
        return localChatRecordId;
    }

    public void setLocalChatRecordId(String localChatRecordId) {
        this.localChatRecordId = localChatRecordId;
    }

    public String getShowTime() {
        return showTime;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public ChatVO getChatVO() {
        return chatVO;
    }

    public void setChatVO(ChatVO chatVO) {
        this.chatVO = chatVO;
    }

    public int getComFlag() {
        return comFlag;
    }

    public void setComFlag(int comFlag) {
        this.comFlag = comFlag;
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

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public String getMsgType() {
        return msgType;
    }

    public ChatMsgEntity() {
    }


    /**
     * Leaves showTime, url and imageReady unset, so they stay null until their setters run;
     * comFlag is stored as given with no range check.
     */
    public ChatMsgEntity(String name, String date, String time, String text,int comFlag,String msgType,String fromAccountNo,String toAccountNo,
                         String localChatRecordId,ChatVO chatVO) {
        this.name = name;
        this.date = date;
        this.time = time;
        this.text = text;
        this.comFlag = comFlag;
        this.msgType = msgType;
        this.fromAccountNo = fromAccountNo;
        this.toAccountNo = toAccountNo;
        this.chatVO = chatVO;
        this.localChatRecordId = localChatRecordId;
    }

}
