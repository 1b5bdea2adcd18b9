/*
 * Hosts a web-based assistant chat page in a bridged WebView and turns the page's named bridge
 * events into native screens. The page URL is built from the logged-in account in the "data"
 * preferences. Each bridge handler records its event name in currentHandler and copies patient and
 * group details from the payload into shared fields. It then opens a screen at once, or, when the
 * patient is not yet in the local FinalDb cache, fetches it and resumes through MyHandler message
 * 1001. Network and worker-thread results all pass through MyHandler, so follow-up work runs on
 * the thread that created it in onCreate. The fragment also serves the page's file chooser through
 * an option dialog, the camera or the gallery, reports soft-keyboard height to the page, and
 * listens for two local broadcasts that reload the page or report camera permission.
 */
package com.cyvonor.doctor.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.ChatHistoryActivity;
import com.cyvonor.doctor.activity.ConsultRefundActivity;
import com.cyvonor.doctor.activity.DiagnosisRecordActivity;
import com.cyvonor.doctor.activity.DoctorInquirySheetCatalogActivity;
import com.cyvonor.doctor.activity.DoctorInquirySheetSendActivity;
import com.cyvonor.doctor.activity.DoctorMedicalServiceActivity;
import com.cyvonor.doctor.activity.DoctorRemindListActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.InquiryDetailActivity;
import com.cyvonor.doctor.activity.MessageGroupActivity;
import com.cyvonor.doctor.activity.PatientEducationActivity;
import com.cyvonor.doctor.activity.PatientRecordActivity;
import com.cyvonor.doctor.activity.PrescriptionAddActivity;
import com.cyvonor.doctor.activity.PrescriptionPreviewActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ScanLoginTipsActivity;
import com.cyvonor.doctor.activity.WorkTimeV3Activity;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.model.Result;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.MD5;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.utils.PushUtil;
import com.wendu.webviewjavascriptbridge.WVJBWebView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CallBack for its own asynchronous posts, so onSuccess has to tell results apart by
 * request URL. Most methods use mainActivity, so they assume the fragment is attached.
 */
