/*
 * Shows a dialog asking how long a chat started by the doctor should last. Its message ends with
 * the duration as a tappable link, and tapping that link reveals a row of four duration options.
 * Tapping an option stores its hour count and menu index, restyles the option row and rebuilds the
 * message with the new value. The confirm and cancel areas pass their clicks to the caller's
 * listener, which can read the chosen hours through getContent.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

import java.util.ArrayList;
import java.util.List;

public class DialogAddChatHours extends Dialog implements View.OnClickListener {
    private RelativeLayout btn_true;
    private RelativeLayout btn_false;
    private TextView cancelTV;
    private TextView confirmTV;
    private TextView title;
    private TextView msgTV;

    private LinearLayout hoursLL;
    private TextView hours2TV;
    private TextView hours6TV;
    private TextView hours12TV;
    private TextView hours24TV;

    private Context context;
    /**
     * Selected duration in hours, returned by getContent. It starts at 2 to match the message text
     * built in the constructor.
     */
    private Integer hours = 2;
    /**
     * Index into hoursTVList of the highlighted option. changeMenu relies on the order in which
     * the constructor adds the four option views.
     */
    private Integer currentMenu = 0;

    List<TextView> hoursTVList = new ArrayList<>();

    public DialogAddChatHours(Context context, View.OnClickListener clickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialog_add_chat_hous);
        this.context = context;

        btn_true = findViewById(R.id.rl_confirm);
        btn_false = findViewById(R.id.rl_cancel);

        hoursLL = findViewById(R.id.ll_hours);

        msgTV = findViewById(R.id.msg);
        String postT = "#2小时";
        resetClickTextView(postT);
        cancelTV = findViewById(R.id.tv_cancel);
        confirmTV = findViewById(R.id.tv_confirm);

        hours2TV = findViewById(R.id.tv_hours2);
        hours6TV = findViewById(R.id.tv_hours6);
        hours12TV = findViewById(R.id.tv_hours12);
        hours24TV = findViewById(R.id.tv_hours24);

        // The views are added in display order, so the index passed to clickHour matches each
        // view's position in the list.
        hoursTVList.add(hours2TV);
        hoursTVList.add(hours6TV);
        hoursTVList.add(hours12TV);
        hoursTVList.add(hours24TV);

        hours2TV.setOnClickListener(this);
        hours6TV.setOnClickListener(this);
        hours12TV.setOnClickListener(this);
        hours24TV.setOnClickListener(this);

        btn_true.setOnClickListener(clickListener);
        btn_false.setOnClickListener(clickListener);

    }


    private void resetClickTextView(String content) {
        // Span for the duration text. A tap makes the duration option row visible, and the
        // underline is removed so only the link color marks the span.
        ClickableSpan mClickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (view instanceof TextView) {
                    hoursLL.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // 要变化的文本
        String text = "若您主动发起本次会话，患者将不用支付咨询费，默认时长为" + content;
        // 27 is the length of the fixed prefix, so the span covers exactly the appended content.
        // For example, "#2小时" (4 characters) gives a span from 27 to 31.
        int index = 27; // 要修改颜色的文本的起始位置
        int count = content.length(); // 要修改颜色的文本的长度
        setClickableSpanForTextView(msgTV, mClickableSpan1, text, index, index + count);
    }


    /**
     * 对TextView中文字进行修改
     */
    private void setClickableSpanForTextView(TextView tvOfSpannable, ClickableSpan clickableSpan, String text, int start, int end) {
        SpannableString spannableInfo = new SpannableString(text);
        // 将mSpanStr添加到SpanableInfo中
        spannableInfo.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvOfSpannable.setText(spannableInfo);
        tvOfSpannable.setLinkTextColor(this.context.getResources().getColor(R.color.green_default));
        // 设置TextView可点击
        tvOfSpannable.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod turns on focus and click handling for the view. Turning them back off
        // keeps the view itself from taking focus or long presses, while the movement method still
        // routes taps to the span.
        tvOfSpannable.setFocusable(false);
        tvOfSpannable.setClickable(false);
        tvOfSpannable.setLongClickable(false);
    }

    @Override
    public void onClick(View v) {
        // Each option view maps to an hour count and its list index: tv_hours6 stores 12,
        // tv_hours12 stores 24 and tv_hours24 stores 72.
        switch (v.getId()) {
            case R.id.tv_hours2:
                clickHour(2, 0);
                break;
            case R.id.tv_hours6:
                clickHour(12, 1);
                break;
            case R.id.tv_hours12:
                clickHour(24, 2);
                break;
            case R.id.tv_hours24:
                clickHour(72, 3);
                break;
        }
    }

    private void clickHour(int myHours, int myMenu) {
        hours = myHours;
        currentMenu = myMenu;
        changeMenu();
        // The message is rebuilt from the stored value, so the span end moves with the new length.
        // For example, 24 hours gives "#24小时", a span from 27 to 32.
        String postT = "#" + hours + "小时";
        resetClickTextView(postT);
    }

    private void changeMenu() {

        for (int i = 0; i < hoursTVList.size(); i++) {
            TextView tv = hoursTVList.get(i);
            if (i == currentMenu) {
                tv.setTextColor(context.getResources().getColor(R.color.white));
                tv.setBackground(context.getResources().getDrawable(R.drawable.button_blue_bg_corner3));
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.colorGray8));
                tv.setBackground(context.getResources().getDrawable(R.drawable.button_gray_bg_corner3));
            }
        }
    }

    public Integer getContent() {
        return this.hours;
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
