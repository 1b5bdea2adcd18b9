/*
 * Lets a doctor send either an SMS invitation or a friend request, choosing the mode from the
 * "sendType" extra, which falls back to "im" when it is absent. On creation it reads the logged-in
 * account from the "data" preferences, sets the title and starts a background thread that asks the
 * server for suggested invite text. That text goes into the text box when the reply's errorCode is
 * "ACK". Submitting opens a confirm dialog, and confirming shows a loading dialog and starts a
 * send thread. Each worker thread reports back through MyHandler on the main thread: what 1 means
 * sent, 2 carries an error text and 3 carries the prefilled content.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生加好友请求界面
 */
public class DoctorFriendInviteActivity extends BaseActivity {
    @ViewInject(click = "click",id = R.id.toback)
    private ImageView goBackIV;

    @ViewInject(id=R.id.et_content)
    private EditText etContent;
    @ViewInject(click="click",id=R.id.btn_submit)
    private Button btnSubmit;
    private String oriContent = "";
    /**
     * Trimmed text of the box, captured when a confirm dialog is built and read later by the send
     * threads as the "content" parameter.
     */
    private String newContent = "";

    private String mobile;
    private String fullName;
    private String inviteType;//邀请类型：patient-患者，其他-同行
    private String sendType;//发送方式：sms-短信邀请，im-加好友邀请

    private Context context;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Holds whichever confirm dialog is open; its click listener dismisses the dialog through this
     * field, so it is assigned before show() is called.
     */
    private DialogSelect existDialog;
    /**
     * Success dialog, kept as a field so onDestroy can dismiss it if the activity closes while it
     * is showing.
     */
    private DialogMsgOpt forceDialog;

    /**
     * Assigned only in "im" mode; loadSendContentThread sends an empty string in its place when it
     * is null.
     */
    private String toAccountNo;

