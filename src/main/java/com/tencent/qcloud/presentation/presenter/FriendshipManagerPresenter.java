package com.tencent.qcloud.presentation.presenter;

/**
 * 好友关系链管理逻辑（会话界面只持有其引用）
 */
public class FriendshipManagerPresenter {
}
