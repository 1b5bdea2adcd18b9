/*
 * Builds a voice-answer bubble that shows an optional text message. Its message text view and play
 * image view are exposed through getters, while the matching setters leave the fields unchanged.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class VoiceAnswerMsg extends RelativeLayout {

    private static final String TAG = "VoiceAnswerMsg";
    private TextView msgTV;
    private ImageView playIV;

    public VoiceAnswerMsg(Context context, String msg) {
        super(context);

        inflate(context, R.layout.view_voice_answer_msg, this);
        msgTV = findViewById(R.id.tv_msg);
        playIV = findViewById(R.id.iv_play);
        // An empty or null message leaves the layout's default text in place.
        if (!TextUtils.isEmpty(msg)) {
            msgTV.setText(msg);
        }
    }

    public TextView getMsgTV() {
        return msgTV;
    }

    public void setMsgTV(TextView msgTV) {
        // Argument is ignored.
    }

    public ImageView getPlayIV() {
        return playIV;
    }

    public void setPlayIV(ImageView playIV) {
        // Argument is ignored.
    }
}
