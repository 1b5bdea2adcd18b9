/*
 * Builds a patient reward card with a price, a message and a reward-type image fetched through
 * ImageDownLoader. The constructor fills the texts and starts the image load only when the message
 * is not blank. refreshImageView tags the view with the URL so that a late callback sets the
 * bitmap only if the view still expects that URL.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;

@SuppressLint("InflateParams")
public class PatientRewardMsg extends RelativeLayout {
    private static final String TAG = "PatientRewardMsg";
    private TextView msgTV;
    private TextView priceTV;

    private ImageView rewardTypeIV;


    private ImageDownLoader mImageDownLoader;
    private Context context;

    public PatientRewardMsg(Context context, String price, String msg, String pic) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_patient_reward_left, this);
        this.context = context;
        mImageDownLoader = new ImageDownLoader(context);
        priceTV = findViewById(R.id.tv_price);
        msgTV = findViewById(R.id.tv_msg);

        rewardTypeIV = findViewById(R.id.imageView1);
        // With a blank message, neither the price nor the picture is set, so the layout defaults
        // stay.
        if (!UtilString.isBlank(msg)) {
            msgTV.setText(msg);
            priceTV.setText(price);
            try {
                if (!TextUtils.isEmpty(pic)) {
                    // A path that does not already contain the fixed image host gets it prepended.
                    // Any exception from starting the load is printed and ignored.
                    if (pic.indexOf("https://images.clinic-app.example") < 0) {
                        pic = "https://images.clinic-app.example" + pic;
                    }
                    refreshImageView(rewardTypeIV, pic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The tag stores the URL being loaded. The callback compares it with the path it reports and
     * skips the bitmap when they differ, so a reused view does not show another card's image. A
     * red-packet icon bitmap is passed to downloadImageV2 as its stub.
     */
    public void refreshImageView(ImageView avatarView, String imageUrl) {
        imageUrl.replaceAll("[^\\w]", "");
        avatarView.setTag(imageUrl);
        Bitmap stub = BitmapUtil.ReadBitmapById(context, R.drawable.ico_chat_hongbao3x);
        mImageDownLoader.downloadImageV2(imageUrl, stub, new ImageDownLoader.onImageLoaderListener() {
            @Override public void onImageLoader(Bitmap bitmap, String path) {
                if (avatarView != null && bitmap != null) {
                    String tag = (String) avatarView.getTag();
                    if (tag.equals(path)) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }
}
