/*
 * Shows one group-chat member, either a patient or a doctor passed in the Intent, and lets the
 * logged-in doctor open that member's records or profile, change their mute settings, or remove
 * them from the group. onCreate fills the header from the Intent extras and starts a background
 * request for the member's group data. Worker threads never touch views; they post raw responses
 * to MyHandler, which runs the matching after... method on the main thread. That member response
 * sets status and dataJsonStr, which later control the remove row and feed the mute screen.
 * Removal takes two steps: delMemberToGroup builds delJson and asks for confirmation, then
 * startDelGroupMember sends it on a thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberGroupInfoActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.tv_title)
    private TitleTextView titleTV;
    private ScrollView scrollView1;
    private ImageView backIV;
    /**
     * Kept as Integer so null means no status has been received yet; only the value -1 changes the
     * screen.
     */
    private Integer status;//-1 被管理员从群中移除

    private MyRoundImageView2 iconIV;
    private TextView mNameTV, otherInfoTV;
    private RelativeLayout mAccountRL;
    private static final int INTO_PATIENT_INFO = 0x01;
    private String guest;



    private String groupNo;
    private String groupType;//群类型
    private String doctorAccountNo, accountNo;//doctorAccountNo:当前登录账号
    /**
     * Null until the first member response arrives; click then passes an empty string to the mute
     * screen instead.
     */
    private String dataJsonStr;//群成员信息 json
    private String accountType;
    /**
     * Written by delMemberToGroup and read by delGroupMemberThread, so it holds the member as it
     * was when the remove row was tapped.
     */
    private String delJson;
    private Context context;
    private FinalDb finalDb;
    private Patient patient;
    private Doctor doctor;
    private Intent intent;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.tv_remove)
    private TextView statusNameTV;
    @ViewInject(id = R.id.ll_mute, click = "click")
    private RelativeLayout muteLL;
    @ViewInject(id = R.id.tv_new_record, click = "click")
    private TextView newRecordTV;
    @ViewInject(id = R.id.ll_remove, click = "click")
    private RelativeLayout removeLL;
    /**
     * Created in onCreate before any worker thread starts, because every thread posts its result
     * through it.
     */
    private MyHandler handler;
    /**
     * Values for Message.what read by MyHandler; the handler also accepts the bare code 32, which
     * has no named constant.
     */
    private static final int REMOVE_MEMBER_COMPLETE = 4;//从群聊移出
    private static final int GET_GROUP_MEMBER_COMPLETE = 3;
    private static final int GET_PATIENT_COMPLETE = 6;
    private static final int UPDATE_PATIENT = 111;
    private DialogSelect existDialog;
    private static final int ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_group_info);
        context = this;
        handler = new MyHandler(this);
        intent = getIntent();
        guest = intent.getStringExtra("guest");
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Falls back to an empty string when no login is stored; this value is sent as
        // fromAccountNo in every request.
        this.doctorAccountNo = sharedata.getString("loginname", "");
        mAccountRL = findViewById(R.id.account_rl);
        scrollView1 = findViewById(R.id.scrollview1);
        backIV = findViewById(R.id.toback);
        iconIV = findViewById(R.id.doctor_detail_iv_pic);
        mNameTV = findViewById(R.id.doctor_detail_tv_fullname);
        otherInfoTV = (TextView) findViewById(R.id.doctor_detail_otherinfo_tv);
        finalDb = FinalDb.create(com.cyvonor.application.MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        accountNo = intent.getStringExtra("accountNo");
        groupNo = intent.getStringExtra("groupNo");
        groupType = intent.getStringExtra("groupType");
        accountType = intent.getStringExtra("accountType");
        patient = (Patient) intent.getSerializableExtra("patient");
        doctor = (Doctor) intent.getSerializableExtra("doctor");
        // A patient extra wins when both are present; with neither, the header and the record
        // label keep their layout defaults.
        if (patient != null) {//设置患者信息
            setPatientInfo();
            newRecordTV.setText("病历夹");
        } else if (doctor != null) {//设置好友信息
            setDoctorInfo();
            newRecordTV.setText("简介");
        }
        backIV.setOnClickListener(this);
        mAccountRL.setOnClickListener(this);
        // The views must be registered before displayBigFont applies the sizes, so these two calls
        // keep this order.
        this.initBigFontViews();
        this.displayBigFont(true);
        //加载群成员资料信息
        loadMemberInfoThread infoThread = new loadMemberInfoThread();
        infoThread.start();
    }

    private void initBigFontViews() {
        // Cleared first so that calling this again does not register the same views twice.
        this.viewVOList.clear();
        this.genViewVO(R.id.doctor_detail_tv_fullname, 18f, 16f);
        this.genViewVO(R.id.doctor_detail_otherinfo_tv, 16f, 14f);
    }

    /**
     * Returns the first stored patient whose accountNo matches, or null when there is none; if
     * duplicates exist, the rest are ignored.
     */
    private Patient getPatient(String accountNo) {
        List<Patient> patientList = this.finalDb.findAllByWhere(Patient.class, "accountNo='" + escapeSqlLiteral(accountNo) + "'");
        if (patientList != null && patientList.size() > 0) {
            return patientList.get(0);
        }
        return null;
    }

    /**
     * Doubles each single quote so the value stays inside the quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; String.valueOf turns null into the text "null".
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    protected void onResume() {
        super.onResume();
    }

    //重新设置患者信息
    private void resetPatientInfo() {
        // The field is replaced before the null check, so when no row is found patient becomes
        // null while the header keeps showing the earlier data.
        patient = this.getPatient(this.accountNo);
        if (patient == null) {
            return;
        }
        setPatientInfo();
    }

    private void updatePatientInfo() {
        // Writes the in-memory patient back to the local table first, so the redrawn header and
        // the stored row match.
        this.finalDb.update(patient);
        setPatientInfo();
    }

    //GET_GROUP_MEMBER_COMPLETE
    private void afterGetMemberInfo(String resultStr) {
        // A response like {"data":{"status":-1}} hides the mute row and shows the removed text;
        // any other status shows the remove label and the mute row. Without a "data" key nothing
        // changes, and malformed JSON is only logged.
        try {
            JSONObject resultJson = new JSONObject(resultStr);
            if (resultJson.has("data")) {
                JSONObject dataJson = resultJson.getJSONObject("data");
                dataJsonStr = dataJson.toString();
                // status is assigned only when the key is present, so a reply without it keeps the
                // value from the previous reply.
                if (dataJson.has("status")) {
                    status = dataJson.getInt("status");
                }
                if (status != null && status == -1) {
                    statusNameTV.setText("您已被管理员移出本群");
                    muteLL.setVisibility(View.GONE);
                } else {
                    statusNameTV.setText("移出本群");
                    muteLL.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //REMOVE_MEMBER_COMPLETE
    private void afterRemoveMemberInfo(String resultStr) {
        // The errorMsg toast is shown for every parsed reply, but the screen closes with RESULT_OK
        // only when errorCode is "ACK"; a reply missing either key throws and leaves the screen
        // open.
        try {
            JSONObject resultJson = new JSONObject(resultStr);
            Toast.makeText(context,resultJson.getString("errorMsg"),Toast.LENGTH_SHORT).show();
            if(resultJson.getString("errorCode").equals("ACK")) {
                setResult(RESULT_OK);
                MemberGroupInfoActivity.this.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Request 11 reloads the member data because the
        // mute screen may have changed it; request 27 needs no action here.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 11) {//成员静音设置界面
            //加载群成员资料信息
            loadMemberInfoThread infoThread = new loadMemberInfoThread();
            infoThread.start();
        }
    }

    /**
     * Posts the raw response string to the handler. A null response sends nothing, so the status
     * row and mute row keep their layout state; a null groupNo is sent as an empty string.
     */
    private class loadMemberInfoThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);//当前登录用户
                params.put("accountNo", accountNo);//要查询的人员
                params.put("groupNo", groupNo != null ? groupNo : "");
                WebRequestUtils util = WebRequestUtils.getInstance(context);
                String resultStr = util.synPost("https://m.example/gateway/getGroupMemberInfo.action", params);
                Log.e("chatvo params===", resultStr);
                if (resultStr != null) {
                    Message msg = handler.obtainMessage(GET_GROUP_MEMBER_COMPLETE);
                    Bundle data = msg.getData();
                    data.putString("resultStr", resultStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * The picture path is resolved through parseAnanUrl before loading; Glide shows a quarter-size
     * thumbnail first, crops it to a circle and caches on disk.
     */
    private void setDoctorInfo() {
        if (null != doctor) {
            String photoPath = doctor.getPic();
            photoPath = MyApplication.getInstance().parseAnanUrl(photoPath);
            Glide.with(context).load(photoPath)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_doctor).into(iconIV);
            String doctorName = doctor.getName();
            mNameTV.setText(doctorName);
            // Subtitle is the professional title and department name joined by a space.
            otherInfoTV.setText(doctor.getProfessional() + " "+doctor.getDepartmentName());
        }
    }

    private void setPatientInfo() {
        if (null != patient) {
            String photoPath = patient.getPic();
            photoPath = MyApplication.getInstance().parseAnanUrl(photoPath);
            Glide.with(context).load(photoPath)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_man).into(iconIV);
            String patientName = patient.getFullName();
            mNameTV.setText(patientName);
            String cityName = this.patient.getCityName();
            // A blank city is shown as "--" so the subtitle keeps three parts.
            if (UtilString.isBlank(cityName)) {
                cityName = "--";
            }
            // Subtitle is sex, the age derived from the birthday parsed with UtilDate.DATE_EN, and
            // the city, separated by spaces.
            otherInfoTV.setText(patient.getSex() + " " + UtilDate.getAgeInfo(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN)) + " " + cityName);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntent", "true");
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.ll_mute:
                //静音设置
                Intent intent = new Intent();
                intent.setClass(this, MemberMutedSettingActivity.class);
                intent.putExtra("accountNo", this.accountNo);
                intent.putExtra("groupNo", groupNo);
                intent.putExtra("dataJsonStr", this.dataJsonStr != null ? this.dataJsonStr : "");
                // Request code 11 is what onActivityResult checks to reload the member data after
                // the mute screen returns.
                startActivityForResult(intent, 11);
                break;
            case R.id.ll_remove:
                if (status != null && status == -1) {
                    break;
                }
                delMemberToGroup();
                break;
            case R.id.tv_new_record:
                if (null != patient) {//患者
                    Intent newIntent = new Intent();
                    newIntent.putExtra("doctorAccountNo", this.doctorAccountNo);
                    newIntent.putExtra("accountNo", patient.getAccountNo());
                    newIntent.putExtra("userId", patient.getAccountNo());
                    newIntent.putExtra("guest", "" + patient.getGuest());
                    newIntent.setClass(context, PatientRecordActivity.class);
                    startActivityForResult(newIntent, 27);
                } else if (null != doctor) {//好友
                    Intent newIntent = new Intent();
                    newIntent.setClass(this, DoctorFriendDetailActivity.class);
                    newIntent.putExtra("doctor", doctor);
                    newIntent.putExtra("friendAccountNo", doctor.getAccountNo());
                    newIntent.putExtra("fromActivity","");
                    startActivityForResult(newIntent, 27);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the back arrow has a case; it returns RESULT_OK so the caller gets a result even when
     * no removal took place.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toback:
                this.setResult(RESULT_OK);
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the patient and, on an "ACK" errorCode, replaces the local row: the same JSON is
     * parsed once as Result for the code and once as Patient for the data. The old row is deleted
     * by accountNo before saving, keeping one row per account, and doctorAccountNo is set to
     * fromAccountNo. UPDATE_PATIENT then makes the main thread reload it from the table.
     */
    private void loadPatientThread(final String patientAccountNo, final String fromAccountNo) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("patientAccountNo", patientAccountNo);
                    params.put("fromAccountNo", fromAccountNo);
                    WebRequestUtils util = WebRequestUtils.getInstance(MyApplication.getContext());
                    String resultStr = util.synPost("https://m.example/gateway/getPatientV3.action", params);
                    Gson gson = new Gson();
                    Result result = gson.fromJson(resultStr, Result.class);
                    if (result != null && result.getErrorCode() != null
                            && "ACK".equals(result.getErrorCode())) {
                        try {
                            Patient patient = gson.fromJson(resultStr, Patient.class);
                            if (patient != null) {
                                MemberGroupInfoActivity.this.finalDb.deleteByWhere(Patient.class,
                                        "accountNo='" + escapeSqlLiteral(patient.getAccountNo()) + "'");
                                patient.setDoctorAccountNo(fromAccountNo);
                                MemberGroupInfoActivity.this.finalDb.save(patient);
                                MemberGroupInfoActivity.this.handler.sendEmptyMessage(UPDATE_PATIENT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }.start();
    }

    /**
     * The remove request is built before the confirm dialog opens, so a confirm sends the member
     * as it was when the row was tapped. The member is taken from patient, or from doctor when no
     * patient is shown.
     */
    private void delMemberToGroup() {
        //组装要移除的群成员信息
        try {
            // Request shape: {"groupNo":..., "members":[{"accountNo","accountType","nickname"}]},
            // with one member taken from patient or, when absent, from doctor.
            JSONObject dataJson = new JSONObject();
            dataJson.put("groupNo", groupNo);
            JSONArray memberArray = new JSONArray();
            if (patient != null) {
                addGroupMemberJson(memberArray, patient.getAccountNo(), patient.getFullName(), patient.getAccountType());
            } else if (doctor != null) {
                addGroupMemberJson(memberArray, doctor.getAccountNo(), doctor.getName(), "doctor");
            }
            dataJson.put("members", memberArray);
            delJson = dataJson.toString();
            Log.e("dataJon========", delJson);
        } catch (Exception e) {
        }
        // The dialog is created after delJson is built, so confirming sends that JSON; cancel only
        // dismisses and sends nothing.
        existDialog = new DialogSelect(context, "确定将该用户移除吗？", "", "确定", "取消", new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startDelGroupMember();//开始移除群成员
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * A blank accountType defaults to "patient"; the doctor branch always passes "doctor", so only
     * a patient with no stored type uses the default.
     */
    private void addGroupMemberJson(JSONArray memberArray, String accountNo, String nickname, String accountType) {
        //添加群成员
        try {
            if (UtilString.isBlank(accountType)) {
                accountType = "patient";
            }
            JSONObject memberJson = new JSONObject();
            memberJson.put("accountNo", accountNo);
            memberJson.put("accountType", accountType);
            memberJson.put("nickname", nickname);
            memberArray.put(memberJson);
        } catch (Exception e) {
        }
    }

    /**
     * The loading dialog is shown before the thread starts; every path of the thread ends in
     * either REMOVE_MEMBER_COMPLETE or ERROR, whose handling hides it.
     */
    private void startDelGroupMember() {
        //加载中标题
        showLoadingDialog("移除中");
        //开始移除群成员
        delGroupMemberThread delThread = new delGroupMemberThread();
        delThread.start();
    }

    /**
     * Each run sends exactly one message: REMOVE_MEMBER_COMPLETE with the raw reply when one
     * arrives, returning early, otherwise ERROR with a text for a null reply or for an exception.
     */
    private class delGroupMemberThread extends Thread {
        @Override
        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("dataJson", delJson);
                WebRequestUtils util = WebRequestUtils.getInstance(getApplicationContext());
                String resultStr = util.synPost("https://m.example/gateway/doctorDelGroupMember.action", params);
                if (resultStr != null) {
                    Message msg = handler.obtainMessage(REMOVE_MEMBER_COMPLETE);
                    Bundle data = msg.getData();
                    data.putString("resultStr", resultStr);
                    handler.sendMessage(msg);
                    return;
                }
                errorMsg = "移除成员失败";
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(ERROR);
            Bundle data = msg.getData();
            data.putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep a closed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MemberGroupInfoActivity> mActivity;

        MyHandler(MemberGroupInfoActivity activity) {
            mActivity = new WeakReference<MemberGroupInfoActivity>(activity);
        }
        public void handleMessage(Message msg) {
            MemberGroupInfoActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case ERROR:
                    theActivity.hideLoadingDialog();
                    Toast.makeText(theActivity,msg.getData().getString("errorMsg"),Toast.LENGTH_SHORT).show();
                    break;
                case REMOVE_MEMBER_COMPLETE:
                    theActivity.hideLoadingDialog();
                    theActivity.afterRemoveMemberInfo(msg.getData().getString("resultStr"));
                    break;
                case GET_GROUP_MEMBER_COMPLETE:
                    theActivity.afterGetMemberInfo(msg.getData().getString("resultStr"));
                    break;
                // GET_PATIENT_COMPLETE calls closeLoadingRL and then falls through into case 32,
                // so both codes end in updatePatientInfo.
                case GET_PATIENT_COMPLETE:
                    theActivity.closeLoadingRL();
                case 32:
                    theActivity.updatePatientInfo();
                    break;
                // Reloads from the table instead of writing back, because loadPatientThread has
                // already saved the fresh row before posting this code.
                case UPDATE_PATIENT:
                    theActivity.resetPatientInfo();
                    break;
                default:
                    break;
            }
        }
    }

    private void closeLoadingRL() {

    }
}
