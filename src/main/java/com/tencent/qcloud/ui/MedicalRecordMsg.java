/*
 * Builds a medical-record card on the medical service layout, setting its title and content texts
 * in the constructor.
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
public class MedicalRecordMsg extends RelativeLayout {
    private static final String TAG = "MedicalRecordMsg";

    private TextView msgTV;
    private TextView titleTV;
    private TextView infoTV;
    public MedicalRecordMsg(Context context, String title, String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_medical_service_msg, this);


        msgTV = findViewById(R.id.tv_content);
        titleTV = findViewById(R.id.tv_title);
        // The title is set only when the content is non-empty. With empty content, both views keep
        // the layout's text even if a title was given.
        if (!TextUtils.isEmpty(content)) {
            titleTV.setText(title);
            msgTV.setText(content);
        }
    }
}
