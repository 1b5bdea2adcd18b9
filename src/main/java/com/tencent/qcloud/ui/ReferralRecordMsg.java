/*
 * Builds a referral-record bubble. It inflates the layout without the _left suffix when direct is
 * exactly "right" and the _left layout otherwise, then fills in its title and content.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class ReferralRecordMsg extends RelativeLayout{

	private static final String TAG = "ReferralRecordMsg";
	private TextView msgTV;
	private TextView titleTV;
	private TextView infoTV;

	public ReferralRecordMsg(Context context, String title, String info, String msg, String direct) {
		super(context);

		if(direct.equals("right")){
			inflate(context, R.layout.view_referral_record_msg, this);
		}else{
			inflate(context, R.layout.view_referral_record_msg_left, this);
		}
		msgTV = findViewById(R.id.tv_content);
		titleTV = findViewById(R.id.tv_title);
		// Title and message are set only when the message is non-empty, so an empty message also
		// leaves the title at its layout default. A null direct throws NullPointerException above.
		if(!TextUtils.isEmpty(msg)){
			titleTV.setText(title);
			
			msgTV.setText(msg);
		}
	}

}
