/*
 * Builds a prescription card in either the sender's or the receiver's layout, chosen by isSelf.
 * The constructor sets the message text and a label chosen by msgFlag. It also shows an optional
 * status read from a JSON string and an icon chosen by prescription kind and count.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PrescriptionMsg extends RelativeLayout {
    private static final String TAG = "PrescriptionMsg";

    private TextView msgTV;
    private TextView tipsTV;
    private TextView statusTV;
    private ImageView imageViewIV;

    public PrescriptionMsg(Context context, String value, String kind, String count, boolean isSelf, String msgFlag,
        String msgStatus) {
        super(context);

        if (isSelf) {
            LayoutInflater.from(context).inflate(R.layout.view_prescription_msg, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_prescription_msg_left, this);
        }

        msgTV = findViewById(R.id.tv_msg);
        imageViewIV = findViewById(R.id.imageView1);
        tipsTV = findViewById(R.id.tv_tips);
        statusTV = findViewById(R.id.tv_order_status);
        if (!TextUtils.isEmpty(value)) {
            msgTV.setText(value);
        }

        // Only a flag of exactly "1" picks the first label; null, blank or any other value picks
        // the second.
        if(UtilString.isNotBlank(msgFlag) && msgFlag.equals("1")){
            tipsTV.setText("诊治方案");
        }else{
            tipsTV.setText("家有好医处方");
        }

        // msgStatus is parsed as a JSON object and its statusName field is used, so
        // {"statusName":"X"} shows X. Invalid JSON or a missing field leaves the text empty, which
        // hides the status view.
        String text="";
        if(UtilString.isNotBlank(msgStatus)){
            try {
                JSONObject strikeObject = new JSONObject(msgStatus);
                if (strikeObject.has("statusName")) {
                    text = strikeObject.getString("statusName");
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        if(UtilString.isNotBlank(text)){
            statusTV.setVisibility(View.VISIBLE);
            statusTV.setText(text);
        }else{
            statusTV.setVisibility(View.GONE);
        }

        // A null kind becomes empty so the equals checks below fall through to the default icon
        // instead of throwing.
        if (kind == null) {
            kind = "";
        }
        // Kind codes are matched exactly and with case; any other code gets the default icon at
        // the end.
        if (kind.equals("ZCY")) {
            //中成药
            imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chengyao3x));
        } else if (kind.equals("ZY")) {
            //中药/中药膏方
            Integer kindNum = 0;
            // A blank or non-numeric count leaves kindNum at 0. Only a value above 0 picks the
            // first icon, so "2" gives that icon while "0" or "abc" gives the second one.
            try {

                if (!UtilString.isBlank(count))
                    kindNum = Integer.valueOf(count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (kindNum > 0) {
                //膏方处方
                imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_wansangaodan3x));
            } else {
                //中药
                imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_zhongyao3x));
            }
        } else if (kind.equals("KLJ")) {
            //颗粒剂
            imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_keliji3x));
        } else {
            imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chufang_touming));
        }
    }
}
