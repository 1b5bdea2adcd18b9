/*
 * Shows a screen offering two ways for a doctor to invite colleagues, with a summary text fetched
 * from the server. onCreate creates the handler, reads the logged-in account from the "data"
 * preferences and starts a thread that posts it. A non-null reply reaches MyHandler as what 5 and
 * then afterGetItemsSuccess, which fills the summary or shows the server's error text. The
 * clickable rows open DoctorFriendSendTypeActivity or DoctorListActivity, and the back image
 * closes the screen.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加好友方式选择界面
 */
public class DoctorFriendInviteWayActivity extends BaseActivity {
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    private SharedPreferences sharedata;
    private Context context;
    private String doctorAccountNo;
    private MyHandler handler;
    @ViewInject(click = "click", id = R.id.rl_doctor_invite)
    private RelativeLayout doctorInviteRL;
    @ViewInject(click = "click",id = R.id.rl_system_doctor)
    private RelativeLayout systemDoctorRL;
    @ViewInject(id = R.id.tv_invite_summary)
    private TextView summaryTV;

    private Doctor doctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_friend_invite_way);
        context=this;
        // Created before the thread starts, because the thread posts its result to this handler.
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        new GetDoctorInviteTipsThread().start();
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rl_doctor_invite://邀请医生
                intent.setClass(this, DoctorFriendSendTypeActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_system_doctor://邀请系统内医生
                intent.setClass(context, DoctorListActivity.class);
                startActivity(intent);
                break;
            case R.id.toback:
                finish();
                break;
        }

    }

    /**
     * Holds the activity weakly and drops messages once it is gone; only what 5 is acted on, and
     * every other code is ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorFriendInviteWayActivity> mActivity;

        MyHandler(DoctorFriendInviteWayActivity activity) {
            mActivity = new WeakReference<DoctorFriendInviteWayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorFriendInviteWayActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 5:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterGetItemsSuccess(resultJsonStr);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A non-ACK reply shows the reply's "errorMsg" as a toast. An ACK reply sets the summary, or
     * clears it when "summary" is absent. A missing "errorCode" or "errorMsg" throws
     * JSONException, which is caught and leaves the view unchanged.
     */
    private void afterGetItemsSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===", resultJsonStr);
        try {
            JSONObject jsonResult = new JSONObject(resultJsonStr);
            String errorCode = jsonResult.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonResult.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            if(jsonResult.has("summary")){
                summaryTV.setText(jsonResult.getString("summary"));
            }else{
                summaryTV.setText("");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    //获取邀请说明
    private class GetDoctorInviteTipsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);//医生账号

                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.service.example/gateway/getDoctorInviteFriendTips.action", map);

                // Returning right after posting keeps a delivered reply from also reaching the
                // failure message below.
                if (resultStr != null) {
                    Message message = handler.obtainMessage(5);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", resultStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when the reply is null or the request throws.
            Message message = handler.obtainMessage(3);
            Bundle data = message.getData();
            data.putString("errorMsg", "获取数据失败");
            handler.sendMessage(message);
            super.run();
        }
    }
}
