/*
 * Builds a promotion card with a title, body text and an optional picture. The constructor sets
 * both texts and starts a Glide load only when the picture string is not blank.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("HandlerLeak")
public class DrugPromotionMsg extends RelativeLayout {
    private static final String TAG = "DrugPromotionMsg";

    private Context context;

    private TextView contentTV;
    private TextView titleTV;
    private ImageView picIv;

    private ImageDownLoader mImageDownLoader;

    @SuppressLint("InflateParams")
    public DrugPromotionMsg(Context context, String title, String pic,String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_drug_promotion_msg, this);
        this.context = context;
        mImageDownLoader=new ImageDownLoader(context);
        contentTV = findViewById(R.id.tv_content);
        titleTV = findViewById(R.id.tv_title);
        picIv = findViewById(R.id.iv_drug_pic);

        // Only null becomes an empty string, so the layout's default text is always replaced, even
        // by an empty value.
        contentTV.setText(content == null ? "" : content);
        titleTV.setText(title == null ? "" : title);

        if(UtilString.isNotBlank(pic)){
            refreshImageView(picIv,pic);
        }
    }
    /**
     * Turns the path into a URL through parseAnanUrl and loads it with full disk caching, using a
     * no-picture drawable on error. It needs the context field assigned in the constructor.
     */
    public void refreshImageView(ImageView avatarView, String imageUrl){
        String url= MyApplication.getInstance().parseAnanUrl(imageUrl);
        Glide.with(context).load(url) .diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.nopic_default3x).into(avatarView);
    }
}
