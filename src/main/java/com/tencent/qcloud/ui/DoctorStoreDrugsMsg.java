/*
 * A recommended stock-drug card that inflates view_store_drug_msg and shows the content with its
 * line breaks normalised. A null or empty content leaves the layout's default text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

/**
 * 常备药 推荐
 */
public class DoctorStoreDrugsMsg extends RelativeLayout{

    private static final String TAG = "DoctorStoreDrugsMsg";
    private TextView msgTV;

    public DoctorStoreDrugsMsg(Context context, String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_store_drug_msg, this);

        this.msgTV = findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(content)) {
            // The first replace turns a literal backslash-r backslash-n (four characters) into a
            // newline, and the second turns a real CRLF into LF. So "a\\r\\nb" displays as two
            // lines.
            this.msgTV.setText(content.replace("\\r\\n","\n").replace("\r\n","\n"));
        }

    }
}
