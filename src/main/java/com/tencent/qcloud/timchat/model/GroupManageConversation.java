package com.tencent.qcloud.timchat.model;

/**
 * 群管理系统消息会话（占位，界面只持有其引用）
 */
public class GroupManageConversation {
}
