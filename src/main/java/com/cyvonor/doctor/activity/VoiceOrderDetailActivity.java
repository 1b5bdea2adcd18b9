/*
 * Shows a doctor one voice-consultation order and lets them reject it, choose a callback time, or
 * start the call. onCreate reads the login name from the "data" preferences and the order number
 * from the launching intent, then loadInquiryOrder starts a background thread. That thread posts
 * to the server, copies the JSON reply into this activity's fields and signals MyHandler, so
 * initView draws the page on the main thread. The reject and chat-info threads work the same way:
 * network work runs off the main thread, and results return as Bundle strings under message codes
 * 3, 4, 100 and 101. Results from the time-selection screen (request 1) and the call screen
 * (request 2) reload the order.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order state lives in plain fields. loadInquiryOrderThread writes them and initView reads
 * them. Message 2 is sent only after all writes, which is what orders the reads after the writes.
 */
public class VoiceOrderDetailActivity extends BaseActivity {
    private Context context;
    private Intent intent;
    /**
     * accountNo is the stored login name and is sent as fromAccountNo in every request.
     * patientAccountNo comes from the loaded order and is both the call target and an extra for
     * the call screen.
     */
    private String doctorAccountNo, accountNo, patientAccountNo;
    private String orderNo, orderName;
    private String medicalRecordId;
    private String status, statusName;
    private String fullname, sex, age, mobile, marriage;
    private String anamnesis, medicalHistory, funcStatus;
    private String chiefComplain;
    /**
     * Holds up to five picture paths (pic1 to pic5) from the medical record. It is cleared before
     * each refill, so a reload does not duplicate thumbnails.
     */
    private List<String> filePaths = new ArrayList<>();
    private Double voicePrice;
    /**
     * Together with voicePrice this forms the price label. For example, 30.0 and 15 give
     * "30元/15分钟".
     */
    private Integer voiceMinute;
    private Double totalPrice, needPayPrice;
    private String paymentNo;
    private MyHandler handler;
    private DialogSelect existDialog;
    /**
     * Raw JSON text of the server's "times" array, handed unparsed to the time-selection screen.
     */
    private String timeStr;
    /**
     * Shared by showPopupTips and both branches of afterRejectSuccess. Each call replaces it, so
     * onDestroy can only dismiss the most recent dialog.
     */
    private DialogMsgOpt forceDialog;
    private String voiceCommStatusName, voiceStartTime, voiceEndTime, voiceEstimatedStartTime, voiceEstimatedEndTime;
    /**
     * gotoAccept treats 0 as "no time chosen yet" and 1 to 9 as "call can be started". It stays
     * null until a reply containing voiceInfo has been parsed.
     */
    private Integer voiceCommStatus;


