/*
 * Shows a holiday gift dialog with a title, a close area and a take area, both of which report to
 * the caller's listener, plus an image loaded through Glide. A non-blank image path that lacks
 * "http" is treated as relative and gets a fixed image host prepended before loading. A blank path
 * leaves the layout's image in place.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class DialogHolidayLuckyMoney extends Dialog {
    private RelativeLayout closeRL;
    private LinearLayout takeRL;
    private TextView titleTV;
    private ImageView holidayIV;

    private ImageDownLoader mImageDownLoader;

    public DialogHolidayLuckyMoney(Context context, String dialogTitle, String contentStr, String imageStr, String btn, View.OnClickListener clickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialog_lucky_money);

        this.mImageDownLoader = new ImageDownLoader(context);

        this.closeRL = findViewById(R.id.rl_close);
        this.takeRL = findViewById(R.id.ll_take);
        this.titleTV = findViewById(R.id.tv_title);
        this.holidayIV = findViewById(R.id.imageView20);

        this.titleTV.setText(dialogTitle);

        closeRL.setOnClickListener(clickListener);
        takeRL.setOnClickListener(clickListener);

        if (!UtilString.isBlank(imageStr)) {
            // Any occurrence of "http" counts as a full URL, so only paths such as "/img/a.png"
            // get the host prepended.
            if (imageStr.indexOf("http") < 0) {
                imageStr = "https://image.app.example" + imageStr;
            }
            refreshImageView(context, this.holidayIV, imageStr);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Passes the URL through the application's parseAnanUrl, then loads it with full disk caching.
     * The gift drawable shows while loading and on failure, and any exception is caught so the
     * dialog still opens.
     */
    public void refreshImageView(Context context, ImageView imageView, String url) {
        try {
            url = MyApplication.getInstance().parseAnanUrl(url);

            Glide.with(context).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存全尺寸
                    .placeholder(R.drawable.icon_gift_fu_3x)
                    .error(R.drawable.icon_gift_fu_3x)
                    .into(imageView);
        } catch (Exception e) {

        }
    }
}
