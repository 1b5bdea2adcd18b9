/*
 * Builds a left-side card for a special order. It sets a non-blank title and content and picks the
 * icon from the type string. "geneticTestingOrder" gets the genetic test icon and
 * "ImagingExamination" the imaging exam icon. Any other or null type gets the icon_chufang_touming
 * drawable, which both values of toShoppingCart load alike.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class SpecialDrugLeftMsg extends RelativeLayout{

	private static final String TAG = "SpecialDrugLeftMsg";
	private TextView msgTV;
	private TextView contentTV;
	private ImageView iconIV;

	public SpecialDrugLeftMsg(Context context, String title,String content,boolean toShoppingCart,String type) {
		super(context);

		inflate(context, R.layout.view_special_drug_msg, this);
		msgTV = findViewById(R.id.tv_title);
		contentTV = findViewById(R.id.tv_content);
		iconIV = findViewById(R.id.imageView2);
		if(!UtilString.isBlank(title)){
			msgTV.setText(title);
		}
		if(!UtilString.isBlank(content)){
			contentTV.setText(content);
		}
		// Null is checked before equals so that it is never called on null; matching is
		// case-sensitive.
		if(type!=null&&type.equals("geneticTestingOrder")){
			Drawable drawable = context.getResources().getDrawable(R.drawable.icon_genetic_test);
			iconIV.setImageDrawable(drawable);
		}else if(type!=null&&type.equals("ImagingExamination")){
			Drawable drawable = context.getResources().getDrawable(R.drawable.icon_imaging_exam_v3);
			iconIV.setImageDrawable(drawable);
		}else{
			if(toShoppingCart){
				Drawable drawable = context.getResources().getDrawable(R.drawable.icon_chufang_touming);
				iconIV.setImageDrawable(drawable);
			}else{
				Drawable drawable = context.getResources().getDrawable(R.drawable.icon_chufang_touming);
				iconIV.setImageDrawable(drawable);
			}
		}

	}

}
