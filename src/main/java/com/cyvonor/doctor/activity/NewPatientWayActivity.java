/*
 * Shows the ways to add a patient and launches the matching screen, passing along the broadcastID
 * it was given. Contact import opens InviteContactActivity without waiting for a result. Manual
 * entry opens NewPatientActivity with request code 1. When that returns OK, this screen hands the
 * same result intent to its own caller and closes, so the new Patient reaches the original
 * requester.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonor.doctor.R;
import com.cyvonor.model.Doctor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import net.tsz.afinal.annotation.view.ViewInject;

public class NewPatientWayActivity extends BaseActivity {

	private SharedPreferences sharedata;
	private Doctor doctor;
	/**
	 * Each injected view sends its taps to click(v).
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView toBack;
	@ViewInject(click = "click", id = R.id.rl_addpatient_phone)
	private RelativeLayout addPatient_phone_RL;
	@ViewInject(click = "click", id = R.id.rl_addpatient_hand)
	private RelativeLayout addPatient_hand_RL;
	@ViewInject(click = "click", id = R.id.rl_addpatient_wechatpng)
	private RelativeLayout addPatient_wechatpng_RL;
	@ViewInject(click = "click", id = R.id.rl_addpatient_qq)
	private RelativeLayout addPatient_qq_RL;
	private int broadcastID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newpatientway);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		String username = sharedata.getString("loginname", ""); 
		// The stored doctor JSON is keyed by "doctor" plus the login name.
		String userstr = sharedata.getString("doctor"+username, "");

		if (!userstr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(userstr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		broadcastID=getIntent().getIntExtra("broadcastID", -1);
	}

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_addpatient_phone:
			// Started without a result, so this screen stays open underneath.
			intent.putExtra("broadcastID", broadcastID);
			intent.setClass(NewPatientWayActivity.this, InviteContactActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_addpatient_hand:
			intent.putExtra("broadcastID", broadcastID);
			intent.setClass(NewPatientWayActivity.this, NewPatientActivity.class);
			startActivityForResult(intent,1);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1){
			// Only an OK result from manual entry closes this screen; a cancel leaves it showing.
			if(resultCode==RESULT_OK){
				setResult(RESULT_OK,data);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
