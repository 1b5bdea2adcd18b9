/*
 * Shows a loading dialog whose optional tip text is set just before showing. show(tips) hides the
 * tip line for null or empty text; otherwise it fills in the tip and reveals it.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogLoading extends Dialog {
    private TextView tipTV;

    public DialogLoading(Context context) {
        super(context, R.style.dialog_loadingV2);
        setContentView(R.layout.widget_dialogloading);
        tipTV = findViewById(R.id.tv_tip);
    }

    public void show(String tips) {
        if (TextUtils.isEmpty(tips)) {
            tipTV.setVisibility(View.GONE);
        } else {
            tipTV.setText(tips);
            tipTV.setVisibility(View.VISIBLE);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
