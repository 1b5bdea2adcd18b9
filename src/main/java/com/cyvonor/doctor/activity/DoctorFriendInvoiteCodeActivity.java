/*
 * Builds the logged-in doctor's invite-code screen: a background image scaled to the screen, the
 * doctor's name, hospital and avatar, and a QR code linking to the doctor's page. The Doctor is
 * first read from JSON cached in the "data" preferences, then fetched again from the gateway;
 * onSuccess parses the reply and posts message 2 to MyHandler so initView redraws on the main
 * thread. The QR code is added only after the first global layout, because its bottom margin
 * depends on the container's measured height. Taps share a link to WeChat chat or timeline, open a
 * contact picker, or save a snapshot of the main layout to the album, and a background thread
 * records the page view.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.QrcodeUtils;
import com.cyvonor.util.ScreenUtil;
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
import com.tencent.qcloud.timchat.utils.SaveImageUtil;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorFriendInvoiteCodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    @ViewInject(id = R.id.rl_app_intro)
    private RelativeLayout appIntroLL;
    @ViewInject(id = R.id.ll_main)
    private RelativeLayout mainLL;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backTV;
    @ViewInject(id = R.id.ll_share, click = "click")
    private LinearLayout llShare;
    @ViewInject(id = R.id.ll_download, click = "click")
    private LinearLayout llDownload;
    @ViewInject(id = R.id.ll_wx_timeline, click = "click")
    private LinearLayout timelineLL;
    @ViewInject(id = R.id.ll_sms, click = "click")
    private LinearLayout llSms;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 headerImg;
    @ViewInject(id = R.id.im_unread_msg)
    private ImageView unreadIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id = R.id.tv_hospital_name)
    private TextView tvHospitalName;
    private ImageDownLoader mImageDownLoader;
    private MyHandler handler;
    private Context context;
    private IWXAPI weixinAPI;
    /**
     * Preferences file "data": "loginname" holds the account, and "doctor" + account holds that
     * doctor's JSON.
     */
    private SharedPreferences sharedata; // 本地存储的用户数据
    private String doctorAccountNo; // 当前登录的用户名
    private Doctor doctor;
    /**
     * Size in pixels of the background after scaling to the screen; bgHeight is also used to place
     * the QR code.
     */
    private int bgWidth,bgHeight;
    private Bitmap bmp,shareBmp;
    private String title, content, picUrl, shareUrl, headerPic;
    /**
     * 0 when the last share went to a WeChat chat, 1 when it went to the timeline.
     */
    private int sendWay;
    private PrescriptionSendByWXSuccessReceiver wxReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_friend_invoite_code);
        context = this;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // A blank or unparsable cached value leaves doctor null, so the header stays empty until
        // the server reply arrives.
        String json = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!json.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(json, Doctor.class);
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null){
                initView();
            }
        }
        // Runs whether or not a cached copy was found, so the header is refreshed with the
        // server's data.
        loadDoctor(doctorAccountNo); // 加载该医生信息
        try {
            // 动态加载背景图
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doctor_invite_code_bg);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The scaled bitmap's height fixes the container height below; if decoding or scaling
            // throws, the container keeps its layout height and bgHeight stays 0.
            Bitmap bmp = BitmapUtil.getBitmap(bitmap, metrics.widthPixels, metrics.heightPixels);
            bgWidth = bmp.getWidth();
            bgHeight = bmp.getHeight();
            View bgView = ScreenUtil.createImageView(context, bmp);
            appIntroLL.addView(bgView);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.height = bgHeight;
            appIntroLL.setLayoutParams(lp2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appIntroLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the QR code is added once; adding it triggers another layout
                // pass, which would otherwise add a further copy each time.
                appIntroLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = appIntroLL.getHeight();
                createQrcode(height);
                Log.d("appIntroLL", "Height: " + height);
            }
        });
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
        weixinAPI.registerApp("YOUR_WX_APP_ID");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        // Registered for the broadcast action named here.
        registerReceiver(wxReceiver,intentFilter);
        saveBrowseRecordsThread sbr = new saveBrowseRecordsThread();
        sbr.start();
    }

    /**
     * Posts one page-view record for this doctor with a synchronous request, so it runs on its own
     * thread; the response is ignored and any exception is only printed.
     */
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("objectType", "doctorInviteCode");
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/saveBrowseRecords.action", paramsMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Bound through the click attribute of the ViewInject annotations above, so every clickable
     * view arrives here and is told apart by id.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();// 返回
                break;
            case R.id.ll_download:
                savePicture();
                break;
            case R.id.ll_share:
                showSendType("weixin");
                break;
            case R.id.ll_wx_timeline:
                showSendType("weixinCycle");
                break;
            case R.id.ll_sms:
                showSendType("contact");
                break;
        }
    }

    /**
     * 加载医生信息
     */
    private void loadDoctor(String doctorAccountNo) {
        // Without a network the fetch is skipped silently and the cached doctor, if any, stays on
        // screen.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorInfoV3.action", paramsMap, this);
    }

    /**
     * Needs doctor to be non-null; it is called after a successful cache read or after the server
     * reply.
     */
    private void initView() {
        tvDoctorName.setText(doctor.getName());
        tvHospitalName.setText(doctor.getHospitalName());
        if (doctor.getPic() != null && !TextUtils.isEmpty(doctor.getPic())) {
            String pic = MyApplication.getInstance().parseAnanUrl(doctor.getPic());
            // Loads a quarter-size thumbnail first, crops to a circle, caches both the source and
            // the result on disk, and shows the default icon until the image arrives.
            Glide.with(context)
                    .load(pic)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_doctor)
                    .into(headerImg);
        }
    }

    /**
     * 创建二维码
     */
    private void createQrcode(int appIntroHeight) {
        try {
            String shareUrl = "https://m.clinic.example/id/" + doctorAccountNo;
            // The code is 72 dp square, converted to pixels for this screen.
            int width = ScreenUtil.dip2px(context, 72);
            int height = ScreenUtil.dip2px(context, 72);
            // Returns null when no bitmap can be made, in which case nothing is added.
            Bitmap bitmap = QrcodeUtils.createQRCodeBitmap(shareUrl, width, height, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
            if (bitmap != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                View  codeView = ScreenUtil.createImageView(context, bitmap);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin = ScreenUtil.dip2px(context, 28);
                // The offset is measured from the container's bottom, so the height beyond the
                // background is added back. Example: container 800 px, background 760 px, margin
                // 84 px gives 800 - 760 + 84 = 124 px, which keeps the code 84 px above the
                // background's own bottom edge; when the two heights match it is just the margin.
                int bottom = appIntroHeight - bgHeight + margin;
                Log.e("height==", appIntroHeight+"==="+bgHeight+"==="+margin+"====bottom=="+bottom);
                lp.setMargins(0, 0, margin, bottom);
                codeView.setLayoutParams(lp);
                appIntroLL.addView(codeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoading(long count, long current) {
    }

    @Override
    public void onSuccess(String url, String result) {
        // Blank replies are ignored, as are replies from any URL other than the doctor-info
        // endpoint.
        if (UtilString.isBlank(result)) return;
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfoV3.action")) {
            try {
                Gson gson = new Gson();
                Log.d("获得医生信息", result);
                // Replaces the doctor loaded from the cache; if parsing throws, the old value and
                // the screen stay as they were.
                doctor = gson.fromJson(result, Doctor.class);
                // Sent to the handler so initView touches the views on the main thread.
                handler.sendEmptyMessage(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String result) {
    }

    /**
     * 将视图绘制为位图
     *
     * @param view
     * @param defaultDisplay
     */
    private static Bitmap convertViewToBitmap(View view, Display defaultDisplay) {
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        view.draw(canvas);
        return image;
    }

    /**
     * 显示发送方式
     *
     * @param shareStr
     */
    private void showSendType(String shareStr) {
        title = "临床一线医生都在使用的掌上工作室";
        picUrl = "https://image.clinic.example/media/ananfordoctor.png";
        content = "在这里您可以轻松的管理和服务患者，扩大个人品牌影响力。";
        shareUrl = "https://m.clinic.example/id/"+doctorAccountNo;
        shareBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Log.e("share==", shareStr);
        if (shareStr.trim().equals("weixin")) {// 微信
            sendWay = 0;
            shareWXsession(SendMessageToWX.Req.WXSceneSession);
        } else if (shareStr.trim().equals("weixinCycle")) {
            sendWay = 1;
            shareWXsession(SendMessageToWX.Req.WXSceneTimeline);
        } else if (shareStr.trim().equals("contact")) {
            //弹出通讯录
            gotoPhone();
        }
    }

    /**
     * 跳转到通讯录
     */
    private void gotoPhone() {
        // From Android 6.0 contacts need a runtime grant; without it the permission is requested
        // and the picker is not opened on this tap.
        boolean openPhone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已具有读取通讯录权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                openPhone = false;
                requestContactPermission();
            }
        }
        if (openPhone) {
            Intent intent = new Intent(this, InviteContactActivity.class);
            intent.putExtra("opt", "invite");
            intent.putExtra("inviteType", "doctor");
            // Opens the contact picker in invite mode for doctors, with request code 56.
            startActivityForResult(intent, 56);
        }
    }

    /**
     * 分享到微信
     */
    private void shareWXsession(int wxFlag) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = content;
            // Only the thumbnail assignment depends on this check; the request below is built and
            // sent either way.
            if (shareBmp != null)
                msg.thumbData = bitmap2Bytes2(shareBmp, 32);// 设置缩略图
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = wxFlag;
                weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the bitmap as PNG if it fits in sizeLimit bytes; otherwise retries as JPEG from
     * quality 100 down in steps of 10. The loop stops once a result fits or quality reaches 10, so
     * if nothing fits, nine JPEG attempts are made and the last one, at quality 20, is returned
     * even though it is still over the limit.
     */
    private static byte[] bitmap2Bytes2(Bitmap bm, int sizeLimit) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > sizeLimit
                && options != 10) {
            baos.reset();// 重置baos即让下一个ByteArrayOutputStream指向第1个
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        return baos.toByteArray();
    }

    // 构造一个用于请求的唯一标识
    private String buildTransaction(final String type) {
        // Gives the type followed by the current time in milliseconds, so two requests sent in the
        // same millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {

        }
    }

    /**
     * 保存医生二维码图片
     */
    private void savePicture() {
        boolean openPicSave = true;
        //权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED ) {
        } else {
            openPicSave = false;
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String[] permissionStrings = new String[permissions.size()];
            permissionStrings = permissions.toArray(permissionStrings);
            // Asks for read and write with request code 100; nothing is saved on this tap.
            ActivityCompat.requestPermissions(this, permissionStrings, 100);
        }
        if (openPicSave) {
            mainLL.setDrawingCacheEnabled(true);
            // The layout's drawing cache supplies the bitmap; the file name is built from the
            // current time.
            mainLL.buildDrawingCache();
            saveBitmap(mainLL.getDrawingCache(), UtilDate.formatDateToString(new Date(), UtilDate.DATE_TIME_EN));
        }
    }

    public void saveBitmap(Bitmap bitmap,String fileName) {
        // A null bitmap, such as a layout that was never drawn, saves nothing and shows no
        // message.
        if (bitmap == null)
            return;
        SaveImageUtil.saveBitmapToAlbum(context, bitmap);
        Toast.makeText(this, "图片已经保存到相册",Toast.LENGTH_LONG).show();
    }

    private void downloadPic() {
    }

    /**
     * Runs messages on the looper of the thread that created it, which is the main thread, since
     * it is created in onCreate. The activity is held weakly so that pending messages do not keep
     * a closed screen in memory.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorFriendInvoiteCodeActivity> mActivity;

        MyHandler(DoctorFriendInvoiteCodeActivity activity) {
            mActivity = new WeakReference<DoctorFriendInvoiteCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DoctorFriendInvoiteCodeActivity activity = mActivity.get();
            // The activity has been collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            // 1 reloads the avatar from the image cache, 2 refills the header from doctor, 3 shows
            // the errorMsg text, and 4 passes resultJsonStr on to afterViewedInfoSuccess.
            switch (msg.what) {
                case 1:
                    activity.refreshHeaderPic();
                    break;
                case 2:
                    activity.initView();
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    activity.afterViewedInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * 记录扫二维码并浏览成功后的处理
     *
     * @param jsonStr
     */
    private void afterViewedInfoSuccess(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) return;
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getString throws if either key is missing, which is caught below and leaves the
            // unread badge as it is.
            String msgcode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            // Only an errorCode of "ACK" hides the unread badge.
            if (!Util.isEmpty(msgcode) && msgcode.equals("ACK")) {
                unreadIV.setVisibility(View.GONE);// 隐藏新消息
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void refreshHeaderPic() {
        // The bitmap is looked up in the shared image cache by the doctor's account number, so
        // doctor must already be set.
        headerImg.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
    }
}
