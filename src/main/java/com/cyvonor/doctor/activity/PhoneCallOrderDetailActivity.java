/*
 * Shows one phone-consultation order to a doctor and drives the steps around it: accepting or
 * rejecting the order, calling the patient back through a relay number, ending the consultation,
 * and opening the related chat. Each server request runs on its own worker thread and posts its
 * JSON reply to MyHandler by a message code. The handler hides the loading dialog and calls the
 * matching `after...` method on the UI thread. `loadInquiryOrderThread` fills the order fields,
 * and `initView` then renders them. The `refreshMenu` field tracks progress through a callback (0
 * first load, 1 reloaded after an action, 2 relay call dialed, 3 call seen off-hook). When the
 * activity resumes in state 3, it reloads the order after a delay.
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
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogMsgOptV2;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCallOrderDetailActivity extends BaseActivity {
    /**
     * Set to `this` before `super.onCreate` and used by dialogs, toasts and system-service lookups
     * throughout.
     */
    private Context context;
    private Intent intent;
    /**
     * Order key taken from the launching intent; `loadInquiryOrder` refuses to start a request
     * when it is empty.
     */
    private String orderNo;
    private SharedPreferences sharedata;
    private String accountNo;
    /**
     * Receives every worker-thread result; created in `onCreate` before the first load starts, so
     * it exists by the time a thread posts to it.
     */
    private MyHandler handler;

    @ViewInject(id = R.id.tv_patient_name)
    private TextView fullnameTV;
    @ViewInject(id = R.id.tv_anamnesis)
    private TextView anamnesisTV;
    @ViewInject(id = R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;
    @ViewInject(id = R.id.tv_chiefComplain)
    private TextView chiefComplainTV;
    @ViewInject(id = R.id.tv_time)
    private TextView timeTV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id = R.id.tv_pics)
    private TextView picsTV;

    @ViewInject(id = R.id.tv_remain_minutes)
    private TextView callMinutesTV;

    @ViewInject(id = R.id.tv_other)
    private TextView otherTV;

    @ViewInject(id = R.id.ll_bottom_menu)
    private LinearLayout bottomRL;

    @ViewInject(click = "click", id = R.id.rl_chat)
    private RelativeLayout chatRL;

    @ViewInject(click = "click", id = R.id.rl_reject)
    private RelativeLayout rejectRL;
    @ViewInject(id = R.id.tv_reject)
    private TextView rejectTV;

    @ViewInject(click = "click", id = R.id.rl_accept)
    private RelativeLayout acceptRL;
    @ViewInject(id = R.id.tv_accept)
    private TextView acceptTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(id = R.id.rl_status)
    private RelativeLayout statusRL;
    @ViewInject(id = R.id.tv_status)
    private TextView statusTV;

    @ViewInject(id = R.id.rl_pic)
    private LinearLayout picsRL;




    private Double totalPrice;
    private Double needPayPrice;

    private DialogMsgOptV2 confirmDialog;
    private DialogSelect existDialog;

    private DialogMsgOpt forceDialog;

    private Long orderId;

    private String statusName;
    private String status;
    private String orderName;
    private String fullname;
    private String sex;
    private String age;
    private String marriage;
    private String anamnesis;
    private String medicalHistory;
    private String funcStatus;
    private String chiefComplain;

    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private TipsAdapter adapter;


    /**
     * Call-step value from the server's `phoneCallInfo`: `initView` and `click` act on 0 (not
     * accepted yet), 1 (accepted, callback allowed) and 2 (bottom menu hidden). It stays null when
     * the reply has no `phoneCallInfo`.
     */
    private Integer phoneCallStatus;
    /**
     * Minutes already used on the call; a positive value means the consultation is in progress and
     * enables the end-consultation button.
     */
    private Integer callMinutes;
    /**
     * Minutes left on the call; `initView` shows it and treats null as 0.
     */
    private Integer remainMinutes;
    private String voiceStartTime;
    private String voiceEndTime;
    private Double voicePrice;
    private Integer voiceMinute;
    /**
     * The reply's `tips` array kept as JSON text so `initView` can rebuild the tips list on every
     * render; it stays null if no reply carried it.
     */
    private String tipsStr;


    private String patientAccountNo;
    private String phoneCallStatusName;
    private String timeStr;
    private String doctorMobile;
    private String doctorAccountNo;
    private String paymentNo;
    private String mobile;
    private String callNum;
    private String medicalRecordId;

    /**
     * Picture URLs from the medical record, at most five; cleared and refilled on every successful
     * load, and handed whole to the picture preview.
     */
    ArrayList<String> filePaths = new ArrayList<>();

    private ListView rewardsLV;
    /**
     * Progress marker for the callback flow. Pictures are only drawn while it is 0.
     * `afterGetPhoneNum` sets 2 after dialing, the call listener sets 3 when the line goes
     * off-hook, and accept/end/reload set it to 1.
     */
    private int refreshMenu = 0;

    /**
     * Caller tag from the intent, normalised to "" so `gotoChat` can compare it without a null
     * check.
     */
    private String fromActivity = "";

    /**
     * The call-state listener currently registered with TelephonyManager; kept so it can be
     * unregistered when replaced or in `onDestroy`.
     */
    private PhoneStateListener callStateListener;

    /**
     * Shows a success toast only for request code 100, the code `requestPhoneCallPermission` uses.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 100:
                    Toast.makeText(context, "授权成功", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    /**
     * Restores the caller's number, reads the order key from the intent, wires the tips list and
     * starts the first order load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_call_order_detail);

        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // The per-account preference key depends on `accountNo`, so it must be read before
        // `callNum`.
        accountNo = sharedata.getString("loginname", "");
        // The last number the doctor used for callbacks, saved by `saveCallNum` under a key per
        // login account.
        callNum = sharedata.getString("phone_call_num_" + accountNo, "");
        // Only when no callback number was saved, the mobile from the cached doctor JSON is used
        // instead. Malformed JSON is logged and leaves `callNum` blank.
        if (UtilString.isNotBlank(sharedata.getString("doctor" + accountNo, "")) && UtilString.isBlank(callNum)) {
            Gson gson = new Gson();
            try {
                Doctor dbDoctor = gson.fromJson(sharedata.getString("doctor" + accountNo, ""), Doctor.class);
                callNum = dbDoctor.getMobile();
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }
        }

        intent = getIntent();
        orderNo = intent.getStringExtra("orderNo");
        // `getStringExtra` returns null when the extra is absent, so the value is normalised to ""
        // just below.
        fromActivity = intent.getStringExtra("fromActivity");
        if(fromActivity == null){
            fromActivity = "";
        }

        // The adapter holds `expressList` itself, so later edits to that list show up after
        // `notifyDataSetChanged`.
        adapter = new TipsAdapter(context, expressList);

        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        // Runs on every creation; the reply reaches `initView` through handler message 2, or
        // `loadError` through message 3.
        loadInquiryOrder();
    }

    /**
     * Rebuilds the tips list from a JSON array of objects with a required `title` and optional
     * `keyword`/`keyword2`. A group header row is added first when the array is not empty. For
     * example, two tips give three rows: the header and one row per tip. An empty or null string
     * returns before clearing, so earlier rows stay. A parse error after the clear leaves the list
     * partly filled, and the adapter is not notified.
     */
    private void initConsultTipsView(String tipsStr){
        if(Util.isEmpty(tipsStr)){
            return;
        }

        try {
            // Clearing first keeps repeated renders from stacking duplicate rows.
            expressList.clear();
            JSONArray jsonArray = new JSONArray(tipsStr);

            //分组头
            if(jsonArray.length() > 0) {
                // The header row is marked as a group so the adapter can style it apart from the
                // tip rows.
                ExpressInfo express = new ExpressInfo();
                express.setContent("说明：");
                express.setGroup(true);
                expressList.add(express);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String title = jsonObject.getString("title");
                    ExpressInfo express1 = new ExpressInfo();
                    String keyword = "";
                    if(jsonObject.has("keyword")){
                        keyword = jsonObject.getString("keyword");
                    }
                    if(jsonObject.has("keyword2")){
                        express1.setKeyword(jsonObject.getString("keyword2"));
                    }
                    // A missing `title` makes `getString` throw, which ends the loop through the
                    // JSONException catch.
                    express1.setContent(title != null ? title : "");
                    express1.setGroup(false);
                    express1.setKeyword(keyword);
                    expressList.add(express1);
                }
            }

            // The row count has changed, so the height is recomputed after notifying, presumably
            // because the list sits inside a scrolling layout.
            adapter.notifyDataSetChanged();
            resetListViewHeightLayout(rewardsLV, adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for call and phone-state permission together under request code 100, matching
     * `mPermissionGrant`.
     */
    protected void requestPhoneCallPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CALL_PHONE);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);

        // The list is sized exactly, so the array gets its entries in the order added.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 100);
    }

    /**
     * Renders the loaded order. It runs only from handler message 2, after a successful load has
     * set `status`. The callback buttons are decided by `status`, `phoneCallStatus` and
     * `callMinutes`, and assistants get no bottom menu at all.
     */
    private void initView() {
        hideLoadingDialog();

        // Each present part adds a comma-led piece to the name. For example, sex "F", age "30" and
        // an empty marriage give ",F,30岁".
        String sexAge = "";
        if (!TextUtils.isEmpty(sex)) {
            sexAge = "," + sex;
        }

        if (!TextUtils.isEmpty(age)) {
            sexAge = sexAge + "," + age + "岁";
        }
        if (!TextUtils.isEmpty(marriage)) {
            sexAge = sexAge + "," + marriage;
        }

        // Empty medical fields show the placeholder "无" instead of a blank label. These fields are
        // overwritten here, and the next load replaces them anyway.
        if (TextUtils.isEmpty(anamnesis)) {
            anamnesis = "无";
        }
        if (TextUtils.isEmpty(medicalHistory)) {
            medicalHistory = "无";
        }
        if (TextUtils.isEmpty(chiefComplain)) {
            chiefComplain = "无";
        }
        fullnameTV.setText(fullname + sexAge);
        anamnesisTV.setText(anamnesis);
        medicalHistoryTV.setText(medicalHistory);
        chiefComplainTV.setText(chiefComplain);
        otherTV.setText(funcStatus != null ? funcStatus : "无");


        // The price label truncates to whole units. For example, voicePrice 29.9 with voiceMinute
        // 15 shows "29元/15分钟". When no `phoneCallInfo` was received, the label is left as it was.
        if (voicePrice != null) {
            priceTV.setText(voicePrice.intValue() +"元/"+voiceMinute+"分钟");
        }

        chatRL.setVisibility(View.VISIBLE);

        // Only a paid order gets live buttons; any other status turns the accept button into a
        // gray status label.
        if (status.equals("paid")) {
            bottomRL.setVisibility(View.VISIBLE);

            // Status 1 is the accepted state. With minutes used, the reject button becomes "end
            // consultation" and the remaining-minutes line appears. Otherwise the reject button is
            // hidden and only the call-back button remains.
            if(phoneCallStatus != null && phoneCallStatus >= 0) {
                if (phoneCallStatus == 1) {
                    if(remainMinutes == null){
                        remainMinutes = 0;
                    }

                    rejectTV.setText("通话时长剩余" + remainMinutes + "分钟");

                    // This branch sets `rejectTV` again, replacing the remaining-minutes text set
                    // just above.
                    if (callMinutes != null && callMinutes > 0) {//执行中
                        rejectTV.setText("结束问诊");

                        rejectRL.setVisibility(View.VISIBLE);
                        callMinutesTV.setVisibility(View.VISIBLE);
                        callMinutesTV.setText("通话时长剩余" + remainMinutes + "分钟");
                        // The extra top margin on the accept text makes room for the
                        // remaining-minutes line shown under it.
                        RelativeLayout.LayoutParams rejectTvRp = (RelativeLayout.LayoutParams) acceptTV.getLayoutParams();
                        rejectTvRp.setMargins(0, ScreenUtil.dip2px(context, 10f), 0, 0);
                        acceptTV.setLayoutParams(rejectTvRp);
                    } else {//未开始
                        rejectRL.setVisibility(View.GONE);
                        callMinutesTV.setVisibility(View.GONE);
                    }

                    acceptTV.setText("立即回拨");
                } else if (phoneCallStatus == 2) {
                    // Status 2 hides the whole bottom menu, including chat.
                    bottomRL.setVisibility(View.GONE);
                }
            }
        } else {
            // This branch is not paid: there are no actions, and the accept slot shows the
            // server's call-status name.
            rejectRL.setVisibility(View.GONE);
            callMinutesTV.setVisibility(View.GONE);

            acceptTV.setText(phoneCallStatusName);
            acceptTV.setTextColor(context.getResources().getColor(R.color.gray4));
            acceptRL.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        //图片只在第一次加载时显示
        if(refreshMenu == 0) {
            // Pictures are only built on the first render, so reloads after an action don't
            // rebuild the image row.
            picsRL.removeAllViews();
            if (filePaths != null && filePaths.size() > 0) {
                for (String filePath : filePaths) {
                    ImageView imageView = ScreenUtil.createImageView(context, filePath);
                    imageView.setTag(filePath);

                    // The URL is carried in the view tag and routed through handler message 5 to
                    // open the preview at that picture.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Message msg = handler.obtainMessage(5);
                            msg.getData().putString("picPath", view.getTag().toString());
                            handler.sendMessage(msg);
                        }
                    });

                    picsRL.addView(imageView);
                }
                picsRL.setVisibility(View.VISIBLE);
                picsTV.setVisibility(View.GONE);
            } else {
                picsRL.setVisibility(View.GONE);
                picsTV.setVisibility(View.VISIBLE);
            }
        }

        // The tips are re-parsed on every render from the last `tipsStr` received.
        initConsultTipsView(tipsStr);

        // This check runs last, so it overrides any bottom-menu visibility set above.
        if (isAssistant()) {
            bottomRL.setVisibility(View.GONE);
        }
    }

    /**
     * Reached through handler message 3 for every failed request, including network errors from
     * the action threads. The text is always the generic load-failure toast.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取IM会话信息，并跳到会话界面
     */
    private void afterGetChatInfo(String resultJsonStr){
        // A reply that is blank, unparsable or has no `groupNo` leaves this empty, which selects
        // the one-to-one conversation below.
        String groupNo = "";
        if(UtilString.isNotBlank(resultJsonStr)){
            try {
                JSONObject jo = new JSONObject(resultJsonStr);
                if(jo.has("groupNo")){
                    groupNo = jo.getString("groupNo");
                }
            } catch (Exception e){
            }
        }
        String conversationId;
        // A group number opens the group conversation. For example, groupNo "42" gives ID
        // "group_42"; otherwise the ID is "c2c_" plus the patient's account.
        if(UtilString.isNotBlank(groupNo)){
            conversationId = "group_"+groupNo;
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("imsdk", "success");
                    NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                    nomalConversation.navToDetail(context);
                }
                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                }
            });
        } else {
            // In both branches a lookup failure is only logged, so the user stays on this screen
            // with no message.
            conversationId = "c2c_"+patientAccountNo;
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("imsdk", "success");
                    NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                    nomalConversation.navToDetail(context);
                }
                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                }
            });
        }
    }

    /**
     * Asks whether the phone consultation has finished and ends it on "yes". Reached only through
     * handler message 13.
     */
    private void afterCall(){
        existDialog = new DialogSelect(context, "本次电话问诊是否已结束？", "温馨提示", "是", "否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        endPhoneCall();
                        break;
                }
            }
        });

        existDialog.show();
    }

    /**
     * The end request runs off the UI thread; its reply arrives as handler message 14.
     */
    private void endPhoneCall(){
        endPhoneCallThread thread = new endPhoneCallThread();
        thread.start();
    }

    /**
     * Shows a one-button message dialog; blank text shows nothing. The dialog is kept in
     * `forceDialog` so `onDestroy` can dismiss it.
     */
    private void showPopupTips(String tips) {
        if (UtilString.isBlank(tips)) {
            return;
        }

        // Creating a new dialog replaces the reference, so only the latest one is dismissed in
        // `onDestroy`.
        forceDialog = new DialogMsgOpt(context, tips, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });

        forceDialog.show();
    }

    // 查看大图
    private void gotoViewPic(String currentUrl) {
        // Opens the preview with the tapped URL plus the full list, so the viewer can page through
        // every picture.
        Intent aIntent = new Intent(context, PictureMultiPreviewActivity.class);
        aIntent.putExtra("currentUrl", currentUrl);
        aIntent.putStringArrayListExtra("imgUrls", filePaths);
        context.startActivity(aIntent);
    }

    /**
     * Handles the number-binding reply. On "ACK" with a non-blank `result` (the relay number), it
     * saves the caller's number, dials through `ScreenUtil.call` and starts watching the call
     * state. Other codes show `errorMsg`. A reply without `errorCode` or `errorMsg` throws and is
     * only logged.
     */
    private void afterGetPhoneNum(String jsonString) {
        try {
            hideLoadingDialog();
            // An empty reply ends quietly after the loading dialog is hidden.
            if (TextUtils.isEmpty(jsonString)) {
                return;
            }

            Log.e("phone numer", jsonString);

            JSONObject jsonObject = new JSONObject(jsonString);
            String code = jsonObject.getString("errorCode");
            String message = jsonObject.getString("errorMsg");
            // "ACK" with a blank relay number falls through with nothing shown.
            if (!Util.isEmpty(code) && code.equals("ACK")) {
                String subNum = jsonObject.getString("result");
                if (!UtilString.isBlank(subNum)) {
                    // Marks that a relay call was dialed; the listener below moves this to 3 once
                    // the line goes off-hook.
                    refreshMenu = 2;
                    saveCallNum();

                    // The saved number is persisted before dialing, so a later callback offers the
                    // same number again.
                    ScreenUtil.call(context, callNum, subNum);

                    // A new listener replaces the previous one each time a bind succeeds, and
                    // the current one is unregistered in onDestroy. It can set refreshMenu to 3.
                    PhoneStateListener listener = new PhoneStateListener() {
                        /**
                         * 电话状态变化时（挂断、接听等）会调用此方法
                         *
                         * @param state          当前电话状态
                         * @param incomingNumber 来电号码
                         */
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber) {
                            super.onCallStateChanged(state, incomingNumber);
                            switch (state) {
                                /**
                                 * 无任何状态时
                                 * Device call state: No activity.
                                 */
                                case TelephonyManager.CALL_STATE_IDLE:
                                    System.out.println("挂断");
                                    break;

                                /**
                                 * 接起电话时
                                 * Device call state: Off-hook. At least one call exists that is dialing, active, or on hold,
                                 *  and no calls are ringing or waiting.
                                 */
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                    System.out.println("接听");
                                    // Going off-hook sets the marker that makes `onResume` reload
                                    // the order five seconds after returning to the app.
                                    refreshMenu = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    //获取系统服务
                    TelephonyManager telephony = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                    // The old listener is detached before the new one is stored, so only one stays
                    // registered.
                    if (callStateListener != null) {
                        telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    callStateListener = listener;
                    //调用 listen 监听通话状态
                    telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                // A non-ACK code shows the server's `errorMsg`; a blank message shows nothing.
                showPopupTips(message);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the reject reply, which carries its text under `message` rather than `errorMsg`. On
     * "ACK", confirming the dialog returns RESULT_OK to the caller and closes this screen. Any
     * other code shows the message as a popup.
     */
    private void afterRejectSuccess(String jsonString) {
        if(UtilString.isBlank(jsonString)){
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A reply without `errorCode` does nothing.
            if(jsonObject.has("errorCode")){
                String code = jsonObject.getString("errorCode");
                String message = jsonObject.getString("message");
                if("ACK".equals(code)){
                    forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    // The result is set before `finish()`, so the caller sees
                                    // RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                    break;
                            }
                        }
                    });

                    forceDialog.show();
                } else {
                    showPopupTips(message);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the end-call reply: whatever the code, it toasts `errorMsg` and reloads the order. A
     * reply missing `errorMsg` throws before the reload and is only logged.
     */
    private void afterEndPhoneCallSuccess(String jsonString) {
        if(UtilString.isBlank(jsonString)){
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if(jsonObject.has("errorCode")){
                String code = jsonObject.getString("errorCode");
                String message = jsonObject.getString("errorMsg");
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Set to 1 before reloading, so `initView` keeps the existing picture row.
                refreshMenu = 1;
                loadInquiryOrder();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the accept reply. "ACK" reloads the order so the buttons move to the callback state;
     * any other code shows `errorMsg` as a popup.
     */
    private void afterAcceptSuccess(String jsonString) {
        if(UtilString.isBlank(jsonString)){
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if(jsonObject.has("errorCode")){
                String code = jsonObject.getString("errorCode");
                String message = jsonObject.getString("errorMsg");
                if("ACK".equals(code)){
                    refreshMenu = 1;
                    loadInquiryOrder();
                } else {
                    showPopupTips(message);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Click target for the views tagged with `click` in their `ViewInject`. What the accept and
     * reject buttons do depends on the order state loaded most recently.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_chat:
                gotoChat();
                break;
            case R.id.rl_accept:
                // On a paid order, accept means "accept order" at call status 0 and "call the
                // patient back" at status 1; other values do nothing.
                if (status != null && status.equals("paid")) {
                    // `phoneCallStatus` is an Integer, so this comparison unboxes it.
                    if(phoneCallStatus == 0){
                        gotoAccept();
                    } else if(phoneCallStatus == 1){
                        getPatientPhoneNum();
                    }
                }
                break;
            case R.id.rl_reject:
                if (status != null && status.equals("paid")) {
                    if(phoneCallStatus == 0){
                        gotoReject();
                    } else if(callMinutes != null && callMinutes > 0){
                        // At call status 1 with minutes used, the reject slot ends the
                        // consultation after a confirmation; with no minutes used it does nothing.
                        existDialog = new DialogSelect(context, "确定结束本次电话问诊？", "", "确定", "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_cancel:
                                        existDialog.dismiss();
                                        break;
                                    case R.id.rl_confirm:
                                        existDialog.dismiss();
                                        endPhoneCall();
                                        break;
                                }
                            }
                        });

                        existDialog.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opened from the chat, this screen simply closes to go back there. Otherwise it fetches the
     * chat details and opens the conversation through message 102.
     */
    private void gotoChat() {
        // `fromActivity` is never null here, because `onCreate` replaces a missing extra with "".
        if(fromActivity.equals("chat")){
            this.finish();
        } else {
            loadChatVOThread thread = new loadChatVOThread();
            thread.start();
        }
    }

    /**
     * Collects the formatted line numbers of all call-capable accounts, skipping blank ones. It
     * returns null, after prompting for permission, when permission is missing on Android M and
     * above. Below M it returns an empty list.
     */
    private ArrayList<String> popupLocalPhoneNum(){
        ArrayList<String> phoneList = new ArrayList<String>();
        // The runtime permission checks and the multi-account call API are used only from M
        // onward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Null here tells the caller the permission prompt was shown, not that there are
                // no numbers.
                showPhoneCallPermissionByBand("号码隐私保护功能");
                return null;
            } else {
                try {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null) {
                        // Errors from the telephony lookup are swallowed, leaving the list with
                        // whatever was collected before the failure.
                        List<PhoneAccountHandle> list = telecomManager.getCallCapablePhoneAccounts();
                        for (int i = 0; i < list.size(); i++) {
                            PhoneAccountHandle handle = list.get(i);
                            // Line numbers can be blank when the SIM doesn't expose one, which is
                            // why the blank check below is needed.
                            String num = telecomManager.getLine1Number(handle);
                            if (UtilString.isNotBlank(num)) {
                                phoneList.add(ScreenUtil.formatPhoneNum(num));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        return phoneList;
    }

    /**
     * Explains why call permission is needed and, on confirm, calls `gotoMiuiPermission`; cancel
     * only closes the dialog.
     */
    private void showPermissionTips(){
        existDialog = new DialogSelect(context, "拨打电话需要您授权：直接拨打电话 权限，点击确定后将跳转到授权页面。", "温馨提示", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // The dialog is dismissed before leaving, so it isn't left open when the
                        // user returns.
                        gotoMiuiPermission();

                        break;
                }
            }
        });

        existDialog.show();
    }

    /**
     * Works out which of the doctor's numbers to use for the relay call, then binds it. Without
     * permission, it prompts and stops; the doctor must tap again after granting. Otherwise it
     * prefers a saved number that appears on a SIM, then the SIM numbers, then manual entry or
     * confirmation of the saved number. Picks from other screens return through `onActivityResult`
     * with codes 11 and 12.
     */
    private void getPatientPhoneNum(){
        // Below M there is no runtime check, and the flow continues straight to the number lookup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                // One manufacturer gets the dialog that points to its permission page; all others
                // get the brand-aware prompt.
                if(Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")){
                    showPermissionTips();
                } else {
                    showPhoneCallPermissionByBand("号码隐私保护功能");
                }

                return;
            }
        }

        //SIM卡中有号码
        if(callNumInSims()) {
            bindPhoneNum();
        }
        //SIM卡中无号码
        else {
            // By this point permission was already checked, so a null list can come only from the
            // path the M check covers.
            ArrayList<String> phoneList = popupLocalPhoneNum();
            if(phoneList != null && phoneList.size() > 0){
                // A single SIM number is adopted and saved without asking.
                if(phoneList.size() == 1){
                    callNum = phoneList.get(0);
                    saveCallNum();
                    bindPhoneNum();
                } else {
                    // With several numbers, the doctor picks one in a bottom sheet; the choice
                    // returns as request code 11 under the key "content".
                    Intent aIntent = new Intent();
                    aIntent.putExtra("title", "请选择");
                    aIntent.putExtra("list", phoneList);
                    aIntent.setClass(context, BottomSelectDialogActivity.class);
                    startActivityForResult(aIntent, 11);
                }
            }
            //内部也无号码
            else {
                //无保存的号码时手动输入，否则确认保存的号码
                if(UtilString.isBlank(callNum)) {
                    // With no SIM number and none saved, the doctor types one in; the result
                    // returns as request code 12.
                    Intent aIntent = new Intent(context, PhoneNumberActivity.class);
                    startActivityForResult(aIntent, 12);
                } else {
                    // A saved number that matches no SIM line is shown for confirmation; "修改"
                    // leads to manual entry instead.
                    String message = "请确认以下本机号码，不是请修改？\n" + callNum;

                    existDialog = new DialogSelect(context, message, "", "确定", "修改", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    existDialog.dismiss();

                                    Intent aIntent = new Intent(context, PhoneNumberActivity.class);
                                    startActivityForResult(aIntent, 12);

                                    break;
                                case R.id.rl_confirm:
                                    existDialog.dismiss();
                                    // Saving again keeps the preference in step with the number
                                    // now bound.
                                    saveCallNum();
                                    bindPhoneNum();
                                    break;
                            }
                        }
                    });

                    existDialog.show();
                }
            }
        }
    }

    /**
     * Writes `callNum` under the per-account key that `onCreate` reads. A blank number is never
     * written, so the stored value survives attempts to clear it.
     */
    private void saveCallNum(){
        if(UtilString.isBlank(callNum)){
            return;
        }

        // `commit` writes synchronously on the UI thread and its boolean result is ignored.
        sharedata.edit().putString("phone_call_num_" + accountNo, callNum).commit();
    }

    /**
     * Returns true when any call-capable account's line number contains `callNum` as a substring.
     * For example, a line "+8612345678901" matches a saved "12345678901". Without permission on M
     * and above, it prompts and returns false.
     */
    private boolean callNumInSims(){
        boolean isInSims = false;

        // A blank saved number can't be matched, so it returns false at once.
        if(UtilString.isBlank(callNum)){
            return isInSims;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                showPhoneCallPermissionByBand("号码隐私保护功能");
            } else {
                try {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null) {
                        List<PhoneAccountHandle> list = telecomManager.getCallCapablePhoneAccounts();
                        for (int i = 0; i < list.size(); i++) {
                            PhoneAccountHandle handle = list.get(i);
                            String num = telecomManager.getLine1Number(handle);
                            // A substring test lets a number stored without its country prefix
                            // match the SIM form that has one.
                            if(UtilString.isNotBlank(num) && num.indexOf(callNum) >= 0){
                                isInSims = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }
        return isInSims;
    }

    /**
     * Requests a relay number for the patient and `callNum`; a blank number only shows a toast.
     * The reply arrives as handler message 10.
     */
    private void bindPhoneNum(){
        if(UtilString.isBlank(callNum)){
            Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog is hidden by MyHandler when any message arrives, including failure
        // message 3.
        showLoadingDialog("");

        bindXPhoneThread thread = new bindXPhoneThread();
        thread.start();
    }

    /**
     * Reload trigger after the doctor comes back from a relay call that went off-hook.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // The state stays 3 until the reload thread resets it, so resuming again within five
        // seconds queues another reload.
        if(refreshMenu == 3){
            // Message 12 reloads the order five seconds later, giving the server time to record
            // the call.
            handler.sendEmptyMessageDelayed(12, 5000L);
        }
    }

    /**
     * Takes the number chosen in the bottom-sheet picker (11) or typed in manual entry (12), saves
     * it and binds it. Cancelled or other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes return the number under the same extra key, so they share one
        // handling path.
        if(resultCode == RESULT_OK && (requestCode == 11 || requestCode == 12)){
            if (data != null) {
                String phoneNum = data.getStringExtra("content");
                if (UtilString.isBlank(phoneNum)) {
                    Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
                } else {
                    // The number is formatted the same way as numbers read from the SIM before it
                    // is stored.
                    callNum = ScreenUtil.formatPhoneNum(phoneNum);
                    saveCallNum();
                    bindPhoneNum();
                }
            } else {
                Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirms the rejection and then posts it on a worker thread; the reply arrives as handler
     * message 4.
     */
    private void gotoReject() {
        existDialog = new DialogSelect(context, "确定拒绝用户申请吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        // A fresh thread is made per confirmation, so repeated confirmations can
                        // send more than one request.
                        cancelOrderThread thread = new cancelOrderThread();
                        thread.start();
                        break;
                }
            }
        });

        existDialog.show();
    }

    /**
     * Confirms acceptance and then posts it on a worker thread; the reply arrives as handler
     * message 11.
     */
    private void gotoAccept() {
        existDialog = new DialogSelect(context, "确定接受患者申请吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");

                        // The loading dialog shown above stays up until MyHandler receives message
                        // 11 or 3.
                        acceptOrderThread thread = new acceptOrderThread();
                        thread.start();
                        break;
                }
            }
        });

        existDialog.show();
    }

    /**
     * Starts a background load of the order; used for the first load, after accept or end, and by
     * the delayed message 12.
     */
    private void loadInquiryOrder() {
        // With no order key, only a toast is shown and no handler message follows, so `initView`
        // never runs.
        if(Util.isEmpty(orderNo)){
            Toast.makeText(context, "订单不存在", Toast.LENGTH_SHORT).show();
        } else {
            loadInquiryOrderThread thread = new loadInquiryOrderThread();
            thread.start();
        }
    }

    /**
     * Closes any open dialog and detaches the call listener before the activity is torn down, so
     * neither outlives the window or keeps the activity reachable.
     */
    @Override
    protected void onDestroy() {
        if(existDialog != null){
            existDialog.dismiss();
        }

        if(forceDialog != null){
            forceDialog.dismiss();
        }

        if(confirmDialog != null){
            confirmDialog.dismiss();
        }

        // Detaching with LISTEN_NONE stops the telephony callbacks that write `refreshMenu` on a
        // destroyed activity.
        if(callStateListener != null){
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }

        // The base teardown runs last, after this screen's own resources are released.
        super.onDestroy();
    }

    /**
     * Returns the value for `colName`, or "" when the key is absent or cannot be read as a string.
     */
    private String getJsonString(JSONObject jsonObject, String colName){
        String result = "";
        try {
            if(jsonObject.has(colName)){
                result = jsonObject.getString(colName);
            }
        } catch (Exception ex){

        }
        return result;
    }

    /**
     * For two manufacturer strings, an explanation dialog built from `msgNoType` is shown first,
     * and the system request runs only on "同意". Every other device gets the system request
     * straight away.
     */
    protected void showPhoneCallPermissionByBand(String msgNoType) {
        String deviceBrand = Build.MANUFACTURER;
        if(deviceBrand == null) {
            deviceBrand = "";
        }
        // `Locale.ENGLISH` keeps lowercasing independent of the device locale, so the substring
        // checks behave the same on every language setting.
        deviceBrand = deviceBrand.toLowerCase(Locale.ENGLISH);

        // The message is built from a template with `msgNoType` substituted and then two
        // permission lines added.
        if (deviceBrand.contains("huawei") || deviceBrand.contains("honor")) {
            String message = "#msgNoType#，需要您授权：";
            message = message.replace("#msgNoType#", msgNoType);
            message += "\n拨打电话权限；";
            message += "\n读取手机状态和身份权限；";

            // `privacyDialog` is reassigned on each call, so only the latest instance is
            // referenced.
            privacyDialog = new DialogSelect(context, message, "权限申请", "同意", "拒绝", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            privacyDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            privacyDialog.dismiss();
                            requestPhoneCallPermission();
                            break;
                    }
                }
            });

            privacyDialog.show();
        }
        else {
            // Other manufacturers skip the explanation and go straight to the system prompt.
            requestPhoneCallPermission();
        }
    }
    /**
     * Runs on the main thread's looper and dispatches worker-thread results by message code to
     * methods on the activity. It holds the activity weakly, so queued or delayed messages don't
     * keep a finished screen in memory.
     */
    static class MyHandler extends Handler {
        /**
         * Cleared by garbage collection once the activity is gone; every message then returns
         * early.
         */
        WeakReference<PhoneCallOrderDetailActivity> mActivity;

        MyHandler(PhoneCallOrderDetailActivity activity) {
            mActivity = new WeakReference<PhoneCallOrderDetailActivity>(activity);

        }


        /**
         * Every recognised message first hides the loading dialog, so a worker never has to do it
         * itself.
         */
        @Override
        public void handleMessage(Message msg) {
            PhoneCallOrderDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Always true at this point, because the null case already returned above.
            if (theActivity != null) {
                theActivity.hideLoadingDialog();
            }

            // The codes match those posted by the threads and listeners in this class; unknown
            // codes are ignored after the loading dialog is hidden.
            switch (msg.what) {
                case 102:
                    theActivity.afterGetChatInfo(msg.getData().getString("chatVoStr"));
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 3:
                    theActivity.loadError();
                    break;
                case 101:
                    theActivity.showPopupTips(msg.getData().getString("errorMsg"));
                    break;
                case 10:
                    theActivity.afterGetPhoneNum(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    theActivity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 14:
                    theActivity.afterEndPhoneCallSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    theActivity.afterAcceptSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 12:
                    theActivity.loadInquiryOrder();
                    break;
                case 5:
                    theActivity.gotoViewPic(msg.getData().getString("picPath"));
                    break;
                case 13:
                    theActivity.afterCall();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the chat details for this doctor and patient and always posts message 102. A failure
     * posts "", which makes `afterGetChatInfo` fall back to the one-to-one conversation.
     */
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            String chatVoStr = "";

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                // In this request the patient's account is sent as `fromAccountNo` and the
                // doctor's as `toAccountNo`.
                params.put("fromAccountNo", patientAccountNo);
                params.put("toAccountNo", accountNo);
                chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic-gateway.example/gateway/getChatVO2.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posted even after a failure, so the chat tap always gets a response.
            Message msg = handler.obtainMessage(102);
            msg.getData().putString("chatVoStr", chatVoStr);
            handler.sendMessage(msg);

            super.run();
        }
    }

    /**
     * Loads the order and copies its fields onto the activity from the worker thread, then posts 2
     * on success. A null reply, a non-ACK code or any missing required key posts 3 instead. The
     * fields are written before message 2 is posted, so `initView` reads complete values.
     */
    private class loadInquiryOrderThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);

                params.put("orderNo", orderNo);
                // Once a load has stored `orderId`, later loads also send it.
                if (orderId != null) {
                    params.put("orderId", "" + orderId);
                } else {
                    params.put("orderNo", orderNo);
                }

                String resultFromService = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getPhoneCallOrderDetail.action", params);

                // A null reply skips parsing and falls through to failure message 3.
                if (resultFromService != null) {
                    Log.e("收到明细列表", resultFromService);
                    JSONObject jsonObject = new JSONObject(resultFromService);
                    String resultCode = jsonObject.getString("errorCode");
                    if (resultCode != null && resultCode.equals("ACK")) {
                        // The tips are kept as JSON text and parsed on the UI thread by
                        // `initConsultTipsView`.
                        if(jsonObject.has("tips")) { //问诊指引和费用说明
                            tipsStr = jsonObject.getJSONArray("tips").toString();
                        }

                        // `order`, `medicalRecord` and `actualPatient` are required; if any is
                        // missing, the whole load fails through the catch below.
                        JSONObject orderJson = jsonObject.getJSONObject("order");

                        fullname = orderJson.getString("fullName");
                        sex = orderJson.getString("sex");
                        age = orderJson.getString("age");
                        marriage = orderJson.getString("marriage");
                        status = orderJson.getString("status");
                        statusName = orderJson.getString("statusName");
                        patientAccountNo = orderJson.getString("patientAccountNo");
                        // Stored so later loads and the end-call request can send `orderId`.
                        orderId = orderJson.getLong("orderId");

                        JSONObject medicalRecord = orderJson.getJSONObject("medicalRecord");
                        chiefComplain = medicalRecord.getString("chiefComplain");
                        // Cleared first so pictures from an earlier load don't repeat; every one
                        // of `pic1`–`pic5` must be present, even if blank.
                        filePaths.clear();
                        if(!UtilString.isBlank(medicalRecord.getString("pic1"))){
                            filePaths.add(medicalRecord.getString("pic1"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic2"))){
                            filePaths.add(medicalRecord.getString("pic2"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic3"))){
                            filePaths.add(medicalRecord.getString("pic3"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic4"))){
                            filePaths.add(medicalRecord.getString("pic4"));
                        }
                        if(!UtilString.isBlank(medicalRecord.getString("pic5"))){
                            filePaths.add(medicalRecord.getString("pic5"));
                        }

                        JSONObject actualPatient = orderJson.getJSONObject("actualPatient");
                        anamnesis = actualPatient.getString("anamnesis");
                        medicalHistory = actualPatient.getString("medicalHistory");

                        // Builds three entries joined by "、" for liver, kidney and pregnancy; a
                        // missing key counts as "无". For example, liver 1, kidney missing and
                        // pregnancy 0 give "异常、无、无".
                        funcStatus = "";
                        if(actualPatient.has("liverFunction")){
                            if(actualPatient.getInt("liverFunction") == 1){
                                funcStatus = "异常";
                            } else {
                                funcStatus = "无";
                            }
                        } else {
                            funcStatus = "无";
                        }
                        // `getInt` throws for a value that isn't numeric, which fails the whole
                        // load.
                        if(actualPatient.has("renalFunction")){
                            if(actualPatient.getInt("renalFunction") == 1){
                                funcStatus += "、异常";
                            } else {
                                funcStatus += "、无";
                            }
                        } else {
                            funcStatus += "、无";
                        }
                        if(actualPatient.has("inPregnancy")){
                            if(actualPatient.getInt("inPregnancy") == 1){
                                funcStatus += "、备孕中";
                            } else {
                                funcStatus += "、无";
                            }
                        } else {
                            funcStatus += "、无";
                        }


                        // Without phoneCallInfo, the call fields and voicePrice keep their earlier
                        // values. On a first load they stay null, and initView then leaves the
                        // price text unset.
                        if(orderJson.has("phoneCallInfo")){
                            // Inside `phoneCallInfo`, the status, minutes, price and unit minutes
                            // are required; the status name and times default to "".
                            JSONObject phoneCallInfo = orderJson.getJSONObject("phoneCallInfo");

                            phoneCallStatus = phoneCallInfo.getInt("phoneCallStatus");
                            phoneCallStatusName = getJsonString(phoneCallInfo, "phoneCallStatusName");
                            callMinutes = phoneCallInfo.getInt("callMinutes");
                            remainMinutes = phoneCallInfo.getInt("remainMinutes");
                            voiceStartTime = getJsonString(phoneCallInfo, "voiceStartTime");
                            voiceEndTime = getJsonString(phoneCallInfo, "voiceEndTime");
                            voicePrice = phoneCallInfo.getDouble("voicePrice");
                            voiceMinute = phoneCallInfo.getInt("voiceMinute");
                        }

                        // The first reload after an off-hook call moves the state to 1. If the
                        // server shows no minutes used, `callNum` is blanked in memory so the next
                        // callback asks again. `saveCallNum` returns early on blank, so the stored
                        // preference keeps the old number.
                        if(refreshMenu == 3){
                            refreshMenu = 1;
                            // A null or zero `callMinutes` means the call did not register on the
                            // server.
                            if(callMinutes == null || callMinutes <= 0){
                                callNum = "";
                                saveCallNum();
                            }
                        }

                        // Returning here skips the failure message posted at the end of `run`.
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached on every path that didn't return above, including exceptions.
            handler.sendEmptyMessage(3);
            super.run();
        }
    }

    /**
     * Posts the end-consultation request for `orderId`; the reply goes to message 14, and a thrown
     * error goes to message 3.
     */
    private class endPhoneCallThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // Concatenation turns a null `orderId` into the text "null"; it is set only after
                // a successful load.
                params.put("orderId", "" + orderId);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/doctorEndPhoneCall.action", params);
                Log.e("请求返回", result);

                // A null reply makes the `Log.e` above throw, which routes to message 3 instead.
                Message msg = handler.obtainMessage(14);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();

                // Case 3 ignores the `errorMsg` put here and shows `loadError`'s fixed toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * Posts the accept request for `orderNo`; the reply goes to message 11, and any thrown error
     * goes to message 3.
     */
    private class acceptOrderThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/doctorAcceptPhoneCallOrder.action", params);
                Log.e("请求返回", result);

                // The raw reply is passed through; `afterAcceptSuccess` decides between reload and
                // popup.
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * Posts the reject request for `orderNo`; the reply goes to message 4, and any thrown error
     * goes to message 3.
     */
    private class cancelOrderThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("orderNo", orderNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/doctorRejectPhoneCallOrder.action", params);
                Log.e("请求返回", result);

                // `afterRejectSuccess` reads this reply's text from `message` rather than
                // `errorMsg`.
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }


    /**
     * Asks the server to bind `callNum` and the patient to a relay number for this order. The
     * reply goes to message 10, where `afterGetPhoneNum` dials, and any thrown error goes to
     * message 3.
     */
    private class bindXPhoneThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // `patientAccountNo` comes from the last successful load, so binding assumes the
                // order has loaded.
                params.put("patientAccountNo", patientAccountNo);
                params.put("orderNo", orderNo);
                // `callNum` is read on this worker thread, after the UI thread chose and saved it.
                params.put("callNum", callNum);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/bindXPhoneNum.action", params);
                Log.e("请求返回", result);

                // The reply string goes into the message bundle, since the handler runs on another
                // thread.
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }
}
