package com.cyvonor.doctor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.AccountEditActivity;
import com.cyvonor.doctor.activity.AppSettingActivity;
import com.cyvonor.doctor.activity.BalanceV2Activity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.ClinicNotifyActivity;
import com.cyvonor.doctor.activity.CommentsActivity;
import com.cyvonor.doctor.activity.CommonPrescriptionListActivity;
import com.cyvonor.doctor.activity.DoctorCaseShareActivity;
import com.cyvonor.doctor.activity.DoctorChatActivity;
import com.cyvonor.doctor.activity.DoctorDiseaseListActivity;
import com.cyvonor.doctor.activity.DoctorMaterialActivity;
import com.cyvonor.doctor.activity.DrugEfficacyListActivity;
import com.cyvonor.doctor.activity.FavoriteActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.MessageGroupActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.PrescriptionHistoryActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SignatureActivity;
import com.cyvonor.doctor.activity.TestReportActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.MD5;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.qrcode.ScannerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 类说明 :账户详情页面
 */
public class AccountFragment extends Fragment implements WebRequestUtils.CallBack<String>, ActivityCompat.OnRequestPermissionsResultCallback {
@ViewInject(id = R.id.share_text)
private TextView shareTV;

@ViewInject(id = R.id.ll_split2)
private LinearLayout splitLL2;

@ViewInject(id = R.id.ll_split3)
private LinearLayout splitLL3;

@ViewInject(click = "click", id = R.id.rl_setting)
private RelativeLayout settingRL;

@ViewInject(click = "click", id = R.id.comments_rl)
private RelativeLayout commentsRL;

@ViewInject(click = "click", id = R.id.rl_case_share)
private RelativeLayout caseShareRel;

@ViewInject(click = "click", id = R.id.manual_rl)
private RelativeLayout manualRL;

@ViewInject(click = "click", id = R.id.aboutus_rl)
private RelativeLayout aboutusRL;

@ViewInject(click = "click", id = R.id.signature_rl)
private RelativeLayout signatureRL;

@ViewInject(click = "click", id = R.id.rl_my_points)
private RelativeLayout myPointsRL;

@ViewInject(click = "click", id = R.id.rl_favorite)
private RelativeLayout favoriteRL;

@ViewInject(id = R.id.account_edit_iv)
private ImageView accountEditIV;

@ViewInject(click = "click", id = R.id.invite_rl)
private RelativeLayout inviteRL;

@ViewInject(click = "click", id = R.id.broker_rl)
private RelativeLayout brokerRL;

/**未读消息标志*/
@ViewInject(id = R.id.im_unread_msg1)
private ImageView unreadIV;

@ViewInject(click = "click", id = R.id.account_rl)
private LinearLayout mAccountRL;

@ViewInject(click = "click", id = R.id.prescription_rl)
private RelativeLayout mPrescriptionRL;

/**快捷回复*/
@ViewInject(click = "click", id = R.id.quick_reply_rl)
private RelativeLayout rlQuickReply;

@ViewInject(click = "click", id = R.id.material_rl)
private RelativeLayout materialRL;

/**检验报告*/
@ViewInject(click = "click", id= R.id.rl_sheet_report)
private RelativeLayout sheetReportRL;

@ViewInject(click = "click", id = R.id.rl_drug_tag)
private RelativeLayout drugTagRL;

@ViewInject(click = "click", id = R.id.rl_common_pre)
private RelativeLayout commonPreRL;

@ViewInject(click = "click", id = R.id.rl_my_balance)
private RelativeLayout mybalanceRL;

@ViewInject(click = "click", id = R.id.rl_personal_cert)
private RelativeLayout personalCertRL;

@ViewInject(id= R.id.ll_personal_cert)
private LinearLayout personalCertLL;

@ViewInject(click = "click", id = R.id.iv_business_card)
private RelativeLayout businessCardIV;

@ViewInject(click = "click", id = R.id.rl_notify)
private RelativeLayout notifyRL;

private ReloadDoctorInfoReceiver reloadDoctorInfoReceiver;

/**医生医院*/
@ViewInject(id = R.id.doctor_detail_hos)
private TextView doctorHosTV;

/**医生科室*/
@ViewInject(id = R.id.doctor_detail_tv_dep)
private TextView doctorDepTV;

/**医生职称*/
@ViewInject(id = R.id.doctor_detail_tv_professional)
private TextView doctorProTV;

/** 医生姓名 */
@ViewInject(id = R.id.doctor_detail_tv_fullname)
private TextView doctorFullNameTV;

@ViewInject(id = R.id.ll_invite)
private LinearLayout inviteLL;

@ViewInject(id = R.id.invite_view)
private View inviteSplitView;

private String today;

private String iconFilePath;

private Doctor doctor;

private String inviteDoctorPrice = "";

private boolean isShowNewConsult;

private View viewRoot;

private Context context;

private Integer isAssistant = null;

protected Activity mainActivity; // 当前的activity

private String selfSellerId = "";

private NewPayAnswers receiver;

private SharedPreferences sharedata;
private String doctorAccountNo;
private String scanInfo;

private MyHandler handler;

/** user图像 */
@ViewInject(id = R.id.doctor_detail_iv_pic)
private MyRoundImageView2 doctorIconIV;

@Override
public void onCreate(Bundle savedInstanceState) {
    context = getActivity();
    super.onCreate(savedInstanceState);
    handler = new MyHandler(this);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    IntentFilter filter = new IntentFilter("action_new_payAnswers");
    receiver = new NewPayAnswers();
    mainActivity.getApplicationContext().registerReceiver(receiver, filter);

    viewRoot = inflater.inflate(R.layout.fragment_mine, container, false);
    FinalActivity.initInjectedView(this, viewRoot);
    sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);

