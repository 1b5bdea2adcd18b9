/*
 * Shows a one-button notice dialog in a blocking style: a bold title, a message, and a confirm
 * control whose clicks go to the caller's listener, with no cancel control.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogSelectV5 extends Dialog {
	private RelativeLayout btn_true;
	private TextView confirmTV,msg,title;

	public DialogSelectV5(Context context,String _msg,String _title,String _confirm, android.view.View.OnClickListener onClickListener) {
		super(context, R.style.dialog_loading_block);
		setContentView(R.layout.widget_dialogselect_v5);
		
		btn_true   = findViewById(R.id.rl_confirm);
		msg        = (TextView) findViewById(R.id.msg);
		title      = (TextView) findViewById(R.id.tv_title); 
		title.getPaint().setFakeBoldText(true);
		confirmTV  = findViewById(R.id.tv_confirm); 
		msg.setText(_msg);
		title.setText(_title);
		
		btn_true.setOnClickListener(onClickListener);
		
		// Null keeps the layout's label, while an empty string leaves the button blank.
		if (_confirm != null) confirmTV.setText(_confirm);
	}

	/**
	 * This overloads show(); the dialog displays the title and message passed to the constructor.
	 */
	public void show(String msg) {
		super.show();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
