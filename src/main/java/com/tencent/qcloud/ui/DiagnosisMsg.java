/*
 * A chat card that inflates view_diagnosis_msg and shows the given diagnosis text. A null or empty
 * text leaves the layout's default.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DiagnosisMsg extends RelativeLayout {

    private static final String TAG = "DiagnosisMsg";
    private TextView msgTV;

    public DiagnosisMsg(Context context, String msgText) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_diagnosis_msg, this);
        msgTV = findViewById(R.id.tv_msg);
        if (!TextUtils.isEmpty(msgText)) {
            msgTV.setText(msgText);
        }
    }

    /**
     * Exposes the TextView so callers can restyle it or change its text after construction.
     */
    public TextView getMsgTV() {
        return msgTV;
    }

    public void setMsgTV(TextView msgTV) {

    }
}
