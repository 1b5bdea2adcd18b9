/*
 * Shows a two-button confirmation dialog with a message, an optional title and a header image
 * whose background can be replaced by a drawable resource id. Both buttons report to one caller
 * listener, which tells them apart by view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogSelectV3 extends Dialog {
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,msgTV,title;
	private ImageView bgIV;
	/**
	 * Stored copy of the image resource id; it is read only once, in the constructor.
	 */
	private int imgResorceId;

	public DialogSelectV3(Context context,String msg,String title,String confirm,String cancel,int imgResId, android.view.View.OnClickListener onClickListener)
	{
		super(context, R.style.dialog_loading);
		setContentView(R.layout.widget_dialogselect_v3);
		imgResorceId = imgResId;
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		msgTV = (TextView) findViewById(R.id.msg);
		this.title = (TextView) findViewById(R.id.tv_title);
		bgIV = findViewById(R.id.imageView29);
		cancelTV = findViewById(R.id.tv_cancel); 
		confirmTV = (TextView) findViewById(R.id.tv_confirm); 
		
		// Resource ids are positive, so 0 or any negative value keeps the layout's own image
		// background.
		if (imgResorceId > 0) {
			bgIV.setBackgroundResource(imgResorceId);
		}
		// The title view is filled and shown only for a non-empty title, leaving the layout's
		// visibility otherwise.
		if (!TextUtils.isEmpty(title)) {
			this.title.setText(title);
			this.title.setVisibility(View.VISIBLE);
		}
		
		msgTV.setText(msg);
		
		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		// Null or empty labels keep the layout's default button text.
		if(!TextUtils.isEmpty(confirm))
		{
			confirmTV.setText(confirm);
		}
		if(!TextUtils.isEmpty(cancel))
		{
			cancelTV.setText(cancel);
		}
	}

	@Override
	public void show() {
		super.show();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
