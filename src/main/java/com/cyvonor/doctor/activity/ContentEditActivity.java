/*
 * Single-field text editor that shows the "title" extra as its heading and pre-fills the "content"
 * extra, with the cursor placed at the end. Confirm returns the trimmed text under "content" with
 * RESULT_OK. Back hides the soft keyboard and finishes without setting a result, so the caller
 * keeps its old value.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.R;
import com.cyvonor.view.DialogSelect;

public class ContentEditActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private BaseActivity.MyHandler handler;
	private ImageView mBackIV;
	private TextView mtitleTV;
	private EditText mEditText;
	private String content;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	private TextView mConfirmBtn;
	private DialogSelect dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = ContentEditActivity.this;
		handler = new BaseActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// The layout must be set before findViewById below, or every lookup would return null.
		setContentView(R.layout.activity_content_edit);
		mEditText = findViewById(R.id.et_content);
		mBackIV = findViewById(R.id.toback);
		mBackIV.setOnClickListener(this);
		mtitleTV = findViewById(R.id.title_tv);
		mEditText = findViewById(R.id.et_content);
		mConfirmBtn = findViewById(R.id.tv_conirm);
		mConfirmBtn.setOnClickListener(this);
		mtitleTV.setText(getIntent().getStringExtra("title"));
		content = getIntent().getStringExtra("content");
		// A missing extra leaves the field empty. setSelection uses the original length, which
		// matches the text just set.
		if (content != null) {
			mEditText.setText(content);
			mEditText.setSelection(content.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toback:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				this.finish();
				break;
			case R.id.et_content:
				mEditText.setCursorVisible(true);
				break;
			case R.id.tv_conirm:
				// Trimming means text made only of spaces comes back as an empty string.
				String editor = mEditText.getText().toString().trim();
				Intent intent = new Intent();
				intent.putExtra("content", editor);
				setResult(RESULT_OK, intent);
				this.finish();
				break;

			default:
				break;
		}
	}

}
