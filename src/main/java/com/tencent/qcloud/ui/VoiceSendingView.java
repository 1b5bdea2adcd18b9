/*
 * Shows recording prompts in a single centred white TextView: a cancel hint when recording starts,
 * then the elapsed seconds, then a countdown once ten or fewer seconds are left, and empty text on
 * release.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 录音中的提示浮层
 */
public class VoiceSendingView extends RelativeLayout {

    private TextView tipsTV;

    public VoiceSendingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tipsTV = new TextView(context);
        tipsTV.setTextColor(Color.WHITE);
        tipsTV.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(tipsTV, lp);
    }

    /**
     * 开始录音
     */
    public void showRecording() {
        tipsTV.setText("手指上滑，取消发送");
    }

    /**
     * 更新已录秒数，最后10秒提示剩余时间
     */
    public void updateSeconds(int seconds, int limitSeconds) {
        int left = limitSeconds - seconds;
        // With a limit of 60, 45 seconds shows 45″ and 50 seconds shows 10 left; past the limit,
        // left goes negative and max clamps it to 0.
        if (left <= 10) {
            tipsTV.setText("还可以说" + Math.max(left, 0) + "秒");
        } else {
            tipsTV.setText(seconds + "″");
        }
    }

    /**
     * 结束录音
     */
    public void release() {
        tipsTV.setText("");
    }
}
