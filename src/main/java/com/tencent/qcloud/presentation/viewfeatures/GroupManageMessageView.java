package com.tencent.qcloud.presentation.viewfeatures;

/**
 * 群管理系统消息的界面接口
 */
public interface GroupManageMessageView extends MvpView {

    /** 获取到群管理的最后一条消息，unReadNum为未读数 */
    void onGetGroupManageLastMessage(long unReadNum);

    /** 获取到群管理消息 */
    void onGetGroupManageMessage();
}
