/*
 * Wraps one V2TIMMessage and draws it into a recycled chat-list ViewHolder. Subclasses supply
 * showMessage, getSummary and save. Their showMessage calls clearView first, then getBubbleView or
 * getBubbleViewV2 to pick the left or right bubble and add content, then showStatus. The row state
 * hasTime, checked and desc lives on this wrapper rather than on the SDK message, so setHasTime
 * and setDesc must run before the row is drawn for the time row and description to appear.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvonor.util.UtilString;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.TimeUtil;

/**
 * 聊天消息基类：包装一条IM消息，并把它画进聊天列表的ViewHolder
 */
public abstract class Message {

    /**
     * Assigned by every subclass constructor; almost every method here dereferences it, so it must
     * be non-null before any other call.
     */
    protected V2TIMMessage message;

    /** 是否在消息上方显示时间 */
    private boolean hasTime;

    /** 多选状态：null未选，1选中 */
    private Integer checked;

    /** 消息描述（如发送失败原因） */
    private String desc;

    public V2TIMMessage getMessage() {
        return message;
    }

    /**
     * 显示消息
     */
    public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler);

    /**
     * 获取消息摘要
     */
    public abstract String getSummary();

    /**
     * 保存消息或消息文件
     */
    public abstract void save();

    /**
     * 清除气泡原有数据
     */
    public void clearView(ChatAdapter.ViewHolder viewHolder) {
        // Holders are reused across rows, so both panels are hidden and the previous row's child
        // views and click listeners are removed before this message adds its own.
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.leftMessage.removeAllViews();
        viewHolder.leftMessage.setOnClickListener(null);
        viewHolder.rightMessage.removeAllViews();
        viewHolder.rightMessage.setOnClickListener(null);
        viewHolder.sender.setVisibility(View.VISIBLE);
        showTime(viewHolder);
    }

    /**
     * 获取显示气泡（自己的消息在右边）
     */
    public RelativeLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
        // Own messages take the right bubble; the null third argument is not read by
        // getBubbleViewV2.
        return getBubbleViewV2(viewHolder, message.isSelf(), null);
    }

    /**
     * 获取显示气泡，isMySend决定左右（医助代发的消息显示在左边）
     */
    public RelativeLayout getBubbleViewV2(ChatAdapter.ViewHolder viewHolder, boolean isMySend, String assName) {
        // Refreshes the time row here as well, so a caller that skips clearView still gets the
        // correct time line.
        showTime(viewHolder);
        if (isMySend) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            viewHolder.rightAvatar.setVisibility(View.VISIBLE);
            return viewHolder.rightMessage;
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            viewHolder.leftAvatar.setVisibility(View.VISIBLE);
            return viewHolder.leftMessage;
        }
    }

    private void showTime(ChatAdapter.ViewHolder viewHolder) {
        if (hasTime) {
            viewHolder.systemMessage.setVisibility(View.VISIBLE);
            // The SDK timestamp is in seconds, which is the unit TimeUtil.getChatTimeStr expects.
            viewHolder.systemMessage.setText(TimeUtil.getChatTimeStr(message.getTimestamp()));
        } else {
            viewHolder.systemMessage.setVisibility(View.GONE);
        }
    }

    /**
     * 显示发送状态（发送中/失败）和描述
     */
    public void showStatus(ChatAdapter.ViewHolder viewHolder) {
        int status = message.getStatus();
        // Only the sending and failed states show an indicator; any other status hides both, so a
        // recycled holder never keeps an old spinner or error mark.
        viewHolder.sending.setVisibility(status == V2TIMMessage.V2TIM_MSG_STATUS_SENDING ? View.VISIBLE : View.GONE);
        viewHolder.error.setVisibility(status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL ? View.VISIBLE : View.GONE);
        // Some layouts have no rightDesc view, so it is only touched when present; a blank desc
        // hides it.
        if (viewHolder.rightDesc != null) {
            if (UtilString.isNotBlank(desc)) {
                viewHolder.rightDesc.setVisibility(View.VISIBLE);
                viewHolder.rightDesc.setText(desc);
            } else {
                viewHolder.rightDesc.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 和上一条消息相隔5分钟以上时显示时间；没有上一条时不显示
     */
    public void setHasTime(V2TIMMessage previous) {
        if (previous == null) {
            hasTime = false;
            return;
        }
        // Both timestamps are in seconds, so 300 means five minutes: 1000 and 1301 differ by 301
        // and show the time, 1000 and 1300 do not; abs makes the order of the two messages
        // irrelevant.
        hasTime = Math.abs(message.getTimestamp() - previous.getTimestamp()) > 300;
    }

    public boolean isSelf() {
        return message.isSelf();
    }

    public String getSender() {
        // A null sender becomes an empty string, so getSenderName and other callers never receive
        // null.
        return message.getSender() == null ? "" : message.getSender();
    }

    public String getSenderName() {
        if (UtilString.isNotBlank(message.getNickName())) {
            return message.getNickName();
        }
        return getSender();
    }

    public boolean isSendFail() {
        return message.getStatus() == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
    }

    /**
     * 消息唯一标识：seq_random_timestamp
     */
    public String getMsgKey() {
        // For seq 12, random 345 and timestamp 1000 the key is "12_345_1000".
        return message.getSeq() + "_" + message.getRandom() + "_" + message.getTimestamp();
    }

    /**
     * 从本地删除消息
     */
    public void remove() {
        // Both callbacks are empty, so the caller gets no signal of whether the local delete
        // succeeded.
        V2TIMManager.getMessageManager().deleteMessageFromLocalStorage(message, new V2TIMCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    /**
     * null means not selected and 1 means selected, as set through setChecked.
     */
    public Integer getChecked() {
        return checked;
    }

    public void setChecked(Integer checked) {
        this.checked = checked;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
