/*
 * A bottom sheet with a list and two buttons. The bottom button finishes with RESULT_OK; cancel
 * finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cyvonor.doctor.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 底部选择对话框
 */
public class BottomDialogActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	
	@ViewInject(click = "click", id = R.id.bottom_btn)
	private Button bottomBtn;
	@ViewInject(click = "click", id = R.id.cancel_btn)
	private Button cancelBtn;
	
	private String bottomString;

	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when BaseActivity's onCreate
		// runs.
		initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_dialog);

		// Both buttons are wired to this class's onClick, which decides what to return by view id.
		bottomBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_btn:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		}
	}
}
