/*
 * Shows a one-button message dialog that closes itself when the confirm area is tapped.
 * show(content) sets the message and does nothing when the text is null or empty.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogMsg extends Dialog {
    private RelativeLayout btn_true;
    private TextView msgTV;

    public DialogMsg(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.widget_dialogmsg);
        msgTV = findViewById(R.id.msg);
        btn_true = findViewById(R.id.rl_confirm_btn);
        // The confirm listener is internal, so callers get no click callback; they only see the
        // dialog close.
        btn_true.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        msgTV.setText(content);
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
