package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizer;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView,
        WebRequestUtils.CallBack<java.lang.String>, View.OnClickListener, QCloudFlashRecognizerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private java.lang.String patientAccountNo;
    private Patient patient;
    private Context context;
    private java.lang.String groupNo;
    private List<Message> messageList = new ArrayList<>();
    private Message delMessage;
    private MyHandler handler;
    private FinalDb finalDb;
    private int delPosition;
    private ChatVO chatvo;
    private ChatAdapter adapter;
    private java.lang.String callingExtJson;
    private java.lang.String identify;
    private java.lang.String draftId;
    private java.lang.String memberAccountNo;
    private java.lang.String msgKeys;
    private java.lang.String patientInfo;
    private java.lang.String quoteMsgKey;

    /**
     * Reloads the patient when the updated account is the current chat partner, matched either by
     * identify or by the sender of chatvo.
     */
    private class PatientUpdateTagReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String patientAccountNo = intent.getStringExtra("patientAccountNo");
            if (UtilString.isNotBlank(patientAccountNo) && (patientAccountNo.equals(identify) || (chatvo != null && chatvo.getFromAccountNo().equals(patientAccountNo)))) {
                //患者信息更新了，重新加载
                patient = getPatient();
                // If the reload gives null, the old title is kept.
                if (patient == null) return;
                initPageTitle();
            }
        }
    }

    /**
     * Closes the chat only when the broadcast names this activity's group. Broadcasts for other
     * groups, or a null groupNo, are ignored.
     */
    private class KickedGroupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String kickedGroupNo = intent.getStringExtra("kickGroupNo");
            if (UtilString.isNotBlank(kickedGroupNo) && groupNo != null && kickedGroupNo.equals(groupNo)) {
                //该群被其他用户踢除了，当前用户已经不在该群聊了，没有办法发消息
                finish();
            }
        }
    }

    private void revokeMsgById(java.lang.String msgIDs) {
        // msgIDs is a comma-separated list, e.g. "a,b" revokes "a" then "b". A blank value does
        // nothing.
        if (UtilString.isBlank(msgIDs)) return;
        // One exception ends the loop, so any IDs after the failing one are not revoked.
        try {
            java.lang.String[] msgIDArray = msgIDs.split(",");
            for (java.lang.String msgID : msgIDArray) {
                handleRevokeMsg(msgID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理消息撤回
     *
     * @param msgID 消息ID
     */
    private void handleRevokeMsg(java.lang.String msgID) {
        // Reset first so that a msgID with no match leaves the list untouched; only the first
        // matching message is taken.
        delPosition = -1;
        for (int i = 0; i < messageList.size(); i++) {
            Message msg = messageList.get(i);
            if (msg.getMessage().getMsgID().equals(msgID)) {
                delMessage = msg;
                delPosition = i;
                break;
            }
        }

        // delMessage is a field, so it is cleared after use to keep a later call from revoking the
        // same message again.
        if (delMessage != null) {
            revokeMessage(delMessage);
            delMessage.remove();
            delMessage = null;
        }
        // Removal is by the index found above, so messageList must not change between the search
        // and this point.
        if (delPosition >= 0) {
            if (messageList.size() > 0) {
                messageList.remove(delPosition);
                delPosition = -1;
            }
        }
        // The adapter is refreshed even when nothing matched.
        adapter.notifyDataSetChanged();
    }

    public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {
        private final java.lang.String TAG = "IMRevokeMessageBroadcastReceiver";

        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            java.lang.String imMsgId = intent.getStringExtra("imMsgId");
            android.os.Message msg = handler.obtainMessage(303);
            Bundle data = msg.getData();
            data.putString("imMsgId", imMsgId);
            handler.sendMessage(msg);
        }
    }

    public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
        private final java.lang.String TAG = "IMReloginSuccessBroadcastReceiver";

        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
        }
    }


    /**
     * Runs the request off the calling thread and posts the result to the handler as message 53.
     */
    private class checkMemberAccountTypeThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("accountNo", memberAccountNo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/checkMemberAccountType.action", paramsMap);
                // A null response posts nothing, so the handler gets no reply in that case.
                if (null != responseStr) {
                    android.os.Message message = handler.obtainMessage(53);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", responseStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both download threads use quoteMsgKey and reply with the same handler codes, 2117 or 2118,
     * so the handler cannot tell which one answered.
     */
    private class loadVoiceUrlThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("msgKey", quoteMsgKey);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(context)
                        .synPost("https://api.clinic.example/gateway/downloadIMVoice.action", paramsMap);
                // A null response and an exception both post 2118, so the handler always gets a
                // reply.
                if (responseStr != null) {
                    android.os.Message message = handler.obtainMessage(2117);
                    Bundle data = message.getData();
                    data.putString("responseStr", responseStr);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(2118);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(2118);
                e.printStackTrace();
            }
            super.run();
        }
    }
    /**
     * Same request and replies as loadVoiceUrlThread, but for an image.
     */
    private class loadImageUrlThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("msgKey", quoteMsgKey);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(context)
                        .synPost("https://api.clinic.example/gateway/downloadIMImage.action", paramsMap);

                if (responseStr != null) {
                    android.os.Message message = handler.obtainMessage(2117);
                    Bundle data = message.getData();
                    data.putString("responseStr", responseStr);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(2118);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(2118);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * The patient is sent as fromAccountNo and the doctor as toAccountNo. The response is ignored.
     */
    private class updateUnreadThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", patientAccountNo);
                params.put("toAccountNo", doctorAccountNo);
                // A null groupNo is sent as an empty string.
                params.put("groupNo", groupNo != null ? groupNo : "");
                WebRequestUtils.getInstance(context).synPost("https://api.clinic.example/gateway/batchUpdateChatRecordReadStatus.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Posts the response as message 60 without checking it. Only an exception skips the post.
     */
    private class GetDraftDetailThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("draftId", draftId);
                paramsMap.put("patientAccountNo", patientAccountNo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/getPrescriptionDraft.action", paramsMap);
                Log.e("请求返回", responseStr);
                android.os.Message message = handler.obtainMessage(60);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Posts the response as message 228. Only an exception skips the post.
     */
    private class GetMessageContentsThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("msgKeys", msgKeys);
                paramsMap.put("patientInfo", patientInfo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/genChatContentByMsgKeys.action", paramsMap);
                Log.e("请求返回", responseStr);
                android.os.Message message = handler.obtainMessage(228);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Posts the response as message 229. Only an exception skips the post.
     */
    private class GetLatestAISessionThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("patientAccountNo", patientAccountNo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/getLatestChatSession.action", paramsMap);
                Log.e("请求返回", responseStr);
                android.os.Message message = handler.obtainMessage(229);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    private java.lang.String fromSheetId;
    private java.lang.String doctorAccountNo;
    private java.lang.String sendDate;
    private java.lang.String sheetMsgKey;

    /**
     * Uses fromSheetId, sendDate and sheetMsgKey, so these must be set before the thread starts.
     */
    private class checkSheetForDoctorThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("packageId", fromSheetId);
                paramsMap.put("sendDate", sendDate);
                paramsMap.put("msgKey", sheetMsgKey);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(context)
                        .synPost("https://api.clinic.example/gateway/checkSheetForDoctor.action", paramsMap);
                // A blank or null response posts nothing.
                if (!UtilString.isBlank(responseStr)) {
                    android.os.Message message = handler.obtainMessage(231);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", responseStr);
                    handler.sendMessage(message);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }

    @Override
    public void onGetGroupManageMessage() {

    }

    @Override
    public void onGetGroupManageLastMessage(long unReadNum) {
    }

    @Override
    public void onLoading(long current, long total) {
    }

    @Override
    public void sending() {
    }

    public class VedioCallReceiver extends BroadcastReceiver {

        public VedioCallReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ChatActivity", "通话邀请");

            // Brings the app to the front when it is in the background or the screen is off, so
            // the call screen can be seen.
            if (!MyApplication.getInstance().isForeground() || !SystemUtils.isScreenOn(context)) {
                Log.e("ChatActivity", "isScreenOn false");
                SystemUtils.setTopApp(context);
            } else {
                Log.e("ChatActivity", "isScreenOn true");
            }

            // Stored in a field before startToCallActivity so that call can read it.
            callingExtJson = intent.getStringExtra("extJson");
            startToCallActivity();
        }
    }

    private void toPicturePrescription() {

    }
    @Override
    public void videoAction() {
    }


    private void gotoWebview(Context context, java.lang.String pageUrl, java.lang.String title, java.lang.String needShare) {
        // An empty or null pageUrl opens nothing.
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        intent.putExtra("title", title);
        // Sharing is turned on only for the exact value "1". Any other value, or null, leaves the
        // extra unset.
        if (needShare != null && needShare.equals("1")) {
            intent.putExtra("needShare", true);
        }
        context.startActivity(intent);
    }
    private void adjustCountdownRLMargin(boolean margin) {
    }

    private void handleMultipleImages(List<Uri> uris) {
        Log.e("pick photos", uris.size() + "===size==");
    }


    @Override
    public void recognizeResult(QCloudFlashRecognizer qCloudFlashRecognizer, java.lang.String resultStr, Exception e) {
        // A blank resultStr posts nothing. Any other result posts exactly one handler message:
        // 2005 with text, or 2006.
        if (UtilString.isNotBlank(resultStr)) {
            //解析结果
            try {
                JSONObject jo = new JSONObject(resultStr);
                // Only code 0 is parsed. Any other code, a JSON error or all-blank text falls
                // through to 2006.
                if (jo.getInt("code") == 0) {
                    JSONArray ja = jo.getJSONArray("flash_result");
                    if (ja != null && ja.length() > 0) {
                        java.lang.String voiceText = "";
                        // Segments are joined in array order with no separator, e.g. "ab" and "cd"
                        // give "abcd".
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo2 = ja.getJSONObject(i);
                            voiceText += jo2.getString("text");
                        }

                        if (UtilString.isNotBlank(voiceText)) {
                            android.os.Message message2 = handler.obtainMessage(2005);
                            message2.getData().putString("voiceText", voiceText);
                            handler.sendMessage(message2);
                            // Returns early so the 2006 message below is not also sent.
                            return;
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            android.os.Message message2 = handler.obtainMessage(2006);
            handler.sendMessage(message2);
        }
    }

    private VoiceMsgText getVoiceMsgText(java.lang.String msgKey) {
        // 转义单引号，避免拼接的查询条件被破坏
        java.lang.String safeKey = java.lang.String.valueOf(msgKey).replace("'", "''");
        // Only the first row is used if several share the key; an empty or null list gives null.
        List<VoiceMsgText> voiceList = finalDb.findAllByWhere(VoiceMsgText.class, "msgKey='" + safeKey + "'");
        if (voiceList != null && voiceList.size() > 0) {
            return voiceList.get(0);
        }
        return null;
    }

    /**
     * The response is posted as message 2003.
     */
    private class loadVoiceRecognitionAccessTokenThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                java.lang.String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getVoiceRecognitionAccessToken.action", paramsMap);
                // 返回内容含访问令牌，只记录长度
                Log.e("SettingInfo请求返回", "length " + responseStr.length());
                android.os.Message message = handler.obtainMessage(2003);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();

            }
            super.run();
        }
    }

}
