/*
 * On receipt, shows a dialog saying the account has logged in on another device. Confirming the
 * dialog clears the stored login data, relaunches the splash screen in a fresh task and kills the
 * app's background processes.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SplashActivity;
import com.cyvonor.view.DialogMsgOpt;

public class ForceOfflineBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "ForceOfflineBroadcastReceiver";

    private DialogMsgOpt forceDialog;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        forceDialog = new DialogMsgOpt(context, "您的账号在另一个设备登录，您被迫下线。", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click on the confirm button logs out; a click from any other view leaves
                // the dialog open.
                if (v.getId() == R.id.rl_confirm_btn) {
                    gotoLogin();
                    forceDialog.dismiss();
                }

            }
        });
        forceDialog.show();
    }

    /**
     * 重新登录
     */
    private void gotoLogin() {
        //读取本地信息
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name is read before it is cleared, because the signature and expiry keys below
        // are built from it.
        String loginName = preferences.getString("loginname", "");
        SharedPreferences.Editor editors = preferences.edit();
        editors.putString("loginname", "");
        editors.putString("IMUserSig_" + loginName, "");
        editors.putString("IMUserSigExpireTime_" + loginName, "");
        // commit writes the preferences synchronously, so the cleared values are saved before the
        // splash screen starts.
        editors.commit();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //注意，必须添加这个标记，否则启动失败
        context.startActivity(intent);
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(context.getPackageName());
    }

}
