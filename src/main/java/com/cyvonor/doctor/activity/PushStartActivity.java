/*
 * Turns a push-notification launch into navigation inside the app. It reads messageType,
 * messageObjectId and messageUrl from the intent extras, then from the data URI's query
 * parameters, then from every entry of the extras bundle, and waits one second before routing. If
 * SystemUtils reports the app alive while no IndexActivity exists, it restarts through
 * SplashActivity with the three values packed in a nested bundle and closes itself. Otherwise it
 * hands the values to the application's gotoActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PushStartActivity extends AppCompatActivity {
    private String messageType;
    private String messageObjectId;
    private String messageUrl;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only versions strictly between Honeycomb and KitKat take this branch; KitKat and later
        // take the immersive branch below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //hide navigation bar in immersive mode
            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Immersive mode together with the hidden navigation bar lets the bar stay hidden
            // until the user swipes; the flags go through the window attributes rather than the
            // decor view.
            params.systemUiVisibility =View.SYSTEM_UI_FLAG_IMMERSIVE| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(params);
        }
        setContentView(R.layout.activity_push_start);
        context=this;
        Log.e("PushStartActivity", "push--test ");

        // 处理app在后台,推送消息发过来时打开首页.
        Intent intent = getIntent();
        messageType = intent.getStringExtra("messageType");
        messageObjectId = intent.getStringExtra("messageObjectId");
        messageUrl = intent.getStringExtra("messageUrl");

        // Each fallback runs only while messageType is still blank. A non-blank type from an
        // earlier source wins, even when its object id and URL are missing.
        if (UtilString.isBlank(messageType)) {
            Uri uri = intent.getData();
            if (uri != null) {
                messageType = uri.getQueryParameter("messageType");
                messageObjectId = uri.getQueryParameter("messageObjectId");
                messageUrl = uri.getQueryParameter("messageUrl");
            }
        }

        if (UtilString.isBlank(messageType)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                @SuppressWarnings("rawtypes")
                Set set = bundle.keySet();
                // Every key is copied, but only the three message keys are read afterwards.
                // Bundle.getString yields null for non-string values, so such keys map to null.
                Map<String, String> map = new HashMap<String, String>();
                if (set != null) {
                    Iterator<String> iterator = set.iterator();
                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        map.put(key, bundle.getString(key));
                        Log.e("push===", "key==" + key + "===" +bundle.getString(key));
                    }
                    messageType = map.get("messageType");
                    messageObjectId = map.get("messageObjectId");
                    messageUrl = map.get("messageUrl");
                }
            }
        }
        Log.e("push===", "messageType==" + messageType);
        // The Handler is created on the main thread, so handlePushMsg runs there one second after
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handlePushMsg();
            }
        }, 1000);
    }

    public void handlePushMsg() {
        // The splash route applies only when both checks hold. An app that is not alive, or one
        // that already has IndexActivity, goes to the else branch.
        if (SystemUtils.isAppAlive(context, "com.cyvonor.doctor.activity") && !SystemUtils.isExistMainActivity(context, IndexActivity.class)) {
            Log.e("push==", "isExistMainActivity==false");
            Intent intent = new Intent(PushStartActivity.this, com.cyvonor.doctor.activity.SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromSplash", true);
            Bundle b = new Bundle();
            // Null fields are sent as empty strings, so the receiver always finds all three keys
            // in the bundle under "com.cyvonor.push.msg.bundle".
            b.putString("messageType", messageType == null ? "" : messageType);
            b.putString("messageObjectId", messageObjectId == null ? "" : messageObjectId);
            b.putString("messageUrl", messageUrl == null ? "" : messageUrl);
            intent.putExtra("com.cyvonor.push.msg.bundle", b);
            startActivity(intent);
            finish();
        } else {
            Log.e("push==", "isExistMainActivity==true");
            MyApplication.getInstance().gotoActivity(PushStartActivity.this,
                    messageType, messageObjectId, messageUrl, true);
        }
    }
}
