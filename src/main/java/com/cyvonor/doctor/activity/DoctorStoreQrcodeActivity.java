/*
 * Shows the logged-in doctor's store QR code image, first from a doctor record cached in
 * SharedPreferences and then from a fresh copy fetched over the network. onCreate reads the
 * account name and the cached JSON, draws the image through initView if that JSON parses, then
 * calls loadDoctor, whose asynchronous reply arrives in onSuccess. onSuccess replaces the doctor
 * field, writes the raw JSON and today's date back to preferences, and posts message 2 to
 * MyHandler, which runs initView again. The click handler opens a share screen or a material
 * screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class DoctorStoreQrcodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.img_business_card)
    private ImageView ivBusinessCard;
    @ViewInject(click = "click", id = R.id.iv_share)
    private TitleImageView shareIV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;

    @ViewInject(click = "click", id = R.id.ll_download)
    private LinearLayout llDownload;

    private Context context;
    private ImageDownLoader mImageDownLoader;

    private SharedPreferences sharedata;
    private String doctorAccountNo; //当前登录医生帐户
    private String today; //客户端当前日期

    /**
     * Stays null until cached or fetched JSON parses; the share button passes it to the next
     * screen as it is, null included.
     */
    private Doctor doctor;

    private String headerPic ;

    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_store_qrcode);

        context = this;

        // The handler keeps only a weak reference, so a message that arrives after the activity is
        // collected is dropped.
        handler = new MyHandler(this);

        mImageDownLoader = new ImageDownLoader(this);

        // 取出登录帐户及本地缓存的医生信息
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The key joins a fixed prefix and the account, so with no stored login the account is ""
        // and the key is just "doctor".
        String doctorJsonStr = sharedata.getString(
                "doctor" + doctorAccountNo, "");
        // An empty string means nothing is cached. A parse failure leaves doctor null, and
        // initView is then skipped because it reads doctor without a null check.
        if (!doctorJsonStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJsonStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }


        // 获取医生信息
        String docUpdateDate = sharedata.getString(
                "doctorupdatedate" + doctorAccountNo, "");
        // Written next to the JSON on a successful fetch, under "doctorupdatedate" plus the
        // account.
        today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);

        // The stored update date is only logged here; the fetch below runs whatever it holds.
        Log.d("医生信息更新日期", today + "/" + docUpdateDate);
        // Runs even when the cache already drew the image, so a newer QR path can replace it.
        loadDoctor(doctorAccountNo);
    }

    /**
     * The three views whose annotation names "click" route here, and the method branches on their
     * ids.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.iv_share:
                Intent intent = new Intent();
                intent.setClass(this, CustomShareBoard.class);
                // 邀请
                intent.putExtra("inviteOption", 1);
                // doctor
                intent.putExtra("inviteDoctor", 2);
                intent.putExtra("doctor", doctor);
                intent.putExtra("shareType", "drugStoreShare");
                intent.putExtra("picUrl", "/media/doctor_store_share.png");
                startActivity(intent);
                break;
            case R.id.ll_download:
            {
                Intent intent1 = new Intent();
                intent1.setClass(context, DoctorMaterialAddActivity.class);
                intent1.putExtra("lookupId", 1697L);
                startActivity(intent1);
                break;
            }
        }
    }

    private void loadDoctor(String doctorAccountNo) {
        // When offline it returns with no callback, so only the cached image, if any, is shown.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // 请求ID
        params.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
        // The reply comes back through this activity's onSuccess, which matches on this same URL
        // string, so both literals must stay identical.
        webRequestUtils.asynPost("https://m.doctorapp.example/gateway/getDoctorInfoV3.action", params, this);
    }

    private void initView() {
        // A null or empty path leaves the image view as it is. Otherwise the relative path is
        // appended to the image host, so "/q.png" becomes the host followed by "/q.png".
        if (doctor.getQrcodePicFroStore() != null && !TextUtils.isEmpty(doctor.getQrcodePicFroStore())) {
            String url = "https://image.doctorapp.example" + doctor.getQrcodePicFroStore();
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy
                    .ALL) // 设置缓存
                    // 加载中显示的图片
                    .placeholder(R.drawable.nopic_default3x) // 加载错误显示的图片
                    .error(R.drawable.nopic_default3x)
                    .into(ivBusinessCard);
        }
    }

    @Override
    public void onSuccess(String url, String content) {

        // Replies for any other URL are ignored.
        if (TextUtils.equals(url, "https://m.doctorapp.example/gateway/getDoctorInfoV3.action")) {
            Gson gson = new Gson();
            Log.d("获得医生信息", String.valueOf(content));
            Doctor parsed;
            try {
                parsed = gson.fromJson(content, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            // Gson returns null for empty content. In that case the earlier doctor is kept and the
            // cache is not overwritten.
            if (parsed == null) {
                return;
            }
            doctor = parsed;
            // initView runs on the looper of the thread that built the handler in onCreate, the
            // main thread.
            handler.sendEmptyMessage(2);

            // 保存医生信息到本地
            SharedPreferences.Editor et = sharedata.edit();
            // commit writes synchronously, so the next launch reads this JSON and date.
            et.putString("doctor" + doctorAccountNo, content).putString(
                    "doctorupdatedate" + doctorAccountNo, today).commit();
            doctor = gson.fromJson(content, Doctor.class);
            handler.sendEmptyMessage(2);

        }
    }

    // 把View转化为Bitmap对象
    private static Bitmap convertViewToBitmap(View view, Display display) {
        // 创建对应大小的bitmap
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A failed request leaves whatever the cached record drew.
     */
    @Override
    public void onFailure(String error) {

    }

    @Override
    public void onLoading(long total, long current) {

    }

    static class MyHandler extends Handler {
        WeakReference<DoctorStoreQrcodeActivity> mActivity;

        MyHandler(DoctorStoreQrcodeActivity activity) {
            mActivity = new WeakReference<DoctorStoreQrcodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected.
            DoctorStoreQrcodeActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                // 成功
                case 2:
                    theActivity.initView();
                    break;

                // 失败
                case 3:
                    // Expects the message data bundle to carry the text under the key "errorMsg".
                    Toast.makeText(theActivity,
                            msg.getData().getString("errorMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}
