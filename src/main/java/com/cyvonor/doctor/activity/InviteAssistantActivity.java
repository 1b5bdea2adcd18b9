/*
 * Adds an assistant for the logged-in doctor, or renames or deletes one when the launching intent
 * carries an "editDoctor" Doctor. Each action validates input on the main thread, then asks for
 * confirmation in a DialogSelect. Confirming shows a loading dialog and starts a worker thread
 * that posts to a gateway URL. The thread reports through MyHandler, with message 1 for an error
 * toast or message 3 with the raw reply. The handler hides the loading dialog and hands the reply
 * to updteAddSuccess, which finishes with RESULT_OK on "ACK"; mobile and fullname are set before a
 * thread starts and read by it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：添加，编辑助手
 */
public class InviteAssistantActivity extends BaseActivity {
    private Context context;
    private String mobile;
    private String fullname;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Non-null only in edit mode. click and the update and delete threads choose their path by it.
     */
    private Doctor editDoctor=null;
    /**
     * Shared by all three confirmation dialogs. Each action replaces it, and onDestroy dismisses
     * the last one.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    @ViewInject(id = R.id.title_tv)
    private TitleTextView titleTV;

    @ViewInject(id = R.id.et_mobile)
    private EditText mobileET;

    @ViewInject(id = R.id.et_fullname)
    private EditText fullnameET;

    /**
     * The click attribute names click(View) below as the tap handler for these views.
     */
    @ViewInject(click = "click", id = R.id.btn_submit)
    private TextView submitBtn;

    @ViewInject(click = "click", id = R.id.btn_del)
    private TextView delBtn;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;

    /**
     * Holds the activity through a WeakReference, so messages that arrive after the activity is
     * collected are dropped.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_assistant);
        context = this;

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        handler = new MyHandler(this);

        Intent intent = getIntent();
        Doctor doctor = (Doctor) intent.getSerializableExtra("editDoctor");

        // Edit mode: the mobile number is shown but cannot be clicked, focused or changed, and the
        // delete button is made visible.
        if (doctor != null) {
            /* 修改助手 */
            editDoctor = doctor;
            titleTV.setText("管理助手");
            submitBtn.setText("保存修改");
            delBtn.setVisibility(View.VISIBLE); /* 让删除按钮显示 */
            mobileET.setText(editDoctor.getMobile()); /* 助手手机号 */
            mobileET.setClickable(false); /* 禁止点击 */
            mobileET.setFocusable(false); /* 禁止焦点 */
            mobileET.setTextColor(context.getResources().getColor(R.color.gray4)); /* 改变字体颜色 */
            fullnameET.setText(editDoctor.getName());
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback /* 返回键 */:
                finish();
                break;

            case R.id.btn_submit /*保存 */:
                // In edit mode only the name is sent, so addAssistant and its mobile checks are
                // skipped.
                if (editDoctor != null) {
                    updateAssistant();
                    return;
                }
                addAssistant();
                break;

