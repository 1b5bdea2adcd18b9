/*
 * Builds a holiday red-packet card with message text, content text and a picture. All setup
 * happens in the constructor, and the picture is loaded by Glide with a gift icon as both
 * placeholder and error image.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

@SuppressLint("InflateParams")
public class HolidayLuckyMoneyMsg extends RelativeLayout {
    private static final String TAG = "HolidayLuckyMoneyMsg";

    private TextView contentTV;
    private TextView msgTV;
    private ImageView holidayIV;
    private ImageDownLoader mImageDownLoader;

    public HolidayLuckyMoneyMsg(Context context, String value, String content,String pic) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_holiday_luckymoney_msg, this);
        mImageDownLoader=new ImageDownLoader(context);
        msgTV = findViewById(R.id.tv_msg);
        contentTV = findViewById(R.id.tv_content);



        holidayIV=findViewById(R.id.imageView1);
        // Empty value or content keeps the layout's own text.
        if (!TextUtils.isEmpty(value)) {
            msgTV.setText(value);
        }
        if (!TextUtils.isEmpty(content)) {
            contentTV.setText(content);
        }
        if (!TextUtils.isEmpty(pic)) {
            msgTV.setText(value);
        }
        if(!UtilString.isBlank(pic)){


            // A path without "http" gets the fixed image host prepended before parseAnanUrl sees
            // it.
            if (pic.indexOf("http") < 0) {
                pic = "https://images.clinic-app.example" + pic;
            }
            refreshImageView(context,holidayIV,pic);
        }
    }

    /**
     * Any exception from resolving the URL or starting the Glide load is caught and dropped,
     * leaving the image view as it was.
     */
    public void refreshImageView(Context context, ImageView avatarView, String imageUrl){
        try {
            String url= MyApplication.getInstance().parseAnanUrl(imageUrl);
            Glide.with(context).load(url) .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_gift_fu_3x).error(R.drawable.icon_gift_fu_3x).into(avatarView);
        }catch (Exception exception){

        }
    }
}
