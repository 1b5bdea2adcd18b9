/*
 * Lets the user enter a new patient's name, mobile, sex, age and memo, or take the name and mobile
 * from a contact chosen in InviteContactActivity, then posts the form to the server on a
 * background thread. That thread reports back to MyHandler on the main thread: what 1 carries the
 * Patient the server returned, 2 an error text and 5 an exception. On success the patient replaces
 * any local row with the same accountNo in the FinalDb database. A broadcast then announces it,
 * and the activity finishes with the Patient as its result. The form fields are written on the
 * main thread before the thread starts, and the thread reads them.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.Manifest.permission;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

/**
 * 新建患者
 */
public class NewPatientActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIV;
    private TextView saveTV;

    private EditText nameET;
    private EditText mobileET;
    private Button sexBtn;
    private EditText ageET;
    private EditText memoET;

    private RelativeLayout rlNewpatientAddfromphone;

    /**
     * Created in onCreate on the main thread, so every message from AddPatientThread is handled
     * there.
     */
    private MyHandler handler;
    protected DialogLoading loadingDialog;
    /**
     * Filled from the form when save is tapped, and read later by AddPatientThread; gender is set
     * only by the sex picker result, so it stays null until a choice comes back.
     */
    private String name, mobile, gender, age, memo;
    /**
     * Read from the launching intent (-1 when absent) and passed on unchanged to the new-patient
     * broadcast and to InviteContactActivity.
     */
    private int broadcastID;
    private FinalDb finalDb;
    /**
     * Login name from the "data" preferences, or an empty string if none is stored; it is sent as
     * fromAccountNo and stamped on saved patients as their doctor account.
     */
    private String mAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_patient);

        handler = new MyHandler(this);
        loadingDialog = new DialogLoading(this);
        // Opens the local FinalDb database at schema version 4, with FinalDbUpdateListener passed
        // for upgrades; AddPatientThread writes into it.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

        SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");

        backIV = findViewById(R.id.toback);
        saveTV = findViewById(R.id.save_tv);

        nameET = findViewById(R.id.name_et);
        mobileET = findViewById(R.id.mobile_et);
        sexBtn = findViewById(R.id.sex_btn);
        ageET = findViewById(R.id.age_et);
        memoET = findViewById(R.id.memo_et);

        rlNewpatientAddfromphone = findViewById(R.id.rl_newpatient_addfromphone);
        rlNewpatientAddfromphone.setOnClickListener(this);

        backIV.setOnClickListener(this);
        saveTV.setOnClickListener(this);

        sexBtn.setOnClickListener(this);

        broadcastID = getIntent().getIntExtra("broadcastID", -1);
    }

    /**
     * Hides rather than dismisses, so the dialog can be shown again on a later save; onDestroy
     * does the final dismiss.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * First notifies broadcast listeners with the patient's account number and the caller's
     * broadcastID. Then it returns the full Patient and its guest value to whichever activity
     * started this one, such as NewPatientWayActivity, which relays it further.
     */
    private void afterSavePatientSuccess(Patient p) {
        //发送新建患者广播
        Intent intent = new Intent();
        intent.setAction("chat.newpatientDoctor");
        intent.putExtra("patient", p.getAccountNo());
        intent.putExtra("broadcastID", broadcastID);
        sendBroadcast(intent);

        Intent data = new Intent();
        data.putExtra("patient", p);
        data.putExtra("guest", p.getGuest());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opens BottomSelectDialogActivity with the two options under "list", using request code 1;
     * the chosen text comes back under "content".
     */
    private void showSexSelect() {
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("男");
        list.add("女");
        intent.putStringArrayListExtra("list", list);
        intent.setClass(NewPatientActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers return no OK, so the form keeps its current values.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null && data.getStringExtra("content") != null) {
                    String content = data.getStringExtra("content");
                    this.gender = content;
                    if (content != null) {
                        sexBtn.setText(content);
                    }
                }
            }
            // Request code 56 is the contact picker; only name and mobile are filled in, while
            // sex, age and memo keep what the user entered.
            if (requestCode == 56) {
                Patient contactPatient = (Patient) data.getSerializableExtra("contactPatient");
                String fullName = contactPatient.getFullName();
                String mobile = contactPatient.getMobile();

                nameET.setText(fullName);
                mobileET.setText(mobile);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_newpatient_addfromphone:
                // Stays true only when contacts may be read. On API 23 and up without
                // READ_CONTACTS it asks for the permission and does not open the picker, so the
                // user has to tap again after granting it.
                boolean gotoPermissionSettings = true;
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= 23) {
                    if (ActivityCompat.checkSelfPermission(this, permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        requestContactPermission();
                        gotoPermissionSettings = false;
                    }
                }
                if (gotoPermissionSettings) {
                    Intent intent = new Intent(this, InviteContactActivity.class);
                    intent.putExtra("broadcastID", broadcastID);
                    intent.putExtra("opt", "add");
                    startActivityForResult(intent, 56);
                }
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                // Trimming means a name of only spaces counts as empty and is rejected. Validation
                // stops at the first missing field.
                name = nameET.getText().toString().trim();
                if (name == null || name.length() == 0) {
                    Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                mobile = mobileET.getText().toString().trim();
                if (mobile == null || mobile.length() == 0) {
                    Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Age and memo are optional and may be sent as empty strings.
                age = ageET.getText().toString().trim();
                memo = memoET.getText().toString().trim();

                // Shown before the thread starts; MyHandler hides it whatever the outcome.
                loadingDialog.show();
                new AddPatientThread().start();
                break;
            case R.id.sex_btn:
                showSexSelect();
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checked only when a touch begins, so drags and lifts pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && isShouldHideKeyboard(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private class AddPatientThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", mAccountNo);
                params.put("fullName", name);
                params.put("mobile", mobile);
                params.put("sex", gender);
                params.put("age", age);
                params.put("memo", memo);

                // synPost blocks until the server replies, which is why this runs off the main
                // thread.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/addDoctorPatient.action", params);

                // Stays in use when the reply is null, has no errorCode, or is ACK without
                // patientInfo, and also for a non-ACK reply with no message.
                String errorMsg = "患者添加失败";

                if (result != null) {
                    Log.e("收到添加患者返回值", result);
                    JSONObject r = new JSONObject(result);
                    if (r.has("errorCode")) {
                        if (r.getString("errorCode") != null && r.getString("errorCode").equals("ACK")) {
                            if (r.has("patientInfo")) {
                                JSONObject patientJO = r.getJSONObject("patientInfo");
                                Gson gson = new Gson();
                                Patient p = gson.fromJson(patientJO.toString(), Patient.class);
                                // The patient is tagged with this doctor before the local write.
                                // Single quotes in accountNo are doubled so the value stays inside
                                // the SQL literal: an account O'x becomes 'O''x'. Deleting before
                                // saving keeps one row per accountNo.
                                p.setDoctorAccountNo(mAccountNo);
                                //删除原有患者数据
                                finalDb.deleteByWhere(Patient.class, "accountNo='" + String.valueOf(p.getAccountNo()).replace("'", "''") + "'");
                                //保存
                                finalDb.save(p);
                                Message message = handler.obtainMessage(1);
                                message.obj = p;
                                message.sendToTarget();
                                // Returning here skips the error message below, so exactly one
                                // message is sent per request.
                                return;
                            }
                        } else if (r.has("message")) {
                            errorMsg = r.getString("message");
                        }
                    }
                }

                Message message = handler.obtainMessage();
                message.obj = errorMsg;
                message.what = 2;
                message.sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a network error or a reply that is not valid JSON, ends up
                // as what 5 with a fixed toast.
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a closed screen in
     * memory; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<NewPatientActivity> mActivity;

        MyHandler(NewPatientActivity activity) {
            mActivity = new WeakReference<NewPatientActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewPatientActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Runs before the switch, so the loading dialog closes for every message type.
            activity.hideLoading();

            switch (msg.what) {
                case 5:
                    Toast.makeText(activity, "添加患者失败", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if (msg.obj != null && msg.obj instanceof Patient) {
                        activity.afterSavePatientSuccess((Patient) msg.obj);
                    }
                    break;
                case 2:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
