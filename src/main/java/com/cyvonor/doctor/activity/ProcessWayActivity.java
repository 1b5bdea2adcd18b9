/*
 * Offers five processing choices, and each tap writes drugType and processWay extras into the
 * launching Intent itself. When isPic is true that intent goes straight back as this screen's
 * result. Otherwise it opens a prescription screen with request code 27, and onActivityResult
 * passes that screen's OK result back and closes, so the caller gets a single result either way.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ProcessWayActivity extends Activity implements View.OnClickListener {


	private LinearLayout processWay1;
	private LinearLayout processWay2;
	private LinearLayout processWay3;
	private LinearLayout processWay4;
	private LinearLayout processWay5;
	private ImageView backIV;
	
	/**
	 * The incoming intent is reused, so every extra the caller put in is forwarded to the next
	 * screen or returned.
	 */
	private Intent intent;
	
	private boolean isPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_process_way);
		
		backIV = findViewById(R.id.toback);
		
		processWay1 = findViewById(R.id.process_way_1);
		processWay2 = findViewById(R.id.process_way_2);
		processWay3 = findViewById(R.id.process_way_3);
		processWay4 = findViewById(R.id.process_way_4);
		processWay5 = findViewById(R.id.process_way_5);
		
		backIV.setOnClickListener(this);
		
		processWay1.setOnClickListener(this);
		processWay2.setOnClickListener(this);
		processWay3.setOnClickListener(this);
		intent = getIntent();
		isPic = intent.getBooleanExtra("isPic",false);
		processWay4.setOnClickListener(this);
		processWay5.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled prescription leaves this screen open for another choice.
		if (resultCode != RESULT_OK){
			return;
		}
		switch (requestCode) {
		case 27:
			// Hand the prescription result back to the caller
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// With isPic the chosen way is returned directly instead of opening the prescription screen
		switch (v.getId()){
		case R.id.toback:
			finish();
			break;
		case R.id.process_way_1:
			// Ways 1, 2 and 3 all use drugType "ZY" and differ only in processWay: "0", "3" and
			// "1".
			intent.putExtra("drugType","ZY");
			intent.putExtra("processWay","0");
			if (isPic){
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.setClass(this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		case R.id.process_way_2:
			intent.putExtra("drugType", "ZY");
			intent.putExtra("processWay", "3");
			if (isPic){
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.setClass(this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		case R.id.process_way_3:
			intent.putExtra("drugType", "ZY");
			intent.putExtra("processWay", "1");
			if (isPic){
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.setClass(this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		case R.id.process_way_4:
			intent.putExtra("drugType", "KLJ");
			intent.putExtra("processWay", "4");
			if (isPic){
				// The "gone" flag is added only when returning directly, for ways 4 and 5.
				intent.putExtra("gone",true);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.setClass(this, PrescribeZYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		// Unlike the others, way 5 picks drugType by mode, "ZCY" when returning and "XDF"
		// otherwise, and opens PrescribeXYActivity.
		case R.id.process_way_5:
			intent.putExtra("processWay", "5");
			if (isPic){
				intent.putExtra("drugType", "ZCY");
				intent.putExtra("gone",true);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.putExtra("drugType", "XDF");
				intent.setClass(this, PrescribeXYActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		}
	}
	
	
}