    @ViewInject(id=R.id.title_tv)
    private TitleTextView tvTitle;
    private MyHandler handler;
    private boolean submitUpdate = true;
    private String initDoctorId;//邀请人的医生ID

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_doctor_friend_invite);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        sharedata.getString("doctor"+doctorAccountNo, "");

        sendType=getIntent().getStringExtra("sendType");
        inviteType=getIntent().getStringExtra("inviteType");

        // A missing extra means friend-request mode; any value other than "sms" or "im" leaves the
        // title unset and makes submit do nothing.
        if(sendType == null) sendType = "im";
        if(sendType.equals("sms")){//短信邀请
            if(inviteType.equals("patient")){
                tvTitle.setText("邀请患者");
            }else{
                tvTitle.setText("邀请同行");
            }
            mobile=getIntent().getStringExtra("mobile");
            fullName=getIntent().getStringExtra("fullName");
            initDoctorId=getIntent().getStringExtra("initDoctorId");
            // The box starts empty and is filled later by afterGetItemsSuccess if the content
            // request succeeds.
            etContent.setText("");

        }else if(sendType.equals("im")){//加好友邀请
            toAccountNo=getIntent().getStringExtra("toAccountNo");
            etContent.setText("");
            tvTitle.setText("好友验证");
        }
        // Created before the loader thread starts, because that thread posts its result to this
        // handler.
        handler = new MyHandler(this);

        // 获取发送内容
        new loadSendContentThread().start();
    }

    /**
     * Wired by ViewInject's click attribute to the back image and the submit button; submit
     * dispatches on sendType, so any value other than "sms" or "im" does nothing.
     */
    public void click(View button) {
        switch (button.getId()) {
            case R.id.btn_submit://确认提交
                if(sendType.equals("sms")){
                    selectSMSInvite();
                }else if(sendType.equals("im")){
                    selectIMInvite();
                }
                break;
            case R.id.toback:
                finish();
                break;
        }

    }

    //选择加好友邀请
    private void selectIMInvite() {
        // Captured on the main thread so the worker thread only reads the string field and never
        // touches the view.
        newContent = etContent.getText().toString().trim();

        existDialog = new DialogSelect(context, "确定发送加好友邀请吗？",
                "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        sendIMInvite();
                        break;
                }
            }
        });
        existDialog.show();
    }

    //发送加好友邀请
    private void sendIMInvite() {
        // MyHandler hides this loading dialog whichever message the send thread posts, success or
        // error.
        showLoadingDialog("发送中...");
        new sendIMInviteThread().start();
    }

    //选择短信邀请
    private void selectSMSInvite() {
        newContent = etContent.getText().toString().trim();
        String dialogMsg="";
        // inviteType only changes the prompt wording here; the request itself sends inviteType as
        // a parameter.
        if(inviteType.equals("patient")){
            dialogMsg="确定发送邀请患者短信吗？";
        }else{
            dialogMsg="确定发送邀请同行短信吗？";
        }

        existDialog = new DialogSelect(context, dialogMsg,
                "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        sendSMSInvite();
                        break;
                }
            }
        });
        existDialog.show();
    }
    //发送短信邀请
    private void sendSMSInvite() {
        showLoadingDialog("发送中...");
        new sendSmsInviteThread().start();
    }

    @Override
    protected void onDestroy() {
        // loadingDialog comes from BaseActivity; it may still be open if the activity is destroyed
        // before a send thread reports back.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished activity in memory;
     * messages that arrive after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorFriendInviteActivity> mActivity;

        MyHandler(DoctorFriendInviteActivity activity) {
            mActivity = new WeakReference<DoctorFriendInviteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorFriendInviteActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (activity!= null) {
                // Every message hides the loading dialog, including what 3 from the content
                // loader, which is posted when no loading dialog was shown.
                activity.hideLoadingDialog();
            }

            String errorMsg = null;
            switch (msg.what) {
                // 1 is a send whose reply was "ACK", 2 is a failed send with its error text, and 3
                // is the raw reply of the content request.
                case 1:
                    activity.processAfterUpdateSuccess();
                    break;
                case 2:
                    errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterGetItemsSuccess(resultJsonStr);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the box with "message" only when "errorCode" equals "ACK". An empty string or a
     * non-ACK code returns early. A missing key or malformed JSON throws JSONException, which is
     * caught. In each of these cases the box keeps whatever it held.
     */
    private void afterGetItemsSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject jsonResult = new JSONObject(resultJsonStr);
            String errorCode = jsonResult.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                return;
            }
            etContent.setText(jsonResult.getString("message"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only the dialog's confirm button ends the flow, returning RESULT_OK to the caller and
     * closing this screen.
     */
    private void processAfterUpdateSuccess() {
        forceDialog = new DialogMsgOpt(context, "发送成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });

        forceDialog.show();
    }


    //发送加好友请求
    private class sendIMInviteThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Stays false unless the reply's errorCode is "ACK"; every other path ends in a what 2
            // message, so each run posts exactly one message.
            boolean isSuccess = false;
            // Error text reported when the reply is null or carries no usable message.
            String errorMsg = "更新失败";

            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);//医生账号
                map.put("toAccountNo", toAccountNo);
                map.put("content", newContent);

                // synPost blocks this worker thread until the server answers; a null reply skips
                // parsing and reports the default text.
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.service.example/gateway/doctorAddFriend.action", map);

                if (resultStr != null) {
                    Gson gson = new Gson();
                    Result result = gson.fromJson(resultStr, Result.class);
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        isSuccess = true;
                        handler.sendEmptyMessage(1);
                    } else {
                        String errorMsg2 = result.getMessage();
                        if (!TextUtils.isEmpty(errorMsg2)) {
                            errorMsg = errorMsg2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the request or from parsing replaces the error text with the
                // network-failure message.
                errorMsg = "网络异常，请稍后重试";
            }

            if (!isSuccess) {
                // obtainMessage binds the message to handler, so sendMessage delivers it to
                // handleMessage on the main thread.
                Message message = handler.obtainMessage(2);
                Bundle data = message.getData();
                data.putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }
        }
    }

    //获取发送信息内容
    private class loadSendContentThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);//医生账号
                map.put("sendType", sendType);
                // toAccountNo is always sent; in "sms" mode it is null and goes out as an empty
                // string.
                map.put("toAccountNo", toAccountNo!=null?toAccountNo:"");
                map.put("inviteType", inviteType);
                // Added only when UtilString.isBlank reports a value; in "im" mode this field is
                // never assigned.
                if(!UtilString.isBlank(initDoctorId)){
                    map.put("initDoctorId", initDoctorId);//邀请人的医生ID
                }

                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.service.example/gateway/getInviteMsgContent.action", map);

                // Only a non-null reply is forwarded as what 3; a null reply or an exception posts
                // nothing, so the box stays empty.
                if (resultStr != null) {
                    Message message = handler.obtainMessage(3);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", resultStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //发送短信邀请请求
    private class sendSmsInviteThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Follows the same success and error flow as sendIMInviteThread, but posts the
            // invitee's mobile, name and inviteType to the SMS endpoint.
            boolean isSuccess = false;
            String errorMsg = "更新失败";

            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);//医生账号
                map.put("mobile", mobile);//被邀请人手机号码
                map.put("fullName", fullName);//被邀请人姓名
                if(!UtilString.isBlank(initDoctorId)){
                    map.put("initDoctorId", initDoctorId);//邀请人的医生ID
                }
                map.put("inviteType", inviteType);
                map.put("content", newContent);

                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.service.example/gateway/doctorSendInviteSms.action", map);

                if (resultStr != null) {
                    Gson gson = new Gson();
                    Result result = gson.fromJson(resultStr, Result.class);
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        isSuccess = true;
                        handler.sendEmptyMessage(1);
                    } else {
                        String errorMsg2 = result.getMessage();
                        if (!TextUtils.isEmpty(errorMsg2)) {
                            errorMsg = errorMsg2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            if (!isSuccess) {
                Message message = handler.obtainMessage(2);
                Bundle data = message.getData();
                data.putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }
        }
    }
}
