/*
 * Lets the user choose who patient-education content goes to: everyone, a group or single
 * patients. The caller passes the current choice as the "userType" extra, and one of three check
 * images marks it. Choosing "all" returns that choice at once. Choosing group or patient opens a
 * selection screen with request code 10, passing "userJson" along. That screen's result is then
 * forwarded to the caller with "userType" set.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

public class PatientEducationUserTypeActivity extends BaseActivity {

	@ViewInject(id = R.id.imageView1)
	private ImageView iv1;

	@ViewInject(id = R.id.imageView2)
	private ImageView iv2;

	@ViewInject(id = R.id.imageView3)
	private ImageView iv3;

	@ViewInject(id = R.id.rl_all, click = "click")
	private RelativeLayout allRL;

	@ViewInject(id = R.id.rl_group, click = "click")
	private RelativeLayout groupRL;

	@ViewInject(id = R.id.rl_patient, click = "click")
	private RelativeLayout patientRL;

	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;

	private MyHandler handler;

	private Context context;

	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private DialogSelect existDialog;

	/**
	 * Holds "all", "group" or "patient". The caller must supply it, because initUserTypeView calls
	 * equals on it directly.
	 */
	private String userType;
	/**
	 * Not read here; it is only handed on unchanged to whichever selection screen is opened.
	 */
	private String userJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education_user_type);
		context = this;
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		Intent intent = getIntent();
		userType = intent.getStringExtra("userType");
		userJson = intent.getStringExtra("userJson");
		initUserTypeView();

	}

	/**
	 * Each known value shows exactly one of the three images. Any other value leaves them as the
	 * layout defines them.
	 */
	private void initUserTypeView() {
		if (userType.equals("all")) {
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.INVISIBLE);
			iv3.setVisibility(View.INVISIBLE);
		} else if (userType.equals("group")) {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.INVISIBLE);
		} else if (userType.equals("patient")) {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.INVISIBLE);
			iv3.setVisibility(View.VISIBLE);
		}
	}

	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.rl_all:
			// "all" needs no further selection, so the result goes back without opening another
			// screen.
			userType = "all";
			goback();
			break;
		case R.id.rl_group:
			// Set before the launch so the selection screen receives "group" in its extras.
			userType = "group";
			intent = new Intent();
			intent.setClass(context, PatientEducationSelectGroupActivity.class);
			intent.putExtra("userJson", userJson);
			intent.putExtra("userType", userType);
			startActivityForResult(intent, 10);
			break;
		case R.id.rl_patient:
			userType = "patient";
			intent = new Intent();
			intent.setClass(context, PatientEducationSelectPatientActivity.class);
			intent.putExtra("userJson", userJson);
			intent.putExtra("userType", userType);
			startActivityForResult(intent, 10);
			break;
		// Finishes without setResult, so the caller gets the platform default RESULT_CANCELED and
		// keeps its previous choice.
		case R.id.toback:
			finish();
			break;
		}
	}

	private void goback() {
		Intent intent = new Intent();
		intent.putExtra("userType", userType);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that was backed out of without data leaves this screen open for another choice.
		if (data == null)
			return;
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {
				String backUserType = data.getStringExtra("userType");
				// A blank type from the child keeps the one chosen here. The child's own intent is
				// reused so its other extras reach the caller, with "userType" overwritten.
				if (UtilString.isNotBlank(backUserType)) {
					userType = backUserType;
				}
				data.putExtra("userType", userType);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	static class MyHandler extends Handler {
		/**
		 * Weak, so a message still queued after the activity is gone does not keep it alive;
		 * handleMessage then returns early.
		 */
		WeakReference<PatientEducationUserTypeActivity> mActivity;

		MyHandler(PatientEducationUserTypeActivity activity) {
			mActivity = new WeakReference<PatientEducationUserTypeActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientEducationUserTypeActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}
}
