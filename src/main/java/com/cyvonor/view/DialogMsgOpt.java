/*
 * Shows a one-button message dialog whose confirm click goes to the caller's listener rather than
 * closing the dialog by itself. The message and the optional button label are set in the
 * constructor.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogMsgOpt extends Dialog {
    private RelativeLayout btn_true;
    private TextView msgTV;
    private TextView confirmTV;

    public DialogMsgOpt(Context context, String content, String confirmTxt, View.OnClickListener clickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialogmsg);
        msgTV = findViewById(R.id.msg);
        btn_true = findViewById(R.id.rl_confirm_btn);
        btn_true.setOnClickListener(clickListener);

        this.confirmTV = this.findViewById(R.id.tv_confirm);
        if (!TextUtils.isEmpty(confirmTxt)) {
            this.confirmTV.setText(confirmTxt);
        }

        msgTV.setText(content);
    }

    /**
     * Replaces the constructor's message before showing. Null or empty content returns without
     * showing, while the inherited show() displays the constructor's text.
     */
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
