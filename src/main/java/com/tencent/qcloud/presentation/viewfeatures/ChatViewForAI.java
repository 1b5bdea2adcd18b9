/*
 * Declares the callbacks, on top of MvpView, that a chat screen exposes: drafts, text, photo,
 * image, file, video and voice sending, point adding, fetch stopping and clearing messages.
 */
package com.tencent.qcloud.presentation.viewfeatures;

public interface ChatViewForAI extends MvpView {
    void showDraft(String draftText);
    void sendText();
    void videoAction();
    void addPoints();
    void sendPhoto(int type);
    void sending();
    void stopFetch();
    void clearAllMessage();
    void sendFile();
    void sendImage();
    void sendImageText();
    void startSendVoice();
    void cancelSendVoice();
    void endSendVoice();
    void sendVideo(String s);
}
