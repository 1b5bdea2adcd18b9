package com.cyvonor.doctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.DraftCacheVO;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mid.util.Util;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
        WebRequestUtils.CallBack<String> {

    private void parseDrugUseDays(final String resultJsonStr) {
        try {
            Log.e("预计用药天数===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            // Only an "ACK" reply updates days. Every listed drug whose id matches gets the tip,
            // then the grid redraws. getString throws on a missing key, and that exception is
            // caught below so the reply is ignored.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                String drugId = json.getString("drugId");
                String dayTips = json.getString("dayTips");
                // drugList must be non-null by the time a reply arrives, and each drug id must be
                // non-null.
                for (Drug d : drugList) {
                    if (d.getDrugId().equals(drugId)) {
                        d.setUsedDays(dayTips);
                    }
                }
                this.drugSelectedAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On "ACK" the recommended list is rebuilt with duplicate drug ids dropped, keeping the first
     * occurrence. Only the first tag becomes the default tag. Any other error code, a parse
     * failure, or an empty drugs array hides the recommendation panel.
     */
    private void parseDrugs(final String resultJsonStr) {

        try {
            Log.e("科室推荐用药===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                this.recomDrugList.clear();
                JSONArray diagnoseResultArray = json.getJSONArray("drugs");
                if (diagnoseResultArray != null && diagnoseResultArray.length() > 0) {
                    Map<String, String> tmpMap = new HashMap<String, String>();
                    for (int j = 0; j < diagnoseResultArray.length(); j++) {
                        Medicine drugsearch = JsonUtil.genMedicine(diagnoseResultArray.getJSONObject(j));
                        if (drugsearch != null && !tmpMap.containsKey(drugsearch.getDrugId())) {
                            this.recomDrugList.add(drugsearch);
                            tmpMap.put(drugsearch.getDrugId(), drugsearch.getDrugId());
                        }
                    }
                    this.recomDrugRL.setVisibility(View.VISIBLE);

                    if (json.has("tags")) {
                        JSONArray tags = json.getJSONArray("tags");
                        if (tags != null && tags.length() > 0) {
                            JSONObject tag = tags.getJSONObject(0);
                            defaultTagId = tag.getString("tagId");
                            defaultTagName = tag.getString("tagName");
                        }

                    }
                } else {
                    this.recomDrugRL.setVisibility(View.GONE);
                }
                this.recomAdapter.notifyDataSetChanged();
                // This returns early so the panel stays visible. Falling through would reach the
                // hide call after the try block.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.recomDrugRL.setVisibility(View.GONE);
    }

    private void downloadPic(ImageView imgv, String downUrl) {
        downUrl = MyApplication.getInstance().parseAnanUrl(downUrl);

        Glide.with(this.context)
                .load(downUrl)
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.drug_list_default)
                .into(imgv);
    }

    private void afterDelDraft(final String resultJsonStr) {
        try {
            Log.e("全科用药===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            String errorMsg = json.getString("errorMsg");
            if ("ACK".equals(errorCode)) {
                this.preDraftRL.setVisibility(View.GONE);
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterGetDraft(final String resultJsonStr) {
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                draftId = json.getString("draftId");
                if (UtilString.isNotBlank(draftId)) {
                    draftJson = json.getJSONObject("draftJson");
                    // If showPreDraft is "Y", the server draft is applied directly. Otherwise a
                    // banner with the draft's name lets the doctor choose to apply it. A blank
                    // draftId means no draft exists, so the banner is hidden.
                    if (null != showPreDraft && showPreDraft.equals("Y")) {
                        callPreDraft();
                    } else {
                        this.preDraftRL.setVisibility(View.VISIBLE);
                        String firstKey = json.getString("name");
                        preDraftNameTV.setText(firstKey);
                    }
                } else {
                    this.preDraftRL.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterCheckDraftNum(final String resultJsonStr) {
        try {
            Log.e("是否有草稿===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                String result = json.getString("result");
                // Any result other than "exist" hides the banner. A non-"ACK" reply leaves the
                // banner as it was.
                if (result.equals("exist")) {
                    this.preDraftRL.setVisibility(View.VISIBLE);
                    preDraftNameTV.setText("您有待调用处方草稿");
                } else {
                    this.preDraftRL.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to drugList without clearing it, skipping ids repeated within this array but not ids
     * already in the list. Any parse error stops the loop, and whatever was added before the error
     * is kept.
     */
    private void parseDrugFromJson(JSONArray drugArr) {
        try {
            if (drugArr != null && drugArr.length() > 0) {
                Map<String, String> tmpMap = new HashMap<String, String>();
                for (int k = 0; k < drugArr.length(); k++) {
                    JSONObject obj = drugArr.getJSONObject(k);
                    Medicine m = JsonUtil.genMedicine(obj);
                    if (m != null && !tmpMap.containsKey(m.getDrugId())) {
                        Drug d = JsonUtil.genDrugFromMedicine(m);
                        drugList.add(d);
                        tmpMap.put(m.getDrugId(), m.getDrugId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void calUseDays(Drug drug) {
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("fromAccountNo", this.doctorAccountNo);
        requestMap.put("fromAccountType", "doctor");
        // A null drugType is sent as an empty string. With a null drug, only the account and type
        // are sent.
        String type = this.drugType == null ? "" : drugType;
        requestMap.put("drugType", type);
        if (drug != null) {
            requestMap.put("drugId", drug.getDrugId());
            requestMap.put("qty", "" + drug.getQty());
            requestMap.put("takeway", drug.getTakeway());
            requestMap.put("usage", drug.getSpecialUsage());
            requestMap.put("takeQty", "" + drug.getTakeTimes());
            requestMap.put("takeUnit", drug.getTakeUnit());
        }
        WebRequestUtils webUtils = WebRequestUtils.getInstance(
                this.getApplicationContext());
        // The response comes back through onSuccess, which forwards it to the handler as message
        // 92 so it is handled on the UI thread.
        webUtils.asynPost("https://m.clinic.example/gateway/calDrugUsedDays.action",
                requestMap, this);
    }

    private DrugBuyAdapter recomAdapter;
    private List<Medicine> recomDrugList;
    @ViewInject(id = R.id.ll_recom_drugs)
    private LinearLayout recomDrugRL;

    List<Drug> drugList = null;


    @Override
    public void onSuccess(String url, String txt) {
        // Blank responses are dropped silently. Only the days-calculation URL is routed, and it
        // must match the request URL exactly.
        if (UtilString.isBlank(txt)) {
            return;
        }

        if (TextUtils.equals(url, "https://m.clinic.example/gateway/calDrugUsedDays.action")) {
            Log.e("cal days 请求返回", txt);
            Message msg = this.handler.obtainMessage(92);
            Bundle data = msg.getData();
            data.putString("resultJsonStr", txt);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // On every touch-down the focused view loses focus, for example an EditText, so typing
        // ends when the user taps elsewhere.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void clearPre() {
        // Clearing removes the local cached draft for the current key before resetting the views
        // and prices. drugType must be non-null.
        this.delDrafCacheVO();
        this.initViewByJson(null);
        this.oriPriceTV.setText("");
        this.oriPriceTV.setVisibility(View.GONE);
        this.discountPrice = 0.0;
        this.initDiscountPrice();
        this.discountRL.setVisibility(View.GONE);
        this.showPriceAdjustLL();
        this.totalPriceTV.setText("药费合计：0元");
        if (drugType.equals("ZCY")) {
            this.summaryTV.setText("共计0种药");
        } else {
            this.summaryTV.setText("共计0味药，每剂0元");
        }
    }

    private void savePreDraftLocal() {
        try {
            // Text is copied from the input fields first, so the cached JSON reflects what is on
            // screen rather than stale field values.
            this.updateFieldValue();
            if (this.drugList != null) {
                this.dataJson = JsonUtil.getDrugJson(this.drugList);
            }
            JSONObject json = new JSONObject();
            json.put("fullName", fullname == null ? "" : fullname);
            json.put("sex", sex == null ? "" : sex);
            json.put("age", age == null ? "" : age);
            json.put("ageUnit", ageUnit == null ? "" : ageUnit);
            json.put("actualPatientId", actualPatientId == null ? "" : actualPatientId);
            json.put("qty", qty == null ? "" : qty);
            json.put("usage", usage);
            json.put("dosage", dosage);
            json.put("diagnosis", diagnosis);
            json.put("memo", remark);
            json.put("drugType", drugType);
            // A missing inquiry fee is stored as the number 0.0, while a present one is stored as
            // a string. Readers must accept either type.
            json.put("inquiryFee", inquiryFee == null ? (Object) Double.valueOf(0.0) : inquiryFee);
            // processingWay is written only for "ZY" prescriptions. If it is null, the string
            // concatenation stores the text "null".
            if (drugType != null && drugType.equals("ZY")) {
                json.put("processingWay", "" + processingWay);
            }
            json.put("processingUnit", processingUnit == null ? "" : processingUnit);
            json.put("prescriptionName", prescriptionName == null ? "" : prescriptionName);
            json.put("dataJson", dataJson);
            json.put("takeMedicineTime", takeMedicineTime);
            json.put("doctorAdvice", doctorAdvice);
            json.put("fuliao", fuliao == null ? "" : fuliao);
            json.put("takeway", takeway == null ? "" : takeway);
            json.put("processing", processing == null ? "" : processing);
            json.put("takeTimesDaily", takeTimesDaily == null ? "" : takeTimesDaily);
            json.put("takeQty", takeQty == null ? "" : takeQty);

            DraftCacheVO vo = new DraftCacheVO();
            vo.setDoctorAccountNo(doctorAccountNo);
            vo.setPatientKey(genDrafePatientKey());
            vo.setDrugType(genDraftDrugType());
            vo.setDataJson(json.toString());
            // Any earlier local draft for the same doctor, patient key and type is removed before
            // saving, so at most one cached row exists per combination. The same key functions are
            // used by save, delete and load, so they must stay in step.
            this.delDrafCacheVO();
            finalDb.save(vo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String genDrafePatientKey() {
        // fromIndex must be non-null here or this throws. The caller in savePreDraftLocal swallows
        // that exception, so no draft is saved.
        if (fromIndex.equals("Y")) {
            return "preonline";
        }
        if (UtilString.isNotBlank(patientAccountNo)) {
            return patientAccountNo;
        }
        return "preonline";
    }

    // 中药草稿按是否代煎分开保存
    private String genDraftDrugType() {
        // Chinese-medicine ("ZY") drafts are stored under a type suffixed by the decoction mode,
        // for example "ZY_3" when processingWay is positive and "ZY_0" when it is null, zero or
        // negative, so switching the mode reads and writes a different local draft. Every other
        // type is stored unchanged, including null.
        String type = this.drugType;
        if (type != null && type.equals("ZY")) {
            if (processingWay != null && processingWay.intValue() > 0) {
                type = type + "_3";
            } else {
                type = type + "_0";
            }
        }
        return type;
    }

    private void delDrafCacheVO() {
        try {
            // Each value is quoted into the where clause with single quotes doubled, so an account
            // number like "a'b" becomes 'a''b'. String.valueOf turns a null field into the text
            // "null" rather than throwing.
            finalDb.deleteByWhere(DraftCacheVO.class,
                    "doctorAccountNo='" + String.valueOf(doctorAccountNo).replace("'", "''")
                    + "' and patientKey='" + String.valueOf(genDrafePatientKey()).replace("'", "''")
                    + "' and drugType='" + String.valueOf(genDraftDrugType()).replace("'", "''") + "' ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DraftCacheVO getDraftCacheVO() {
        try {
            // The lookup key is worked out here without the fromIndex check that
            // genDrafePatientKey applies. When fromIndex is "Y" and a patient account is set,
            // drafts are written under "preonline" but read under the patient account.
            String key = UtilString.isNotBlank(patientAccountNo) ? patientAccountNo : "preonline";
            List<DraftCacheVO> list = finalDb.findAllByWhere(DraftCacheVO.class,
                    "doctorAccountNo='" + String.valueOf(doctorAccountNo).replace("'", "''")
                    + "' and patientKey='" + key.replace("'", "''")
                    + "' and drugType='" + String.valueOf(genDraftDrugType()).replace("'", "''") + "' ");
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateFieldValue() {
        fullname = fullnameET.getText().toString();
        sex = sexET.getText().toString().trim();
        age = ageET.getText().toString().trim();
        // Dose count and daily intake are read only for "ZY" and "KLJ". For other types these
        // fields keep their earlier values, and drugType must not be null.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            qty = qtyET.getText().toString();
            takeTimesDaily = processingTimesTV.getText().toString();
            takeQty = drugTimesTV.getText().toString();
        }
        prescriptionName = preNameET.getText().toString().trim();
    }

    @Override
    public void onFailure(String txt) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    private FinalDb finalDb;
    private String ageUnit = "岁";

    @ViewInject(id = R.id.et_prescription_name)
    private EditText preNameET;
    @ViewInject(id = R.id.et_qty)
    private EditText qtyET;
    @ViewInject(id = R.id.et_processing_times)
    private EditText processingTimesTV;
    @ViewInject(id = R.id.et_drug_unit)
    private EditText drugTimesTV;
    @ViewInject(id = R.id.ev_fullname)
    private EditText fullnameET;
    @ViewInject(id = R.id.et_age)
    private EditText ageET;

    @ViewInject(click = "click", id = R.id.btn_sex)
    private Button sexET;
    private String patientAccountNo;
    private String fullname;
    private String sex;
    private String age;
    private String usage;
    private String dosage;
    private String diagnosis;
    private String remark;
    private Integer processingWay;
    private String qty;
    private String dataJson;
    private String prescriptionName;
    private String drugType; // 处方类型
    private String doctorAccountNo;
    private String inquiryFee;
    private String showPreDraft = "";
    private String takeMedicineTime;
    private String doctorAdvice;
    private Context context;
    private int drugQty;
    private DrugSelectedGridAdapter drugSelectedAdapter;

    @ViewInject(id = R.id.tv_prescription_sumary2)
    private TextView summaryTV;// 处方小结
    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;// 药费合计
    @ViewInject(id = R.id.tv_orignal_total_price)
    private TextView oriPriceTV;

    @ViewInject(id = R.id.rl_pre_draft)
    private RelativeLayout preDraftRL;
    @ViewInject(id = R.id.tv_pre_draft_name)
    private TextView preDraftNameTV;
    @ViewInject(id = R.id.rl_discount)
    private RelativeLayout discountRL;


    @Override
    public void onClick(View v) {

        Object tag = v.getTag(R.id.plus_iv); // 添加

        if (tag != null) {
            if (tag instanceof Medicine) {
                final Medicine medicine = (Medicine) tag;
                boolean hasDrug = false;
                if (this.drugList != null && this.drugList.size() > 0) {
                    for (Drug drug : drugList) {
                        if (drug.getDrugId().equals(medicine.getDrugId())) {
                            hasDrug = true;
                            break;
                        }
                    }
                }
                // A drug already in the list is not added twice, but the success toast still
                // shows. A new drug starts at quantity 1 and triggers a rebuild of the JSON, the
                // grid, the price and the summary. drugList must be non-null at this point.
                if (!hasDrug) {
                    final Drug drug = JsonUtil.genDrugFromMedicine(medicine);
                    drug.setQty(1);
                    this.drugList.add(drug);
                    this.dataJson = JsonUtil.getDrugJson(drugList);
                    this.initGridView();
                    Log.e("calPrescriptionPrice==", "cal==6");
                    this.calPrescriptionPrice();
                    drugQty = this.drugList.size();
                    this.initSummary();
                }
                Toast.makeText(this.context, "药品添加成功", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // With no plus-button tag the click means "view", opening the drug's detail by id.
            tag = v.getTag();// 查看
            if (tag != null && tag instanceof Medicine) {
                this.gotoDrugInfo(((Medicine) tag).getDrugId());
            }
        }
    }


    private String takeway;
    private String processingUnit;
    private String processing;
    private String takeTimesDaily;
    private String takeQty;

    /**
     * Each thread posts synchronously off the UI thread and hands the raw reply to the handler.
     * The message codes are 37 for stock, 33 for draft count, 32 for fetching a draft and 31 for
     * deleting one. On an exception no message is sent.
     */
    private class checkDrugStockAvailThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> requestMap = new HashMap<>();
                requestMap.put("fromAccountNo", doctorAccountNo);
                requestMap.put("dataJson", dataJson);
                requestMap.put("drugType", drugType);

                WebRequestUtils webUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = webUtils.synPost("https://m.clinic.example/gateway/checkDrugZYStock.action",
                        requestMap);
                android.os.Message msg = handler.obtainMessage(37);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }

    private class CheckDoctorDraftNumThread extends Thread {
        public void run() {
            try {
                Map<String, String> requestMap = new HashMap<String, String>();
                requestMap.put("fromAccountNo", doctorAccountNo);
                requestMap.put("fromAccountType", "doctor");
                String type = drugType != null ? drugType : "";
                requestMap.put("drugType", type);

                WebRequestUtils webUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = webUtils.synPost(
                        "https://m.clinic.example/gateway/checkDoctorPrescriptionDraftNum.action",
                        requestMap);
                Log.e("请求返回", resultJsonStr);
                android.os.Message msg = handler.obtainMessage(33);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }

        }
    }

    private class GetPrescriptionDraftThread extends Thread {
        public void run() {
            try {
                Map<String, String> requestMap = new HashMap<String, String>();
                requestMap.put("fromAccountNo", doctorAccountNo);
                requestMap.put("fromAccountType", "doctor");
                requestMap.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
                requestMap.put("fullName", fullname != null ? fullname : "");
                requestMap.put("sex", sex != null ? sex : "");
                requestMap.put("age", age != null ? age : "");
                requestMap.put("drugType", drugType != null ? drugType : "");
                requestMap.put("processingWay", processingWay != null ? "" + processingWay : "");
                // An empty draftId asks the server for the draft matching these patient and type
                // fields rather than a specific one.
                requestMap.put("draftId", draftId != null ? "" + draftId : "");

                WebRequestUtils webUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = webUtils.synPost("https://m.clinic.example/gateway/getPrescriptionDraft.action",
                        requestMap);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(32);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }

        }
    }

    private class DelPrescriptionDraftThread extends Thread {
        public void run() {
            try {
                Map<String, String> requestMap = new HashMap<String, String>();
                requestMap.put("fromAccountNo", doctorAccountNo);
                requestMap.put("fromAccountType", "doctor");
                String draftIdStr = draftId != null ? draftId : "";
                requestMap.put("draftId", draftIdStr);

                WebRequestUtils webUtils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = webUtils.synPost("https://m.clinic.example/gateway/delPrescriptionDraft.action",
                        requestMap);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(31);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }

        }
    }

    private MyHandler handler = null;
    private Double discountPrice;
    private String fromIndex;
    private String actualPatientId;
    private String defaultTagId;
    private String defaultTagName;

    private String fuliao;


    private JSONObject draftJson;
    private String draftId;
}
