/*
 * Shows an intro screen for a voice or video call with a patient, and its title, button text and
 * picture follow the vedioModel extra. Tapping agree checks runtime permissions. If any is
 * missing, showVedioPermission is called and nothing else happens. Otherwise startCall shows a
 * loading dialog and runs a worker thread that posts the doctor and patient accounts and the mode,
 * then hands the reply to MyHandler on the main thread. On an "ACK" reply the handler opens
 * VedioCallActivity with the room details, and on any other outcome it shows a message dialog.
 * accountNo, patientAccountNo, vedioModel and handler are set in onCreate and read later by that
 * thread.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields read by the call flow are filled once in onCreate, so startCall depends on onCreate
 * having run.
 */
public class VedioCallIntroActivity extends BaseActivity {
    private Intent intent;
    private Context context;
    private SharedPreferences sharedata;
    private MyHandler handler;
    private String accountNo;
    private String patientAccountNo;
    private Integer vedioStatus;

    @ViewInject(id = R.id.tv_title)
    private TitleTextView pageTitleTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomRL;

    @ViewInject(click = "click",id = R.id.rl_agree)
    private RelativeLayout agreeRL;

    @ViewInject(id = R.id.iv_intro)
    private ImageView introIV;

    @ViewInject(id = R.id.tv_start)
    private TextView startTV;

    /**
     * Read from the launching intent. Any value other than 1, including a missing extra, is
     * treated as voice.
     */
    private Integer vedioModel;//默认为0   0：语音 1：视频

    private List<String> filePaths = new ArrayList<String>();

    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Holds the activity itself and is used for toasts, dialogs, resources and permission
        // checks.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_call_intro);

        // Created on the main thread, so messages sent from the worker thread are handled on the
        // UI thread.
        handler = new MyHandler(this);
        // The doctor's login name from the "data" preferences, or "" when absent. It is sent as
        // fromAccountNo.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        // getIntExtra returns 0 when the extra is missing. The value is then boxed into
        // vedioModel.
        vedioModel = intent.getIntExtra("vedioModel",0);

