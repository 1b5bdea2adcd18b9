/*
 * Builds a working-hours bubble. It inflates the layout without the _left suffix for the user's
 * own message and the _left layout otherwise, then sets the given text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class WorktimeMsg extends RelativeLayout{

	private static final String TAG = "WorktimeMsg";
	private TextView msgTV;

	public WorktimeMsg(Context context, String msg, boolean isSelfMsg) {
		super(context);

		if(isSelfMsg){
			inflate(context, R.layout.view_worktime_msg, this);
		}else{
			inflate(context, R.layout.view_worktime_msg_left, this);
		}
		msgTV = findViewById(R.id.tv_content);
		// An empty or null message leaves the layout's default text.
		if(!TextUtils.isEmpty(msg)){
			msgTV.setText(msg);			
		}
	}

}
