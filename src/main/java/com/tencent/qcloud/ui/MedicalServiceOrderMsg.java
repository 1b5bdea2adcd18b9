/*
 * Builds a medical-service-order card whose title comes from the caller and whose body is always a
 * fixed notice.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

@SuppressLint({"InflateParams"})
public class MedicalServiceOrderMsg extends RelativeLayout {
    private static final String TAG = "MedicalServiceOrderMsg";
    private TextView msgTV;
    private TextView contentTV;

    public MedicalServiceOrderMsg(Context context, String title, String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_medical_service_order_msg, this);
        msgTV = findViewById(R.id.tv_title);
        contentTV = findViewById(R.id.tv_content);
        if (!UtilString.isBlank(title))
            msgTV.setText(title);
        // The content argument is overwritten here, so the caller's value never reaches the view
        // and the blank check below always passes.
        content = "我刚刚提交了一项医疗服务申请，请及时查看确认。";
        if (!UtilString.isBlank(content))
            contentTV.setText(content);
    }
}
