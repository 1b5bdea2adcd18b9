package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<java.lang.String> {
    @ViewInject(id = R.id.et_qty)
    private EditText qtyET;// 新增数量
    private Context context;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    @ViewInject(id = R.id.ev_fullname)
    private EditText fullnameET;// 新增患者姓名

    @ViewInject(click = "click", id = R.id.btn_sex)
    private Button sexET;// 新增患者性别
    @ViewInject(id = R.id.et_age)
    private EditText ageET; // 新增患者年龄
    private java.lang.String diagnosis;// 诊断
    @ViewInject(click = "click", id = R.id.tv_diagnosis)
    private TextView diagnosisTV;// 诊断
    private java.lang.String doctorAdvice;// 医嘱
    @ViewInject(click = "click", id = R.id.tv_doctor_advice)
    private TextView doctorAdviceTV;// 医嘱
    @ViewInject(click = "click", id = R.id.tv_usage)
    private TextView usageTV;// 用药方式
    private java.lang.String usage; // 用法
    private java.lang.String remark; // 处方备注
    @ViewInject(click = "click", id = R.id.tv_memo)
    private TextView memoTV;// 处方备注
    private java.lang.String qty;// 新增数量
    private java.lang.String drugType; //药品类型

    private java.lang.String drugPrice; // 药品价格
    private java.lang.String inquiryFee;// 问诊费用
    private java.lang.String age;
    private java.lang.String ageUnit = "岁";
    @ViewInject(id = R.id.tv_age_unit)
    private TextView ageUnitTV;
    private java.lang.String sex;
    private java.lang.String dosage; // 用量
    @ViewInject(click = "click", id = R.id.tv_dosage)
    private TextView dosageTV;
    @ViewInject(id = R.id.et_processing_times)
    private EditText processingTimesTV;
    @ViewInject(id = R.id.et_drug_unit)
    private EditText drugTimesTV;

    private java.lang.String takeTimesDaily; // 每日服用几次
    private java.lang.String takeQty; // 每剂分几次或每次用量
    private java.lang.String fullname; // 真实的患者姓名
    private DrugSelectedGridAdapter drugSelectedAdapter;

    List<Drug> drugList = null; // 处方药品
    private int drugQty; // 处方药品的数量
    private java.lang.String dataJson;
    private Integer privateClinic;
    private java.lang.String toDrugTypeForCall;
    private java.lang.String checkDrugTypeMatch;
    private java.lang.String checkStockZY;
    private java.lang.String defaultTagId;
    private java.lang.String patientAccountNo;

    private java.lang.String ageInfo;
    private java.lang.String fromIndex;

    private java.lang.String usageDateRange;
    @ViewInject(id = R.id.tv_usage_date_range)
    private TextView usageDateRangeTV;
    private java.lang.String takeMedicineTime;
    private java.lang.String processing;

    private java.lang.String advices;

    private java.lang.String otherAdvices;


    private java.lang.String processingUnit;
    @ViewInject(id = R.id.tv_processing_unit)
    private TextView processingUnitTV;
    @ViewInject(id = R.id.tv_fuliao_selected)
    private TextView fuliaoSelectedTV;

    private java.lang.String fuliao;
    private java.lang.String takeway;
    private java.lang.String diabetes;



    private boolean unSelectPatient;

    @ViewInject(id = R.id.tv_processing_way)
    private TextView processingWayTV;
    private Integer processingWay;

    private final ArrayList<OptionVO> serviceFeeOptions = new ArrayList<>();
    private final ArrayList<java.lang.String> serviceFeeList = new ArrayList<>();



    /**
     * Runs the stock check off the main thread and hands the raw response to the handler as
     * message 37 under "resultJsonStr". If the request throws, no message is posted, so the
     * handler never sees that attempt.
     */
    private class checkDrugStockAvailThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> iparams = new HashMap<>();
                iparams.put("fromAccountNo", doctorAccountNo);
                iparams.put("dataJson", dataJson);
                iparams.put("drugType", drugType);
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.prescribe.example/gateway/checkDrugZYStock.action", iparams);
                Message msg = handler.obtainMessage(37);
                Bundle bu = msg.getData();
                bu.putString("resultJsonStr", resultStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }


    /**
     * Fills every form field from a saved prescription object, then starts the check that fits the
     * drug type. A null object resets age unit, drug JSON and the drug list instead of loading
     * drugs.
     */
    private void initViewByJson(JSONObject o) {
        fullname = JsonUtil.getJsonStr(o, "fullName");
        sex = JsonUtil.getJsonStr(o, "sex");
        age = JsonUtil.getJsonStr(o, "age");
        ageInfo = JsonUtil.getJsonStr(o, "ageInfo");
        diagnosis = JsonUtil.getJsonStr(o, "diagnosis");
        doctorAdvice = JsonUtil.getJsonStr(o, "doctorAdvice");
        advices=doctorAdvice;
        usageDateRange= JsonUtil.getJsonStr(o, "usageDateRange");
        remark= JsonUtil.getJsonStr(o, "memo");
        takeMedicineTime=JsonUtil.getJsonStr(o, "takeMedicineTime");
        if (o != null) {
            qty = JsonUtil.getJsonStr(o, "qty");
            qtyET.setText("" + qty);
            ageUnit = JsonUtil.getJsonStr(o, "ageUnit");
            processingWay = JsonUtil.getJsonInt(o, "processingWay");
            processing = JsonUtil.getJsonStr(o, "processing");
            processingUnit = JsonUtil.getJsonStr(o, "processingUnit");
            takeTimesDaily = JsonUtil.getJsonStr(o, "takeTimesDaily");
            takeQty = JsonUtil.getJsonStr(o, "takeQty");
            // drugList must already be non-null here. The old drugs are cleared before parsing, so
            // a draft without "dataJson" leaves the prescription empty.
            drugList.clear();
            if (o != null) {
                try {
                    // "dataJson" may arrive either as a JSON array or as a string holding one, so
                    // both forms are accepted. A parse failure is only logged and leaves the list
                    // as parsed so far.
                    if (o.has("dataJson")) {
                        if (o.get("dataJson") instanceof JSONArray) {
                            parseDrugFromJson(o.getJSONArray("dataJson"));
                        } else {
                            parseDrugFromJson(new JSONArray(o.getString("dataJson")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (drugList != null) {
                drugQty = drugList.size();
            } else {
                drugQty = 0;
            }
            // Re-serialising keeps dataJson in step with the drugs actually parsed, not with the
            // raw input text.
            dataJson = JsonUtil.getDrugJson(drugList);
        } else {
            ageUnit = "岁";
            dataJson = "";
            drugList.clear();
            drugSelectedAdapter.notifyDataSetChanged();
        }
        initProcessingWay();
        fuliao = JsonUtil.getJsonStr(o, "fuliao");
        diabetes = JsonUtil.getJsonStr(o, "diabetes");
        takeway = JsonUtil.getJsonStr(o, "takeway");

        // A blank way of taking the medicine falls back to oral use.
        if (UtilString.isBlank(takeway)) {
            takeway = "口服";
        }

        initPatientInfoView();

        initGridView();

        initDoctorAdvise();
        initSummary();

        // Only non-empty loaded prescriptions are checked. The stored "drugType" must be non-null
        // for the comparison.
        if (o != null) {
            if (drugList != null && drugList.size() > 0) {
                java.lang.String dataJsonDrugType = JsonUtil.getJsonStr(o, "drugType");
                // If the type matches, ZCY drugs only need their usage days computed. Other types
                // go through the stock and usage-days check.
                if (dataJsonDrugType.equals(drugType)) {
                    if (drugType.equals("ZCY")) {
                        callDrugUsedDays();
                    } else {
                        // An empty checkStockZY marks this run as a draft load. Confirming the
                        // prescription sets it to "Y" before starting the same thread.
                        checkStockZY = "";
                        // 判断中药药物库存及使用天数
                        new checkDrugStockAvailThread().start();
                    }
                } else {
                    // A different stored type means the drugs must be re-matched to the current
                    // type before use. toDrugTypeForCall records the target type.
                    checkDrugTypeMatch = "";
                    toDrugTypeForCall = drugType;
                    // 判断药品类型是否切换需要重新匹配标准药品库
                    new checkDrugTypeMatchForCallThread().start();
                }
            }
        }
    }

    /**
     * Copies the loaded field values into the views. Null advice, memo, takeway and date range
     * show as empty text.
     */
    private void initPatientInfoView() {
        fullnameET.setText(fullname);
        sexET.setText(sex);
        ageET.setText(age);
        ageUnitTV.setText(ageUnit);
        diagnosisTV.setText(diagnosis);
        doctorAdviceTV.setText(doctorAdvice == null ? "" : doctorAdvice);
        memoTV.setText(remark == null ? "" : remark);
        usageTV.setText(takeway == null ? "" : takeway);
        fuliaoSelectedTV.setText(fuliao);
        processingTimesTV.setText(takeTimesDaily);
        drugTimesTV.setText(takeQty);
        qtyET.setText("" + qty);
        usageDateRangeTV.setText(usageDateRange == null ? "" : usageDateRange);
        java.lang.String proWay = getProcessingWayName();
        processingWayTV.setText(proWay);
        // The processing code maps "1" to decocting for the patient, "0" to self-decocting, and
        // anything else, including empty, to either. A non-blank unit is appended after a comma,
        // for example "推荐自煎," followed by the unit.
        if (processing == null) {
            processing = "";
        }
        java.lang.String processingStr = "";
        if (processing.equals("1")) {
            processingStr = "推荐代煎";
        } else if (processing.equals("0")) {
            processingStr = "推荐自煎";
        } else {
            processingStr = "皆可";
        }
        if (UtilString.isNotBlank(processingUnit)) {
            processingStr += "," + processingUnit;
        }
        dosageTV.setText(processingStr);

        showGuardianInfo();
    }

    /**
     * Returns a dosage-form name only for ZY drugs with a known code (0–3, 6–8). Any other code, a
     * null code or another drug type gives an empty string.
     */
    private java.lang.String getProcessingWayName() {
        java.lang.String proWay = "";
        if (drugType != null && drugType.equals("ZY")) {
            if (processingWay != null) {
                int proWayInt = processingWay;
                switch (proWayInt) {
                    case 0:
                        proWay = "中药饮片";
                        break;
                    case 1:
                        proWay = "水丸";
                        break;
                    case 2:
                        proWay = "散剂";
                        break;
                    case 3:
                        proWay = "膏方";
                        break;
                    case 6:
                        proWay = "大蜜丸";
                        break;
                    case 7:
                        proWay = "小蜜丸";
                        break;
                    case 8:
                        proWay = "胶囊";
                        break;
                }
            }
        }
        return proWay;
    }

    /**
     * Reads the current inputs into the fields and saves a local draft, but only when at least one
     * drug is selected. With no drugs nothing is saved.
     */
    private void savePreDraft() {
        fullname = fullnameET.getText().toString();
        if (UtilString.isBlank(patientAccountNo)) {
            UtilString.isBlank(fullname);
        }
        if (drugList != null && drugList.size() > 0) {
            dataJson = JsonUtil.getDrugJson(drugList);
            sex = sexET.getText().toString().trim();
            age = ageET.getText().toString().trim();
            qty = qtyET.getText().toString();

            // For ZY and KLJ, processingWay must be non-null. A value of 0 or less counts per dose
            // ("每日2剂", "每剂分3" plus unit). Higher values count per intake ("每日2次", "每次3" plus
            // unit).
            if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                if (processingWay.intValue() <= 0) {
                    qty = qtyET.getText().toString();
                    takeTimesDaily = processingTimesTV.getText().toString();
                    usage = "每日" + takeTimesDaily + "剂";
                    takeQty = drugTimesTV.getText().toString();
                    java.lang.String unit = processingUnitTV.getText().toString();
                    dosage = "每剂分" + takeQty + unit;
                } else {
                    qty = qtyET.getText().toString();
                    takeTimesDaily = processingTimesTV.getText().toString();
                    usage = "每日" + takeTimesDaily + "次";
                    takeQty = drugTimesTV.getText().toString();
                    java.lang.String unit = processingUnitTV.getText().toString();
                    dosage = "每次" + takeQty + unit;
                }
            }
            // An empty inquiry fee is stored as "0" so the draft always carries a number.
            if (UtilString.isEmpty(inquiryFee)) {
                inquiryFee = "0";
            }
            // 保存本地草稿

            savePreDraftLocal();

        }
    }

    public void click(View v) {
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                returnValidate();
                break;
            case R.id.rl_diabetes:
                popupDiabeteDialog();
                break;
            case R.id.rl_chat:
                // On API 31 and above the drugs are saved before opening the chat.
                if (Build.VERSION.SDK_INT >= 31) {
                    saveDrugBeforeChat();
                }
                gotoChat();
                break;

            case R.id.rl_save_draft:// 清空当前开方
                existDialog = new DialogSelect(context, "患者信息、处方、用法、医嘱、药房留言、处方设置都将恢复到初始状态", "清空当前开方吗", "清空", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:// 取消
                                existDialog.dismiss();
                                break;

                            case R.id.rl_confirm:// 清空草稿
                                existDialog.dismiss();
                                clearPre();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;

            case R.id.rl_drug_add: // 药品调整(推荐)
                // 跳转到处方调整,得到的结果放到处方中
                gotoAdjustPre("");
                break;
            case R.id.rl_call_draft: // 调药方
                callPreDraft();// 将草稿中的处方加入到处方
                break;
            case R.id.rl_processing_way:
                showProcessingWaySelect();
                break;
            case R.id.rl_del_draft: // 清除草稿
                delPreDraft();
                break;
            case R.id.tv_view_recommend: // 查看处方推荐
                // 跳转到处方调整,得到的结果放到处方中
                gotoAdjustPre(defaultTagId);
                break;
            case R.id.rl_chang_drug_type: // 切换药品类型
                gotoChangeDrugType();
                break;
            case R.id.tv_prescribe_setting:
                gotoPrescribeSetting();
                break;
            case R.id.rl_call_draft_pre: // 草稿列表
                gotoDraftList();
                break;
            case R.id.rl_prescription_confirm: // 确认处方

                // privateClinic 2 skips all patient and diagnosis checks. privateClinic must be
                // non-null.
                if (privateClinic.intValue() != 2) {
                    // Name, sex and age are only required when no existing patient was chosen.
                    // Each missing item stops at the first toast.
                    if (unSelectPatient) {
                        fullname = fullnameET.getText().toString();
                        if (UtilString.isBlank(fullname)) {
                            Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        sex = sexET.getText().toString().trim();
                        if (UtilString.isBlank(sex)) {
                            Toast.makeText(this, "请选择患者性别", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        age = ageET.getText().toString().trim();
                        if (UtilString.isBlank(age)) {
                            Toast.makeText(this, "请输入患者年龄", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    diagnosis = diagnosisTV.getText().toString();
                    // Without a diagnosis the dialog's confirm button goes straight to diagnosis
                    // selection, and submission stops here.
                    if (UtilString.isEmpty(diagnosis)) {
                        forceDialog = new DialogMsgOpt(context, "请选择诊断病名", "确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_confirm_btn:
                                        forceDialog.dismiss();
                                        gotoSelectDiagnosis();
                                        break;
                                }
                            }
                        });
                        forceDialog.show();
                        return;
                    }
                }

                // ZCY drugs must pass the per-drug usage check before the stock request is sent.
                // Any error leaves them marked in the grid and aborts.
                if (drugType.equals("ZCY")) {
                    dataJson = JsonUtil.getDrugJson(drugList);
                    int usageUnAvailNum = checkZcyUsageAvail();
                    if (usageUnAvailNum > 0) {
                        return;
                    }
                    showLoadingDialog();
                    new checkDrugStockThread().start();
                } else { // 中药
                    // "Y" tells the stock result handler that this check comes from confirming,
                    // not from loading a draft.
                    checkStockZY = "Y";
                    // 判断中药药物库存及使用天数
                    new checkDrugStockAvailThread().start();
                }
                break;
            case R.id.rl_fuliao_add:
                it.setClass(this, GaoFangFuLiaoActivity.class);
                it.putExtra("fuliao", fuliao);
                startActivityForResult(it, 16);
                break;

            case R.id.btn_sex: // 选择性别
            case R.id.rl_sex_selected:
                showSexSelect();
                break;
            case R.id.ll_age_unit:
                showAgeUnitSelect();
                break;

            case R.id.rl_usage_date_range:
                showUsageDateRange();
                break;

            case R.id.btn_relation: // 关系
            case R.id.rl_relation_selected:
                showRelationSelect();
                break;
            case R.id.iv_guardian_selected:
                showGuardianSelect();
                break;
            case R.id.iv_patient_selected:
                // fromIndex must be non-null. "Y" opens the patient picker screen, and any other
                // value opens the in-place selection.
                if (fromIndex.equals("Y")) {
                    gotoSelectPatient();
                } else {
                    showActualPatientSelect();
                }
                break;

            case R.id.tv_usage: // 用药方式
                popupTakewayDialog("");
                break;
            case R.id.tv_dosage:
                popupProcessingDialog();
                break;
            case R.id.rl_usage_daily: // 用法(每天几次，每次几剂或几克)
                showUsageDaily();
                break;
            case R.id.tv_discount: // 折扣
                showDiscountSelect();
                break;

            case R.id.tv_doctor_advice:
                it.setClass(this, DoctorAdviceActivity.class);
                it.putExtra("advices", advices == null ? "" : advices);
                it.putExtra("otherAdvices", otherAdvices == null ? "" : otherAdvices);
                it.putExtra("takeTime", takeMedicineTime);
                it.putExtra("drugType", drugType);
                it.putExtra("patientAccountNo", patientAccountNo == null ? "" : patientAccountNo);
                startActivityForResult(it, 3);
                break;

            case R.id.tv_memo:
                it.putExtra("number", false);
                it.putExtra("title", "处方备注");
                it.putExtra("isWide", true);
                it.putExtra("content", remark);
                it.setClass(this, EditActivity.class);
                startActivityForResult(it, 4);
                break;
            case R.id.iv_adjust_btn:
                gotoAdjustPre("");
                break;
            case R.id.tv_diagnosis:
                gotoSelectDiagnosis();
                break;
            case R.id.rl_tips_inquiry_fee:
                showInquiryFeeTips();
                break;
            case R.id.tv_inquiry_fee_lab:
                java.lang.String servivceFeeStr = "" + drugPrice;
                // Strips a trailing ".0", so "30.0" becomes "30".
                if (servivceFeeStr != null && servivceFeeStr.endsWith(".0")) {
                    servivceFeeStr = servivceFeeStr.substring(0, servivceFeeStr.indexOf(".0"));
                }
                if (UtilString.isBlank(inquiryFee)) {
                    inquiryFee = "0";
                }
                // The picker opens at the option whose display name equals the current fee. If
                // none matches, it opens at the first option.
                int pos = 0;
                for (int i = 0; i < serviceFeeOptions.size(); i++) {
                    if (serviceFeeOptions.get(i).getDisplayName().equals(inquiryFee)) {
                        pos = i;
                        break;
                    }
                }
                Intent itMed = new Intent();
                itMed.setClass(this, MedicalServiceFeePickActivity.class);
                itMed.putExtra("servivceFeeList", serviceFeeList);
                itMed.putExtra("defaultOptionItem", pos);
                itMed.putExtra("tips", "");
                startActivityForResult(itMed, 61);
                break;
            default:
                break;
        }
    }

    /**
     * Validates usage for every ZCY drug and returns how many are incomplete; 0 means all pass.
     * Old error marks are reset first, so a drug fixed since the last check is no longer flagged.
     */
    private int checkZcyUsageAvail() {
        int usageUnAvailNum = 0;
        JsonUtil.getDrugJson(drugList);
        for (Drug drug : drugList) {
            drug.setUsageError("");
            drug.setUsageUnAvail(null);
            // Checks run in order: way of taking, then frequency, then amount. Only the first
            // missing item is reported per drug.
            if (UtilString.isBlank(drug.getTakeway())) {
                usageUnAvailNum++;
                drug.setUsageUnAvail(1);
                drug.setUsageError("请选择用药方式");
            } else {
                if (UtilString.isBlank(drug.getUsage())) {
                    usageUnAvailNum++;
                    drug.setUsageUnAvail(1);
                    drug.setUsageError("请选择用药频率");
                } else {
                    // The amount "适量" needs no numeric take count. Otherwise the count must be
                    // above 0.
                    if (drug.getTakeUnit() != null && drug.getTakeUnit().equals("适量")) {
                        drug.setUsageError("");
                    } else if (drug.getTakeTimes() == null || drug.getTakeTimes() <= 0) {
                        usageUnAvailNum++;
                        drug.setUsageUnAvail(1);
                        drug.setUsageError("请选择用量");
                    } else {
                        drug.setUsageUnAvail(null);
                        drug.setUsageError("");

                    }
                }

            }
        }
        // The grid is redrawn only when there is at least one error to show.
        if (usageUnAvailNum > 0) {
            drugSelectedAdapter.notifyDataSetChanged();
        }
        return usageUnAvailNum;
    }

    /**
     * Clears any error mark on one drug and computes its usage days only when way, special usage
     * and amount are all valid. This method never sets an error.
     */
    private void checkDrugInputError(Drug drug) {
        // 用法、用量都有效时才计算使用天数
        boolean invalid = true;
        if (UtilString.isBlank(drug.getTakeway())) {
            drug.setUsageUnAvail(null);
            drug.setUsageError("");
        } else if (UtilString.isBlank(drug.getSpecialUsage())) {
            drug.setUsageUnAvail(null);
            drug.setUsageError("");
        } else {
            if (drug.getTakeUnit() != null && drug.getTakeUnit().equals("适量")) {

                drug.setUsageError("");
                invalid = false;

            } else {
                // A missing take count is derived from the special-usage text before being tested.
                if (drug.getTakeTimes() == null) {
                    drug.setTakeTimes(JsonUtil.parseTakeTimes(drug.getSpecialUsage()));
                }
                if (drug.getTakeTimes() == null || drug.getTakeTimes() <= 0) {
                    drug.setUsageUnAvail(null);
                    drug.setUsageError("");

                } else {
                    drug.setUsageUnAvail(null);
                    drug.setUsageError("");
                    invalid = false;
                }
            }
        }
        if (!invalid) {
            calUseDays(drug);
        }
    }

    /**
     * Asks before switching the drug type. Only the confirm button proceeds to the switch.
     */
    private void showChangeDrugTypeConfirm() {
        existDialog = new DialogSelect(context, "确定切换药品类型吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:// 取消
                        existDialog.dismiss();
                        break;

                    case R.id.rl_confirm:// 确定
                        existDialog.dismiss();
                        gotoChangeDrugType();
                        break;
                }
            }
        });
        existDialog.show();

    }


}
