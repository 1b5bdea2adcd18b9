/*
 * Receives Huawei push service callbacks. Only a new token is acted on: a non-blank token is
 * registered with the IM SDK and submitted as a "huawei" device through the application object.
 * The message, delivery, send, token-error and badge hooks have empty bodies.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.Context;
import android.util.Log;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.UtilString;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HUAWEIHmsMessageService extends HmsMessageService {
    private static final String TAG = "HUAWEIHmsMessageService";

    //新token
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "token==" + token);
        //服务器上传新的token
        if (UtilString.isBlank(token)) {
            return;
        }
        //通知imsdk token
        MyApplication.getInstance().registerTokenToIMSdK(30410, token);
        MyApplication.getInstance().submitDevice(token, "huawei");
    }

    public static void updateBadge(Context context, int number) {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

    }

    @Override
    public void onMessageDelivered(String s, Exception e) {

    }

    @Override
    public void onMessageSent(String s) {

    }

    @Override
    public void onSendError(String s, Exception e) {

    }

    @Override
    public void onTokenError(Exception e) {

    }

}