    /**
     * The annotation binds each view by id. Fields that also name click = "click" send their taps
     * to click(View).
     */
    @ViewInject(id = R.id.rl_status)
    private RelativeLayout statusRL;
    @ViewInject(id = R.id.tv_status)
    private TextView statusTV;
    @ViewInject(id = R.id.tv_patient_name)
    private TextView fullnameTV;
    @ViewInject(id = R.id.tv_anamnesis)
    private TextView anamnesisTV;
    @ViewInject(id = R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;
    @ViewInject(id = R.id.tv_other)
    private TextView otherTV;
    @ViewInject(id = R.id.tv_chiefComplain)
    private TextView chiefComplainTV;
    @ViewInject(id = R.id.rl_pic)
    private LinearLayout picsRL;
    @ViewInject(id = R.id.tv_pics)
    private TextView picsTV;
    @ViewInject(id = R.id.tv_time)
    private TextView timeTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomRL;
    @ViewInject(click = "click", id = R.id.rl_reject)
    private RelativeLayout rejectRL;
    @ViewInject(id = R.id.tv_reject)
    private TextView rejectTV;
    @ViewInject(click = "click", id = R.id.rl_accept)
    private RelativeLayout acceptRL;
    @ViewInject(id = R.id.tv_accept)
    private TextView acceptTV;
    private SharedPreferences sharedata;

    /**
     * Shows a success toast for each known request code. Code 100 matches the combined request
     * made in requestCameraPermission, and unknown codes show nothing.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(context, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is this activity itself, which is why it can be cast back to build MyHandler.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_order_detail);
        // The handler is created here on the main thread, so every message the worker threads post
        // runs on the UI thread. It keeps only a weak reference to the activity.
        handler = new MyHandler((VoiceOrderDetailActivity) context);

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty string when no login name has been stored.
        accountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        orderNo = intent.getStringExtra("orderNo");

        // The first load starts at creation. loadInquiryOrder shows a toast and does nothing more
        // if no orderNo was passed.
        loadInquiryOrder();
    }

    @Override
    protected void requestCameraPermission(){
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);

    }

    /**
     * Runs only from message 2, after a successful load. It first hides the loading dialog, then
     * fills every label from the fields.
     */
    private void initView() {
        hideLoadingDialog();

        // Each non-empty part gets a leading comma. For example, name "X", sex "男" and age "40"
        // render as "X,男,40岁".
        String sexAge = "";
        if (!TextUtils.isEmpty(sex)) {
            sexAge = sexAge + "," + sex;
        }
        if (!TextUtils.isEmpty(age)) {
            sexAge = sexAge + "," + age + "岁";
        }
        if (!TextUtils.isEmpty(marriage)) {
            sexAge = sexAge + "," + marriage;
        }
        // The "无" placeholder is written back into the field itself, so later renders keep it
        // until the next load overwrites it.
        if (TextUtils.isEmpty(anamnesis)) {
            anamnesis = "无";
        }
        if (TextUtils.isEmpty(medicalHistory)) {
            medicalHistory = "无";
        }
        if (TextUtils.isEmpty(chiefComplain)) {
            chiefComplain = "无";
        }

        fullnameTV.setText(fullname + sexAge);
        anamnesisTV.setText(anamnesis);
        medicalHistoryTV.setText(medicalHistory);

        chiefComplainTV.setText(chiefComplain);
        otherTV.setText(funcStatus != null ? funcStatus : "无");

        String timeContent="";
        // Both times must be non-blank and at least 16 characters long. The start keeps its first
        // 16 characters and the end keeps characters 11 to 15, joined by "-".
        if(!UtilString.isBlank(voiceEstimatedEndTime)&& !UtilString.isBlank(voiceEstimatedStartTime)){
            timeContent = voiceEstimatedStartTime.substring(0,16) + "-" +
                    voiceEstimatedEndTime.substring(11,16);
            timeTV.setText("回拨时间：" + timeContent);
            timeTV.setVisibility(View.VISIBLE);
        }

        if (voicePrice != null) {
            // intValue truncates the price, so 29.9 shows as 29.
            priceTV.setText(voicePrice.intValue() + "元/" +voiceMinute + "分钟");
        }

        // status is set by every successful load, so it is non-null here. Only "paid", "consume"
        // and "cancel" change visibility; any other status leaves the layout defaults.
        if (status.equals("paid")) {//已支付 待接受 待拒绝
            bottomRL.setVisibility(View.VISIBLE);
            statusRL.setVisibility(View.VISIBLE);

            // Once a time is scheduled, rejecting is no longer offered. The accept button shows
            // "start call" in green only while the current time is inside the estimated window,
            // otherwise it shows the callback time in gray.
            if(voiceCommStatus!=null &&voiceCommStatus>0){
                statusTV.setText("待通话");

                rejectRL.setVisibility(View.GONE);
                Date currentTime =new Date();
                Date voiceStartTime = UtilDate.stringToDate(voiceEstimatedStartTime,UtilDate.SOMEDATEANDTIME_EN);
                Date voiceEndTime = UtilDate.stringToDate(voiceEstimatedEndTime,UtilDate.SOMEDATEANDTIME_EN);
                // The window is half-open: the start instant counts as inside and the end instant
                // does not.
                if( UtilDate.compareDates(currentTime,voiceStartTime)>=0 &&
                        UtilDate.compareDates(currentTime,voiceEndTime)<0){
                    acceptTV.setText("开始通话");
                    acceptRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                }else{
                    acceptTV.setText("回拨时间" + timeContent);
                    acceptRL.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
                }
            }else{
                timeTV.setVisibility(View.GONE);
                statusTV.setText(voiceCommStatusName);
            }
        } else if (status.equals("consume")) {
            bottomRL.setVisibility(View.GONE);
            statusRL.setVisibility(View.VISIBLE);

            statusTV.setText("已结束");
        } else if (status.equals("cancel")) {
            bottomRL.setVisibility(View.GONE);
            statusRL.setVisibility(View.VISIBLE);

            statusTV.setText("已取消");
        }


        // Clears earlier thumbnails so a reload after returning from another screen does not stack
        // them.
        picsRL.removeAllViews();
        if (this.filePaths != null && this.filePaths.size() > 0) {
            for (String filePath : this.filePaths) {
                ImageView imageView = ScreenUtil.createImageView(context, filePath);
                // The path travels in the view tag. The listener sends message 5 instead of
                // opening the preview directly, so the handler hides any loading dialog first.
                imageView.setTag(filePath);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Message message = handler.obtainMessage(5);
                        message.getData().putString("picPath", view.getTag().toString());
                        handler.sendMessage(message);
                    }
                });

                picsRL.addView(imageView);
            }

