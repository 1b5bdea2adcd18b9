/*
 * Builds a sheet notice for a doctor with a title, a date line and body text. Title and date are
 * written only when not blank, otherwise the layout defaults remain. The body view is shown only
 * for non-blank content and is hidden otherwise.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class SheetForDoctorMsg extends RelativeLayout{

	private static final String TAG = "SheetForDoctorMsg";
	private TextView msgTV;
	private TextView sendDateTV;
	private TextView contentTV;
	private ImageView iconIV;

	public SheetForDoctorMsg(Context context, String title,String content,String dateStr) {
		super(context);

		inflate(context, R.layout.view_sheet_for_doctor_msg, this);
		msgTV = findViewById(R.id.tv_news_title);
		contentTV = findViewById(R.id.tv_content);
		iconIV = findViewById(R.id.iv_news_pic);
		sendDateTV = findViewById(R.id.tv_news_time);
		if(!UtilString.isBlank(title)){
			msgTV.setText(title);
		}
		if(!UtilString.isBlank(dateStr)){
			sendDateTV.setText(dateStr==null?"":dateStr);
		}
		// GONE removes the body view from the layout, so the card collapses instead of keeping an
		// empty line.
		if(UtilString.isNotBlank(content)){
			contentTV.setText(content==null?"":content);	
			contentTV.setVisibility(View.VISIBLE);
		}else{
			contentTV.setVisibility(View.GONE);
		}
	}

}
