/*
 * Fetches login tips from the server and lists them, then opens a QR scanner and passes the
 * scanned token to a confirmation screen. The token, the account number and an MD5 of an IM
 * signature go into one RSA-encrypted payload. Background threads never touch views; they post
 * numbered messages to MyHandler, which runs on the main thread and calls back into the activity.
 * When no signature is cached for the account, the path is loadUserSigThread, then message 9, then
 * relogin, then gotoConfirmLogin. accountNo is read in onCreate and scanContent is set in
 * onActivityResult, and both must be filled before gotoConfirmLogin builds the payload.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.util.MD5;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.example.qrcode.ScannerActivity;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码登录提示
 */

public class ScanLoginTipsActivity extends BaseActivity {
    private Context context;

    /**
     * The click attribute on these annotations routes taps on the views to click(View) below.
     */
    @ViewInject(id = R.id.iv_check)
    private ImageView checkIV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_scan)
    private TextView scanTV;
    @ViewInject(click = "click", id = R.id.rl_not_remind)
    private RelativeLayout noRemindRL;

    private TipsAdapter adapter;
    private ListView rewardsLV;
    private String accountNo;
    private SharedPreferences sharedata;
    private List<ExpressInfo> expressList = new ArrayList<>();
    /**
     * Checkbox state: 0 is unticked and 1 is ticked, toggled only by taps on rl_not_remind.
     */
    private int checked = 0;
    private MyHandler handler;
    /**
     * The userSig and expireTime fields are written by loadUserSigThread and read by relogin;
     * scanContent holds the last scanned token for gotoConfirmLogin.
     */
    private String scanContent, scanType,userSig,expireTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_login_tips);
        context = this;
        // The handler must exist before GetScanTipsThread starts, because the thread posts its
        // result to it; created here, it is bound to the main thread's looper.
        this.handler = new MyHandler(this);
        // The adapter wraps the same expressList instance that updateBalanceInfo clears and
        // refills, so notifyDataSetChanged is enough to refresh the list.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // The account number keys both the "don't remind" flag and the cached IM signature.
        this.accountNo = sharedata.getString("loginname", "");
        new GetScanTipsThread().start();
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback://返回按钮
                finish();
                break;
            case R.id.rl_not_remind:
                // Each tap flips the state and swaps the checkbox image to match.
                if (checked == 0) {
                    checked = 1;
                    checkIV.setImageDrawable(context.getResources().getDrawable(R.drawable.checkboxactive_3x));
                } else {
                    checked = 0;
                    checkIV.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_3x));
                }
                break;
            case R.id.tv_scan:
                // The flag is written only when the box is ticked, so unticking never clears a "Y"
                // stored earlier for this account.
                if (checked == 1) {
                    SharedPreferences.Editor e = sharedata.edit();
                    e.putString("first_click_scan_login_" + accountNo, "Y");
                    e.commit();
                }
                scan();
                break;
        }
    }
    /**
     * 有相机权限时打开扫码界面，没有时提示授权
     */
    private void scan() {
        // From API 33 only the camera permission is required; on older versions storage write
        // permission is also required. Either way, a missing permission shows the prompt and the
        // scanner is not opened.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissionForTakePhoto("扫码");
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissionForTakePhoto("扫码");
                return;

            }
        }
        //调起扫码界面
        Intent intent = new Intent(context, ScannerActivity.class);
        intent.putExtra("scan_frame_width", 500);//设置扫描框宽度，px为单位
        intent.putExtra("scan_frame_height", 500);//设置扫描框高度，px为单位
        intent.putExtra("scan_frame_top_padding", 200);//设置扫描框距顶部的距离，px为单位
        Bundle bundle = new Bundle();
        // The scanner is limited to QR codes through a format set wrapped in a serializable map
        // under "scan_code_type".
        Map<String, Object> map = new HashMap<>();
        Set<BarcodeFormat> formatSet = new HashSet<>();
        formatSet.add(BarcodeFormat.QR_CODE);
        map.put("support_barcode_format", formatSet);
        bundle.putSerializable("scan_code_type", (Serializable) map);
        intent.putExtras(bundle);
        intent.putExtra("auto_focus", true);//自动聚焦
        intent.putExtra("beep_play", true);//扫描成功后有没有声音提示
        // Request code 100 is handled in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored, including a cancelled scan or a confirmation screen that
        // was backed out of.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100:
                if (data == null) {
                    return;
                }
                scanType = data.getStringExtra("result_code_type");//扫码结果的格式（条形码、二维码）
                scanContent = data.getStringExtra("result_content");//扫码结果
                if (UtilString.isBlank(scanContent)) {
                    Toast.makeText(context, "扫码失败", Toast.LENGTH_SHORT).show();
                } else {
                    //判断是否已经存放userSig，没存放时去获取
                    String userSig = sharedata.getString("IMUserSig_" + this.accountNo, "");
                    // A cached signature goes straight to confirmation. Otherwise the refresh
                    // thread fetches one, and message 9 resumes the flow in relogin.
                    if (UtilString.isNotBlank(userSig)) {
                        gotoConfirmLogin(userSig);
                    }else{
                        new loadUserSigThread().start();
                    }
                }

                break;
            // The confirmation screen returned OK, so this screen closes as well.
            case 101:
                //直接返回
                finish();
                break;


        }
    }
    /**
     * Hashes userSig with MD5 and uppercases the hex. It packs tokenKey, accountNo and imSign into
     * JSON, encrypts it with RSA2Util and starts the confirmation screen with request code 101. If
     * any step throws, the exception is swallowed and no screen opens.
     */
    private void gotoConfirmLogin(String userSig) {
        try {
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // signatures.
            String imSign = MD5.getMessageDigest(userSig.getBytes()).toUpperCase();
            JSONObject param = new JSONObject();
            param.put("tokenKey", this.scanContent);
            param.put("accountNo", this.accountNo);
            param.put("imSign", imSign);
            String strResp = param.toString();
            String content = RSA2Util.encrypt(strResp);
            Intent intent = new Intent();
            intent.setClass(context, ScanLoginConfirmActivity.class);
            intent.putExtra("scanInfo", content);
            intent.putExtra("tokenKey", this.scanContent);
            startActivityForResult(intent,101);
        } catch (Exception e) {
        }
    }


    /**
     * 更新扫码登录提示列表
     *
     * @param resultJsonStr
     */
    private void updateBalanceInfo(String resultJsonStr) {
        // Rebuilds the tip list from the server JSON on the main thread; an empty response leaves
        // the list as it was.
        if (TextUtils.isEmpty(resultJsonStr))
            return;

        try {
            JSONObject balanceInfo = new JSONObject(resultJsonStr);
            // A response without errorCode is dropped silently; one with a code other than ACK
            // shows the server's errorMsg and keeps the old list.
            if (!balanceInfo.has("errorCode"))
                return;
            if (!"ACK".equals(balanceInfo.getString("errorCode"))) {
                Toast.makeText(this, balanceInfo.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The list is cleared before parsing. If parsing throws partway, the rows added so far
            // stay, and the catch still refreshes the view.
            expressList.clear();
            JSONArray accountArray = balanceInfo.getJSONArray("tips");
            // Two tips give four rows: the "PC版功能：" group header, the two tip rows and a blank
            // trailing row. A missing "tips" key throws and goes to the catch.
            if (accountArray != null && accountArray.length() > 0) {
                ExpressInfo title = new ExpressInfo();
                title.setContent("PC版功能：");
                title.setGroup(true);
                expressList.add(title);

                for (int i = 0; i < accountArray.length(); i++) {
                    ExpressInfo express = new ExpressInfo();
                    express.setContent(accountArray.getJSONObject(i).getString("title"));
                    express.setKeyword(accountArray.getJSONObject(i).getString("keyword"));
                    express.setGroup(false);
                    expressList.add(express);
                }
                // The trailing row has empty content; RewardAdapter hides the dot for such a row.
                ExpressInfo kong = new ExpressInfo();
                kong.setContent("");
                kong.setGroup(false);
                expressList.add(kong);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * Picks the title layout for group rows and the description layout for the others. It inflates
     * a new view on every call and does not reuse the recycled view passed in.
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ExpressInfo> mList;
        private Context context;

        RewardAdapter(Context context, List<ExpressInfo> list) {
            inflater = LayoutInflater.from(context);
            this.mList = list;
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type is reported even though two layouts are used; this is harmless
            // here only because recycled views are never reused.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public ExpressInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            TextView nameTV;
            View view = null;
            ExpressInfo data = mList.get(position);

            if (data.isGroup()) {
                view = inflater.inflate(R.layout.adapter_reward_title, null);
            } else {
                view = inflater.inflate(R.layout.adapter_reward_desc, null);
            }
            nameTV = view.findViewById(R.id.name);
            View dotView = view.findViewById(R.id.dot_view);

            String name = data.getContent();
            nameTV.setText(name);
            // Rows with null or empty content, such as the blank trailing row, hide the bullet
            // dot.
            if (name == null || name.equals("")) {
                dotView.setVisibility(View.GONE);
            }
            return view;
        }

    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once the
     * activity is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ScanLoginTipsActivity> mActivity;

        MyHandler(ScanLoginTipsActivity activity) {
            mActivity = new WeakReference<ScanLoginTipsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanLoginTipsActivity activity = mActivity.get();
            if (null == activity) {
                return;
            }

            // Message codes: 1 carries tip JSON, 2 carries a network error text, 9 means a
            // signature was fetched, and 10 means fetching one failed.
            switch (msg.what) {
                case 1:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.updateBalanceInfo(resultJsonStr);
                    break;
                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    activity.relogin();
                    break;
                case 10:
                    Toast.makeText(activity, "获取登录数据失败，请与客服联系。", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main thread after message 9. It stores the new signature and its expiry under
     * account-specific keys, then continues to confirmation; a blank signature falls through to
     * the failure toast instead.
     */
    private void relogin() {
        if (UtilString.isNotBlank(userSig)) {
            SharedPreferences.Editor e = sharedata.edit();
            e.putString("IMUserSig_"+accountNo, userSig);
            e.putString("IMUserSigExpireTime_"+accountNo, expireTime);
            e.commit();
            gotoConfirmLogin(userSig);

        } else {
            handler.sendEmptyMessage(10);
        }
    }

    /*
     * 线程获取扫码登录提示
     */
    private class GetScanTipsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://api.example/gateway/getDoctorScanLoginTips.action", params);

                Log.d("请求返回", resultJsonStr);

                // The response travels in the message bundle under "resultJsonStr". Any exception,
                // including one from the request, is reported as message 2 with a fixed
                // network-error text.
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 线程刷新IM的userSig
     */
    private class loadUserSigThread extends Thread {
        /**
         * Sends the userSig field, not the local one read in onActivityResult, so the field is
         * empty unless an earlier refresh on this screen set it. A null result, null code or
         * non-ACK code goes to message 10, and so does any exception.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");

                params.put("userSig", userSig!=null?userSig:"");
                String strResponse = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://api.example/gateway/refreshUserSig.action", params);
                Gson gson = new Gson();
                Result result = gson.fromJson(strResponse, Result.class);
                if (result == null || result.getErrorCode() == null || !result.getErrorCode().equals("ACK")) {
                    handler.sendEmptyMessage(10);
                } else {
                    // Both fields are set before message 9 is sent, so relogin sees the new values
                    // when the handler runs it.
                    userSig = result.getUserSig();
                    expireTime = result.getExpireTime();

                    handler.sendEmptyMessage(9);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(10);
            }
        }
    }
}
