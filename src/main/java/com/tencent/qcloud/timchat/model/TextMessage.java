/*
 * Text message: draws the text element as a 16sp TextView inside the chosen bubble, white for own
 * messages and black for others, and keeps the send status current; save does nothing.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 文本消息
 */
public class TextMessage extends Message {

    public TextMessage(V2TIMMessage message) {
        this.message = message;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        // This must come before adding the TextView, because clearView removes all child views
        // from both bubbles.
        clearView(viewHolder);
        TextView tv = new TextView(MyApplication.getContext());
        tv.setTextSize(16);
        tv.setTextColor(MyApplication.getContext().getResources().getColor(isSelf() ? R.color.white : R.color.black));
        tv.setText(getSummary());
        RelativeLayout bubble = getBubbleView(viewHolder);
        bubble.addView(tv);
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        V2TIMTextElem elem = message.getTextElem();
        // A missing element or null text gives an empty string, so neither the bubble nor a
        // conversation summary ever shows "null".
        return elem == null || elem.getText() == null ? "" : elem.getText();
    }

    @Override
    public void save() {

    }
}
