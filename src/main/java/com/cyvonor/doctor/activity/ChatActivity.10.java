package com.cyvonor.doctor.activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.model.Result;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.NomalConversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private Patient patient;
    private String patientAccountNo;
    private String actualPatientId;
    private Context context;
    private ChatPresenter presenter;
    private ChatAdapter adapter;
    private FinalDb finalDb;
    private String apfullName, apSex, apMarriage, apDiagnosis, apAge;
    private List<Message> messageList = new ArrayList<Message>();
    private String prescriptionId = "";
    private String groupType, identify, groupName;
    protected DialogLoading loadingDialog;
    private Message delMessage;
    private int delPosition;
    private Integer vedioModel;
    private Integer actualPatientStatus;
    private int showEndLabel;
    private String endTime;
    private boolean resetCountDown;
    private ChatVO chatvo;
    private Integer chatTimes;
    private Integer chatRemainTimes;
    private MyHandler handler;
    private LinearLayout llTextInput;
    private TextView tvStartChat;
    private TextView tvChatRemind;
    private Integer handleLater;
    private String loadDoctorForFunc;
    private DialogSelect existDialog;
    private Prescription pp;
    private Integer toEditPre;
    private QuickReplyAdapter mAdapter;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private String doctorAccountNo;
    private String realDoctorNo;
    private Integer phoneCallNum;
    private String phoneCallOrderNo, secretPrice, secretTips, secretNum;
    private ProgressBar pb2;
    private TextView nicknameTV;

    private void gotoGeneticTesting() {
        Intent intent = new Intent();
        intent.setClass(context, SpecialDrugListActivity.class);
        Log.e("actualPatientId==","1=="+actualPatientId);

        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        // A null patient id is sent as an empty string, so the receiving screen always gets a
        // non-null extra.
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intent.putExtra("fullName", apfullName);
        intent.putExtra("sex", apSex);
        intent.putExtra("marriage", apMarriage);
        // Group extras are added only for "assistant" groups. Other chats pass only the patient
        // fields.
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }

    private void gotoChronicDiseaseDetail() {
        Intent intent = new Intent();
        intent.setClass(context, ChronicDiseaseManageActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apMarriage", apMarriage);
        intent.putExtra("apDiagnosis", apDiagnosis);
        intent.putExtra("apAge", apAge);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }

    private void gotoDoctorRemind() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorRemindListActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apAge", apAge);
        intent.putExtra("apMarriage", apMarriage);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }

    private void gotoHandleLater() {
        // handleLater works as a toggle. Value 1 means the conversation is already marked.
        // Confirming "yes" clears it to null before the request thread sends the new state, and
        // the "else" branch sets it to 1.
        if (handleLater != null && handleLater == 1) {
            //已经设置了会话稍后处理
            existDialog = new DialogSelect(context, "您已设置会话稍后处理。\n是否已经处理过了？", "提示", "是", "否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            handleLater = null;
                            new doctorHandleLaterThread().start();
                            break;
                    }
                }
            });
            existDialog.show();
        } else {
            handleLater = 1;
            new doctorHandleLaterThread().start();
        }
    }

    private void gotoVedioVoiceCall(Integer vedioModel_) {
        //视频或语音模式
        vedioModel = vedioModel_;
        checkAvailVedioOrder();
    }

    private void gotoChatByPhoneCall() {
        // This one patient account number does not open the phone-call tips screen. It shows the
        // customer-service call dialog instead.
        if(patientAccountNo.equals("ananfordoctor")){
            showCallCSConfirmDialog();
        }else{
            Intent intent = new Intent();
            intent.setClass(context, PhoneCallTipsActivity.class);
            intent.putExtra("patient", patient);
            intent.putExtra("phoneCallNum", phoneCallNum);
            intent.putExtra("phoneCallOrderNo", phoneCallOrderNo);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("secretPrice", secretPrice);
            intent.putExtra("secretTips", secretTips);
            intent.putExtra("secretNum", secretNum);
            startActivity(intent);
        }
    }

    /**
     * This thread posts the chat record JSON to the handler as message 3 under key "chatVoStr". A
     * null reply posts nothing, and exceptions are only printed.
     */
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", patientAccountNo);
                map.put("toAccountNo", realDoctorNo);
                // groupNo is sent as an empty string when absent, so the form always carries the
                // key.
                map.put("groupNo", groupNo != null ? groupNo : "");
                String resultStr = WebRequestUtils.getInstance(context)
                        .synPost("https://m.clinic.example/gateway/getChatVO2.action", map);
                if (resultStr != null) {
                    android.os.Message message = handler.obtainMessage(3);
                    message.getData().putString("chatVoStr", resultStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class loadChatRemindTimesThread extends Thread {
        @Override
        public void run() {
            try {
                // The request needs a chat id, so nothing is sent until chatvo has been loaded.
                if (chatvo != null && chatvo.getChatId() != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("fromAccountNo", doctorAccountNo);
                    map.put("fromAccountType", "doctor");
                    map.put("chatId", chatvo.getChatId() + "");
                    String resultStr = WebRequestUtils.getInstance(context)
                            .synPost("https://m.clinic.example/gateway/getChatRemainTimes.action", map);
                    if (resultStr != null) {
                        // The reply reaches the UI thread as message 109 under key
                        // "resultJsonStr".
                        android.os.Message message = handler.obtainMessage(109);
                        message.getData().putString("resultJsonStr", resultStr);
                        handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void afterCancelRewardOrderSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                //成功删除
                if (delMessage != null) {
                    // The message is removed from the chat store first, then its row in
                    // messageList, so the local history and the list stay in step.
                    delMessage.remove();
                    delMessage = null;
                }
                // delPosition uses -1 as "nothing pending", so a second reply for the same
                // deletion cannot remove another row. The size check keeps an empty list from
                // throwing.
                if (delPosition >= 0 && messageList.size() > 0) {
                    messageList.remove(delPosition);
                    delPosition = -1;
                }
                refreshChatListView(0);
            } else {
                //删除失败
                delPosition = -1;
                delMessage = null;
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterDelPrescriptionSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                //成功删除
                if (delMessage != null) {
                    delMessage.remove();
                    delMessage = null;
                }
                if (delPosition >= 0 && messageList.size() > 0) {
                    messageList.remove(delPosition);
                    delPosition = -1;
                }
                // prescriptionId is cleared on both paths, so the next prescription action starts
                // without a leftover id.
                prescriptionId = "";
                adapter.notifyDataSetChanged();
            } else {
                //删除失败
                prescriptionId = "";
                delPosition = -1;
                delMessage = null;
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
            // The editor opens after the delete reply whether or not the delete succeeded.
            // toEditPre is cleared first so the editor opens only once per request. The result
            // comes back under request code 50.
            if (toEditPre != null && toEditPre == 1) {
                toEditPre = null;
                Intent intent = new Intent();
                intent.setClass(this, PrescriptionAddActivity.class);
                intent.putExtra("callPrescription", pp);
                intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
                intent.putExtra("entryClass", "Chat");
                intent.putExtra("entryObjectId", pp.getPrescriptionId() + "");
                intent.putExtra("actualPatientId", pp.getActualPatientId());
                intent.putExtra("actualPatientStatus", actualPatientStatus != null ? actualPatientStatus : 0);
                startActivityForResult(intent, 50);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterLoadDoctorSuccess(String resultJsonStr) {
        try {
            Gson gson = new Gson();
            Doctor doctor = gson.fromJson(resultJsonStr, Doctor.class);
            // The doctor is cached locally before use, so getLocalDoctor can find it later.
            finalDb.save(doctor);
            showOtherInfo(doctor);
            Toast.makeText(context, "医生获取成功", Toast.LENGTH_SHORT);
            // loadDoctorForFunc is a one-shot request. After the referral screen opens it is reset
            // to an empty string, so a later load does not open it again.
            if (!UtilString.isBlank(loadDoctorForFunc)) {
                gotoReferralIntroV2(loadDoctorForFunc, doctor);
                loadDoctorForFunc = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void afterLoadAccountInfoSuccess(String resultJsonStr) {
        try {
            Gson gson = new Gson();
            Result result = gson.fromJson(resultJsonStr, Result.class);
            if (result != null && result.getErrorCode() != null) {
                if ("ACK".equals(result.getErrorCode())) {
                    // The same ACK body is parsed a second time as a Patient. Result is only used
                    // to read errorCode.
                    patient = gson.fromJson(resultJsonStr, Patient.class);
                    if (patient == null) {
                        return;
                    }
                    Patient patientOld = getPatient();
                    // With no cached patient, the record always counts as changed and gets saved.
                    boolean hasChange = true;
                    if (patientOld != null) {
                        hasChange = false;
                        // A blank value on either side counts as a change, so fields that are
                        // empty are always rewritten. Only two equal, non-blank values keep
                        // hasChange false.
                        if (UtilString.isBlank(patient.getFullName()) || UtilString.isBlank(patientOld.getFullName()) || !patient.getFullName().equals(patientOld.getFullName())) {
                            //名字更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getSex()) || UtilString.isBlank(patientOld.getSex()) || !patient.getSex().equals(patientOld.getSex())) {
                            //性别更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getPic()) || UtilString.isBlank(patientOld.getPic()) || !patient.getPic().equals(patientOld.getPic())) {
                            //头像更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getMarriage()) || UtilString.isBlank(patientOld.getMarriage()) || !patient.getMarriage().equals(patientOld.getMarriage())) {
                            //婚姻更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getMobile()) || UtilString.isBlank(patientOld.getMobile()) || !patient.getMobile().equals(patientOld.getMobile())) {
                            //手机更改
                            hasChange = true;
                        }
                    }
                    //有更改就更新数据
                    if (hasChange) {
                        // escape quotes so the account number cannot break out of the where clause
                        finalDb.deleteByWhere(Patient.class, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
                        // The doctor account number is set on the copy before saving, because the
                        // server JSON is parsed straight into Patient without it.
                        patient.setDoctorAccountNo(doctorAccountNo);
                        finalDb.save(patient);
                        // Message 8 tells the UI thread to refresh from the saved patient. It is
                        // sent only when something was written.
                        handler.sendEmptyMessage(8);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void afterLoadQuickReplySuccess(String doctorJson) {
        try{
            if(pb2 != null){
                pb2.setVisibility(View.GONE);
            }
            // The list is cleared before parsing. If the reply cannot be parsed, the list stays
            // empty instead of showing stale templates.
            mData.clear();
            Gson gson = new Gson();
            MsgTemplateMemberBean tmb = gson.fromJson(doctorJson, MsgTemplateMemberBean.class);
            for (MsgTemplateMemberBean.TemplatesBean templates : tmb.getTemplates()) {
                templates.getGroupId();
                mData.add(templates);
            }
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){

        }
    }

    private void gotoWorktime() {
        Intent intent = new Intent();
        intent.setClass(context, WorkTimeV3Activity.class);
        // Unlike the other screens, any non-blank groupType sends the group extras here, and
        // patientAccountNo is left out.
        if(UtilString.isNotBlank(groupType)){
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }else{
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        startActivity(intent);
    }

    private void gotoPatientEducation() {
        Intent intent = new Intent();
        intent.setClass(context, PatientEducationSendActivity.class);
        // Here only "team" groups get group extras. Everything else is handled as a single
        // patient.
        if (groupType != null && groupType.equals("team")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        context.startActivity(intent);
    }

    private void gotoUpdateReviewPrice() {
        Intent intent = new Intent();
        intent.setClass(context, UpdatePatientReviewPriceActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        context.startActivity(intent);
    }

    private void gotoSelectDrugStore() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorStoreSelectActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        context.startActivity(intent);
    }

    private void gotoMedicalService(Long patientId_, String actualPatientInfo_) {
        Intent intent = new Intent();
        intent.setClass(context, DoctorFriendsActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", patientId_ + "");
        intent.putExtra("actualPatientInfo", actualPatientInfo_);
        intent.putExtra("recommendDoctor", true);
        context.startActivity(intent);
    }

    private void gotoSelectDoctor() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorFriendsActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", "");
        intent.putExtra("actualPatientInfo", "");
        intent.putExtra("recommendDoctor", true);
        // The chosen doctor comes back through onActivityResult under request code 125.
        startActivityForResult(intent, 125);
    }

    private void gotoReferralIntro(String recordType) {
        Doctor doctor = getLocalDoctor(identify);
        gotoReferralIntroV2(recordType, doctor);
    }

    private void gotoReferralIntroV2(String recordType, Doctor doctor) {
        String doctorName = doctor != null ? doctor.getName() : "";
        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, ReferralRecordAddActivity.class);
        // identify is used as the target doctor's account. The name falls back to an empty string
        // when the doctor is not cached.
        intent.putExtra("toAccountNo", identify);
        intent.putExtra("toDoctorName", doctorName);
        intent.putExtra("recordType", recordType);
        intent.putExtra("fromType", "doctor");
        startActivity(intent);
    }

    private void gotoTransfer() {
        V2TIMConversation conversation = presenter.getConversation();
        NomalConversation nomalConversation = new NomalConversation(conversation);
        Intent intent = new Intent();
        intent.setClass(context, TransferActivity.class);
        intent.putExtra("toAccountNo", identify);
        intent.putExtra("friendName", nomalConversation.getName());
        intent.putExtra("friendPic", nomalConversation.getAvatarUrl());
        context.startActivity(intent);
    }

    private void afterLoadPatientInfo() {
        try{
            if(patient != null){
                String nickname = patient.getFullName();
                // A memo is appended in brackets, for example "Li(follow-up)". If the name and
                // memo give nothing, the conversation identify is shown instead.
                if(!UtilString.isBlank(patient.getMemo())){
                    nickname = nickname + "(" + patient.getMemo() + ")";
                }
                if(UtilString.isBlank(nickname)){
                    nickname = identify;
                }
                nicknameTV.setText(nickname);
                refreshChatListView(0);
                Intent intent = new Intent();
                // Other screens listening for this action learn that this patient account has
                // loaded.
                intent.setAction("activity.patient.load.success");
                intent.putExtra("identify", patientAccountNo);
                sendBroadcast(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void checkIfEndTimeAvail() {
        // A chatTimes of 0 or more means the chat has a message limit. Message 108 is then posted
        // after a 2000 ms delay.
        if (chatTimes != null && chatTimes > -1) {
            handler.sendEmptyMessageDelayed(108, 2000);
        }
        // Without a known end time the chat record is fetched again. resetCountDown marks that the
        // countdown must be rebuilt when that reply arrives.
        if (Util.isEmpty(endTime)) {
            new loadChatVOThread().start();
            resetCountDown = true;
        }
    }

    private void initRestartBtnStatus() {
        String tipsTmp = "重新发起会话";
        if (chatvo != null) {
            Integer paidStatus = chatvo.getPaidStatus();
            // A paidStatus of -1 or null keeps the plain restart text. 1 adds the
            // paid-consultation prefix, and any other value adds the free-consultation prefix.
            if (paidStatus != null && paidStatus != -1) {
                if (paidStatus == 1) {
                    tipsTmp = "付费咨询已结束，" + tipsTmp;
                } else {
                    tipsTmp = "赠送咨询已结束，" + tipsTmp;
                }
            }
        }
        tvStartChat.setText(tipsTmp);
        tvStartChat.setVisibility(View.VISIBLE);
    }

    private void handleChatStart(android.os.Message msg) {
        // The loading dialog is hidden before any early return, so it never stays on screen after
        // an empty or missing reply.
        loadingDialog.hide();
        if (msg == null) {
            return;
        }
        String resultJsonStr = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode.equals("ACK")) {
                tvStartChat.setVisibility(View.GONE);
                llTextInput.setVisibility(View.VISIBLE);

                chatRemainTimes = JsonUtil.getJsonInt(jsonObject, "chatRemainTimes");
                // A null or negative remaining count hides the counter, for example for chats with
                // no limit. Zero still shows "剩余0条".
                if (chatRemainTimes != null && chatRemainTimes >= 0) {
                    String appendTips = "剩余" + chatRemainTimes + "条";
                    tvChatRemind.setText(appendTips);
                } else {
                    tvChatRemind.setVisibility(View.GONE);
                }

                // The cached chat record is marked as started (paidStatus 0, avail 2) and saved
                // before initPaidStatusView reads it.
                chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);
                if (chatvo != null) {
                    chatvo.setPaidStatus(0);
                    chatvo.setAvail(2);
                    chatvo.setChatRemainTimes(chatRemainTimes);
                    finalDb.update(chatvo);
                    getChatAvail();
                }
                initPaidStatusView();

                // "result" holds the new end time. It feeds parseCountDown, and the countdown
                // starts from it.
                endTime = jsonObject.getString("result");
                parseCountDown(endTime);
                // showEndLabel is set to 15 before startCountDown(2) runs, so the countdown starts
                // with this value in place.
                showEndLabel = 15;
                startCountDown(2);
                Toast.makeText(this, "会话发起成功", Toast.LENGTH_SHORT).show();

                // The remaining-count request runs only for chats with a positive message limit.
                if (chatvo.getChatTimes() != null && chatvo.getChatTimes() > 0) {
                    new ChatActivity.loadChatRemindTimesThread().start();
                }
            } else {
                Toast.makeText(this, "会话发起失败，请与好医客服联系", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
