/*
 * Shows an article page in a WebView and surrounds it with native controls for sharing,
 * favoriting, opening the partner original or PDF, and answering the page's image upload fields.
 * onCreate resolves the page URL and article id from notification extras, a deep link's query, or
 * plain intent extras. initView then configures and loads the WebView, while GetArticleThread
 * posts to the article gateway off the main thread. Worker threads return responses through
 * MyHandler as message codes 1 and 2, and codes 11 and 12 finish the screen. The page fills the
 * share fields by calling InJavaScriptLocalObj. File chooser callbacks wait in mUploadMessage or
 * mUploadMessage5 until onActivityResult answers them through request codes 11, 12 and 5174.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity {
    private Context context;
    /**
     * The URL the WebView loads first; onPageFinished compares each finished URL against it to set
     * isShow.
     */
    private String firstLoadUrl = "";
    private SharedPreferences sharedata;
    /**
     * Set only in onPageFinished: false while the finished page is firstLoadUrl, true once the
     * WebView has moved to any other URL.
     */
    private boolean isShow = false;
    /**
     * Holds the URL of the last finished page, so sharing sends the page the user is on rather
     * than the launch URL.
     */
    private String shareUrl = "";
    /**
     * These three are filled either by the local_obj bridge or by the evaluateJavascript callback
     * in getShareInfo; a blank htmlTitle is replaced by pageTitle when sharing.
     */
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    /**
     * Comes from the intent's "title" extra; when that is empty, onReceivedTitle fills it once
     * from the page's own title.
     */
    private String pageTitle = "";
    private String articleType = "";
    /**
     * The "loginname" stored in the "data" preferences, or "" when none is stored; it keys the
     * tips flag and is sent with both gateway requests.
     */
    private String accountNo;
    private MyHandler handler;
    /**
     * Chooses which endpoint favoriteArticleThread calls and which icon is shown; it is flipped
     * only after the server answers "ACK".
     */
    private boolean favorited = false;

    /**
     * Stays empty until the article metadata arrives; the "view original" click returns early
     * while it is blank.
     */
    private String partnerUrl = "";
    private String pdfUrl = "";
    private String articleTitle = "";
    private String partnerPdf = "";

    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout bottomLayout;
    @ViewInject(id = R.id.toback, click="click")
    private ImageView backBtn;
    @ViewInject(id = R.id.share_iv, click = "click")
    private ImageView shareButton;
    @ViewInject(id = R.id.rl_share, click = "click")
    private RelativeLayout shareLayout;
    @ViewInject(id = R.id.rl_view_origial, click = "click")
    private RelativeLayout originalLayout;

    @ViewInject(id = R.id.rl_favorite, click = "click")
    private RelativeLayout favoriteLayout;
    @ViewInject(id = R.id.iv_favorite)
    private ImageView favoriteView;

    @ViewInject(id = R.id.rl_close_tips, click = "click")
    private RelativeLayout closeTipsLayout;
    @ViewInject(id = R.id.rl_use_computer)
    private RelativeLayout useComputerlayout;
    @ViewInject(id = R.id.tv_to_scan, click = "click")
    private TextView toScanTV;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;

    @ViewInject(id = R.id.tv_html, click = "click")
    private TextView htmlTV;
    @ViewInject(id = R.id.tv_pdf, click = "click")
    private TextView pdfUrlTV;

    @ViewInject(id = R.id.webview1)
    private WebView webview;
    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLayout;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    private FrameLayout flVideoContainer;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Request codes checked in onActivityResult; 5174 is also the code the gallery pick is started
     * with, so its result goes through the Uri[] branch.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;

    private boolean fromNotifyMsgClicked = false;// 是否是点击了通知消息进入的app
    private String articleId = "";
    /**
     * Static, so the camera file name chosen when request 11 returns is still available when
     * request 12 returns, even if a new instance handles that result.
     */
    private static String localTempImageFileName = "";

    private DialogSelect existDialog;

    /**
     * Zero until the metadata's "pdfAvail" value arrives; any value above zero shows the PDF
     * button.
     */
    private Integer pdfAvail = 0 ;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // The handler keeps only a weak reference to this activity, so queued or delayed messages
        // do not keep a finished screen alive.
        handler = new MyHandler(this);

        setContentView(R.layout.activity_web_view_article_detail);

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        // 加载视频容器
        flVideoContainer = findViewById(R.id.flVideoContainer);

        articleType = getIntent().getStringExtra("articleType");
        pageTitle = getIntent().getStringExtra("title");

        // The key includes the account, so closing the "use computer" tips for one login does not
        // hide them for another; only the stored value "Y" hides them.
        String closeTips = sharedata.getString("close_use_computer_tips_" + accountNo, "");

        if (closeTips != null && closeTips.equals("Y")) {
            useComputerlayout.setVisibility(View.GONE);
        } else {
            useComputerlayout.setVisibility(View.VISIBLE);
        }
        // 获取intent 传递的url
        try {
            // When SystemUtils.isMeiZu() is true, notification data arrives as the "messageUrl"
            // and "messageObjectId" extras instead of the generic extras read below.
            if (SystemUtils.isMeiZu()) {
                firstLoadUrl = getIntent().getStringExtra("messageUrl");
                articleId = getIntent().getStringExtra("messageObjectId");
                if (!UtilString.isBlank(firstLoadUrl)
                        && !UtilString.isBlank(articleId)) {
                    fromNotifyMsgClicked = true;
                }
            } else {

                // Every extra is read with getString, so any extra that is not a String goes into
                // the map as null rather than failing.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (keySet != null) {
                        for (String key : keySet) { // 收集所有附加数据
                            map.put(key, bundle.getString(key));
                        }
                        firstLoadUrl = map.get("pageUrl");
                        articleId = map.get("articleId");
                        // A launch counts as coming from a notification only when both the page
                        // URL and the article id are non-blank; otherwise the deep-link data is
                        // checked next.
                        if (!UtilString.isBlank(firstLoadUrl)
                                && !UtilString.isBlank(articleId)) {
                            fromNotifyMsgClicked = true;
                        }
                    }
                }
            }
            // 从链接打开时的url
            if (!fromNotifyMsgClicked) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    uri.toString();
                    firstLoadUrl = uri.getQueryParameter("pageUrl");
                    // A deep link without a pageUrl query parameter yields a null linkUri, which
                    // makes the check below finish the activity.
                    Uri linkUri = firstLoadUrl == null ? null : Uri.parse(firstLoadUrl);
                    // A link is loaded only from the hosts the app itself opens articles from.
                    if (linkUri == null || !"https".equalsIgnoreCase(linkUri.getScheme()) || linkUri.getHost() == null
                            || !Arrays.asList("m.clinic.example", "app.example", "m.app.example", "m.doctor-app.example").contains(linkUri.getHost().toLowerCase())) {
                        finish();
                        return;
                    }
                    articleId = uri.getQueryParameter("articleId");
                    fromNotifyMsgClicked = true;
                    if (!UtilString.isBlank(firstLoadUrl)
                            && !UtilString.isBlank(articleId)) {
                        fromNotifyMsgClicked = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Launches from inside the app pass "pageUrl" and "articleId" directly; this fallback also
        // overwrites articleId with null when that extra is missing.
        if (TextUtils.isEmpty(firstLoadUrl)) {
            firstLoadUrl = getIntent().getStringExtra("pageUrl");
            articleId = getIntent().getStringExtra("articleId");
        }
        if (!TextUtils.isEmpty(pageTitle)) {
            titleTV.setText(pageTitle);
        }

        // initView starts loading the page before the metadata request begins, so both run at
        // once, and the metadata later updates the bottom bar.
        bottomLayout.setVisibility(View.VISIBLE);
        initView();
        new GetArticleThread().start();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void initView() {
        WebSettings ws = webview.getSettings();
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // The settings are applied both through ws and through fresh getSettings() calls; both
        // refer to the same WebView settings.
        ws.setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.requestFocus();
        // 兼容低版本
        try {
            // The setter is looked up by reflection and invoked with false on API 16 and above; a
            // lookup or invoke failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = webview.getSettings().getClass()
                        .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(webview.getSettings(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, compatibility mode lets an https page load some http
            // subresources, which the default mode would block.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(firstLoadUrl);
        Log.e("firstLoadUrl===", firstLoadUrl);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Exposes InJavaScriptLocalObj to pages as window.local_obj; the scripts in onPageFinished
        // and getShareInfo call its showSource through this name.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "tel:" goes to the dialer with the text after its last colon,
                // so "tel:12345" dials "12345", and the WebView does not load it.
                if (url.contains("tel:")) {
                    String mobile = url.substring(url.lastIndexOf(":") + 1);
                    Log.e("mobile----------->", mobile);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + mobile);
                    intent.setData(data);
                    startActivity(intent);

                    return true;
                }
                // Any URL containing this prefix opens the fixed prefix URI in an outside app, so
                // extra path or query text in the clicked URL is not passed on.
                if (url.contains("https://m.clinic.example/da")) {
                    // 交给系统打开
                    Uri uri = Uri.parse("https://m.clinic.example/da");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }

                // All other URLs are loaded again in this same WebView.
                view.loadUrl(url);
                return false; // 说明当前WebView可以处理它
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar once a page finishes, even if onProgressChanged never
                // reported 100.
                bar.setVisibility(View.GONE);
                shareUrl = url;
                if (TextUtils.equals(url, firstLoadUrl)) {
                    isShow = false;
                } else {
                    isShow = true;
                }
                // Reads the hidden inputs shareTitle, shareContent and sharePic after every page;
                // if any of them is missing, getElementById gives null, the script throws, and
                // showSource is never called, so the previous share values stay.
                view.loadUrl("javascript:window.local_obj.showSource("
                        + "document.getElementById('shareTitle').value,"
                        + "document.getElementById('shareContent').value,"
                        + "document.getElementById('sharePic').value)");

                super.onPageFinished(view, url);
            }

        });
        webview.setWebChromeClient(new MyWebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden, and a later load that reports less than 100 shows it
                // again before setting the progress.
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

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("文字标题", title);
                // The page title is used only when no title came with the intent; after the first
                // non-empty title, pageTitle is no longer empty, so later page titles are ignored.
                if (TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(title)) {
                    //如果pageTilte为空,就使用网页title
                    pageTitle = title;
                    titleTV.setText(title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                showTakePic();
            }

            //For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that filePathCallback will be answered later;
                // onActivityResult answers it with a Uri array or null.
                mUploadMessage5 = filePathCallback;
                showTakePic();

                return true;
            }
        });
    }

    /**
     * Runs on the main thread and turns worker results and timer messages into calls on the
     * activity: 1 carries the article metadata, 2 carries the favorite result, 11 finishes the
     * activity and 12 destroys the WebView and then finishes.
     */
    static class MyHandler extends Handler {
        WeakReference<ArticleDetailActivity> mActivity;

        MyHandler(ArticleDetailActivity activity) {
            mActivity = new WeakReference<ArticleDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ArticleDetailActivity theActivity = mActivity.get();
            // The activity may already have been collected when a delayed message arrives, and the
            // message is then dropped.
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    theActivity.afterLoadArticleSuccess(msg.getData().getString("resultStr"));
                    break;
                case 2:
                    theActivity.afterFavoriteArticleSuccess(msg.getData().getString("resultStr"));
                    break;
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


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goback();
    }

    private void goback() {
        // When SystemUtils.isExistMainActivity reports no IndexActivity, the splash screen starts
        // as a fresh task with the "fromSplash" flag; both branches then schedule the WebView
        // teardown.
        if (!SystemUtils.isExistMainActivity(context, IndexActivity.class)) {//如果没有主页面, 直接跳转到启动页面
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清空任务栈，以新的activity开始
            intent.putExtra("fromSplash", true);
            startActivity(intent);
            closeWebview();
        } else {
            closeWebview();
        }
    }


    /**
     * Receives clicks for every view whose ViewInject annotation names "click", and dispatches
     * them by view id.
     */
    public void click(View button) {

        switch (button.getId()) {
            case R.id.toback:
                goback();
                closeWebview();
                break;
            case R.id.rl_close_tips://关闭提示
                closetips();
                break;
            case R.id.rl_share:
                // getShareInfo delivers its values asynchronously, so the intent built below
                // carries the share fields already held, which were mostly read by the script in
                // onPageFinished.
                getShareInfo();
                Intent intent = new Intent();
                intent.setClass(context, CustomShareBoard.class);
                // The value -1 is passed as the "inviteDoctor" extra with this article share.
                intent.putExtra("inviteDoctor", -1);
                if (UtilString.isBlank(htmlTitle)) {
                    htmlTitle = pageTitle;
                }
                intent.putExtra("title", htmlTitle);
                intent.putExtra("content", htmlContent);
                intent.putExtra("shareUrl", shareUrl);
                intent.putExtra("picUrl", htmlPic);
                intent.putExtra("shareType", "articleShare");
                startActivity(intent);
                break;
            case R.id.rl_favorite: //收藏文章
                // The thread chooses between adding and removing a favorite from the current
                // favorited value; the icon changes only when the reply arrives on the handler.
                new favoriteArticleThread().start();
                break;
            case R.id.rl_view_origial: //查看原文

                if (UtilString.isBlank(partnerUrl)) {
                    return;
                }
                Intent intent2 = new Intent();
                intent2.putExtra("pageUrl", partnerUrl);
                intent2.setClass(context, WebViewActivity.class);
                intent2.putExtra("needShare", true);
                startActivity(intent2);
                break;
            case R.id.tv_to_scan: //login to scan
                toScanView();
                break;
            case R.id.tv_html:
                Intent i = new Intent(context, WebViewActivity.class);
                i.putExtra("pageUrl", partnerUrl);
                i.putExtra("needShare", true);
                i.putExtra("title", "医学文献");
                startActivity(i);
                break;
            case R.id.tv_pdf:
                // pdfAvail is an Integer, so it is reset to 0 before the numeric comparison would
                // unbox a null.
                if (this.pdfAvail == null) {
                    this.pdfAvail = 0;
                }
                // Any positive pdfAvail opens a dialog whose confirm button leads to the
                // scan-login tips screen; cancel only closes the dialog.
                if (this.pdfAvail > 0) {
                    existDialog = new DialogSelect(context, "请登录康桥PC版查看全文PDF", "温馨提示", "去看看", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.rl_confirm:
                                    // 确认
                                    existDialog.dismiss();
                                    toScanView();
                                    break;
                                case R.id.rl_cancel:
                                    // 取消
                                    existDialog.dismiss();
                                    break;
                                default:
                                    break;
                            }

                        }

                    });
                    existDialog.show();
                }else if(this.pdfAvail == 1) {
                    Intent webpdfIntent = new Intent(context, WebViewPdfActivity.class);
                    webpdfIntent.putExtra("pageUrl", pdfUrl);
                    webpdfIntent.putExtra("needShare", true);
                    webpdfIntent.putExtra("title", "医学文献");
                    webpdfIntent.putExtra("shareTitle", articleTitle);
                    webpdfIntent.putExtra("shareContent", "医学文献");
                    startActivity(webpdfIntent);
                }

                break;
            default:
                break;

        }
    }

    /**
     * @Description: 弹出拍照/相册选择
     */
    private void showTakePic() {
        // The option labels double as result values: onActivityResult compares the returned
        // "content" extra with these exact strings.
        List<OptionVO> options = new ArrayList<OptionVO>();
        options.add(new OptionVO("拍照", null));
        options.add(new OptionVO("从相册选择", null));

        //底部选择
        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", (Serializable) options);
        intent.setClass(context, BottomSelectDialogActivity.class);

        // Request 11 returns the chosen option; that result then starts either the camera with
        // request 12 or the gallery with request 5174.
        this.startActivityForResult(intent, 11);
    }

    /**
     * @Description: 选择图片返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Answers the single-Uri callback with the picked Uri; when data is null the callback is
        // left pending.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) {
                return;
            }

            if (data != null) {
                Uri result = data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadMessage5 == null) {
                    return;
                }
                // parseResult turns the result code and intent into a Uri array, or into null when
                // the pick was not RESULT_OK, and the callback is cleared so a later chooser can
                // set a new one.
                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                mUploadMessage5 = null;
            } else {//5.0以下使用旧版回调
                if (mUploadMessage == null) {
                    return;
                }
                if (data != null) {
                    Uri result = data.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        } else if (requestCode == 12) {//拍照返回
            String fileFolder = MyApplication.getInstance().getFileFolder("/.anan");
            String path = fileFolder + "/article/";
            File targetFile = new File(path);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            Uri temppath = Uri.fromFile(new File(targetFile, localTempImageFileName));

            Intent intent = new Intent();
            intent.setData(temppath);

            // The file Uri is wrapped in an intent so parseResult can turn it into a Uri array; a
            // cancelled camera gives a code other than RESULT_OK, and the page then receives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadMessage5 == null) {
                    return;
                }
                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                mUploadMessage5 = null;
            } else {//5.0以下使用旧版回调
                if (mUploadMessage == null) {
                    return;
                }
                Uri result = intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == 11) {
            // Closing the option dialog without a choice answers whichever callback is pending
            // with null, so the page's chooser does not stay waiting.
            if (data == null) {//不选直接返回
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                return;
            }
            // The dialog returns the chosen label in "content"; a blank label passes the dialog's
            // result straight to the pending callback.
            String result = data.getStringExtra("content");
            if (UtilString.isBlank(result)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mUploadMessage5 = null;
                } else {//5.0以下使用旧版回调
                    if (data != null) {
                        Uri result2 = data.getData();
                        mUploadMessage.onReceiveValue(result2);
                        mUploadMessage = null;
                    }
                }
                return;
            }
            if (result.equals("拍照")) {
                try {
                    // The file name is the current time in milliseconds, so a time of
                    // 1700000000000 ms gives "1700000000000.png" under the article folder.
                    localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";

                    String fileFolder = MyApplication.getInstance().getFileFolder("/.anan");
                    String path = fileFolder + "/article/";
                    File targetFile = new File(path);
                    if (!targetFile.exists()) {
                        targetFile.mkdirs();
                    }

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    Uri uri;
                    File file = new File(targetFile, localTempImageFileName);// 传递路径
                    // Before API 24 a file Uri is given to the camera; from API 24 on, a file Uri
                    // cannot be shared with another app, so a FileProvider content Uri is used
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(file);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);       //设置拍照输出路径
                    } else {
                        // The authority must match a FileProvider declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        uri = FileProvider.getUriForFile(context, "com.cyvonor.doctor.activity.fileprovider", file); //通过FileProvider创建一个content类型的Uri
                        // Every activity that can handle the capture intent is granted read and
                        // write access to the content Uri, because the app that finally handles it
                        // is not known here.
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }

                    cameraIntent.putExtra("orientation", 0);
                    startActivityForResult(cameraIntent, 12);
                } catch (android.content.ActivityNotFoundException anf) {

                }
            } else if (result.equals("从相册选择")) {
                Intent choosePicIntent = new Intent();
                choosePicIntent.setAction(Intent.ACTION_PICK);
                choosePicIntent.setType("image/*");
                // Started with the Android 5 request code, so the picked image goes through
                // parseResult into the Uri array callback.
                startActivityForResult(choosePicIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            }

        }
    }

    /**
     * Requests the orientation opposite to the current one: portrait becomes landscape, and
     * anything else becomes portrait.
     */
    private void fullScreen() {
        int i = getResources().getConfiguration().orientation;
        if (i == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");
        }

    }

    private void getShareInfo() {
        // Below API 24 the values come back through the local_obj bridge, and this script also
        // reads the page's shareUrl input.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                webview.loadUrl("javascript:window.local_obj.showSource("
                        + "document.getElementById('shareTitle').value,"
                        + "document.getElementById('shareContent').value,"
                        + "document.getElementById('sharePic').value,"
                        + "document.getElementById('shareUrl').value)");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            try {
                // From API 24 on, the page's getShareInfo() result is passed to
                // UtilString.parseUrlQuery, and the shareTitle, shareContent and sharePic entries
                // of the resulting map become the share fields.
                webview.evaluateJavascript("javascript:getShareInfo()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //此处为 js 返回的结果
                        try {
                            Map<String, String> urlParams = UtilString.parseUrlQuery(value);
                            htmlTitle = urlParams.get("shareTitle");
                            htmlContent = urlParams.get("shareContent");
                            htmlPic = urlParams.get("sharePic");
                            Log.e("share==2", htmlTitle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * JavaScript reaches this object as window.local_obj; a method without the JavascriptInterface
     * annotation would not be visible to the page.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String title, String content, String pic) {
            Log.e("加载网页内容", "加载网页内容");
            Log.e("html", "title=" + title + ",content=" + content + ",pic=" + pic);
            htmlTitle = title;
            htmlContent = content;
            htmlPic = pic;
        }
    }

    private void toScanView() {
        Intent intent = new Intent(context, ScanLoginTipsActivity.class);
        startActivity(intent);
    }

    private void closetips() {
        // commit writes the per-account flag synchronously, so the tips stay hidden for this
        // account on later visits.
        sharedata.edit().putString("close_use_computer_tips_" + accountNo, "Y").commit();
        useComputerlayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the PDF dialog, if one was created, so the window does not outlive the
        // activity.
        if (this.existDialog != null) {
            this.existDialog.dismiss();
        }
        try {
            if (webview != null) {
                // The WebView is detached from its parent and its children are cleared before
                // destroy() is called; any failure there is only logged, and super.onDestroy still
                // runs.
                mainLayout.removeView(webview); // 需要先移除
                webview.removeAllViews();
                webview.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The timer runs on its own thread and reaches the activity only through message 12 to the
     * handler; the WebView is then destroyed on the main thread 300 ms later, before the activity
     * finishes.
     */
    private void closeWebview() {
        if (webview != null) {
            new java.util.Timer().schedule(new java.util.TimerTask() {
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
        this.finish();
    }

    /**
     * Each key overwrites its field only when present; for example
     * {"favorited":true,"pdfAvail":2,"title":"T"} sets the filled icon, shows the PDF button, and
     * hides the HTML button while partnerUrl is blank.
     */
    private void afterLoadArticleSuccess(String resultStr) {
        if (UtilString.isBlank(resultStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(resultStr);
            if (response.has("favorited")) {
                favorited = response.getBoolean("favorited");
                if (favorited) {
                    favoriteView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_myfav3x));
                } else {
                    favoriteView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_favorite_v2));
                }
            }
            if (response.has("partnerUrl")) {
                this.partnerUrl = response.getString("partnerUrl");
            }
            if (response.has("pdfUrl_android")) {
                this.pdfUrl = response.getString("pdfUrl_android");
            }
            if (response.has("partnerPdf")) {
                this.partnerPdf = response.getString("partnerPdf");
            }
            if (response.has("pdfAvail")) {
                this.pdfAvail = response.getInt("pdfAvail");
            }
            // getString throws when "title" is absent, and the empty catch then leaves both button
            // visibilities as they were.
            this.articleTitle = response.getString("title");

            if (this.pdfAvail != null && this.pdfAvail > 0) {
                this.pdfUrlTV.setVisibility(View.VISIBLE);
            } else {
                this.pdfUrlTV.setVisibility(View.GONE);
            }
            Log.e("pdf url==", this.pdfUrl);
            if(UtilString.isNotBlank(this.partnerUrl)) {
                this.htmlTV.setVisibility(View.VISIBLE);
            } else {
                this.htmlTV.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only an errorCode of "ACK" flips favorited and swaps the icon; any other code leaves both as
     * they were, and a reply without errorCode ends in the empty catch.
     */
    private void afterFavoriteArticleSuccess(String resultStr) {
        if (UtilString.isBlank(resultStr)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(resultStr);
            String status = response.getString("errorCode");
            if (status.equals("ACK")) {

                if (favorited) {
                    favorited = false;
                    favoriteView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_favorite_v2));
                } else {
                    favorited = true;
                    favoriteView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_myfav3x));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs the blocking synPost off the main thread; a null reply sends no message, so the
     * favorite icon, PDF button and partner links keep their defaults.
     */
    private class GetArticleThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // Concatenating with "" turns a null articleId into the text "null".
                params.put("articleId", articleId + "");

                String url = "https://m.clinic.example/gateway/getArticleJson.action";
                String resultStr = WebRequestUtils.getInstance(context).synPost(url, params);
                if (resultStr != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultStr", resultStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads favorited when the thread runs to choose between delFavorite and addFavorite, then
     * passes the reply to the handler as message 2; a null reply sends nothing, and the icon stays
     * as it was.
     */
    private class favoriteArticleThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("objectId", articleId);
                params.put("favoriteType", "article");

                String url = "";
                if (favorited) {
                    url = "https://m.clinic.example/gateway/delFavorite.action";
                } else {
                    url = "https://m.clinic.example/gateway/addFavorite.action";
                }
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultStr != null) {
                    Message msg = handler.obtainMessage(2);
                    msg.getData().putString("resultStr", resultStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
