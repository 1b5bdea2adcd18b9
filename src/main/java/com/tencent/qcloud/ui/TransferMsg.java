/*
 * Builds a transfer bubble showing a price and a message. It uses the layout without the _left
 * suffix when direct equals "right" and the _left layout otherwise.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class TransferMsg extends RelativeLayout{

	private static final String TAG = "TransferMsg";
	private TextView msgTV;
	private TextView priceTV;

	public TransferMsg(Context context, String price, String msg, String direct) {
		super(context);

		if(direct.equals("right")){
			inflate(context, R.layout.view_transfer_msg, this);
		}else{
			inflate(context, R.layout.view_transfer_msg_left, this);
		}
		priceTV = findViewById(R.id.tv_price);
		msgTV = findViewById(R.id.tv_msg);
		// Price is set only together with a non-blank message, so a blank message leaves both
		// views at their layout defaults.
		if(!UtilString.isBlank(msg)){
			msgTV.setText(msg);			
			priceTV.setText(price);			
		}
	}

}
