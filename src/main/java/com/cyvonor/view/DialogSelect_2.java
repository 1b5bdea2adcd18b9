/*
 * Uses the same layout as the plain select dialog but with the base dialog style and a non-bold
 * title. The title is always set, and button labels are replaced whenever they are non-null; both
 * buttons report to one caller listener by view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogSelect_2 extends Dialog {
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,msg,title;

	public DialogSelect_2(Context context,String _msg,String _title,String _confirm,String _cancel, android.view.View.OnClickListener onClickListener) {
		super(context, R.style.dialog);
		setContentView(R.layout.widget_dialogselect);
		btn_true   = findViewById(R.id.rl_confirm);
		btn_false  = (RelativeLayout) findViewById(R.id.rl_cancel);
		msg        = (TextView) findViewById(R.id.msg);
		title      = (TextView) findViewById(R.id.tv_title); 
		cancelTV   = findViewById(R.id.tv_cancel); 
		confirmTV  = (TextView) findViewById(R.id.tv_confirm); 
		msg.setText(_msg);
		// The title is set without changing its visibility, so a null or empty title leaves the
		// title view showing no text.
		title.setText(_title);
		
		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		
		// Only null keeps a default label; an empty string blanks the button.
		if (_confirm != null) confirmTV.setText(_confirm);
		if (_cancel != null) cancelTV.setText(_cancel);
	}

	public void show(String msg) {
		super.show();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
