/*
 * Logs a doctor in with a phone number and an SMS verification code. Requesting a code posts
 * asynchronously; onSuccess or onFailure handles the reply, and a one-second countdown runs by
 * re-posting message 2 to MyHandler. The login button goes through checkPrivacy, which either
 * opens the privacy dialog (result 12) or calls gotoLogin. gotoLogin starts UserConfirmThread,
 * which posts synchronously off the main thread. On success it stores the session and doctor data
 * in shared fields and preferences, then signals the handler. On the main thread,
 * afterLoginSuccess saves the chat signature and token, and GoToIndex opens LoadingActivity or
 * IndexActivity. The fields mobile, validateCode, accountNo, userSig and expireTime are written by
 * the thread and read on the main thread only after message 6.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.util.MD5;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPrivacy;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Implementing CallBack lets getValidateCode pass this activity to asynPost, which reports back
 * through onSuccess, onFailure and onLoading.
 */
public class LoginActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    private Context context;
    private SharedPreferences sharedata;
    /**
     * click = "click" binds the view's clicks by name to the public click(View) method below.
     */
    @ViewInject(click = "click", id = R.id.btn_to_register)
    private RelativeLayout toRegisterBtn;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private RelativeLayout login;
    @ViewInject(click = "click", id = R.id.get_validate_btn)
    private Button registerBtn;
    @ViewInject(id = R.id.login_accountno)
    private EditText accountNoEt;
    private String mobile;
    @ViewInject(id = R.id.login_password)
    private EditText password;
    private String validateCode;
    private String appVersion;
    private String opt;
    /**
     * "Y" while a code request or its countdown is active; getValidateCode compares only against
     * "Y", so both "N" and "" allow a new request.
     */
    private String sended;
    /**
     * Seconds left before another code can be requested; counting decrements it once per message
     * 2.
     */
    private int mCountdown = 60;
    private MyHandler handler;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    @ViewInject(id = R.id.tv_welcome)
    private TextView welcomeTV;
    @ViewInject(click = "click", id = R.id.tv_privacy)
    private TextView privacyTV1;
    @ViewInject(click = "click", id = R.id.agreement1)
    private TextView agreementTV1;
    @ViewInject(click = "click", id = R.id.tv_agree)
    private TextView agreeTV;
    @ViewInject(click = "click", id = R.id.rl_agree)
    private RelativeLayout agreeRL;
    @ViewInject(id = R.id.iv_agree)
    private ImageView agreeIV;
    /**
     * 0 or 1, toggled by gotoAgree; while 0, the login button opens the privacy dialog instead of
     * logging in.
     */
    private Integer agreePrivacy = 0;
    // 内存对象。
    private String accountNo;
    private String passwordVal;
    // IM用户标示
    private String identifier;
    /**
     * The server may omit it; afterLoginSuccess turns null into 0 before saving.
     */
    private Integer bindedMobile;
    // IM用户的票据（一个复杂的字符串）
    private String userSig;
    private String expireTime;
    // 是否资深助理
    private Integer isAssistant =0;
    // 是否资深助理时允许查看好友聊天记录
    private Integer grantViewHistory =0;

    @ViewInject(id = R.id.rl_logo)
    private LinearLayout logoLL;
    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;
    private DialogPrivacy privacyDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_login);

        // Created before any request so the network callbacks and the login thread always have a
        // handler to post to.
        handler = new MyHandler(LoginActivity.this);
        // Preferences file "data", used through this field by UserConfirmThread for doctor info.
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);

        int screenHeightPixels = ScreenUtil.getRealScreenHeight(context);
        // Short screens (for example 800 px tall or less) get 25 dp top margins, with the main
        // block placed below the logo. Screens up to 1280 px only move the logo down 49 dp. Taller
        // screens keep the XML layout.
        if (screenHeightPixels <= 800) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams.setMargins(ScreenUtil.dip2px(context, 30), ScreenUtil.dip2px(context, 25), 0, 0);
            logoLL.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.rl_logo);
            layoutParams2.setMargins(0, ScreenUtil.dip2px(context, 25), 0, 0);
            mainLL.setLayoutParams(layoutParams2);

        } else if (screenHeightPixels <= 1280) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams.setMargins(ScreenUtil.dip2px(context, 30), ScreenUtil.dip2px(context, 49), 0, 0);
            logoLL.setLayoutParams(layoutParams);
        }

        // A lookup failure is swallowed and appVersion stays null.
        try {
            appVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        // 默认为加粗
        welcomeTV.getPaint().setFakeBoldText(true);

        mCountdown = 60;
        sended = "N";
        // The same opt value goes to both the code request and the login request.
        opt = "loginFromDoctor";
    }

    // 点击事件
    public void click(View view) {
        // Dispatches clicks from the @ViewInject fields; the forgot-password case relaunches this
        // activity for result 1, which onActivityResult handles.
        switch (view.getId()) {
            case R.id.rl_agree:
                gotoAgree();
                break;
            case R.id.tv_agree:
                gotoAgree();
                break;
            case R.id.get_validate_btn:
                getValidateCode();
                break;
            case R.id.tv_privacy:
                Intent all = new Intent();
                all.setClass(this, WebViewActivity.class);
                all.putExtra("pageUrl", "https://m.medapp.example/service-doctor-privacy.jsp");
                startActivity(all);
                break;
            case R.id.btn_to_register:
                gotoRegister();
                break;
            case R.id.login_tv_forget_password:
                Intent it = new Intent();
                it.setClass(this, LoginActivity.class);
                it.putExtra("opt", "forgetPassword");
                startActivityForResult(it, 1);
                break;
            case R.id.login_btn_submit:
                checkPrivacy();
                break;
            case R.id.agreement1:
                Intent ipage = new Intent();
                ipage.setClass(this, WebViewActivity.class);
                ipage.putExtra("pageUrl", "https://m.medapp.example/service-agreement.jsp");
                startActivity(ipage);
                break;
        }
    }

    /**
     * Opened for result 2 so that, when the page returns permissionSucc "Y", onActivityResult can
     * open it again.
     */
    private void gotoRegister() {
        Intent it = new Intent();
        it.setClass(this, WebViewActivity.class);
        it.putExtra("pageUrl", "https://m.medapp.example/id/100123");
        it.putExtra("needShare", true);
        startActivityForResult(it,2);
    }

    /**
     * Flips the agreement flag and swaps the checkbox icon to match; the privacy dialog's result
     * also calls it.
     */
    private void gotoAgree(){
        if(agreePrivacy ==0){
            agreePrivacy = 1;
            agreeIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_right_selected));
        }else{
            agreePrivacy = 0;
            agreeIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_right_unchecked));
        }
    }
    // 先检查是否同意隐私协议
    private void checkPrivacy(){
        mobile = accountNoEt.getText().toString().trim();
        validateCode = password.getText().toString().trim();

        if (mobile == null || mobile.trim().equals("")) {
            showErrorMsg("请输入手机号");
            return;
        }else if (validateCode == null || validateCode.trim().equals("")) {
            showErrorMsg("请输入短信验证码");
            return;
        }else{
            if(agreePrivacy ==0){
                showPrivacy();
            }else{
                gotoLogin(this);
            }
        }
    }

    /**
     * Duplicate taps are refused while sended is "Y".
     */
    public void getValidateCode() {
        if (sended.equals("Y")) {
            showErrorMsg("验证码已发送，请耐心等待");
            return;
        }

        mobile = accountNoEt.getText().toString();
        if (mobile == null || "".equals(mobile.trim())) {
            showErrorMsg("请输入手机号");
            return;
        }
        // The length is checked on untrimmed text, so 11 digits followed by a space (length 12)
        // are rejected.
        if (mobile.length() != 11) {
            showErrorMsg("手机号输入不正确");
            return;
        }

        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(context, "当前网络不可用，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // 访问链接。
            sended = "Y";
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobile);
            params.put("opt", opt);
            params.put("requestFrom", "fromDoctor");
            params.put("fromAccountType", "doctor");

            String url = "https://m.medapp.example/gateway/sendMobileValidateCode.action" ;
            WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
        }
        return;
    }

    /**
     * Only the code-request URL is handled. "ACK" shows a toast, resets the countdown to 60 and
     * starts it with message 2. Another code shows the server's message through message 10. A
     * blank response, another URL or a parse exception falls through to the generic error below.
     */
    @Override
    public void onSuccess(String url, String responseInfo) {
        Gson gson = new Gson();
        String errorMsg ="";
        if (UtilString.isNotBlank(responseInfo)) {
            try {
                if (TextUtils.equals(url, "https://m.medapp.example/gateway/sendMobileValidateCode.action")) {
                    Result result = gson.fromJson(responseInfo, Result.class);
                    errorMsg = result.getMessage();
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        sendToast(handler, 1, 0, "验证码已发送,请留意查收");
                        mCountdown = 60;
                        handler.sendEmptyMessage(2);
                        return;
                    } else {
                        sended = "N";
                        Message msg = handler.obtainMessage(10);
                        msg.getData().putString("errorMsg", errorMsg);
                        handler.sendMessage(msg);
                        return;
                    }
                }
                // For other URLs, clearing errorMsg makes the fallback text below apply.
                errorMsg = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!UtilString.isNotBlank(errorMsg)) errorMsg = "服务器错误，请与客服联系。";
        // "" unblocks getValidateCode the same way "N" does.
        sended = "";
        Message msg = handler.obtainMessage(10);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    @Override
    public void onLoading(long total, long current) {
    }

    /**
     * A failed code request only unblocks the button; nothing is shown to the user.
     */
    @Override
    public void onFailure(String url) {
        if (TextUtils.equals(url, "https://m.medapp.example/gateway/sendMobileValidateCode.action")) {
            sended = "";
        }
    }

    /**
     * One countdown tick: with mCountdown 60 it shows 60, stores 59 and re-posts message 2 after
     * 1000 ms. After the tick that shows 1, the next tick sees 0, restores the button text and
     * clears sended, about a minute after the code was sent.
     */
    private void counting() {
        if (mCountdown > 0) {
            registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
            mCountdown--;
            Message nextMsg = handler.obtainMessage(2);
            handler.sendMessageDelayed(nextMsg, 1000);
        } else {
            sended = "";
            registerBtn.setText("获取验证码");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String accountNo = data.getStringExtra("accountNo");
                String password = data.getStringExtra("password");
                if (!TextUtils.isEmpty(accountNo) && !TextUtils.isEmpty(password)) {
                    this.accountNoEt.setText(accountNo);
                    this.password.setText(password);
                    gotoLogin(this);
                }
            }else if(requestCode ==2){
                if(data!=null){
                    if(UtilString.isNotBlank(data.getStringExtra("permissionSucc")) &&  data.getStringExtra("permissionSucc").equals("Y")){
                        gotoRegister();
                    }
                }
            } else if(requestCode ==12){
                // Result 12 comes from the privacy dialog opened by showPrivacy.
                String agreementvalue = data.getStringExtra("content");
                if(StringUtils.isNotBlank(agreementvalue)){
                    if (agreementvalue.equals("Y")) {
                       // showPrivacy only runs while agreePrivacy is 0, so this toggle sets it to
                       // 1, and later logins skip the dialog.
                       gotoAgree();
                       gotoLogin(context);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 登陆成功后一系列操作
     */
    private void afterLoginSuccess() {
        // Every key is suffixed with accountNo so each account keeps its own signature, expiry,
        // role flags and token.
        SharedPreferences spf = getSharedPreferences();
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("loginname", accountNo);
        editor.putString("IMUserSig_" + accountNo, userSig);
        editor.putString("IMUserSigExpireTime_" + accountNo, expireTime);
        editor.putInt("user_is_assistant_" + accountNo, isAssistant);
        editor.putInt("user_grant_view_chat_history_" + accountNo, grantViewHistory);


        if(bindedMobile == null){
            bindedMobile = 0;
        }
        // Stored as a string, so a missing value is saved as "0".
        editor.putString("IM_USER_BINDMOBILE_" + accountNo,""+ bindedMobile);

        // The token is the MD5 of userSig, upper-cased and then RSA-encrypted; with a blank
        // userSig no token is written, and any earlier value under that key remains.
        if(UtilString.isNotBlank(userSig)){
            String tempVal = MD5.getMessageDigest(userSig.getBytes());
            // 转大写
            tempVal = tempVal.toUpperCase();
            String tempRsaVal = RSA2Util.encrypt(tempVal);
            editor.putString("user_access_token_" + accountNo, tempRsaVal);
        }

        // commit writes synchronously, so the values are on disk before the next screen reads
        // them.
        editor.commit();

        // Hands the logged-in id and signature to the chat library's user singleton.
        UserInfo.getInstance().setId(accountNo); // id为登陆用户的id
        UserInfo.getInstance().setUserSig(userSig); // 登陆用户的签名

        afterLoginTimServer();
    }

    /**
     * 登陆TIM 后台成功
     */
    private void afterLoginTimServer() {
        // Also reached through handler message 7; it only forwards to GoToIndex.
        GoToIndex();
        return;
    }

    private void gotoLogin(Context context) {
        mobile = accountNoEt.getText().toString().trim();
        validateCode = password.getText().toString().trim();

        if (mobile == null || mobile.trim().equals("")) {
            showErrorMsg("请输入手机号");
            return;
        } else if (validateCode == null || validateCode.trim().equals("")) {
            showErrorMsg("请输入短信验证码");
            return;
        } else if (!NetworkUtil.isNetworkAvail(LoginActivity.this)) {
            showErrorMsg("请检查网络连接是否正常");
            return;
        } else {
            // The loading dialog stays up until the thread posts message 5 or 6, which both hide
            // it.
            showLoadingDialog("登录中");
            new UserConfirmThread().start();
        }
        return;
    }

    // 登录线程账号。


    private class UserConfirmThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("mobile", mobile);
                params.put("validateCode", validateCode);
                params.put("opt", opt);
                String url = "https://m.medapp.example/im/loginByMobile.action";
                String getRes = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Gson gson = new Gson();
                Result result = gson.fromJson(getRes, Result.class);
                if (result != null) {
                    // "ACK" means the code was accepted; any other code, or a null result below,
                    // posts message 5.
                    if (result.getErrorCode() != null && result.getErrorCode().equals("ACK")) {

                        bindedMobile = result.getBindedMobile();
                        userSig = result.getUserSig();
                        expireTime = result.getExpireTime();
                        identifier = result.getIdentifier();
                        if (!TextUtils.isEmpty(identifier)) {
                            // The server identifier replaces the account number used as the key
                            // suffix; when it is empty, the mobile number is used.
                            accountNo = identifier;
                        } else {
                            accountNo = mobile;
                        }

                        // The raw JSON is parsed again because doctorInfo must be stored as its
                        // JSON text and two integer flags are read from it directly.
                        JSONObject all = new JSONObject(getRes);
                        if(all.has("doctorInfo")){
                            String doctorInfo = all.getString("doctorInfo");
                            Double answerPrice = null;
                            Double inquiryFee = null;

                            JSONObject doctorJson = all.getJSONObject("doctorInfo");
                           // getInt throws on a non-numeric value; the outer catch then posts
                           // message 5 even though the server accepted the login.
                           if(doctorJson.has("beAssistant")){
                               isAssistant = doctorJson.getInt("beAssistant");
                           }
                           if(isAssistant == null){
                               isAssistant = 0;
                           }
                            if(doctorJson.has("grantViewHistory")){
                                grantViewHistory = doctorJson.getInt("grantViewHistory");
                            }
                            if(grantViewHistory == null){
                                grantViewHistory = 0;
                            }
                            // A separate try lets a doctorInfo that does not map onto Doctor still
                            // be saved, only without the prices.
                            try {
                                Gson gsonx = new Gson();
                                Doctor doctor = gsonx.fromJson(doctorInfo, Doctor.class);
                                if (doctor != null) {
                                    answerPrice = doctor.getAnswerPrice();
                                    inquiryFee = doctor.getInquiryFee();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            SharedPreferences.Editor editor = sharedata.edit();
                            editor.putString("doctor" + accountNo, doctorInfo);
                            // answerPrice is saved only when positive, whereas inquiryFee is saved
                            // whenever present, including 0.
                            if(answerPrice != null && answerPrice >0 ){
                                editor.putString("answerPrice_" + accountNo, ""+ answerPrice);
                            }
                            if(inquiryFee != null){
                                editor.putString("inquiryFee_" + accountNo, ""+ inquiryFee);
                            }
                            editor.commit();
                        }

                        // Message 6 makes the main thread hide the dialog and run
                        // afterLoginSuccess, after all fields above are set.
                        handler.sendEmptyMessage(6);

                    } else {
                        // The server message rides in obj, but handler case 5 shows its fixed text
                        // regardless.
                        handler.obtainMessage(5, result.getMessage()).sendToTarget();
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                // Network or JSON failures end as message 5, so the loading dialog is always
                // dismissed.
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        if (forceDialog != null){
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Result code 12 brings the user's choice back to onActivityResult.
     */
    private void showPrivacy(){
        Intent all = new Intent();
        all.setClass(context, BottomPrivacyDialogActivity.class);
        startActivityForResult(all,12);
    }


    private void saveShowPrivacy(){
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putString("show_privacy_agreement_", "N");
        editor.commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestAllPermission();
        }
    }

    /**
     * The "emchatfirstuse" flag defaults to true, so an account with no stored flag goes to
     * LoadingActivity. Otherwise it goes straight to IndexActivity in a new task. Both paths pass
     * USERID and finish this screen.
     */
    private void GoToIndex() {
        SharedPreferences sharedata = getSharedPreferences();

        Boolean b = false;
        Intent intent = null;
        final SharedPreferences.Editor editor = sharedata.edit();

        editor.putString("loginname", accountNo);
        editor.putString("loginpassword", passwordVal);
        editor.commit();
        b = Boolean.valueOf(sharedata.getBoolean("emchatfirstuse" + accountNo, true));
        if (b) {
            intent = new Intent(this, LoadingActivity.class);
            intent.putExtra("USERID", accountNo);
            intent.putExtra("initChatListnerer", "Y");
            startActivity(intent);
            finish();
        } else {
            intent = new Intent(this, IndexActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("USERID", accountNo);
            intent.putExtra("initChatListnerer", "Y");

            startActivity(intent);
            finish();
        }
    }


    /**
     * Holds the activity weakly so delayed countdown messages do not keep a destroyed screen
     * alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                // Message 1 calls showToast, paired with sendToast(handler, 1, ...) in onSuccess.
                case 1:
                    theActivity.showToast();
                    break;
                case 2:
                    if (theActivity != null) {
                        theActivity.counting();
                    }else{
                        Toast.makeText(theActivity, "倒计时错误", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Login failure from UserConfirmThread; it always shows the fixed wrong-code text.
                case 5:
                    theActivity.hideLoadingDialog();
                    theActivity.showErrorMsg("验证码不正确");
                    break;
                case 6:
                    theActivity.hideLoadingDialog();
                    theActivity.afterLoginSuccess();
                    break;
                case 7:
                    theActivity.afterLoginTimServer();
                    break;
                case 8:
                    Toast.makeText(theActivity, "登陆聊天服务器失败", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    theActivity.gotoLogin(theActivity);
                    break;
                case 10:
                    // Reads the "errorMsg" bundle key that onSuccess puts on message 10.
                    theActivity.showErrorMsg(msg.getData().getString("errorMsg"));
                    break;
                // Any unlisted code only hides the loading dialog.
                default:
                    theActivity.hideLoadingDialog();
                    break;
            }
        }
    }
}
