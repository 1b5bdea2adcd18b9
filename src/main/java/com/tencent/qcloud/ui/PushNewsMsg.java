/*
 * Builds a news card from a title, a time, body text and an optional picture path. The constructor
 * inflates the layout and binds its views. It shortens long text and hides the time or body view
 * when there is nothing to show. If a picture path is given, it prefixes the path with the image
 * host and passes it to refreshImageView. That method rewrites the address via parseAnanUrl and
 * loads it with Glide, falling back to a default news drawable on error.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class PushNewsMsg extends RelativeLayout{

	private static final String TAG = "PushNewsMsg";
	private TextView titleTV;
	private TextView timeTV;
	private TextView contentTV;
	private ImageView picIV;
	private View lineV;
	private Context context;
	private ImageDownLoader mImageDownLoader ;

	public PushNewsMsg(Context context, String title, String newsTime, String content, String picUrl) {
		super(context);
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
		
		inflate(context, R.layout.view_push_news_msg, this);
		
		titleTV = findViewById(R.id.tv_news_title);
		timeTV = findViewById(R.id.tv_news_time);
		contentTV = findViewById(R.id.tv_content);
		picIV = findViewById(R.id.iv_news_pic);
		lineV = findViewById(R.id.tv_line);

		// Titles over 21 characters keep 21 and gain an ellipsis, so a 25-character title becomes
		// 24 characters. A null title throws here.
		if(title.length() > 21){
			title = title.substring(0,21)+"...";
		}
		titleTV.setText(title);
		if (UtilString.isNotBlank(newsTime)) {
			
			// Only the first 10 characters of the time are shown; a non-blank value shorter than
			// 10 characters is shown whole.
			timeTV.setText(newsTime.length() > 10 ? newsTime.substring(0, 10) : newsTime);
		} else {
			timeTV.setVisibility(View.GONE);
		}
		// Null body text becomes empty so that the check below hides the body view.
		if(content == null){
			content = "";
		}
		if(TextUtils.isEmpty(content)){
			contentTV.setVisibility(View.GONE);
		}else{
			// Body text longer than 180 characters keeps its first 180 and gains an ellipsis.
			if(content.length() > 180){
				content = content.substring(0,180)+"...";
			}
			contentTV.setText(content);
			contentTV.setVisibility(View.VISIBLE);
		}
		try{
			if(!TextUtils.isEmpty(picUrl)){
				// The path is appended directly to the host with no separator added.
				picUrl = "https://image.server.example"+picUrl;
				refreshImageView(picIV, picUrl);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void refreshImageView(ImageView imgView, String url) {
			// This method has no try block of its own; when called from the constructor, its
			// exceptions reach the catch there and are printed.
			url = MyApplication.getInstance().parseAnanUrl(url);
			RequestOptions options = new RequestOptions()
					.error(R.drawable.index_news_default)
					.diskCacheStrategy(DiskCacheStrategy.ALL);
			Glide.with(context).load(url).apply(options).into(imgView);

	}
	
}