    doctorAccountNo = sharedata.getString("loginname", "");
    isAssistant = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
    if(null != isAssistant && isAssistant == 1){
        accountEditIV.setVisibility(View.GONE);
        splitLL2.setVisibility(View.GONE);
        splitLL3.setVisibility(View.GONE);
        myPointsRL.setVisibility(View.GONE);
        mPrescriptionRL.setVisibility(View.GONE);
        personalCertLL.setVisibility(View.GONE);
        manualRL.setVisibility(View.GONE);
        commentsRL.setVisibility(View.GONE);
        mybalanceRL.setVisibility(View.GONE);
        inviteRL.setVisibility(View.GONE);
        businessCardIV.setVisibility(View.GONE);
        notifyRL.setVisibility(View.GONE);
    }

    selfSellerId = sharedata.getString("selfSellerId_" + doctorAccountNo, "");

    String doctorString = sharedata.getString("doctor" + doctorAccountNo, "");
    if (!doctorString.equals("")) {
        Log.e("doctorString==", doctorString);
        Gson gson = new Gson();
        try {
            doctor = gson.fromJson(doctorString, Doctor.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (doctor != null) {
            initView();
        }
    }

    IntentFilter intentFilter = new IntentFilter("anan.reload_doctor_info");
    reloadDoctorInfoReceiver = new ReloadDoctorInfoReceiver();
    mainActivity.getApplicationContext().registerReceiver(reloadDoctorInfoReceiver, intentFilter);

    initBigFontViews();
    displayBigFont(true);
    loadDoctor(doctorAccountNo);
    return viewRoot;
}

protected List<ViewVO> viewVOList = new ArrayList<ViewVO>();

private void initBigFontViews() {
    viewVOList.clear();

    genViewVO(R.id.tv_lab_my_balance, 18f, 15f);
    genViewVO(R.id.tv_lab_prescription, 18f, 15f);
    genViewVO(R.id.tv_lab_comments, 18f, 15f);
    genViewVO(R.id.tv_lab_favorite, 18f, 15f);
    genViewVO(R.id.tv_lab_case_share, 18f, 15f);
    genViewVO(R.id.tv_lab_quick_reply, 18f, 15f);
    genViewVO(R.id.tv_lab_my_points, 18f, 15f);
    genViewVO(R.id.tv_common_pre, 18f, 15f);
    genViewVO(R.id.tv_lab_manual, 18f, 15f);
    genViewVO(R.id.tv_lab_invite, 18f, 15f);
    genViewVO(R.id.tv_lab_setting, 18f, 15f);
    genViewVO(R.id.tv_lab_broker, 18f, 15f);
    genViewVO(R.id.doctor_detail_tv_fullname, 18f, 16f);
}

protected void genViewVO(int viewId, float bigFontSize, float fontSize) {
    ViewVO viewVO = new ViewVO();
    viewVO.setViewId(viewId);
    viewVO.setBigFontSize(bigFontSize);
    viewVO.setFontSize(fontSize);
    viewVOList.add(viewVO);
}

protected void displayBigFont(boolean isInit) {
    int bigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);

    if (bigFont == 1) {
        for (ViewVO viewVO : viewVOList) {
            showTextViewBigFont(viewVO.getViewId(), viewVO.getBigFontSize());
        }
    } else {
        if (!isInit) {
            for (ViewVO viewVO : viewVOList) {
                showTextViewBigFont(viewVO.getViewId(), viewVO.getFontSize());
            }
        }
    }
}

protected void showTextViewBigFont(int viewId, float fontSize) {
    TextView tv = viewRoot.findViewById(viewId);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
}

@Override
public void onResume() {
    displayBigFont(false);
    checkBrokerUnread();
    super.onResume();
}

@Override
public void onDestroy() {
    try {
        if (receiver != null) {
            mainActivity.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        if (reloadDoctorInfoReceiver != null) {
            mainActivity.getApplicationContext().unregisterReceiver(reloadDoctorInfoReceiver);
            reloadDoctorInfoReceiver = null;
        }
    }catch (Exception e) {
        e.printStackTrace();
    }

    super.onDestroy();
}

class NewPayAnswers extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("医生信息", "刷新");
        loadDoctor(doctorAccountNo);
    }
}

