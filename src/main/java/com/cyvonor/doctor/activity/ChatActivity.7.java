package com.cyvonor.doctor.activity;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogRewardChatTimes;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.FileMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.VideoMessage;
import com.tencent.qcloud.timchat.utils.FileUtil;
import com.tencent.qcloud.ui.ChatInput;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<java.lang.String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private int type; //会话类型：单聊 或 群聊
    private java.lang.String identify;  //会话对方id，群聊时为群id
    private java.lang.String groupId; //消息模板分组id
    private java.lang.String groupType;   // 群类别
    private java.lang.String groupName;   // 群名称
    private java.lang.String doctorAccountNo; //医生账号
    private Uri fileUri;

    private java.lang.String patientAccountNo;
    private java.lang.String callNum; //通话手机号
    private FinalDb finalDb;
    private ChatInput input;  //消息输入框
    private TextView nicknameTV; //聊天对象昵称
    private ChatPresenter presenter; //chat逻辑处理
    private MyHandler handler;
    private Context context;
    private PopupWindow window;
    private java.lang.String templateId;

    private Patient patient;
    private ActualPatient currentActualPatient;
    private ArrayList<ActualPatient> actualPatientList;
    private java.lang.String apfullName;

    //相册选择的图片
    private ArrayList<java.lang.String> selectedPhotos = new ArrayList<>();

    // 音视频通话
    private Integer vedioModel; // 0语音通话 1视频通话

    /**
     * 处理各页面返回的结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<java.lang.String> list = null;
        if (resultCode == Activity.RESULT_OK) {
            // Request codes 233 and 666 both return a photo picker list under "SELECTED_PHOTOS".
            // This block runs before the request-code chain below and is separate from it.
            if (requestCode == 233 || requestCode == 666) {
                if (data != null) {
                    list = (ArrayList<java.lang.String>) data.getStringArrayListExtra("SELECTED_PHOTOS");
                }

                // The previous selection is cleared even when the result carries no list, so an
                // empty or missing result queues nothing.
                selectedPhotos.clear();

                if (list != null) {
                    selectedPhotos.addAll(list);
                }

                int i = 1;
                if (selectedPhotos != null && selectedPhotos.size() > 0) {
                    for (java.lang.String picPath : selectedPhotos) {
                        android.os.Message m = handler.obtainMessage(50);
                        m.getData().putString("picPath", picPath);
                        // Each selected photo is queued as its own handler message 50, spaced 2
                        // seconds apart: the first after 2000 ms, the second after 4000 ms, and so
                        // on. Three photos therefore finish queuing after 6 seconds, so the sends
                        // do not all start at once.
                        handler.sendMessageDelayed(m, 2000 * i);
                        i++;
                    }
                }
            }
        }

        // From here on, each branch handles exactly one request code. The photo-list branch above
        // has already run for 233 and 666, and none of the codes below match those.
        if (requestCode == 100) {
            // 启动相机返回照片
            if (resultCode == RESULT_OK && fileUri != null) {
                showImagePreview(fileUri.getPath());
            }
        } else if (requestCode == 200) {
            // 相册
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    showImagePreview(FileUtil.getFilePath(this, data.getData()));
                }
            }
        } else if (requestCode == 300) {
            // 文件
            if (resultCode == RESULT_OK) {
                sendFile(FileUtil.getFilePath(this, data.getData()));
            }
        } else if (requestCode == 400) {
            // 图片预览界面返回
            if (resultCode == RESULT_OK) {
                boolean isOri = data.getBooleanExtra("isOri", false);
                java.lang.String path = data.getStringExtra("path");
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    // Images are limited to 100 MB here, while sendFile limits other files to 10
                    // MB. A zero-length file counts as missing and gets the not-exist message.
                    if (file.length() > 100 * 1024 * 1024) {
                        Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
                    } else {
                        Message message = new ImageMessage(path, isOri);
                        presenter.sendMessage(type, identify, message.getMessage());
                    }
                } else {
                    Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 500) {
            // 视频录制完成返回
            if (resultCode == RESULT_OK) {
                java.lang.String videoPath = data.getStringExtra("videoPath");
                java.lang.String coverPath = data.getStringExtra("coverPath");
                long duration = data.getLongExtra("duration", 0);
                Message message = new VideoMessage(videoPath, coverPath, duration);
                presenter.sendMessage(type, identify, message.getMessage());
            }
        } else if (requestCode == 12) { // 开药方
            if (data == null) {
                return;
            }
            java.lang.String content = data.getStringExtra("content");
            if (UtilString.isBlank(content)) {
                return;
            }
            // A processingWay of -1 means the granule and Western/patent-medicine choices send no
            // processing way. Any label that is not listed falls back to processingWay 0 with an
            // empty drugType.
            int processingWay = -1;
            java.lang.String drugType = "";
            if (content.equals("中药饮片")) {
                drugType = "ZY";
                processingWay = 0;
            } else if (content.equals("丸散膏丹胶囊")) {
                drugType = "ZY";
                processingWay = 3;
            } else if (content.equals("中药颗粒剂")) {
                drugType = "KLJ";
            } else if (content.equals("西药及中成药")) {
                drugType = "ZCY";
            } else {
                processingWay = 0;
            }

            Intent intent = new Intent();
            intent.putExtra("drugType", drugType);
            intent.putExtra("processingWay", processingWay);

            // If there is no patient, only the fixed flags below go to the prescription screen.
            // When a current actual patient exists, its fields are used instead of the account
            // holder's. Each null field is sent as an empty string.
            if (patient != null) {
                intent.putExtra("patientAccountNo", patient.getAccountNo());
                if (currentActualPatient != null) {
                    intent.putExtra("actualPatientId", currentActualPatient.getActualPatientId() + "");
                    intent.putExtra("fullname", (currentActualPatient.getFullName()==null?"":currentActualPatient.getFullName()));
                    intent.putExtra("sex", (currentActualPatient.getSex()==null?"":currentActualPatient.getSex()));
                    intent.putExtra("age", (currentActualPatient.getAge()==null?"":currentActualPatient.getAge()+""));
                    intent.putExtra("ageInfo", (currentActualPatient.getAgeInfo()==null?"":currentActualPatient.getAgeInfo()+""));
                    intent.putExtra("diagnosis", (currentActualPatient.getLatestDiagnosis()==null?"":currentActualPatient.getLatestDiagnosis()+""));
                    intent.putExtra("actualPatientStatus", currentActualPatient.getStatus());
                } else {
                    intent.putExtra("fullname", (patient.getFullName()==null?"":patient.getFullName()));
                    intent.putExtra("sex", (patient.getSex()==null?"":patient.getSex()));
                    intent.putExtra("age", (patient.getAge()==null?"":patient.getAge()+""));
                }
            }
            intent.putExtra("isNew", true);
            intent.putExtra("addCommon", false);
            intent.putExtra("selectDrugFrist", true);

            // Group identifiers are forwarded only for assistant groups. For those, identify holds
            // the group id rather than a single peer id.
            if(groupType!=null && groupType.equals("assistant")){
                intent.putExtra("groupNo", identify);
                intent.putExtra("groupType", groupType);
                intent.putExtra("groupName", groupName);
            }

            intent.setClass(context, PrescriptionAddActivity.class);
            intent.putExtra("entryClass", "Chat");
            // The prescription screen reports back under code 50, and the chain below ignores that
            // code.
            startActivityForResult(intent, 50);
        } else if (requestCode == 13) { // 付费解答设置
            showPaidAnswer();
        } else if (requestCode == 14) { // 音视频通话
            boolean hasPermission = true;
            // From API 33 (TIRAMISU) only camera and microphone are checked. Older versions also
            // need write-external-storage before a call can start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//相机权限、麦克风权限（检时音频录制权限）
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            // Without these permissions the call is not set up, and the user is shown the
            // permission explanation instead.
            if (!hasPermission) {
                showCameraPermissionByBand("音视频通话");
                return;
            }
            if (data != null) {
                java.lang.String content = data.getStringExtra("content");
                if (UtilString.isBlank(content)) {
                    return;
                }
                // Any other content leaves vedioModel unchanged, so the loader thread uses the
                // previous mode, or null if no mode was ever chosen.
                if (content.equals("视频通话")) {
                    vedioModel = 1;
                } else if (content.equals("语音通话")) {
                    vedioModel = 0;
                }
                new loadVedioChatInfo().start();
            }
        } else if (requestCode == 28) { // 消息模板
            // This local groupId shadows the field. The returned template group is read but never
            // stored.
            java.lang.String groupId = "";
            java.lang.String selectedContent = "";
            if (data != null) {
                groupId = data.getStringExtra("groupId");
                selectedContent = data.getStringExtra("content");
            }
            if (!TextUtils.isEmpty(selectedContent)) {
                input.setText(selectedContent);
                // The template popup is closed only when some content was actually inserted.
                if (window != null) {
                    window.dismiss();

                }
            }
        } else if (requestCode == 50
                || requestCode == 27) { // 返回
        } else if (requestCode == 121) { // 返回 相册选择图片并回传
            if (data != null) {
                java.lang.String path = data.getStringExtra("path");
                if (path != null && !path.equals("")) {
                    showImagePreview(path);
                }
            }
        } else if (requestCode == 124) { // 返回 BottomSelectDialogActivity
            java.lang.String content = data.getStringExtra("content");
            if (UtilString.isBlank(content)) {
                return;
            }
            // The chosen label is matched by rebuilding each label exactly the way
            // showActualPatientSelect builds it: name, then sex, then age followed by "岁". If
            // either format changes, the other must change with it, or no patient will match.
            if (actualPatientList != null && actualPatientList.size() > 0) {
                for (ActualPatient ap : actualPatientList) {
                    java.lang.String fullName = ap.getFullName();
                    if (!UtilString.isBlank(ap.getSex())) {
                        fullName += (" " + ap.getSex());
                    }
                    if (ap.getAge() != null && ap.getAge() > 0) {
                        fullName += (" " + ap.getAge() + "岁");
                    }
                    // If two patients produce the same label, the first one in the list wins. The
                    // list is ordered by actualPatientId descending.
                    if (fullName.equals(content)) { // 选择了该有效用户
                        gotoMedicalService(ap.getActualPatientId(), fullName);
                        break;
                    }
                }
            }
        } else if (requestCode == 125) { // 返回 转诊
            if (data != null) {
                java.lang.String toAccountNo = data.getStringExtra("toAccountNo");
                java.lang.String toDoctorName = data.getStringExtra("toDoctorName");

                if (UtilString.isBlank(toAccountNo)) {
                    return;
                }

                Intent app_intent = new Intent();

                app_intent.setClass(this, ReferralRecordAddActivity.class);
                app_intent.putExtra("toAccountNo", toAccountNo);
                app_intent.putExtra("toDoctorName", toDoctorName);

                // Referrals started from chat always use record type "0" and "patient" as the
                // source, with an empty actual-patient id and info.
                app_intent.putExtra("recordType", "0");

                app_intent.putExtra("patientAccountNo", patientAccountNo);
                app_intent.putExtra("actualPatientInfo", "");
                app_intent.putExtra("actualPatientId", "");

                app_intent.putExtra("fromType", "patient");

                startActivity(app_intent);
            }
        } else if (requestCode == 126) { // 返回 群聊信息
            if (data != null) {
                // 判断是否已退出群聊
                java.lang.String quitGroupNo = data.getStringExtra("quitGroupNo");
                // After leaving the group the activity closes, but the rename check below still
                // runs on this same result.
                if (UtilString.isNotBlank(quitGroupNo)) {
                    finish();
                }

                // 群名修改成功
                boolean nameEdited = data.getBooleanExtra("nameEdited", false);
                if(nameEdited){
                    ChatGroup cg = getChatGroup(identify,doctorAccountNo);
                    if(cg!=null){
                        // The title shows the group name followed by its member count, for example
                        // "Ward A(5)".
                        nicknameTV.setText(cg.getName()+"("+cg.getMemberNum()+")");
                    }
                }
            }
        } else if (requestCode == 127) { // 快捷回复返回
            if (data != null) {
                java.lang.String content = data.getStringExtra("content");
                if (null == content) {
                    content = "";
                }

                input.setInputContent(content);
            }
        } else if (requestCode == 211 || requestCode == 212) { // 获取通话手机号
            if (null != data) {
                java.lang.String content = data.getStringExtra("content");
                if (UtilString.isBlank(content)) {
                    Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The number is formatted before it is saved and bound, so later steps only
                    // ever see the formatted form.
                    callNum = ScreenUtil.formatPhoneNum(content);
                    saveCallNum(); //保留当前的电话号
                    bindPhoneNum();
                }
            } else {
                Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 215) {//返回
        } else if (requestCode == 216) {
            (new loadChatVOThread()).start();
        } else if (requestCode == 217){//进入AI分析病情
            if(data!=null){
                java.lang.String chatSessionId = data.getStringExtra("chatSessionId");
                // The AI analysis screen opens only when a session id comes back. The title is
                // built from apfullName, for example "Zhang's AI病情分析".
                if(UtilString.isNotBlank(chatSessionId)){
                    Intent intent = new Intent(this, AIAssistantActivity.class);
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    intent.putExtra("title", apfullName + "的AI病情分析");
                    intent.putExtra("chatSessionId", chatSessionId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * This runs a blocking request off the UI thread and hands the JSON string to the handler as
     * message 3 under "chatVoStr". A null response or any exception posts nothing.
     */
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", patientAccountNo);
                params.put("toAccountNo", realDoctorNo);

                //聊天群编号
                java.lang.String groupNo_ = "";
                if(groupNo!=null) {
                    groupNo_ = groupNo;
                }
                params.put("groupNo", groupNo_);

                WebRequestUtils httpClient = WebRequestUtils.getInstance(context);
                java.lang.String response = httpClient.synPost("https://m.clinic.example/gateway/getChatVO2.action", params);
                if (response != null) {
                    android.os.Message msg = handler.obtainMessage(3);
                    msg.getData().putString("chatVoStr", response);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    //显示选择对话病人
    private void showActualPatientSelect() {
        if (TextUtils.isEmpty(patientAccountNo)) {
            return;
        }

        // The list is reloaded from the local database on every call, so it reflects the latest
        // sync. The result is never null.
        loadActualPatientsFromLocal();

        ArrayList<java.lang.String> sex_names = new ArrayList<>();
        for (ActualPatient ap : actualPatientList) {
            java.lang.String fullName = ap.getFullName();

            if (!UtilString.isBlank(ap.getSex())) {
                fullName += (" " + ap.getSex());
            }
            if (ap.getAge() != null && ap.getAge() > 0) {
                fullName += (" " + ap.getAge() + "岁");
            }

            // The label order here must match the parsing in the code-124 result branch.
            sex_names.add(fullName);
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", sex_names);
        intent.setClass(this, BottomSelectDialogActivity.class);
        // The selection comes back as request code 124.
        startActivityForResult(intent, 124);
    }

    //从本地库加载当前账号对应的病人
    private void loadActualPatientsFromLocal() {
        // 转义单引号，避免拼接到查询条件时出错
        java.lang.String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
        actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class,
                "patientAccountNo='" + accountNo + "'", "actualPatientId desc");
        // An empty list replaces null, so callers can iterate without a null check.
        if (actualPatientList == null) {
            actualPatientList = new ArrayList<>();
        }
    }

    private void showImagePreview(java.lang.String path) {
        // A null path, for example when the file path cannot be resolved from a Uri, is ignored.
        if (path == null) {
            return;
        }
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("path", path);
        // The preview reports back as code 400 with "path" and "isOri", which decide whether the
        // image is sent as the original.
        startActivityForResult(intent, 400);
    }

    private void sendFile(final java.lang.String path){
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()){
            // The 10 MB limit applies only to files sent as FileMessage. Images from the preview
            // screen use the separate 100 MB limit.
            if (file.length() > 10 * 1024 *1024) {
                Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
            } else{
                Message message = new FileMessage(path);
                presenter.sendMessage(type, identify, message.getMessage());
            }
        } else {
            Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadPatientInfo(java.lang.String accountNo) {
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("patientAccountNo", accountNo);
        params.put("fromAccountNo", doctorAccountNo);
        // The response arrives through this activity's CallBack<String> implementation.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getPatientV3.action", params, this);
    }

    /**
     * 快捷回复
     */
    private void showQuickReply() {
        Intent intent = new Intent();
        intent.setClass(context, MessageGroupActivity.class);
        startActivityForResult(intent, 127);
    }

    //获取医生消息模板分组
    private void getMsgTemplateGroups() {
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action", params, this);
    }

    //删除消息模板
    private void deleteMsgTempById() {
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("templateId", templateId);
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/delDoctorMsgTemplates.action", params, this);
    }

    private boolean mIsSend;
    private int mId;
    private java.lang.String mContent;

    /**
     * This overload is the same request without a progress bar.
     */
    private void getMsgTempById(boolean isSend, java.lang.String content, int id) {
        getMsgTempById(null, isSend, content, id);
    }

    private void getMsgTempById(ProgressBar progressBar, boolean isSend, java.lang.String content, int id) {
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // These three values are kept in fields because the response comes back asynchronously.
        // The callback reads them to decide what to do with the templates.
        mIsSend = isSend;
        mContent = content;
        mId = id;

        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        // A null groupId is sent as empty, presumably so the server does not filter by group.
        params.put("groupId", null == groupId ? "" : groupId);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action", params, this);
    }

    private DialogRewardChatTimes chatTimesDialog;
    private void rewardChatTimes() {
        // The dialog's starting count is never below 1.
        if (chatTimes <= 0) {
            chatTimes = 1;
        }
        chatTimesDialog = new DialogRewardChatTimes(context, chatTimes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        chatTimesDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        chatTimesDialog.dismiss();
                        // The count is read after dismiss. A null or non-positive count is
                        // rejected before the request thread starts.
                        rewardChatTimes = chatTimesDialog.getContent();
                        if (rewardChatTimes == null || rewardChatTimes <= 0) {
                            Toast.makeText(context, "请设置赠送条数", Toast.LENGTH_SHORT).show();
                        } else {
                            new RewardChatTimesThread().start();
                        }
                        break;
                }
            }
        });
        chatTimesDialog.show();
    }

    //赠送条数
    private Integer rewardChatTimes;
    private Integer chatTimes;

    private void goBack(){
        // The unsent input is saved as a draft before the screen closes, so it can be restored the
        // next time this conversation is opened.
        presenter.saveDraft(input.getText().toString());
        finish();
    }
}
