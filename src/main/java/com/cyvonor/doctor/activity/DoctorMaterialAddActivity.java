/*
 * Lets a doctor request a material shipment: it shows the doctor's name and phone from a
 * Gson-stored profile, restores the last mailing choices saved for this account, asks the server
 * for the doctor's last material address and loads the province-city-county tree. Blocking
 * requests run on plain threads and post their replies to MyHandler, which holds the activity
 * weakly and dispatches by message code to the after* methods on the main thread. The city tree
 * arrives instead through the WebRequestUtils callback methods. Location picking goes through
 * CityCountyPickActivity, whose returned indices are mapped back to ids through parallel lists,
 * and submission is confirmed in a dialog, validated, saved to preferences and then posted.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.JsonUtil;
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

/**
 * Implements the web-request callback only for the city-tree load; onSuccess checks the URL, so
 * any other asynchronous reply routed here is ignored.
 */
public class DoctorMaterialAddActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.et_address)
    private EditText addressET;
    @ViewInject(click = "click", id = R.id.tv_auto_address)
    private TextView autofillTV;
    /**
     * Selected names, filled from preferences, the picker, the saved-address reply or the parse
     * reply; a blank city blocks submission.
     */
    private String city;
    private String county;
    private String province;
    @ViewInject(id = R.id.tv_city)
    private TextView cityTV;
    private Context context;
    @ViewInject(id = R.id.et_copyAddress)
    private EditText copyAddressET;
    @ViewInject(id = R.id.ll_auto_address)
    private LinearLayout copyAddressLL;
    @ViewInject(click = "click", id = R.id.rl_copy_address)
    private RelativeLayout copyAddressRL;
    @ViewInject(id = R.id.tv_doctor)
    private TextView doctorInfoTV;
    /**
     * Kept as a field so the confirm dialog can be dismissed from inside its own listener and
     * again in onDestroy.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private MyHandler handler;
    @ViewInject(id = R.id.iv_jiantou)
    private ImageView jiantouIV;
    /**
     * Material id from the launching intent; it is -1 when the extra is absent, and startSendMsg
     * refuses to send in that case.
     */
    private Long lookupId;
    private String memo;
    @ViewInject(id = R.id.et_content)
    private EditText memoET;
    private String parseAddress;//地址自动识别地址
    @ViewInject(click = "click", id = R.id.rl_city)
    private RelativeLayout selectCityRL;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    public ArrayList<ArrayList<String>> cityLists;//城市列表
    public boolean isloadingCity = false;//true表示正在加载城市列表
    public ArrayList<String> provinceList;//省份列表
    private static final int FLAG_PICK_LOCATION = 8;//城市选择flag
    private boolean onlyLoading = true;//首次进入时只需加载数据 为true表示首次进入 为false表示点击了城市选择
    /**
     * Holds the typed street text, but startSendMsg overwrites it with the combined province, city
     * and street string just before the send thread reads it.
     */
    private String address;
    private SharedPreferences sharedata;
    /**
     * Ids are added to the submit request only when non-blank; townId is set by the picker, the
     * saved-address reply or the parse reply and is not stored in preferences.
     */
    private String cityId;
    private String townId;
    private String provinceId;
    /**
     * Login name from preferences; it suffixes every per-account preference key and is sent as
     * fromAccountNo, and is empty when no login was stored.
     */
    private String doctorAccountNo;
    /**
     * Parallel to cityLists: cityIdLists.get(p).get(c) is the id of the city named
     * cityLists.get(p).get(c).
     */
    private ArrayList<ArrayList<String>> cityIdLists;
    private HashMap<String, ArrayList<String>> cityCountyMap;//cityMap key为市 vlaue 为该市下的区县
    private HashMap<String, ArrayList<String>> cityCountyIdMap;//cityMap key为市 vlaue 为该市下的区县ID
    private ArrayList<String> provinceIdList;//省份id列表
    /**
     * 0 means the paste panel is hidden, 1 means shown; only showCopyAddress flips it.
     */
    private Integer showCopy = 0;//地址粘贴框是否显示

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_material_add);

        context = this;
        handler = new MyHandler(this);

        provinceList = new ArrayList<>();
        cityLists = new ArrayList<>();

        provinceIdList = new ArrayList<>();
        cityIdLists = new ArrayList<>();

        cityCountyMap = new HashMap<>();//cityMap key为市 vlaue 为该市下的区县
        cityCountyIdMap = new HashMap<>();//cityMap key为市 vlaue 为该市下的区县ID

        // Keys are the base name plus the login, so login "doc01" reads "cityIddoc01" and
        // "addressdoc01".
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        provinceId = sharedata.getString("provinceId" + doctorAccountNo, "");
        cityId = sharedata.getString("cityId" + doctorAccountNo, "");
        address = sharedata.getString("address" + doctorAccountNo, "");
        province = sharedata.getString("provinceName" + doctorAccountNo, "");
        city = sharedata.getString("cityName" + doctorAccountNo, "");
        // The label is set only when a city name was stored, in the form "province , city".
        if (!UtilString.isBlank(city)) {
            cityTV.setText(province + " , " + city);
        }
        if (!UtilString.isBlank(address)) {
            addressET.setText(address);
        }

        Intent intent = getIntent();
        // -1L is the default when the caller passed no lookupId.
        lookupId = intent.getLongExtra("lookupId", -1L);

        String doctorToJson = sharedata.getString("doctor" + doctorAccountNo, "");
        Doctor doctor;
        // A missing profile leaves the doctor line unchanged, and malformed JSON is only logged.
        if (!doctorToJson.equals("")) {

            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorToJson, Doctor.class);
                if (doctor != null) {
                    String doctorInfo = doctor.getName() + " " + doctor.getMobile();
                    doctorInfoTV.setText(doctorInfo);
                }
            } catch (JsonSyntaxException je) {
                je.printStackTrace();
            }
        }

        // The saved-address request starts before the city load, and its reply replaces the
        // choices restored from preferences above.
        new getDoctorAddressThread().start();

        // With onlyLoading true, a successful load only fills the lists and does not open the
        // picker.
        onlyLoading = true;//首次进入
        getCityList();
    }

    /**
     * Bound as the click handler through the click attribute of each injected view.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback://退回
                finish();
                break;
            case R.id.tv_startchat://发送
                sendMsg();
                break;
            case R.id.rl_copy_address:
                showCopyAddress();
                break;
            case R.id.tv_auto_address:
                gotoParseAddress();
                break;
            case R.id.rl_city://选择城市
                // A new load starts only when none is running and the lists are still empty, as
                // after a failed first load; onlyLoading false makes afterLoadingCity open the
                // picker when the data arrives. Otherwise showLocation runs at once, which toasts
                // a load failure if a load is still running with empty lists.
                if (!isloadingCity && (provinceList == null || provinceList.size() <= 0)) {
                    showLoadingDialog();
                    onlyLoading = false;
                    getCityList();
                } else {
                    showLocation();
                }
                break;
        }
    }

    /**
     * 解析地址
     */
    private void gotoParseAddress() {
        // Blank pasted text only shows a toast and sends nothing.
        parseAddress = copyAddressET.getText().toString();
        if (UtilString.isBlank(parseAddress)) {
            Toast.makeText(context, "请输入要识别的地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog is hidden by MyHandler when message 7 or 3 arrives.
        showLoadingDialog("解析中");
        new parseAddressThread().start();
    }

    /**
     * Toggles the paste panel and its arrow icon; afterParseAddress also calls it, so a successful
     * parse flips the panel, collapsing it when it was open.
     */
    private void showCopyAddress() {
        if (showCopy == 0) {
            showCopy = 1;
            copyAddressLL.setVisibility(View.VISIBLE);
            jiantouIV.setImageDrawable(context.getResources().getDrawable(R.drawable.shou_3x));
        } else {
            showCopy = 0;
            copyAddressLL.setVisibility(View.GONE);
            jiantouIV.setImageDrawable(context.getResources().getDrawable(R.drawable.zhan_3x));
        }
    }

    private void sendMsg() {
        // Only the confirm button leads to startSendMsg; cancel just closes the dialog.
        existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startSendMsg();

                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();

                        break;
                }
            }
        });
        existDialog.show();
    }

    private void startSendMsg() {
        // Checks run in order lookupId, city, address, and the first failure shows its toast and
        // stops; the null test covers the boxed Long.
        if (lookupId == null || lookupId == -1) {
            Toast.makeText(context, "请选择申领物料", Toast.LENGTH_SHORT).show();
            return;
        }
        // Memo is read before validation but may be empty; the send thread turns null into "".
        memo = memoET.getText().toString();
        if (UtilString.isBlank(city)) {
            Toast.makeText(context, "请选择邮寄城市", Toast.LENGTH_SHORT).show();
            return;
        }
        address = addressET.getText().toString();
        if (UtilString.isBlank(address)) {
            Toast.makeText(context, "请输入邮寄地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // Choices are saved before the request, so they are remembered even if the send fails; the
        // saved address is the street text alone, not the combined string built next.
        sharedata.edit().putString("provinceId" + doctorAccountNo, provinceId).putString("cityId" + doctorAccountNo, cityId).putString("provinceName" + doctorAccountNo, province).putString("cityName" + doctorAccountNo, city)
                .putString("address" + doctorAccountNo, addressET.getText().toString()).commit();
        // Example: province "P", city "C" and street "S" give "P CS", with no separator between
        // city and street.
        address = province + " " + city + address;
        showLoadingDialog("发送中");
        new sendMsgThread().start();
    }

    /**
     * 加载城市列表后
     */
    private void afterLoadingCity() {
        // Opens the picker only when the load was started by a tap on the city row.
        if (!onlyLoading) {
            showLocation();
        }
    }

    private void afterGetDataSuccess(String resultJsonStr) {
        // An empty reply does nothing; the loading dialog was already hidden by the handler.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===", resultJsonStr);

        JSONObject jo;
        try {
            jo = new JSONObject(resultJsonStr);
            String errorCode = jo.getString("errorCode");
            // Any code other than "ACK" shows the server's errorMsg; a missing errorCode or
            // errorMsg key throws JSONException, which is only logged.
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {//NAK
                String errorMsg = jo.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                //成功
                forceDialog = new DialogMsgOpt(context, "物料申领成功", "确定", new View.OnClickListener() {

                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                finish();
                                break;
                        }
                    }
                });
                forceDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送消息
     */
    private class sendMsgThread extends Thread {

        /**
         * Runs off the main thread; a reply is posted as message 2, and any exception during the
         * request is posted as message 3 with a network-error text.
         */
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);//发送者
                map.put("memo", memo == null ? "" : memo);
                map.put("address", address);
                map.put("lookupId", "" + String.valueOf(lookupId));

                if (UtilString.isNotBlank(provinceId)) {
                    map.put("provinceId", provinceId);//省
                }
                if (UtilString.isNotBlank(cityId)) {
                    map.put("cityId", cityId);//市
                }
                if (UtilString.isNotBlank(townId)) {
                    map.put("countyId", townId);//县
                }

                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/saveDoctorMaterial.action", map);//同步
                Log.e("请求返回", resultStr);
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            // Thread.run does nothing here because the thread was created without a Runnable.
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses dialogs that may still be showing so they are not left attached to a destroyed
        // activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onFailure(String errorMsg) {
        // Clears the flag so a later tap can retry; message 10 has no case, but MyHandler hides
        // the loading dialog for every message.
        isloadingCity = false;
        handler.sendEmptyMessage(10);//加载失败
    }

    /**
     * 获取城市列表
     */
    private void getCityList() {

        // Prevents overlapping loads; the result comes back through onSuccess or onFailure.
        if (isloadingCity) {
            Toast.makeText(context, "城市加载中", Toast.LENGTH_SHORT).show();

            return;
        }
        isloadingCity = true;

        Map<String, String> params = new HashMap<>();
        params.put("fromAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/getAllLocs.action", params, this);

    }

    @Override
    public void onSuccess(String url, String json) {

        // Only the city-tree URL is handled; the flag is cleared inside this branch.
        if (TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/getAllLocs.action")) {
            Log.e("省", json);
            try {

                JSONObject jo = new JSONObject(json);
                JSONArray provinceArray = jo.getJSONArray("provinces");
                // Fills the parallel lists by index: province i has name provinceList[i], id
                // provinceIdList[i], city names cityLists[i] and city ids cityIdLists[i].
                for (int i = 0; i < provinceArray.length(); i++) {

                    JSONObject provinceObject = provinceArray.getJSONObject(i);
                    provinceIdList.add(provinceObject.getString("locId"));
                    provinceList.add(provinceObject.getString("name"));
                    JSONArray cityArray = provinceObject.getJSONArray("cities");
                    ArrayList<String> cityIdList = new ArrayList<String>();//每个省份下的城市
                    ArrayList<String> temp = new ArrayList<String>();//每个省份下的城市
                    for (int j = 0; j < cityArray.length(); j++) {
                        JSONObject cityObject = cityArray.getJSONObject(j);
                        cityIdList.add(cityObject.getString("locId"));
                        String t = cityObject.getString("name");
                        temp.add(t);
                        JSONArray countyArray = cityObject.getJSONArray("counties");
                        ArrayList<String> countyName = new ArrayList<>();
                        ArrayList<String> countyIds = new ArrayList<>();
                        for (int k = 0; k < countyArray.length(); k++) {
                            JSONObject countyObject = countyArray.getJSONObject(k);
                            String name = countyObject.getString("name");
                            String locId = countyObject.getString("locId");
                            countyName.add(name);
                            countyIds.add(locId);
                        }
                        // Counties are keyed by city name alone, so a city name repeated across
                        // provinces keeps only the counties of the last one parsed.
                        cityCountyMap.put(t, countyName);
                        cityCountyIdMap.put(t, countyIds);
                    }
                    cityIdLists.add(cityIdList);
                    cityLists.add(temp);
                }
                handler.sendEmptyMessage(5);//加载成功

            } catch (JSONException e) {
                // On a parse error the lists keep whatever provinces were added before it.
                handler.sendEmptyMessage(10);//加载失败
                e.printStackTrace();
            }
            isloadingCity = false;
        }
    }

    private void showLocation() {

        // Empty lists mean no usable data, either because loading failed or because it is still
        // running.
        if (provinceList == null || provinceList.size() <= 0 || cityLists == null || cityLists.size() <= 0) {

            Toast.makeText(context, "城市数据加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, CityCountyPickActivity.class);
        // Only names and the county map are sent; the picker returns indices and a county name,
        // which onActivityResult maps back to ids.
        intent.putExtra("isUpdate", true);
        intent.putExtra("provinceList", provinceList);
        intent.putExtra("cityLists", cityLists);
        intent.putExtra("cityCountyMap", cityCountyMap);//把MAP数据传过去给CityPicker做准备
        startActivityForResult(intent, FLAG_PICK_LOCATION);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled picks or results without data leave the current selection unchanged.
        if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK && data != null) {//选择城市或县

            try {
                String selectCounty = data.getStringExtra("county");
                // A result without a county name is ignored completely, including its province and
                // city indices.
                if (UtilString.isNotBlank(selectCounty)) {

                    county = selectCounty;

                    // Missing indices default to 0, the first province or city.
                    int provinceIndex = data.getIntExtra("province", 0);
                    province = provinceList.get(provinceIndex);
                    provinceId = provinceIdList.get(provinceIndex);

                    int cityIndex = data.getIntExtra("city", 0);
                    cityId = cityIdLists.get(provinceIndex).get(cityIndex);
                    city = cityLists.get(provinceIndex).get(cityIndex);

                    // Linear search from county name to id; when no name matches, townId keeps its
                    // previous value.
                    ArrayList<String> counties = cityCountyMap.get(city);
                    ArrayList<String> countyIds = cityCountyIdMap.get(city);
                    for (int i = 0; i < counties.size(); i++) {
                        String t = counties.get(i);
                        if (county.equals(t)) {
                            townId = countyIds.get(i);
                            break;
                        }
                    }
                    // The label here separates city and county with a bare comma, unlike the " , "
                    // used for province and city.
                    cityTV.setText(province + " , " + city + "," + county);
                }

            } catch (Exception e) {
            }
        }
        // Called after handling so the base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the doctor's last material address; only a non-empty reply is posted as message 6,
     * and failures are only logged.
     */
    private class getDoctorAddressThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getDoctorMaterialAddress.action", map);//同步
                if (resultStr != null && resultStr.length() > 0) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            super.run();
        }
    }

    /**
     * 获取医生最后一次的地址
     *
     * @param resultJsonStr
     */
    private void afterDoctorAddress(String resultJsonStr) {

        // Blank replies or replies without a "data" object leave the current choices untouched.
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        Log.e("解析地址", resultJsonStr);

        try {
            JSONObject jo = new JSONObject(resultJsonStr);

            JSONObject doctorMaterialAddress = null;
            if (jo.has("data")) {
                doctorMaterialAddress = jo.getJSONObject("data");
            }
            if (doctorMaterialAddress == null) {
                return;
            }
            // All seven values come from the "data" object and replace the fields without being
            // saved to preferences.
            province = JsonUtil.getJsonStr(doctorMaterialAddress, "provinceName");
            city = JsonUtil.getJsonStr(doctorMaterialAddress, "cityName");
            county = JsonUtil.getJsonStr(doctorMaterialAddress, "countyName");

            provinceId = JsonUtil.getJsonStr(doctorMaterialAddress, "provinceId");
            cityId = JsonUtil.getJsonStr(doctorMaterialAddress, "cityId");
            townId = JsonUtil.getJsonStr(doctorMaterialAddress, "countyId");

            address = JsonUtil.getJsonStr(doctorMaterialAddress, "address");

            // Builds "province city county " from the non-blank parts, each with a trailing space:
            // province "P", blank city and county "X" give "P X ".
            String addressTV = "";
            if (UtilString.isNotBlank(county)) {
                addressTV += (county + " ");
            }
            if (UtilString.isNotBlank(city)) {
                addressTV = (city + " ") + addressTV;
            }
            if (UtilString.isNotBlank(province)) {
                addressTV = (province + " ") + addressTV;
            }
            cityTV.setText(addressTV);

            addressET.setText(address);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Sends the pasted text for recognition; a non-empty reply becomes message 7, while an empty
     * reply or exception becomes message 3 with a network-error text.
     */
    private class parseAddressThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("address", parseAddress);
                String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/parseAddresss.action", map);//同步
                if (resultStr != null && resultStr.length() > 0) {
                    Message msg = handler.obtainMessage(7);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(3);
                    msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * 地址识别
     *
     * @param resultJsonStr
     */
    private void afterParseAddress(String resultJsonStr) {
        // Blank replies are dropped; the loading dialog was already hidden by the handler.
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        Log.e("解析地址", resultJsonStr);

        try {
            JSONObject jo = new JSONObject(resultJsonStr);

            // A missing or non-ACK errorCode returns silently, with no toast and the fields
            // unchanged.
            if (!jo.has("errorCode") || !"ACK".equals(jo.getString("errorCode"))) {

                return;
            }

            // Unlike the saved-address reply, these values are read from the top level of the
            // reply object.
            province = JsonUtil.getJsonStr(jo, "provinceName");
            city = JsonUtil.getJsonStr(jo, "cityName");
            county = JsonUtil.getJsonStr(jo, "countyName");
            provinceId = JsonUtil.getJsonStr(jo, "provinceId");
            cityId = JsonUtil.getJsonStr(jo, "cityId");
            townId = JsonUtil.getJsonStr(jo, "countyId");

            address = JsonUtil.getJsonStr(jo, "address");

            // Same label rule as afterDoctorAddress: non-blank parts joined by spaces with a
            // trailing space.
            String addressTV = "";
            if (UtilString.isNotBlank(county)) {
                addressTV += (county + " ");
            }
            if (UtilString.isNotBlank(city)) {
                addressTV = (city + " ") + addressTV;
            }
            if (UtilString.isNotBlank(province)) {
                addressTV = (province + " ") + addressTV;
            }

            cityTV.setText(addressTV);

            addressET.setText(address);

            Toast.makeText(context, "地址识别成功", Toast.LENGTH_SHORT).show();

            showCopyAddress();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Static, and holding the activity only weakly, so queued messages do not keep a closed screen
     * alive.
     */
    static class MyHandler extends Handler {

        WeakReference<DoctorMaterialAddActivity> mActivity;

        MyHandler(DoctorMaterialAddActivity activity) {

            mActivity = new WeakReference<DoctorMaterialAddActivity>(activity);
        }

        public void handleMessage(android.os.Message msg) {

            final DoctorMaterialAddActivity theActivity = mActivity.get();

            // Messages arriving after the activity was collected are dropped.
            if (theActivity == null) {

                return;
            }

            // Runs before the switch, so every message, including codes with no case such as 10,
            // hides the loading dialog.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1://修改成功
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Result of the submit request posted by sendMsgThread.
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3://网络异常
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 5://城市加载成功
                    theActivity.hideLoadingDialog();
                    // afterLoadingCity opens the picker only for a tap-triggered load.
                    theActivity.afterLoadingCity();
                    break;
                case 6://加载地址成功
                    // Reply of getDoctorAddressThread, posted only when non-empty.
                    theActivity.afterDoctorAddress(msg.getData().getString("resultJsonStr"));
                    break;
                case 7://解析地址
                    // Reply of parseAddressThread, posted only when non-empty.
                    theActivity.afterParseAddress(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
