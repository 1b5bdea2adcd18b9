/*
 * Shows a service agreement page in a bridged WebView and sends the user to the contract-sign
 * screen, either from the native button or when the page calls the bridge handler
 * "signContractClick". The sign screen is started with request code 1, and a RESULT_OK return on
 * that code finishes this screen. Leaving goes through goback, which starts SplashActivity in a
 * fresh task when IndexActivity is not found, and then closeWebview. closeWebview posts message 12
 * after 300 ms, or message 11 at once if there is no web view, to MyHandler, which destroys the
 * web view and finishes. The page can also push a title, content and picture string into fields
 * through the local_obj JavaScript interface.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.util.SystemUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.wendu.webviewjavascriptbridge.WVJBWebView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 工资薪金新人劳务签署协议
 */
public class SalaryTaxIntroActivity extends BaseActivity {
    private Context context;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper even
     * when they are sent from a Timer thread.
     */
    private SalaryTaxIntroActivity.MyHandler handler;
    private SharedPreferences sharedata;
    private String accountNo;
    private DialogSelect existDialog;

    /**
     * Filled in onCreate before initView reads it, so initView must not run earlier.
     */
    private String firstLoadUrl = "";

    /**
     * These three are written only by showSource, which the page calls through local_obj.
     */
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";

    private String pageTitle = "";

    /**
     * Holds the name of the last bridge handler the page invoked; set just before gotoSign runs.
     */
    private String currentHandler = "";


    // 声明一个成员变量
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    private FrameLayout flVideoContainer;

    @ViewInject(id = R.id.webview1)
    private WVJBWebView webview;

    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;   // 返回按钮

    @ViewInject(click = "click", id = R.id.tv_to_sign)
    private TextView toSignTV;  // 去签约

    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout bottomLL;

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;

    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        handler = new SalaryTaxIntroActivity.MyHandler(this);
        setContentView(R.layout.activity_web_view_salary_tax);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        flVideoContainer = findViewById(R.id.flVideoContainer);


        // The current time in milliseconds is appended as the t parameter, so each launch requests
        // a distinct URL.
        firstLoadUrl = "https://m.app.example/web/contract/rule?sign=0&t=" + new Date().getTime();

        initView();

    }


    public void initView() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        // 关闭缩放
        webview.getSettings().setSupportZoom(false);
        // 不显示缩放工具
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setAllowFileAccess(true);

        webview.requestFocus();
        // setMixedContentMode exists only from API 21; compatibility mode lets the page load some
        // insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Loading starts here; the web view client, chrome client and bridge handler are attached
        // later in this same method.
        webview.loadUrl(firstLoadUrl);
        Log.e("firstLoadUrl===",firstLoadUrl);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        // 与js交互的桥梁
        webview.addJavascriptInterface(new InJavaScriptLocalObj(),
                "local_obj");


        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar with GONE, which the progress callback below never reverses,
                // because it only re-shows a bar that is INVISIBLE.
                bar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself instead of handing it
                // to another app.
                return false;
            }

        });


        webview.setWebChromeClient(new MyWebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar becomes INVISIBLE. A later load at 30 shows it again and sets 30,
                // but after onPageFinished has set GONE the bar stays hidden and only its progress
                // value changes.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });

        // The data and jsCallback arguments are ignored, so the page gets no reply; it only
        // triggers the sign screen.
        webview.registerHandler("signContractClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
                currentHandler = "signContractClick";
                gotoSign();
            }
        });
    }


    //与JS交互的桥梁
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String ht_title, String ht_content, String ht_pic) {
            Log.e("加载网页内容", "加载网页内容");
            // 参数：网页标题、网页内容、网页图片
            Log.e("html", "title=" + ht_title + ",content=" + ht_content + ",pic=" + ht_pic);
            htmlTitle = ht_title;
            htmlContent = ht_content;
            htmlPic = ht_pic;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goback();
    }

    private void goback() {
        // When SystemUtils reports no IndexActivity, a splash screen is started with
        // fromSplash=true so the app has a root screen after this one closes.
        boolean isExist = SystemUtils.isExistMainActivity(context, IndexActivity.class);
        if (!isExist) {
            Intent intent = new Intent(SalaryTaxIntroActivity.this, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK clears the existing task so the splash screen becomes its
            // root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromSplash", true);
            startActivity(intent);
            closeWebview();
        } else {
            closeWebview();
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                goback();
                closeWebview();
                break;

            case R.id.tv_to_sign:
                gotoSign();
                break;

            default:
                break;
        }
    }


    private void gotoSign() {
        Intent intent = new Intent();
        intent.setClass(context, SalaryContractSignActivity.class);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent,1);
    }


    /**
     * 关闭对话框
     */
    @Override
    protected void onDestroy() {
        // Dismissed only if set, so no dialog outlives the window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        try {
            if (webview != null) {
                // The web view is detached from its parent layout before destroy, so no destroyed
                // view stays in the hierarchy; any failure is only printed.
                mainLL.removeView(webview);
                webview.removeAllViews();
                webview.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a closed activity
     * alive; a collected activity drops the message. Code 11 only finishes, code 12 destroys the
     * web view first.
     */
    static class MyHandler extends Handler {
        WeakReference<SalaryTaxIntroActivity> mActivity;

        MyHandler(SalaryTaxIntroActivity activity) {
            mActivity = new WeakReference<SalaryTaxIntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SalaryTaxIntroActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 11:
                    theActivity.finish();
                    break;
                case 12:
                    theActivity.handleDestory();
                    break;
                default:
                    break;
            }
        }
    }

    private void closeWebview() {
        if (webview != null) {
            // The Timer fires on its own thread; the handler moves the work back to the main
            // thread, where the web view may be destroyed.
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(12);
                }
            }, 300);
        } else {
            handler.sendEmptyMessage(11);
        }
    }

    private void handleDestory() {
        if (webview != null) {
            webview.destroy();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 with RESULT_OK closes this screen; a cancelled or other result leaves the
        // agreement page open.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // 签约成功
            finish();
        }
    }
}
