/*
 * Offers two ways to invite a doctor. The SMS row opens InviteContactActivity to pick a contact,
 * passing opt inviteDoctor and inviteType doctor. The directional row opens
 * DirectionalDoctorListActivity and expects no result. Only the SMS path reports back, and when it
 * returns RESULT_OK this screen closes as well, so a finished invite leaves neither page on the
 * back stack.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 选择邀请医生的方式：从通讯录选人发短信邀请，或定向邀请医生
 */
public class DoctorFriendSendTypeActivity extends BaseActivity {

	private static final int REQUEST_CONTACT_INVITE = 1;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.ll_sms)
	private LinearLayout smsLL;// 短信邀请

	@ViewInject(click = "click", id = R.id.ll_directional_invite)
	private LinearLayout directionalLL;// 定向邀请

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_friend_send_type);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.ll_sms:
			Intent intent = new Intent(DoctorFriendSendTypeActivity.this, InviteContactActivity.class);
			intent.putExtra("opt", "inviteDoctor");
			intent.putExtra("inviteType", "doctor");
			startActivityForResult(intent, REQUEST_CONTACT_INVITE);
			break;
		case R.id.ll_directional_invite:
			startActivity(new Intent(DoctorFriendSendTypeActivity.this, DirectionalDoctorListActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or unfinished SMS invite leaves this screen open so the user can try the
		// other method.
		if (requestCode == REQUEST_CONTACT_INVITE && resultCode == RESULT_OK) {
			finish();
		}
	}
}
