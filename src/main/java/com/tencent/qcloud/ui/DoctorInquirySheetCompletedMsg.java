/*
 * A completed-order card with a title, content and icon from
 * view_doctor_inquiry_sheet_completed_msg. The same layout is used whatever flag is. The type
 * "geneticTestingOrder" picks the genetic-test icon, and any other value, including null, picks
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

/*
* 已有处方消息框
* */
public class DoctorInquirySheetCompletedMsg extends RelativeLayout {

    private static final String TAG = "DoctorInquirySheetCompletedMsg";
    private TextView msgTV,contentTV;
    private ImageView iconIV;

    public DoctorInquirySheetCompletedMsg(Context context, String msg, String content, boolean flag,String type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_doctor_inquiry_sheet_completed_msg, this);

        msgTV = findViewById(R.id.tv_title);
        this.contentTV = (TextView)findViewById(R.id.tv_content);
        iconIV = findViewById(R.id.imageView2);
        // A blank title or content leaves the layout's default text for that view.
        if(!UtilString.isBlank(msg)){
            msgTV.setText(msg);
        }
        if(!UtilString.isBlank(content)){
            contentTV.setText(content == null ? "":content);
        }
        // The null check comes first, so a null type falls through to the prescription icon
        // instead of throwing.
        if(type != null && type.equals("geneticTestingOrder")){
            iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_genetic_test));
        }else{
            iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chufang_touming));
        }

    }
}
