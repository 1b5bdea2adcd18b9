/*
 * Shows one web page in a WebView for the signed-in doctor account. The first URL comes from
 * notification extras, from the pageUrl query parameter of a VIEW intent (only if its host passes
 * isTrustedPageUrl), or from a plain pageUrl extra. Taps on phone, download and business deep-link
 * URLs go to other apps, and share title, text, picture and URL are read from page fields into
 * fields that openShareWindow hands to the share board. Page file inputs go through a chooser
 * dialog (request 11), then the camera (12) or a gallery pick, and the result is answered back to
 * the stored ValueCallback. Favorite check, add and remove run blocking POSTs on worker threads,
 * which post their replies to MyHandler so the star icon is updated on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.view.KeyEvent;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRequestPermissionsResultCallback so camera permission results come back through
 * onRequestPermissionsResult, which passes them to PermissionUtils together with mPermissionGrant.
 */
public class WebViewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The ViewInject fields are bound by view id through the annotation library; entries that
     * declare click="click" send their taps to click(View).
     */
    @ViewInject(id = R.id.webview1)
    private WebView webview;

    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    @ViewInject(click="click", id=R.id.toback)
    private ImageView backIV;

    @ViewInject(click="click", id=R.id.back_pre)
    private TextView backPre;

    @ViewInject(click="click", id=R.id.share_iv)
    private ImageView shareIV;

    @ViewInject(click="click", id=R.id.rl_favorite)
    private RelativeLayout favoriteRL;

    @ViewInject(id=R.id.iv_favorite)
    private ImageView favoriteIV;

    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;

    /**
     * Private "data" preferences; only the saved "loginname" is read from them.
     */
    private SharedPreferences sharedata;

    /**
     * Sent as fromAccountNo in every favorite request; it is an empty string when no login name is
     * saved.
     */
    private String doctorAccountNo;
    /**
     * favoriteId and favoriteType are set only when fromPage is "manual", which is also the only
     * case that starts the favorite check.
     */
    private String favoriteId;
    private String favoriteType;

    /**
     * fromPage and fromId are turned into "" in onCreate when the extras are missing, so the later
     * equals calls cannot hit null.
     */
    private String fromPage;
    private String fromId;
    /**
     * The URL loaded first. onPageFinished compares each finished URL with it to decide whether
     * the back-to-previous and share buttons show.
     */
    private String firstLoadUrl="";
    /**
     * Becomes true once a page other than firstLoadUrl has finished loading, and false again when
     * the first page finishes.
     */
    private boolean isShow = false;

    /**
     * The share fields are filled by onPageFinished, by the JavaScript bridge and by the
     * evaluateJavascript callback, and openShareWindow reads them.
     */
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";

    /**
     * Taken from the title extra, or else from the first non-blank title the page reports;
     * openShareWindow uses it when no share title was found.
     */
    private String pageTitle = "";

    private Context context;
    /**
     * Main-thread handler. The favorite worker threads post their results here because they cannot
     * touch views themselves.
     */
    private WebViewActivity.MyHandler handler;

    /**
     * Kept in a field so onDestroy can dismiss the dialog if it is still open.
     */
    private DialogSelect privacyDialog;

    /**
     * Set once a URL came from notification extras or VIEW data. The later sources check it and do
     * not override that URL.
     */
    private boolean fromNotifyMsgClicked = false;
    /**
     * Mirrors the server's favorite state. It decides whether a tap on rl_favorite removes or
     * adds, and which star icon shows.
     */
    private boolean favorited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the worker threads, toasts and dialogs, which need a Context outside the
        // activity's own methods.
        context = this;
        setContentView(R.layout.activity_web_view);
        // Looked up before initView registers the chrome client, whose full-screen video callbacks
        // add views to this container.
        flVideoContainer = findViewById(R.id.flVideoContainer);

        // Created before any favorite thread starts, so each thread's messages have a target.
        handler = new WebViewActivity.MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        //页面跳转
        try{
            // On this device branch the notification URL arrives as the "messageUrl" extra. Other
            // devices carry it as "pageUrl" inside the extras bundle.
            if(SystemUtils.isMeiZu()){
                Intent intent = getIntent();
                String messageUrl = intent.getStringExtra("messageUrl");
                if(!UtilString.isBlank(messageUrl)){
                    firstLoadUrl = messageUrl;
                    fromNotifyMsgClicked = true;
                }
            }else{
                Bundle bundle = getIntent().getExtras();
                if(bundle != null){
                    Set<String> keys = bundle.keySet();
                    // Each extra is read with getString, so a non-String value ends up as null in
                    // the map. A per-key failure is logged and the loop moves on.
                    Map<String,Object> map = new HashMap<String, Object>();
                    if(keys!=null) {
                        for (String key : keys) {
                            try {
                                map.put(key, bundle.getString(key));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Only "pageUrl" is used from the map. A blank value leaves firstLoadUrl
                        // empty, so the later sources are still tried.
                        String pageUrl = (String) map.get("pageUrl");
                        if(!UtilString.isBlank(pageUrl)){
                            firstLoadUrl = pageUrl;
                            fromNotifyMsgClicked = true;
                        }
                    }
                }
            }

            // The VIEW intent's data is consulted only when the notification extras gave no URL.
            if(!fromNotifyMsgClicked){
                //接收android.intent.action.VIEW打开此页面的参数
                Uri uri = getIntent().getData();
                if(uri!=null){
                    uri.toString();
                    // The query parameter is accepted only when isTrustedPageUrl passes. For
                    // example, a pageUrl with a javascript: or file: scheme is ignored and the
                    // plain extra is tried instead.
                    String pageUrl = uri.getQueryParameter("pageUrl");
                    if(!UtilString.isBlank(pageUrl) && isTrustedPageUrl(pageUrl)){
                        firstLoadUrl = pageUrl;
                        fromNotifyMsgClicked = true;
                    }
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Fallback to the plain "pageUrl" extra. isBlank also covers the initial "" value of the
        // field.
        if(UtilString.isBlank(firstLoadUrl)){
            firstLoadUrl = getIntent().getStringExtra("pageUrl");
        }
        // Null means no source gave a URL. The activity finishes and returns before initView, so
        // the WebView is never set up. An empty-string extra is not null and still goes on to be
        // loaded.
        if(firstLoadUrl == null){
            finish();
            return;
        }

        // When the title extra is absent, pageTitle stays null until onReceivedTitle fills it from
        // the page.
        String title = getIntent().getStringExtra("title");
        pageTitle = title;

        if(!TextUtils.isEmpty(title)){
            titleTV.setText(title);
        }

        fromPage = getIntent().getStringExtra("fromPage");
        fromId = getIntent().getStringExtra("fromId");
        if(fromPage == null) {
            fromPage = "";
        }
        if(fromId == null) {
            fromId = "";
        }

        // Only "manual" pages support favorites. The type and id are copied, and the check runs on
        // a worker thread; favoriteRL is made visible only after a successful check reply.
        if(fromPage.equals("manual")) {
            favoriteType = fromPage;
            favoriteId = fromId;
            checkFavoriteThread checkFavoriteThread = new checkFavoriteThread();
            checkFavoriteThread.start();
        }

        // Called last because it reads firstLoadUrl and uses the fields set above.
        initView();
    }

    public void initView() {
        // JavaScript must be enabled because the local_obj bridge calls and evaluateJavascript in
        // getShareInfo depend on it.
        WebSettings ws = webview.getSettings();
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.requestFocus();

        try{
            // The two file-URL access setters are called by reflection with false. getMethod
            // throws rather than returning null when a method is missing, so any failure lands in
            // the catch and is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method method = webview.getSettings().getClass().getMethod(
                        "setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webview.getSettings(), false);
                }
                Method fileMethod = webview.getSettings().getClass().getMethod(
                        "setAllowFileAccessFromFileURLs", boolean.class);
                if (fileMethod != null) {
                    fileMethod.invoke(webview.getSettings(), false);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // From API 21 on, mixed content uses the compatibility mode, which lets some insecure
        // resources load inside secure pages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        // When the URL contains this particular article address, it is replaced by the bare
        // address plus an "_s" query parameter set to the current millisecond time, so each open
        // asks for a distinct URL. onPageFinished then compares against that stamped value.
        if(firstLoadUrl.indexOf("https://m.medical-site.example/id/100123")>=0){
            firstLoadUrl = "https://m.medical-site.example/id/100123";
            firstLoadUrl = firstLoadUrl + "?_s=" + new Date().getTime();
            Log.e("CODE_MULTI_PERMISSION", firstLoadUrl);
        }
        // The load starts here, and the WebViewClient, the bridge and the chrome client are
        // attached by the calls that follow.
        webview.loadUrl(firstLoadUrl);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Pages reach InJavaScriptLocalObj as window.local_obj, and the script injected in
        // onPageFinished calls its showSource method.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webview.setWebViewClient(new WebViewClient() {
            // For tel: links the number is taken after the last colon and opened in the dialer.
            // For example, "tel:12345" dials "12345". Returning true keeps the WebView from
            // loading the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拨打网页中的电话链接
                if (url.contains("tel:")) {
                    String mobile = url.substring(url.lastIndexOf(":") + 1);
                    Log.e("mobile----------->", mobile);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mobile));
                    startActivity(intent);
                    return true;
                } else if(url.contains("https://m.medical-site.example/da")){
                    Uri uri = Uri.parse("https://m.medical-site.example/da");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }else if(url.contains("weixin://dl/business")){
                    Log.e("weixin==", url);
                    try{
                        Uri weixinUri = Uri.parse(url);
                        Intent timIntent = new Intent();
                        timIntent.setAction(Intent.ACTION_VIEW);
                        timIntent.setData(weixinUri);
                        startActivity(timIntent);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return true;
                }else {
                    // 设置点击网页里面的链接还是在当前的webview里跳转
                    view.loadUrl(url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden once a page finishes, whatever onProgressChanged last
                // set.
                bar.setVisibility(View.GONE);

                // On the first page the back-to-previous button is hidden, and share shows only if
                // the caller passed needShare=true. On any later page both show and shareUrl
                // follows the current page.
                if (TextUtils.equals(url, firstLoadUrl)) {
                    backPre.setVisibility(View.GONE);
                    if (!getIntent().getBooleanExtra("needShare", false)) {
                        shareIV.setVisibility(View.GONE);
                    } else {
                        shareIV.setVisibility(View.VISIBLE);
                        shareUrl = url;
                    }
                    isShow = false;
                } else {
                    backPre.setVisibility(View.VISIBLE);
                    shareIV.setVisibility(View.VISIBLE);
                    shareUrl = url;
                    isShow = true;
                }
                // Reads the hidden shareTitle, shareContent, sharePic and shareUrl inputs and
                // passes them to showSource. If one of the elements is missing, reading .value on
                // null throws inside the page, so showSource is not called and the old values
                // stay.
                view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,"
                        + "document.getElementById('shareContent').value,"
                        + "document.getElementById('sharePic').value,"
                        + "document.getElementById('shareUrl').value)");
                super.onPageFinished(view, url);
            }
        });


        // The custom view callbacks move full-screen video from the WebView into flVideoContainer
        // and back.
        webview.setWebChromeClient(new MyWebChromeClient() {
            CustomViewCallback mCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.i("ToVmp", "onShowCustomView");
                fullScreen();// 设置全屏
                webview.setVisibility(View.GONE);
                flVideoContainer.setVisibility(View.VISIBLE);
                flVideoContainer.addView(view);
                mCallback = callback;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                Log.i("ToVmp", "onHideCustomView");
                fullScreen();// 设置全屏
                webview.setVisibility(View.VISIBLE);
                flVideoContainer.setVisibility(View.GONE);
                flVideoContainer.removeAllViews();
                super.onHideCustomView();
            }

            // At 100 the bar is made invisible. Below 100 it is shown again if it was invisible,
            // then updated.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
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
                if(UtilString.isBlank(pageTitle) && !TextUtils.isEmpty(title)){
                    pageTitle = title;
                }
                if (fromPage.equals("myPoints") && !TextUtils.isEmpty(title)) {
                    pageTitle = title;
                    titleTV.setText(title);
                }
            }

            //For Android  >= 4.1   
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                if(showTakePic()) {
                    mUploadMessage = valueCallback;
                }
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
                if(showTakePic()) {
                    mUploadMessage5 = filePathCallback;
                    return true;
                }
                return false;
            }

        });
    }

    private FrameLayout flVideoContainer;
    //切换横竖屏
    private void fullScreen() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            //横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");
        } else {
            //竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");
        }
    }

    /**
     * Opens BottomSelectDialogActivity with two option labels under request 11. The chosen label
     * comes back as the "content" extra, and onActivityResult compares it with the same literals.
     */
    private boolean showTakePic() {
        List<OptionVO> options = new ArrayList<OptionVO>();
        options.add(new OptionVO("拍照", null));
        options.add(new OptionVO("从相册选择", null));
        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", (Serializable)options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        this.startActivityForResult(intent, 11);
        return true;
    }

    /**
     * Request codes for onActivityResult. The gallery pick in request 11 uses
     * FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
     */
    public final static int FILECHOOSER_RESULTCODE = 5173;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    /**
     * Static name of the pending camera photo, the millisecond time plus ".png". It is set just
     * before the camera starts and read back when request 12 returns.
     */
    private static String localTempImageFileName = "";
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    /**
     * Answering null tells the WebView that the pick was cancelled, which lets the page open a
     * chooser again. Clearing the fields stops a later result from reusing an answered callback.
     */
    private void cancelFileChooser() {
        if (mUploadMessage5 != null) {
            mUploadMessage5.onReceiveValue(null);
            mUploadMessage5 = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    /**
     * Accepts only http or https URLs whose host equals the site host or ends with "." plus it. A
     * host that merely ends with the name but lacks the dot fails. A URL with no scheme or host
     * gives null and is rejected.
     */
    private boolean isTrustedPageUrl(String url) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String host = u.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && host != null
                && (host.equalsIgnoreCase("m.medical-site.example") || host.toLowerCase().endsWith(".medical-site.example"));
    }

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A null intent returns without answering, and the callback stays pending.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            if (intent != null) {
                mUploadMessage.onReceiveValue(intent.getData());
                mUploadMessage = null;
            }
        }else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == mUploadMessage5)
                    return;
                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                mUploadMessage5 = null;
            } else {
                if (null == mUploadMessage)
                    return;
                if (intent != null) {
                    mUploadMessage.onReceiveValue(intent.getData());
                    mUploadMessage = null;
                }
            }
         }else if(requestCode == 12){ //拍照返回
                String webSavePath =  MyApplication.getInstance().getFileFolder("/.anan")+"/web/";
                File savefolder = new File(webSavePath);
                if(!savefolder.exists()){
                    savefolder.mkdirs();
                }
                File outputImage = new File(savefolder, localTempImageFileName);
                Uri result = Uri.fromFile(outputImage);
                Intent resultIntent = new Intent();
                resultIntent.setData(result);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (null == mUploadMessage5)
                        return;
                    mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent));
                    mUploadMessage5 = null;
                }else{
                    if (null == mUploadMessage)
                        return;
                    mUploadMessage.onReceiveValue(resultIntent.getData());
                    mUploadMessage = null;
                }
        }else if(requestCode == 11){ //11-选择方式的结果返回
            if(intent == null){
                cancelFileChooser();
                return;
            }
            String content = intent.getStringExtra("content");
            if(UtilString.isBlank(content)){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    mUploadMessage5 = null;
                }else if(intent != null){
                    mUploadMessage.onReceiveValue(intent.getData());
                    mUploadMessage = null;
                }
                return;
            }
            // Taking a photo needs CAMERA on API 23+. If it is not granted, the chooser is
            // cancelled first and the rationale dialog is shown, so the page must start the upload
            // again after permission is granted.
            if(content.equals("拍照")){
                try{
                    Log.e("CODE_MULTI_PERMISSION", "拍照");
                    //拍照之前检查权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                            cancelFileChooser();
                            String summaryReason = "上传资质证书";
                            showCameraPermissionByBandV2(summaryReason);
                            return;
                        }
                    }
                    Intent takePicIntent = null;
                    // The name is stored before the camera starts, because request 12 needs it to
                    // find the file.
                    localTempImageFileName = ""+(new Date()).getTime()+".png";

                    String webSavePath =  MyApplication.getInstance().getFileFolder("/.anan")+"/web/";
                    File savefolder = new File(webSavePath);
                    if(!savefolder.exists()){
                        savefolder.mkdirs();
                    }
                    takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File outputImage = new File(savefolder, localTempImageFileName);
                    // Below API 24 a file Uri is passed. From 24 on, a FileProvider content Uri is
                    // used, and read and write access is granted to every activity that can handle
                    // the capture intent, so the camera app can write the file.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        //Intent如何传递Uri对象呢？借助如下方法：
                        //（1）MediaStore.EXTRA_OUTPUT：用于指定图片输出地址，
                        //（2）Uri.fromFile()，转换outputImage的Uri返回值
                        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputImage));
                    } else {
                        Uri contentUri = FileProvider.getUriForFile(
                                this
                                , "com.cyvonor.doctor.activity.fileprovider"
                                , outputImage);
                        List<ResolveInfo> resInfoList =
                                this.getPackageManager()
                                        .queryIntentActivities(takePicIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            this.grantUriPermission(packageName, contentUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    }
                    // Extra "orientation" set to 0 for the capture intent.
                    takePicIntent.putExtra("orientation", 0);
                    this.startActivityForResult(takePicIntent, 12);
                }catch (ActivityNotFoundException ex) {
                    // No Activity found to handle Intent
                }
                //打开手机相册获取图片路径
            }else if(content.equals("从相册选择")){
                Log.e("CODE_MULTI_PERMISSION", "从相册选择");
                // The album takes no camera, so no camera permission is asked here.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_PICK);
                i.setType("image/*");
                this.startActivityForResult(i, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            }
         }

    }

    @Override
    public void onBackPressed() {
        // Back goes through goback, so both the hardware key and the toback icon act the same way.
        goback();
    }

    /**
     * If IndexActivity is not running, the activity closes. It first starts SplashActivity with
     * fromSplash=true unless LoginActivity is running. If IndexActivity is running, back steps
     * through the WebView history before closing.
     */
    private void goback() {
        if(!SystemUtils.isExistMainActivity(context, IndexActivity.class)){
            if(SystemUtils.isExistMainActivity(context, LoginActivity.class)){
                closeWebview();
            }else{
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromSplash",true);
                startActivity(intent);
                closeWebview();
            }
        }else if(webview.canGoBack()){
            webview.goBack();
        }else{
            closeWebview();
        }
    }

    /**
     * back_pre finishes at once without stepping through history. For share_iv, the share fields
     * are read now and the board opens 500 ms later, so the asynchronous JavaScript result has
     * time to arrive.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                goback();
                break;
            case R.id.back_pre:
                finish();
                break;
            case R.id.share_iv:
                getShareInfo();
                handler.sendEmptyMessageDelayed(MyHandler.SHOWSHARECONTENT,500);
                break;
            //收藏文章
            case R.id.rl_favorite:
                if (favorited) {
                    delFavoriteThread delFavoriteThread = new delFavoriteThread();
                    delFavoriteThread.start();
                } else {
                    addFavoriteThread addFavoriteThread = new addFavoriteThread();
                    addFavoriteThread.start();
                }
                break;
        }
    }

    /*从网页中获取分享信息*/
    private void getShareInfo(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            try{
                webview.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,"
                        + "document.getElementById('shareContent').value,"
                        + "document.getElementById('sharePic').value,"
                        + "document.getElementById('shareUrl').value)");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            try{
                webview.evaluateJavascript("javascript:getShareInfo()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //此处为 js 返回的结果
                        try{
                            Map resultMap = UtilString.parseUrlQuery(value);
                            htmlTitle = (String)resultMap.get("shareTitle");
                            htmlContent = (String)resultMap.get("shareContent");
                            htmlPic = (String)resultMap.get("sharePic");
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * When the WebView is null it skips destroy and posts FINISHACTIVITY (11), and the handler
     * then finishes the activity.
     */
    private void closeWebview(){
        if(webview!=null){
            handleDestory();
        }else{
            handler.sendEmptyMessage(11);
        }
    }

    /**
     * Errors from destroy are ignored, so finish runs in every case.
     */
    private void handleDestory(){
        try{
            if(webview!=null){
                webview.destroy();
            }
        }catch(Exception ex){

        }
        finish();
    }

    @Override
    protected void onDestroy() {
        try{
            if(webview!=null){
                mainLL.removeView(webview);
                webview.removeAllViews();
                webview.destroy();
            }
            if(privacyDialog!=null){
                privacyDialog.dismiss();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    private void showToast(String message){
        if(UtilString.isBlank(message)){
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The blocking POST runs off the main thread. A blank response posts nothing, so favoriteRL
     * stays as laid out. An exception posts ERROR, which shows a network toast.
     */
    private class checkFavoriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("objectId", "" + favoriteId);
                params.put("favoriteType", favoriteType);
                String response = WebRequestUtils.getInstance(context).synPost("https://m.medical-site.example/gateway/isDoctorFavorite.action", params);
                if(UtilString.isNotBlank(response)){
                    Message m = handler.obtainMessage(MyHandler.CHECK_FAVORITE);
                    m.getData().putString("resultJsonStr", response);
                    handler.sendMessage(m);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message m = handler.obtainMessage(MyHandler.ERROR);
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }

        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive. A message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {
        private final static int ADDRESS_FAVORITE = 32;
        private final static int REMOVE_FAVORITE = 33;
        private final static int CHECK_FAVORITE = 98;
        private final static int ERROR = 99;
        private final static int SHOWSHARECONTENT = 100;

        private final static int FINISHACTIVITY = 11;
        private final static int DESTORYWEBVIEW = 12;

        WeakReference<WebViewActivity> mActivity;

        MyHandler(WebViewActivity activity) {
            mActivity = new WeakReference<WebViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case FINISHACTIVITY:{
                    theActivity.finish();
                };break;
                case DESTORYWEBVIEW:{
                    theActivity.handleDestory();
                };break;
                case CHECK_FAVORITE:{
                    String resultJson = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckFavorite(resultJson);
                };break;
                case ERROR:{
                    theActivity.showToast(msg.getData().getString("errorMsg"));
                };break;
                case ADDRESS_FAVORITE:{
                    String resultJson = msg.getData().getString("resultJsonStr");
                    theActivity.afterAddFavorite(resultJson);
                };break;
                case REMOVE_FAVORITE:{
                    String resultJson = msg.getData().getString("resultJsonStr");
                    theActivity.afterDelFavorite(resultJson);
                };break;
                case SHOWSHARECONTENT:{
                    theActivity.openShareWindow();
                };break;
            }
        }
    }

    /**
     * Sends the same four parameters as the check. Unlike the check, it posts the response even
     * when blank, and afterAddFavorite ignores an empty one.
     */
    private class addFavoriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectId", "" + favoriteId);
                params.put("favoriteType", favoriteType);
                String response = WebRequestUtils.getInstance(context).synPost("https://m.medical-site.example/gateway/addFavorite.action", params);
                Log.e("请求返回", response);
                Message m = handler.obtainMessage(MyHandler.ADDRESS_FAVORITE);
                m.getData().putString("resultJsonStr", response);
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
                Message m = handler.obtainMessage(MyHandler.ERROR);
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }

        }
    }

    /**
     * Mirror of addFavoriteThread against the delete endpoint. Its reply goes to afterDelFavorite
     * through REMOVE_FAVORITE.
     */
    private class delFavoriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectId", "" + favoriteId);
                params.put("favoriteType", favoriteType);
                String response = WebRequestUtils.getInstance(context).synPost("https://m.medical-site.example/gateway/delFavorite.action", params);
                Log.e("请求返回", response);
                Message m = handler.obtainMessage(MyHandler.REMOVE_FAVORITE);
                m.getData().putString("resultJsonStr", response);
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
                Message m = handler.obtainMessage(MyHandler.ERROR);
                m.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(m);
            }

        }
    }

    /**
     * Only errorCode "ACK" changes state: a toast, favorited=true and the icon refresh. A missing
     * errorCode makes getString throw, and that lands in the catch with nothing changed.
     */
    private void afterAddFavorite(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String errorCode = resultJson.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                Toast.makeText(context, "已收藏", Toast.LENGTH_SHORT).show();
                favorited = true;
                initFavorited();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * On "ACK" it clears favorited and redraws the icon without a toast. Any other reply leaves
     * the state as it was.
     */
    private void afterDelFavorite(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String errorCode = resultJson.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                favorited = false;
                initFavorited();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * Called only with a non-blank response. On "ACK" it reads the boolean "favorited", shows the
     * favorite button and sets the icon. If the boolean is missing, JSONException is thrown and
     * the button stays as it was.
     */
    private void afterCheckFavorite(String json) {
        try {
            JSONObject doctorFavorite = new JSONObject(json);
            String errorCode = doctorFavorite.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                favorited = doctorFavorite.getBoolean("favorited");
                favoriteRL.setVisibility(View.VISIBLE);
                initFavorited();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化收藏状态显示
     */
    private void initFavorited() {
        // The starred drawable means favorited, and the outline drawable means not favorited.
        if (favorited) {
            favoriteIV.setImageResource(R.drawable.icon_article_stared3x);
        } else {
            favoriteIV.setImageResource(R.drawable.icon_favorite_v2);
        }
    }

    /**
     * getShareInfo is called again, but its results arrive asynchronously, so the intent carries
     * values already stored, mostly from the earlier call in click. A blank share title falls back
     * to pageTitle.
     */
    private void openShareWindow(){
        getShareInfo();
        Intent intent;
        intent = new Intent();
        intent.setClass(context, CustomShareBoard.class);
        intent.putExtra("inviteDoctor", -1);
        if(UtilString.isBlank(htmlTitle)){
            htmlTitle = pageTitle;
        }
        intent.putExtra("title", htmlTitle);
        intent.putExtra("content", htmlContent);
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("picUrl", htmlPic);
        intent.putExtra("shareType", "articleShare");
        startActivity(intent);
    }

    /**
     * Exposed to page scripts as local_obj. Its method is called on the WebView's JavaScript
     * bridge thread, not the main thread, and writes the share fields directly.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(final String title, final String content, final String pic, final String url) {
            htmlTitle = title;
            htmlContent = content;
            htmlPic = pic;
            // A blank page shareUrl keeps the one set in onPageFinished.
            if(UtilString.isNotBlank(url)){
                shareUrl = url;
            }
        }
    }

    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a confirmation dialog. Cancel only dismisses it, and confirm dismisses it and then
     * runs goback.
     */
    public void exit() {
        existDialog = new DialogSelect(
        		context,
                "确定退出医生认证吗？",
                "",
                "确定",
                "取消",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                goback();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        existDialog.show();
    }

    private DialogSelect existDialog;

    /**
     * Asks only for CAMERA under code 100. mPermissionGrant treats 100 as success, and
     * onRequestPermissionsResult routes the outcome there through PermissionUtils.
     */
    protected void requestCameraPermissionV2() {
        List<String> permissions = new ArrayList<String>();
        // 相机
        permissions.add(Manifest.permission.CAMERA);
        // 请求码100对应授权回调中的多权限授权成功处理
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.getInstance().requestPermissionsResult(this,requestCode, permissions, grantResults,mPermissionGrant);
    }

    /**
     * Codes 4, 0 and 9 only show a toast. Code 100 returns RESULT_OK with permissionSucc="Y" and
     * finishes this activity, so the caller decides what happens next.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 4:
                    Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(context, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    Log.e("CODE_MULTI_PERMISSION", "访问权限授权成功");
                    Intent intent = new Intent();
                    intent.putExtra("permissionSucc", "Y");
                    WebViewActivity.this.setResult(Activity.RESULT_OK, intent);
                    WebViewActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 权限申请对话框：同意后申请相机权限，拒绝后重新加载页面
     * @param summaryReason 权限摘要原因
     */
    protected void showCameraPermissionByBandV2(String summaryReason) {
        // The message has three lines: the reason, the permissions and their use. Refusing reloads
        // the page, and agreeing asks for CAMERA through requestCameraPermissionV2.
        String title = summaryReason+"，需要您授权：";
        String permissionStr = "相机，存储权限；";
        String useStr = "用于拍照和存储相片！";
        String msg = title+"\n"+permissionStr+"\n"+useStr;
        privacyDialog = new DialogSelect(
                context,
                msg,
                "权限申请",
                "同意",
                "拒绝",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                privacyDialog.dismiss();
                                try{
                                    webview.reload();
                                }catch(Exception ex){

                                }
                                break;
                            case R.id.rl_confirm:
                                privacyDialog.dismiss();
                                WebViewActivity.this.requestCameraPermissionV2();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        privacyDialog.show();
    }
}
