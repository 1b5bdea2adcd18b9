/*
 * Shows a special-drug product page in a WebView and lets the doctor send it to a patient as a new
 * prescription, either inside the app or as a WeChat mini-program card. initView reads the login
 * account, the intent extras and the price, then loads the page and registers the JavaScript
 * bridge. A tap on the send button leads, directly or through two picker screens, to
 * sendGeneticTesting, which starts a background thread that posts the request. Each worker thread
 * reports back through MyHandler on the main thread, which hides the loading dialog and hands the
 * JSON reply to the matching after* method. The state these steps share (patientAccountNo,
 * sendWay, dataJson, newPrescriptionId, orderNo) lives in instance fields, so they must run in
 * that order.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields so that the intent extras, the picker results and the server
 * replies can be read by later callbacks on the main thread.
 */
public class SpecialDrugDetailActivity extends BaseActivity {

    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomMenuLL;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;//最后发送出去的按钮
    @ViewInject(id = R.id.tv_unit_price)
    private TextView unitPriceTV;
    @ViewInject(id = R.id.tv_name)
    private TextView nameTV;


    @ViewInject(id = R.id.webview1)
    private WebView webview;
    /**
     * URL of the first page loaded, compared in onPageFinished to tell the entry page from pages
     * reached by navigating inside the WebView.
     */
    private String firstLoadUrl = "";
    private String accountNo, patientAccountNo, mobile;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;

    private SharedPreferences sharedata;
    private Doctor doctor;

    private Context context;
    private DialogPriceInput dialogCustom;
    private IWXAPI weixinAPI;
    private DialogMsgOpt forceDialog;

    /**
     * False while the entry page is showing and true after any other page finishes loading.
     */
    private boolean isShow = false;
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    private String actualPatientId;
    private String fullName;
    private String marriage;
    private String sex;
    private String age;
    private String ageUnit;
    private String pageTitle = "";
    private String orderNo;
    private String groupType;
    private String groupNo;
    private String groupName;

    /**
     * JSON array of the drug lines, built by sendGeneticTesting and posted by
     * AddPrescriptionThread, so it must be set before the thread starts.
     */
    private String dataJson;
    /**
     * Filled from a successful add-prescription reply and then read by gotoSharePage to build the
     * card's webpage URL.
     */
    private String newPrescriptionId;
    private String drugId;
    /**
     * "weixin" or "APP", chosen in onActivityResult. It stays null when the patient came with the
     * intent, so afterSendInquirySuccess then takes the in-app path.
     */
    private String sendWay;
    private String opt;

    private DialogSelect existDialog;
    private boolean completed = false;
    private Integer favorite = 0;
    private String unitPrice;
    private String sheetId;

