/*
 * Builds a chat view that shows one pushed picture. The constructor inflates the layout, finds the
 * image view and passes it with the given address to refreshImageView. That method rewrites the
 * address through the application's parseAnanUrl and has Glide load it with a 0.3-size thumbnail
 * first, full disk caching, and a default news drawable on error. showThumb is a separate path
 * that sizes the image view from an already decoded bitmap, using the context field set in the
 * constructor.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class PushImageMsg extends RelativeLayout{

	private static final String TAG = "PushImageMsg";
	private ImageView msgTV;
	private Context context;
	private ImageDownLoader mImageDownLoader ;

	public PushImageMsg(Context context, String pic_url) {
		super(context);
		inflate(context, R.layout.view_push_image_msg, this);
		mImageDownLoader = new ImageDownLoader(context);
		msgTV = findViewById(R.id.iv_news_pic);
		this.context = context;

		refreshImageView(context, msgTV, pic_url);
	}

	public void refreshImageView(Context context, ImageView imgView, String url) {
		// Exceptions thrown while preparing or starting the load are caught and dropped without
		// logging.
		try {
			url = MyApplication.getInstance().parseAnanUrl(url);
			RequestOptions options = new RequestOptions()
					.error(R.drawable.index_news_default)
					.diskCacheStrategy(DiskCacheStrategy.ALL);
			Glide.with(context).load(url).thumbnail(0.3f).apply(options).into(imgView);
		} catch (Exception e) {
		}

	}
	
	public void showThumb(final ImageView imgView, Bitmap bitmap) {
		try {
			// Width is fixed at 180 dp, converted to pixels for the screen's density.
			int width = ScreenUtil.dip2px(context, (float) 180);
			int height;
			ViewGroup.LayoutParams lp = imgView.getLayoutParams();
			
			// Height keeps the bitmap's aspect ratio: a 400×300 bitmap at 2x density gives width
			// 360 and height 300*360/400 = 270. Multiplying before dividing keeps integer
			// truncation to a single step. A zero-width bitmap throws ArithmeticException, which
			// the catch below prints.
			height = bitmap.getHeight() * width / bitmap.getWidth();
			lp.height = height;
			lp.width = width;
			
			imgView.setLayoutParams(lp);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
        }
	}
	
}
