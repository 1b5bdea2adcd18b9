package com.cyvonor.thirdparty.icon;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 修改头像的底部选择框：拍照(doGoToPhone)、从相册选择(doGoToImg)、取消，使用时实现两个选择方法
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	private TextView photoTV;
	private TextView imgTV;

	public ModifyAvatarDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		photoTV = addButton(root, "拍照");
		imgTV = addButton(root, "从相册选择");
		addButton(root, "取消");
		setContentView(root);
		if (getWindow() != null) {
			getWindow().setGravity(Gravity.BOTTOM);
			getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	private TextView addButton(LinearLayout root, String text) {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(Color.parseColor("#333333"));
		tv.setPadding(pad, pad, pad, pad);
		tv.setOnClickListener(this);
		root.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	@Override
	public void onClick(View v) {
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