            case R.id.btn_del:
                delAssistant();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Parses a reply of the form {"errorCode":...,"errorMsg":...}. For
     * {"errorCode":"ACK","errorMsg":"ok"} it toasts "ok", sets RESULT_OK and finishes. For any
     * other code it toasts errorMsg and stays open. A reply that is not JSON, or lacks either key,
     * toasts the network error text instead.
     */
    private void updteAddSuccess(String result) {
        String log = "";
        try {
            JSONObject json = new JSONObject(result);
            String errorCode = json.getString("errorCode");
            // errorMsg is read before the code is checked, so a missing errorMsg fails even an
            // "ACK" reply.
            log = json.getString("errorMsg");

            if (errorCode != null && errorCode.equals("ACK")) {
                Toast.makeText(context, log, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            log = "网络异常，请稍后再试";
        }
        Toast.makeText(context, log, Toast.LENGTH_SHORT).show();
    }

    /**
     * 添加助手
     */
    private void addAssistant() {
        // Checks run in the order name, mobile, length, network. The first failure sends its toast
        // through handler message 1 and stops.
        fullname = fullnameET.getText().toString().trim();

        if (fullname == null || "".equals(fullname.trim())) {
            sendToast(handler, 1, 0, "请输入助手姓名");
            return;
        }

        mobile = mobileET.getText().toString().trim();

        if (mobile == null || "".equals(mobile.trim())) {
            sendToast(handler, 1, 0, "请输入手机号");
            return;
        }

        // Only the length is checked: any 11-character entry passes, while 10 or 12 characters are
        // rejected.
        if (mobile.length() != 11) {
            sendToast(handler, 1, 0, "手机号输入不正确");
            return;
        }

        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            sendToast(handler, 1, 0, "请检查网络");
            return;
        }

        // Confirm dismisses the dialog, shows the loading dialog and starts the request; cancel
        // only dismisses. The next handler message hides the loading dialog.
        existDialog = new DialogSelect(context, "确定发送邀请吗？",
                "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("发送中");
                        new AddDoctorAssistantsThread().start();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 修改助手姓名
     */
    private void updateAssistant() {
        // Only the name is validated here, since the mobile field is locked in edit mode.
        fullname = fullnameET.getText().toString().trim();

        if (fullname == null || "".equals(fullname.trim())) {
            sendToast(handler, 1, 0, "请输入助手姓名");
            return;
        }

        existDialog = new DialogSelect(context, "确定修改助手姓名吗？",
                "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("发送中");
                        new UpdateDoctorAssistantsThread().start();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 删除助手
     */
    private void delAssistant(){
        // The delete button is made visible in onCreate's edit branch, where editDoctor is set,
        // and DelDoctorAssistantsThread reads editDoctor.
        existDialog = new DialogSelect(context, "确定删除助手吗？",
                "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new DelDoctorAssistantsThread().start();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }

        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    private class AddDoctorAssistantsThread extends Thread {
        @Override
        public void run() {
            try {

                Map<String, String> map = new HashMap<String, String>();
                // fromAccountType is fixed to "doctor", and fromAccountNo is the login name read
                // in onCreate.
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("mobile", mobile);
                map.put("doctorName", fullname);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/doctorAddAssistant.action", map);

                // A null reply or any exception sends a toast message, which also hides the
                // loading dialog shown before the thread started.
                if (result != null) {
                    // obtainMessage ties the message to handler, and its Bundle is filled in place
                    // before sending, so handleMessage finds the reply under "resultJsonStr".
                    Message msg = handler.obtainMessage(3);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                } else {
                    sendToast(handler, 1, 0, "网络异常，请稍后再试");
                }

            } catch (Exception e) {
                sendToast(handler, 1, 0, "网络异常，请稍后再试");
            }
            super.run();
        }
    }

    private class UpdateDoctorAssistantsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);

                map.put("doctorName", fullname);
                // applicationId comes from editDoctor.getHospitalId(), turned into a string by
                // concatenation; the delete thread sends the same value.
                map.put("applicationId", editDoctor.getHospitalId() + "");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/doctorUpdateAssistant.action", map);
                // Same reporting as the add thread: a reply goes out as message 3, and a null
                // reply or an exception as the network error toast.
                if (result != null) {
                    Message msg = handler.obtainMessage(3);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                } else {
                    sendToast(handler, 1, 0, "网络异常，请稍后再试");
                }

            } catch (Exception e) {
                sendToast(handler, 1, 0, "网络异常，请稍后再试");
            }
            super.run();
        }
    }

    private class DelDoctorAssistantsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("applicationId", editDoctor.getHospitalId() + "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/doctorDelAssistant.action", map);
                if (result != null) {
                    Message msg = handler.obtainMessage(3);
                    Bundle data = msg.getData();
                    data.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                } else {
                    sendToast(handler, 1, 0, "网络异常，请稍后再试");
                }

            } catch (Exception e) {
                sendToast(handler, 1, 0, "网络异常，请稍后再试");
            }
            super.run();
        }
    }

    static class MyHandler extends Handler {
        WeakReference<InviteAssistantActivity> mActivity;

        MyHandler(InviteAssistantActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InviteAssistantActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // Runs for every message, including validation toasts sent when no loading dialog was
            // shown.
            activity.hideLoadingDialog();

            switch (msg.what) {
                case 1:
                    activity.showToast();
                    break;

                case 3:
                    // Only message 3 reaches here, and the add, update and delete threads send it
                    // only with a non-null reply.
                    activity.updteAddSuccess(msg.getData().getString("resultJsonStr"));
            }
        }
    }

}
