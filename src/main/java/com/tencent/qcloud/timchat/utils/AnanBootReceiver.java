/*
 * Broadcast receiver that opens the splash screen after the device finishes booting. It acts only
 * on the boot-completed action, only on API 23 and above, and only when the boot permission is
 * granted and the app may draw overlays; in every other case it returns without doing anything.
 */
package com.tencent.qcloud.timchat.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.cyvonor.doctor.activity.SplashActivity;

/**
 * 开机自启动
 */
public class AnanBootReceiver extends BroadcastReceiver {
    private static final String TAG = "AnanBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // Below API 23 the whole body is skipped, so on older devices the app is never
            // launched at boot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Launching stops here when the overlay permission has not been granted.
                if (!Settings.canDrawOverlays(context)) {
                    return;
                }
                Intent mBootIntent = new Intent(context, SplashActivity.class);
                //下面这句话必须加上才能开机自动运行app的界面
                mBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mBootIntent);
            }
        }
    }

}
