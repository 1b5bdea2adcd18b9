/*
 * Runs a transparent, full-window share panel whose text, link, picture and target come from the
 * launching intent's extras. onCreate reads the extras and fills defaults for the generic modes
 * (-1, -2, -3). It then shares at once when sendWay is 0 or 1, or waits for a tap routed through
 * click. Each share rebuilds its content in initShareContent and downloads the picture on a
 * background thread. MyHandler brings the result back to the main thread, where showShareView
 * calls shareWXsession to send a webpage, image or mini program request. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, posts a browse record and closes the
 * panel.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class CustomShareBoard extends BaseActivity {
    @ViewInject(id = R.id.rl_wxcycle)
    private RelativeLayout wxcycleRL;
    @ViewInject(id = R.id.ll_bottom_nav)
    private LinearLayout bottomNavLL;
    @ViewInject(id = R.id.tv_chat_group)
    private TextView chatGroupTV;
    @ViewInject(id = R.id.bottom_ll, click = "click")
    private LinearLayout bottomLL;
    @ViewInject(id = R.id.rl_qrcode, click = "click")
    private RelativeLayout qrcodeRL;
    private Patient patient;
    private LayoutInflater inflater;
    @ViewInject(id = R.id.sms, click = "click")
    private ImageButton smsIB;
    @ViewInject(id = R.id.wechat, click = "click")
    private ImageButton wechatIB;
    @ViewInject(id = R.id.wechat_circle, click = "click")
    private ImageButton wxCycleIB;
    @ViewInject(id = R.id.qzone, click = "click")
    private ImageButton qzoneIB;
    @ViewInject(id = R.id.qq, click = "click")
    private ImageButton qqIB;
    @ViewInject(id = R.id.ib_chat_group, click = "click")
    private ImageButton chatGroupIB;
    @ViewInject(id = R.id.rl_sms, click = "click")
    private RelativeLayout smsRL;
    @ViewInject(id = R.id.rl_qzone, click = "click")
    private RelativeLayout qzoneRL;
    @ViewInject(id = R.id.rl_chat_group, click = "click")
    private RelativeLayout chatGroupRL;
    @ViewInject(id = R.id.rl_qq, click = "click")
    private RelativeLayout qqRL;
    private String title;
    private String content;
    private String picUrl;
    private String miniCodePicUrl;
    private Integer inviteOption = 0;
    private String shareUrl;
    private IWXAPI weixinAPI;
    private PrescriptionSendByWXSuccessReceiver wxReceiver;
    private Intent intent;
    private Context context;
    private String drugs;
    /**
     * Chooses the share content. 1, 0 and 2 make initShareContent build fixed texts from the
     * doctor. -1, -2 and -3 take title, content and link from the intent. -1 is the value when the
     * extra is absent.
     */
    private Integer inviteDoctor;
    private String shareType;
    /**
     * Picture stored by DownloadPicThread and read on the main thread by the send methods, which
     * recycle it after building the thumbnail; null until a download decodes one.
     */
    private Bitmap bmp;
    private Integer notShowPic;
    private MyHandler handler;
    private Doctor doctor;
    /**
     * Passed unchanged as the request scene in shareWXsession and sendImage, and also picks
     * between image and mini program for modes 2 and -2.
     */
    private int sendWay;
    private boolean wxCycle;
    private String doctorAccountNo;
    private boolean shareByGroup = false;
    private String groupNo;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so any read of it there already sees false.
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_board);
        context = this;
        shareType = "";
        handler = new MyHandler(this);
        // Fills the screen and clears the window background; onTouchEvent treats touches below the
        // bottom bar's top edge as a dismiss.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        inflater = LayoutInflater.from(this);

        // Created and registered once here; every send path reuses this instance.
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        weixinAPI.registerApp("YOUR_WX_APP_ID");


        // A completed send is announced by this broadcast, which closes the panel; the receiver
        // must be unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, intentFilter);


        intent = getIntent();
        inviteOption = intent.getIntExtra("inviteOption", 0);
        inviteDoctor = intent.getIntExtra("inviteDoctor", -1);
        doctor = (Doctor) intent.getSerializableExtra("doctor");
        wxCycle = intent.getBooleanExtra("wxCycle", true);
        // 0: WeChat chat, 1: WeChat moments, -1: wait for the user's choice
        sendWay = intent.getIntExtra("sendWay", -1);
        shareType = intent.getStringExtra("shareType");
        groupNo = intent.getStringExtra("groupNo");
        groupName = intent.getStringExtra("groupName");
        shareByGroup = intent.getBooleanExtra("shareByGroup", false);

        Serializable patientSerializable = intent.getSerializableExtra("patient");
        if (patientSerializable != null) {
            patient = (Patient) patientSerializable;

        }
        // The doctor object takes precedence over the doctorAccountNo extra; with neither present
        // the value ends up null and is used as-is by sendMiniPram and the browse record.
        doctorAccountNo = "";
        if (doctor != null) {
            doctorAccountNo = doctor.getAccountNo();
        } else {
            doctorAccountNo = intent.getStringExtra("doctorAccountNo");
        }
        picUrl = intent.getStringExtra("picUrl");
        // Only the generic modes read text from the intent; for 0, 1 and 2 these fields are filled
        // later by initShareContent. For example, an empty picUrl becomes the default picture path
        // with the current millis as a timestamp query, and then gets the host prefix.
        if ((inviteDoctor == -1) || (inviteDoctor == -2) || (inviteDoctor == -3)) {
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            shareUrl = intent.getStringExtra("shareUrl");
            miniCodePicUrl = intent.getStringExtra("miniCodePicUrl");
            if (TextUtils.isEmpty(picUrl)) {
                picUrl = "/media/ananfordoctor.png?timestamp=" + new Date().getTime();
            }
            // Any value not containing "http" is treated as a path and prefixed; a full URL is
            // kept as it is.
            if (picUrl.indexOf("http") < 0) {
                picUrl = "https://img.medshare.example" + picUrl;
            }
            drugs = intent.getStringExtra("drugs");
        }
        initView();
        // When the caller presets sendWay the share starts immediately, without showing a choice.
        if (sendWay == 0) {
            shareByWechat();
        } else if (sendWay == 1) {
            shareByWechatCycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xDown = event.getX();
        float yDown = event.getY();
        // Both y values are in this window's coordinates. A touch below the bar's top edge closes
        // the panel, and the event still goes on to the superclass.
        if (yDown > bottomLL.getY()) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs before every share, so each tap rebuilds title, content, picUrl and shareUrl for the
     * fixed modes. Modes 0, 1 and 2 dereference doctor, so they require the doctor extra. For mode
     * 2 with sendWay 1, the store QR picture replaces the avatar, and that picture is then sent as
     * an image. For -2 with sendWay 1, the mini code picture takes over when the intent supplied
     * one. Other modes keep what onCreate set.
     */
    private void initShareContent(Doctor doctor, Integer sendWay) {

        if (inviteDoctor == 1) {
            title = "\u4e34\u5e8a\u4e00\u7ebf\u533b\u751f\u90fd\u5728\u4f7f\u7528\u7684\u638c\u4e0a\u5de5\u4f5c\u5ba4";
            content = "\u5728\u8fd9\u91cc\u60a8\u53ef\u4ee5\u8f7b\u677e\u7684\u7ba1\u7406\u548c\u670d\u52a1\u60a3\u8005\uff0c\u6269\u5927\u4e2a\u4eba\u54c1\u724c\u5f71\u54cd\u529b\u3002";
            picUrl = "https://img.medshare.example/media/ananfordoctor.png";
            if (doctor.getDoctorId() != null) {
                shareUrl = "https://m.medshare.example/web/doctor/" + doctor.getDoctorId();
            }
        } else if (inviteDoctor == 0) {
            title = "\u6211\u662f" + doctor.getName() + "\u533b\u751f\uff0c\u6b22\u8fce\u5173\u6ce8\u6211\u7684\u7ebf\u4e0a\u5de5\u4f5c\u5ba4!";
            content = "\u5fae\u4fe1\u626b\u7801\u5173\u6ce8\u670d\u52a1\u53f7\uff0c\u53ef\u4ee5\u52a0\u6211\u4e3a\u60a8\u7684\u79c1\u4eba\u533b\u751f\u3002";
            if (doctor != null && doctor.getPic() != null && !doctor.getPic().equals("")) {
                picUrl = "https://img.medshare.example" + doctor.getPic();
            }
            if (doctor.getDoctorId() != null) {
                shareUrl = "https://m.medshare.example/web/doctor/" + doctor.getDoctorId();
            }
        } else if (inviteDoctor == 2) {
            title = "\u5bb6\u6709\u597d\u533b\uff0c\u4fbf\u6377\u5c31\u533b";
            content = "\u60a8\u597d\uff0c\u8fd9\u91cc\u6709\u60a8\u9700\u8981\u7684\u76f8\u5173\u4ea7\u54c1\uff0c\u60a8\u53ef\u4ee5\u914c\u60c5\u8d2d\u4e70";
            // drugStoreShare keeps the intent's picture and link and only changes the title.
            if (shareType != null && shareType.equals("drugStoreShare")) {
                title = "\u5065\u5eb7\u751f\u6d3b\uff0c\u597d\u533b\u4f18\u9009";
            } else {
                if (doctor != null && doctor.getPic() != null && !doctor.getPic().equals("")) {
                    picUrl = "https://img.medshare.example" + doctor.getQrcodePicFroStore();
                }
                if (doctor.getDoctorId() != null) {
                    shareUrl = "https://m.medshare.example/web/doctor/" + doctor.getDoctorId();
                }
            }
            if ((sendWay == 1) && !(UtilString.isBlank(doctor.getQrcodePicFroStore()))) {
                picUrl = "https://img.medshare.example" + doctor.getQrcodePicFroStore();
            }
        } else if ((inviteDoctor == -2) && (sendWay == 1) && !(UtilString.isBlank(miniCodePicUrl))) {
            picUrl = miniCodePicUrl;
        }

    }

    /**
     * SMS, Qzone and QQ entries are hidden in every case; the moments, group chat and QR entries
     * depend on the wxCycle, shareByGroup and shareType extras.
     */
    private void initView() {
        smsRL.setVisibility(View.GONE);
        qzoneRL.setVisibility(View.GONE);
        qqRL.setVisibility(View.GONE);
        if (!wxCycle) {
            wxcycleRL.setVisibility(View.GONE);
        }
        if (shareByGroup) {
            if (UtilString.isBlank(groupName)) {
                groupName = "\u7fa4\u804a";
            }
            chatGroupTV.setText(groupName);
            chatGroupRL.setVisibility(View.VISIBLE);

        }
        if (shareType != null && shareType.equals("articleShare")) {
            qrcodeRL.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handler for all views injected with click = "click". The WeChat entries set sendWay first,
     * so showShareView knows the scene once the picture download finishes.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.sms:
                performSms();
                break;
            case R.id.wechat:
                sendWay = 0;
                shareByWechat();
                break;
            case R.id.wechat_circle:
                sendWay = 1;
                shareByWechatCycle();
                break;
            case R.id.ib_chat_group:
                sharesToChatGroup();
                break;
            case R.id.rl_qrcode:
                Intent intent = new Intent();
                intent.setClass(context, ArticleQrcodeActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("shareUrl", shareUrl);
                // Request code 1 lets onActivityResult close this panel when the QR screen returns
                // RESULT_OK.
                startActivityForResult(intent, 1);
            default:
                break;
        }
    }

    private void shareByWechatCycle() {
        initShareContent(doctor, sendWay);
        // With a picture, sending waits for DownloadPicThread and then continues through the
        // handler; without one, the request goes out at once with no thumbnail.
        if (picUrl != null && !picUrl.equals("")) {
            showLoadingDialog("\u5206\u4eab\u4e2d");
            try {
                new DownloadPicThread(picUrl).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            shareWXsession(sendWay);
        }
    }

    private void shareByWechat() {
        initShareContent(doctor, sendWay);
        if (picUrl == null || picUrl.equals("")) {
            shareWXsession(sendWay);
        } else {
            // A value without "http" is made absolute before it is downloaded.
            if (picUrl.indexOf("http") < 0) {
                picUrl = "https://img.medshare.example" + picUrl;
            }
            showLoadingDialog("\u5206\u4eab\u4e2d");
            new DownloadPicThread(picUrl).start();
        }
    }


    /**
     * Sends the share text by SMS to the patient, or opens the contact picker when no patient mobile is known.
     */
    private void performSms() {
        if (patient != null && !TextUtils.isEmpty(patient.getMobile())) {
            // Title, content, a fixed label and the link are joined with no separators.
            String smsTxt = title + content + "\u67e5\u770b\u8be6\u60c5\uff1a" + shareUrl;
            sendSMS(patient.getMobile(), smsTxt);
        } else {
            Intent intent = new Intent(context, InviteContactActivity.class);
            intent.putExtra("opt", "inviteDoctor");
            startActivity(intent);
        }
    }

    /**
     * Does not share by itself: it returns RESULT_OK with shareWay=chatGroup and closes, leaving
     * the group send to the caller.
     */
    private void sharesToChatGroup() {
        Intent intent = new Intent();
        intent.putExtra("shareWay", "chatGroup");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void sendSMS(String phoneNumber, String message) {
        // The smsto: URI and the sms_body extra open the messaging app with recipient and text
        // filled in; the user still sends it.
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", message);
        startActivity(it);
    }


    private void shareWXsession(int sendWay) {
        try {
            // Modes 2 and -2 send an image for moments (sendWay 1) and a mini program card
            // otherwise; every other mode sends a webpage card.
            if (inviteDoctor == 2 || inviteDoctor == -2) {
                if (sendWay == 1 ) {
                    sendImage(sendWay);
                } else {
                    sendMiniPram(sendWay);
                }
            } else {
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = shareUrl;

                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = title;
                msg.description = content;
                // The thumbnail is built and the bitmap recycled before sendReq; the loading
                // dialog shown here is closed through a handler message.
                if (bmp != null) {
                    showLoadingDialog("\u5206\u4eab\u4e2d");
                    msg.thumbData = bitmap2Bytes2(bmp, 32);
                    bmp.recycle();
                    handler.sendEmptyMessage(HANDLE_WITH_TOAST_HIDE_LOADING);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = sendWay;
                weixinAPI.sendReq(req);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the downloaded picture itself, with a thumbnail compressed toward a 500-byte target.
     */
    private void sendImage(int sendWay) {
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        if (bmp != null) {
            showLoadingDialog("\u5206\u4eab\u4e2d");
            msg.thumbData = bitmap2Bytes(bmp, 500);
            bmp.recycle();
            handler.sendEmptyMessage(HANDLE_WITH_TOAST_HIDE_LOADING);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = sendWay;
        weixinAPI.sendReq(req);
    }

    /**
     * Opens the mini program's drug store page with the doctor account and drug list in the path.
     * A null drugs becomes empty, so the path does not contain "null". The scene is always the
     * chat session, whatever sendWay holds.
     */
    private void sendMiniPram(int sendWay) {
        try {
            if (drugs == null) {
                drugs = "";
            }
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            // fallback page for WeChat versions without mini program support
            miniProgramObj.webpageUrl = "https://m.medshare.example";
            miniProgramObj.miniprogramType = 0;
            miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";
            miniProgramObj.path = "pages/drugStore/pages/drugStore/drugStore?doctorAccountNo=" + doctorAccountNo + "&drugs=" + drugs;
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = title;
            msg.description = content;
            if (bmp != null) {
                showLoadingDialog("\u5206\u4eab\u4e2d");
                msg.thumbData = bitmap2Bytes2(bmp, 32);
                bmp.recycle();
                handler.sendEmptyMessage(HANDLE_WITH_TOAST_HIDE_LOADING);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            weixinAPI.sendReq(req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tries a lossless PNG first, then JPEG at falling quality. The loop stops after quality 2 is
     * tried, so the result can still exceed targetSize. For example, with a 500-byte target, PNG
     * at 600 bytes and JPEG at 450 bytes for quality 100, one JPEG pass is enough.
     */
    private static byte[] bitmap2Bytes(Bitmap bm, int targetSize) {
        int quality = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        quality = 100;
        // lower the JPEG quality step by step until the data fits the target size
        while (baos.toByteArray().length > targetSize && quality != 1) {
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 1;
        }
        return baos.toByteArray();
    }

    /**
     * Same approach as bitmap2Bytes in steps of 10. The last JPEG quality tried is 20, because
     * quality reaches 10 right after that pass and the loop ends. A 32-byte target is seldom
     * reached, so the result is usually the quality 20 JPEG.
     */
    private static byte[] bitmap2Bytes2(Bitmap bm, int targetSize) {
        int quality = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        quality = 100;
        while (baos.toByteArray().length > targetSize && quality != 10) {
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        return baos.toByteArray();
    }

    /**
     * Type prefix plus current millis; for example, "img" at millis 12345 gives "img12345". Two
     * calls in the same millisecond give the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the panel only when the QR screen (request 1) returns RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset make a second call do nothing.
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }

    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            saveBrowseRecordsThread aSaveBrowseRecordsThread = new saveBrowseRecordsThread();
            aSaveBrowseRecordsThread.start();

            finish();
        }
    }

    /**
     * 下载图片
     */
    private class DownloadPicThread extends Thread {
        private String url;

        public DownloadPicThread(String url) {
            this.url = url;
        }

        /**
         * Decodes percent escapes in the URL before opening it, then stores the bitmap and reports
         * success, or reports failure on any exception. If decoding yields null without throwing,
         * success is still reported and the share goes out without a picture.
         */
        @Override
        public void run() {
            super.run();
            try {
                url = URLDecoder.decode(url, "UTF-8");
                URL pictureUrl = new URL(url);
                InputStream in = pictureUrl.openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                handler.sendEmptyMessage(HANDLE_WITH_TOAST);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(HANDLE_WITH_DOWNLOAD_IMG_FAIL);
            }
        }

    }

    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            // Sends the sharing doctor's account and shareType as a browse record; the post is
            // synchronous on this worker thread, and failures are only printed.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("objectType", shareType);
                WebRequestUtils.getInstance(CustomShareBoard.this.getApplicationContext()).synPost("https://m.medshare.example/gateway/saveBrowseRecords.action", map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Message codes posted to MyHandler; each selects one case in handleMessage.
     */
    private static final int HANDLE_WITH_NOTHING = 3;
    private static final int HANDLE_WITH_TOAST_HIDE_LOADING = 4;
    private static final int HANDLE_WITH_TOAST = 1;
    private static final int HANDLE_WITH_DOWNLOAD_IMG_FAIL = 2;

    /**
     * Holds the activity weakly, so a pending message does not keep a closed panel alive; messages
     * that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<CustomShareBoard> mActivity;

        MyHandler(CustomShareBoard activity) {
            mActivity = new WeakReference<CustomShareBoard>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomShareBoard theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_WITH_TOAST:
                    // Download finished: the dialog is hidden without dismissing it, and the share
                    // request is sent.
                    theActivity.hideLoadingDialogNotDismiss();
                    theActivity.showShareView();
                    break;
                case HANDLE_WITH_TOAST_HIDE_LOADING:
                    theActivity.hideLoadingDialog();
                    break;
                case HANDLE_WITH_NOTHING:
                    theActivity.showLoadingDialog("\u5206\u4eab\u4e2d");
                    break;
                case HANDLE_WITH_DOWNLOAD_IMG_FAIL:
                    theActivity.hideLoadingDialog();
                    theActivity.downloadImgFail();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clearing picUrl makes the failed download count as "no picture", and the share is still
     * sent.
     */
    private void downloadImgFail() {
        picUrl = "";
        showShareView();
    }

    /**
     * Both sendWay values take the same path; with sendWay -1 nothing is sent.
     */
    private void showShareView() {
        if (sendWay == 0) {
            shareWXsession(sendWay);
        } else if (sendWay == 1) {
            shareWXsession(sendWay);
        }
    }


}
