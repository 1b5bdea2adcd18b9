/*
 * A chat card that inflates view_common_msg and fills in its title, body and confirm texts. The
 * icon comes from the icon key: "voiceComm" gives the phone icon, "vedioWorkTime" the video icon,
 * and any other value the prescription icon.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class CommonMsg extends RelativeLayout {

    private static final String TAG = "CommonMsg";
    private TextView msgTV;
    private TextView confirmTV;
    private TextView contentTV;
    private ImageView iconIv;

    public CommonMsg(Context context, String icon, String msg, String content, String confirm) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_common_msg, this);
        msgTV = findViewById(R.id.tv_title);
        contentTV = findViewById(R.id.tv_content);
        confirmTV = findViewById(R.id.tv_confrim);
        iconIv = findViewById(R.id.imageView2);
        msgTV.setText(msg);
        contentTV.setText(content);
        confirmTV.setText(confirm);
        // icon must be non-null, since equals is called on it and a null would throw
        // NullPointerException. The match is exact and case-sensitive.
        if (icon.equals("voiceComm")) {
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dianhua3x));
        } else if (icon.equals("vedioWorkTime")) {
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chat_video_3x));
        } else {
            //开方icon
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_kaifang));
        }

    }
}
