/*
 * Edits a name. With no groupNo extra it hands the text straight back to the caller; with one it
 * first renames that group on the server. Clicks reach click() through the ViewInject bindings.
 * The group path is updateGroupInfo building dataJson, a confirm dialog, then startUpdateGroupName
 * running a background thread. That thread posts code 1 or 4 to MyHandler, which clears the
 * loading dialog and shows the server text. Confirming the success dialog returns the name through
 * gotoBackNameView.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class NameTextActivity extends BaseActivity {
    @ViewInject(id = R.id.title_tv)
    private TitleTextView mtitleTV;
    @ViewInject(id = R.id.et_name)
    private EditText mEditText;
    /**
     * The click attribute routes taps on this view, and on the back icon, to click(View) below.
     */
    @ViewInject(id = R.id.btn_confirm, click = "click")
    private Button mConfirmBtn;

    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView backIV;
    private String name;

    private String doctorAccountNo;

    private SharedPreferences sharedata;

    private Context context;
    private DialogSelect existDialog;
    private String groupNo;
    private String dataJson;
    private DialogMsgOpt forceDialog;
    private MyHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        setContentView(R.layout.activity_edit_text);
        Intent intent = getIntent();
        String content = intent.getStringExtra("content");
        String title = intent.getStringExtra("title");
        // A blank title falls back to a default label.
        if (UtilString.isBlank(title)) {
            title = "设置名称";
        }
        mtitleTV.setText(title);
        if (content == null) {
            content = "";
        }
        mEditText.setText(content);
        // A null groupNo becomes empty, so the isNotBlank and isBlank checks alone decide the
        // mode: update an existing group or just return a name.
        groupNo = intent.getStringExtra("groupNo");
        if (groupNo == null) {
            groupNo = "";
        }
        if (UtilString.isNotBlank(groupNo)) {
            //修改群名称
            mConfirmBtn.setText("更新");
        } else {
            mConfirmBtn.setText("确定");
        }

        mEditText.requestFocus();
        openKeyboard(handler, 300);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm://确定按钮
                // The name is kept untrimmed, so any surrounding spaces go into both the result
                // and the request.
                name = mEditText.getText().toString();
                if (UtilString.isBlank(name)) {
                    Toast.makeText(context, "请输入名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (UtilString.isBlank(groupNo)) {
                    gotoBackNameView();//直接返回输入的名称
                } else {
                    updateGroupInfo();//更新群名称
                }
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns RESULT_OK with the name under "content". This is also called after a successful
     * server update, so the caller gets the name in both paths.
     */
    private void gotoBackNameView() {
        Intent intent = new Intent();
        intent.putExtra("content", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The dialog shows the server's errorMsg text. The name is only returned once the user taps
     * confirm, not when the update succeeds.
     */
    private void afterUpdateSuccess(String message) {
        forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        gotoBackNameView();
                        break;
                    default:
                        break;
                }
            }
        });
        forceDialog.show();
    }

    private void showTips(String message) {
        forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        forceDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    //更新群名称信息
    private void updateGroupInfo() {
        name = mEditText.getText().toString();
        try {
            if (Util.isEmpty(name)) {
                showTips("请输入名称");
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The keyboard is closed before the confirm dialog opens over the field.
        closeKeyboard(handler, 200);
        try {
            // The payload carries an empty description, the new name and the group number. If
            // building it throws, dataJson keeps its earlier value; on a first attempt that value
            // is null, and the thread then sends "".
            JSONObject obj = new JSONObject();
            obj.put("description", "");
            obj.put("groupName", name);
            obj.put("groupNo", groupNo);
            dataJson = obj.toString();
        } catch (Exception e) {
        }
        existDialog = new DialogSelect(context, "确定群名称吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startUpdateGroupName();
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
     * The loading dialog stays up until MyHandler gets a message, and the thread sends one on
     * every path.
     */
    private void startUpdateGroupName() {
        showLoadingDialog("更新中");
        new updateServiceSettingThread().start();
    }

    static class MyHandler extends Handler {
        WeakReference<NameTextActivity> mActivity;

        MyHandler(NameTextActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NameTextActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // Dismissed before dispatch, so both success and failure clear the loading state, and
            // so does any other message code.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.afterUpdateSuccess(msg.getData().getString("errorMsg"));
                    break;
                case 4:
                    theActivity.showTips(msg.getData().getString("errorMsg"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs synPost off the UI thread and reports back only through handler. Only an ACK reply
     * sends code 1, and its early return stops code 4 from being sent as well. A null reply, any
     * exception or any other errorCode all end in code 4.
     */
    private class updateServiceSettingThread extends Thread {
        @Override
        public void run() {
            super.run();
            String resultJsonStr;
            String errorMsg;
            Message message;
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("dataJson", dataJson != null ? dataJson : "");
                resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/doctorUpdateGroup.action", map);
                if (resultJsonStr != null) {
                    JSONObject jsonObject = new JSONObject(resultJsonStr);
                    // errorMsg is read before the code is checked, so the same server text feeds
                    // either the success dialog or the failure tips. A missing key throws and
                    // falls to the network-error text.
                    errorMsg = jsonObject.getString("errorMsg");
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode.equals("ACK")) {
                        message = handler.obtainMessage(1);
                        message.getData().putString("errorMsg", errorMsg);
                        handler.sendMessage(message);
                        return;
                    }
                } else
                    errorMsg = "更新失败";
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            message = handler.obtainMessage(4);
            message.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(message);
        }
    }
}