// 刷新最新信息
class ReloadDoctorInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        loadDoctor(doctorAccountNo);
    }
}

/**
 * UI处理
 */
static class MyHandler extends Handler {
    WeakReference<AccountFragment> mActivity;

    MyHandler(AccountFragment activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        AccountFragment theAccountFragment = mActivity.get();
        switch (msg.what) {
            case 1:
                theAccountFragment.refreshDoctorIcon();
                break;
            case 2:
                theAccountFragment.initView();
                break;
            case 111:
                theAccountFragment.showToast("扫码登录成功");
                break;
            case 112:
                theAccountFragment.showToast("扫码登录失败");
                break;
            case 113:
                String resultStr = msg.getData().getString("resultStr");

                theAccountFragment.showUnReadDot(resultStr);
                break;
        }
    }
}

protected void requestCameraPermission() {
    List<String> permissionList = new ArrayList<>();
    permissionList.add(Manifest.permission.CAMERA);
    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    String[] permissionArray = new String[permissionList.size()];
    ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(permissionArray), 100);
}

private void loadDoctor(String toAccountNo) {
    if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
        return;
    }

    Map<String, String> params = new HashMap<>();
    params.put("fromAccountNo", toAccountNo);
    params.put("selfInfo", "1");
    WebRequestUtils.getInstance(mainActivity.getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorInfoV3.action", params, this);
}

private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 0:
                Toast.makeText(getActivity(), "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(getActivity(), "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                break;
            case 100:
                Toast.makeText(getActivity(), "访问权限授权成功", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                Toast.makeText(getActivity(), "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                break;
        }
    }
};

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    PermissionUtils.getInstance().requestPermissionsResult(getActivity(), requestCode, permissions, grantResults, mPermissionGrant);
}

