package com.cyvonor.doctor.activity;

/**
 * 视频/语音通话页面(通话界面的实现在VedioCallActivity_backup中)
 */
public class VedioCallActivity extends VedioCallActivity_backup {
}
