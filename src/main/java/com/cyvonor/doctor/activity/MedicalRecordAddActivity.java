/*
 * Collects a mailing city and address for the material request named by the "lookupId" intent
 * extra, then submits it. The province and city choices come from a tree that is fetched
 * asynchronously on the first tap of the city row. The tree is held as four parallel lists, and
 * LocationPickActivity returns indices into them. The saved province, city and address are
 * prefilled from SharedPreferences under keys made of a field name plus the login account, and
 * they are written back before each submission. Submitting goes through a confirmation dialog and
 * a blocking POST on a worker thread. A weak-referenced handler then sends the reply to a result
 * dialog or a toast by message code.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordAddActivity extends BaseActivity implements  WebRequestUtils.CallBack<String> {
    private String address;
    @ViewInject(id = R.id.et_address)
    private EditText addressET;
    private String city;
    private String cityId;
    /**
     * cityIdLists.get(i) holds the city ids of province i, in the same order as cityLists.get(i).
     */
    private ArrayList<ArrayList<String>> cityIdLists;
    /**
     * cityLists.get(i) holds the city names of province i. It is filled in server order alongside
     * provinceList.
     */
    public ArrayList<ArrayList<String>> cityLists;
    @ViewInject(id = R.id.tv_city)
    private TextView cityTV;
    private Context context;
    private String doctorAccountNo;
    @ViewInject(id = R.id.tv_doctor)
    private TextView doctorInfoTV;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private MyHandler handler;
    /**
     * The material being requested. A value of -1 means the caller passed no "lookupId".
     */
    private Long lookupId;
    private String memo;

    @ViewInject(id = R.id.et_content)
    private EditText memoET;
    private String province;
    private String provinceId;
    /**
     * provinceIdList.get(i) is the locId of the province named provinceList.get(i).
     */
    private ArrayList<String> provinceIdList;
    public ArrayList<String> provinceList;
    @ViewInject(click = "click", id = R.id.rl_city)
    private RelativeLayout selectCityRL;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    /**
     * The request code for the picker, matched in onActivityResult.
     */
    private static final int FLAG_PICK_LOCATION = 8;
    public boolean isloadingCity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_material_add);
        this.context = this;
        this.handler = new MyHandler(this);
        this.provinceList = new ArrayList();
        this.cityLists = new ArrayList();
        this.provinceIdList = new ArrayList();
        this.cityIdLists = new ArrayList();
        this.sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        this.doctorAccountNo = this.sharedata.getString("loginname", "");
        // Each key is a field name followed by the account number, so accounts on the same device
        // keep separate values. For example, account "d100" reads "cityIdd100".
        this.provinceId = this.sharedata.getString("provinceId"+doctorAccountNo, "");
        this.cityId = this.sharedata.getString("cityId"+doctorAccountNo, "");
        this.address = this.sharedata.getString("address"+doctorAccountNo, "");
        this.province = this.sharedata.getString("provinceName"+doctorAccountNo, "");
        this.city = this.sharedata.getString("cityName"+doctorAccountNo, "");
        // The label is filled only when a city is saved, as "province , city".
        if (!UtilString.isBlank(this.city)) {
            this.cityTV.setText(this.province + " , " + this.city);
        }
        if (!UtilString.isBlank(this.address)) {
            this.addressET.setText(this.address);
        }
        // getLongExtra returns the default -1 when the extra is absent. startSendMsg treats -1 as
        // nothing selected.
        this.lookupId = getIntent().getLongExtra("lookupId", -1);
        // The cached doctor profile is JSON read with Gson. If the JSON is malformed, the
        // exception is logged and the doctor label keeps its layout text.
        String doctorInfo = this.sharedata.getString("doctor"+doctorAccountNo, "");
        if (!doctorInfo.equals("")) {
            Gson gson = new Gson();
            try {
                Doctor doctor = gson.fromJson(doctorInfo, Doctor.class);
                if (doctor != null) {
                    this.doctorInfoTV.setText(doctor.getName() + " " + doctor.getMobile());
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_city:
                // The first tap, while provinceList is empty, fetches the tree and returns. The
                // picker then opens from the handler's what 5 once parsing finishes. Later taps
                // open the picker straight away.
                if (this.provinceList == null || this.provinceList.size() <= 0) {
                    showLoadingDialog();
                    getCityList();
                    return;
                }
                showLocation();
                return;
            case R.id.toback:
                finish();
                return;
            case R.id.tv_startchat:
                sendMsg();
                return;
            default:
                return;
        }
    }

    private void sendMsg() {
        // Only the confirm button starts the submission. Cancel just closes the dialog.
        this.existDialog = new DialogSelect(this.context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        MedicalRecordAddActivity.this.existDialog.dismiss();
                        return;
                    case R.id.rl_confirm:
                        MedicalRecordAddActivity.this.existDialog.dismiss();
                        MedicalRecordAddActivity.this.startSendMsg();
                        return;
                    default:
                        return;
                }
            }
        });
        this.existDialog.show();
    }

    /**
     * The checks run in order: lookupId, then city, then address. The first one that fails shows a
     * toast and returns before anything is saved or sent.
     */
    private void startSendMsg() {
        if (this.lookupId == null || this.lookupId.longValue() == -1) {
            Toast.makeText(this.context, "请选择申领物料", Toast.LENGTH_SHORT).show();
            return;
        }
        this.memo = this.memoET.getText().toString();
        if (UtilString.isBlank(this.city)) {
            Toast.makeText(this.context, "请选择邮寄城市", Toast.LENGTH_SHORT).show();
            return;
        }
        this.address = this.addressET.getText().toString();
        if (UtilString.isBlank(this.address)) {
            Toast.makeText(this.context, "请输入邮寄地址", Toast.LENGTH_SHORT).show();
            return;
        }

            // commit() writes the preferences synchronously on the UI thread. It stores the raw
            // address text before the prefix is added on the next line, so the next launch
            // prefills the address without the prefix. The values are saved whether or not the
            // request later succeeds.
            this.sharedata.edit().putString("provinceId"+doctorAccountNo, this.provinceId).putString("cityId"+doctorAccountNo, this.cityId).putString("provinceName"+doctorAccountNo, this.province).putString("cityName"+doctorAccountNo, this.city).putString("address"+doctorAccountNo, this.addressET.getText().toString()).commit();
            // The mailing string has no separator between city and address. For example, province
            // "A", city "B" and address "Road 1" give "A BRoad 1".
            this.address = this.province + " " + this.city + this.address;
            showLoadingDialog("发送中");
            // The worker reads memo and address from the fields set above, so both must be
            // assigned before this start.
            new sendMsgThread().start();

    }

    /**
     * A non-"ACK" code shows the server's errorMsg in a toast. "ACK" shows a dialog whose confirm
     * button closes the screen. An empty body does nothing except what the handler already did.
     */
    private void afterGetDataSuccess(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e("===", msg);
            try {
                JSONObject json = new JSONObject(msg);
                String errorCode = json.getString("errorCode");
                if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                    // If "errorMsg" is missing, getString throws. The catch only logs it, so no
                    // toast appears.
                    Toast.makeText(this, json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                } else {
                    this.forceDialog = new DialogMsgOpt(this.context, "物料申领成功", "确定", new View.OnClickListener() {
                        public void onClick(View v) {
                            if (v.getId() == R.id.rl_confirm_btn) {
                                MedicalRecordAddActivity.this.forceDialog.dismiss();
                                MedicalRecordAddActivity.this.finish();
                            }
                        }
                    });
                    this.forceDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialogs are dismissed before super.onDestroy so they do not outlive the activity window.
     */
    protected void onDestroy() {
        if (this.existDialog != null) {
            this.existDialog.dismiss();
        }
        if (this.forceDialog != null) {
            this.forceDialog.dismiss();
        }
        super.onDestroy();
    }

    static class MyHandler extends Handler {
        WeakReference<MedicalRecordAddActivity> mActivity;

        MyHandler(MedicalRecordAddActivity mActivity) {
            this.mActivity = new WeakReference(mActivity);
        }

        public void handleMessage(Message msg) {
            MedicalRecordAddActivity theActivity = this.mActivity.get();
            if (theActivity != null) {
                // The loading dialog is hidden for every message before the switch.
                theActivity.hideLoadingDialog();
                switch (msg.what) {
                    case 1:
                        Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                        return;
                    case 2:
                        theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                        return;
                    case 3:
                        // what 3 comes from the worker's catch and carries the network error text
                        // set there.
                        Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        return;
                    case 5:
                        theActivity.hideLoadingDialog();
                        // what 5 is sent once the city tree has been parsed, and opens the picker.
                        // The parse failure code 10 falls to default, so only the dialog is
                        // hidden.
                        theActivity.showLocation();
                        return;
                    // camera permission request
                    case 301:
                        theActivity.showCameraPermissionByBand("上传图片");
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private class sendMsgThread extends Thread {
        private sendMsgThread() {
        }

        public void run() {
            try {
                Map map = new HashMap();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", MedicalRecordAddActivity.this.doctorAccountNo);
                if (MedicalRecordAddActivity.this.memo != null) {
                    map.put("memo", MedicalRecordAddActivity.this.memo);
                } else {
                    map.put("memo", "");
                }
                // By this point address already holds the combined "province cityaddress" string
                // built in startSendMsg.
                map.put("address", MedicalRecordAddActivity.this.address);
                // lookupId is sent as its decimal text, for example 42 becomes "42".
                map.put("lookupId", "" + String.valueOf(MedicalRecordAddActivity.this.lookupId));
                String result = WebRequestUtils.getInstance(MedicalRecordAddActivity.this.getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/saveDoctorMaterial.action", map);
                Log.e("请求返回", result);
                Message msg = MedicalRecordAddActivity.this.handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                MedicalRecordAddActivity.this.handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = MedicalRecordAddActivity.this.handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                MedicalRecordAddActivity.this.handler.sendMessage(msg);
            }
            // Thread.run without a Runnable does nothing. It is only reached after the catch.
            super.run();
        }
    }

    /**
     * The request is asynchronous, and the result comes back through this activity's onSuccess.
     * The flag is cleared there once a reply arrives.
     */
    private void getCityList() {
        this.isloadingCity = true;
        Map<String, String> map = new HashMap();
        map.put("fromAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/getProvincesWithCities.action", map, this);
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(String url, String t) {
        // Replies are told apart by URL, so only the province and city request is handled here.
        if (TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/getProvincesWithCities.action")) {
            Log.e("省", t);
            try {
                this.isloadingCity = false;
                JSONObject json = new JSONObject(t);
                JSONArray provinces = json.getJSONArray("provinces");
                // Entries are appended, not replaced. The request is only issued while
                // provinceList is empty, so the lists start empty.
                for (int i = 0; i < provinces.length(); i++) {
                    this.provinceIdList.add(provinces.getJSONObject(i).getString("locId"));
                    this.provinceList.add(provinces.getJSONObject(i).getString("name"));
                    JSONArray cities = provinces.getJSONObject(i).getJSONArray("cities");
                    ArrayList<String> cityId = new ArrayList();
                    ArrayList<String> name = new ArrayList();
                    for (int j = 0; j < cities.length(); j++) {
                        // The loop looks up the same "cities" array again by index, so it reads
                        // the same objects as cities.getJSONObject(j).
                        cityId.add(provinces.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("locId"));
                        name.add(provinces.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("name"));
                    }
                    this.cityIdLists.add(cityId);
                    this.cityLists.add(name);
                }
                this.handler.sendEmptyMessage(5);
            } catch (JSONException e) {
                // A malformed or partial tree leaves whatever entries were already appended in the
                // lists.
                this.handler.sendEmptyMessage(10);
                e.printStackTrace();
            }
        }
    }

    public void onFailure(String t) {
    }

    private void showLocation() {
        Intent intent = new Intent();
        intent.setClass(this, LocationPickActivity.class);
        // Only the name lists are passed. The ids stay here and are looked up by the indices the
        // picker returns.
        intent.putExtra("isUpdate", true);
        intent.putExtra("provinceList", this.provinceList);
        intent.putExtra("cityLists", this.cityLists);
        startActivityForResult(intent, FLAG_PICK_LOCATION);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned indices default to 0 and are used directly on
        // the parallel lists.
        if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK && data != null) {
            // For example, province 2 and city 0 select provinceList.get(2),
            // cityIdLists.get(2).get(0) and cityLists.get(2).get(0).
            int p = data.getIntExtra("province", 0);
            this.province = this.provinceList.get(p);
            int c = data.getIntExtra("city", 0);
            this.cityId = (String) ((ArrayList) this.cityIdLists.get(p)).get(c);
            this.city = (String) ((ArrayList) this.cityLists.get(p)).get(c);
            // provinceId keeps the value loaded from preferences. Only province, city and cityId
            // are taken from the pick.
            this.cityTV.setText(this.province + " , " + this.city);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
