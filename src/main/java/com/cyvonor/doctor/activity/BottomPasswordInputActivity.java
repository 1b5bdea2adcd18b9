/*
 * Shows a full-screen bottom PIN pad that verifies the user's withdraw password and reports the
 * outcome to the caller as the "optSuccess" extra, "Y" or "N", always with RESULT_OK. PinInputView
 * callbacks post delayed messages to MyHandler, which runs finishInput on the main thread; that
 * RSA-encrypts the entry and starts a thread that posts it to the check endpoint. The thread
 * answers by message code: 3 leads to afterOptSuccess, 4 shows the error state, 5 a network toast,
 * 6 closes with "Y". For "delWithdrawPassword" a passed check starts a second thread that deletes
 * the password; for any other operation a failed request falls back to a locally stored MD5 hash.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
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
 * 本类用于底部弹出密码输入框
 * 通过intent.putExtra("optName", xxxx)传入操作的名称，用于操作成功后的业务处理
 */
public class BottomPasswordInputActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.pwd_view)
    private PinInputView pinInputView;

    /**
     * Operation name from the "optName" extra, set to "" in onCreate when absent so later equals
     * calls never meet null; "delWithdrawPassword" selects the delete flow, any other value the
     * plain check.
     */
    private String optName;
    /**
     * Login name from the "data" preferences, empty if none is stored; sent as fromAccountNo and
     * used to build the local hash key.
     */
    private String accountNo;
    /**
     * Plain PIN read from the view in finishInput; only checkLocalPassword hashes it.
     */
    private String password;
    /**
     * RSA-encrypted form of password, set before each check thread starts and reused by the delete
     * thread, so the delete request carries exactly the value that just passed the check.
     */
    private String password1;
    private Context context;
    private Intent intent;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker threads are handled
     * where views may be touched.
     */
    private MyHandler handler;
    private LayoutInflater inflater;
    //检查密码时标记：服务器返回数据失败或异常，是否需要进行本地密码验证
    private boolean exceptionCheckLocal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_pin_input);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(this);
        SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("data", Activity.MODE_PRIVATE);
        accountNo = sharedPreferences.getString("loginname", "");
        handler = new MyHandler(this);
        intent = getIntent();
        // Both callbacks defer to the handler by 300 ms instead of acting directly; codes 1 and 2
        // reach finishInput and finishClear.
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
                closeWindow("N");
            }
        });

        optName = getIntent().getStringExtra("optName");
        if (optName == null) {
            optName = "";
        }
        // Only the title differs between the two operations here; the rest of the branching
        // happens in finishInput and afterOptSuccess.
        if (optName.equals("delWithdrawPassword")) {
            pinInputView.setTitle("删除查看收益密码");
        } else {
            pinInputView.setTitle("查看收益");
        }
    }

    private void finishClear() {
        pinInputView.setTipsTV("请输入密码");
        pinInputView.setTipsColorTV(false);
    }

    /**
     * Sets whether a failed request may fall back to the local hash: false for deletion, so
     * deleting always needs the server's answer, true for every other operation.
     */
    private void finishInput() {
        password = pinInputView.getStrPassword();
        if (optName.equals("delWithdrawPassword")) {
            exceptionCheckLocal = false;
            checkPassword();
        } else {
            exceptionCheckLocal = true;
            checkPassword();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        pinInputView.getY();
        return super.onTouchEvent(event);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_btn) {
            closeWindow("N");
        }
    }

    /**
     * 捕获返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with "N" like the cancel icon, so the caller receives a result instead of a
        // plain cancellation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWindow("N");
            return false;
        }
        return super.onKeyDown(keyCode, event);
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
        // overridePendingTransition after super.finish sets the exit animation; it is skipped only
        // when Build.MANUFACTURER contains the tested substring, and a null manufacturer still
        // animates.
        super.finish();
        String str = Build.MANUFACTURER;
        if (str == null || !str.toLowerCase(Locale.ENGLISH).contains("vivo")) {
            this.overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
        }
    }

    /**
     * 操作成功后的处理
     */
    private void afterOptSuccess() {
        // Reached through message 3 after the server accepted the PIN. Deletion starts a second
        // request whose success closes the window via message 6; other operations close with "Y"
        // at once.
        if (optName.equals("delWithdrawPassword")) {
            new delWithdrawPasswordThread().start();
        } else {
            closeWindow("Y");
        }
    }

    private void passwordError() {
        //密码输入错误后的动画
        pinInputView.showError(true);
        pinInputView.setTipsColorTV(true);
        pinInputView.setTipsTV("密码输入错误！");
    }

    /**
     * 申请后台检查密码
     */
    private void checkPassword() {
        // Encrypts before starting the thread so the worker reads a ready value from password1.
        password1 = RSA2Util.encrypt(password);
        new checkWithdrawPasswordThread().start();
    }

    private void checkLocalPassword() {
        // Clears the flag so a later failure does not fall back again unless finishInput sets it
        // anew.
        exceptionCheckLocal = false;
        // The hash is the upper-case hex MD5 of the PIN's default-charset bytes, the same format
        // BottomPinInputActivity writes under a key of this shape.
        byte[] bytes = DigestUtils.md5(password.getBytes());
        String md5Str = new String(Hex.encodeHex(bytes)).toUpperCase();
        SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("data", Activity.MODE_PRIVATE);
        String checkPassword = sharedPreferences.getString("withdraw_password_" + accountNo, "");
        // When no hash is stored for this account no message is sent, so the pad stays open
        // unchanged.
        if (!UtilString.isBlank(checkPassword)) {
            // A mismatch posts 4 to show the error state; a match posts 6, which closes with "Y"
            // without going through afterOptSuccess.
            if (!checkPassword.equals(md5Str)) {
                handler.sendEmptyMessage(4);
            } else {
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * 删除支付密码线程
     */
    private class delWithdrawPasswordThread extends Thread {
        /**
         * An "ACK" errorCode posts 6 and any other code posts 4, then returns; an empty reply or
         * any exception, including getString on a missing errorCode key, falls through to message
         * 5.
         */
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("password", password1);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.doctorapp.example/gateway/deleteWithdrawPassword.action", params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Log.e("提交处方返回值", resultJsonStr);
                    JSONObject resultJsonObj = new JSONObject(resultJsonStr);
                    String errorCode = resultJsonObj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        handler.sendEmptyMessage(6);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.sendEmptyMessage(5);
            super.run();
        }
    }

    /**
     * 后台检查密码线程
     */
    private class checkWithdrawPasswordThread extends Thread {
        /**
         * Example for a non-delete operation with the server unreachable: synPost yields null or
         * throws, exceptionCheckLocal is still true, so checkLocalPassword decides with the stored
         * hash. For deletion the same failure posts 5 and the pad stays open.
         */
        public void run() {

            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("password", password1);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.doctorapp.example/gateway/checkWithdrawPassword.action", params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Log.e("提交处方返回值", resultJsonStr);
                    JSONObject resultJsonObj = new JSONObject(resultJsonStr);
                    // getString throws when the key is absent, which lands in the catch and can
                    // still trigger the local fallback because the flag is cleared only after this
                    // line.
                    String errorCode = resultJsonObj.getString("errorCode");
                    //服务器已返回结果，不再进行本地校验
                    exceptionCheckLocal = false;
                    if (errorCode != null && errorCode.equals("ACK")) {
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    //返回结果为null或为空：请求失败或服务器异常
                    if (exceptionCheckLocal) {
                        checkLocalPassword();
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (exceptionCheckLocal) {
                    checkLocalPassword();
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }

    /*  1:FINISH_INPUT,2:FINISH_CLEAR,3:CHECK_SUCCESS,4:PASSWORD_ERROR,5:HTTP_ERROR,6:DESTROY_PASSWORD,7:DESTROY_ERROR   */
    static class MyHandler extends Handler {
        /**
         * Weak so a delayed message queued for a closed activity does not keep it alive;
         * handleMessage drops the message once the referent is gone.
         */
        WeakReference<BottomPasswordInputActivity> mActivity;

        MyHandler(BottomPasswordInputActivity activity) {
            mActivity = new WeakReference<BottomPasswordInputActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BottomPasswordInputActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Codes follow the table above; any code not listed is ignored.
            switch (msg.what) {
                case 1:

                    theActivity.finishInput();

                    break;
                case 2:

                    theActivity.finishClear();

                    break;
                case 3:

                    theActivity.afterOptSuccess();

                    break;
                case 4:

                    theActivity.passwordError();

                    break;
                case 5:
                    Toast.makeText(theActivity, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 6:

                    theActivity.closeWindow("Y");

                    break;
                case 7:
                    Toast.makeText(theActivity, "密码删除失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
