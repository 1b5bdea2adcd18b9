/*
 * Holds a phone-call package record: a status code and its name, minute counts, a price and start
 * and end times. It is a Serializable bean with plain getters and setters. No field here is
 * derived from another, so they stay consistent only if the caller sets them consistently.
 */
package com.cyvonor.model;

public class PhoneCallInfo implements java.io.Serializable {

	/**
	 * The class keeps phoneCallStatus and phoneCallStatusName separately. Setting one never
	 * updates the other.
	 */
	private Integer phoneCallStatus;

	// 优惠时长（分钟）
	private Integer voiceMinute;

	// 有效期至
	private String voiceEndTime;

	// 购买时间
	private String voiceStartTime;

	// 时长价格
	private Double voicePrice;

	// 状态名称
	private String phoneCallStatusName;

	// 已使用时长
	private Integer callMinutes;

	// 剩余时长
	private Integer remainMinutes;

	/**
	 * All the Integer and Double accessors pass through null when a value is unset. Callers must
	 * null-check before unboxing.
	 */
	public Integer getPhoneCallStatus() {
		return phoneCallStatus;
	}

	public void setPhoneCallStatus(Integer phoneCallStatus) {
		this.phoneCallStatus = phoneCallStatus;
	}

	public Integer getVoiceMinute() {
		return voiceMinute;
	}

	public void setVoiceMinute(Integer voiceMinute) {
		this.voiceMinute = voiceMinute;
	}

	public Double getVoicePrice() {
		return voicePrice;
	}

	public void setVoicePrice(Double voicePrice) {
		this.voicePrice = voicePrice;
	}

	/**
	 * voiceStartTime and voiceEndTime are stored as raw strings and never parsed, so their format
	 * is whatever the caller supplies.
	 */
	public String getVoiceStartTime() {
		return voiceStartTime;
	}

	public void setVoiceStartTime(String voiceStartTime) {
		this.voiceStartTime = voiceStartTime;
	}

	public String getVoiceEndTime() {
		return voiceEndTime;
	}

	public void setVoiceEndTime(String voiceEndTime) {
		this.voiceEndTime = voiceEndTime;
	}

	public String getPhoneCallStatusName() {
		return phoneCallStatusName;
	}

	public void setPhoneCallStatusName(String phoneCallStatusName) {
		this.phoneCallStatusName = phoneCallStatusName;
	}

	public Integer getCallMinutes() {
		return callMinutes;
	}

	public void setCallMinutes(Integer callMinutes) {
		this.callMinutes = callMinutes;
	}

	/**
	 * remainMinutes is not computed from voiceMinute and callMinutes. For example, with
	 * voiceMinute 60 and callMinutes 20, it reads 40 only if it was set to 40.
	 */
	public Integer getRemainMinutes() {
		return remainMinutes;
	}

	public void setRemainMinutes(Integer remainMinutes) {
		this.remainMinutes = remainMinutes;
	}
}
