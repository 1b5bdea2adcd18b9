/*
 * An order card with a title, content and icon. flag chooses the right-side layout (true) or the
 * left-side one (false), and both must hold the same view ids. An iconType of
 * "geneticTestingOrder" shows the genetic-test icon, and any other value, including null, shows
 * the prescription icon.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class DoctorInquirySheetMsg extends RelativeLayout {

    private static final String TAG = "DoctorInquirySheetMsg";
    private TextView msgTV,contentTV;
    private ImageView iconIV;

    public DoctorInquirySheetMsg(Context context, String msg,String content, boolean flag,String iconType) {
        super(context);
        if(flag) {
            LayoutInflater.from(context).inflate(R.layout.view_doctor_inquiry_sheet_msg, this);
        }else {
            LayoutInflater.from(context).inflate(R.layout.view_doctor_inquiry_sheet_msg_left, this);
        }

        msgTV = findViewById(R.id.tv_title);
        this.contentTV = (TextView)findViewById(R.id.tv_content);
        iconIV = findViewById(R.id.imageView2);
        // A blank title or content leaves the layout's default text for that view.
        if(!UtilString.isBlank(msg)){
            msgTV.setText(msg);
        }
        if(!UtilString.isBlank(content)){
            contentTV.setText(content);
        }
        // The null check comes first, so a null iconType falls through to the prescription icon.
        if(iconType != null && iconType.equals("geneticTestingOrder")){
            iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_genetic_test));
        }else{
            iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chufang_touming));
        }

    }
}
