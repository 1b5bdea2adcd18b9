/*
 * Builds a red-packet chat card whose only variable part is the message text set in the
 * constructor.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

@SuppressLint("InflateParams")
public class LuckyMoneyMsg extends RelativeLayout {
    private static final String TAG = "LuckyMoneyMsg";

    private TextView msgTV;

    public LuckyMoneyMsg(Context context, String value) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_luckymoney_msg, this);

        msgTV = findViewById(R.id.tv_msg);
        // A null or empty value keeps the text from the layout.
        if (!TextUtils.isEmpty(value)) {
            msgTV.setText(value);
        }
    }
}
