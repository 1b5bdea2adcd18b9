/*
 * Broadcast receiver that restarts the app through RestartAPPTool on any broadcast it receives.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvonor.util.RestartAPPTool;
import com.cyvonor.view.DialogMsgOpt;

public class DisconnectedOfflineBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "DisconnectedOfflineBroadcastReceiver";

    private DialogMsgOpt forceDialog;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        RestartAPPTool.restartAPP(context);
    }


}
