/*
 * Settings screen that only goes back or opens AboutUsActivity, passing the logged-in account
 * number.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置：关于我们
 */
public class AppSettingActivity extends BaseActivity {

	private String accountNo;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.aboutus_rl)
	private LinearLayout aboutusLL;// 关于我们

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once at creation; when nobody is logged in it is an empty string.
		accountNo = getSharedPreferences().getString("loginname", "");
		setContentView(R.layout.activity_app_setting);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.aboutus_rl:
			Intent intent = new Intent(AppSettingActivity.this, AboutUsActivity.class);
			intent.putExtra("accountNo", accountNo);
			startActivity(intent);
			break;
		}
	}
}
