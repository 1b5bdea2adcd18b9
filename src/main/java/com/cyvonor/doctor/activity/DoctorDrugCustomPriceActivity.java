/*
 * Lets a doctor view and override the selling price of one drug, identified by the drugId intent
 * extra. onCreate reads the doctor's cached profile to learn whether they run a private clinic,
 * then starts a background thread that fetches the drug's price info. That response comes back
 * through MyHandler to afterGetDataSuccess, which fills the views and stores the allowed price
 * bounds and the fallback price. Saving checks the typed price against those bounds, posts it on
 * another thread, and on an ACK response returns the new price to the caller through setResult.
 * Both worker threads report only through handler messages, so every view update runs on the main
 * thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.NumberUtils;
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
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen opened for a result: when a save succeeds, the caller receives newDrugPrice, drugId and
 * customPrice.
 */
public class DoctorDrugCustomPriceActivity extends BaseActivity {
    /**
     * Fields marked with ViewInject are bound to layout views outside this class; those with a
     * click attribute send taps to click(View).
     */
    @ViewInject(id = R.id.tv_drug_name)
    private TextView drugNameTV;
    @ViewInject(id = R.id.tv_drug_spec)
    private TextView drugSpecTV;
    @ViewInject(id = R.id.tv_drug_price)
    private TextView drugPriceTV;
    @ViewInject(id = R.id.tv_supplier)
    private TextView supplierTV;
    @ViewInject(id = R.id.tv_bid_price)
    private TextView bidPriceTV;

    @ViewInject(id = R.id.ll_consult_first)
    private LinearLayout cfLL;
    @ViewInject(click="click",id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;
    private Context context;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    /**
     * Created in onCreate before any worker thread starts, since both threads post through it.
     */
    private DoctorDrugCustomPriceActivity.MyHandler handler;

    private String fromPage = "";

    @ViewInject(id = R.id.ll_consult_set)
    private LinearLayout llConsultSet;
    @ViewInject(id = R.id.et_firstvisit_price)
    private EditText etFirstPrice;
    @ViewInject(id = R.id.tv_firstvisit_tip)
    private TextView tvFirstTip;
    private ListView rewardsLV;
    @ViewInject(id = R.id.ll_split1)
    private View split1;

    private String drugId;

    private TipsAdapter adapter;

    /**
     * firstVisitPrice holds the typed price that updatePrice reads and the update thread sends.
     * oriUnitPrice is the platform price returned to the caller when the field is left blank, and
     * it stays empty if loading never set it.
     */
    private String firstVisitPrice = "", oriUnitPrice = "";
    private String returnVisitPrice = "";

    /**
     * Price bounds from the load response; while one is null, before loading succeeds, updatePrice
     * skips that range check.
     */
    private Double maxPrice = null;
    private Double minPrice = null;
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

    private boolean reload = false;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private DialogMsgOpt tipDialog;

    /**
     * Nonzero means the doctor runs a private clinic, which switches afterGetDataSuccess to the
     * purchase-price display; it is 0 when there is no cached profile or no value.
     */
    private Integer privateClinic = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_drug_price_custom);
        context = this;
        handler = new DoctorDrugCustomPriceActivity.MyHandler(this);

