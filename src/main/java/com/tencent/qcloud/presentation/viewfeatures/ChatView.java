/*
 * Callback surface that a chat screen implements. ChatPresenter calls showMessage, showDraft, the
 * send-result methods and pullDownFinish on it; none of the other methods are called by the
 * presenter.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.List;

/**
 * 聊天界面的接口
 */
public interface ChatView extends MvpView {

    /** 显示一条新消息（null时只刷新列表） */
    void showMessage(V2TIMMessage message);

    /** 显示一批历史消息（由新到旧） */
    void showMessage(List<V2TIMMessage> messages);

    /** 清空消息列表 */
    void clearAllMessage();

    /** 发送消息成功 */
    void onSendMessageSuccess(V2TIMMessage message);

    /** 发送消息失败 */
    void onSendMessageFail(int code, String desc, V2TIMMessage message);

    /** 下拉拉取历史结束 */
    void pullDownFinish();

    void sendImage();

    void sendPhoto();

    void sendText();

    void sendFile();

    void startSendVoice();

    void endSendVoice();

    void cancelSendVoice();

    void sendVideo(String fileName);

    /** 正在输入 */
    void sending();

    /** 显示草稿 */
    void showDraft(String draft);

    void videoAction();
}
