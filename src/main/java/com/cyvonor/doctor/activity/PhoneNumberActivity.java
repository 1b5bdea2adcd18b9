/*
 * Edits a phone number. The soft keyboard opens shortly after the screen starts, and on confirm
 * the trimmed entry goes back to the caller. Confirm compares the entry with content and finishes;
 * it sets RESULT_OK with a "content" extra only when the two differ. Back hides the keyboard and
 * finishes with no result. The weakly referenced handler does nothing for the messages it handles.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PhoneNumberActivity extends BaseActivity implements
        View.OnClickListener {

    private String accountNo;

    private PhoneNumberActivity.MyHandler handler;
    private Context context;

    private SharedPreferences sharedata;

    private EditText mEditText;
    private Button mConfirmBtn;
    private String content = "";
    private ImageView mBackIV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first because the delayed keyboard runnable and the preferences lookup both use
        // it.
        context = this;

        super.onCreate(savedInstanceState);
        handler = new PhoneNumberActivity.MyHandler(this);
        setContentView(R.layout.activity_edit_phone_number);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname","");
        mEditText = findViewById(R.id.register_et_validate_code);
        mConfirmBtn = findViewById(R.id.register_btn_code_submit);
        mBackIV = findViewById(R.id.toback);
        mBackIV.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        // The keyboard request is posted on the field to run after 100 ms rather than during
        // onCreate.
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditText, 0);
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                try {
                    // The keyboard is hidden inside a try block, so a failure there is only logged
                    // and finish() still runs.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText
                            .getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;
            case R.id.register_btn_code_submit:
                // content starts as "", so an empty entry counts as unchanged and closes the
                // screen with no result. For example, "  138 " is trimmed to "138" and returned.
                if(content==null)
                    content="";
                String mNewContent = mEditText.getText().toString().trim();
                Intent intent = new Intent();
                if (mNewContent.equals(content)) {
                    finish();
                } else {
                    intent.putExtra("content", mNewContent);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                // finish() does not end this method, so the keyboard is still hidden after either
                // branch.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText
                            .getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
            default:
                break;
        }
    }


    /**
     * Holds the activity weakly, so a queued message does not keep a finished screen in memory.
     * Messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PhoneNumberActivity> mActivity;

        MyHandler(PhoneNumberActivity activity) {
            mActivity = new WeakReference<PhoneNumberActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneNumberActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:

                    break;
                default:
                    break;
            }
        }
    }

}
