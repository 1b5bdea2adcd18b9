package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置：关于我们
 */
public class AppSettingActivity extends BaseActivity {

	private String accountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountNo = getSharedPreferences().getString("loginname", "");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.parseColor("#F5F5F5"));
		addItem(root, "‹ 返回", null);
		TextView titleTV = addItem(root, "设置", null);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setGravity(Gravity.CENTER);
		root.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addItem(root, "关于我们", AboutUsActivity.class);
		setContentView(root);
	}

	private TextView addItem(LinearLayout root, String text, final Class<?> target) {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(Color.parseColor("#333333"));
		tv.setBackgroundColor(Color.WHITE);
		tv.setPadding(pad, pad, pad, pad);
		if (target != null) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AppSettingActivity.this, target);
					intent.putExtra("accountNo", accountNo);
					startActivity(intent);
				}
			});
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 1;
		root.addView(tv, lp);
		return tv;
	}
}
