/*
 * A promotion card that inflates view_doctor_promote_msg and sets its title, content and confirm
 * texts directly from the arguments. Unlike the other cards, blank values are not skipped, so each
 * one replaces the layout's default text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DoctorPromoteMsg extends RelativeLayout {

    private static final String TAG = "DoctorPromoteMsg";
    private TextView msgTV;
    private TextView confirmTV;
    private TextView contentTV;
    private ImageView iconIv;

    public DoctorPromoteMsg(Context context, String icon, String msg, String content, String confirm) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_doctor_promote_msg, this);

        msgTV = findViewById(R.id.tv_title);
        contentTV = findViewById(R.id.tv_content);
        confirmTV = findViewById(R.id.tv_confrim);
        // The image view is looked up, but its drawable stays as the layout sets it.
        iconIv = findViewById(R.id.imageView2);
        msgTV.setText(msg);
        contentTV.setText(content);
        confirmTV.setText(confirm);

    }
}