        // The cached doctor profile is stored as JSON under a key that joins doctor and the login
        // name, so a missing login name or profile leaves privateClinic at 0.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                Doctor doctor = gson.fromJson(doctorStr, Doctor.class);
                if (doctor != null) {
                    privateClinic = doctor.getPrivateClinic();
                    if (privateClinic == null) {
                        privateClinic = 0;
                    }
                }
            } catch (JsonSyntaxException e) {
                // Malformed cached JSON is only logged; the screen still loads with privateClinic
                // 0.
                e.printStackTrace();
            }
        }
        // The adapter wraps expressList itself, so initConsultTipsView refills that list in place
        // and then notifies the adapter.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        etFirstPrice.clearFocus();
        // If the extra is absent, drugId is null, and the requests below send the text null
        // because of the string concatenation.
        drugId = getIntent().getStringExtra("drugId");
        // Loading starts at once; minPrice and maxPrice stay null until its response is handled.
        getDoctorDrugPriceInfoThread get = new getDoctorDrugPriceInfoThread();
        get.start();
    }

    /**
     * Shared click handler named in the ViewInject annotations: the back icon closes without
     * setting a result, and the edit button starts a save.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_edit_bank:
                updatePrice();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the typed price on the main thread before starting the save thread; a blank field
     * skips the checks and saves without unitPrice. With bounds of 10 to 20, input 25 is rejected
     * as above the upper limit, 0 or -3 as not positive, and abc as malformed through
     * NumberFormatException, while 15 passes and the thread starts.
     */
    private void updatePrice() {
        firstVisitPrice = etFirstPrice.getText().toString();
        Double price = 0d;
        try {
            if (!UtilString.isBlank(firstVisitPrice)) {
                price = Double.parseDouble(firstVisitPrice);
                if (price <= 0d) {
                    showPopUpDialog("药品价格不能小于0元");
                    return;
                }
                // Bound checks are inclusive: a price equal to minPrice or maxPrice is accepted.
                if (minPrice != null) {
                    if (price < minPrice) {
                        showPopUpDialog("药品价格不能低于下限价格");
                        return;
                    }
                }
                if (maxPrice != null) {
                    if (price > maxPrice) {
                        showPopUpDialog("药品价格不能高于上限价格");
                        return;
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showPopUpDialog("请输入正确的药品价格");
            return;
        }
        updateServiceSettingThread update = new updateServiceSettingThread();
        update.start();
    }

    /**
     * Posts the price synchronously off the main thread. A non-null response is sent as message 1
     * for afterUpdateDataSuccess, while a null response or an exception becomes message 4 carrying
     * toast text.
     */
    private class updateServiceSettingThread extends Thread {
        @Override
        public void run() {
            super.run();
            boolean isSuccess = false;
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("drugId", drugId + "");
                // A blank price is sent without unitPrice, falling back to the default price
                if (!UtilString.isBlank(firstVisitPrice)) {
                    params.put("unitPrice", firstVisitPrice);
                }
                String resultStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-app.example/gateway/saveDoctorDrugPrice.action", params);
                if (resultStr != null) {
                    isSuccess = true;
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("resultStr", resultStr);
                    handler.sendMessage(message);
                } else {
                    errorMsg = "价格更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            if (!isSuccess) {
                Message message = handler.obtainMessage(4);
                message.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }

        }
    }

    /**
     * Reads the save response. errorCode ACK shows the server's errorMsg as a toast and returns to
     * the caller; any other code shows errorMsg in a dialog and keeps the screen open. A response
     * lacking either key throws JSONException, which is only logged.
     */
    private void afterUpdateDataSuccess(String resultStr) {
        try {
            JSONObject json = new JSONObject(resultStr);
            String errorCode = json.getString("errorCode");
            String errorMsg = json.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                gobackToList();
            } else {
                showPopUpDialog(errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the result for the calling screen by reading the field again. A blank entry reports
     * oriUnitPrice with customPrice 0, while typed text reports that text with customPrice 1; for
     * example, 12.5 gives newDrugPrice 12.5 and customPrice 1.
     */
    private void gobackToList() {
        Integer customPrice = 0;
        firstVisitPrice = etFirstPrice.getText().toString();
        if (UtilString.isBlank(firstVisitPrice)) {
            firstVisitPrice = oriUnitPrice;
        } else {
            customPrice = 1;
        }

        Intent intent = new Intent();
        intent.putExtra("newDrugPrice", firstVisitPrice);
        intent.putExtra("drugId", drugId);
        intent.putExtra("customPrice", customPrice);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each call replaces forceDialog with a new dialog whose confirm button dismisses it;
     * onDestroy dismisses the latest one.
     */
    private void showPopUpDialog(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }


    /**
     * Follows the same request pattern as the save thread: a response becomes message 2 for
     * afterGetDataSuccess, and a failure becomes message 4.
     */
    private class getDoctorDrugPriceInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            boolean isSuccess = false;
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("drugId", drugId + "");
                String resultStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-app.example/gateway/getDoctorDrugPriceInfo.action", params);
                if (resultStr != null) {
                    isSuccess = true;
                    Message message = handler.obtainMessage(2);
                    message.getData().putString("resultStr", resultStr);
                    handler.sendMessage(message);
                } else {
                    errorMsg = "获取数据失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            if (!isSuccess) {
                Message message = handler.obtainMessage(4);
                message.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }

        }
    }

    /**
     * Fills the screen from the load response. Keys read with getString or getDouble are required:
     * errorCode, errorMsg, drugName, spec, minPrice, maxPrice, minRate, maxRate and tips. If one
     * is missing, JSONException stops the method there, keeps the views set so far, skips the rest
     * and is only logged.
     */
    private void afterGetDataSuccess(String resultStr) {
        if (UtilString.isBlank(resultStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(resultStr);
            String errorCode = json.getString("errorCode");
            String errorMsg = json.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                String drugName = json.getString("drugName");
                drugNameTV.setText(drugName);

                // Optional prices stay null when their key is absent.
                Double bidPrice = null, unitPrice = null, sellPrice = null, clinicPrice = null;

                if (json.has("unitPrice")) {
                    unitPrice = json.getDouble("unitPrice");
                }
                String spec = json.getString("spec");
                String unit = "";
                if (json.has("unit")) {
                    unit = json.getString("unit");
                    spec += "/" + unit;
                }
                drugSpecTV.setText(spec);
                String manufacturer = "";
                if (json.has("manufacturer")) {
                    manufacturer = json.getString("manufacturer");
                }
                supplierTV.setText(manufacturer);
                if (json.has("clinicPrice")) {
                    clinicPrice = json.getDouble("clinicPrice");
                }
                if (json.has("bidPrice")) {
                    bidPrice = json.getDouble("bidPrice");
                }
                if (json.has("salePrice")) {
                    sellPrice = json.getDouble("salePrice");
                }

                // A missing salePrice enters NumberUtils.numberFormat as 0, and the result stands
                // in for unitPrice when the response gave none.
                sellPrice = NumberUtils.numberFormat(sellPrice == null ? 0D : sellPrice, 2);
                if (unitPrice == null) {
                    unitPrice = sellPrice;
                }

                // The prefilled price drops a trailing .0, so 12.0 shows as 12 and 12.5 stays
                // 12.5; a price of 0 or less leaves the field empty.
                if (unitPrice != null && unitPrice > 0d) {
                    String str = unitPrice + "";
                    if (str != null && str.endsWith(".0")) {
                        str = str.substring(0, str.indexOf(".0"));
                    }
                    etFirstPrice.setText(str);
                } else {
                    etFirstPrice.setText("");
                }

                // Storing the bounds here turns on the range checks in updatePrice.
                minPrice = json.getDouble("minPrice");
                maxPrice = json.getDouble("maxPrice");
                String minRate = json.getString("minRate");
                String maxRate = json.getString("maxRate");
                // Rates arrive as text, and a trailing .0% is trimmed, so 15.0% becomes 15%.
                if (minRate != null && minRate.endsWith(".0%")) {
                    minRate = minRate.substring(0, minRate.indexOf(".0%")) + "%";
                }
                if (maxRate != null && maxRate.endsWith(".0%")) {
                    maxRate = maxRate.substring(0, maxRate.indexOf(".0%")) + "%";
                }
                // Prices appear as Double text, so a bound of 10 shows as 10.0.
                String tip = "下限价格为" + minPrice + "元(" + minRate + ")，上限价格为" + maxPrice + "元(" + maxRate + ")";
                String minPriceStr = minPrice + "";
                String maxPriceStr = maxPrice + "";
                SpannableString msp = new SpannableString(tip);
                // Each bound's text is found in the tip and colored. For minPrice 10.0 and
                // maxPrice 20.0, the spans cover the first occurrence of 10.0 and of 20.0.
                int start = tip.indexOf(minPriceStr);
                if (start >= 0) {
                    int end = start + minPriceStr.length();
                    msp.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!UtilString.isBlank(maxPriceStr)) {
                    start = tip.indexOf(maxPriceStr);
                    if (start >= 0) {
                        int end = start + maxPriceStr.length();
                        msp.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                tvFirstTip.setText(msp);
                // When privateClinic is 0, the platform sale price is shown and oriUnitPrice takes
                // its trimmed text. Otherwise the purchase price is shown, oriUnitPrice takes the
                // untrimmed sale price, and the bounds tip is hidden. In both cases oriUnitPrice
                // is set only when the displayed price is above 0.
                if (privateClinic == 0) {
                    if (sellPrice != null && sellPrice > 0d) {
                        String str = sellPrice + "";
                        if (str != null && str.endsWith(".0")) {
                            str = str.substring(0, str.indexOf(".0"));
                        }
                        oriUnitPrice = str;
                        drugPriceTV.setText("平台售价 ¥" + str + "元");
                        drugPriceTV.setVisibility(View.VISIBLE);
                    } else {
                        drugPriceTV.setVisibility(View.GONE);
                    }
                } else {
                    clinicPrice = NumberUtils.numberFormat(clinicPrice == null ? 0D : clinicPrice, 2);
                    if (clinicPrice != null && clinicPrice > 0d) {
                        String str = clinicPrice + "";
                        if (str != null && str.endsWith(".0")) {
                            str = str.substring(0, str.indexOf(".0"));
                        }
                        oriUnitPrice = sellPrice + "";
                        drugPriceTV.setText("采购价：" + str + "元");
                        drugPriceTV.setVisibility(View.VISIBLE);
                    } else {
                        drugPriceTV.setVisibility(View.GONE);
                    }
                    tvFirstTip.setVisibility(View.GONE);
                }

                // The hospital bid price is shown as raw Double text, without the .0 trimming used
                // above.
                if (bidPrice != null && bidPrice > 0d) {
                    bidPriceTV.setText("医院中标价：" + bidPrice + "元");
                    bidPriceTV.setVisibility(View.VISIBLE);
                } else {
                    bidPriceTV.setVisibility(View.GONE);
                }

                // tips holds a JSON array string that becomes the explanation list under the form.
                String tipsInfo = json.getString("tips");
                initConsultTipsView(tipsInfo);
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds expressList from the tips array as a group header followed by one row per entry,
     * with its title and optional keyword and keyword2, each defaulting to empty. An empty array
     * leaves the list empty, and a parse error partway keeps the rows added so far; both paths
     * notify the adapter. Input that Util.isEmpty reports as empty returns before the list is
     * touched.
     */
    private void initConsultTipsView(String tips) {
        if (Util.isEmpty(tips)) {
            return;
        }
        try {
            expressList.clear();
            JSONArray json = new JSONArray(tips);
            if (json.length() > 0) {
                ExpressInfo one = new ExpressInfo();
                one.setContent("说明：");
                one.setGroup(true);
                expressList.add(one);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject tipJson = json.getJSONObject(i);
                    String title = tipJson.getString("title");
                    String keyword = "";
                    if (tipJson.has("keyword")) {
                        keyword = tipJson.getString("keyword");
                    }
                    String keyword2 = "";
                    if (tipJson.has("keyword2")) {
                        keyword2 = tipJson.getString("keyword2");
                    }
                    ExpressInfo item = new ExpressInfo();
                    if (title == null) {
                        title = "";
                    }
                    item.setContent(title);
                    item.setGroup(false);
                    item.setKeyword(keyword);
                    item.setKeyword2(keyword2);
                    expressList.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive, and
     * a message arriving after the activity is collected is dropped. Because it is created on the
     * main thread, handleMessage runs there, which lets the worker threads update views.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorDrugCustomPriceActivity> mActivity;

        MyHandler(DoctorDrugCustomPriceActivity activity) {
            mActivity = new WeakReference<DoctorDrugCustomPriceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorDrugCustomPriceActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // The loading dialog is hidden for every message code, success or error.
            theActivity.hideLoadingDialog();
            String resultStr = "";
            // Codes: 1 is the save response, 2 the load response, and 4 error text shown as a
            // toast; other codes do nothing beyond hiding the dialog.
            switch (msg.what) {
                case 1:
                    resultStr = msg.getData().getString("resultStr");
                    theActivity.afterUpdateDataSuccess(resultStr);
                    break;
                case 2:
                    resultStr = msg.getData().getString("resultStr");
                    theActivity.afterGetDataSuccess(resultStr);
                    break;
                case 4:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Dismisses the dialogs held in existDialog and forceDialog before the activity is destroyed,
     * so their windows are not left attached to it.
     */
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

}
