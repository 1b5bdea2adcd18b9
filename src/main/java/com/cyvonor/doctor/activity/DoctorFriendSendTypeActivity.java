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
 * 选择邀请医生的方式：从通讯录选人发短信邀请，或定向邀请医生
 */
public class DoctorFriendSendTypeActivity extends BaseActivity {

	private static final int REQUEST_CONTACT_INVITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.parseColor("#F5F5F5"));
		addItem(root, "‹ 返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleTV = addItem(root, "邀请医生", null);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setGravity(Gravity.CENTER);
		addItem(root, "短信邀请(从手机通讯录选择医生)", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorFriendSendTypeActivity.this, InviteContactActivity.class);
				intent.putExtra("opt", "inviteDoctor");
				intent.putExtra("inviteType", "doctor");
				startActivityForResult(intent, REQUEST_CONTACT_INVITE);
			}
		});
		addItem(root, "定向邀请医生", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DoctorFriendSendTypeActivity.this, DirectionalDoctorListActivity.class));
			}
		});
		setContentView(root);
	}

	private TextView addItem(LinearLayout root, String text, View.OnClickListener listener) {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(Color.parseColor("#333333"));
		tv.setBackgroundColor(Color.WHITE);
		tv.setPadding(pad, pad, pad, pad);
		tv.setOnClickListener(listener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 1;
		root.addView(tv, lp);
		return tv;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTACT_INVITE && resultCode == RESULT_OK) {
			finish();
		}
	}
}
