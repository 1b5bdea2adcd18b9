/*
 * Builds a withdrawal notice by inflating its layout and putting the given title into its one text
 * view.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class WithdrawalMsg extends RelativeLayout{

	private static final String TAG = "WithdrawalMsg";
	private TextView titleTV;
	private Context context;

	public WithdrawalMsg(Context context, String title) {
		super(context);
		
		this.context = context;

		inflate(context, R.layout.view_withdrawal_msg, this);
		
		// The lookup only works after inflate has attached the layout as this view's children;
		// moved earlier, it would return null.
		titleTV = findViewById(R.id.tv_news_title);
		titleTV.setText(title);

	}

}
