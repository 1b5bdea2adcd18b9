/*
 * Video message, either wrapping a received message or creating an outgoing mp4 one through the
 * SDK. The bubble shows only the "[视频]" label plus the duration as text, with no player or cover
 * image.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMVideoElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 小视频消息
 */
public class VideoMessage extends Message {

    public VideoMessage(V2TIMMessage message) {
        this.message = message;
    }

    public VideoMessage(String videoPath) {
        // Creates an outgoing video with no cover and a duration of 0.
        this(videoPath, null, 0);
    }

    /**
     * @param videoPath 视频文件
     * @param coverPath 封面图
     * @param duration  时长（秒）
     */
    public VideoMessage(String videoPath, String coverPath, long duration) {
        // The duration in seconds is narrowed to int, and the type is always "mp4" whatever the
        // file is; coverPath may be null, as the one-argument constructor passes.
        message = V2TIMManager.getMessageManager().createVideoMessage(videoPath, "mp4", (int) duration, coverPath);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        clearView(viewHolder);
        TextView tv = new TextView(MyApplication.getContext());
        tv.setTextSize(16);
        tv.setTextColor(MyApplication.getContext().getResources().getColor(isSelf() ? R.color.white : R.color.black));
        V2TIMVideoElem elem = message.getVideoElem();
        // A 15-second clip shows "[视频] 15″"; without a video element only the label is shown.
        tv.setText(getSummary() + (elem == null ? "" : " " + elem.getDuration() + "″"));
        getBubbleView(viewHolder).addView(tv);
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        return "[视频]";
    }

    @Override
    public void save() {

    }
}
