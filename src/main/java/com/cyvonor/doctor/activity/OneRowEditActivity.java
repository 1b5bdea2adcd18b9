/*
 * One-line text editor screen: it shows the title, current content and hint passed as intent
 * extras, and on confirm returns the trimmed text as the "content" extra with RESULT_OK. Back
 * hides the soft keyboard and finishes without setting a result.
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

import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogSelect;

public class OneRowEditActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEditText;
    private ImageView mBackIV;
    private TextView mConfirmBtn;
    private TextView mtitleTV;
    private Context context;
    private MyHandler handler;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private DialogSelect dialog;
    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        setContentView(R.layout.activity_one_row_edit);
        mEditText = findViewById(R.id.et_content);
        mBackIV = findViewById(R.id.toback);
        mBackIV.setOnClickListener(this);
        mtitleTV = findViewById(R.id.title_tv);
        mEditText = findViewById(R.id.et_content);
        mConfirmBtn = findViewById(R.id.tv_conirm);
        mConfirmBtn.setOnClickListener(this);
        mtitleTV.setText(getIntent().getStringExtra("title"));
        content = getIntent().getStringExtra("content");
        // With no content extra the field starts empty; otherwise the cursor is placed after the
        // last character.
        if (content != null) {
            mEditText.setText(content);
            mEditText.setSelection(content.length());
        }

        String hint = getIntent().getStringExtra("hint");
        // The layout's own hint is kept when no non-blank hint extra is given.
        if (UtilString.isNotBlank(hint)) {
            mEditText.setHint(hint);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // The keyboard is hidden before finishing so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                finish();
                break;
            case R.id.tv_conirm:
                // Trimmed, so input of only spaces comes back as an empty string rather than being
                // refused.
                String s = mEditText.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("content", s);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.et_content:
                mEditText.setCursorVisible(true);
                break;
        }
    }
}
