/*
 * The same kind of chat card as CommonMsg, with flag choosing the right-side layout (true) or the
 * left-side one (false). Both layouts must hold the same view ids. Only "voiceComm" picks the
 * phone icon, and every other key gets the prescription icon.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class CommonRightMsg extends RelativeLayout {

    private static final String TAG = "CommonRightMsg";
    private TextView msgTV;
    private TextView confirmTV;
    private TextView contentTV;
    private ImageView iconIv;

    public CommonRightMsg(Context context, String icon, String msg, String content, String confirm, boolean flag) {
        super(context);
        // Only the layout differs between the two sides. The text and icon steps below are shared.
        if (flag) {
            LayoutInflater.from(context).inflate(R.layout.view_common_right_msg, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_common_left_msg, this);
        }

        msgTV = findViewById(R.id.tv_title);
        contentTV = findViewById(R.id.tv_content);
        confirmTV = findViewById(R.id.tv_confrim);
        iconIv = findViewById(R.id.imageView2);
        msgTV.setText(msg);
        contentTV.setText(content);
        confirmTV.setText(confirm);
        // icon must be non-null. There is no video case here, so "vedioWorkTime" also gets the
        // prescription icon.
        if (icon.equals("voiceComm")) {
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dianhua3x));
        } else {
            //开方icon
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_kaifang));
        }

    }
}
