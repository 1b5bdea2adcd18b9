/*
 * Builds a medicine inquiry card with the patient name, detail and a one-line complaint preview,
 * all set in the constructor.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class MedicineInquiryMsg extends RelativeLayout {
    private static final String TAG = "MedicineInquiryMsg";

    private TextView fullnameTV;
    private TextView detailTV;
    private TextView msgTV;

    public MedicineInquiryMsg(Context context, String fullname, String detail, String content){
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_medicine_inquiry_msg, this);
        fullnameTV = findViewById(R.id.tv_fullname);
        detailTV = findViewById(R.id.tv_detail);
        // A null name or detail shows a fixed placeholder; empty strings are shown as they are.
        fullnameTV.setText(fullname == null ? "无" : fullname);
        detailTV.setText(detail == null ? "无" : detail);

        msgTV = findViewById(R.id.tv_content);
        content = content == null ? "无" : content;
        // Newlines become spaces, and text over 12 characters is cut to 12 plus "...". A
        // 13-character complaint therefore shows its first 12 characters and the dots.
        content = content.replaceAll("\r|\n", " ");
        if(content.length() > 12 ){
            content = content.substring(0, 12) + "...";
        }
        msgTV.setText("主诉:" + content);
    }
}
