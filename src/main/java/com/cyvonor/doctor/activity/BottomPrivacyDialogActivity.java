/*
 * Shows a full-screen bottom dialog with privacy and agreement links and returns the user's choice
 * as the "content" extra with RESULT_OK. The confirm button returns "Y"; the close button or a
 * touch above the bottom panel returns "". Each link opens WebViewActivity with a fixed page
 * address in "pageUrl" and leaves the dialog open underneath.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 本类用于底部弹出隐私政策提示窗口
 */
public class BottomPrivacyDialogActivity extends BaseActivity {
    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout bottomLL;
    /**
     * The click attribute binds each annotated view's clicks to the public click(View) method,
     * which dispatches by view id.
     */
    @ViewInject(click = "click", id = R.id.rl_close)
    private RelativeLayout closeIV;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private RelativeLayout gotoLogin;
    @ViewInject(click = "click", id = R.id.tv_privacy)
    private TextView privacyTV1;
    @ViewInject(click = "click", id = R.id.agreement1)
    private TextView agreementTV1;

    private Context context;
    private Intent intent;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_privacy_dialog);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(this);
        intent = getIntent();
    }

    /**
     * 触摸控件以外的区域，直接关闭弹窗
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A touch whose y lies above the bottom panel's top counts as outside and gives the same
        // empty result as the close button.
        if (y < bottomLL.getY()) {
            intent = new Intent();
            intent.putExtra("content", "");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 非vivo机型使用关闭动画
     */
    @Override
    public void finish() {
        // Exit animation is skipped only when Build.MANUFACTURER contains the tested substring; a
        // null value still animates.
        super.finish();
        String str = Build.MANUFACTURER;
        if (str == null || !str.toLowerCase(Locale.ENGLISH).contains("vivo")) {
            this.overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.agreement1: {
                Intent intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("pageUrl", "https://m.doctorapp.example/service-agreement.jsp");
                startActivity(intent);
                break;
            }
            // Only this button reports consent with "Y"; the close button and outside touches
            // report "".
            case R.id.login_btn_submit: {
                Intent intent = new Intent();
                intent.putExtra("content", "Y");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.rl_close: {
                Intent intent = new Intent();
                intent.putExtra("content", "");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.tv_privacy: {
                Intent intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("pageUrl", "https://m.doctorapp.example/service-doctor-privacy.jsp");
                startActivity(intent);
                break;
            }
        }
    }

}
