package com.cyvonor.doctor.config;

/**
 * 音视频通话配置
 */
public class Config {

	/** 实时音视频应用ID，部署时按账号配置，0 表示未配置 */
	public static final Integer TRTC_APP_ID = 0;
}
