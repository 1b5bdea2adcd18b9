/*
 * Collects usage, dosage, remark, number of doses and inquiry fee for a prescription that arrives
 * as a JSON string, then asks the server to price it before moving to a confirmation screen.
 * onCreate copies the launching intent's extras into fields and views. It loads the usage and
 * dosage option lists from SharedPreferences keyed by processingWay, or starts background threads
 * that fetch and cache them. A one-dose price is fetched on open and shown truncated by sub. The
 * buy button validates the inputs and starts a full pricing thread; the handler then either opens
 * the confirmation screen or shows a toast, and that screen's result is forwarded back to the
 * caller.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeUsageZYActivity extends BaseActivity {

    private String dataJson; //处方json字符串
    /**
     * The launching intent is kept and reused: both the back action and handler case 2 put their
     * extras onto this same object before passing it on.
     */
    private Intent intent;
    private SharedPreferences sharedata;
    private String diagnosis;//诊断结果
    private String recordContent;//诊断记录
    private String usage;//用法
    private String dosage;//用量
    private String remark;//备注
    private String doctorAccountNo;
    private String prescriptionName;
    /**
     * Number of doses. 0 means none was given; initView then shows an empty field instead of "0".
     */
    private int qty;
    private String processWay = "";
    private List<String> usageList;
    private List<String> dosageList;
    /**
     * Its default is replaced in onCreate by the intent's value, and it is forced back to "0" for
     * drug type "KLJ". It is also the suffix of the cache keys for usage and dosage.
     */
    private String processingWay = "0";
    /**
     * Raw fee text from the intent, shown in the fee field as is.
     */
    private String inquiryFee2;
    /**
     * Fee parsed from the field at buy time and sent as a number; it stays 0 when the text does
     * not parse.
     */
    private int inquiryFee;
    private String drugType;
    private String patientAccountNo;
    /**
     * Taken from the "common" extra; when true the pricing request also carries the prescription
     * name.
     */
    private boolean addToCommon = false;

    /**
     * Editable prescription name; it is read back into prescriptionName only when buy is pressed.
     */
    @ViewInject(id = R.id.prescription_name_et)
    private EditText mCommonTV;
    @ViewInject(click = "click", id = R.id.amount_et)
    private EditText mAmountTV;
    @ViewInject(click = "click", id = R.id.remarks_tv)
    private TextView mRemarkTV;
    @ViewInject(click = "click", id = R.id.dosage_tv)
    private TextView mDosageTV;
    @ViewInject(click = "click", id = R.id.usage_tv)
    private TextView mUsageTV;
    @ViewInject(click = "click", id = R.id.remarks_rl)
    private RelativeLayout mRemarkRL;
    @ViewInject(click = "click", id = R.id.dosage_rl)
    private RelativeLayout mDosageRL;
    @ViewInject(click = "click", id = R.id.usage_rl)
    private RelativeLayout mUsageRL;

    /**
     * Filled by handler message 1 with the truncated one-dose price.
     */
    @ViewInject(id =R.id.UnitPrice_et)
    private TextView unitPriceET;

    @ViewInject(id = R.id.amount_rl)
    private RelativeLayout mAmountRL;
    @ViewInject(click = "click", id = R.id.diagnosis_fee_rl)
    private RelativeLayout mDiagnosisFeeRL;
    @ViewInject(id = R.id.inquiryFee_et)
    private EditText mDiagnosisFeeTV;
    @ViewInject(click = "click", id = R.id.buy_btn)
    private Button buyBtn;
    @ViewInject(click = "click", id = R.id.add_common_rl)
    private RelativeLayout mAddRL;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_usage_zy);

        intent = getIntent();
        dataJson = intent.getStringExtra("dataJson");
        diagnosis = intent.getStringExtra("diagnosis");
        recordContent = intent.getStringExtra("recordContent");

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        processingWay = intent.getStringExtra("processingWay");
        inquiryFee2 = intent.getStringExtra("inquiryFee");
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        addToCommon = intent.getBooleanExtra("common",false);
        if(diagnosis == null){
            diagnosis = "";
        }
        remark = intent.getStringExtra("remark");
        if ( remark == null) {
            remark = "";
        }
        usage = intent.getStringExtra("usage");
        if (usage == null) {
            usage = "";
        }
        dosage = intent.getStringExtra("dosage");
        if (dosage == null) {
            dosage = "";
        }
        prescriptionName = intent.getStringExtra("prescriptionName");
        if (prescriptionName == null) {
            prescriptionName = "";
        }
        qty = intent.getIntExtra("qty", 0);
        drugType = intent.getStringExtra("drugType");
        // For "KLJ", key suffix "0" is used for both caches and requests, whatever processingWay
        // the intent carried.
        if(TextUtils.equals("KLJ",drugType)){
            processingWay = "0";
        }
        usageList = new ArrayList<String>();
        dosageList = new ArrayList<String>();

        initView();

        // With processingWay "0" the key is "usageInfo0". When nothing is cached, the fetch thread
        // fills usageList later, and until then a tap on usage does nothing because the list is
        // still empty.
        String result = sharedata.getString("usageInfo" + processingWay, "");
        if (TextUtils.isEmpty(result)) {
            GetUsageThread getUsageThread = new GetUsageThread();
            getUsageThread.start();
        } else {
            Log.e("用法", "本地数据");
            try {
                JSONArray jsonArray = new JSONArray(result);
                int dateLength = jsonArray.length();
                // Only a non-empty list is cached, so an empty server reply is asked for again
                // on a later open.
                if (dateLength > 0) {
                    usageList.clear();
                    for (int i = 0; i < dateLength; i++) {
                        usageList.add(jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same cache-or-fetch step as for usage, under keys such as "dosageInfo0" and into
        // dosageList.
        String result2 = sharedata.getString("dosageInfo" + processingWay, "");
        if (TextUtils.isEmpty(result2)) {
            GetDosageThread getDosageThread = new GetDosageThread();
            getDosageThread.start();
        } else {
            Log.e("用量", "本地数据");
            try {
                JSONArray jsonArray = new JSONArray(result2);
                int dateLength = jsonArray.length();
                if (dateLength > 0) {
                    dosageList.clear();
                    for (int i = 0; i < dateLength; i++) {
                        dosageList.add(jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Prices a single dose on every open, so the unit price field is filled even before the
        // user enters a quantity.
        new GetPriceThread().start();
    }

    //设置view
    private void initView() {

        // The buy action treats empty quantity text as missing, so 0 is shown as empty text.
        if (qty == 0) {
            mAmountTV.setText("");
        } else {
            mAmountTV.setText("" + qty);
        }

        mDiagnosisFeeTV.setText(inquiryFee2);

        mUsageTV.setText(usage);
        mDosageTV.setText(dosage);
        mRemarkTV.setText(remark);
        mCommonTV.setText(prescriptionName);
    }


    //设置点击监听
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.diagnosis_rl:
            case R.id.diagnosis_tv:
                intent.putExtra("number", false);
                intent.putExtra("title", "请输入诊断结果");
                intent.putExtra("content", diagnosis);
                intent.setClass(this, EditActivity.class);
                startActivityForResult(intent, 2);
                break;
            // Request code 3 brings the edited text back into remark.
            case R.id.remarks_rl:
            case R.id.remarks_tv:
                intent.putExtra("number", false);
                intent.putExtra("title", "请输入备注内容");
                intent.putExtra("isWide", true);
                intent.putExtra("content", remark);
                intent.setClass(this, EditActivity.class);
                startActivityForResult(intent, 3);
                break;
            case R.id.usage_rl:
            case R.id.usage_tv:
                // With no options loaded yet, the picker is not opened.
                if (usageList.size() == 0) {
                    return;
                }
                intent.putExtra("list", (Serializable) usageList);
                intent.putExtra("title", "请选择用法");
                // Index of the current usage in the list, or -1 when it is absent; e.g. usage
                // equal to the third entry gives 2.
                int selection = -1;
                if (usage != null && usageList.contains(usage)) {
                    int countU = usageList.size();
                    for (int i = 0; i < countU; i++) {
                        if (usage.equals(usageList.get(i))) {
                            selection = i;
                            break;
                        }
                    }
                }
                intent.putExtra("selection", selection);
                intent.setClass(this, StringSelectActivity.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.dosage_rl:
            case R.id.dosage_tv:
                if (dosageList.size() == 0) {
                    return;
                }
                intent.putExtra("list", (Serializable) dosageList);
                intent.putExtra("title", "请选择用量");
                selection = -1;
                if (dosage != null && dosageList.contains(dosage)) {
                    int countD = dosageList.size();
                    for (int i = 0; i < countD; i++) {
                        if (dosage.equals(dosageList.get(i))) {
                            selection = i;
                            break;
                        }
                    }
                }
                intent.putExtra("selection", selection);
                intent.setClass(this, StringSelectActivity.class);
                startActivityForResult(intent, 6);
                break;
            // Checks run in order: usage, then dosage, then quantity text. The first one that
            // fails shows its own toast and nothing is sent.
            case R.id.buy_btn:
                if (usage != null && !usage.equals("")) {
                    if (dosage != null && !dosage.equals("")) {
                        String qtyStr = mAmountTV.getText().toString();
                        if (qtyStr != null && !"".equals(qtyStr)) {
                            qty = 0;
                            try {
                                // "3" gives 3, but non-numeric text leaves qty at 0, so the check
                                // below rejects it with the same toast as empty text.
                                qty = Integer.valueOf(qtyStr);
                            } catch (NumberFormatException e) {
                            }
                            if (qty < 1) {
                                Toast.makeText(PrescribeUsageZYActivity.this, "请输入处方付数", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Blank or whitespace-only fee text counts as "0"; e.g. "15" parses to
                            // 15, and unparsable text leaves inquiryFee at 0.
                            String inquiryFeeStr = mDiagnosisFeeTV.getText().toString();
                            if (inquiryFeeStr == null || "".equals(inquiryFeeStr.trim()) ){
                                inquiryFeeStr = "0";
                            }

                            inquiryFee = 0;
                            try {
                                inquiryFee = Integer.valueOf(inquiryFeeStr);
                            } catch (NumberFormatException e) {
                            }

                            prescriptionName = mCommonTV.getText().toString();
                            if ( prescriptionName == null){
                                prescriptionName = "";
                            }

                            // Pricing runs off the main thread; its outcome comes back through
                            // handler messages 2, 3 or 4.
                            new GetPriceThreads().start();
                        } else {
                            Toast.makeText(PrescribeUsageZYActivity.this, "请输入处方付数", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PrescribeUsageZYActivity.this, "请输入用量", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PrescribeUsageZYActivity.this, "请输入用法", Toast.LENGTH_SHORT).show();
                }
                break;
            // Hands the current inputs back to the caller with result code 51 and closes, without
            // pricing.
            case R.id.toback:
                this.intent.putExtra("usage", usage);
                this.intent.putExtra("dosage", dosage);
                this.intent.putExtra("diagnosis", diagnosis);
                this.intent.putExtra("recordContent", recordContent);
                this.intent.putExtra("remark", remark);
                if (!TextUtils.isEmpty(mAmountTV.getText().toString())) {
                    // Non-numeric text is skipped here, the same as empty text.
                    try {
                        this.intent.putExtra("qty", Integer.valueOf(mAmountTV.getText().toString()));
                    } catch (NumberFormatException e) {
                    }
                }
                this.intent.putExtra("prescriptionName", prescriptionName);
                // The fee is passed back as raw field text, while handler case 2 passes the parsed
                // int.
                this.intent.putExtra("inquiryFee",mDiagnosisFeeTV.getText().toString());
                setResult(51, this.intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Truncates, without rounding, to at most two decimals. "12.3456" has its dot at 2 and length
     * after it 5 > 2, so substring(0, 5) gives "12.34". "12.3" and "12" come back unchanged.
     */
    public  String sub(String s){
        if(s.contains(".")){
            int pos = s.indexOf(".");
            int lens = s.length()-pos;
            if(lens>2){
                Log.e("进入","进入");
                return s.substring(0,pos+3);
            }
        }
        return s;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 5:
                    usage = data.getStringExtra("content");
                    if (usage == null) {
                        usage = "";
                    }
                    mUsageTV.setText(usage);
                    break;
                case 6:
                    dosage = data.getStringExtra("content");
                    if (dosage == null) {
                        dosage = "";
                    }
                    mDosageTV.setText(dosage);
                    break;
                case 3:
                    remark = data.getStringExtra("content");
                    if (remark == null) {
                        remark = "";
                    }
                    mRemarkTV.setText(remark);
                    break;
                case 4:
                    prescriptionName = data.getStringExtra("content");
                    if (prescriptionName == null) {
                        prescriptionName = "";
                    }
                    mCommonTV.setText(prescriptionName);
                    break;
                // Result of the confirmation screen opened by handler case 2; it is forwarded to
                // this screen's caller, and this screen closes.
                case 27:
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                case 7:
                    // A local that hides the field of the same name. If parsing fails, the
                    // previous inquiryFee is kept and shown with the "元" suffix.
                    String inquiryFee2 = data.getStringExtra("content");
                    if (inquiryFee2 != null && inquiryFee2.length() > 0) {
                        try {
                            inquiryFee = Integer.parseInt(inquiryFee2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDiagnosisFeeTV.setText(inquiryFee+"元");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts drugType and processingWay and reads the reply's "usages" array into dosageList. Any
     * exception is only printed and no handler message is sent, so after a failure the list stays
     * empty and the dosage picker stays closed.
     */
    private class GetDosageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("drugType", drugType);
                Log.e("drugType", drugType);
                map.put("processingWay", processingWay + "");
                Log.e("processingWay", processingWay + "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/getDosageInfo.action", map);
                if (result != null && result.length() > 0) {
                    Log.e("获取Dosage返回值", result);
                    JSONObject jsonObject = new JSONObject(result);
                    // The dosage reply is read under the key "usages", the same key the usage
                    // reply uses.
                    JSONArray jsonArray = jsonObject.getJSONArray("usages");

                    int dateLength = jsonArray.length();
                    if (dateLength > 0) {
                        // Only a non-empty server list is cached, so an empty reply is asked for
                        // again on a later open.
                        sharedata.edit().putString("dosageInfo" + processingWay, jsonArray.toString()).commit();
                        dosageList.clear();
                        for (int i = 0; i < dateLength; i++) {
                            dosageList.add(jsonArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }

    /**
     * Same request and caching shape as GetDosageThread, but for usage: it fills usageList and
     * writes key "usageInfo" plus processingWay.
     */
    private class GetUsageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("drugType", drugType);
                Log.e("drugType", drugType);
                map.put("processingWay", processingWay + "");
                Log.e("processingWay", processingWay + "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/getUsageInfo.action", map);
                if (result != null && result.length() > 0) {
                    Log.e("获取Usage返回值", result);
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("usages");

                    int dateLength = jsonArray.length();
                    if (dateLength > 0) {
                        sharedata.edit().putString("usageInfo" + processingWay, jsonArray.toString()).commit();
                        usageList.clear();
                        for (int i = 0; i < dateLength; i++) {
                            usageList.add(jsonArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }

    /**
     * Full pricing request built from the validated inputs. On reply "ACK" it sends message 2; on
     * any other code it sends message 3 with the server's message. Any exception, network or JSON,
     * sends message 4. An empty reply sends nothing, so the screen gives no feedback.
     */
    private class GetPriceThreads extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("doctorPrescriptionId", "");
                map.put("hospitalId", "");
                map.put("qty", qty + "");
                map.put("usage", usage);
                map.put("dosage", dosage);
                map.put("diagnosis", diagnosis);
                map.put("memo", remark);
                map.put("drugType",drugType);
                map.put("inquiryFee",inquiryFee+"");
                // processingWay is sent only for drug type "ZY".
                if ( drugType != null && drugType.equals("ZY")) {
                    map.put("processingWay", processingWay + "");
                }
                map.put("common", addToCommon+"");
                // The name goes out only when the "common" extra was true, whatever the user
                // typed.
                if (addToCommon) {
                    map.put("prescriptionName", prescriptionName);
                }
                map.put("dataJson", dataJson);
                map.put("serviceFeeOpt", "v2");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/calPrescription.action", map);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方价格返回值", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        handler.obtainMessage(2, jsonObject.getString("totalPrice")).sendToTarget();
                    } else {
                        handler.obtainMessage(3, jsonObject.getString("message")).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);
            }

            super.run();
        }
    }


    /**
     * Prices one dose ("qty" fixed to "1") with fewer fields than the full request. Only an "ACK"
     * reply has an effect; failures leave the unit price field as it was.
     */
    private class GetPriceThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("qty", "1");
                map.put("drugType", drugType);
                map.put("dataJson", dataJson);
                map.put("serviceFeeOpt", "v2");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/calPrescription.action", map);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方价格返回值", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        handler.obtainMessage(1, jsonObject.getString("totalPrice")).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }


    /**
     * Created in a field initializer while the activity is being built, so with the no-argument
     * constructor it binds to that thread's looper. The worker threads post their results here
     * instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the server's totalPrice string, shortened to two decimals by sub.
                    unitPriceET.setText(sub((String) msg.obj));
                    break;
                case 2:
                    // Extras go onto the launching intent, which is then pointed at the
                    // confirmation screen; request code 27 routes its result back through
                    // onActivityResult.
                    intent.putExtra("dataJson", dataJson);
                    intent.putExtra("usage", usage);
                    intent.putExtra("dosage", dosage);
                    intent.putExtra("diagnosis", diagnosis);
                    intent.putExtra("recordContent", recordContent);
                    intent.putExtra("remark", remark);
                    intent.putExtra("qty", qty);
                    intent.putExtra("inquiryFee",inquiryFee);
                    intent.putExtra("prescriptionName", prescriptionName);
                    intent.putExtra("processingWay", processingWay);
                    // Here "common" is derived from whether a name was typed, e.g. "" gives false,
                    // and not from the incoming addToCommon flag.
                    intent.putExtra("common", prescriptionName != null && prescriptionName.length() > 0);
                    intent.setClass(PrescribeUsageZYActivity.this, PrescribeLastConfirmActivity.class);
                    startActivityForResult(intent, 27);
                    break;
                case 3:
                    Toast.makeText(PrescribeUsageZYActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(PrescribeUsageZYActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得当前得到焦点的View，一般情况下就是EditText（特别的情况就是
        // 在EditText上加了别的事件监听导致其得不到焦点，这时这里获得的就是一个ViewGroup）
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }


}
