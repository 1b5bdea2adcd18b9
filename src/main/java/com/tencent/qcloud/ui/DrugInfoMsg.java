/*
 * Builds a drug chat card. The constructor inflates the layout into this RelativeLayout and fills
 * the title, spec, manufacturer and price texts. When the picture string is not blank, it hands
 * that string to refreshImageView.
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

@SuppressLint({"InflateParams", "HandlerLeak"})
public class DrugInfoMsg extends RelativeLayout {
    private static final String TAG = "DrugInfoMsg";

    private Context context;

    private TextView titleTV;
    private TextView specTV;
    private TextView manuTV;
    private TextView unitPriceTV;

    private ImageView picIv;

    private ImageDownLoader mImageDownLoader;

    // A blank title keeps the layout's own title text. A blank spec or manufacturer shows a fixed
    // placeholder, and a blank price hides the price view.
    public DrugInfoMsg(Context context, String title, String spec, String manufacturer, String unitPrice,String pic) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_drug_info_msg, this);
        this.context = context;
        mImageDownLoader=new ImageDownLoader(context);
        titleTV = findViewById(R.id.tv_title);
        specTV = findViewById(R.id.tv_spec);
        manuTV = findViewById(R.id.tv_manufacturer);
        unitPriceTV = findViewById(R.id.tv_unit_price);

        picIv = findViewById(R.id.iv_drug_pic);
        if (!UtilString.isBlank(title))
            titleTV.setText(title);

        spec = UtilString.isBlank(spec) ? "无" : spec;
        manufacturer = UtilString.isBlank(manufacturer) ? "无" : manufacturer;

        specTV.setText(spec);
        manuTV.setText(manufacturer);
        if (UtilString.isBlank(unitPrice)) {
            unitPriceTV.setVisibility(GONE);
        } else {
            // The price string is shown as given after a yuan sign, so "12.5" becomes "¥12.5" with
            // no number formatting.
            unitPriceTV.setText("¥" + unitPrice);
            unitPriceTV.setVisibility(VISIBLE);
        }
        if(UtilString.isNotBlank(pic)){
            refreshImageView(picIv,pic);
        }
    }
    // Resolves the path with parseAnanUrl, then has Glide show a 20% thumbnail first, cache every
    // variant on disk, and use the default drug drawable on error. It relies on the context field
    // set in the constructor.
    public void refreshImageView(ImageView avatarView, String imageUrl){
       String url= MyApplication.getInstance().parseAnanUrl(imageUrl);
        Glide.with(context).load(url).thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.drug_list_default).into(avatarView);
    }
}
