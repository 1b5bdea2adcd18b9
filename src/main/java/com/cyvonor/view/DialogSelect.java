/*
 * Shows a two-button confirmation dialog with a message, an optional bold title and caller-chosen
 * button labels. Both buttons go to one caller listener, which tells them apart by view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogSelect extends Dialog {
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,msgTV,title;

	public DialogSelect(Context context,String msg,String title,String confirm,String cancel, android.view.View.OnClickListener onClickListener)
	{
		super(context, R.style.dialog_loading);
		setContentView(R.layout.widget_dialogselect);
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		msgTV = (TextView) findViewById(R.id.msg);
		this.title = (TextView) findViewById(R.id.tv_title); this.title.getPaint().setFakeBoldText(true);
		cancelTV = findViewById(R.id.tv_cancel); 
		confirmTV = (TextView) findViewById(R.id.tv_confirm); 
		msgTV.setText(msg);
		
		// The title is set and made visible only when it is non-empty; otherwise the view keeps
		// whatever visibility the layout gives it.
		if (!TextUtils.isEmpty(title)) {
			this.title.setText(title);
			this.title.setVisibility(View.VISIBLE);
		}
		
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
