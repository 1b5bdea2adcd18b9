/*
 * Builds a two-button confirmation dialog. When a list of missing herbs is supplied, it switches
 * to a shortage title, left-aligns the message and shows that list with the herb names colored.
 * Without that list it shows a plain centered prompt and hides the list view. Both buttons report
 * to the caller's listener, and empty button texts keep the layout's default labels.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class DialogDrugSelect extends Dialog {
    private RelativeLayout btn_true;
    private RelativeLayout btn_false;

    private TextView msgTV;
    private TextView cancelTV;
    private TextView confirmTV;

    private TextView title;
    private TextView outDrugsTV;

    public DialogDrugSelect(Context context, String content, String outDrugs, String confirmTxt, String cancelTxt, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialog_drug_select);
        btn_true = findViewById(R.id.rl_confirm);
        btn_false = findViewById(R.id.rl_cancel);
        msgTV = findViewById(R.id.msg);
        title = findViewById(R.id.tv_title);
        outDrugsTV = findViewById(R.id.tv_drugs);
        cancelTV = findViewById(R.id.tv_cancel);
        confirmTV = findViewById(R.id.tv_confirm);
        msgTV.setText(content);
        if (UtilString.isBlank(outDrugs)) {
            title.setText("提示");
            msgTV.setGravity(Gravity.CENTER);
            outDrugsTV.setVisibility(View.GONE);
        } else {
            msgTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            title.setText("缺药提示");
            String strTips = "缺少药材：" + outDrugs;
            SpannableString spannableString = new SpannableString(strTips);
            // The herb names follow the 5-character prefix, so the colored span normally runs from
            // 5 to 5 plus their length; for example, "甘草" colors 5 to 7. The index check skips
            // coloring when no match is found.
            int index = strTips.indexOf(outDrugs);
            if (index >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ED683B")), index, index + outDrugs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            outDrugsTV.setText(spannableString);
            outDrugsTV.setVisibility(View.VISIBLE);
        }
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
        // Only a non-empty text replaces a label; null or empty leaves the layout's own wording.
        if (!TextUtils.isEmpty(confirmTxt)) {
            confirmTV.setText(confirmTxt);
        }
        if (!TextUtils.isEmpty(cancelTxt)) {
            cancelTV.setText(cancelTxt);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
