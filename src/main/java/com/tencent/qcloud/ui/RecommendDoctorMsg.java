/*
 * Builds a card recommending a doctor, showing name, title, department and hospital, plus an
 * optional photo. The constructor inflates the layout and sets the four text views straight from
 * its arguments. When a photo path is given, it prefixes the path with the image host and hands it
 * to refreshImageView. That method rewrites the address via parseAnanUrl and has Glide load a
 * quarter-size thumbnail first, crop the result to a circle, and show a doctor icon while loading.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class RecommendDoctorMsg extends RelativeLayout{

	private static final String TAG = "PushNewsMsg";
	private TextView hospitalNameTV;
	private TextView professionalTV;
	private TextView deptNameTV;
	private TextView doctorNameTV;
	private MyRoundImageView2 picIV;
	private View lineV;
	private Context context;
	private ImageDownLoader mImageDownLoader ;

	public RecommendDoctorMsg(Context context, String doctorName,String professional, String deptName, String hospitalName, String picUrl) {
		super(context);
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
		
		inflate(context, R.layout.view_recommend_doctor_msg, this);
		
		deptNameTV = findViewById(R.id.tv_dept_name);
		doctorNameTV = findViewById(R.id.tv_doctor_name);
		hospitalNameTV = findViewById(R.id.tv_hospital_name);
		professionalTV = findViewById(R.id.tv_professional);
		picIV = findViewById(R.id.iv_news_pic);
		lineV = findViewById(R.id.tv_line);

		doctorNameTV.setText(doctorName);
		hospitalNameTV.setText(hospitalName);
		professionalTV.setText(professional);
		deptNameTV.setText(deptName);
		
		// Failures while starting the photo load, including any from parseAnanUrl, are caught and
		// printed, so the card still shows its text.
		try{
			if(!TextUtils.isEmpty(picUrl)){
				picUrl = "https://image.server.example"+picUrl;
				refreshImageView(picIV, picUrl);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void refreshImageView(MyRoundImageView2 imgView, String url) {
		url = MyApplication.getInstance().parseAnanUrl(url);
		RequestOptions options = new RequestOptions()
				.circleCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.placeholder(R.drawable.icon_doctor);
		// Relies on the context field being assigned at the start of the constructor, before this
		// call.
		Glide.with(context).load(url).thumbnail(0.25f).apply(options).into(imgView);
	}

}