public class AssistantChatFragment extends Fragment implements WebRequestUtils.CallBack<String>,
        ActivityCompat.OnRequestPermissionsResultCallback {
    protected Activity mainActivity;
    private Context context;
    /**
     * 第一次加载的网页
     */
    private String firstLoadUrl = "";

    @ViewInject(id = R.id.webview1)
    private WVJBWebView webview;

    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    private boolean isShow = false;

    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    private String pageTitle = "";
    private DialogSelect existDialog;
    private boolean fromNotifyMsgClicked = false;
    private boolean isExit = false;

    private ActualPatient currentActualPatient;
    private View viewRoot = null;
    /**
     * Saved by the quick-reply bridge event and answered once the quick-reply screen returns with
     * request code 127; it keeps the last event's callback until it is overwritten.
     */
    WVJBWebView.WVJBResponseCallback jsCallback;
    /**
     * Name of the last bridge event received. nextStepAfterLoadPatient reads it to decide which
     * screen to open once a missing patient has been fetched, so every handler must set it before
     * it may trigger a fetch.
     */
    private String currentHandler = "";
    private String actualPatientId;
    private String draftId;
    private String draftStatus;

    /**
     * Shared by all bridge handlers and overwritten by each event's payload, so a handler that
     * does not read a new payload works with the previous event's patient.
     */
    private String patientAccountNo = "";
    /**
     * Reused across drafts: parseDrugFromJson clears it and refills it, and the same list object
     * is then attached to the prescription being previewed.
     */
    List<Drug> drugList = new ArrayList<Drug>();
    /**
     * Group fields are filled from payloads that carry groupNo, or from a matching ChatGroup row,
     * and stay set until overwritten.
     */
    private String groupNo = "";
    private String groupType = "";
    private String groupName = "";


    /**
     * Details of the actual patient, copied from the optional "actualPatient" object in a payload
     * and forwarded to prescription, service and reminder screens.
     */
    private String apfullName;
    private String apSex;
    private String apMarriage;
    private String apAge;


    private String diagnosis;
    private String businessType;
    private String businessTitle;
    private String sheetId;
    private String medicalRecordId;
    private String pageUrl;
    private String chatId;

    private Doctor doctor;
    /**
     * The "data" preferences file, read for the login name, signature and service doctor and
     * written with cached doctor info.
     */
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    private boolean pageFinished = false;
    private String imSign;
    private String serviceDoctorId;

    /**
     * Registers two non-exported receivers on the given context. One rebuilds and reloads the page
     * when the service doctor changes; the other reports camera permission to the page. The
     * no-argument constructor registers nothing, which leaves both receiver fields null so
     * onDestroy skips unregistering.
     */
    public AssistantChatFragment(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ass.service.doctor.change");
        sdcReceiver = new AssServiceDoctorChangeReceiver();
        ContextCompat.registerReceiver(context, sdcReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("webview.grant.permission.success");
        wvPermissionReceiver = new WebViewGrantPermissionReceiver();
        ContextCompat.registerReceiver(context, wvPermissionReceiver, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public AssistantChatFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context is taken before super.onCreate, and it is used later for intents and
        // FileProvider URIs.
        context = getActivity();
        super.onCreate(savedInstanceState);
        // Created here, on the thread running onCreate. Every message posted later, from network
        // callbacks or GetDraftDetailThread, is handled on that thread's looper.
        handler = new MyHandler(this);
        // The same local database holds the Patient and ChatGroup rows that getPatientV2,
        // getChatGroup and afterLoadAccountInfoSuccess read and write.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // The signature stored for this account is sent as an uppercase MD5 hex digest, so the raw
        // stored value never appears in the URL.
        String sign = sharedata.getString("IMUserSig_" + doctorAccountNo, "");
        imSign = MD5.getMessageDigest(sign.getBytes()).toUpperCase();
        serviceDoctorId = sharedata.getString("ass_service_doctor_id_" + doctorAccountNo, "");
        // Keeps the literal text "null" out of the URL built next.
        if (serviceDoctorId == null) {
            serviceDoctorId = "";
        }

        // The URL must exist before onCreateView runs initView, which loads it straight away.
        genAssUrl();
    }


    /**
     * Joins account, signature digest and service doctor into query parameters. The trailing "s"
     * parameter is the current time in milliseconds, so each rebuilt URL differs from the last one
     * and the WebView fetches it again. The service-doctor receiver calls this again after
     * updating serviceDoctorId.
     */
    private void genAssUrl() {
        firstLoadUrl = "https://d.clinic.example/assistant" + "?fromAccountNo=" + doctorAccountNo + "&sign=" + imSign + "&serviceDoctorId=" + serviceDoctorId + "&s=" + new Date().getTime();
    }

    private FinalDb finalDb;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so it is first detached from any old
        // parent before being returned again. Otherwise adding it to a new container would fail
        // because a view can have only one parent.
        if (viewRoot != null) {
            if (viewRoot.getParent() != null) {
                ((ViewGroup) viewRoot.getParent()).removeAllViews();
            }
        }

        // Inflation, view injection, WebView setup and bridge registration happen only once per
        // fragment instance, so the page and its handlers survive view recreation.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_assistant_chat, container, false);
            // Fills the @ViewInject fields (webview, bar, loadingTV, containerLL). initView and
            // initHandler depend on them, so this must come first.
            FinalActivity.initInjectedView(this, viewRoot);

            initView();
            initHandler();

            try {
                final View rootView = viewRoot.findViewById(R.id.ll_container);
                // Runs on every layout pass and pushes a height each time, sending 0 whenever the
                // keyboard is judged closed, so the page always gets the current value.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // navigation bar height
                                int navigationBarHeight = 0;
                                // r receives the visible window frame; its bottom moves up when
                                // the soft keyboard covers part of the window.
                                Rect r = new Rect();
                                //获取当前界面可视部分
                                rootView
                                        .getWindowVisibleDisplayFrame(r);

                                //获取屏幕的高度
                                int screenHeight = rootView.getRootView().getHeight() + navigationBarHeight;
                                //计算差值
                                int heightDifference = screenHeight
                                        - (r.bottom);

                                DisplayMetrics metrics = new DisplayMetrics();
                                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int finalDiff = 0;
                                // Anything under 15% of the height is treated as no keyboard, so
                                // finalDiff stays 0. Example: height 2400 and visible bottom 1500
                                // gives 900, which is above 360, so the keyboard counts as open.
                                if (heightDifference > screenHeight * 0.15) {

                                    // Vendor checks in SystemUtils pick a fixed pixel amount to
                                    // subtract for some screen heights. In this first branch,
                                    // heights 2671–2750 take 70, exactly 2670 takes 80, 2340–2669
                                    // and anything over 2750 take 120, heights up to 1600 take
                                    // 110, and the rest take 0.
                                    if (SystemUtils.isXiaoMi()) {
                                        int d = 0;
                                        if (screenHeight > 2670 && screenHeight <= 2750) {
                                            d = 70;
                                        } else if (screenHeight == 2670) {
                                            d = 80;
                                        } else if (screenHeight >= 2340) {
                                            d = 120;
                                        } else if (screenHeight <= 1600) {
                                            d = 110;
                                        }
                                        finalDiff = heightDifference - d;

                                    } else if (SystemUtils.isVivo()) {
                                        int d = 0;
                                        // In this branch only the exact heights listed take 110;
                                        // any other height subtracts nothing.
                                        if (screenHeight == 2800 || screenHeight == 1440 || screenHeight == 2400 || screenHeight == 2460 || screenHeight == 2376 || screenHeight == 2340 || screenHeight == 2408 || screenHeight == 1544 || screenHeight == 1600) {
                                            d = 110;
                                        }
                                        finalDiff = heightDifference - d;
                                    } else if (SystemUtils.isHuaWei()) {
                                        int d = 0;
                                        if (screenHeight == 2244 || screenHeight == 1560) {
                                            d = 80;
                                        }
                                        finalDiff = heightDifference - d;
                                    } else if (SystemUtils.isOPPO()) {
                                        int d = 0;
                                        if (screenHeight == 3168 || screenHeight == 2412 || screenHeight == 1600) {
                                            d = 80;
                                        }
                                        finalDiff = heightDifference - d;
                                    } else if (SystemUtils.isHonor()) {
                                        int d = 0;
                                        if (screenHeight == 2712 || screenHeight == 2340) {
                                            d = 80;
                                        }
                                        finalDiff = heightDifference - d;
                                    } else {
                                        // Devices that match no vendor check send the raw
                                        // difference, e.g. the 900 px above.
                                        finalDiff = heightDifference;
                                    }
                                }

                                try {
                                    // The pixel value is converted to dp before it is sent, and
                                    // the page receives it as {"height": value} through the
                                    // "keyboardFrameChanged" handler.
                                    int heightTrans = ScreenUtil.px2dip(mainActivity, (finalDiff * 1f));
                                    JSONObject obj = new JSONObject();
                                    obj.put("height", heightTrans);
                                    webview.callHandler("keyboardFrameChanged", obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return viewRoot;
    }

    /**
     * super is not called, so nothing is written to outState for this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Configures the WebView, wires the chrome and page clients, shows the loading label and
     * starts loading firstLoadUrl. It needs injected views and a URL built by genAssUrl.
     */
    public void initView() {
        final WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.requestFocus();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method method = webview.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webview.getSettings(), true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Page scripts can call showSource on the "local_obj" object, which stores a title, text
        // and picture on this fragment.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(),
                "local_obj");

        // Both clients are set before loadUrl, so file-chooser requests and the page-finished
        // callback are caught from the first load on.
        initChromeClient();

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading label shown before each load is hidden when any page finishes,
                // including pages reached later by navigation.
                loadingTV.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        loadingTV.setVisibility(View.VISIBLE);
        webview.loadUrl(firstLoadUrl);

    }

    /**
     * Request codes for file-chooser results. 5174 is also used for the gallery pick, whose result
     * is delivered through the same branch.
     */
    public final static int FILECHOOSER_RESULTCODE = 5173;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    /**
     * Pending chooser callbacks: the single-URI form for the older openFileChooser path and the
     * URI-array form for onShowFileChooser. Each must be answered exactly once and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    /**
     * Both chooser entry points store their callback and open the same option dialog; returning
     * true from onShowFileChooser tells the WebView the app will answer the callback itself.
     */
    private void initChromeClient() {
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                mUploadMessage = uploadFile;
                showTakePic();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Callback used for setting the file chooser for the Android 5.x.
                mUploadMessage5 = filePathCallback;
                showTakePic();
                return true;
            }

        });
    }


    /**
     * Without camera permission, or below API 33 without write-storage permission, the pending
     * chooser is answered with null and permission is requested, so the page must ask again after
     * a grant. Otherwise a bottom dialog offers camera or album, and its pick comes back under
     * request code 11.
     */
    private void showTakePic() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)) {

                cancelFileChooser();
                requestCameraPermission();
                return;
            }
        }
        List<OptionVO> list = new ArrayList<>();
        list.add(new OptionVO("拍照", null));
        list.add(new OptionVO("从相册选择", null));

        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", (Serializable) list);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
    }


    /**
     * Answering with null tells the WebView the pick was cancelled; clearing the fields keeps a
     * later result from being delivered to a callback already used.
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
     * Flips the requested orientation by comparing the current configuration orientation: portrait
     * asks for landscape and anything else asks for portrait.
     */
    private void fullScreen() {
        int screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");
        } else {

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");
        }
    }

    @Override
    public void onDestroy() {
        // Receivers exist only when the context constructor was used; the fields are nulled after
        // unregistering so a second pass skips them.
        if (sdcReceiver != null) {
            getActivity().unregisterReceiver(sdcReceiver);
            sdcReceiver = null;
        }

        if (wvPermissionReceiver != null) {
            getActivity().unregisterReceiver(wvPermissionReceiver);
            wvPermissionReceiver = null;
        }
        super.onDestroy();
    }

    public static int ACTIVITY_REQUEST_TAKE_PICTURE = 201;
    public final static int ACTIVITY_REQUEST_CHOOSE_IMG = 5;
    public final static int ACTIVITY_REQUEST_CHOOSE_PHONE = 6;


    /**
     * Static, so the name chosen just before starting the camera is still known when request code
     * 12 returns, even if the fragment instance was recreated in between.
     */
    private static String localTempImageFileName = "";

    /**
     * 获取医生信息
     */
    private void loadDoctor(String doctorAccountNo2) {
        if (!NetworkUtil.isNetworkAvail(MyApplication
                .getInstance())) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo2);
        WebRequestUtils.getInstance(mainActivity.getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/getDoctorInfoV3.action", params, this);
    }


    /**
     * 获取处方信息之后进入预览
     *
     * @param resultJsonStr
     */
    private void afterGetDraft(String resultJsonStr) {
        try {
            Log.e("全科用药===", resultJsonStr);
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String ack = resultJson.getString("errorCode");
            String errorMsg = resultJson.getString("errorMsg");

            if (!Util.isEmpty(ack) && ack.equals("ACK")) {
                draftId = resultJson.getString("draftId");
                draftStatus = resultJson.getString("draftStatus");
                if (UtilString.isNotBlank(draftId)) {
                    toPreviewPage(resultJson.getJSONObject("draftJson"));
                    return;
                }
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);

        }
    }


    /**
     * 前往处方预览
     *
     * @param object
     */
    private void toPreviewPage(JSONObject object) {

        Prescription prescription = null;
        boolean unSelectPatient = true;
        try {
            JSONArray resultDrugArr = object.getJSONArray("dataJson");
            object.remove("dataJson");
            prescription = new Gson()
                    .fromJson(object.toString(), Prescription.class);
            patientAccountNo = prescription.getPatientAccountNo();

            parseDrugFromJson(resultDrugArr);


            prescription.setItems(drugList);
            // The preview is told to ask for a patient when the draft carries no patient account.
            unSelectPatient = !UtilString.isNotBlank(prescription
                    .getPatientAccountNo());


        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent data = new Intent();
        data.setClass(mainActivity,
                PrescriptionPreviewActivity.class);
        data.putExtra("prescription", prescription);
        data.putExtra("unSelectPatient", unSelectPatient);
        data.putExtra("patientAccountNo", patientAccountNo);

        data.putExtra("entryClass", "");
        data.putExtra("entryObjectId", "");
        data.putExtra("sendWay", "");
        data.putExtra("fromPage", "auditDraft");
        data.putExtra("draftId", "" + draftId);
        data.putExtra("draftStatus", "" + draftStatus);
        startActivityForResult(data, 60);
    }

    /**
     * 解析JSON获取处方笺中的药
     *
     * @param resultDrugArr
     */
    private void parseDrugFromJson(JSONArray resultDrugArr) {
        try {
            drugList.clear();
            if (resultDrugArr != null && resultDrugArr.length() > 0) {
                Map<String, String> repeat = new HashMap<String, String>();

                for (int i = 0; i < resultDrugArr.length(); i++) {

                    Medicine m = JsonUtil.genMedicine(resultDrugArr
                            .getJSONObject(i));
                    if (m == null) {
                        continue;
                    }
                    if (repeat.containsKey(m.getDrugId())) {
                        continue;
                    }
                    Drug drug = JsonUtil.genDrugFromMedicine(m);

                    String specialUsage = drug.getSpecialUsage();
                    // specialUsage is read as "usage,dosage": "oral,2 tablets" gives usage "oral"
                    // and dosage "2 tablets". A value with no comma leaves the drug's own usage
                    // and dosage as they were.
                    if (UtilString.isNotBlank(specialUsage)) {
                        String[] usageParts = specialUsage.split(",");
                        if (usageParts != null && usageParts.length >= 2) {
                            drug.setUsage(usageParts[0]);
                            drug.setDosage(usageParts[1]);
                        }
                    }

                    drugList.add(drug);
                    repeat.put(m.getDrugId(), m.getDrugId());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for message 13 after the service-doctor receiver may have rebuilt firstLoadUrl, so the
     * reload uses the new URL.
     */
    private void refreshWebview() {
        loadingTV.setVisibility(View.VISIBLE);
        webview.loadUrl(firstLoadUrl);
    }

    /**
     * 获取医生信息
     *
     * @param result2
     */
    private void afterLoadDoctorInfo(String result2) {
        try {
            Log.e("===", result2);
            doctor = new Gson().fromJson(result2,
                    Doctor.class);
            Integer sortByEndTime = doctor.getSortByEndTime();
            if (sortByEndTime == null) {
                sortByEndTime = 0;
            }
            sharedata.edit()
                    .putString("doctor" + doctorAccountNo, result2)
                    .putString("refresh_menu_v3_" + doctorAccountNo, "N")
                    .putInt("sortByEndTime_" + doctorAccountNo, sortByEndTime)
                    .commit();

        } catch (Exception ex) {

        }
    }

    /**
     * The response is checked as a Result first and parsed as a Patient only if errorCode is
     * "ACK". Any other answer returns quietly, and the action waiting on this patient is never
     * resumed.
     */
    private void afterLoadAccountInfoSuccess(String result2) {
        try {
            Gson gson = new Gson();
            Result result = gson.fromJson(result2, Result.class);
            if (result == null || result.getErrorCode() == null || !"ACK".equals(result.getErrorCode())) {
                return;
            }
            Patient patient = gson.fromJson(result2,
                    Patient.class);
            if (patient == null) {
                return;
            }
            // Delete-then-save keeps one cached row per patient account, and the row is stamped
            // with the current doctor before saving.
            finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSqlValue(patient.getAccountNo()) + "'");
            patient.setDoctorAccountNo(doctorAccountNo);
            finalDb.save(patient);
            // Message 1001 resumes the action recorded in currentHandler now that the patient is
            // cached.
            handler.sendEmptyMessage(1001);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Results are routed by request code: 5173/5174/12/11 feed the WebView file chooser, 127
     * returns quick-reply text to the page, 128 starts a new prescription, and 50/60 make the page
     * reload its chat data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            if (data != null) {
                Uri result = data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            // parseResult turns the result code and intent into a URI array, or null when the pick
            // was cancelled, so the page sees a cancel as no file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == mUploadMessage5) {
                    return;
                }

                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                mUploadMessage5 = null;
            } else {
                if (null == mUploadMessage) {
                    return;
                }
                if (data != null) {
                    Uri result = data.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }

        } else if (requestCode == 12) {
            String sdcardDir = MyApplication.getInstance().getFileFolder("/.anan")+"/doctorChat/";
            File path = new File(sdcardDir);
            if (!path.exists()) {
                path.mkdirs();

            }
            File file = new File(path, localTempImageFileName);

            // On API 21 and above, parseResult gives null unless resultCode is RESULT_OK, so a
            // cancelled capture reaches the page as no file.
            Uri result = Uri.fromFile(file);

            Intent newResultIntent = new Intent();
            newResultIntent.setData(result);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == mUploadMessage5) {
                    return;
                }
                mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, newResultIntent));
                mUploadMessage5 = null;
            } else {
                if (null == mUploadMessage) {
                    return;
                }
                result = newResultIntent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        } else if (requestCode == 11) {
            if (data == null) {
                cancelFileChooser();
                return;
            }
            String content = data.getStringExtra("content");
            if (UtilString.isBlank(content)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mUploadMessage5 = null;
                } else {
                    Uri result = data.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                return;
            }
            if (content.equals("拍照")) {


                Intent openCameraIntent = null;
                try {
                    // 系统常量， 启动相机的关键
                    openCameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each capture gets a new file named by the current milliseconds plus ".png",
                    // in the doctorChat folder under the app's ".anan" folder.
                    localTempImageFileName = "";
                    localTempImageFileName = String.valueOf((new Date())
                            .getTime())
                            + ".png";
                    String sdcardDir = MyApplication.getInstance().getFileFolder("/.anan")+"/doctorChat/";
                    File path = new File(sdcardDir);
                    if (!path.exists()) {
                        path.mkdirs();

                    }
                    File file = new File(path, localTempImageFileName);

                    // Below API 24 a plain file URI is passed. From API 24 a file URI in an intent
                    // throws FileUriExposedException, so a FileProvider content URI is used
                    // instead, and every app that can handle the capture intent gets read and
                    // write access to it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(file));
                    } else {
                        Uri contentUri = FileProvider.getUriForFile(
                                context,
                                "com.cyvonor.doctor.activity.fileprovider", file);
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(openCameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

                    }


                    openCameraIntent.putExtra("orientation", 0);
                    // Request code 12 brings control back to the camera branch above.
                    startActivityForResult(openCameraIntent, 12);
                } catch (ActivityNotFoundException e) {

                }

            } else if (content.equals("从相册选择")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");

                startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            }
        } else if (requestCode == 127) {
            if (data != null) {
                String message = data.getStringExtra("content");
                if (message == null) {
                    message = "";
                }

                if (jsCallback != null) {
                    jsCallback.onResult(message);
                }
            }
        } else if (requestCode == 27) {

        } else if (requestCode == 128) {//新处方
            if (data != null) {
                String content = data.getStringExtra("content");
                if (UtilString.isNotBlank(content)) {
                    gotoAddPrescriptionItems(content);
                }
            }

        } else if (requestCode == 50) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("TodoNum");
            webview.callHandler("reloadChatData", jsonArray);
        } else if (requestCode == 60) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("TodoNum");
            webview.callHandler("reloadChatData", jsonArray);
        }

    }


    /**
     * 添加控件点击事件监听器
     *
     * @param card 引发监听事件的控件
     */
    public void click(View card) {
        new Intent();
        card.getId();
    }

    /**
     * Blank responses are dropped. Results are matched by request URL and posted to MyHandler (12
     * for doctor info, 10 for patient info), so parsing and database work run on the handler's
     * thread.
     */
    @Override
    public void onSuccess(String url, String resultJsonStr) {
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        //加载医生信息
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfoV3.action")) {
            Message msg = handler.obtainMessage(12);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/getPatientV3.action")) {//获取用户信息
            Message msg = handler.obtainMessage(10);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);

        }
    }

    @Override
    public void onLoading(long count, long current) {

    }


    /**
     * mainActivity is set here and used by most navigation, dialog and request code, so those
     * paths need the fragment attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = activity;
    }

    /**
     * Failures are ignored, so an action waiting on a patient fetch simply never continues.
     */
    @Override
    public void onFailure(String ex) {


    }

    private void scanLoginHandler(Object data) {
        try {
            gotoScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoScan() {
        Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
        startActivity(intent);
    }

    /**
     * The payload must be a JSONObject with "from" and "to"; a missing key throws and nothing
     * changes. Entering "Assistant-ChatView" hides the host's bottom menu and drops the page's
     * bottom margin, and "Assistant-ChatList" brings both back. The cast means the host must be
     * IndexActivity, otherwise the exception is printed and nothing changes.
     */
    private void changeWebPageHandler(Object data) {
        try {
            if (loadingTV != null) {
                loadingTV.setVisibility(View.GONE);
            }

            JSONObject jbo = (JSONObject) data;
            String from = jbo.getString("from");
            String to = jbo.getString("to");

            if (to.equals("Assistant-ChatView")) {
                //进入聊天页面，隐藏底部菜单
                ((IndexActivity) mainActivity).hideBottomMenu(true);
                adjustContanierMarginBottom(true);

            } else if (to.equals("Assistant-ChatList")) {
                ((IndexActivity) mainActivity).hideBottomMenu(false);
                adjustContanierMarginBottom(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ViewInject(id = R.id.tv_loading)
    private TextView loadingTV;

    @ViewInject(id = R.id.ll_container)
    private LinearLayout containerLL;

    /**
     * The WebView's bottom margin becomes 0 dp when the menu is hidden and 50 dp when it is shown,
     * converted to pixels. The container is pinned to the root view's current height, so it does
     * not shrink with later layout changes.
     */
    private void adjustContanierMarginBottom(boolean hide) {
        try {
            int margin = hide ? 0 : 50;
            //这里把高度固定为根视图高度
            int screenH = containerLL.getRootView().getHeight();
            int marginPx = ScreenUtil.dip2px(mainActivity, margin);

            ViewGroup.LayoutParams params = webview.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, marginPx);
            webview.setLayoutParams(params);

            ViewGroup.LayoutParams containerParams = containerLL.getLayoutParams();
            containerParams.height = screenH;
            containerLL.setLayoutParams(containerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload's account may be a group identity, so it is resolved first, and the resolved
     * field (this.patientAccountNo) is used rather than the local of the same name. A cached
     * patient opens the record at once; otherwise the patient is fetched and message 1001 resumes
     * here through currentHandler.
     */
    private void patientRecordHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            String patientAccountNo = jbo.getString("patientAccountNo");
            if (UtilString.isNotBlank(patientAccountNo)) {
                initPatientInfoByIdentity(patientAccountNo);

                if (UtilString.isNotBlank(this.patientAccountNo)) {
                    Patient patient = getPatientV2(this.patientAccountNo);
                    if (patient == null) {
                        loadPatientInfo(this.patientAccountNo);
                    } else {
                        gotoPatientRecord(patient, this.groupNo, this.groupType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An identity starting with T, D or G is a group: the first ChatGroup row with that accountNo
     * supplies the patient account and group name, and with no row the patient and group fields
     * are blanked. Any other identity is used as the patient account itself. Example: "G42"
     * becomes type "assistant"; "P42" becomes type "" and patient "P42".
     */
    private void initPatientInfoByIdentity(String identity) {
        if (identity == null) {
            identity = "";
        }
        groupType = getGroupType(identity);
        if (StringUtils.isNotBlank(groupType)) {
            ChatGroup chatGroup = getChatGroup(identity, doctorAccountNo);
            if (chatGroup != null) {
                patientAccountNo = chatGroup.getPatientAccountNo();
                groupName = chatGroup.getName();
            } else {
                patientAccountNo = "";
                groupNo = "";
                groupName = "";
            }
        } else {
            patientAccountNo = identity;
        }
    }

    /**
     * Reads the usual payload keys. getString throws on a missing key, so reading stops at the
     * first absent one and keeps what was read before it. groupNo and groupType are replaced only
     * when "groupNo" is present, so otherwise the previous event's group stays in effect.
     */
    private void initPatientAccountNo(JSONObject jbo) {
        try {
            patientAccountNo = jbo.getString("patientAccountNo");
            if (jbo.has("groupNo")) {
                groupNo = jbo.getString("groupNo");
                groupType = jbo.getString("groupType");
            }
            if (jbo.has("actualPatient")) {
                JSONObject actualPatient = jbo.getJSONObject("actualPatient");
                Log.e("actualPatient", actualPatient.toString());
                apfullName = actualPatient.getString("fullName");
                apSex = actualPatient.getString("sex");
                apMarriage = actualPatient.getString("marriage");
                apAge = actualPatient.getString("age");
                diagnosis = actualPatient.getString("latestDiagnosis");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens reminders without waiting for a fetch, so the Patient extra may be null when the
     * patient is not cached.
     */
    private void doctorRemindClickHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            gotoDoctorRemind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoDoctorRemind() {
        Patient patient = getPatientV2(patientAccountNo);
        Intent intent = new Intent();
        intent.setClass(context, DoctorRemindListActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apAge", apAge != null ? "" + apAge : "");
        intent.putExtra("apMarriage", apMarriage);

        // Group extras are sent only for "assistant" groups; any other type sends only patient
        // details.
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }

        mainActivity.startActivity(intent);
    }

    /**
     * A cached patient opens education at once; otherwise the patient is fetched and message 1001
     * resumes via "chatPatientArticleClick".
     */
    private void patientEducationHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatientV2(patientAccountNo);
                if (patient == null) {
                    loadPatientInfo(patientAccountNo);
                } else {
                    gotoPatientEducation();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoPatientEducation() {
        Intent intent = new Intent();
        intent.setClass(mainActivity, PatientEducationActivity.class);
        // Unlike most screens here, group extras go only to "team" groups, and every other case
        // sends the patient account.
        if (groupType != null && groupType.equals("team")) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        mainActivity.startActivity(intent);
    }


    /**
     * The response callback for this event is saved by the registered handler, not here, and is
     * answered when request code 127 returns.
     */
    private void quickReplyHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            gotoQuickReply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void serviceItemsHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            gotoServiceItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 审核草稿
     *
     * @param data
     */
    private void auditDraftHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            JSONObject todoItem = jbo.getJSONObject("todoItem");
            if (todoItem == null) {
                return;
            }
            String orderType = todoItem.getString("orderType");
            String orderNo = todoItem.getString("orderNo");//草稿id
            if (UtilString.isBlank(orderType)) {
                return;
            }

            if (orderType.equals("auditPreDraft")) {
                this.draftId = orderNo;
                new GetDraftDetailThread().start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 工作时间
     *
     * @param data
     */
    private void worktimeHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            Intent intent = new Intent();
            intent.setClass(context, WorkTimeV3Activity.class);
            // Any non-blank group type sends group extras; otherwise the patient account is sent.
            if (UtilString.isNotBlank(groupType)) {
                intent.putExtra("groupNo", groupNo);
                intent.putExtra("groupType", groupType);
                intent.putExtra("groupName", groupName);
            } else {
                intent.putExtra("patientAccountNo", patientAccountNo);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the drug type first; the choice returns under request code 128 and then opens the
     * editor with the fields read here.
     */
    private void addPrescripitonHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            showDrugTypeSelect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void refundConsultHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            // The refund screen gets the patient account and an empty patient-info string.
            Intent intent = new Intent(mainActivity, ConsultRefundActivity.class);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("patientInfo", "");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void medicalRecordHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            // Read after initPatientAccountNo, so a payload missing "actualPatientId" throws here
            // and the record screen is not opened.
            actualPatientId = jbo.getString("actualPatientId");
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatientV2(patientAccountNo);
                if (patient == null) {
                    loadPatientInfo(patientAccountNo);
                } else {
                    gotoDiagnosisRecord();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendInquirySheetHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatientV2(patientAccountNo);
                if (patient == null) {
                    loadPatientInfo(patientAccountNo);
                } else {
                    sendInquirySheet();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads firstLoadUrl after a toast, without showing the loading label that refreshWebview
     * shows.
     */
    private void refreshWebPageHandler(Object data) {
        showToast("页面重新加载");
        webview.loadUrl(firstLoadUrl);
    }

    private void chatHistoryHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            initPatientAccountNo(jbo);
            // A missing "chatId" throws, so the history screen opens only for payloads that carry
            // it.
            chatId = jbo.getString("chatId");
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatientV2(patientAccountNo);
                if (patient == null) {
                    loadPatientInfo(patientAccountNo);
                } else {
                    gotoChatHistory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoChatHistory() {
        Intent intent = new Intent(context, ChatHistoryActivity.class);
        intent.putExtra("groupNo", groupNo);
        intent.putExtra("patientAccountNo", patientAccountNo);
        startActivity(intent);
    }

    /**
     * Reads business fields only and does not refresh the patient fields, so the patient check
     * uses whatever account the previous event left. With no account, the detail opens straight
     * away; a business type other than the two handled opens nothing.
     */
    private void viewInquirySheetHandler(Object data) {
        try {
            JSONObject jbo = (JSONObject) data;
            this.businessType = jbo.getString("businessType");
            if (businessType.equals("DoctorInquirySheet")) {
                businessTitle = jbo.getString("businessTitle");
                sheetId = jbo.getString("sheetId");
                pageUrl = jbo.getString("pageUrl");
            } else if (businessType.equals("InquirySheet")) {
                medicalRecordId = jbo.getString("medicalRecordId");
            }
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatientV2(patientAccountNo);
                if (patient == null) {
                    loadPatientInfo(patientAccountNo);
                } else {
                    gotoDoctorInquirySheetDetail();
                }
            } else {
                gotoDoctorInquirySheetDetail();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "DoctorInquirySheet" needs a pageUrl and opens the sent sheet as completed; an
     * "InquirySheet" needs a medicalRecordId. Either one missing opens nothing.
     */
    private void gotoDoctorInquirySheetDetail() {
        if (businessType.equals("DoctorInquirySheet")) {
            if (TextUtils.isEmpty(pageUrl)) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mainActivity, DoctorInquirySheetSendActivity.class);
            intent.putExtra("patientAccountNo", patientAccountNo == null ? "" : patientAccountNo);
            intent.putExtra("title", businessTitle);
            intent.putExtra("sheetId", sheetId);
            intent.putExtra("pageUrl", pageUrl);
            intent.putExtra("completed", true);
            context.startActivity(intent);
        } else if (businessType.equals("InquirySheet")) {
            if (TextUtils.isEmpty(medicalRecordId)) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mainActivity, InquiryDetailActivity.class);
            intent.putExtra("medicalRecordId", medicalRecordId);
            context.startActivity(intent);
        }
    }

    private void sendInquirySheet() {
        Intent intent = new Intent();
        intent.setClass(mainActivity, DoctorInquirySheetCatalogActivity.class);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        startActivity(intent);
    }


    /**
     * Request code 127 routes the chosen reply back to the page through jsCallback.
     */
    private void gotoQuickReply() {
        Intent intent = new Intent();
        intent.setClass(context, MessageGroupActivity.class);
        startActivityForResult(intent, 127);
    }

    /**
     * Request code 27 comes back to onActivityResult, whose branch for it does nothing.
     */
    private void gotoServiceItems() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorMedicalServiceActivity.class);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }

        intent.putExtra("actualPatientId", actualPatientId == null ? "" : actualPatientId);
        intent.putExtra("fullName", apfullName);
        intent.putExtra("sex", apSex);
        intent.putExtra("marriage", apMarriage);
        startActivityForResult(intent, 27);
    }

    /**
     * Group extras go with any non-blank group type, and groupName is sent as "".
     */
    private void gotoDiagnosisRecord() {
        Intent intent = new Intent();
        intent.setClass(mainActivity, DiagnosisRecordActivity.class);
        intent.putExtra("currentActualPatient", currentActualPatient);
        intent.putExtra("actualPatientId", actualPatientId == null ? "" : actualPatientId);
        intent.putExtra("patientAccountNo", patientAccountNo);

        if (UtilString.isNotBlank(groupType)) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", "");
        }

        startActivity(intent);
    }


    /**
     * 初始化handler
     */
    private void initHandler() {

        webview.registerHandler("onWebPageChanged", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "onWebPageChanged";
                changeWebPageHandler(data);
            }
        });

        webview.registerHandler("chatTodoItemClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatTodoItemClick";
                auditDraftHandler(data);
            }
        });

        webview.registerHandler("chatWorkInfoClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatWorkInfoClick";
                worktimeHandler(data);
            }
        });

        webview.registerHandler("chatRefundFeeClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatRefundFeeClick";
                refundConsultHandler(data);
            }
        });

        webview.registerHandler("chatPrescriptionClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatPrescriptionClick";
                addPrescripitonHandler(data);
            }
        });

        webview.registerHandler("chatServiceItemsClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatServiceItemsClick";
                serviceItemsHandler(data);
            }
        });



        webview.registerHandler("chatQuickReplyClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
                currentHandler = "chatQuickReplyClick";

                quickReplyHandler(data);
                // The callback is stored after the quick-reply screen has been started; that is
                // early enough because the reply only comes back through a later onActivityResult.
                AssistantChatFragment.this.jsCallback = jsCallback;
            }
        });


        webview.registerHandler("chatPatientDetailClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("chatPatientDetail", "" + data);
                currentHandler = "chatPatientDetailClick";
                patientRecordHandler(data);
            }
        });

        webview.registerHandler("homeScanClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "homeScanClick";
                scanLoginHandler(data);
            }
        });
        webview.registerHandler("chatDiseaseRecordClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("chatDiseaseRecordClick", "" + data);
                currentHandler = "chatDiseaseRecordClick";
                medicalRecordHandler(data);
            }
        });

        webview.registerHandler("chatPatientArticleClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("chatPatientArticleClick", "" + data);
                currentHandler = "chatPatientArticleClick";
                patientEducationHandler(data);
            }
        });
        webview.registerHandler("chatRemindClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("chatRemindClick", "" + data);
                currentHandler = "chatRemindClick";
                doctorRemindClickHandler(data);
            }
        });

        webview.registerHandler("chatSendInquirySheetClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "chatSendInquirySheetClick";
                sendInquirySheetHandler(data);
            }
        });
        webview.registerHandler("inquirySheetClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("inquirySheetClick", "" + data);
                currentHandler = "inquirySheetClick";
                viewInquirySheetHandler(data);
            }
        });

        webview.registerHandler("chatShowHistoryClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("chatShowHistoryClick", "" + data);
                currentHandler = "chatShowHistoryClick";
                chatHistoryHandler(data);
            }
        });

        webview.registerHandler("refreshPageClick", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "refreshPageClick";
                refreshWebPageHandler(data);
            }
        });

        webview.registerHandler("onReceiveMsgs", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                Log.e("onReceiveMsgs", "" + data);
                currentHandler = "onReceiveMsgs";
                receiveMsgHandler(data);
            }
        });

        webview.registerHandler("onUnreadMsgNumUpdate", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "onUnreadMsgNumUpdate";
                Log.e("onUnreadMsgNumUpdate", "" + data);
                updateUnreadNumHandler(data);
            }
        });

        // Unlike the other events, this one passes its response callback on to
        // requestPermissionHandler.
        webview.registerHandler("requestPermission", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
                currentHandler = "requestPermission";
                Log.e("onUnreadMsgNumUpdate", "" + data);
                requestPermissionHandler(data, callBack);
            }
        });
    }

    /**
     * The payload must be a non-empty JSONArray, otherwise nothing is sent. If camera permission,
     * or write storage below API 33, is missing, the OS is asked and the page gets no immediate
     * answer; a later grant reaches it through WebViewGrantPermissionReceiver. When already
     * granted, the status is sent at once.
     */
    private void requestPermissionHandler(Object data, WVJBWebView.WVJBResponseCallback callBack) {
        try {
            JSONArray ja = (JSONArray) data;
            if (ja.length() <= 0) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        ||
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)) {
                    requestCameraPermission();

                    return;
                }
            }
            callbackPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports both entries as granted:
     * [{"name":"Camera","status":"Granted"},{"name":"Photos","status":"Granted"}], sent through
     * the page's "permissionStatus" handler.
     */
    private void callbackPermission() {

        JSONArray jsonArray = new JSONArray();
        genJSPermisionJson(jsonArray, "Camera", "Granted");
        genJSPermisionJson(jsonArray, "Photos", "Granted");
        webview.callHandler("permissionStatus", jsonArray);
    }

    private void genJSPermisionJson(JSONArray jsonArray, String type, String status) {
        try {
            JSONObject jbo = new JSONObject();
            jbo.put("name", type);
            jbo.put("status", status);
            jsonArray.put(jbo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收到消息
     *
     * @param data
     */
    private void receiveMsgHandler(Object data) {
        try {
            JSONArray jsonArray = (JSONArray) data;
            if (jsonArray.length() <= 0) {
                return;
            }
            JSONObject jbo = jsonArray.getJSONObject(0);
            String from = jbo.getString("from");
            senderNickName = jbo.getString("nick");

            JSONArray elements = jbo.getJSONArray("_elements");
            if (elements != null && elements.length() > 0) {
                sendContent = parseImMsg(elements.getJSONObject(0));
            }
            if (UtilString.isNotBlank(sendContent)) {
                boolean front = MyApplication.getInstance().isForeground();
                if (!doctorAccountNo.equals(from) && !front) {
                    PushUtil.getInstance().pushMessageAss(senderNickName, sendContent);
                }
            }

            Patient patient = getPatientV2(from);
            if (patient == null) {
                loadPatientInfo(from);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by receiveMsgHandler from the latest incoming message and read right after for the
     * notification.
     */
    private String sendContent;
    private String senderNickName;

    /**
     * Text elements yield their text, image elements the fixed Chinese label for an image, and any
     * other type, or an element that fails to parse, yields "", which suppresses the notification.
     */
    private String parseImMsg(JSONObject element) {
        String content = "";
        try {
            String type = element.getString("type");
            if (type.equals("TIMTextElem")) {
                JSONObject elemContent = element.getJSONObject("content");
                content = elemContent.getString("text");
            } else if (type.equals("TIMImageElem")) {
                content = "图片";
            }
        } catch (Exception e) {

        }
        return content;
    }

    /**
     * The payload must be a boxed Integer and the host IndexActivity; otherwise the cast fails and
     * the count is left unchanged.
     */
    private void updateUnreadNumHandler(Object data) {
        try {
            Integer unread = (Integer) data;
            ((IndexActivity) mainActivity).setMsgUnread(unread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    /**
     * Holds the fragment through a WeakReference, so pending messages do not keep it alive. Codes:
     * 3 shows a toast, 10 stores a fetched patient, 12 stores doctor info, 13 reloads the page, 60
     * previews a draft, and 1001 resumes the action that waited on a patient fetch.
     */
    static class MyHandler extends Handler {
        WeakReference<AssistantChatFragment> mActivity;

        MyHandler(AssistantChatFragment activity) {
            mActivity = new WeakReference<AssistantChatFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AssistantChatFragment theFragment = mActivity.get();
            switch (msg.what) {
                case 3:
                    theFragment
                            .showToast(msg.getData().getString("errorMsg"));
                    break;
                case 10:
                    theFragment.afterLoadAccountInfoSuccess(msg.getData()
                            .getString("resultJsonStr"));
                    break;
                case 12:
                    theFragment.afterLoadDoctorInfo(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case 13:
                    theFragment.refreshWebview();
                    break;
                case 60://预览处方
                    theFragment.afterGetDraft(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case 1001:
                    theFragment.nextStepAfterLoadPatient();
                    break;
                default:
                    break;
            }
        }
    }

    private MyHandler handler;

    /**
     * Re-reads the cache for the current patientAccountNo, shows a failure toast when it is still
     * absent, and then reopens the screen matching currentHandler. Events with no branch here,
     * such as "onReceiveMsgs", stop after the cache check.
     */
    private void nextStepAfterLoadPatient() {
        Patient patient = getPatientV2(patientAccountNo);
        if (patient == null) {
            showToast("患者信息加载失败");
            return;
        }

        if (UtilString.isBlank(currentHandler)) {
            return;
        }
        if (currentHandler.equals("chatPatientDetailClick")) {
            gotoPatientRecord(patient, groupNo, groupType);
        } else if (currentHandler.equals("chatQuickReplyClick")) {
            gotoQuickReply();
        } else if (currentHandler.equals("chatDiseaseRecordClick")) {
            gotoDiagnosisRecord();
        } else if (currentHandler.equals("chatSendInquirySheetClick")) {
            sendInquirySheet();
        } else if (currentHandler.equals("inquirySheetClick")) {
            gotoDoctorInquirySheetDetail();
        } else if (currentHandler.equals("chatShowHistoryClick")) {
            gotoChatHistory();
        } else if (currentHandler.equals("chatPatientArticleClick")) {
            gotoPatientEducation();
        } else if (currentHandler.equals("chatRemindClick")) {
            gotoDoctorRemind();
        }
    }

    /**
     * The guest flag goes out as text built by concatenation, and null group values go out as "".
     */
    private void gotoPatientRecord(Patient patient, String groupNo, String groupType) {

        if (patient != null) {
            Intent intent = new Intent();
            intent.setClass(context, PatientRecordActivity.class);
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            intent.putExtra("userId", patient.getAccountNo());
            intent.putExtra("guest", (patient.getGuest() + ""));
            intent.putExtra("isShow", false);
            intent.putExtra("groupNo", groupNo == null ? "" : groupNo);
            intent.putExtra("groupType", groupType == null ? "" : groupType);
            startActivity(intent);
        }
    }

    /**
     * Only the first character matters: "T" is team, "D" is doctor, "G" is assistant, and anything
     * else, including "", gives "" (not a group).
     */
    private String getGroupType(String identity) {
        if (identity == null) {
            identity = "";
        }
        String type = "";
        if (identity.startsWith("T")) {
            type = "team";
        } else if (identity.startsWith("D")) {
            type = "doctor";
        } else if (identity.startsWith("G")) {
            type = "assistant";
        }
        return type;
    }

    /**
     * 转义SQL条件中的单引号
     */
    private static String escapeSqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first cached Patient with that account, or null, which callers take as the
     * signal to fetch it.
     */
    private Patient getPatientV2(String patientAccountNo) {
        Patient patient = null;
        List<Patient> patients = finalDb.findAllByWhere(Patient.class,
                "accountNo='" + escapeSqlValue(patientAccountNo) + "'");
        if (patients != null && patients.size() > 0) {
            patient = patients.get(0);
        }
        return patient;
    }

    /**
     * Looks rows up by the accountNo column with the escaped identity and returns the first match
     * or null.
     */
    private ChatGroup getChatGroup(String patientAccountNo, String doctorAccountNo) {
        ChatGroup groupMember = null;
        List<ChatGroup> groupMembers = finalDb.findAllByWhere(ChatGroup.class,
                "accountNo='" + escapeSqlValue(patientAccountNo) + "' ");
        if (groupMembers != null && groupMembers.size() > 0) {
            groupMember = groupMembers.get(0);
        }
        return groupMember;
    }

    /**
     * Starts the fetch without checking the network. A reply passes through onSuccess, message 10
     * and afterLoadAccountInfoSuccess, then message 1001 resumes the waiting action.
     */
    private void loadPatientInfo(String patientAccountNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("patientAccountNo", patientAccountNo);
        params.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(mainActivity.getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/getPatientV3.action", params, this);
    }

    /**
     * Runs the draft request synchronously off the UI thread, reading draftId when the thread
     * runs, and hands the raw reply to message 60. On an exception it calls super.run(), which
     * does nothing for a Thread built without a Runnable, so a failure produces no toast.
     */
    private class GetDraftDetailThread extends Thread {

        @Override
        public void run() {
            try {

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("draftId", draftId);
                String resultStr = WebRequestUtils.getInstance(
                        mainActivity).synPost("https://m.clinic.example/gateway/getPrescriptionDraft.action",
                        params);


                Log.e("请求返回==", resultStr);
                Message msg = handler.obtainMessage(60);
                msg.getData().putString("resultJsonStr", resultStr);
                handler.sendMessage(msg);


            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * Options are sent as a string list under "list", not as OptionVO objects under "options" as
     * in showTakePic. The granule option appears only while "klj_avail" is 1, its default.
     */
    private void showDrugTypeSelect() {
        Intent intent = new Intent();
        List<String> drugTypeOptions = new ArrayList<>();
        drugTypeOptions.add("西药及中成药");
        drugTypeOptions.add("中药饮片");

        SharedPreferences sp = mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE);

        int klJAvail = sp.getInt("klj_avail", 1);
        if (klJAvail == 1) {
            drugTypeOptions.add("中药颗粒剂");
        }
        drugTypeOptions.add("丸散膏丹胶囊");
        intent.putStringArrayListExtra("list", (ArrayList<String>) drugTypeOptions);
        intent.setClass(mainActivity, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 128);
    }

    /**
     * Maps the chosen label to editor settings: decoction pieces are "ZY" with processing 0, pills
     * and capsules are "ZY" with 3, granules are "KLJ" with -1, and western and patent medicine
     * are "ZCY" with -1. An unknown label gives "" and -1. Null patient details are sent as "".
     */
    private void gotoAddPrescriptionItems(String value) {
        String drugType = "";
        int processWay = -1;
        if (value.equals("中药饮片")) {
            processWay = 0;
            drugType = "ZY";
        } else if (value.equals("丸散膏丹胶囊")) {
            drugType = "ZY";
            processWay = 3;
        } else if (value.equals("中药颗粒剂")) {
            drugType = "KLJ";
        } else if (value.equals("西药及中成药")) {
            drugType = "ZCY";
        }
        Intent data = new Intent();
        data.putExtra("drugType", drugType);
        data.putExtra("processingWay", processWay);
        data.putExtra("patientAccountNo", patientAccountNo);
        data.putExtra("actualPatientId", actualPatientId == null ? "" : actualPatientId);
        data.putExtra("fullname", apfullName == null ? "" : apfullName);
        data.putExtra("sex", apSex == null ? "" : apSex);
        data.putExtra("age", apAge == null ? "" : apAge);
        data.putExtra("marriage", apMarriage == null ? "" : apMarriage);
        data.putExtra("diagnosis", diagnosis == null ? "" : diagnosis);
        data.putExtra("isNew", true);
        data.putExtra("addCommon", false);
        data.putExtra("selectDrugFrist", true);
        if (groupType != null && groupType.equals("assistant")) {
            data.putExtra("groupNo", groupNo);
            data.putExtra("groupType", groupType);
            data.putExtra("groupName", groupName);
        }
        data.setClass(context, PrescriptionAddActivity.class);
        startActivityForResult(data, 50);
    }

    /**
     * Asks for camera plus read and write storage through the host activity with request code 100,
     * so the answer goes to the activity rather than to this fragment's onActivityResult.
     */
    protected void requestCameraPermission() {
        // Permission has not been granted. Request it directly.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 100);
    }

    /**
     * A non-blank "serviceDoctorId" extra replaces the stored one and rebuilds the URL. The reload
     * is always posted as message 13, so it runs on the handler's thread even when no new id came.
     */
    class AssServiceDoctorChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.e("refreshwebview", "333");
                String sdId = intent.getStringExtra("serviceDoctorId");
                if (UtilString.isNotBlank(sdId)) {
                    serviceDoctorId = sdId;
                    genAssUrl();
                }
                handler.sendEmptyMessage(13);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AssServiceDoctorChangeReceiver sdcReceiver;

    /**
     * On the grant broadcast, the page is sent the all-granted permission status.
     */
    class WebViewGrantPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                callbackPermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private WebViewGrantPermissionReceiver wvPermissionReceiver;
}
