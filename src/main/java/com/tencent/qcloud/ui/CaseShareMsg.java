/*
 * Builds a chat bubble view for a shared case message. The constructor inflates a right-side or
 * left-side layout depending on isSelf, then fills the text and shows an image only when an avatar
 * value is present. The image path is first rewritten by MyApplication.parseAnanUrl and then
 * loaded with Glide.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class CaseShareMsg extends RelativeLayout {

    private static final String TAG = "CaseShareMsg";
    private TextView contentTV;
    private ImageView picIv;
    /**
     * Kept so refreshImageView can hand it to Glide.with.
     */
    private Context context;
    private ImageDownLoader mImageDownLoader;


    public CaseShareMsg(Context context, String content, String avatar, boolean isSelf) {
        super(context);
        // Both layouts must contain tv_content and iv_pic, because the lookups below use those ids
        // whichever layout was inflated.
        if(isSelf) LayoutInflater.from(context).inflate(R.layout.view_case_share_msg, this);
        else LayoutInflater.from(context).inflate(R.layout.view_case_share_msg_left, this);
        this.context = context;
        mImageDownLoader = new ImageDownLoader(context);

        contentTV = findViewById(R.id.tv_content);
        picIv = findViewById(R.id.iv_pic);

        // Blank content leaves the text the layout already has.
        if(!UtilString.isBlank(content)) contentTV.setText(content);
        if(UtilString.isNotBlank(avatar)) {
            picIv.setVisibility(View.VISIBLE);
            refreshImageView(picIv, avatar);
        }
        else picIv.setVisibility(View.GONE);
    }

    public void refreshImageView(ImageView imageView, String pic) {
        String picurl = MyApplication.getInstance().parseAnanUrl(pic);
        // DiskCacheStrategy.ALL caches both the fetched source and the resized result; a failed
        // load shows the nopic_default3x placeholder.
        Glide.with(context).load(picurl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.nopic_default3x).into(imageView);
    }

}
