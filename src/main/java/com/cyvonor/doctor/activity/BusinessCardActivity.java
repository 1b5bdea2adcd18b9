/*
 * Shows the logged-in doctor's business card (name, department and title, hospital, round avatar
 * and QR-code image), lets the doctor share a card web page to a WeChat chat or the timeline, and
 * opens the contact-invite screen. A doctor JSON cached in the "data" preferences under "doctor"
 * plus the account number is drawn at once. An asynchronous request then refreshes that cache and
 * redraws the card through MyHandler. Worker threads record the card view and mark the invite info
 * as seen; the invite thread posts its reply back to the handler. A broadcast receiver is
 * registered in onCreate and released in onDestroy.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the doctor-info reply in onSuccess as the WebRequestUtils callback; onFailure and
 * onLoading are empty, so a failed refresh leaves the card as the cache drew it.
 */
public class BusinessCardActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id = R.id.tv_hospital_name)
    private TextView tvHospitalName;
    @ViewInject(id = R.id.tv_professional)
    private TextView tvProfessional;

    /**
     * Preferences file "data"; its keys end in the account number, so each login name keeps its
     * own cached doctor and update date.
     */
    private SharedPreferences sharedata;

    @ViewInject(click = "click", id = R.id.ll_add_material)
    private LinearLayout addMaterialLL;
    @ViewInject(click = "click", id = R.id.ll_share)
    private LinearLayout llShare;
    @ViewInject(click = "click", id = R.id.ll_wx_timeline)
    private LinearLayout timelineLL;
    @ViewInject(click = "click", id = R.id.ll_download)
    private LinearLayout llDownload;


    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;

    private Context context;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 headerImg;

    private ImageDownLoader mImageDownLoader;

    /**
     * Null until the cache or the server reply parses; showSendType checks it, while initView
     * assumes it is set.
     */
    private Doctor doctor;
    private String headerPic;
    @ViewInject(id = R.id.img_business_card)
    private ImageView ivBusinessCard;
    private String doctorAccountNo;

    /**
     * Rebuilt from the current doctor on every share.
     */
    private String title, content;
    /**
     * Assigned only when the doctor has an id, so a share without one reuses the previous URL, or
     * null before any.
     */
    private String shareUrl;
    private String picUrl;
    /**
     * 0 sends to a single chat, any other value to the timeline, as mapped in shareWXsession.
     */
    private int sendWay;
    private IWXAPI weixinAPI;
    /**
     * Thumbnail for shared messages; shareWXsession attaches it only when non-null.
     */
    private Bitmap bmp;

    /**
     * Today's date in UtilDate.DATE_EN form, stored as the update date whenever fresh doctor info
     * arrives.
     */
    private String today;

    /**
     * Main-thread handler: message 2 redraws from doctor, 4 handles the invite-viewed reply, 1
     * redraws the avatar from ImageCache, 3 toasts an error.
     */
    private MyHandler handler;

    private PrescriptionSendByWXSuccessReceiver wxReceiver;

    /**
     * Unread-invite marker, set from hideInviteFlag in the doctor reply and hidden once the
     * invite-viewed request returns "ACK".
     */
    @ViewInject(id = R.id.im_unread_msg)
    private ImageView unreadIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_business_card);
        context = this;

        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
        //更新医生个人信息
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            try {
                // A malformed cache is only logged; doctor stays null and nothing is drawn until
                // the server reply arrives.
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
		}
        // The stored update date is only logged; the refresh below runs whatever its value.
        String onlyDaytime = sharedata.getString("doctorupdatedate" + doctorAccountNo, "") ;
		today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
		Log.d("医生信息更新日期", today+"/"+onlyDaytime);
		loadDoctor(doctorAccountNo);
		int height = ScreenUtil.getRealScreenHeight(context);
		// On screens whose real height is at most 800 px, the name's layout params are replaced by
		// match-parent ones with a 45 dp top margin.
		if(height <= 800){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, ScreenUtil.dip2px(context, 45), 0, 0);
			tvDoctorName.setLayoutParams(params);
		}

        // Registers the app with the WeChat API before any share request goes through weixinAPI.
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        weixinAPI.registerApp("YOUR_WX_APP_ID");
        // Listens for "prescription_send_to_wx_success"; the receiver is unregistered in
        // onDestroy.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, iFilter);
        // Logs this card view on the server without waiting for or reading the reply.
        new saveBrowseRecordsThread().start();
    }

    /**
     * Target of the click attribute in the ViewInject annotations; the three share entries map to
     * the type strings that showSendType matches.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.ll_add_material:
               // Marks the invite info as viewed in the background while the material screen
               // opens; the reply can clear the unread marker via message 4.
               new UpdateInviteFlagThead().start();
                Intent intent = new Intent();
                intent.setClass(context, DoctorMaterialActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_wx_timeline:
                showSendType("weixinCycle");
                break;
            case R.id.ll_share:
                showSendType("weixin");
                break;
            case R.id.ll_download:
                showSendType("contact");
                break;
        }
    }

    /**
     * With no network it returns at once and the cached card stays as drawn; the reply reaches
     * onSuccess tagged with this URL.
     */
    private void loadDoctor(String doctorAccountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
            return;
        Map<String, String> postPrams = new HashMap<>();
        postPrams.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
        web.asynPost("https://m.careapp.example/gateway/getDoctorInfoV3.action", postPrams, this);
    }


    /**
     * Fills the card from doctor; a null professional becomes an empty string, so the subtitle is
     * the department, a space, then the title if any. Image paths are relative, get the image host
     * prefixed and pass through parseAnanUrl before Glide loads them with a quarter-size thumbnail
     * first and full disk caching.
     */
    private void initView() {
        tvDoctorName.setText(doctor.getName());
        tvDoctorName.getPaint().setFakeBoldText(true);
        String professional = doctor.getProfessional() == null ? "" : doctor.getProfessional();
        tvProfessional.setText(doctor.getDepartmentName() + " " + professional);
        tvHospitalName.setText(doctor.getHospitalName());
        if (doctor.getPic() != null && !TextUtils.isEmpty(doctor.getPic())) {
            String doctorImg = "https://image.careapp.example" + doctor.getPic();
            if (doctorImg != null && !doctorImg.equals("")) {
                String pathPic = MyApplication.getInstance().parseAnanUrl(doctorImg);
                Glide.with(context).load(pathPic).thumbnail(0.25f)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor)
                        .into(headerImg);
            }
        }
        // The QR code is loaded like the avatar but without the circle crop and with a different
        // placeholder.
        if (doctor.getQrcodePic() != null && !TextUtils.isEmpty(doctor.getQrcodePic())) {
            String doctorImg = "https://image.careapp.example" + doctor.getQrcodePic();
            if (doctorImg != null && !doctorImg.equals("")) {
                String pathPic = MyApplication.getInstance().parseAnanUrl(doctorImg);
                Glide.with(context).load(pathPic).thumbnail(0.25f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_man)
                        .into(ivBusinessCard);

            }
        }
    }

    /**
     * Handles the invite-viewed reply from message 4: an empty string is ignored, and the marker
     * is hidden only when errorCode is "ACK". Both errorCode and errorMsg must exist; a missing
     * key throws JSONException, which is logged and leaves the marker unchanged.
     */
    private void afterViewedInfoSuccess(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            final JSONObject json = new JSONObject(resultJsonStr);
            final String errorCode = json.getString("errorCode");
            json.getString("errorMsg");

            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                unreadIV.setVisibility(View.GONE);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the avatar bitmap cached under the doctor's account number; reached through message 1
     * and needs doctor to be set.
     */
    private void refreshHeaderPic() {
        ImageCache instance = ImageCache.getInstance();
        headerImg.setImageBitmap(instance.getBitmap(doctor.getAccountNo()));
    }


    @Override
    public void onSuccess(String url, String msg) {
        // Blank replies are dropped before any cache write.
        if(UtilString.isBlank(msg)){
            return;
        }
        if(TextUtils.equals(url, "https://m.careapp.example/gateway/getDoctorInfoV3.action")){ //获得医生信息
            try{
                Gson gson = new Gson();
                Log.d("获得医生信息", msg);
                // The cache is written before parsing, so a reply that then fails to parse is
                // still stored and read on the next start; any exception is logged and skips the
                // later steps.
                sharedata.edit().putString("doctor"+doctorAccountNo, msg).putString("doctorupdatedate"+doctorAccountNo, today).commit();
                this.doctor = gson.fromJson(msg, Doctor.class);
                handler.sendEmptyMessage(2);
                JSONObject json = new JSONObject(msg);
                // hideInviteFlag 1 hides the marker, any other value shows it, and an absent field
                // leaves it as it was.
                if (json.has("hideInviteFlag")) {
                    int hideInviteFlag = json.getInt("hideInviteFlag");
                    if (hideInviteFlag == 1) {
                        unreadIV.setVisibility(View.GONE);
                    }else{
                        unreadIV.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onLoading(long total, long current) {

    }


    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap; a view not yet laid
     * out has zero width or height, which Bitmap.createBitmap rejects.
     */
    private static Bitmap convertViewToBitmap(View view, Display display){
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * With no doctor loaded only "contact" proceeds, since the share texts need the doctor's name.
     * For example, "weixinCycle" sets sendWay to 1 and shares to the timeline, "contact" opens the
     * invite flow, and an unknown type only rebuilds the share texts.
     */
    private void showSendType(String type){
        if (doctor == null) {
            if (type.trim().equals("contact")) {
                gotoPhone();
            }
            return;
        }
        title = "我是" + doctor.getName() + "医生，欢迎关注我的线上工作室!";
        content = "微信扫码关注服务号，可以加我为您的私人医生。";
        if (doctor.getPic() != null && !doctor.getPic().equals("")) {
            picUrl = "https://image.careapp.example" + doctor.getPic();
        }
        if (doctor.getDoctorId() != null) {
            shareUrl = "https://m.careapp.example/web/doctor/" + doctor.getDoctorId();
        }
        if (type.trim().equals("weixin")) {
            sendWay = 0;
            shareWXsession(sendWay);
        } else if (type.trim().equals("weixinCycle")) {
            sendWay = 1;
            shareWXsession(sendWay);
        } else if (type.trim().equals("contact")) {
            gotoPhone();
        }
    }

    /**
     * On API 23 and later READ_CONTACTS must be granted at run time; when it is not, the
     * permission is requested and this call does not open the invite screen. Otherwise
     * InviteContactActivity starts with opt "invite" and inviteType "patient" under request code
     * 56.
     */
    private void gotoPhone(){
        boolean permission = true;
        //Android 6.0及以上需要动态申请通讯录权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkCallPhonePermission = ActivityCompat.checkSelfPermission(BusinessCardActivity.this, Manifest.permission.READ_CONTACTS);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                permission = false;
                requestContactPermission();
            }
        }
        if (permission) {
            Intent gotoIntent = new Intent(BusinessCardActivity.this, InviteContactActivity.class);
            gotoIntent.putExtra("opt", "invite");
            gotoIntent.putExtra("inviteType", "patient");
            startActivityForResult(gotoIntent, 56);
        }
    }

    /**
     * Wraps shareUrl in a web-page message with the current title and description; any exception
     * is logged and the share is dropped.
     */
    private void shareWXsession(int sendway) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = content;
            if (bmp != null) {
                // The thumbnail is squeezed toward 32 bytes by bitmap2Bytes2.
                byte[] bytes = bitmap2Bytes2(bmp, 32);
                msg.thumbData = bytes;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = sendway == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 先按PNG压缩，若超过所需大小再逐步降低JPEG质量压缩
     * @param maxBytes image size needless than max Bytes
     */
    private static byte[] bitmap2Bytes2(Bitmap bitmap, int maxBytes) {
        // 质量压缩方法:100表示不压缩
        int options = 100;
        // Worked case: a PNG larger than maxBytes leads to JPEG passes at quality 100, 90 and so
        // on down to 20; after the pass at 20 options is 10 and the loop ends, so at most nine
        // re-encodes run and the result may still exceed maxBytes. A PNG already within maxBytes
        // is returned unchanged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, options, baos);
        // 循环判断是否大于maxBytes,大于继续压缩
        while (baos.toByteArray().length > maxBytes
                && options != 10) {
            // Clearing the stream makes each pass measure only its own encoding.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;// 每次减10%的原图像质量压缩
        }
        return baos.toByteArray();
    }

    /**
     * Tag for the request: the type followed by the current milliseconds, for example "webpage"
     * plus the timestamp; a null type gives the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
     * messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<BusinessCardActivity> mActivity;

        MyHandler(BusinessCardActivity activity) {
            mActivity = new WeakReference<BusinessCardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BusinessCardActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case 1:
                    theActivity.refreshHeaderPic();
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 3:
                    // Message 3 expects an "errorMsg" string in its data bundle.
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterViewedInfoSuccess(resultJsonStr);
                    break;
            }
        }
    }


    /**
     * Sends the invite-viewed request synchronously, so it runs off the main thread; a non-null
     * reply goes to the handler as message 4 with the JSON under "resultJsonStr".
     */
    private class UpdateInviteFlagThead extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> postParams = new HashMap<>();
                postParams.put("fromAccountType", "doctor");
                postParams.put("fromAccountNo", doctorAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.careapp.example/gateway/doctorViewedInviteInfo.action", postParams);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(4);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering keeps the unregister from running twice.
        if (wxReceiver != null){
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }
    /**
     * Reports that the business card was viewed, with objectType "businessCard"; failures are only
     * logged.
     */
    private class saveBrowseRecordsThread extends Thread{
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectType", "businessCard");
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.careapp.example/gateway/saveBrowseRecords.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
