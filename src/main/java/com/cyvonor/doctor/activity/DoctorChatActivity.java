package com.cyvonor.doctor.activity;

/**
 * 医生的最近聊天(同DoctorChatsActivity)
 */
public class DoctorChatActivity extends DoctorChatsActivity {
}
