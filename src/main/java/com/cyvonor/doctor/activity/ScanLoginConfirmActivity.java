/*
 * Confirms a web-version login from a scanned QR code. onCreate reads the scanInfo and tokenKey
 * extras and starts a thread that posts tokenKey to a check endpoint. An "ACK" errorCode sends
 * message 6, which shows the login button; any other outcome sends 5, which hides it. Tapping
 * login shows a loading dialog and starts a second thread that posts scanInfo. "ACK" sends 2,
 * which swaps in the success layout and schedules message 3 two seconds later to set RESULT_OK and
 * finish; otherwise 1 shows a failure toast. MyHandler carries every result from the worker
 * threads back to the main thread and first hides the loading dialog.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 二维码网页版登录页面
 */
public class ScanLoginConfirmActivity extends BaseActivity {
    private Context context;
    private DialogMsgOpt forceDialog;
    /**
     * Sent to the login endpoint only after the user confirms.
     */
    private String scanInfo; //扫描信息
    /**
     * Sent to the check endpoint as soon as the screen opens.
     */
    private String tokenKey;//返回key

    @ViewInject(id = R.id.ll_login)
    private LinearLayout loginLL;

    @ViewInject(id = R.id.ll_login_success)
    private LinearLayout loginSuccessLL;

    @ViewInject(id = R.id.tv_scan_result)
    private TextView scanResultTV;

    @ViewInject(id = R.id.tv_scan_tips)
    private TextView scanTipsTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;

    @ViewInject(click = "click", id = R.id.login_btn_cancel)
    private Button cancelBtn;

    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button loginBtn;

    private String accountNo;
    private MyHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_login_confirm);
        this.context = this;
        Intent intent = this.getIntent();
        scanInfo = intent.getStringExtra("scanInfo");
        tokenKey = intent.getStringExtra("tokenKey");
        handler = new MyHandler(this);
        // The check starts at once; until its reply arrives, the login button keeps whatever
        // visibility the layout gives it.
        new checkTokenKeyTrhead().start();
    }

    /**
     * Static with a WeakReference, so a message arriving after the activity is collected is
     * dropped instead of touching dead views.
     */
    static class MyHandler extends Handler {
        WeakReference<ScanLoginConfirmActivity> mActivity;

        MyHandler(ScanLoginConfirmActivity activity) {
            mActivity = new WeakReference<ScanLoginConfirmActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanLoginConfirmActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs before every case, so the dialog opened by the login tap is closed whichever
            // outcome arrives.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:        // 登录失败
                    theActivity.loginFailure();
                    break;
                case 2:        // 登录成功
                    theActivity.loginSuccess();
                    break;
                case 3:        // 关闭页面
                    theActivity.closeWindow();
                    theActivity.tokenKeyAvail();
                    break;
                case 5:        // 二维码无效
                    theActivity.tokenKeyUnAvail();
                    break;
                case 6:        // 二维码有效
                    theActivity.tokenKeyAvail();
                    break;
            }
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                ScanLoginConfirmActivity.this.finish();
                break;
            case R.id.login_btn_submit:
                // The dialog stays up until MyHandler receives message 1 or 2 from the login
                // thread.
                showLoadingDialog("登录中");
                new sendQRLoginTrhead().start();
                break;
            case R.id.login_btn_cancel:
                // Cancel goes through closeWindow and so also returns RESULT_OK; the back icon
                // finishes without setting a result.
                closeWindow();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void closeWindow() {
        // RESULT_OK is set on both the cancel path and the post-success path, so the caller cannot
        // tell them apart by result code.
        setResult(RESULT_OK);
        finish();
    }

    private void tokenKeyUnAvail() {
        scanResultTV.setText("扫描失败");
        scanTipsTV.setText("请扫描示例医生网页版登录二维码");
        loginBtn.setVisibility(View.GONE);
    }

    private void tokenKeyAvail() {
        scanResultTV.setText("扫描成功");
        scanTipsTV.setText("确定登录示例医生网页版吗？");
        loginBtn.setVisibility(View.VISIBLE);
    }

    private void loginFailure() {
        Toast.makeText(context, "登录失败，请与示例助理联系。", Toast.LENGTH_SHORT).show();
    }


    private void loginSuccess() {
        // Both buttons become INVISIBLE rather than GONE, so they keep their layout space while
        // the success panel shows.
        loginLL.setVisibility(View.GONE);
        loginSuccessLL.setVisibility(View.VISIBLE);
        loginBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setVisibility(View.INVISIBLE);

        // Message 3 closes the screen 2000 ms after the success panel appears.
        handler.sendEmptyMessageDelayed(3, 2000);

    }

    private class checkTokenKeyTrhead extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // The account type is fixed to "doctor" for both requests.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("tokenKey", tokenKey);
                //调用同步POST方法
                String result = WebRequestUtils.getInstance(context).synPost("https://m.app.example/drlogin/checkLoginQRCode.action",
                        params);
                Log.e("请求返回", result);
                // A null result, a reply without errorCode (getString then throws JSONException)
                // or any code other than "ACK" falls through to message 5.
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("errorCode");
                    if (code.equals("ACK")) {
                        //验证成功
                        handler.sendEmptyMessage(6);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on every path that is not a verified "ACK", including caught exceptions.
            handler.sendEmptyMessage(5);
        }
    }

    private class sendQRLoginTrhead extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("scanInfo", scanInfo);
                //调用同步POST方法
                String result = WebRequestUtils.getInstance(context).synPost("https://m.app.example/drlogin/qrlogin.action", params);
                Log.e("请求返回", result);
                // The same rules as the check thread apply: only an "ACK" errorCode returns early
                // with message 2.
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("errorCode");
                    if (code.equals("ACK")) {
                        //验证成功
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure, null reply or non-"ACK" code ends here and shows the failure toast.
            handler.sendEmptyMessage(1);
        }
    }


}
