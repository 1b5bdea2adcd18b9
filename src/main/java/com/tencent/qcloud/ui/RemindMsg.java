/*
 * Builds a reminder card by inflating its layout and copying the title, body, confirmation text,
 * full name and extra information straight into its text views.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class RemindMsg extends RelativeLayout{

	private static final String TAG = "RemindMsg";
	private TextView titleTV;
	private TextView contentTV;
	private TextView confirmTV;
	private TextView fullnameTV;
	private TextView otherInfoTV;
	private ImageView iconIv;

	public RemindMsg(Context context, String icon_url, String title,String content,String fullname,String other_info,String confirm) {
		super(context);

		inflate(context, R.layout.view_remind_msg, this);
		titleTV = findViewById(R.id.tv_title);
		contentTV = findViewById(R.id.tv_content);
		confirmTV = findViewById(R.id.tv_confrim);
		fullnameTV = findViewById(R.id.tv_fullname);
		otherInfoTV = findViewById(R.id.tv_patient_info);

		titleTV.setText(title);
		contentTV.setText(content);
		confirmTV.setText(confirm);
		fullnameTV.setText(fullname);
		
		// Null extra information is shown as empty text; any other value is shown as given.
		if(other_info != null){
			otherInfoTV.setText(other_info+"");			
		}else{
			otherInfoTV.setText("");			
		}

	}

}
