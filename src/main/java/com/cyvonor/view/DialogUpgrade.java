/*
 * Shows an update prompt with the new version number and release notes, plus two buttons that
 * report to one caller listener by view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogUpgrade extends Dialog {
	private RelativeLayout btn_true, btn_false;
	private TextView versionTV;
	private TextView msg;

	public DialogUpgrade(Context context, String content, String version, android.view.View.OnClickListener onClickListener) {
		super(context, R.style.dialog_loading);
		setContentView(R.layout.dialog_update);
		
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		msg = findViewById(R.id.tv_main_newVersionContent);
		versionTV = findViewById(R.id.tv_main_newVersionCode);
		
		// The version string is shown after a label and the letter V, so a version of "2.3.1"
		// displays as the label followed by V2.3.1.
		versionTV.setText("版本号：V" + version);
		
		// Every ASCII space is removed from the notes, so "1. Fix crash" becomes "1.Fixcrash";
		// line breaks are kept.
		msg.setText(content.replace(" ", ""));

		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
	}
}
