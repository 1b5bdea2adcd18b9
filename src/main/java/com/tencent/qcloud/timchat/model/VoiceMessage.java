/*
 * Voice message whose bubble shows the clip length as clickable text. A tap plays or stops the
 * clip through the single shared MediaUtil player. A transcription (vmt) set from outside is shown
 * under the bubble when present. The transfering flag is only stored here, for callers to track
 * conversion in progress.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.VoiceMsgText;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;

import java.io.FileInputStream;

/**
 * 语音消息
 */
public class VoiceMessage extends Message {

    /** 语音转出的文字 */
    private VoiceMsgText vmt;

    /** 转文字中：1 */
    private Integer transfering;

    public VoiceMessage(V2TIMMessage message) {
        this.message = message;
    }

    /**
     * @param duration 时长（秒）
     * @param filePath 语音文件
     */
    public VoiceMessage(long duration, String filePath) {
        // The duration in seconds is narrowed to int for the SDK call.
        message = V2TIMManager.getMessageManager().createSoundMessage(filePath, (int) duration);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        clearView(viewHolder);
        // Captured as final so the click listener can use it; it may be null, which both the label
        // and play handle.
        final V2TIMSoundElem elem = message.getSoundElem();
        TextView tv = new TextView(MyApplication.getContext());
        tv.setTextSize(16);
        tv.setTextColor(MyApplication.getContext().getResources().getColor(isSelf() ? R.color.white : R.color.black));
        // A 7-second clip shows "7″"; a missing sound element shows "0″".
        tv.setText((elem == null ? 0 : elem.getDuration()) + "″");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(elem);
            }
        });
        getBubbleView(viewHolder).addView(tv);
        // Layouts without rightExtraTV skip this; with no transcription the view is hidden so a
        // recycled row does not keep another message's text.
        if (viewHolder.rightExtraTV != null) {
            if (vmt != null) {
                viewHolder.rightExtraTV.setVisibility(View.VISIBLE);
                viewHolder.rightExtraTV.setText(vmt.getContent());
            } else {
                viewHolder.rightExtraTV.setVisibility(View.GONE);
            }
        }
        showStatus(viewHolder);
    }

    private void play(V2TIMSoundElem elem) {
        // A clip with no local path is not played; the tap does nothing.
        if (elem == null || elem.getPath() == null) {
            return;
        }
        // A tap while any clip is playing, even one from another message, only stops playback, so
        // a second tap on the same bubble acts as stop.
        if (MediaUtil.getInstance().getPlayer().isPlaying()) {
            MediaUtil.getInstance().stop();
            return;
        }
        try {
            // The stream is handed to MediaUtil, which plays from its file descriptor; a missing
            // file or player error is printed and otherwise ignored.
            MediaUtil.getInstance().play(new FileInputStream(elem.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSummary() {
        return "[语音]";
    }

    @Override
    public void save() {

    }

    public void setVmt(VoiceMsgText vmt) {
        this.vmt = vmt;
    }

    public Integer getTransfering() {
        return transfering;
    }

    public void setTransfering(Integer transfering) {
        this.transfering = transfering;
    }
}
