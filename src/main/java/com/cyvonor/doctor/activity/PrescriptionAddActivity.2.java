package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DraftCacheVO;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.HorizontalListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {
    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;
    private Context context;
    private FinalDb finalDb;
    private Intent intent;
    private Patient patient;
    private String dataJson;
    private SharedPreferences sharedata;
    private int drugQty;

    private Prescription pp;
    private List<Medicine> recomDrugList;
    List<Drug> drugList = null;
    private Bitmap defaultIcon;
    private MyHandler handler;

    private ImageDownLoader mImageDownLoader;
    private String prescriptionName;

    private DrugBuyAdapter recomAdapter;// 推荐商品适配器
    private String diabetes;
    private String fuliao;
    private String usage;
    @ViewInject(id = R.id.et_qty)
    private EditText qtyET;
    private String dosage;
    private String qty;
    private String groupType;
    private String groupName;
    private String groupNo;

    @ViewInject(id = R.id.et_age)
    private EditText ageET;
    @ViewInject(click = "click", id = R.id.btn_sex)
    private Button sexET;
    @ViewInject(id = R.id.ev_fullname)
    private EditText fullnameET;
    private String fullname;
    private String age;
    private String sex;
    private String mobile;

    private ArrayList<String> takeWayList;
    private String takeway;

    @ViewInject(id = R.id.lv_recom_drug)
    private HorizontalListView recomDrugLV;
    private List<String> usageList;
    private List<String> dosageList;

    private String doctorAccountNo;
    private boolean selectDrugFrist;

    private String relatedOrderNo;

    @ViewInject(id = R.id.tv_change)
    private TextView changeTypeTV;
    @ViewInject(click = "click", id = R.id.iv_patient_selected)
    private RelativeLayout patientSelectedTV;
    private String patientAccountNo;

    private ArrayList<ActualPatient> actualPatientList;
    private ArrayList<Guardian> guardianList;
    private String fromPage;

    private String ageInfo;
    private Integer privateClinic;
    private String draftId;

    private String showPreDraft = "";
    @ViewInject(id = R.id.ll_ap_info)
    private LinearLayout apInfoLl;
    private String actualPatientId;
    private Integer actualPatientStatus;
    @ViewInject(id = R.id.tv_orignal_total_price)
    private TextView oriPriceTV;
    private String inquiryFee;
    private String diagnosis;
    private boolean unSelectPatient;
    @ViewInject(id = R.id.ll_qty_info)
    private LinearLayout qtyInfoLL;
    private Integer processingWay;
    @ViewInject(id = R.id.ll_processing0)
    private LinearLayout processingRL0;
    @ViewInject(id = R.id.ll_processing1)
    private LinearLayout processingRL1;

    private String drugType;
    private String toDrugType;
    /**
     * 切换药品类型
     */
    @ViewInject(id = R.id.rl_chang_drug_type, click = "click")
    private RelativeLayout changeTypeRL;
    @ViewInject(id = R.id.rl_processing_way, click = "click")
    private RelativeLayout processiongWayRL;

    /**
     * 诊断病名
     */
    @ViewInject(id = R.id.tv_diagnosis_lab)
    private TextView diagnosisLabTV;
    @ViewInject(id = R.id.tv_diagnosis, click = "click")
    private TextView diagnosisTV;


    /**
     * 糖尿病
     */
    @ViewInject(id = R.id.tv_diabetes)
    private TextView diabetesTV;
    /**
     * 辅料
     */
    @ViewInject(id = R.id.tv_fuliao_selected)
    private TextView fuliaoSelectedTV;
    /**
     * 用法用量
     */
    @ViewInject(id = R.id.rl_usage)
    private RelativeLayout usageRL;
    @ViewInject(id = R.id.usage_split_line_v)
    private View usageSplitLineV;
    /**
     * 备注
     */
    @ViewInject(id = R.id.tv_lab_memo)
    private TextView memoLabTV;

    /**
     * 优惠信息
     */
    @ViewInject(id = R.id.rl_discount)
    private RelativeLayout discountRL;
    @ViewInject(id = R.id.tv_discount, click = "click")
    private TextView discountTV;
    private JSONArray discountsArr;
    private String discount;
    private String discountLab;
    /**
     * 诊疗费
     */
    @ViewInject(id = R.id.rl_inquiry_fee)
    private RelativeLayout inquiryFeeRL;

    /**
     * 剂量
     */
    @ViewInject(id = R.id.rl_dosage)
    private RelativeLayout dosageRL;

    /**
     * 数量
     */
    @ViewInject(id = R.id.rl_qty)
    private RelativeLayout qtyRL;

    @ViewInject(id = R.id.rl_prescription_name)
    private RelativeLayout prescriptionNameRL;

    @ViewInject(id = R.id.rl_doctor_advice)
    private RelativeLayout doctorAdviceRL;

    @ViewInject(click = "click", id = R.id.rl_chat)
    private RelativeLayout chatRL;

    @ViewInject(id = R.id.tv_call_draft_pre)
    private TextView callPreDraftTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity itself is kept as the Context before super.onCreate, so anything that runs
        // during the base class setup already sees a non-null context.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_add);

        handler = new MyHandler(PrescriptionAddActivity.this);
        // The local database is opened with a fixed file name and schema version 4.
        // FinalDbUpdateListener handles upgrades, so the version must be raised together with any
        // table change.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", false, 4, new FinalDbUpdateListener());

        mImageDownLoader = new ImageDownLoader(context);

        initInputTextWatch();
        pricesList = new ArrayList<String>();
        usageList = new ArrayList<String>();
        dosageList = new ArrayList<String>();
        takeWayList = new ArrayList<String>();
        actualPatientList = new ArrayList<>();
        guardianList = new ArrayList<>();
        recomDrugList = new ArrayList<Medicine>();
        defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.drug_list_default);
        // Mode 0 is MODE_PRIVATE. All per-doctor settings below are keyed by the login name read
        // from this file.
        sharedata = context.getSharedPreferences("data", 0);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Sort order and the last inquiry fee are stored per account, so different doctors on one
        // device do not share them.
        sortByEndTime = sharedata.getInt("sortByEndTime_" + doctorAccountNo, 0);
        /**
         * 默认诊疗费
         */
        String lastInquiryFee = sharedata.getString("inquiryFee_" + doctorAccountNo, "");
        // This is only a fallback. initDoctorSettingInfo later replaces it whenever a cached
        // Doctor exists, and privateClinic 1 forces it to 30.
        if (!TextUtils.isEmpty(lastInquiryFee)) {
            inquiryFee = lastInquiryFee;
        } else {
            inquiryFee = "0";
        }
        intent = getIntent();
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        // Defaults to 0 when the extra is absent. initDoctorSettingInfo treats 0 as "not given"
        // and replaces it with the doctor's own setting, so it must be read before that call.
        privateClinic = getIntent().getIntExtra("privateClinic", 0);
        fromIndex = intent.getStringExtra("fromIndex");
        if (fromIndex == null) {
            fromIndex = "";
        }
        fromPage = intent.getStringExtra("fromPage");
        if (fromPage == null) {
            fromPage = "";
        }

        draftId = intent.getStringExtra("draftId");
        sendWay = intent.getStringExtra("sendWay");
        entryClass = intent.getStringExtra("entryClass");
        entryObjectId = intent.getStringExtra("entryObjectId");

        // This must run after sharedata, doctorAccountNo and privateClinic are set, because it
        // reads all three.
        initDoctorSettingInfo();

        drugList = (ArrayList<Drug>) intent.getSerializableExtra("drugList");
        if (drugList == null) {
            drugList = new ArrayList<Drug>();
        } else if (drugList.size() > 0) {
            // The message is only queued here, so the handler processes it after onCreate returns,
            // once the views and lists below exist.
            handler.sendEmptyMessage(4);
        }
        /**
         * 处方类型
         */
        drugType = intent.getStringExtra("drugType");

        /**
         * 特殊加工
         */
        processingWay = intent.getIntExtra("processingWay", -1);
        // This needs drugType to be read first. ZY with no extra (-1) becomes 0; KLJ always
        // becomes 0.
        initProcessingWay();

        takeway = intent.getStringExtra("takeway");
        relatedOrderNo = intent.getStringExtra("relatedOrderNo");
        diagnosis = intent.getStringExtra("diagnosis");
        actualPatientId = intent.getStringExtra("actualPatientId");


        diabetes = intent.getStringExtra("diabetes");
        fuliao = intent.getStringExtra("fuliao");
        diabetesTV.setText(diabetes == null ? "" : diabetes);
        fuliaoSelectedTV.setText(fuliao == null ? "" : fuliao);

        selectDrugFrist = intent.getBooleanExtra("selectDrugFrist", false);
        unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        fullname = intent.getStringExtra("fullname");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");
        mobile = intent.getStringExtra("mobile");
        ageInfo = intent.getStringExtra("ageInfo");
        actualPatientStatus = intent.getIntExtra("actualPatientStatus", 0);

        // "无" is treated the same as no diagnosis, so the field shows empty instead of that text.
        if (diagnosis == null || diagnosis.equals("无")) {
            diagnosis = "";
        }
        // 7 is the default quantity. Pills and other processed forms, privateClinic 2 and
        // non-herbal types all reset it to 1 further down.
        qty = "7";
        usage = "";
        dosage = "";

        if (!TextUtils.isEmpty(patientAccountNo)) {
            unSelectPatient = false;
            // The patient header is filled from the local copy first. The actual-patient list is
            // then loaded on a background thread.
            patient = getPatientFromLocal();
            initPatientInfo(patient, true);
            if (actualPatientList != null) {
                actualPatientList.size();
            }
            new LoadActualPatientThread().start();
        } else {
            diagnosisTV.setText(diagnosis);
            unSelectPatient = true;
            chatRL.setVisibility(View.GONE);
        }


        // The three prescription extras are applied in order, and each one overwrites pp. If
        // several are sent, callPrescriptionOnlyDrugs wins.
        Prescription lastPrescription = (Prescription) intent.getSerializableExtra("latestPrescription");
        if (lastPrescription != null) {
            pp = lastPrescription;
            initPrescription(true);
        }
        Prescription callPrescription = (Prescription) intent.getSerializableExtra("callPrescription");
        if (callPrescription != null) {
            pp = callPrescription;
            initPrescription(false);
        }

        Prescription callPrescriptionOnlyDrugs = (Prescription) intent.getSerializableExtra("callPrescriptionOnlyDrugs");
        if (callPrescriptionOnlyDrugs != null) {
            pp = callPrescriptionOnlyDrugs;
            // This copies only the drugs and the advice, not the full prescription form as
            // initPrescription does.
            initCallPrescriptionDrugInfo();
            initDoctorAdvise();
        }

        initGridView();

        recomAdapter = new DrugBuyAdapter(PrescriptionAddActivity.this, recomDrugList);
        recomDrugLV.setAdapter(recomAdapter);
        recomDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });

        // This requires the drugType extra; every layout branch below depends on it being ZCY, KLJ
        // or another herbal type.
        if (drugType.equals("ZCY")) {
            qtyInfoLL.setVisibility(View.GONE);
            changeTypeRL.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(patientAccountNo)) {
                chatRL.setVisibility(View.VISIBLE);
            } else {
                chatRL.setVisibility(View.GONE);
            }

            pageTitleTV.setText("西药及中成药");
            processingRL0.setVisibility(View.GONE);
            processingRL1.setVisibility(View.GONE);
            usageSplitLineV.setVisibility(View.GONE);
        } else {
            qtyInfoLL.setVisibility(View.VISIBLE);

            if (drugType.equals("KLJ")) {
                pageTitleTV.setText("中药颗粒剂");

                changeTypeRL.setVisibility(View.VISIBLE);
                changeTypeTV.setText("切换中药饮片");
                toDrugType = "ZY";

                processingRL0.setVisibility(View.VISIBLE);
                initKLJViews();
                usageSplitLineV.setVisibility(View.GONE);

            } else {
                // A processingWay above 0 means a processed herbal form. It gets its own title, a
                // single quantity and no type switch.
                if (processingWay > 0) {
                    pageTitleTV.setText("丸散膏丹胶囊");
                    changeTypeRL.setVisibility(View.GONE);
                    toDrugType = "";
                    processingRL0.setVisibility(View.GONE);
                    processingRL1.setVisibility(View.VISIBLE);
                    qty = "1";
                    showProcessingView();
                } else {
                    pageTitleTV.setText("中药饮片");
                    changeTypeRL.setVisibility(View.VISIBLE);
                    changeTypeTV.setText("切换颗粒剂");
                    toDrugType = "KLJ";

                    processingRL0.setVisibility(View.VISIBLE);
                    initZyViews();
                    usageSplitLineV.setVisibility(View.GONE);
                }

            }
        }
        // The inquiry fee defaults set above are only adjusted for the herbal types ZY and KLJ.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {

            if (drugType.equals("KLJ")) {
                processiongWayRL.setVisibility(View.GONE);
            }
            initInquiryFeeText("医事服务费", "(患者端单列展示)");

            // For privateClinic 2 the quantity is fixed at 1, and for privateClinic 1 the fee is
            // fixed at 30, overriding both the stored fee and the doctor fee.
            if (privateClinic == 2) {
                qty = "1";
            }
            if (privateClinic == 1) {
                inquiryFee = "30";
            }
        } else {
            // Non-herbal types hide usage, dosage and quantity, so their values are cleared. This
            // keeps stale herbal values from being sent.
            initInquiryFeeText("医事服务费", "(患者端单列展示)");
            // 其他类型的用法用量、剂量、数量置空
            usage = "";
            dosage = "";
            prescriptionName = "";
            qty = "1";

            processiongWayRL.setVisibility(View.GONE);
            usageRL.setVisibility(View.GONE);
            dosageRL.setVisibility(View.GONE);
            qtyRL.setVisibility(View.GONE);
        }
        // This runs only after all branches have settled qty, so the field shows the final value.
        qtyET.setText(qty);

        diagnosisLabTV.setText(SystemUtils.createSpannableString("诊断病名", "*", "#ED6A10", null));
        initDiagnosis();


        /**
         * 备注
         */
        memoLabTV.setText(SystemUtils.createSpannableString("处方备注", "(仅药房可见)", "#8E8E93", 13));

        discount = "";
        discountsArr = null;
        // The discount always starts as "不减免". showDiscountInfo may then apply the doctor's
        // default.
        discountPrice = 0.0;
        discountLab = "不减免";
        discountTV.setText("不减免");
        // The original price is drawn struck through next to the discounted price. Anti-aliasing
        // is kept, because setFlags replaces all existing paint flags.
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        showDiscountInfo();

        if (drugType.equals("ZCY")) {
            prescriptionNameRL.setVisibility(View.VISIBLE);
        } else {
            prescriptionNameRL.setVisibility(View.GONE);
        }

        // privateClinic 2 hides all fee, discount and quantity controls, and goes straight to
        // price adjustment below.
        if (privateClinic != null && privateClinic == 2) {
            doctorAdviceRL.setVisibility(View.GONE);
            discountRL.setVisibility(View.GONE);
            inquiryFeeRL.setVisibility(View.GONE);
            prescriptionNameRL.setVisibility(View.GONE);
            qtyInfoLL.setVisibility(View.GONE);

            discountRL.setVisibility(View.GONE);
            changeTypeRL.setVisibility(View.GONE);
        }


        sortByEndTime.intValue();

        new getTakeMedicineFrequencyThread().start();
        new GetUsageThread().start();
        new GetDosageThread().start();

        // drugQty and dataJson are only set when drugs were passed in. Otherwise they keep their
        // defaults of 0 and null.
        if (drugList != null && drugList.size() > 0) {
            drugQty = drugList.size();
            dataJson = JsonUtil.getDrugJson(drugList);
        }

        /**
         * 价格计算
         */
        calPrescriptionPrice();
        if (fromIndex.equals("Y")) {
            patientSelectedTV.setVisibility(View.VISIBLE);
        }

        if (privateClinic == 2) {
            apInfoLl.setVisibility(View.GONE);
            discountRL.setVisibility(View.GONE);
            gotoAdjustPre("");
        }

        showPriceAdjustLL();
        initFullname();
        // Assistants cannot type a name. Tapping the field opens the patient picker instead
        // (request code 51).
        if (isAssistant()) {
            fullnameET.setFocusable(false);
            fullnameET.setClickable(true);
            fullnameET.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSelectPatient();
                }
            });
            discountRL.setVisibility(View.GONE);
            callPreDraftTV.setText("调用处方");
        }
        // Restore precedence is as follows: a server draft id first, then a copied prescription,
        // then the locally cached draft.
        if (UtilString.isNotBlank(draftId)) {
            showPreDraft = "Y";
            showLoadingDialog("加载中");
            new GetPrescriptionDraftThread().start();
        } else {
            /**
             * 此处是复制处方,回显真实的姓名,年龄,和性别信息
             */
            if (fromPage != null && fromPage.equals("copyPre")) {
                fullnameET.setText(fullname == null ? "" : fullname);
                ageET.setText(age == null ? "" : age);
                sexET.setText(sex == null ? "" : sex);
                showGuardianInfo();
            } else {
                DraftCacheVO draftCacheVO = getDraftCacheVO();
                if (draftCacheVO != null) {

                    try {
                        // If the cached JSON cannot be parsed, it is ignored and the form keeps
                        // the defaults set above.
                        JSONObject obj = new JSONObject(draftCacheVO.getDataJson());
                        initViewByJson(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        // Usage days are only computed for ZCY, whose drugs carry their own dosage.
        if (drugType != null && drugType.equals("ZCY")) {
            calDrugListUseDays();
        }


        initBigFontViews();
        displayBigFont(true);

    }

    private void gotoSelectPatient() {
        Intent intent = new Intent();
        intent.setClass(this, DoctorPrePatientsActivity.class);
        // Request code 51 identifies the returned patient selection in onActivityResult.
        startActivityForResult(intent, 51);
    }

    /**
     * 姓名为空时回填患者姓名、年龄、性别
     */
    private void initFullname() {
        // Only a blank name is filled, so a name already present in the field is kept. Age and sex
        // are overwritten together with the name.
        String name = fullnameET.getText().toString();
        if (UtilString.isBlank(name)) {
            fullnameET.setText(fullname == null ? "" : fullname);
            ageET.setText(age == null ? "" : age);
            sexET.setText(sex == null ? "" : sex);
            showGuardianInfo();
        }
    }

    /**
     * 取医生设置
     */
    private void initDoctorSettingInfo() {
        // The doctor profile is cached as JSON under "doctor" + login name. If the JSON is bad,
        // doctor keeps its earlier value.
        String doctor_json = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctor_json.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctor_json, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Without a cached doctor, privateClinic, fee switches and discount defaults keep their
        // current values.
        if (doctor == null) {
            return;
        }

        // 0 means the intent did not set a clinic type, so the doctor's own setting is used. If
        // that is null, it falls back to 0.
        if (privateClinic == 0) {
            privateClinic = doctor.getPrivateClinic();
        }
        if (privateClinic == null) {
            privateClinic = 0;
        }

        openInquiryFee = doctor.getOpenInquiryFee();
        if (openInquiryFee == null) {
            openInquiryFee = 0;
        }
        zyOpenInquiryFee = doctor.getZyOpenInquiryFee();
        if (zyOpenInquiryFee == null) {
            zyOpenInquiryFee = 0;
        }
        /**
         * 默认优惠
         */
        defaultDiscountId = doctor.getDefaultDiscountId();

        defaultDiscountTitle = doctor.getDefaultDiscountTitle();
        // A blank default discount title is shown as "不减免".
        if (UtilString.isBlank(defaultDiscountTitle)) {
            defaultDiscountTitle = "不减免";
        }
        // The fee is parsed as a decimal and truncated to an int, so "30.8" becomes 30.
        defaultInquiryFee = (int) Double.valueOf(doctor.getInquiryFee()).doubleValue();
        if (defaultInquiryFee == null) {
            defaultInquiryFee = 0;
        }
        // This replaces the fee previously read from preferences with the doctor's current fee.
        inquiryFee = defaultInquiryFee + "";
    }

    private void initProcessingWay() {

        // A ZY prescription with no processing extra starts as processing way 0, and the label is
        // shown through changeProcessingWay.
        if (processingWay != null && processingWay == -1 && drugType != null && drugType.equals("ZY")) {
            processingWay = 0;
            changeProcessingWay(getProcessingWayName(processingWay));
        }
        if (drugType != null && drugType.equals("KLJ")) {
            processingWay = 0;
        }
    }

    /**
     * 诊疗费标题设置
     */
    private void initInquiryFeeText(String title, String hint) {
        // The hint is appended to the title in grey (#8E8E93) at size 13.
        inquiryFeeTV.setText(SystemUtils.createSpannableString(title, hint, "#8E8E93", 13));
    }
}
