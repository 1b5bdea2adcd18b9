/*
 * Runs one of several edit screens, chosen by boolean intent extras: a phone number, a notice
 * broadcast to all of the doctor's patients, a new quick-reply template, a read-only diagnosis, a
 * welcome message, or plain text handed back to the caller. onCreate picks the layout and wires
 * the views. onClick then acts by mode: broadcast asks for confirmation first, template and
 * welcome message post at once, and plain edit returns a result. Server replies come back through
 * onSuccess and onFailure, which match the request URL and pass work to MyHandler as message codes
 * 1 to 4. The shared field content holds the text last sent or returned.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NameEditActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {
    private TextView mtitleTV;
    private EditText mEditText;
    private Button mConfirmBtn;
    /**
     * Starts as the "content" extra. Broadcast, template and welcome modes overwrite it with the
     * trimmed input before posting. Plain edit compares the new text against it to decide whether
     * anything changed.
     */
    private String content;

    private DialogSelect dialog;

    private TextView tvDiagnosis;
    private TextView tvRemark;

    private MyHandler handler;

    private boolean isNumber;//修改抢答将手机号码
    private boolean isBroadCast;//发送全部医患通知
    private boolean isMsgTemplate;//新增快捷回复模板
    private boolean isDiagnosis;//修改诊断结果

    private int groupId;//快捷回复模组Id 1代表快捷回复 ，2代表问诊

    private boolean isWelcomeMsg;//首次接诊的欢迎词

    /**
     * Read from the "loginname" preference, or empty if it is missing. It is sent as
     * doctorAccountNo or fromAccountNo in every request this screen makes.
     */
    private String doctorAccountNo;

    private SharedPreferences sharedata;

    private ImageView mBackIV;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Built before any request can be made, because onSuccess and onFailure post their results
        // to it.
        handler = new MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        isNumber = getIntent().getBooleanExtra("number", false);
        isBroadCast = getIntent().getBooleanExtra("broadcast", false);
        isMsgTemplate = getIntent().getBooleanExtra("isMsgTemplate", false);
        isDiagnosis = getIntent().getBooleanExtra("isDiagnosis", false);
        isWelcomeMsg = getIntent().getBooleanExtra("welcomeMsg", false);

        // The flags are tested in this fixed order, so when several are true only the first one
        // picks the layout. Welcome-message mode has no layout of its own and falls through to
        // activity_name_edit.
        if (isNumber) {
            setContentView(R.layout.activity_edit_number);
        } else if (isBroadCast) {
            setContentView(R.layout.activity_edit_broadcast);
        } else if (isMsgTemplate) {
            setContentView(R.layout.activity_edit_msgtemplate);
        } else if (isDiagnosis) {
            // Diagnosis mode only displays the two extras. Nothing here wires an edit field or a
            // confirm button, so the back button is its only action.
            setContentView(R.layout.activity_edit_diagnosis);
            tvDiagnosis = findViewById(R.id.tv_diagnosis);
            tvRemark = findViewById(R.id.tv_remark);
            String diagnosis = getIntent().getStringExtra("diagnosis");
            String recordContent = getIntent().getStringExtra("recordContent");
            tvDiagnosis.setText(diagnosis);
            tvRemark.setText(recordContent);
        } else {
            setContentView(R.layout.activity_name_edit);
            mEditText = findViewById(R.id.register_et_validate_code);
        }

        mBackIV = findViewById(R.id.toback);
        mBackIV.setOnClickListener(this);
        // Every layout except the diagnosis one must contain title_tv, register_et_validate_code
        // and register_btn_code_submit, because these views are used below without null checks.
        if (!isDiagnosis) {
            mtitleTV = findViewById(R.id.title_tv);
            mEditText = findViewById(R.id.register_et_validate_code);
            mConfirmBtn = findViewById(R.id.register_btn_code_submit);
            mtitleTV.setText(getIntent().getStringExtra("title"));
            content = getIntent().getStringExtra("content");
            // The cursor goes to the end of the text, so for content "Li" the selection is set to
            // 2.
            if (content != null) {
                mEditText.setText(content);
                mEditText.setSelection(content.length());
            }
            // noHint replaces the hint in any mode except diagnosis.
            boolean noHint = getIntent().getBooleanExtra("noHint", false);
            if (noHint)
                mEditText.setHint("请输入姓名");

            // Template mode starts in group 1, and onActivityResult may switch it to 2. Welcome
            // mode overrides the title extra with a fixed one.
            if (isMsgTemplate) {
                groupId = 1;
                showMsgGroup();
            } else if (isWelcomeMsg)
                mtitleTV.setText("修改欢迎词");

            mConfirmBtn.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_btn_code_submit:
                if (isBroadCast) {//发送全部医患通知
                    content = mEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(NameEditActivity.this, "通知内容不可以为空", Toast.LENGTH_SHORT).show();
                    } else {
                        showBroadcaseConfirmDialog();
                    }
                } else if (isMsgTemplate) {//新增快捷回复 模版
                    // The button is disabled to block duplicate submits. It is enabled again in
                    // afterUpdateSuccess, on an empty template, or in onFailure for the template
                    // and welcome-message URLs.
                    mConfirmBtn.setEnabled(false);
                    addMsgTempLate();
                } else if (isWelcomeMsg) {//修改欢迎词
                    mConfirmBtn.setEnabled(false);
                    updateWelcomeMsg();
                } else {
                    // Plain edit mode returns RESULT_CANCELED when the trimmed text equals the
                    // original content. Otherwise it returns RESULT_OK with the new text under "content".
                    // A null original always counts as changed.
                    String newContent = mEditText.getText().toString().trim();
                    Intent intent = new Intent();
                    // The trimmed input is compared with the untrimmed original. An original of
                    // "Ann " left untouched becomes "Ann", which does not match, so it returns
                    // RESULT_OK.
                    if (newContent.equals(content)) {
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    } else {
                        intent.putExtra("content", newContent);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.register_et_validate_code:
                mEditText.setCursorVisible(true);
                break;

            case R.id.toback:
                // In template mode no result is set on back, so the caller keeps whatever result
                // was last set.
                if (!isMsgTemplate)
                    setResult(RESULT_CANCELED);
                // Diagnosis mode is skipped here because it wires no edit field; hiding the
                // keyboard needs the field's window token.
                if (!isDiagnosis && mEditText != null) {
                    //关闭系统键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /*发送全部医患通知*/
    private void showBroadcaseConfirmDialog() {
        // Confirm sends the content field, which onClick set to the trimmed notice just before
        // this dialog opened. Cancel only closes the dialog.
        dialog = new DialogSelect(context, "确定要发送通知吗？", "", "发送", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        sendToPatient(content);
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK selects the group. Any other returned text leaves
        // groupId unchanged.
        if (RESULT_OK == resultCode && requestCode == 1) {
            if (data != null && data.getStringExtra("content") != null) {
                String value = data.getStringExtra("content");
                if (value != null) {
                    // Maps the label text returned by the picker to a group id. Any other label
                    // leaves groupId as it was.
                    if (TextUtils.equals("快捷回复", value)) {
                        groupId = 1;
                    } else if (TextUtils.equals("问诊", value)) {
                        groupId = 2;
                    }
                }
            }
        }
    }

    /*向该医生名下的所有患者发送群发通知*/
    private void sendToPatient(String content) {
        // The parameter shadows the field of the same name; the only caller passes that field in.
        Map<String, String> map = new HashMap<>();
        map.put("doctorAccountNo", doctorAccountNo);
        map.put("content", content);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/notifyDoctorPatient.action", map, this);
    }

    /*添加快捷回复模板*/
    private void addMsgTempLate() {
        content = mEditText.getText().toString().trim();
        // Empty templates are rejected locally. The confirm button was already disabled by
        // onClick, and it is enabled again before this return.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(NameEditActivity.this, "请填写快捷回复模板的内容", Toast.LENGTH_SHORT).show();
            mConfirmBtn.setEnabled(true);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("content", content);
        // Sent as a decimal string, "1" or "2".
        map.put("groupId", groupId + "");

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/addDoctorMsgTemplates.action", map, this);
    }

    /*修改问诊欢迎词*/
    private void updateWelcomeMsg() {
        content = mEditText.getText().toString().trim();
        Map<String, String> map = new HashMap<>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("content", content != null ? content.trim() : "");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/updateDoctorWelcomeMsg.action", map, this);
    }

    @Override
    public void onSuccess(String url, String result) {
        // Replies are matched by exact URL string, so these literals must stay identical to the
        // ones passed to asynPost.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/notifyDoctorPatient.action")) {
            Gson gson = new Gson();
            Result one = null;
            try {
                // A parse failure leaves one null. Nothing is then shown, and the screen stays
                // open.
                one = gson.fromJson(result, Result.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // ACK posts code 1, which shows a toast and finishes. Any other code shows the
            // server's message and keeps the screen open so the doctor can retry.
            if (one != null && one.getErrorCode() != null && "ACK".equals(one.getErrorCode())) {
                handler.sendEmptyMessage(1);
            } else if (one != null) {
                Toast.makeText(NameEditActivity.this, one.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
            // Template and welcome replies are not parsed here. The raw string travels in the
            // message Bundle, and the handler parses it.
            Message message = handler.obtainMessage(3);
            Bundle data = message.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(message);
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/updateDoctorWelcomeMsg.action")) {
            Message message = handler.obtainMessage(4);
            Bundle data = message.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onLoading(long total, long loaded) {

    }

    @Override
    public void onFailure(String url) {
        // Broadcast and welcome-message failures give feedback.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/notifyDoctorPatient.action")) {
            handler.sendEmptyMessage(2);
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
            // A template failure only re-enables the button; no message is shown.
            mConfirmBtn.setEnabled(true);
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/updateDoctorWelcomeMsg.action")) {
            mConfirmBtn.setEnabled(true);
            handler.sendEmptyMessage(2);
        }
    }

    /*快捷回复模板新增成功*/
    private void afterUpdateSuccess(String resultJsonStr) {
        JSONObject json = null;
        try {
            // The button is re-enabled before parsing, so a malformed reply that throws
            // JSONException still leaves it usable.
            mConfirmBtn.setEnabled(true);
            json = new JSONObject(resultJsonStr);
            // The server message is shown whatever the code. Only ACK returns groupId and content
            // to the caller and closes the screen. A missing "message" or "errorCode" key throws
            // and skips the rest of the block.
            Toast.makeText(NameEditActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
            if (TextUtils.equals("ACK", json.getString("errorCode"))) {
                Intent intent = new Intent();
                intent.putExtra("groupId", groupId);
                intent.putExtra("content", content);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*修改欢迎词成功*/
    private void afterUpdateWelcomeMsgSuccess(String resultJsonStr) {
        JSONObject json = null;
        try {
            mConfirmBtn.setEnabled(true);
            json = new JSONObject(resultJsonStr);
            // A non-ACK reply keeps the screen open and shows a fixed failure text in place of the
            // server's message.
            if (TextUtils.equals("ACK", json.getString("errorCode"))) {
                Toast.makeText(NameEditActivity.this, "欢迎词修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                showErrorMsg("修改失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showMsgGroup() {
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a finished activity alive;
     * messages that arrive after it is collected are dropped. Code 1 means the broadcast was sent,
     * 2 a network error, 3 a template reply and 4 a welcome-message reply.
     */
    static class MyHandler extends Handler {
        WeakReference<NameEditActivity> mActivity;

        MyHandler(NameEditActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NameEditActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case 2:
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(theActivity, "发送成功", Toast.LENGTH_SHORT).show();
                    theActivity.finish();
                    break;
                case 3:
                    theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    theActivity.afterUpdateWelcomeMsgSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The inherited loading dialog is dismissed before the window goes away.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        super.onDestroy();
    }
}
