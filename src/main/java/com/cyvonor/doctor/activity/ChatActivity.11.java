package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.doctor.R;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorPatientTag;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.Message;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView,
        GroupManageMessageView , WebRequestUtils.CallBack<java.lang.String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private java.lang.String actualPatientId;
    private java.lang.String apMarriage;
    private java.lang.String apSex;
    private java.lang.String apfullName;
    private Integer buyDrug;
    private java.lang.String buyDrugMemo;
    private TextView buyDrugMemoTV;
    private RelativeLayout buyDrugRL;
    private LinearLayout chatTimerLL;
    private Context context;
    private ActualPatient currentActualPatient;
    private java.lang.String doctorAccountNo;
    private FinalDb finalDb;
    private java.lang.String groupName;
    private java.lang.String identify;
    private LinearLayout llTextInput;
    protected DialogLoading loadingDialog;
    private RelativeLayout moreRL;
    private Patient patient;
    private java.lang.String realDoctorNo;
    private Integer chatRemainDays;
    private long days;
    private long hours;
    private long minutes;
    private long seconds;
    private java.lang.String endTime;
    private boolean resetCountDown;
    private ChatVO chatvo;
    private Integer chatTimes;
    private Integer chatRemainTimes;
    private Integer blackList;
    private Integer handleLater;
    private java.lang.String patientAccountNo;
    private java.lang.String groupNo;
    private java.lang.String groupType;
    private PermissionUtils.PermissionGrant mPermissionGrant;

    private DialogSelect confirmDialog;
    private void toEndChat() {
        // The end-chat dialog is offered only when there is no chat, no consult range, a "single"
        // range, or no remaining days; a multi-day consult with days left shows nothing.
        if (chatvo == null
                || UtilString.isBlank(chatvo.getConsultRange())
                || chatvo.getConsultRange().equals("single")
                || chatvo.getChatRemainDays() == null
                || chatvo.getChatRemainDays() <= 0) {
            confirmDialog = new DialogSelect(context,
                    "结束会话后，患者将无法继续本次咨询。\n是否结束会话？","", "是", "否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.rl_confirm:
                            confirmDialog.dismiss();
                            loadingDialog.show();
                            // The request runs off the UI thread; its reply goes to the handler as
                            // message 5 with the body under "chatVoStr", so the dialog and toasts
                            // stay on the UI thread.
                            new endChatThread().start();
                            // falls through: the dialog is dismissed again below
                        case R.id.rl_cancel:
                            confirmDialog.dismiss();
                            break;
                    }
                }
            });
            confirmDialog.show();
        }
    }

    private class endChatThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("patientAccountNo", patientAccountNo);
                // A null group number is sent as "" so the parameter is always present.
                params.put("groupNo", groupNo != null ? groupNo : "");
                java.lang.String restext = WebRequestUtils.getInstance(context)
                        .synPost("https://m.clinic-gateway.example/gateway/doctorEndChat.action", params);
                android.os.Message msg = handler.obtainMessage(5);
                // A null reply is passed on as "", which handleChatEnd treats as empty and
                // ignores.
                msg.getData().putString("chatVoStr", restext != null ? restext : "");
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void handleChatEnd(android.os.Message msg) {
        // The loading dialog is hidden first, so it clears even when the reply is empty or cannot
        // be parsed.
        loadingDialog.hide();
        if (msg == null) {
            return;
        }
        java.lang.String restext = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(restext)) {
            return;
        }

        try {
            JSONObject jsonObj1 = new JSONObject(restext);
            java.lang.String errorCode = jsonObj1.getString("errorCode");
            // Only "ACK" counts as ended; any other code shows the failure toast and leaves the
            // chat as it was. A missing errorCode throws and is only logged.
            if (errorCode.equals("ACK")) {
                this.llTextInput.setVisibility(View.GONE);
                // Reloads the stored chat for this patient and doctor, then marks it unavailable
                // with blank start and end times so later reads see it closed.
                this.chatvo = getChatVO(this.patientAccountNo, this.realDoctorNo, this.doctorAccountNo);
                if (chatvo != null){
                    this.chatvo.setAvail(0);
                    this.chatvo.setStartTime("");
                    this.chatvo.setEndTime("");
                    endTime = "";
                    finalDb.update(chatvo);// 更新会话的状态为：不可用，开始时间和结束时间为空
                    getChatAvail();
                }
                // The countdown fields are zeroed before initRestartBtnStatus runs, so the restart
                // button sees a finished timer.
                days = 0;
                hours = 0;
                minutes = 0;
                seconds = 0;
                initRestartBtnStatus();
                chatTimerLL.setVisibility(View.GONE);
                Toast.makeText(this, "会话已结束", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "会话结束失败，请与好医客服联系", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleChatVO(android.os.Message msg) {
        if (msg == null){
            return;
        }
        java.lang.String restext = msg.getData().getString("chatVoStr");
        // An empty body, including the "" sent when the request returned null, ends handling with
        // no UI change.
        if (Util.isEmpty(restext)) {
            return;
        }

        try {
            if (!Util.isEmpty(restext)) {
                JSONObject resObj = new JSONObject(restext);
                java.lang.String errorCode = JsonUtil.getJsonStr(resObj, "errorCode");
                // Only "FAI" stops processing; a missing or other errorCode goes on to parse the
                // body as a chat.
                if (errorCode != null && errorCode.equals("FAI")) {
                    return;
                }

                // Read before the Gson parse below replaces chatvo, so the old and new remaining
                // days can be compared.
                Integer prevRemainDays = null;// 上次剩余天数
                if (chatvo != null) {
                    prevRemainDays = chatvo.getChatRemainDays();
                }

                // 保存或更新会话信息
                try {
                    Gson gson = new Gson();
                    // The same reply text is parsed twice: Gson fills the ChatVO here, while
                    // resObj above is still used for "tags" and "actualPatient".
                    chatvo = gson.fromJson(restext, ChatVO.class);
                    if (chatvo != null) {
                        // The account number is set before saving, because saveChatVO removes
                        // earlier rows by this account and chat id.
                        chatvo.setAccountNo(doctorAccountNo);
                        // 当前可用会话保存到数据库
                        saveChatVO(chatvo);
                        this.chatTimes = chatvo.getChatTimes();
                        this.chatRemainTimes = chatvo.getChatRemainTimes();
                        this.blackList = chatvo.getBlackList();
                        this.handleLater = chatvo.getHandleLater();
                        this.chatRemainDays = chatvo.getChatRemainDays();
                        this.endTime = chatvo.getEndTime();
                        // Runs after chatRemainDays and endTime are refreshed, so availability is
                        // judged on the new values.
                        this.getChatAvail();
                        this.buyDrug = chatvo.getBuyDrug();
                        this.buyDrugMemo = chatvo.getBuyDrugMemo();
                    }
                    // A countdown reset is flagged only when days went from positive to zero or
                    // below between two replies; a first reply has no earlier value and never sets
                    // it.
                    if (prevRemainDays != null
                            && this.chatvo != null
                            && this.chatvo.getChatRemainDays() != null
                            && prevRemainDays > 0
                            && this.chatvo.getChatRemainDays() <= 0) {
                        resetCountDown = true;
                    }
                    // Runs even when Gson returned null, so the tip view reflects whatever state
                    // the fields now hold.
                    this.initConsultTipView();
                } catch (JsonSyntaxException e1) {
                    e1.printStackTrace();
                }
                // Tags are saved one row each; blank names and names already stored for this
                // doctor and patient are skipped, so repeated replies add no duplicates.
                if (resObj.has("tags")) {
                    JSONArray tagNos = resObj.getJSONArray("tags");
                    if (tagNos != null && tagNos.length() > 0) {
                        for (int i = 0; i < tagNos.length(); i++) {
                            java.lang.String tagName = tagNos.getString(i);
                            if (!UtilString.isBlank(tagName)
                                    && !existDoctorPatientTag(tagName)) {
                                DoctorPatientTag dpTag = new DoctorPatientTag();
                                // The trimmed name is stored, matching the trimmed name that
                                // existDoctorPatientTag looks up.
                                dpTag.setTagName(tagName.trim());
                                dpTag.setDoctorAccountNo(doctorAccountNo);
                                dpTag.setPatientAccountNo(patientAccountNo);
                                finalDb.save(dpTag);
                            }
                        }
                    }
                }
                // Called whether or not "tags" was present, so the tag view always redraws from
                // the stored rows.
                this.initPatientTags();

                if (resObj.has("actualPatient")) {
                    JSONObject apObj = resObj.getJSONObject("actualPatient");
                    showActualPatient(apObj);
                    try {
                        currentActualPatient = new Gson().fromJson(
                                apObj.toString(), ActualPatient.class);
                        // The id is kept as a string; "" + id turns a number such as 42 into "42".
                        // A parse failure leaves actualPatientId unchanged.
                        if (currentActualPatient != null
                                && currentActualPatient.getActualPatientId() != null)
                            this.actualPatientId = ""
                                    + currentActualPatient
                                    .getActualPatientId();
                    } catch (Exception e) {
                    }
                }
                // The memo bar shows only when buyDrug is exactly 1 and the memo has text; every
                // other case hides it.
                if (buyDrug != null && buyDrug == 1) {
                    if (UtilString.isNotBlank(buyDrugMemo)){
                        buyDrugRL.setVisibility(View.VISIBLE);
                        buyDrugMemoTV.setText("开方备忘：" + buyDrugMemo);
                    }else {
                        buyDrugRL.setVisibility(View.GONE);
                    }
                }else {
                    buyDrugRL.setVisibility(View.GONE);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true for an empty name so callers skip it as if it were already stored; a query
     * error returns false.
     */
    private boolean existDoctorPatientTag(java.lang.String tagName) {
        try {
            if (Util.isEmpty(tagName)){
                return true;
            }
            // 单引号转义，避免拼接的查询条件被破坏
            List<DoctorPatientTag> dpTags = finalDb.findAllByWhere(
                    DoctorPatientTag.class,
                    "doctorAccountNo='" + doctorAccountNo
                            + "' and patientAccountNo='" + patientAccountNo
                            + "' and tagName='" + tagName.trim().replace("'", "''") + "' ");
            // Any matching row counts; the query filters by doctor, patient and trimmed name.
            if (dpTags != null && dpTags.size() > 0) {
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Newest first, by descending id.
     */
    private List<DoctorPatientTag> getDoctorPatientTags() {
        List<DoctorPatientTag> dpTags = finalDb.findAllByWhere(
                DoctorPatientTag.class,
                "doctorAccountNo='" + doctorAccountNo
                        + "' and patientAccountNo='" + patientAccountNo + "' ",
                " id desc ");
        return dpTags;
    }

    /**
     * 发送预问诊单
     */
    private void sendInquirySheet() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorMedicalServiceActivity.class);
        // Assistant groups are addressed by the group number held in identify; other chats are
        // addressed by the patient account.
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId
                : "");
        intent.putExtra("fullName", apfullName);
        intent.putExtra("sex", apSex);
        intent.putExtra("marriage", apMarriage);
        intent.putExtra("entryClass", "Chat");
        // Request code 27 identifies the reply from this page in onActivityResult.
        startActivityForResult(intent, 27);
    }

    /**
     * 路由到付费回答页面
     */
    private void showPaidAnswer() {
        SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        java.lang.String loginname = sp.getString("loginname", "");
        // Starts at 0, so a missing or unparsable stored price sends the doctor to consult
        // settings instead of recording an answer.
        Double answerPrice = (double) 0;
        // The price is kept per login name, e.g. key "answerPrice_" followed by the current login.
        java.lang.String answerPriceStr = sp.getString("answerPrice_" + loginname, "");
        if (!TextUtils.isEmpty(answerPriceStr)) {
            try {
                answerPrice = Double.parseDouble(answerPriceStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        if (answerPrice > 0) {
            intent.setClass(context, RecordVoiceAnswerDialogActivity.class);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            startActivity(intent);
        } else {
            intent.setClass(context, ConsultSetingActivity.class);
            intent.putExtra("fromActivity", "chat");
            // Request code 13 identifies the return from consult settings.
            startActivityForResult(intent, 13);
        }
    }

    /**
     * Delete-then-save keeps one row per account and chat id; saving the same chat twice still
     * leaves a single row.
     */
    private void saveChatVO(ChatVO chatvo) {
        finalDb.deleteByWhere(ChatVO.class,
                "accountNo='" + doctorAccountNo + "' and chatId="
                        + chatvo.getChatId());
        finalDb.save(chatvo);
    }

    private DialogSelect existDialog;
    /**
     * 确认拨打助理电话
     */
    private void showCallCSConfirmDialog() {
        // Runtime permission checks apply from API 23; below that the call dialog opens directly.
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            showCallPhonePermissionByBand("拨打助理电话");
        }else {
            existDialog = new DialogSelect(context,
                    "确定拨打好医助理电话？","", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            // ACTION_CALL dials without a confirmation screen, which is why
                            // CALL_PHONE must be granted first.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                            startActivity(intent);
                            break;
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                    }
                }
            });
            existDialog.show();
        }

    }

    private Doctor getLocalDoctor(java.lang.String accountNo) {
        Doctor lDoctor = null;
        try {
            List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class,
                    "accountNo = '" + accountNo + "'");
            if (doctors != null && doctors.size() > 0) {
                lDoctor = doctors.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lDoctor;
    }

    // 患者病历、加入黑名单按钮的弹出菜单。
    private TopRightMenu mTopRightMenu;
    private List<MenuItem> menuItems;

    private void showMoreMenu() {
        mTopRightMenu = new TopRightMenu(this);
        // The shared list is cleared before refilling so reopening the menu does not repeat
        // entries.
        menuItems.clear();
        menuItems.add(new MenuItem("患者病历"));
        menuItems.add(new MenuItem("加入黑名单"));
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int notification = dm.heightPixels;
        int density = dm.widthPixels;
        int h1;
        int w1;
        int x_off;
        // Menu size and offset are picked by screen width in pixels: 1080 to 1439, 1440 and up, or
        // narrower. Height is read but not used in the choice.
        if (density >= 1080 && density < 1440) {
            h1 = 300;
            x_off = 180;
            w1 = 340;
            // A negative x offset moves the dropdown left of moreRL, e.g. -180 on a 1080-wide
            // screen.
            x_off = -x_off;
        } else if (density >= 1440) {
            h1 = 385;
            x_off = 200;
            w1 = 390;
            x_off = -x_off;
        } else {
            h1 = 200;
            x_off = 95;
            w1 = 210;
            x_off = -x_off;
        }
        // 弹出框h、w
        mTopRightMenu.setHeight(h1).setWidth(w1).showIcon(false)
                .dimBackground(true).needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE).addMenuList(menuItems)
                .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions follow the order items were added: 0 is patient record, 1 is
                        // blacklist.
                        switch (position) {
                            case 0:
                                gotoPatientRecord();
                                break;
                            case 1:
                                confirmAddBlackList();
                                break;
                            default:
                                break;
                        }
                    }
                }).showAsDropDown(moreRL, x_off, 0);
    }

    /**
     * 加入黑名单确认弹窗
     */
    private void confirmAddBlackList() {
        existDialog = new DialogSelect(context,
                "确定加入黑名单吗？","", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        sendHideInviteDoctor();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 路由到患者病历页面
     */
    private void gotoPatientRecord() {
        if (patient != null) {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            intent.putExtra("userId", patient.getAccountNo());
            // Appending "" passes guest as a string, so a null value arrives as "null".
            intent.putExtra("guest", patient.getGuest() + "");
            intent.setClass(context, PatientRecordActivity.class);
            intent.putExtra("isShow", false);
            intent.putExtra("groupNo", groupNo != null ? groupNo : "");
            intent.putExtra("groupType", groupType != null ? groupType : "");
            startActivity(intent);
        }
    }

    /**
     * 拉黑患者
     */
    private void sendHideInviteDoctor() {
        new addPatientToBlackListThread().start();
    }

    protected void requestCallPermission() {
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.CALL_PHONE);
        // Request code 3 marks the phone-call permission result.
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 3);
    }

    private DialogSelect privacyDialog;
    private void showCallPhonePermissionByBand(java.lang.String func) {
        java.lang.String tip = func + "，需要您授权：";
        tip += "\n拨打电话权限；";
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.rl_confirm:
                                privacyDialog.dismiss();
                                requestCallPermission();
                                break;
                            case R.id.rl_cancel:
                                privacyDialog.dismiss();
                                break;
                        }
                    }
                });
        privacyDialog.show();
    }

    // 相机、相册权限赋权
    protected void requestCameraPermission() {
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.CAMERA);
        // From API 33, image access is READ_MEDIA_IMAGES instead of the storage permissions; the
        // string name is used directly.
        if (Build.VERSION.SDK_INT >= 33) {
            list.add("android.permission.READ_MEDIA_IMAGES");
        }else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Camera and audio requests share request code 100, so the result handler cannot tell them
        // apart by code alone.
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 100);
    }

    private void showCameraPermissionByBand(java.lang.String func) {
        java.lang.String tip = func + "，需要您授权：";
        tip += "\n相机权限；";
        // The storage line in the tip matches the storage permissions requested only below API 33.
        if (Build.VERSION.SDK_INT < 33) {
            tip += "\n存储权限；";
        }
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                privacyDialog.dismiss();
                                requestCameraPermission();
                                break;
                            case R.id.rl_cancel:
                                privacyDialog.dismiss();
                                break;
                        }
                    }
                });
        privacyDialog.show();
    }

    private void showAudioPermissionByBand() {
        java.lang.String tip = "发送语音，需要您授权：";
        tip += "\n麦克风权限；";
        if (Build.VERSION.SDK_INT < 33) {
            tip += "\n存储权限；";
        }
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                privacyDialog.dismiss();
                                requestRecordAudioPermission();
                                break;
                            case R.id.rl_cancel:
                                privacyDialog.dismiss();
                                break;
                        }
                    }
                });
        privacyDialog.show();
    }

    protected void requestRecordAudioPermission() {
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < 33) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
        // All permission results go to PermissionUtils, which reports grants through
        // mPermissionGrant.
        PermissionUtils.getInstantce().requestPermissionsResult(this,
                requestCode, permissions, grantResults, mPermissionGrant);
    }
}