private void initView() {
    if (doctor != null) {
        doctorFullNameTV.setText(doctor.getName());

        // 设置加粗字体
        TextPaint tp = doctorFullNameTV.getPaint();
        tp.setFakeBoldText(true);

        //****** 职称和教授 ********
        String professional = doctor.getProfessional();
        String proAndProfessor = professional;
        if (!UtilString.isBlank(doctor.getProfessor())) {
            proAndProfessor = professional + " " + doctor.getProfessor();
        }
        doctorProTV.setText(proAndProfessor);

        //****** 医院 ********
        doctorHosTV.setText(doctor.getHospitalName());

        //****** 科室 ********
        String depName = "";
        if (!UtilString.isBlank(doctor.getDepartmentName())) {
            depName = doctor.getDepartmentName();
        }
        doctorDepTV.setText(depName);

        Integer isAssistant = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
        if(null != isAssistant && isAssistant == 1){
            doctorProTV.setText("");
            doctorDepTV.setVisibility(View.GONE);
            doctorHosTV.setText("帐号：" +doctor.getMobile());
        }
        doctor.getInviteDoctor();

        if (UtilString.isNotBlank(doctor.getPic())) {
            refreshDoctorIcon();
        }

        // 没有自己的销售ID时隐藏邀请入口
        if (UtilString.isBlank(doctor.getSelfSellerId())) {
            inviteLL.setVisibility(View.GONE);
        } else {
            inviteLL.setVisibility(View.VISIBLE);
        }
    }
}

@Override
public void onSuccess(String url, String result) {
    if (UtilString.isBlank(result)) {
        return;
    }

    // 获取医生信息
    if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfoV3.action")) {
        try {
            Gson gson = new Gson();
            Log.e("获得医生信息", result);
            doctor = gson.fromJson(result, Doctor.class);

            selfSellerId = doctor.getSelfSellerId();
            if (selfSellerId == null) {
                selfSellerId = "";
            }

            int grantViewHistory = 0;
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("grantViewHistory")) {
                    grantViewHistory = resultObj.getInt("grantViewHistory");
                }
            }catch (Exception e) {
                grantViewHistory = 0;
            }

            sharedata.edit()
                    .putString("doctor" + doctorAccountNo, result)
                    .putInt("user_grant_view_chat_history_" + doctorAccountNo, grantViewHistory)
                    .putString("selfSellerId_" + doctorAccountNo, selfSellerId)
                    .putString("doctorupdatedate" + doctorAccountNo, today)
                    .putInt("isWenxinBinded", doctor.getWenxinBinded())
                    .putInt("sortByEndTime_" + doctorAccountNo, doctor.getSortByEndTime() != null ? doctor.getSortByEndTime() : 0)
                    .commit();

            handler.sendEmptyMessage(2);
        } catch (Exception e) {
        }
    }

}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode != 1) {
        /** 二维码 */
        if (requestCode == 100) {
            if (null == data) return;

            /** 返回码的类型 */
            data.getStringExtra("result_code_type");

            String content = data.getStringExtra("result_content"); //二维码内容

            if (!UtilString.isBlank(content)) {
                String imUserSig = sharedata.getString("IMUserSig_" + doctorAccountNo, "");
                try {
                    String imSign = MD5.getMessageDigest(imUserSig.getBytes()).toUpperCase();
                    JSONObject loginObj = new JSONObject();
                    loginObj.put("tokenKey", content);
                    loginObj.put("accountNo", doctorAccountNo);
                    loginObj.put("imSign", imSign);

                    String plainText = loginObj.toString();
                    scanInfo = RSA2Util.encrypt(plainText);

                    new sendQRLoginTrhead().start();
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 27) {
            if (null != data) {
                data.setClass(mainActivity, ChatActivity.class);
                data.putExtra("sendPrescription", true);
                startActivity(data);
            }
        }
    }
}

/**
 * 扫描二维码登录，缺少权限时先申请权限
 */
private void scan() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
        requestCameraPermission();
        return;
    }

    Intent intent = new Intent(getActivity(), ScannerActivity.class);
    Bundle bundle = new Bundle();
    Map<String, Object> codeTypeMap = new HashMap<>();
    Set<BarcodeFormat> formats = new HashSet<>();
    formats.add(BarcodeFormat.QR_CODE);
    codeTypeMap.put("support_barcode_format", formats);
    bundle.putSerializable("scan_code_type", (Serializable) codeTypeMap);
    intent.putExtras(bundle);
    intent.putExtra("auto_focus", true);
    intent.putExtra("beep_play", true);
    startActivityForResult(intent, 100);
}

