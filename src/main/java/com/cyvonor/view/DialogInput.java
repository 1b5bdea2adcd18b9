/*
 * Presents a titled dialog with one text field prefilled with a default value, an error line, and
 * confirm and cancel areas that both call the caller's listener. The caller reads the typed text
 * through getContent and can call showError to display a message under the field; any later edit
 * hides that message again. The field takes focus, and the window asks for the soft keyboard when
 * the dialog opens.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogInput extends Dialog {
    private RelativeLayout btn_true;
    private RelativeLayout btn_false;
    private EditText inputET;
    private TextWatcher watcher0;
    private TextView tipsTV;
    private TextView cancelTV;
    private TextView confirmTV;
    private TextView titleTV;

    public DialogInput(Context context, String title, String typeDefault, String confirmStr, String cancelStr, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialog_input);

        btn_true = findViewById(R.id.rl_confirm);
        btn_false = findViewById(R.id.rl_cancel);
        titleTV = findViewById(R.id.tv_title);
        inputET = findViewById(R.id.et_input);
        tipsTV = findViewById(R.id.tv_tips);

        // A null default becomes empty so that setText and setSelection work; the cursor is placed
        // after the default text.
        typeDefault = typeDefault == null ? "" : typeDefault;
        inputET.setText(typeDefault);
        inputET.setSelection(typeDefault.length());


        cancelTV = findViewById(R.id.tv_cancel);
        confirmTV = findViewById(R.id.tv_confirm);
        if (title == null) {
            title = "温馨提示";
        }
        // A title containing "邀请" switches the confirm label to "立即邀请". A non-empty confirmStr
        // still overrides it, because that is applied later.
        if (title.indexOf("邀请") >= 0) {
            confirmTV.setText("立即邀请");
        }

        titleTV.setText(title);

        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(confirmStr)) {
            confirmTV.setText(confirmStr);
        }
        if (!TextUtils.isEmpty(cancelStr)) {
            cancelTV.setText(cancelStr);
        }

        // Only afterTextChanged acts: any change to the field hides the tips line shown by
        // showError.
        watcher0 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                tipsTV.setVisibility(View.GONE);
            }
        };

        inputET.addTextChangedListener(watcher0);

        inputET.setFocusable(true);
        inputET.setFocusableInTouchMode(true);
        inputET.requestFocus();
        // The always-visible state makes the keyboard appear when the dialog's window gains focus,
        // together with the requestFocus call above.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    public String getContent() {
        return inputET.getText().toString();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void showError(String errorTips) {
        tipsTV.setText(errorTips);
        tipsTV.setVisibility(View.VISIBLE);
    }
}
