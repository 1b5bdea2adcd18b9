/*
 * Shows a full-screen PIN pad that sets a new withdraw password by asking for it twice, then
 * reports "optSuccess" to the caller. Handler code 1 drives finishInput, which takes the first
 * entry, then the confirmation; a match RSA-encrypts both and a worker thread posts them to the
 * update endpoint. On "ACK" the thread sets passAvail and posts 3, which stores an upper-case hex
 * MD5 of the PIN under "withdraw_password_" plus the account and closes with "Y" a second later
 * via code 10; failures show a toast and leave the pad open.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.PinInputView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * 本类用于底部弹出设置密码框（两次输入确认）
 */
public class BottomPinInputActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.pwd_view)
    private PinInputView pinInputView;

    private String accountNo;
    private String password;
    private String password1;
    private String confirmPassword;
    private String confirmPassword1;
    private Context context;
    private Intent intent;
    private MyHandler handler;
    private LayoutInflater inflater;
    /**
     * Becomes "Y" only after the server accepts the new password; the cancel icon returns this
     * value, while touches above the pad and cancel_btn always return "N".
     */
    private String passAvail = "N";    //设置支付密码结果

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_pin_input);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(this);
        // Read through the base class's no-argument getSharedPreferences(); the same source
        // receives the hash in closeWindowAfterSuccess.
        accountNo = getSharedPreferences().getString("loginname", "");
        handler = new MyHandler(this);
        intent = getIntent();
        pinInputView.setOnFinishInput(new PinInputView.OnPasswordInputFinish() {

            @Override
            public void inputFinish() {
                handler.sendEmptyMessageDelayed(1, 300);
            }
        });

        pinInputView.setOnFinishClear(new PinInputView.OnPasswordClearFinish() {

            @Override
            public void clearFinish() {
                handler.sendEmptyMessageDelayed(2, 300);
            }
        });

        pinInputView.getCancelImageView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses passAvail instead of "N", so closing after a saved password still reports
                // "Y".
                closeWindow(passAvail);
            }
        });
    }

    private void finishClear() {
        // Clearing drops any pending confirmation but keeps the first entry; the prompt resets
        // only while no first entry exists.
        if (!UtilString.isBlank(confirmPassword)) {
            confirmPassword = "";
        }
        if (UtilString.isBlank(password)) {
            pinInputView.setTipsTV("请输入密码");
            pinInputView.setTipsColorTV(false);
        }
    }

    private void finishInput() {
        // State lives in password and confirmPassword: a blank password means this is the first
        // entry, otherwise a blank confirmPassword means the confirmation. Example: first entry
        // 1111 is kept and the view cleared; a confirmation of 2222 differs, so both return to ""
        // and the next entry starts over; a confirmation of 1111 instead calls savePassword.
        if (UtilString.isBlank(password)) {
            password = pinInputView.getStrPassword();
            pinInputView.clearValue();
            pinInputView.setTipsTV("请再次输入密码");
            pinInputView.setTipsColorTV(false);
        } else if (UtilString.isBlank(confirmPassword)) {
            confirmPassword = pinInputView.getStrPassword();
            if (!password.equals(confirmPassword)) {
                //密码输入错误后的动画
                pinInputView.showError(true);
                pinInputView.setTipsTV("密码输入不一致,请重新输入");
                pinInputView.setTipsColorTV(true);
                password = "";
                confirmPassword = "";
            } else {
                pinInputView.showError(false);
                savePassword();
            }
        }
    }

    /**
     * 触摸控件以外的区域，直接关闭弹窗
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A touch whose y lies above the pad's top edge counts as outside and closes with "N".
        if (y < pinInputView.getY()) {
            closeWindow("N");
        }
        return super.onTouchEvent(event);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel_btn:
                closeWindow("N");
                break;
        }
    }

    /**
     * 关闭弹窗
     */
    private void closeWindow(String optSuccess) {
        Intent intent = new Intent();
        intent.putExtra("optSuccess", optSuccess);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 非vivo机型使用关闭动画
     */
    @Override
    public void finish() {
        // Exit animation is skipped only when Build.MANUFACTURER contains the tested substring; a
        // null value still animates.
        super.finish();
        String str = Build.MANUFACTURER;
        if (str == null || !str.toLowerCase(Locale.ENGLISH).contains("vivo")) {
            this.overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
        }
    }

    /**
     * 保存密码成功后，延时关闭弹窗
     */
    private void closeWindowAfterSuccess() {
        // Hides the input box for the one-second wait before code 10 closes the window; commit
        // writes the hash synchronously before that message is queued.
        pinInputView.hideInputBox(true);
        byte[] bytes = DigestUtils.md5(password.getBytes());
        String md5Str = new String(Hex.encodeHex(bytes)).toUpperCase();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("withdraw_password_" + accountNo, md5Str);
        editor.commit();
        handler.sendEmptyMessageDelayed(10, 1000);
    }

    /**
     * 申请后台保存密码
     */
    private void savePassword() {
        // Both values are encrypted on the main thread before the worker starts, and the server
        // receives them as separate parameters.
        password1 = RSA2Util.encrypt(password);
        confirmPassword1 = RSA2Util.encrypt(confirmPassword);
        new updateWithdrawPasswordThread().start();
    }

    /**
     * 保存支付密码线程
     */
    private class updateWithdrawPasswordThread extends Thread {
        public void run() {

            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("password", password1);
                params.put("confirmPassword", confirmPassword1);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.doctorapp.example/gateway/updateWithdrawPassword.action", params);
                // Non-"ACK" replies carry the server's errorMsg in the message bundle, optString
                // giving "" when absent; an empty reply, a parse error or a missing errorCode ends
                // in code 5.
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Log.e("修改密码返回值", resultJsonStr);
                    JSONObject resultJsonObj = new JSONObject(resultJsonStr);
                    String errorCode = resultJsonObj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        passAvail = "Y";
                        handler.sendEmptyMessage(3);
                    } else {
                        Message msg = handler.obtainMessage(4);
                        msg.getData().putString("errorMsg", resultJsonObj.optString("errorMsg"));
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    /*  1:FINISH_INPUT,2:FINISH_CLEAR,3:PASS_AVAIL,4:SAVE_ERROR,5:HTTP_ERROR,10:CLOSE_WINDOW   */
    static class MyHandler extends Handler {
        /**
         * Weak reference lets a closed activity be collected while delayed codes such as 10 are
         * still queued; those messages are then dropped.
         */
        WeakReference<BottomPinInputActivity> mActivity;

        MyHandler(BottomPinInputActivity activity) {
            mActivity = new WeakReference<BottomPinInputActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BottomPinInputActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    theActivity.finishInput();

                    break;
                case 2:
                    theActivity.finishClear();

                    break;
                case 3:
                    theActivity.closeWindowAfterSuccess();

                    break;
                case 4:
                    // Shows the server's errorMsg taken from the bundle, which may be empty.
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(theActivity, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    theActivity.closeWindow("Y");
                    break;
            }
        }
    }
}