        // vedioModel is unboxed here, so this compares values and not references.
        if (vedioModel == 1) {
            pageTitleTV.setText("视频沟通");
            startTV.setText("发起视频通话");
            introIV.setImageDrawable(context.getResources().getDrawable(R.drawable.videocall_intro_3x));
        } else {
            pageTitleTV.setText("语音沟通");
            startTV.setText("发起语音通话");
            introIV.setImageDrawable(context.getResources().getDrawable(R.drawable.voicecall_intro_3x));
        }
    }

    /**
     * 融合申请录音，相机权限
     */
    @Override
    protected void requestCameraPermission() {
        // Asks for camera and microphone together. Storage permissions are added only below API 33
        // (TIRAMISU), and the request uses code 100.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);
    }

    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(context, "【麦克风】权限授权成功", Toast.LENGTH_SHORT).show();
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


    private void loadError(){
        hideLoadingDialog();
        Toast.makeText(context,"获取数据失败",Toast.LENGTH_SHORT).show();
    }

    /**
     * A blank or null message shows nothing. Each call builds a new dialog and replaces the
     * forceDialog reference, so onDestroy only dismisses the latest one.
     */
    private void showPopupTips(String str){
        if(UtilString.isBlank(str)){
            return;
        }
        // Only the confirm button closes the dialog. Clicks from other views fall to the default
        // branch.
        forceDialog = new DialogMsgOpt(context, str,
                "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        forceDialog.show();
    }

    private void gotoViewPic(String picPath){
        // The same path is passed as both the full and the small image.
        Intent intent =new Intent(this, PicturePreviewActivity.class);
        intent.putExtra("url", picPath);
        intent.putExtra("smallPath", picPath);
        intent.putExtra("isDemo", "N");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so that their windows do not outlive the
        // activity.
        if(existDialog != null){
            existDialog.dismiss();
        }
        if(forceDialog != null){
            forceDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Target of the click attribute in the ViewInject annotations on the back and agree views.
     */
    public void click(View v){
        switch (v.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.rl_agree:
                gotoAgree();
                break;
        }
    }

    private void gotoAgree(){
        // On API 31 (S) and above, READ_PHONE_STATE and BLUETOOTH_CONNECT are also required. A
        // single missing permission blocks the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                showVedioPermission("语音、视频沟通");
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                showVedioPermission("语音、视频沟通");
                return;
            }
        }
        // Reached only when every permission checked above is granted.
        startCall();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called on the main thread through handler code 100, after the loading dialog has already
     * been hidden. An empty reply returns silently. Any missing key makes getString, getLong or
     * getInt throw JSONException, which is only printed, so no call screen opens.
     */
    private void afterLoadChatInfoSuccess(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(jsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            // Only an errorCode of exactly "ACK" counts as success. Anything else shows errorMsg,
            // and a blank errorMsg shows nothing.
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                showPopupTips(errorMsg);
                return;
            }
            // Narrowed to int for roomId, and larger ids wrap. For example, 4294967297 becomes 1.
            Long chatId = jsonObject.getLong("chatId");
            String startTime = jsonObject.getString("startTime");
            String endTime = jsonObject.getString("endTime");
            String userSign = jsonObject.getString("userSign");
            // getInt returns a primitive that is boxed here, so both flags are non-null once
            // parsing succeeds.
            Integer doctorJoined = jsonObject.getInt("doctorJoined");
            Integer patientJoined = jsonObject.getInt("patientJoined");
            String toUserName = jsonObject.getString("toUserName");
            String toUserPic = jsonObject.getString("toUserPic");
            String orderNo = jsonObject.getString("orderNo");
            String detailId = jsonObject.getString("detailId");

            Intent intent = new Intent();
            intent.setClass(context, VedioCallActivity.class);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("orderNo", orderNo);
            intent.putExtra("detailId", detailId);
            // Fixed order type for every call started from this screen.
            intent.putExtra("orderType", "vedioWorkTime");
            intent.putExtra("roomId", chatId.intValue());
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("userSign", userSign);
            intent.putExtra("doctorJoined", doctorJoined != null ? doctorJoined : 0);
            intent.putExtra("patientJoined", patientJoined != null ? patientJoined : 0);
            intent.putExtra("toUserName", toUserName);
            intent.putExtra("toUserPic", toUserPic);
            // Passes on the same mode so the call screen matches the voice or video choice made
            // here.
            intent.putExtra("vedioModel", vedioModel);
            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Static and holding only a weak reference, so pending messages do not keep a finished
     * activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<VedioCallIntroActivity> mActivity;

        MyHandler(VedioCallIntroActivity activity) {
            mActivity = new WeakReference<VedioCallIntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VedioCallIntroActivity context = mActivity.get();
            // Once the activity has been collected, the message is dropped.
            if (context == null) return;
            if (context != null) {
                // The loading dialog is hidden before any case is handled, so it closes on success
                // and on failure.
                context.hideLoadingDialog();
            }
            // 100 carries the raw reply and 101 carries an error text, and both are posted by
            // loadChatInfo. 3 shows a generic load error and 5 opens a picture preview.
            switch(msg.what){
                case 3:
                    context.loadError();
                    break;
                case 100:
                    context.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 101:
                    context.showPopupTips(msg.getData().getString("errorMsg"));
                    break;
                case 5:
                    context.gotoViewPic(msg.getData().getString("picPath"));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Each tap that passes the permission checks starts a new thread and a new request. The
     * loading dialog stays up until the handler gets a message.
     */
    private void startCall() {
        showLoadingDialog();
        loadChatInfo lci = new loadChatInfo();
        lci.start();
    }

    /**
     * An inner class, so it reads the activity's accountNo, patientAccountNo, vedioModel and
     * handler directly.
     */
    private class loadChatInfo extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("toAccountType", "patient");
                params.put("toAccountNo", patientAccountNo);
                params.put("optType", "caller");
                // Fixed values that identify the caller side and the call option on the server.
                params.put("opt", "shengwang");
                // Sent as text, "0" for voice or "1" for video.
                params.put("vedioModel", vedioModel + "");
                params.put("addByDoctor", "1");
                // synPost is a blocking call, so it runs on this worker thread and not on the UI
                // thread.
                WebRequestUtils httpUtil = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = httpUtil.synPost("https://api.example/gateway/getDoctorVedioWorkTimeChatInfo.action", params);
                // A non-null reply is forwarded as is, and its errorCode is judged later on the
                // main thread.
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(100);
                    msg.getData().putString("resultJsonStr",resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the reply is null or the request threw. The UI then gets a fixed
            // failure message through code 101.
            Message msg = handler.obtainMessage(101);
            msg.getData().putString("errorMsg","获取通话信息失败");
            handler.sendMessage(msg);
        }
    }
}