            picsRL.setVisibility(View.VISIBLE);
            picsTV.setVisibility(View.GONE);
        } else {
            picsRL.setVisibility(View.GONE);
            picsTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached through message 3 from either a failed load or a failed reject request.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    private void showPopupTips(String msg) {
        // Blank messages are ignored, so no empty dialog appears.
        if (UtilString.isBlank(msg)) {
            return;
        }
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.rl_confirm_btn) {//确定
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Handles messages on the main thread. It exits if the activity has already been collected,
     * hides the loading dialog for every message, then dispatches by code: 5 preview, 2 render,
     * 100 chat info, 4 reject result, 101 error popup, 3 load error.
     */
    static class MyHandler extends Handler {
        WeakReference<VoiceOrderDetailActivity> mActivity;

        MyHandler(VoiceOrderDetailActivity activity) {
            mActivity = new WeakReference<VoiceOrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoiceOrderDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (activity != null) activity.hideLoadingDialog();
            switch (msg.what) {
                case 5://浏览图片
                    activity.gotoViewPic(msg.getData().getString("picPath"));
                    break;
                case 2:
                    activity.initView();
                    break;
                case 100:
                    activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    activity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 101:
                    activity.showPopupTips(msg.getData().getString("errorMsg"));
                    break;

                case 3:
                    activity.loadError();
                    break;
            }
        }
    }

    /**
     * Passes the same path as both the full image and the small image to the preview screen, with
     * "isDemo" set to "N".
     */
    private void gotoViewPic(String picPath) {
        Intent intent = new Intent(this, PicturePreviewActivity.class);
        intent.putExtra("url", picPath);
        intent.putExtra("smallPath", picPath);
        intent.putExtra("isDemo", "N");
        startActivity(intent);
    }

    /**
     * Parses the chat-info reply. Any errorCode other than "ACK" shows errorMsg in a popup. A
     * missing key throws JSONException, which is only logged, so the user sees nothing.
     */
    private void afterLoadChatInfoSuccess(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject jo = new JSONObject(resultJsonStr);
            String errorCode = jo.getString("errorCode");
            String errorMsg = jo.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                showPopupTips(errorMsg);
            } else {
                Long chatId = jo.getLong("chatId");
                String startTime = jo.getString("startTime");
                String endTime = jo.getString("endTime");
                String userSign = jo.getString("userSign");
                Integer doctorJoined = jo.getInt("doctorJoined");
                Integer patientJoined = jo.getInt("patientJoined");

                // Opens the call screen with request code 2. When it returns RESULT_OK with data,
                // onActivityResult reloads the order so the status reflects the finished call.
                Intent intent = new Intent();
                intent.setClass(context, VedioCallActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("orderType", "voiceComm");
                // The server's long chatId is narrowed to an int room id.
                intent.putExtra("roomId", chatId.intValue());
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("userSign", userSign);
                intent.putExtra("doctorJoined", doctorJoined != null ? doctorJoined.intValue() : 0);
                intent.putExtra("patientJoined", patientJoined != null ? patientJoined.intValue() : 0);
                startActivityForResult(intent, 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank replies, such as a null from a failed post, are ignored. Replies without errorCode are
     * ignored too. Both branches show the server's "message" field, not "errorMsg".
     */
    private void afterRejectSuccess(String resultJsonStr) {
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(resultJsonStr);
            if (jo.has("errorCode")) {
                String errorCode = jo.getString("errorCode");
                String message = jo.getString("message");
                if ("ACK".equals(errorCode)) {
                    // On "ACK", confirming the dialog returns RESULT_OK and closes this screen, so
                    // the caller can refresh its list. On any other code, the dialog only closes.
                    forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int id = view.getId();
                            if (id == R.id.rl_confirm_btn) {//确定
                                forceDialog.dismiss();

                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    });
                    forceDialog.show();
                } else {
                    forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int id = view.getId();
                            if (id == R.id.rl_confirm_btn) {//确定
                                forceDialog.dismiss();
                            }
                        }
                    });
                    forceDialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives taps from the injected views and dispatches by view id.
     */
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.toback) {//返回
            finish();
        } else if (id == R.id.rl_reject) {//拒绝
            gotoReject();
        } else if (id == R.id.rl_accept) {//接受或继续
            gotoAccept();
        }
    }

    /**
     * On Android 6.0 and later, audio permission is checked first. If it is missing, a request is
     * made and the method returns, so the doctor must tap again after granting.
     */
    private void gotoAccept() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED){// 录音权限 检测
                requestRecordAudioPermission();
                return;
            }
        }

        // A status of 0 opens time selection under request 1. Values 1 to 9 fetch chat info and
        // start the call. Values of 10 or more do nothing.
        if (voiceCommStatus == 0) {//去选时间
            Intent intent = new Intent();
            intent.setClass(context, VoiceCommSelectTimeActivity.class);
            intent.putExtra("timeStr", timeStr);
            intent.putExtra("orderNo", orderNo);
            startActivityForResult(intent, 1);
        } else if(voiceCommStatus>0&&voiceCommStatus<10) {//发起通话
            showLoadingDialog();
            new loadChatInfo().start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    loadInquiryOrder();

                    int callback = data.getIntExtra("callback", 0);
                    if (callback == 1) {
                        showLoadingDialog();
                        new loadChatInfo().start();
                    }

                    break;
                }
                case 2:
                    loadInquiryOrder();
                    break;
            }
        }
    }

    /**
     * Asks for confirmation first. Only the confirm button shows the "processing" loading dialog
     * and starts the reject request.
     */
    private void gotoReject() {
        existDialog = new DialogSelect(context, "确定拒绝用户申请吗？", "", "确定", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();

                                showLoadingDialog("处理中");
                                new cancelOrderThread().start();
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    private void loadInquiryOrder() {
        // Guards every reload, including those from onActivityResult, against a missing order
        // number.
        if (Util.isEmpty(orderNo)) {
            Toast.makeText(context, "订单不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        new loadInquiryOrderThread().start();
    }


    /**
     * Posts fromAccountNo and orderNo. On an "ACK" reply it fills the fields, sends message 2 and
     * returns. A null result, any other code, or a missing key (a JSONException caught below) all
     * fall through to message 3.
     */
    private class loadInquiryOrderThread extends Thread {
        @Override
        public void run() {
            Map<String, String> maps;
            String url;
            String result;
            WebRequestUtils webRequestUtils;
            try {
                url = "https://m.clinic.example/gateway/getVocieCommOrderDetail.action";


                webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                maps = new HashMap<String, String>();
                maps.put("fromAccountNo", accountNo);
                maps.put("orderNo", orderNo);

                result = webRequestUtils.synPost(url, maps);
                if (result != null) {
                    Log.e("收到明细列表", result);
                    JSONObject jo = new JSONObject(result);
                    String errorCode = jo.getString("errorCode");

                    if (errorCode != null && errorCode.equals("ACK")) {
                        //读取订单信息
                        JSONObject orderJO = jo.getJSONObject("order");
                        fullname = orderJO.getString("fullName");
                        sex = orderJO.getString("sex");
                        age = orderJO.getString("age");
                        marriage = orderJO.getString("marriage");

                        status = orderJO.getString("status");
                        statusName = orderJO.getString("statusName");
                        patientAccountNo = orderJO.getString("patientAccountNo");
                        //读取订单信息

                        //读取病历资料
                        JSONObject medicalRecordJO = orderJO.getJSONObject("medicalRecord");
                        chiefComplain = medicalRecordJO.getString("chiefComplain");

                        // filePaths is cleared on this worker thread and read by initView on the
                        // main thread. The message 2 handoff is what orders the two.
                        filePaths.clear();
                        if (!UtilString.isBlank(medicalRecordJO.getString("pic1"))) {
                            filePaths.add(medicalRecordJO.getString("pic1"));
                        }
                        if (!UtilString.isBlank(medicalRecordJO.getString("pic2"))) {
                            filePaths.add(medicalRecordJO.getString("pic2"));
                        }
                        if (!UtilString.isBlank(medicalRecordJO.getString("pic3"))) {
                            filePaths.add(medicalRecordJO.getString("pic3"));
                        }
                        if (!UtilString.isBlank(medicalRecordJO.getString("pic4"))) {
                            filePaths.add(medicalRecordJO.getString("pic4"));
                        }
                        if (!UtilString.isBlank(medicalRecordJO.getString("pic5"))) {
                            filePaths.add(medicalRecordJO.getString("pic5"));
                        }

                        //读取病历资料

                        //读取ActualPatient信息
                        JSONObject actualPatientJO = orderJO.getJSONObject("actualPatient");
                        anamnesis = actualPatientJO.getString("anamnesis");
                        medicalHistory = actualPatientJO.getString("medicalHistory");
                        // Builds three parts joined by "、": liver, renal, then pregnancy. A value
                        // of 1 gives the flagged text, and 0 or a missing key gives "无". For
                        // example, liver 1, renal 0 and pregnancy missing give "异常、无、无".
                        funcStatus = "";
                        if (actualPatientJO.has("liverFunction")) {
                            if (actualPatientJO.getInt("liverFunction") == 1) {
                                funcStatus += "异常";
                            } else {
                                funcStatus += "无";
                            }
                        } else {
                            funcStatus += "无";
                        }

                        if (actualPatientJO.has("renalFunction")) {
                            if (actualPatientJO.getInt("renalFunction") == 1) {
                                funcStatus += "、异常";
                            } else {
                                funcStatus += "、无";
                            }
                        } else {
                            funcStatus += "、无";
                        }

                        if (actualPatientJO.has("inPregnancy")) {
                            if (actualPatientJO.getInt("inPregnancy") == 1) {
                                funcStatus += "、备孕中";
                            } else {
                                funcStatus += "、无";
                            }
                        } else {
                            funcStatus += "、无";
                        }
                        //读取ActualPatient信息

                        if (orderJO.has("voiceInfo")) {
                            JSONObject voiceInfoJO = orderJO.getJSONObject("voiceInfo");
                            voiceCommStatus = voiceInfoJO.getInt("voiceCommStatus");
                            voiceCommStatusName = getJsonString(voiceInfoJO, "voiceCommStatusName");
                            voiceEstimatedStartTime = getJsonString(voiceInfoJO, "voiceEstimatedStartTime");
                            voiceEstimatedEndTime = getJsonString(voiceInfoJO, "voiceEstimatedEndTime");
                            voiceStartTime = getJsonString(voiceInfoJO, "voiceStartTime");
                            voiceEndTime = getJsonString(voiceInfoJO, "voiceEndTime");
                            // Unlike the text fields read through getJsonString, voicePrice,
                            // voiceMinute and voiceCommStatus are required inside voiceInfo, and a
                            // missing one fails the whole load.
                            voicePrice = voiceInfoJO.getDouble("voicePrice");
                            voiceMinute = voiceInfoJO.getInt("voiceMinute");
                        }

                        if (jo.has("times")) {
                            timeStr = jo.getJSONArray("times").toString();
                        }

                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every path that did not return after a successful parse ends here and shows the
            // load-error toast.
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Returns the value for key, or "" when the key is absent or getString throws. This lets
     * optional time fields reach UtilString.isBlank checks as empty.
     */
    private String getJsonString(JSONObject jo, String key) {
        try {
            if (jo.has(key)) {
                return jo.getString(key);
            }
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Sends the doctor's reject request. Whatever the server returns, even null, goes to message
     * 4, and afterRejectSuccess ignores blank replies. An exception sends message 3, which shows
     * the generic load-error toast.
     */
    private class cancelOrderThread extends Thread {
        @Override
        public void run() {
            Map<String, String> maps;
            String url;
            String result;
            WebRequestUtils webRequestUtils;
            try {
                url = "https://m.clinic.example/gateway/doctorRejectVoiceCommOrder.action";

                webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                maps = new HashMap<String, String>();
                maps.put("fromAccountType", "doctor");
                maps.put("fromAccountNo", accountNo);
                maps.put("orderNo", orderNo);

                result = webRequestUtils.synPost(url, maps);
                Log.e("请求返回", result);

                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);

                super.run();
            }
        }
    }

    /**
     * Asks the server for call details with the doctor as caller and the patient as callee. A
     * non-null reply goes to message 100. A null reply or an exception goes to message 101, whose
     * text is shown in a popup.
     */
    private class loadChatInfo extends Thread {
        @Override
        public void run() {
            super.run();

            Map<String, String> maps;
            String url;
            String result;
            WebRequestUtils webRequestUtils;
            try {
                url = "https://m.clinic.example/gateway/getDoctorVoiceCommChatInfo.action";

                webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                maps = new HashMap<String, String>();
                maps.put("fromAccountType", "doctor");
                maps.put("fromAccountNo", accountNo);
                maps.put("toAccountType", "patient");
                maps.put("toAccountNo", patientAccountNo);
                maps.put("optType", "caller");
                maps.put("orderNo", orderNo);

                result = webRequestUtils.synPost(url, maps);

                if (result != null) {
                    Message msg = handler.obtainMessage(100);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = handler.obtainMessage(101);
            msg.getData().putString("errorMsg", "获取通话信息失败");
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }

        super.onDestroy();
    }
}