    /**
     * Created in onCreate on the main thread, so its messages are handled there even though the
     * worker threads post them.
     */
    private MyHandler handler;
    private String picUrl;
    /**
     * Only the value "Chat" makes backToChatView return to ChatActivity after a send.
     */
    private String entryClass;

    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Request codes for startActivityForResult. They are a separate number space from the
     * SEND_SERVER_* message codes, so the shared value 11 does not clash.
     */
    private static final int REQUEST_SELECT_OPTION = 11;// 选择发送方式
    private static final int REQUEST_PICK_PATIENT = 20;// 选择患者

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_special_drug_view);
        // The handler must exist before initView, because worker threads started later post to it.
        handler = new MyHandler(this);
        initView();
    }

    public void initView() {
        // Reads the logged-in account from the private "data" preferences. The doctor profile is
        // stored under "doctor" plus that account, so an empty login name looks up the key
        // "doctor".
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        String doctorDataJsonStr = sharedata.getString("doctor" + accountNo, "");
        // The WeChat API is created and registered here, and gotoSharePage later sends through
        // this same instance, so initView must run before any share.
        weixinAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
        weixinAPI.registerApp(WEIXIN_APP_ID);

        // A missing profile skips parsing, and malformed JSON is only logged. In both cases doctor
        // stays null.
        if (!doctorDataJsonStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorDataJsonStr, Doctor.class);

            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
            }
        }


        // 获取传递过来的数据
        String pageUrl = getIntent().getStringExtra("pageUrl");
        // All intent extras are optional. Any that are absent stay null, and the worker threads
        // later send empty strings in their place.
        entryClass = getIntent().getStringExtra("entryClass");
        pageTitle = getIntent().getStringExtra("title");
        sheetId = getIntent().getStringExtra("sheetId");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");


        actualPatientId = getIntent().getStringExtra("actualPatientId");
        fullName = getIntent().getStringExtra("fullName");
        sex = getIntent().getStringExtra("sex");

        age = getIntent().getStringExtra("age");
        marriage = getIntent().getStringExtra("marriage");
        Log.e("patientAccountNo==", "2==" + patientAccountNo);

        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");

        favorite = getIntent().getIntExtra("favorite", 0);
        unitPrice = getIntent().getStringExtra("unitPrice");

        drugId = getIntent().getStringExtra("drugId");
        // A blank price shows "¥0". Otherwise initUnitPrice trims a trailing ".0" before showing
        // it.
        if (UtilString.isBlank(unitPrice)) {
            unitPriceTV.setText("¥0");
        } else {
            initUnitPrice();
        }

        if (!TextUtils.isEmpty(pageTitle)) {
            nameTV.setText(pageTitle);
        }

        // 已完成时隐藏底部菜单
        boolean _completed = getIntent().getBooleanExtra("completed", false);
        // A completed order hides the whole bottom menu, which removes the send button, so no new
        // prescription can be started from this screen.
        this.completed = _completed;
        if (_completed) {
            bottomMenuLL.setVisibility(View.GONE);
        }
        this.firstLoadUrl = pageUrl;

        // Wide viewport together with overview mode scales the page down to the screen width.
        // JavaScript and DOM storage are turned on so the page scripts and the local_obj bridge
        // can run.
        WebSettings webSettings = webview.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        WebSettings webSettings1 = webview.getSettings();
        // 支持js
        webSettings1.setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);

        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        webview.requestFocus();
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(pageUrl);
        webview.getSettings().setUseWideViewPort(true);
        // 设置此属性，缩小至屏幕大小
        webview.getSettings().setLoadWithOverviewMode(true);


        // Exposes InJavaScriptLocalObj to page scripts as window.local_obj. onPageFinished calls
        // its showSource method after every page load.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj"); //添加js交互接口类，并起别名 local_obj

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loads every clicked link in this same WebView instead of handing it to an
                // outside browser.
                view.loadUrl(url);

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load the bar is hidden. A javascript: URL then reads the values
                // of the shareTitle, shareContent and sharePic elements and passes them through
                // the bridge to showSource.
                bar.setVisibility(View.GONE);

                // For example, the entry URL sets isShow to false, and a detail link followed from
                // it sets isShow to true.
                if (TextUtils.equals(url, firstLoadUrl)) {
                    isShow = false;
                } else {
                    isShow = true;
                }

                //注意调用的JS方法名要对应上

                view.loadUrl("javascript:window.local_obj.showSource("
                        + "document.getElementById('shareTitle').value,"
                        + "document.getElementById('shareContent').value,"
                        + "document.getElementById('sharePic').value)");
                super.onPageFinished(view, url);

            }
        });

        // 加载进度条
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is only made invisible. Any lower value makes it visible again
                // and updates it, so a second page load shows progress once more.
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

            }


        });
    }

    /**
     * Drops the text from the first ".0" onward before prefixing the yuan sign. For example,
     * "120.0" becomes "¥120", while "12.5" is shown unchanged as "¥12.5".
     */
    private void initUnitPrice() {
        if (unitPrice != null && unitPrice.endsWith(".0")) {
            unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
        }
        unitPriceTV.setText("¥" + unitPrice);
    }


    /**
     * Handles the QR-code reply. On errorCode "ACK" it stores miniCodeUrl and opens the picture
     * screen. Any other code shows the server's errorMsg. A missing key or unparsable text raises
     * JSONException, which replaces the message with a generic network error.
     */
    private void afterGetSheetCodeSuccess(String resultJsonStr) {
        String errorMsg;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resultJsonStr);
            errorMsg = jsonobject.getString("errorMsg");
            String errorCodeStr = jsonobject.getString("errorCode");
            if (errorCodeStr.equals("ACK")) {
                picUrl = jsonobject.getString("miniCodeUrl");
                gotoViewMiniCode();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens PicDownloadActivity with the code URL and the page title, so picUrl must already be
     * set.
     */
    private void gotoViewMiniCode() {
        Intent intent = new Intent();
        intent.setClass(SpecialDrugDetailActivity.this, PicDownloadActivity.class);
        intent.putExtra("picUrl", picUrl);
        intent.putExtra("name", pageTitle);
        startActivity(intent);

    }

    /**
     * Handles the add-prescription reply. On "ACK" it keeps the optional prescription id and order
     * number. If the WeChat path was chosen it shares a card, and otherwise it shows the server
     * message and may return to chat. An empty reply (the thread turns null into "") fails to
     * parse and ends in the generic network-error toast.
     */
    private void afterSendInquirySuccess(String resultJsonStr) {
        String errorMsg;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resultJsonStr);
            errorMsg = jsonobject.getString("errorMsg");
            String errorCodeStr = jsonobject.getString("errorCode");
            if (errorCodeStr.equals("ACK")) {
                if (jsonobject.has("patientPrescriptionId")) {
                    newPrescriptionId = jsonobject.getString("patientPrescriptionId");
                }

                if (jsonobject.has("orderNo")) {
                    orderNo = jsonobject.getString("orderNo");
                }

                // The WeChat path does not toast. It goes straight to the share request, which
                // reads newPrescriptionId and orderNo from the fields set just above.
                if (sendWay != null && sendWay.equals("weixin")) {
                    gotoSharePage();
                } else {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    backToChatView();
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only when opened from chat does this go back. CLEAR_TOP brings the existing ChatActivity for
     * this patient to the front and finish closes this page. From any other entry the page stays
     * open.
     */
    private void backToChatView() {
        if (UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")) {
            Intent intent = new Intent();
            intent.putExtra("userId", patientAccountNo);
            intent.setClass(SpecialDrugDetailActivity.this, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Refreshes the price text on "ACK" and then always toasts: the server errorMsg, or the
     * generic network error when the reply cannot be parsed.
     */
    private void afterAddDoctorInquirySuccess(String resultJsonStr) {
        String errorMsg;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resultJsonStr);
            errorMsg = jsonobject.getString("errorMsg");
            String errorCodeStr = jsonobject.getString("errorCode");
            if (errorCodeStr != null && errorCodeStr.equals("ACK")) {
                initUnitPrice();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty reply is ignored without any message. On "ACK" a one-button dialog is shown, and
     * its confirm closes the dialog and this activity with RESULT_OK. A parse error or a non-ACK
     * code falls through and posts a failure message to the handler.
     */
    private void afterSendInquirySheet(String resultJsonStr) {

        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resultJsonStr);
            String errorCode = jsonobject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // 问诊单发送成功
                forceDialog = new DialogMsgOpt(context,
                        "问诊单发送成功", "确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:// 确认
                                forceDialog.dismiss();
                                finish();
                                setResult(RESULT_OK);
                                break;
                            default:
                        }
                    }
                });
                forceDialog.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String errorMsg = "问诊单发送失败";
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Bridge object exposed to page scripts. Its method is called on the WebView's JavaScript
     * thread, not on the main thread.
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


    /**
     * Target of the click attribute in the ViewInject annotations. For send, a blank patient
     * account first asks whether to send to an app patient or a WeChat patient. A known patient
     * goes straight to the confirm dialog.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:// 返回
                finish();
                break;
            case R.id.tv_startchat:
                if (UtilString.isBlank(patientAccountNo)) {
                    showSendOption();
                } else {
                    sendGeneticTesting(true);
                }
                break;

            default:
                break;
        }
    }

    // 组装药品数据，需要时先显示确认对话框，然后发送基因检测产品
    private void sendGeneticTesting(boolean checkAddPatient) {
        // Builds a one-item array, so drugId "D1" becomes [{"drugId":"D1","qty":"1","opt":""}].
        // The call from click asks for confirmation first. The calls from onActivityResult send
        // right away, because the doctor has just chosen there.
        JSONArray jsonarray = new JSONArray();
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("drugId", drugId);
            jsonobject.put("qty", "1");
            jsonobject.put("opt", "");
            jsonarray.put(jsonobject);
            dataJson = jsonarray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("sheet url", dataJson);
        if (checkAddPatient) {
            existDialog = new DialogSelect(context, "确定发送基因检测产品给患者吗？", "", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            // The loading dialog stays up until MyHandler hides it when the
                            // thread's reply or failure message arrives.
                            showLoadingDialog("发送中...");
                            new AddPrescriptionThread().start();
                            break;
                        default:
                            break;
                    }
                }
            });
            existDialog.show();
        } else {
            showLoadingDialog("发送中...");
            new AddPrescriptionThread().start();
        }
    }


    /**
     * 新建处方请求线程
     */
    private class AddPrescriptionThread extends Thread {
        /**
         * Posts the prescription as a blocking form request, so it must run off the main thread.
         * Null patient fields are sent as empty strings, and the group fields are added only when
         * groupType is not blank. The reply, or a failure text, is passed back through the
         * handler.
         */
        @Override
        public void run() {
            Message msg;
            try {
                String urls = "https://m.clinic.example/gateway/addPrescriptionV2.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", accountNo);
                params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                params.put("mobile", mobile != null ? mobile : "");
                params.put("fullName", fullName != null ? fullName : "");
                params.put("sex", sex != null ? sex : "");
                params.put("age", age != null ? age : "");
                params.put("marriage", marriage != null ? marriage : "");
                params.put("ageUnit", ageUnit != null ? ageUnit : "");
                params.put("actualPatientId", actualPatientId != null ? actualPatientId : "");
                params.put("qty", "1");
                params.put("memo", "");
                params.put("drugType", "JC");
                params.put("subType", "102");
                params.put("dataJson", dataJson);

                if (UtilString.isNotBlank(groupType)) {
                    params.put("groupType", groupType);
                    params.put("groupNo", groupNo);
                    params.put("groupName", groupName);
                }


                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urls, params);
                // A null reply is turned into "", so afterSendInquirySuccess always gets a string
                // and reports the parse failure as a network error.
                if (resultJsonStr == null) {
                    resultJsonStr = "";
                }

                msg = handler.obtainMessage(SEND_SERVER_ADD_PRESCRIPTION);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one raised while building the parameters, is reported
                // as SEND_SERVER_FAIL with a message the handler shows as a toast.
                msg = handler.obtainMessage(SEND_SERVER_FAIL);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the price dialog if one was created, so its window does not outlive the
        // activity.
        if (dialogCustom != null) {
            dialogCustom.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Sends a mini-program card to a WeChat chat. The path carries orderNo as a query parameter.
     * The webpage URL, used when the mini-program cannot open, ends with newPrescriptionId. Both
     * come from the latest successful add-prescription reply.
     */
    private void gotoSharePage() {
        String appId = "YOUR_MINI_PROGRAM_GH_ID";

        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = "https://m.clinic.example/p/" + newPrescriptionId;
        miniProgram.userName = appId;     // 小程序原始id
        miniProgram.path = "pages/medicalService/geneticOrder/geneticOrder" + "?orderNo=" + orderNo;           //小程序页面路径；

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = "医生发来一份基因检测产品";                  // 小程序消息title
        msg.description = "";            // 小程序消息desc
        // The cover image is decoded from a raw resource, and the stream is closed once decoding
        // is done. Errors on close are ignored.
        InputStream inputStream = context.getResources().openRawResource(R.raw.weixin_share_genetic_testing);
        Bitmap bamp = new BitmapDrawable(context.getResources(), inputStream).getBitmap();// 小程序消息封面图片
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        msg.thumbData = UtilString.bmpToByteArray(bamp, true);
        if (msg.thumbData == null) {
            Log.e("thumbData", " is null");
        } else {
            Log.e("thumbData", " is not null");
        }
        Log.e("thumbData", "image.byteCount=" + msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The session scene sends the card to a single chat chosen in WeChat, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;   // 发送到会话
        weixinAPI.sendReq(req);
    }

    /**
     * Builds a unique transaction tag by appending the current milliseconds to the type, for
     * example "webpage" followed by those digits. A null type gives the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }


    /**
     * The display labels returned here are the strings that onActivityResult compares against the
     * picker's "content" extra, so the two must match exactly.
     */
    private ArrayList<OptionVO> genSelectOptions() {
        ArrayList<OptionVO> options = new ArrayList<>();
        OptionVO option = new OptionVO("APP患者", "app");
        options.add(option);

        option = new OptionVO("微信患者", "weixin");
        options.add(option);

        return options;
    }

    /**
     * Opens the bottom selector as a dialog-style activity, and its choice comes back in
     * onActivityResult under REQUEST_SELECT_OPTION.
     */
    private void showSendOption() {
        Intent intent = new Intent();
        intent.putExtra("title", "发送给");
        ArrayList<OptionVO> options = genSelectOptions();
        intent.putExtra("options", options);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_OPTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored and nothing is
        // sent.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_SELECT_OPTION) {
                    Intent intent = new Intent();
                    if (data != null) {

                        String content = data.getStringExtra("content");
                        if (!TextUtils.isEmpty(content)) {
                            // A WeChat patient needs no account, so the prescription is sent at
                            // once and the card is shared later. An app patient must first be
                            // picked from the patient list.
                            if (content.equals("微信患者")) {
                                sendWay = "weixin";
                                sendGeneticTesting(false);
                            } else if (content.equals("APP患者")) {
                                sendWay = "APP";

                                intent.setClass(SpecialDrugDetailActivity.this, PatientListV2Activity.class);
                                intent.putExtra("pickPatient", 1);
                                startActivityForResult(intent, REQUEST_PICK_PATIENT);
                            }
                        }
                    }
                } else if (requestCode == REQUEST_PICK_PATIENT) {
                    // The picked patient's account replaces patientAccountNo before sending, so
                    // AddPrescriptionThread posts it for that patient.
                    Patient patient = (Patient) data.getSerializableExtra("patient");
                    if (patient != null) {
                        patientAccountNo = patient.getAccountNo();
                        sendGeneticTesting(false);
                    } else {
                        Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Posts the inquiry sheet for the current patient and sheet. A non-null reply goes to
     * afterSendInquirySheet. A null reply or an exception is reported as an empty SEND_SERVER_FAIL
     * message, which carries no errorMsg.
     */
    private class sendInquirySheetThread extends Thread {
        @Override
        public void run() {
            Message msg;
            try {

                String urls = "https://m.clinic.example/gateway/sendInquirySheet.action";
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("patientAccountNo", patientAccountNo + "");
                paramsMap.put("sheetId", sheetId + "");

                if (UtilString.isNotBlank(groupType)) {
                    paramsMap.put("groupType", groupType + "");
                    paramsMap.put("groupNo", groupNo + "");
                    paramsMap.put("groupName", groupName + "");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urls, paramsMap);
                if (resultJsonStr != null) {
                    msg = handler.obtainMessage(SEND_SERVER_SEND_INQUIRY_SHEET);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.sendEmptyMessage(SEND_SERVER_FAIL);
            super.run();
        }
    }

    /**
     * 获取问诊单二维码
     */
    private class getSheetPicUrlThread extends Thread {
        /**
         * Asks the server for the QR code of sheetId as this doctor. A non-null reply goes to
         * afterGetSheetCodeSuccess, and anything else is reported as SEND_SERVER_FAIL without a
         * message.
         */
        @Override
        public void run() {
            Message msg;
            try {

                String urls = "https://m.clinic.example/gateway/getInquirySheetQrcode.action";
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("sheetId", sheetId + "");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(urls, paramsMap);
                if (resultJsonStr != null) {
                    msg = handler.obtainMessage(SEND_SERVER_GET_INQUIRY_SHEET_QR_CODE);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.sendEmptyMessage(SEND_SERVER_FAIL);
            super.run();
        }
    }


    /**
     * Message codes passed from the worker threads to MyHandler through msg.what. Each value maps
     * to one case in handleMessage.
     */
    private final static int SEND_SERVER_ADD_PRESCRIPTION = 11;// 新建处方请求
    private final static int SEND_SERVER_ADD_DOCTOR_INQUIRY = 10;// 添加看诊单
    private final static int SEND_SERVER_SEND_INQUIRY_SHEET = 1;// 发送问诊单信息
    private final static int SEND_SERVER_FAIL = 2;// 网络请求失败
    private final static int SEND_SERVER_GET_INQUIRY_SHEET_QR_CODE = 12;// 获取问诊单二维码


    /**
     * Static handler that holds the activity only weakly, so queued replies do not keep a closed
     * screen in memory. Messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<SpecialDrugDetailActivity> mActivity;

        MyHandler(SpecialDrugDetailActivity activity) {
            mActivity = new WeakReference<SpecialDrugDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String errorMsg;
            SpecialDrugDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Every message hides the loading dialog before dispatch, so both a success reply
                // and a failure end the "发送中..." state.
                theActivity.hideLoadingDialog();
            }

            String resultJsonStr;
            switch (msg.what) {
                case SEND_SERVER_SEND_INQUIRY_SHEET:// 发送问诊单信息

                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterSendInquirySheet(resultJsonStr);
                    break;

                case SEND_SERVER_GET_INQUIRY_SHEET_QR_CODE:
                    resultJsonStr = msg.getData().getString("resultJsonStr");

                    theActivity.afterGetSheetCodeSuccess(resultJsonStr);
                    break;
                case SEND_SERVER_ADD_DOCTOR_INQUIRY:// 添加看诊单
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterAddDoctorInquirySuccess(resultJsonStr);
                    break;
                case SEND_SERVER_ADD_PRESCRIPTION:// 添加处方单
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterSendInquirySuccess(resultJsonStr);
                    break;
                // Shows the errorMsg from the message data. Messages sent with sendEmptyMessage
                // carry no such entry, so that value is null.
                case SEND_SERVER_FAIL: // 网络请求失败
                    errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    }

}
