/*
 * Shows a one-button message dialog with an optional title. Its confirm click goes to the caller's
 * listener, and the dialog does not close itself on that click. The message and the optional
 * confirm label are set in the constructor.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogMsgOptV2 extends Dialog {
    private RelativeLayout btn_true;
    private TextView msgTV;
    private TextView confirmTV;
    private TextView titleTV;

    public DialogMsgOptV2(Context context, String content, String title, String confirmTxt, View.OnClickListener clickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialogmsg_v2);
        msgTV = findViewById(R.id.msg);
        titleTV = findViewById(R.id.tv_title);
        // An empty or null title hides the title line entirely rather than leaving a blank row.
        if (!TextUtils.isEmpty(title)) {
            titleTV.setText(title);
            this.titleTV.setVisibility(View.VISIBLE);
        } else {
            this.titleTV.setVisibility(View.GONE);
        }

        btn_true = findViewById(R.id.rl_confirm);
        btn_true.setOnClickListener(clickListener);

        this.confirmTV = this.findViewById(R.id.tv_confirm);
        if (!TextUtils.isEmpty(confirmTxt)) {
            this.confirmTV.setText(confirmTxt);
        }

        msgTV.setText(content);
    }

    /**
     * Null or empty content leaves the dialog hidden; otherwise the new text replaces the
     * constructor's message before showing.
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
