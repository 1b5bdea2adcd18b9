/*
 * Shows a web page about a partner programme in a WebView with a progress bar and a title, and
 * lets the logged-in doctor submit a request to join. The join button first asks for confirmation
 * in a DialogSelect. Confirming shows a loading dialog and starts a worker thread that posts the
 * account number to a gateway action. The thread reports back through a weak-reference Handler,
 * which hides the loading dialog for every message. The handler then shows a network-error toast
 * or parses the response, and an "ACK" errorCode shows the server's message and closes the screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinPartnerActivity extends BaseActivity {

    /**
     * Created in onCreate; the worker thread posts its result through it.
     */
    private JoinPartnerActivity.MyHandler handler;

    /**
     * The most recent confirmation dialog, dismissed in onDestroy if one was created.
     */
    private DialogSelect existDialog;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView joinTV;

    private Context context;
    private String firstLoadUrl = "";
    private boolean isShow = false;
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    /** 上级页面传入的标题*/
    private String pageTitle;

    /**
     * The login name from the "data" preferences, or "" when none is stored. It is sent as
     * fromAccountNo.
     */
    private String doctorAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_join_partner);
        this.context = this;
        this.handler = new MyHandler(this);
        this.sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        this.doctorAccountNo = sharedata.getString("loginname", "");
        initView();
    }

    public void initView() {
        // A title passed in the intent takes precedence, and onReceivedTitle uses the page's own
        // title only when this one is empty.
        this.pageTitle = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(pageTitle)) {
            this.titleTV.setText(pageTitle);
        }
        getIntent().getStringExtra("pageUrl");
        // JavaScript and DOM storage are enabled for the page. The page can reach
        // InJavaScriptLocalObj under the name "local_obj".
        webview.getSettings().setJavaScriptEnabled(true);// 设定支持javascript
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        webview.getSettings().setDomStorageEnabled(true);

        webview.loadUrl("https://m.clinic-portal.example/joinPartnerIntro.action?fromAccountType=doctor");

        // A wide viewport together with overview mode fits the page to the screen width.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webview.setWebViewClient(new WebViewClient() {
            // Returning false keeps link navigation inside this WebView instead of handing it to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // At 100 the bar is set to GONE. Below that, only an INVISIBLE bar is made visible
                // before its progress is updated.
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("文字标题", title);
                // The page title is used only when no title came from the intent, and an empty
                // page title is ignored.
                if (TextUtils.isEmpty(pageTitle)) {
                    if (!TextUtils.isEmpty(title)) {
                        titleTV.setText(title);
                    }
                }
            }

        });
    }

    /**
     * Bound to the back and join views through the ViewInject click attribute.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here keeps its window from outliving the activity.
        if (this.existDialog != null) {
            this.existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 加入特约
     */
    private void sendMsg() {
        // Dialog clicks are routed by view id: rl_cancel only dismisses the dialog, while
        // rl_confirm dismisses it and then submits.
        this.existDialog = new DialogSelect(this.context, "确定提交申请吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        JoinPartnerActivity.this.existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        JoinPartnerActivity.this.existDialog.dismiss();
                        startSendMsg();
                        break;
                }
            }
        });
        this.existDialog.show();
    }

    private void startSendMsg() {
        // The loading dialog is shown before the thread starts, and the handler hides it on any
        // reply.
        this.showLoadingDialog("提交中");
        (new sendMsgThread()).start();
    }

    private void afterSubmitSuccess(String resultJsonStr) {
        // A blank response returns without a toast; the handler has already hidden the loading
        // dialog.
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultJSON = new JSONObject(resultJsonStr);
            // With no errorCode key, nothing is shown. An "ACK" code shows "message" and closes
            // the screen; any other code shows a generic failure toast.
            if (resultJSON.has("errorCode")) {
                String errorCode = resultJSON.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    //提交成功
                    Toast.makeText(this, resultJSON.getString("message"), Toast.LENGTH_SHORT).show();
                    this.finish();
                } else {
                    //提交失败
                    Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {
                // Only the account type and the account number are sent.
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", JoinPartnerActivity.this.doctorAccountNo);

                String url = "https://m.clinic-portal.example/gateway/addDoctorToSeller.action";
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // The call blocks on this worker thread. Its result goes to message 2 for
                // afterSubmitSuccess.
                String result = requestUtils.synPost(url, params);
                Log.e("请求返回", result);
                Message msg = JoinPartnerActivity.this.handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                JoinPartnerActivity.this.handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures become message 3, carrying a fixed network-error text.
                Message mesg = JoinPartnerActivity.this.handler.obtainMessage(3);
                mesg.getData().putString("errorMsg", "网络异常,请稍后再试");
                JoinPartnerActivity.this.handler.sendMessage(mesg);
                super.run();
            }
        }

    }

    final class InJavaScriptLocalObj {
        /**
         * Reachable from page script as local_obj.showSource, because the method carries the
         * JavascriptInterface annotation.
         */
        @JavascriptInterface
        public void showSource(String html, String url, String shouldShow) {
        }
    }

    static class MyHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a finished activity alive; they are
         * dropped once it has been collected.
         */
        WeakReference<JoinPartnerActivity> mActivity;

        MyHandler(JoinPartnerActivity activity) {
            mActivity = new WeakReference<JoinPartnerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JoinPartnerActivity theActivity = mActivity.get();
            if (null == theActivity) {
                return;
            }
            // Runs before the switch, so the loading dialog closes for every message code.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 3:
                    // 提示网络错误
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.afterSubmitSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // Message 1 shows a fixed update-success toast.
                case 1:
                    String msg_update_ok = "更新成功";
                    Toast.makeText(theActivity, msg_update_ok, Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}