private void showToast(String str) {
    Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
}

private class sendQRLoginTrhead extends Thread {
    public void run() {
        super.run();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("fromAccountType", "doctor");
            params.put("scanInfo", scanInfo);

            String result = WebRequestUtils.getInstance(AccountFragment.this.getActivity()).synPost("https://m.clinic.example/drlogin/qrlogin.action", params);
            Log.e("请求返回", result);
            if (result != null) {
                JSONObject resultObj = new JSONObject(result);
                String errorCode = resultObj.getString("errorCode");

                if (errorCode.equals("ACK")) {
                    handler.sendEmptyMessage(111);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.sendEmptyMessage(112);
    }
}

/**
 * 刷新医生头像
 */
private void refreshDoctorIcon() {
    if (TextUtils.isEmpty(doctor.getPic())) {
        doctor.setPic("/media/account/icon_doctor.png");
    }

    String path2 = MyApplication.getInstance().parseAnanUrl(doctor.getPic());

    Glide.with(context).load(path2)
            .thumbnail(0.25f)
            .circleCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.icon_doctor)
            .into(doctorIconIV);
}

public void click(View view) {
    Intent intent = new Intent();

    switch (view.getId()) {
        case R.id.signature_rl:
            intent.setClass(mainActivity, SignatureActivity.class);
            intent.putExtra("doctorSignPic", doctor != null ? doctor.getDoctorSignPic() : null);
            startActivity(intent);
            break;
        case R.id.account_rl:
            if (isAssistant != null && isAssistant == 1) {
                return;
            }
            intent.setClass(mainActivity, AccountEditActivity.class);
            intent.putExtra("fromActivity", "mine");
            startActivity(intent);
            break;
        case R.id.prescription_rl:
            intent.setClass(mainActivity, PrescriptionHistoryActivity.class);
            intent.putExtra("addByPatient", 0);
            startActivityForResult(intent, 27);
            break;
        case R.id.quick_reply_rl:
            intent.setClass(mainActivity, MessageGroupActivity.class);
            intent.putExtra("fromPage", "mine");
            startActivity(intent);
            break;
        case R.id.rl_case_share:
            intent.setClass(mainActivity, DoctorCaseShareActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_sheet_report:
            intent.setClass(mainActivity, TestReportActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_drug_tag:
            intent.setClass(mainActivity, DrugEfficacyListActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_common_pre:
            intent.setClass(mainActivity, CommonPrescriptionListActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_doctor_disease:
            intent.setClass(mainActivity, DoctorDiseaseListActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_favorite:
            intent.setClass(mainActivity, FavoriteActivity.class);
            startActivity(intent);
            break;
        case R.id.invite_rl:
            gotoSellerPrtnerIntro();
            break;
        case R.id.comments_rl:
            intent.setClass(mainActivity, CommentsActivity.class);
            startActivity(intent);
            break;
        case R.id.broker_rl:
            intent.setClass(mainActivity, DoctorChatActivity.class);
            startActivityForResult(intent, 28);
            break;
        case R.id.material_rl: //医生资料
            intent.setClass(mainActivity, DoctorMaterialActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_my_points:
            intent.setClass(mainActivity, MyPointsActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_my_balance:
            intent.setClass(mainActivity, BalanceV2Activity.class);
            intent.putExtra("settedWithdrawPass", doctor != null && doctor.getWithdrawPassword() != null ? doctor.getWithdrawPassword() : 0);
            startActivity(intent);
            break;
        case R.id.rl_notify:
            intent.setClass(mainActivity, ClinicNotifyActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_setting:
            intent.setClass(mainActivity, AppSettingActivity.class);
            startActivity(intent);
            break;
        case R.id.aboutus_rl:
            intent = new Intent(mainActivity, WebViewActivity.class);
            intent.putExtra("pageUrl", "https://mp.weixin.qq.com/s/cbyOkFctGKz4To03iSbz4w");
            intent.putExtra("needShare", true);
            intent.putExtra("title", "关于示例医生");
            startActivity(intent);
            break;
        case R.id.manual_rl:
            String myUrl = "https://m.clinic.example/operationManualDetail.action?fromAccountNo=" + doctorAccountNo;
            intent = new Intent(mainActivity, WebViewActivity.class);
            intent.putExtra("pageUrl", myUrl);
            intent.putExtra("needShare", true);
            intent.putExtra("title", "操作手册");
            startActivity(intent);
            break;
        case R.id.rl_personal_cert:
            intent.setClass(mainActivity, WebViewActivity.class);
            intent.putExtra("needShare", false);
            intent.putExtra("pageUrl", "https://m.clinic.example/html/doctorauth.html?d=" + doctorAccountNo);
            intent.putExtra("title", "完善个人信息");
            startActivity(intent);
            break;
    }
}

private void gotoSellerPrtnerIntro() {
    String myUrl = "https://m.clinic.example/joinPartnerIntro.action?fromAccountType=doctor&fromAccountNo=" + doctorAccountNo;
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("pageUrl", myUrl);
    intent.putExtra("needShare", false);
    intent.putExtra("title", "合伙人权益");
    startActivity(intent);
}

private class checkDoctorChatUnReadTrhead extends Thread {
    public void run() {
        super.run();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("callerType", "doctor");
            params.put("callerId", doctor.getDoctorId() + "");
            params.put("chatterType", "drugSale");

            String result = WebRequestUtils.getInstance(AccountFragment.this.getActivity()).synPost("https://m.clinic.example/gateway/checkUnReadNum.action", params);
            Log.e("请求返回", result);
            if (result != null) {
                Message msg = handler.obtainMessage(113);
                msg.getData().putString("resultStr", result);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * 设置是否显示未读消息image
 *
 * @param result
 */
private void showUnReadDot(String result) {
    try {
        JSONObject resultObj = new JSONObject(result);
        String errorCode = resultObj.getString("errorCode");
        Long unread = resultObj.getLong("unread");
        if (errorCode.equals("ACK")) {
            if (unread != null && unread > 0) {
                unreadIV.setVisibility(View.VISIBLE);
                ((IndexActivity) mainActivity).showBrokerUnread(true);
            } else {
                unreadIV.setVisibility(View.GONE);
                ((IndexActivity) mainActivity).showBrokerUnread(false);
            }
            return;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

    // 任何错误都隐藏未读消息
    unreadIV.setVisibility(View.GONE);
}

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.mainActivity = activity;
}

private void checkBrokerUnread() {
    new checkDoctorChatUnReadTrhead().start();
}

/**
 * 出现异常
 *
 * @param strMsg
 */
@Override
public void onFailure(String strMsg) {
}

/**
 * 请求发送的进度的监听
 *
 * @param total
 * @param current
 */
@Override
public void onLoading(long total, long current) {
}

/**
 * 不保存任何状态
 *
 * @param outState
 */
@Override
public void onSaveInstanceState(Bundle outState) {
}
}
