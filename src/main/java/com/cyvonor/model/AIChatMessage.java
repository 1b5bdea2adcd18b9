/*
 * Holds one chat message and its metadata as a Serializable bean: role, text and reasoning
 * content, ids, token counts, status fields and tool-use data, each reached through a plain getter
 * and setter. Three org.json JSONArray fields are marked transient because JSONArray does not
 * implement Serializable. writeObject appends them to the stream as JSON text after the default
 * fields. readObject reads them back in the same order and parses each one through readJsonArray.
 */
package com.cyvonor.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIChatMessage implements Serializable {

    private String role;
    private String createDate;

    private String content;

    private String contentType;

    private String processStatus;

    private String reasoningConent;
    private Long qaid;
    private Long questionId;

    private Integer thinking;
    private Integer status;

    /**
     * This annotation comes from the afinal sqlite package and is separate from the Java transient
     * modifier, so Java serialization still treats this map as an ordinary field.
     */
    @Transient
    private Map<String, Bitmap> bitmapList;
    private Long chatSessionId;
    private String accountNo;
    private String accountType;
    private Long inputToken;
    private Long outToken;
    private Long thinkToken;
    private String partnerId;

    private Integer currentIndex;
    private Integer toolUse;
    private String queryContent;
    private String toolPartnerId;

    /**
     * Java serialization skips this field. On deserialization the initializer does not run, so the
     * field would be null unless readObject restored it.
     */
    private transient JSONArray searchKeywords = new JSONArray();
    private Integer toolUseMsg;
    private JSONObject toolUseJson;
    private JSONObject toolResultJson;

    /**
     * Transient for the same reason as searchKeywords; a new message starts with both arrays
     * empty, and writeObject saves them as JSON text.
     */
    private transient JSONArray toolUseResults = new JSONArray();
    private transient JSONArray toolUseResultContents = new JSONArray();
    /**
     * Not transient, so default serialization writes this map along with the other fields; a new
     * message starts with an empty map rather than null.
     */
    private Map<String, String> toolUseIdMap = new HashMap<>();

    private String stopReason;

    public Map<String, String> getToolUseIdMap() {
        return toolUseIdMap;
    }

    public void setToolUseIdMap(Map<String, String> toolUseIdMap) {
        this.toolUseIdMap = toolUseIdMap;
    }

    /**
     * Returns the stored array itself, so callers can add tool results to it in place.
     */
    public JSONArray getToolUseResults() {
        return toolUseResults;
    }

    public JSONArray getToolUseResultContents() {
        return toolUseResultContents;
    }

    public void setToolUseResultContents(JSONArray toolUseResultContents) {
        this.toolUseResultContents = toolUseResultContents;
    }

    public void setToolUseResults(JSONArray toolUseResults) {
        this.toolUseResults = toolUseResults;
    }

    public JSONObject getToolResultJson() {
        return toolResultJson;
    }

    public void setToolResultJson(JSONObject toolResultJson) {
        this.toolResultJson = toolResultJson;
    }

    public JSONObject getToolUseJson() {
        return toolUseJson;
    }

    public void setToolUseJson(JSONObject toolUseJson) {
        this.toolUseJson = toolUseJson;
    }

    /**
     * Can return null after setSearchKeywords(null), or after reading back a stream where this
     * array was written as null.
     */
    public JSONArray getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(JSONArray searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public Integer getToolUseMsg() {
        return toolUseMsg;
    }

    public void setToolUseMsg(Integer toolUseMsg) {
        this.toolUseMsg = toolUseMsg;
    }

    public String getStopReason() {
        return stopReason;
    }

    public void setStopReason(String stopReason) {
        this.stopReason = stopReason;
    }

    public String getToolPartnerId() {
        return toolPartnerId;
    }

    public void setToolPartnerId(String toolPartnerId) {
        this.toolPartnerId = toolPartnerId;
    }

    public String getQueryContent() {
        return queryContent;
    }

    public void setQueryContent(String queryContent) {
        this.queryContent = queryContent;
    }

    public Integer getToolUse() {
        return toolUse;
    }

    public void setToolUse(Integer toolUse) {
        this.toolUse = toolUse;
    }

    public Map<String, Bitmap> getBitmapList() {
        return bitmapList;
    }

    public void setBitmapList(Map<String, Bitmap> bitmapList) {
        this.bitmapList = bitmapList;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }


    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public Integer getThinking() {
        return thinking;
    }

    public void setThinking(Integer thinking) {
        this.thinking = thinking;
    }

    public Long getQaid() {
        return qaid;
    }

    public void setQaid(Long qaid) {
        this.qaid = qaid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Long getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(Long chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public Long getInputToken() {
        return inputToken;
    }

    public void setInputToken(Long inputToken) {
        this.inputToken = inputToken;
    }

    public Long getOutToken() {
        return outToken;
    }

    public void setOutToken(Long outToken) {
        this.outToken = outToken;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public Long getThinkToken() {
        return thinkToken;
    }

    public void setThinkToken(Long thinkToken) {
        this.thinkToken = thinkToken;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getReasoningConent() {
        return reasoningConent;
    }

    public void setReasoningConent(String reasoningConent) {
        this.reasoningConent = reasoningConent;
    }

    /**
     * Writes the default fields first, then each transient array as its toString() text or as
     * null. For example, an array holding "a" and "b" is written as the string ["a","b"]. These
     * three writes must stay in the same order as the reads in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(searchKeywords == null ? null : searchKeywords.toString());
        out.writeObject(toolUseResults == null ? null : toolUseResults.toString());
        out.writeObject(toolUseResultContents == null ? null : toolUseResultContents.toString());
    }

    /**
     * Restores the default fields, then reads the three JSON strings in the order writeObject
     * wrote them. Swapping any two lines would load one array's data into another field. An array
     * written as null comes back null, not as an empty array.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        searchKeywords = readJsonArray(in);
        toolUseResults = readJsonArray(in);
        toolUseResultContents = readJsonArray(in);
    }

    /**
     * Reads one object as a String and parses it. A null entry returns null, and text that is not
     * a valid JSON array raises InvalidObjectException, so deserialization fails with an
     * IOException rather than an unchecked JSONException.
     */
    private static JSONArray readJsonArray(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String text = (String) in.readObject();
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
