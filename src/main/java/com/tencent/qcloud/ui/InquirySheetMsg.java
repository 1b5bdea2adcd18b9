/*
 * Builds a first-consultation sheet card from a patient name, detail, title and complaint text,
 * all set once in the constructor.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class InquirySheetMsg extends RelativeLayout {
    private static final String TAG = "InquirySheetMsg";

    private TextView titleTV;
    private TextView fullnameTV;
    private TextView detailTV;
    private TextView msgTV;

    public InquirySheetMsg(Context context, String title, String fullname, String detail, String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_inquiry_sheet_msg, this);
        titleTV = findViewById(R.id.tv_title);

        fullnameTV = findViewById(R.id.tv_fullname);
        detailTV = findViewById(R.id.tv_detail);
        // Only null is replaced by the placeholder; an empty string is shown as empty.
        fullnameTV.setText(fullname == null ? "无" : fullname);
        detailTV.setText(detail == null ? "无" : detail);

        msgTV = findViewById(R.id.tv_content);

        // A blank title falls back to a fixed default title.
        titleTV.setText(UtilString.isBlank(title) ? "初次问诊单" : title);
        content = content == null ? "无" : content;
        // Line breaks become spaces so the preview stays on one line. Text longer than 12
        // characters is then cut to 12 plus "...", so 20 characters show as 15 after the label
        // prefix.
        content = content.replaceAll("\r|\n", " ");
        if (content.length() > 12) {
            content = content.substring(0, 12) + "...";
        }
        msgTV.setText("主诉:" + content);
    }
}
