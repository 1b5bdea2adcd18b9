/*
 * Shows a full-width choice sheet along the bottom of the screen. The take-photo view calls the
 * subclass's doGoToPhone and the pick-photo view calls doGoToImg. Any other clicked view, meaning
 * the cancel button, dismisses it. The constructor builds the layout and wires every listener, so
 * a subclass only supplies the two actions.
 */
package com.cyvonor.thirdparty.icon;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

/**
 * 修改头像的底部选择框：拍照(doGoToPhone)、从相册选择(doGoToImg)、取消，使用时实现两个选择方法
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	private TextView photoTV;
	private TextView imgTV;

	public ModifyAvatarDialog(Context context) {
		super(context);
		// This request must come before setContentView, because a window feature cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_modify_avatar);
		photoTV = findViewById(R.id.btn_take_photo);
		imgTV = findViewById(R.id.btn_pick_photo);
		photoTV.setOnClickListener(this);
		imgTV.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		// MATCH_PARENT width together with BOTTOM gravity is what turns the dialog into a sheet
		// along the bottom edge.
		if (getWindow() != null) {
			getWindow().setGravity(Gravity.BOTTOM);
			getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the two saved fields. Choosing either action
		// leaves the dialog open, so the subclass must dismiss it if needed.
		if (v == photoTV) {
			doGoToPhone();
		} else if (v == imgTV) {
			doGoToImg();
		} else {
			dismiss();
		}
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();
}
