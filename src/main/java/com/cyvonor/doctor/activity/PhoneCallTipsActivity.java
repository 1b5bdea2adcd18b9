/*
 * Runs the screen a doctor uses to call a patient through a number-privacy service, where the
 * phone dials a virtual number the server returns. onCreate reads the logged-in account, the saved
 * calling number and the cached doctor JSON from the "data" preferences, takes the patient and
 * order fields from the intent, shows both avatars and asks the server for tips. The tips response
 * arrives in onSuccess and is posted to MyHandler, which fills the list on the main thread. The
 * call button checks telephony permissions, then either opens an existing order or settles on the
 * doctor's own number and binds it on a background thread. The bind reply comes back through
 * MyHandler as message 210 and starts the call.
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
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own WebRequestUtils callback, so onSuccess receives the loadServiceSetting
 * response and tells responses apart by the URL passed back.
 */
public class PhoneCallTipsActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;

    @ViewInject(id = R.id.iv_doctor_pic)
    private MyRoundImageView2 doctorIconIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorNameTV;

    @ViewInject(id = R.id.tv_fullname)
    private TextView fullnameTV;
    @ViewInject(id = R.id.iv_patient)
    private MyRoundImageView2 patientIV;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.btn_call)
    private Button callBtn;
    /**
     * existDialog and forceDialog each hold only the most recently created dialog of their kind.
     * Creating a new one overwrites the reference, and onDestroy dismisses only what these fields
     * hold at that moment.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    /**
     * The adapter is built on this exact list object. initConsultTipsView therefore clears and
     * refills it in place; assigning a new list would leave the adapter showing the old one.
     */
    private List<ExpressInfo> expressList = new ArrayList<>();
    private TipsAdapter adapter;
    private ListView rewardsLV;

    /**
     * Created in onCreate on the main thread, so messages posted from the request callback or the
     * bind thread are handled on the UI thread.
     */
    private MyHandler handler;

    private Doctor doctor;
    private Patient patient;
    private String patientAccountNo;

    private SharedPreferences sharedata;
    private ImageDownLoader mImageDownLoader;
    private String doctorAccountNo;
    /**
     * The doctor's own phone number used to place the call. It is loaded from preferences per
     * account, replaced by a picked or typed number, and persisted by saveCallNum.
     */
    private String callNum;
    private String secretPrice = "";
    private String secretTips = "";
    private String phoneCallOrderNo;
    /**
     * A value above zero makes the call button open the existing order instead of binding a new
     * call.
     */
    private int phoneCallNum = 0;
    /**
     * Forms part of the preference key that records whether the secret-call tips were accepted, so
     * that flag is kept per doctor and per secretNum.
     */
    private String secretNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_tips);
        context = PhoneCallTipsActivity.this;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Keyed by account, so each logged-in doctor keeps a separate saved calling number.
        callNum = sharedata.getString("phone_call_num_" + doctorAccountNo, "");

        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        // If the cached doctor JSON is missing or fails to parse, doctor stays null and initView
        // skips the doctor name and icon.
        String doctorJsonStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorJsonStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJsonStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        Intent intent = getIntent();
        // Missing extras leave phoneCallNum at 0 and the string fields null. With phoneCallNum at
        // 0, the call button takes the bind path.
        patient = (Patient) intent.getSerializableExtra("patient");
        phoneCallNum = intent.getIntExtra("phoneCallNum", 0);
        phoneCallOrderNo = intent.getStringExtra("phoneCallOrderNo");

        patientAccountNo = intent.getStringExtra("patientAccountNo");
        secretPrice = intent.getStringExtra("secretPrice");
        secretTips = intent.getStringExtra("secretTips");
        secretNum = intent.getStringExtra("secretNum");
        // initView needs doctor and patient set, so it runs after both are read. The tips request
        // is started last.
        initView();

        loadServiceSetting();
    }

    private void initView() {
        if (doctor != null) {
            doctorNameTV.setText(doctor.getName() );

            final String dirPathMedia = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
            File Path = new File(dirPathMedia);
            if (!Path.exists()) {
                Path.mkdirs();
            }
            // The avatar is requested only when pic contains a dot; otherwise the view keeps
            // whatever the layout shows.
            if (doctor.getPic() != null && doctor.getPic().contains(".")) {
                refreshDoctorIcon();
            }
        }

        if (patient != null) {
            fullnameTV.setText(patient.getFullName());
            final String dirPathMedia = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
            File Path = new File(dirPathMedia);
            if (!Path.exists()) {
                Path.mkdirs();
            }
            if (patient.getPic() != null && patient.getPic().contains(".")) {
                refreshPatientIcon();
            }
        }
    }

    private void refreshDoctorIcon() {
        if (TextUtils.isEmpty(doctor.getPic())) {
            doctor.setPic("/media/account/icon_doctor.png");
        }
        // parseAnanUrl turns the stored path into a loadable URL. The chain loads a quarter-size
        // thumbnail first, crops to a circle, caches on disk and shows the doctor placeholder
        // while loading.
        String picUrl = MyApplication.getInstance().parseAnanUrl(doctor.getPic() );
        Glide.with(context).load(picUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_doctor).into(doctorIconIV);
    }
    private void refreshPatientIcon() {
        if (TextUtils.isEmpty(patient.getPic())) {
            patient.setPic("/media/account/icon_doctor.png");
        }
        String picUrl = MyApplication.getInstance().parseAnanUrl(patient.getPic() );
        // Same pipeline as the doctor icon, but with the patient placeholder drawable.
        Glide.with(context).load(picUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(patientIV);
    }

    private void loadServiceSetting() {
        Map<String, String> params = new HashMap();
        // Only the doctor's account is sent. The reply is handled by onSuccess below.
        params.put("fromAccountNo", doctorAccountNo );
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/getFreePhoneCallTipsForDoctor.action", params, this);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.btn_call:
                gotoChatByPhoneCall();
                break;
        }
    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(String url, String content) {
        String errorMsg = "";
        // Stays false unless the tips URL answers with errorCode ACK. Any other URL, a non-ACK
        // code or a JSON error falls through to the error message below. For example, an unrelated
        // URL leaves errorMsg empty and produces the generic failure toast.
        boolean bSucc = false;
        try {

            JSONObject j = new JSONObject(content);
            // getString throws JSONException when errorCode is absent, which lands in the catch
            // and yields the network error text.
            String errorcode = j.getString("errorCode");

            if (TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/getFreePhoneCallTipsForDoctor.action")) {
                if (errorcode != null && errorcode.equals("ACK")) {
                    if (j.has("tips")) {
                        JSONArray tipsObj = j.getJSONArray("tips");
                        if (tipsObj != null && tipsObj.length() > 0) {
                            // Message 6 carries the tips array re-serialized to a string, because
                            // the Bundle holds strings rather than JSON objects. An ACK with no
                            // tips counts as success but sends nothing, so the list stays empty.
                            Message msg = handler.obtainMessage(6);
                            msg.getData().putString("tips", tipsObj.toString());
                            handler.sendMessage(msg);
                        }
                    }
                    bSucc = true;
                } else {
                    // If the server omits "message", the JSONException replaces this with the
                    // network error text.
                    errorMsg = j.getString("message");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        if (!bSucc) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "请求失败，请稍后重试";
            }
            // Message 4 only shows errorMsg as a toast on the main thread.
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String msg) {

    }

    private void loadError() {
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null && resultCode == RESULT_OK) {
            // 212：手动输入号码，211：从本机号码中选择
            if (requestCode == 212 || requestCode == 211) {
                if (data != null) {
                    String num = data.getStringExtra("content");
                    if (UtilString.isBlank(num)) {
                        Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    callNum = ScreenUtil.formatPhoneNum(num);
                    saveCallNum();
                    bindPhoneNum();
                } else {
                    Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving the activity window it was
        // attached to.
        if (existDialog != null)
            existDialog.dismiss();
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep a closed
     * screen alive. Messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PhoneCallTipsActivity> mActivity;

        MyHandler(PhoneCallTipsActivity activity) {
            mActivity = new WeakReference<PhoneCallTipsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneCallTipsActivity activity = mActivity.get();
            if (activity == null)
                return;
            // Every message hides the loading dialog first, so the extra hide calls in the 210 and
            // 213 cases have no further effect.
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 4://显示错误
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 6: {
                    activity.updateConsultTips(msg);
                }
                break;
                // The raw bind response string is passed on unparsed; afterGetPhoneNum does all
                // the checking.
                case 210:// 绑定电话返回
                    activity.hideLoadingDialog();
                    activity.afterGetPhoneNum(msg.getData().getString("resultJsonStr"));
                    break;
                // The errorMsg the bind thread puts in the bundle is not read here; loadError
                // shows its own fixed toast.
                case 213:
                    activity.hideLoadingDialog();
                    activity.loadError();
                    break;
            }
        }
    }

    private void updatePriceSuccess() {
        forceDialog = new DialogMsgOpt(context, "设置成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                }
            }
        });
        forceDialog.show();

    }

    private void updateConsultTips(Message msg) {
        initConsultTipsView(msg.getData().getString("tips"));
    }

    /**
     * 初始化提示列表
     */
    private void initConsultTipsView(String tipsStr) {
        // A null or empty string returns before clearing, so the list keeps what it showed before.
        if (Util.isEmpty(tipsStr))
            return;

        try {
            // Cleared first so the list shows only the latest response rather than appending to
            // earlier rows.
            expressList.clear();
            JSONArray tips = new JSONArray(tipsStr);

            if (tips != null && tips.length() > 0) {

                // One group header row is added, then one row per tip. Two tips therefore give
                // three rows.
                ExpressInfo expShuoming = new ExpressInfo();
                expShuoming.setContent("说明：");
                expShuoming.setGroup(true);
                expressList.add(expShuoming);
                for (int i = 0; i < tips.length(); i++) {
                    JSONObject tip = tips.getJSONObject(i);
                    // "title" is required; a tip without it throws, and the rows after it are not
                    // added.
                    String tipContent = tip.getString("title");
                    String keyword = "";

                    ExpressInfo exp = new ExpressInfo();

                    if (tip.has("keyword")) {
                        keyword = tip.getString("keyword");
                    }
                    if (tip.has("keyword2")) {
                        exp.setKeyword(tip.getString("keyword2"));
                    }
                    if (tipContent == null)
                        tipContent = "";

                    exp.setContent(tipContent);
                    exp.setGroup(false);
                    exp.setKeyword(keyword);
                    expressList.add(exp);
                }
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void showPermissionTips() {
        // Shown only for the one manufacturer matched in gotoChatByPhoneCall. Confirm calls
        // gotoMiuiPermission, while cancel just closes the dialog.
        existDialog = new DialogSelect(context, "拨打电话需要您授权：直接拨打电话 权限，点击确定后将跳转到授权页面。", "温馨提示", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        gotoMiuiPermission();//跳转到授权页面
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void gotoChatByPhoneCall() {
        // Runtime permissions exist only from API 23. Below that, the check is skipped and the
        // call flow continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //先判断有没有权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    ) {
                // Both CALL_PHONE and READ_PHONE_STATE are required. If either is missing, one
                // manufacturer gets its own explanatory dialog and the rest go through
                // showPhoneCallPermissionByBand. The method then returns, so the user must press
                // call again after granting.
                if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
                    showPermissionTips();//提示用户开启权限
                } else {
                    showPhoneCallPermissionByBand("号码隐私保护功能");
                }
                return;//没有权限就返回
            }
        }
        // An existing call allowance (phoneCallNum > 0) goes to the order detail; otherwise a new
        // number binding is started.
        if (phoneCallNum > 0) {
            gotoOrderDetail("consultPhoneCall", phoneCallOrderNo, patientAccountNo);
        } else {
            // A blank flag means the secret-call tips were never accepted for this doctor and
            // secretNum, so they are shown first. Once confirmed, the flag is stored and later
            // presses go straight to getPatientPhoneNum.
            String msgHideFlag = sharedata.getString("phone_call_secret_tips_" + doctorAccountNo + "_" + secretNum, "");
            if (UtilString.isBlank(msgHideFlag)) {
                existDialog = new DialogSelect(context, secretTips, "温馨提示", "拨打", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                getPatientPhoneNum();
                                // Runs after getPatientPhoneNum has started its flow. The flag is
                                // written only on confirm, so cancelling shows the tips again next
                                // time.
                                saveHideSecretTips();
                                break;
                        }
                    }
                });
                existDialog.show();
            } else {
                getPatientPhoneNum();
            }

        }
    }

    private void gotoOrderDetail(String type, String orderNo, String patientAccountNo) {
        // Only the "consultPhoneCall" type opens a screen; any other type does nothing.
        if (type.equals("consultPhoneCall")) {//咨询电话
            Intent intent = new Intent();
            intent.setClass(context, PhoneCallOrderDetailActivity.class);
            intent.putExtra("orderNo", orderNo);
            startActivity(intent);
        }
    }

    protected void requestPhonePermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CALL_PHONE);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        // Both permissions are requested together under request code 100.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 100);
    }

    /**
     * Despite its name, this method settles on the doctor's own calling number, not the patient's.
     * It re-checks permissions because the confirm in the tips dialog can run later, after the
     * state has changed.
     */
    private void getPatientPhoneNum() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //先判断有没有权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    ) {
                //没有授权，申请权限
                showPhoneCallPermissionByBand("获取当前呼叫手机号");
                return;
            }
        }

        // A saved number that matches a SIM line is bound without asking again.
        if (callNumInSims()) {
            bindPhoneNum();
            return;
        }

        ArrayList<String> localPhoneNum = popupLocalPhoneNum();
        // With exactly one readable SIM number, that number is used. With several, the user picks
        // one (result 211). With none, or with a null list, the user types a number (212) or
        // confirms the saved one.
        if (localPhoneNum != null && localPhoneNum.size() > 0) {
            if (localPhoneNum.size() == 1) {
                callNum = localPhoneNum.get(0);
                saveCallNum();
                bindPhoneNum();
            } else {
                Intent phoneListIntent = new Intent();
                phoneListIntent.putExtra("title", "请选择回拨号码");
                phoneListIntent.putExtra("list", localPhoneNum);
                phoneListIntent.setClass(context, BottomSelectDialogActivity.class);
                startActivityForResult(phoneListIntent, 211);
            }
        } else {
            if (UtilString.isBlank(callNum)) {
                Intent phoneNumIntent = new Intent(context, PhoneNumberActivity.class);
                startActivityForResult(phoneNumIntent, 212);
            } else {
                String msg = "请确认以下本机号码，不是请修改？\n" + callNum;
                existDialog = new DialogSelect(context, msg, "", "确定", "修改", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            // The cancel-button id is the "modify" choice here; it opens number
                            // entry and returns through request code 212.
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                Intent phoneNumIntent = new Intent(context, PhoneNumberActivity.class);
                                startActivityForResult(phoneNumIntent, 212);
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                saveCallNum();
                                bindPhoneNum();
                                break;
                        }
                    }
                });
                existDialog.show();
            }
        }
    }

    /**
     * 获取手机本机号码
     */
    private ArrayList<String> popupLocalPhoneNum() {
        // Below API 23 the list is returned empty without any lookup. It is null when permissions
        // are missing, after prompting for them. Lines with a blank number are skipped. An
        // exception from the telecom service keeps whatever was collected before it.
        ArrayList<String> localPhoneNum = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    ) {
                try {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null) {
                        List<PhoneAccountHandle> callCapablePhoneAccounts = telecomManager.getCallCapablePhoneAccounts();
                        for (PhoneAccountHandle handle : callCapablePhoneAccounts) {
                            String number = telecomManager.getLine1Number(handle);
                            if (UtilString.isNotBlank(number)) {
                                localPhoneNum.add(ScreenUtil.formatPhoneNum(number));
                            }
                        }
                    }

                } catch (Exception e) {
                }
            } else {
                showPhoneCallPermissionByBand("号码隐私保护功能");
                localPhoneNum = null;
            }
        }
        return localPhoneNum;

    }

    private void saveCallNum() {
        // A blank number is never written, so an earlier saved number survives.
        if (UtilString.isBlank(callNum))
            return;
        sharedata.edit().putString("phone_call_num_" + doctorAccountNo, callNum).commit();
    }

    private void saveHideSecretTips() {
        // Any non-blank value hides the tips; "N" is the value written here.
        sharedata.edit().putString("phone_call_secret_tips_" + doctorAccountNo + "_" + secretNum, "N" + "").commit();
    }

    /**
     * Returns false for a blank callNum and below API 23. A SIM line matches when its number
     * contains callNum as a substring. For example, "+15550001111" contains "5550001111", so that
     * case returns true.
     */
    private boolean callNumInSims() {
        if (UtilString.isBlank(callNum)) return false;

        boolean bFind = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    ) {
                try {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null) {
                        List<PhoneAccountHandle> callCapablePhoneAccounts = telecomManager.getCallCapablePhoneAccounts();
                        for (PhoneAccountHandle handle : callCapablePhoneAccounts) {
                            String number = telecomManager.getLine1Number(handle);
                            if (UtilString.isNotBlank(number) && number.indexOf(callNum) >= 0) {
                                bFind = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                showPhoneCallPermissionByBand("号码隐私保护功能");
            }
        }
        return bFind;
    }


    private void bindPhoneNum() {
        // Guards the request, because the server needs callNum to bind the virtual number.
        if (UtilString.isBlank(callNum)) {
            Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog stays up until MyHandler receives message 210 or 213.
        showLoadingDialog();
        new bindXPhoneThread().start();
    }

    /**
     * Runs the blocking synPost off the main thread. As an inner class, it reads doctorAccountNo,
     * patientAccountNo and callNum at run time. The outcome goes to MyHandler as 210 with the
     * response, or as 213 on any exception.
     */
    private class bindXPhoneThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                // orderNo is sent empty on this path.
                params.put("orderNo", "");
                params.put("callNum", callNum);
                Log.e("请求返回", params.toString());
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/bindXPhoneNum.action", params);
                Log.e("请求返回", resultJsonStr);

                // The response is forwarded even if it is empty; afterGetPhoneNum returns quietly
                // in that case.
                Message msg = handler.obtainMessage(210);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(213);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * Handles the bind response. An empty body or a missing "result" returns silently. A non-ACK
     * errorCode shows the server's errorMsg, and nothing at all appears if that message is blank
     * or the screen was left meanwhile.
     * On success, callNum dials the virtual number returned in "result".
     */
    private void afterGetPhoneNum(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject j = new JSONObject(resultJsonStr);
            String errorcode = j.getString("errorCode");
            // "errorMsg" must exist even on ACK. If it is missing, getString throws, the catch
            // only prints the stack trace, and no call is placed.
            String merror = j.getString("errorMsg");
            if (Util.isEmpty(errorcode) || !errorcode.equals("ACK")) {
                showPopupTips(merror);
                return;
            }
            String virtualTelNum = j.getString("result");
            if (UtilString.isBlank(virtualTelNum)) {
                return;
            }
            // The number is persisted only after the server accepts the binding, just before
            // dialing.
            saveCallNum();
            ScreenUtil.call(context, callNum, virtualTelNum);

            // The listener only prints idle and off-hook transitions. Each successful bind
            // registers another listener on the telephony service.
            PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            System.out.println("挂断");
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            System.out.println("接听");
                            break;
                        default:
                            break;
                    }
                }
            };
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPopupTips(String tips) {
        // A screen left while the bind ran has no window to show the tips on.
        if (UtilString.isBlank(tips) || isFinishing()) return;
        forceDialog = new DialogMsgOpt(context, tips, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;

                }
            }
        });
        forceDialog.show();
    }

    /**
     * 根据品牌显示电话号码及拨打权限提醒
     */
    protected void showPhoneCallPermissionByBand(String tip) {
        // MANUFACTURER is null-guarded and lowercased with the ENGLISH locale so brand matching
        // does not depend on the device language. Listed brands see an explanatory dialog, held in
        // privacyDialog, before the system request; all others get the system request directly.
        String brand = Build.MANUFACTURER;
        if (brand == null) brand = "";
        brand = brand.toLowerCase(Locale.ENGLISH);
        if (brand.contains("huawei") || brand.contains("honor")) {
            String tipStr = tip + "，需要您授权：";
            tipStr += ("\n拨打电话权限；");
            tipStr += ("\n读取手机状态和身份权限；");
            privacyDialog = new DialogSelect(context, tipStr, "权限申请", "同意", "拒绝", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            privacyDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            privacyDialog.dismiss();
                            requestPhonePermission();//允许权限
                            break;
                    }
                }
            });
            privacyDialog.show();
        } else {
            requestPhonePermission();//允许权限
        }
    }

}
