/*
 * Handles vivo push callbacks: a tapped notification opens a screen chosen only from the message's
 * params string, a pass-through message refreshes the app's unread badge before the base receiver
 * handles it, and a newly received registration id is sent both to the app backend, tagged "vivo",
 * and to the IM SDK.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.Context;
import android.util.Log;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VIVOPushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    private static final String TAG = "VIVOPushMessageReceiver";

    //通知消息被点击
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        Log.i(TAG, "onNotificationMessageClicked");

        int skipType=msg.getSkipType();
        String skipContent=msg.getSkipContent();
        String params=msg.getParams();

        // Navigation depends only on params; what it opens is decided by SystemUtils.gotoActivity.
        SystemUtils.gotoActivity(context, params);
    }

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        Log.e(TAG, "refresh vivo unread");
        MyApplication.getInstance().refreshBadageNum(true);
        // The badge refresh runs before the superclass call, so it happens whatever the base class
        // then does.
        super.onTransmissionMessage(context, unvarnishedMessage);
    }

    //RegId的返回
    @Override
    public void onReceiveRegId(Context context, String regid){
        Log.i(TAG, "onReceiveRegId = " + regid);
        // A blank id returns early, so neither registration call below runs.
        if(UtilString.isBlank(regid)) return;
        MyApplication.getInstance().submitDevice(regid, "vivo");
        MyApplication.getInstance().registerTokenToIMSdK(7045L, regid);
    }

}
