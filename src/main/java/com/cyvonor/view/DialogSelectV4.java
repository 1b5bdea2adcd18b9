/*
 * Shows a two-button confirmation dialog in a blocking dialog style, with a bold title and a
 * message taken directly from the arguments. Both buttons go to one caller listener, which tells
 * them apart by view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogSelectV4 extends Dialog {
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,msg,title;

	public DialogSelectV4(Context context,String _msg,String _title,String _confirm,String _cancel, android.view.View.OnClickListener onClickListener) {
		super(context, R.style.dialog_loading_block);
		setContentView(R.layout.widget_dialogselect_v4);
		
		btn_true   = findViewById(R.id.rl_confirm);
		btn_false  = (RelativeLayout) findViewById(R.id.rl_cancel);
		msg        = (TextView) findViewById(R.id.msg);
		title      = (TextView) findViewById(R.id.tv_title); 
		title.getPaint().setFakeBoldText(true);
		cancelTV   = findViewById(R.id.tv_cancel); 
		confirmTV  = (TextView) findViewById(R.id.tv_confirm); 
		msg.setText(_msg);
		title.setText(_title);
		
		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		
		// Only null keeps the layout's default label; an empty string, unlike in the isEmpty
		// checks used elsewhere, replaces it with a blank button.
		if (_confirm != null) confirmTV.setText(_confirm);
		if (_cancel != null) cancelTV.setText(_cancel);
	}

	/**
	 * This overloads show() rather than overriding it; the message displayed is the one set in the
	 * constructor.
	 */
	public void show(String msg) {
		super.show();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
