/*
 * Shows the logged-in doctor's referral price and description, and opens the share screen or the
 * invite list. onCreate reads the doctor JSON cached in the "data" preferences and renders it at
 * once if it parses. It then requests fresh data with this activity as the callback. onSuccess
 * parses the reply, replaces doctor, asks MyHandler (message 2) to re-render on the main thread,
 * and rewrites the cache with today's date.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 功能描述：推荐给朋友，邀请赚钱
 */

public class InviteDoctorActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;

    /**
     * Today's date string, set in initDoctor and stored with the cache in onSuccess.
     */
    private String today;
    private String doctorAccountNo;

    private Doctor doctor;

    private SharedPreferences sharedata;

    @ViewInject(id = R.id.tv_price_level_1)
    private TextView priceLevel1TV;

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView inviteTipTV;

    @ViewInject(click = "click", id = R.id.btn_invite_doctor)
    private Button inviteBtn;

    @ViewInject(click = "click", id = R.id.tv_invite_list)
    private TextView inviteListTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;

    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_doctor);
        context = this;

        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        initDoctor(); /* 读取医生信息 */
    }

    private void initDoctor(){
        // Cache keys append the login name, so login "abc" reads key "doctorabc".
        String str = sharedata.getString("doctor" + doctorAccountNo, ""); /* 获取存放的数据 */

        if (!str.equals("")) { /* doctor有值 */
            Gson gson = new Gson();

            try {
                // A malformed cache leaves doctor null, so nothing is rendered until the server
                // replies.
                doctor = gson.fromJson(str, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (doctor != null) {
                initView();
            }
        }

        String lastTime = sharedata.getString("doctorupdatedate" + doctorAccountNo, ""); /* 上次更新日期 */
        today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN); /* 获取时间 */

        if (!today.equals(lastTime)) {
        }

        // Runs on every create. loadDoctor returns silently when the network is unavailable, which
        // leaves the cached view on screen.
        loadDoctor(doctorAccountNo);
    }

    /**
     * 加载医生信息
     */
    private void loadDoctor(String accountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", accountNo); /* 参数 */
        // asynPost returns at once and reports to this activity's onSuccess, onFailure and
        // onLoading.
        WebRequestUtils.getInstance(this).asynPost("https://m.clinic.example/gateway/getDoctorInfoV3.action", map, this);
    }

    private void initView() {
        List<Doctor.InviteDoctor> inviteDoctor = doctor.getInviteDoctor();

        // A null list leaves the views as laid out, and an empty list clears only the price.
        if (inviteDoctor != null){
            if (inviteDoctor.size() > 0) {
                // Only the first entry is shown. intValue drops the fraction, so a price of 12.9
                // shows as ￥12.
                priceLevel1TV.setText("￥" + inviteDoctor.get(0).getPrice().intValue());
                inviteTipTV.setText(inviteDoctor.get(0).getDescription());
            }
            else{
                priceLevel1TV.setText("" );
            }
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback /* 返回 */:
                finish();
                break;

            case R.id.btn_invite_doctor /* 立即推荐 */:
                Intent intent = new Intent();
                intent.setClass(context, CustomShareBoard.class); /* 跳转到带有分享模块界面 */
                intent.putExtra("inviteOption", 2);
                intent.putExtra("inviteDoctor", 1);
                // Passes doctor as it is at tap time, which is null if neither the cache nor the
                // server has supplied one yet.
                intent.putExtra("doctor", doctor);
                startActivity(intent);
                break;

            case R.id.tv_invite_list /* 邀请好友列表 */:
                Intent intent1 = new Intent();
                intent1.setClass(context, InviteDoctorListActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * The URL is compared because the callback serves every request this activity starts; only the
     * doctor info request is handled.
     */
    @Override
    public void onSuccess(String url, String result) {
        /*  获取的信息，判断URL是否一致 */
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfoV3.action")) {
            Gson gson = new Gson();
            Log.e("获得医生信息", result);
            // A malformed or empty reply is skipped before the cache is written, so the old cache
            // is kept.
            Doctor loaded;
            try {
                loaded = gson.fromJson(result, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            if (loaded == null) {
                return;
            }
            doctor = loaded;
            // initView touches views, so it runs through the handler, which was created on the
            // main thread in onCreate.
            handler.sendEmptyMessage(2); /* 更新信息 */
            // Stores the raw reply, not a re-serialized Doctor, so the next create parses the same
            // text. commit writes synchronously.
            sharedata.edit().putString("doctor" + doctorAccountNo, result).putString("doctorupdatedate" + doctorAccountNo, today)
                    .putInt("isWenxinBinded", doctor.getWenxinBinded()).commit(); /* 重新写一下本地数据 */
        }
    }

    /**
     * Failures are ignored, so the cached view stays on screen.
     */
    @Override
    public void onFailure(String error) {
    }

    @Override
    public void onLoading(long total, long current) {
    }

    static class MyHandler extends Handler {
        WeakReference<InviteDoctorActivity> mActivity;

        MyHandler(InviteDoctorActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InviteDoctorActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 2:
                    activity.initView(); /* 更新View */
                    break;
            }
        }
    }
}
