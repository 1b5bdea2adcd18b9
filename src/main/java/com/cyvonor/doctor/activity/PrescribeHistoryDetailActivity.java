/*
 * Shows one past prescription or order to a doctor and lets them edit its medical record, resend
 * it, revoke it, hand it back to a caller or copy it into a new one. Data comes either from a
 * Prescription extra, which is rendered at once, and in every case from the detail request run on
 * LoadDetailThread. That thread writes the activity's fields and the shared pp object, then posts
 * message 2 so MyHandler runs initView and refreshGridView on the main thread; the send, SMS and
 * revoke threads report back through messages 3, 4 and 30. Child screens return through
 * onActivityResult by request code, and most branches depend on orderStatus "prepay", drugType and
 * privateClinic 2.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.doctor.adapter.MyPicAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressVO;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyGridView;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading dialogs, the big-font helpers and requestContactPermission are called here without being
 * declared, so they are inherited through BaseActivity.
 */
public class PrescribeHistoryDetailActivity extends BaseActivity {
    /**
     * Assigned before super.onCreate, so it is already set while the superclass runs; listeners,
     * toasts and intents below all use it.
     */
    private Context context;
    private SharedPreferences sharedata;
    /**
     * Login name from the "data" preferences, or an empty string when none is stored; sent with
     * the detail request and passed to the edit screens.
     */
    private String doctorAccountNo;
    /**
     * Set only by the detail load; genSelectOptions offers the APP option only when this is not
     * blank.
     */
    private String patientAccountNo;
    private List<Drug> drugList = null;
    /**
     * Comes from pp or from the "prescriptionId" extra, then is replaced by the id the server
     * returns; every request and share link is built from it.
     */
    private String prescriptionId;

    private String fullname;
    private String mobile;
    private String sex;
    private String age;
    private String ageInfo;
    private String actualPatientId;

    /**
     * Shown by initSummary; each data path resets it from the size of the current item list.
     */
    private int drugQty = 0;//药品个数

    private String usage;
    private String dosage;
    private String diagnosis;
    private String memo;
    private String takeway;
    private String doctorAdvice;
    private String takeMedicineTime;
    private String drugType;//ZY 中药  KLJ 中药颗粒剂

    /**
     * Numeric values are kept as text built with + "", so a null number becomes the string "null";
     * the detail load parses them back into pp.
     */
    private String qty;
    private String inquiryFee;
    private String processingWay;
    private String processing;
    private String drugPrice;
    private String statusName;
    private String orderStatus;
    /**
     * Only the value 1 shows the contact and address block, and even then not while the order is
     * "prepay".
     */
    private Integer showAddress;
    private String contactName;
    private String contactMobile;
    private String address;
    private String createdOn;
    private String totalPrice;
    private String unitPrice;
    private String diabetes;
    private String fuliao;
    /**
     * Local afinal database opened in onCreate; getPatient looks up patients in it.
     */
    private FinalDb finalDb;


    /**
     * 标题
     */
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;


    /**
     * Tapping it goes to click(), which opens the medical record editor.
     */
    @ViewInject(click = "click", id = R.id.tv_edit)
    private TextView editTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    /**
     * 患者信息
     */
    @ViewInject(id = R.id.ll_patient_info)
    private LinearLayout patientInfoLL;
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;

    /**
     * 主诉
     */
    @ViewInject(id = R.id.tv_chief)
    private TextView chiefTV;
    /**
     * 治疗
     */
    @ViewInject(id = R.id.tv_treatment)
    private TextView treatmentTV;
    /**
     * 病历诊断
     */
    @ViewInject(id = R.id.tv_diagnosis)
    private TextView diagnosisTV;

    /**
     * 病历图片list
     */
    @ViewInject(id = R.id.gv_pics)
    private MyGridView picsGV;
    /**
     * 病历图片tips
     */
    @ViewInject(id = R.id.tv_pics)
    private TextView picsTV;


    /**
     * 订单（处方）
     */
    @ViewInject(id = R.id.tv_name)
    private TextView orderNameTV;
    /**
     * 处方摘要
     */
    @ViewInject(id = R.id.tv_prescription_sumary)
    private TextView summaryTV;
    /**
     * 剂型
     */
    @ViewInject(id = R.id.rl_processing_way)
    private RelativeLayout processingWayRL;
    @ViewInject(id = R.id.tv_processing_way)
    private TextView processingWayTV;
    /**
     * 煎法
     */
    @ViewInject(id = R.id.rl_processing)
    private RelativeLayout processingRL;
    @ViewInject(id = R.id.tv_processing)
    private TextView processingTV;
    /**
     * 剂数
     */
    @ViewInject(id = R.id.rl_qty)
    private RelativeLayout qtyRL;
    @ViewInject(id = R.id.tv_qty)
    private TextView qtyET;

    /**
     * 服用方法
     */
    @ViewInject(id = R.id.rl_usage)
    private RelativeLayout usageRL;
    @ViewInject(id = R.id.tv_usage)
    private TextView usageTV;

    /**
     * 剂量
     */
    @ViewInject(id = R.id.rl_dosage)
    private RelativeLayout dosageRL;
    @ViewInject(id = R.id.tv_dosage)
    private TextView dosageTV;

    /**
     * 煎煮服用时间
     */
    @ViewInject(id = R.id.rl_take_medicine_time)
    private RelativeLayout takeTimeRL;
    @ViewInject(id = R.id.tv_take_medicine_time)
    private TextView takeMedicineTimeTV;

    /**
     * 医生建议
     */
    @ViewInject(id = R.id.rl_doctor_advice)
    private RelativeLayout adviceRL;
    @ViewInject(id = R.id.tv_doctor_advice)
    private TextView doctorAdviceTV;

    /**
     * 备注
     */
    @ViewInject(id = R.id.rl_memo)
    private RelativeLayout memoRL;
    @ViewInject(id = R.id.tv_memo)
    private TextView memoTV;

    @ViewInject(id = R.id.rl_diabetes)
    private RelativeLayout diabetesRL;
    @ViewInject(id = R.id.tv_diabetes)
    private TextView diabetesTV;

    @ViewInject(id = R.id.rl_fuliao)
    private RelativeLayout fuliaoRL;
    @ViewInject(id = R.id.tv_fuliao)
    private TextView fuliaoTV;

    /**
     * 下单日期
     */
    @ViewInject(id = R.id.tv_createdon)
    private TextView createdonTV;
    @ViewInject(id = R.id.tv_createdon_lab)
    private TextView createdonLabTV;

    /**
     * 订单状态
     */
    @ViewInject(id = R.id.tv_status)
    private TextView statusTV;
    @ViewInject(id = R.id.tv_status_lab)
    private TextView statusLabTV;

    /**
     * Shown only for a "prepay" order outside call mode; a tap asks for confirmation before the
     * revoke request starts.
     */
    @ViewInject(click = "click", id = R.id.rl_revoke)
    private RelativeLayout revokeRL;

    /**
     * 监护人
     */
    @ViewInject(id = R.id.ll_guardian_info)
    private LinearLayout guardianLL;
    @ViewInject(id = R.id.tv_guardian_info)
    private TextView guardianInfoTV;


    /**
     * 诊察费
     */
    @ViewInject(id = R.id.tv_inquiry_fee)
    private TextView inquiryFeeTV;

    /**
     * 药品价格
     */
    @ViewInject(id = R.id.tv_drugprice)
    private TextView drugPriceTV;


    /**
     * 总价
     */
    @ViewInject(id = R.id.tv_totalprice_lab)
    private TextView totalpriceLabTV;
    @ViewInject(id = R.id.tv_totalprice)
    private TextView totalPriceTV;

    /**
     * 联系人姓名
     */
    @ViewInject(id = R.id.tv_contact_name)
    private TextView contactNameTV;

    /**
     * 联系人手机
     */
    @ViewInject(id = R.id.tv_contact_mobile)
    private TextView contactMobileTV;

    /**
     * 详细地址
     */
    @ViewInject(id = R.id.tv_address)
    private TextView addressTV;

    /**
     * 收货信息
     */
    @ViewInject(id = R.id.ll_express)
    private LinearLayout addressInfoLL;

    /**
     * 快递信息
     */
    @ViewInject(click = "click", id = R.id.rl_express)
    private RelativeLayout expressRL;
    @ViewInject(id = R.id.tv_express_info)
    private TextView expressInfoTV;
    /**
     * Set only by the detail load; initView turns the packages that carry an express number into
     * the express text.
     */
    private List<ExpressVO> orderPackages;


    /**
     * 药物
     */
    @ViewInject(id = R.id.gv_drugs)
    private GridView drugsGV;
    /**
     * Built with drugList and drugType, so refreshGridView creates a new one whenever either
     * changes.
     */
    private DrugSelectedGridAdapter drugSelectedAdapter;

    /**
     * The label of this button lives in rebuildTV and changes with forCall, orderStatus and
     * privateClinic; click() picks the action.
     */
    @ViewInject(click = "click", id = R.id.rl_prescription_send)
    private RelativeLayout prescriptionSendRL;
    /**
     * WeChat API object registered in onCreate; gotoSharePage sends the share request through it.
     */
    private IWXAPI weixinAPI;

    /**
     * 重写编辑
     */
    @ViewInject(id = R.id.tv_send)
    private TextView rebuildTV;

    private Intent intent;

    private String opt;
    /**
     * The prescription this screen works on. It is null until passed in or created by the detail
     * load, and the click handlers, share link and edit screens all read from it.
     */
    private Prescription pp;
    /**
     * Falls back to this class's name when the extra is blank; passed on to the edit screen.
     */
    private String entryClass;

    /**
     * 来源页面
     */
    private String fromPage = "";

    /**
     * Every worker thread posts its result here, so view updates happen only on the main thread.
     */
    private PrescribeHistoryDetailActivity.MyHandler handler;
    /**
     * The revoke confirmation dialog, kept so its own click handler and onDestroy can dismiss it.
     */
    private DialogSelect existDialog;
    /**
     * Starts as the extra or an empty string; a successful revoke replaces it with the id from the
     * response, which is then broadcast.
     */
    private String imMsgId;

    /**
     * Read from the medical record JSON during the detail load; sent as 0 to the new prescription
     * screen while still null.
     */
    private Integer actualPatientStatus = null;
    /**
     * Set by the detail load or by the record editor's result (request 10);
     * refreshMedicalRecordView renders it.
     */
    private MedicalRecord medicalRecord = null;

    /**
     * Backed by picsList itself, so refreshMedicalRecordView changes that list in place and then
     * notifies the adapter.
     */
    private MyPicAdapter picAdapter = null;
    //展示的图片，最多5张
    private ArrayList<String> picsList = new ArrayList<String>();
    //预览图片
    private ArrayList<String> picsListALL = new ArrayList<String>();

    /**
     * When true, the main button hands pp back to the caller instead of resending or copying it.
     */
    private boolean forCall = false;//调用处方

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_history_detail);
        // Created before the adapters and threads below, which all post to it.
        handler = new PrescribeHistoryDetailActivity.MyHandler(this);
        // Opens the local database with an update listener; getPatient is its only reader here.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Registers the app with the WeChat SDK so gotoSharePage can send through weixinAPI.
        weixinAPI = WXAPIFactory.createWXAPI(this, "WX_APP_ID", true);//微信
        weixinAPI.registerApp("WX_APP_ID");
        intent = getIntent();
        // opt and imMsgId fall back to empty strings, so later code never reads null from them.
        opt = intent.getStringExtra("opt");
        if (opt == null) opt = "";

        imMsgId = intent.getStringExtra("imMsgId");
        if (imMsgId == null) imMsgId = "";

        // May be null; then only prescriptionId is read below and the screen fills in after the
        // detail load.
        pp = (Prescription) intent.getSerializableExtra("prescription");
        unitPrice = intent.getStringExtra("unitPrice");
        // Initial total from the extras; initDataByPrescription or the detail load overwrites it.
        totalPrice = intent.getStringExtra("totalPrice");

        // drugType is still null at this point, so this always sets "ZY"; the first adapter is
        // built with it until refreshGridView rebuilds one with the loaded type.
        if (drugType == null) drugType = "ZY";
        entryClass = intent.getStringExtra("entryClass");
        if (UtilString.isBlank(entryClass)) entryClass = "PrescribeHistoryDetailActivity";


        // Only the value "patientRecord" changes the title; any other or missing value keeps the
        // layout's title.
        fromPage = intent.getStringExtra("fromPage");
        if (!UtilString.isBlank(fromPage)) {
            if (fromPage.equals("patientRecord")) {
                pageTitleTV.setText("病历详情");
            }
        }
        // The edit button is always shown. When no prescription was passed in, pp stays null until
        // the detail load finishes, and a tap before then does nothing.
        editTV.setVisibility(View.VISIBLE);
        // drugList is always null here, so the first adapter gets an empty list.
        if (drugList == null) drugList = new ArrayList<Drug>();

        drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, true, true, 0, handler);
        drugsGV.setAdapter(drugSelectedAdapter);

        picAdapter = new MyPicAdapter(context, picsList);
        picsGV.setAdapter(picAdapter);

        // Opens the preview with the tapped URL as the current one and picsListALL as the full
        // set, which can hold more than the five pictures in the grid.
        picsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String url = picsList.get(position);
                    Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
                    intent.putExtra("currentUrl", url);
                    intent.putStringArrayListExtra("imgUrls", picsListALL);
                    intent.putExtra("cacheFolder", "medicalRecord");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With a passed prescription the screen renders at once; initDataByPrescription must come
        // before initView, and initViewByPrivateClinic needs pp, which is set only on this branch.
        if (pp != null) {
            initDataByPrescription();
            initView();
            initGridView();
            initViewByPrivateClinic();
        } else {
            prescriptionId = intent.getStringExtra("prescriptionId");
        }

        // Initial button label; initView and initViewByPrivateClinic can replace it once the order
        // status is known.
        forCall = intent.getBooleanExtra("forCall", false);
        if (forCall) {
            rebuildTV.setText("调用处方");
        } else {
            rebuildTV.setText("再开一单");
        }
        // Runs in both cases, so a passed prescription is rendered a second time from server data
        // when message 2 arrives.
        loadPrescriptionDetails();
        initBigFontViews();
        // Runs after initBigFontViews so the registered views exist in the list it applies sizes
        // to.
        displayBigFont(true);
    }

    /**
     * 大字体模式下需要调整字号的控件
     */
    private void initBigFontViews() {
        // Cleared first so a second call does not register the same views twice. Each entry pairs
        // a view id with two font sizes, the first always the larger one; displayBigFont decides
        // which applies.
        viewVOList.clear();
        genViewVO(R.id.tv_patient_info, 18.0F, 14.0F);
        genViewVO(R.id.tv_chief, 18.0F, 14.0F);
        genViewVO(R.id.tv_diagnosis, 18.0F, 14.0F);
        genViewVO(R.id.tv_treatment, 18.0F, 14.0F);
        genViewVO(R.id.tv_pics, 18.0F, 14.0F);
        genViewVO(R.id.tv_name, 16.0F, 14.0F);
        genViewVO(R.id.tv_prescription_sumary, 15.0F, 13.0F);
        genViewVO(R.id.tv_lab_qty, 18.0F, 14.0F);
        genViewVO(R.id.tv_qty, 18.0F, 14.0F);
        genViewVO(R.id.tv_lab_usage, 18.0F, 14.0F);
        genViewVO(R.id.tv_usage, 18.0F, 14.0F);
        genViewVO(R.id.tv_lab_processing_way, 18.0F, 14.0F);
        genViewVO(R.id.tv_processing_way, 18.0F, 14.0F);
        genViewVO(R.id.tv_lab_dosage, 18.0F, 14.0F);
        genViewVO(R.id.tv_dosage, 18.0F, 14.0F);
        genViewVO(R.id.tv_lab_take_medicine_time, 18.0F, 14.0F);
        genViewVO(R.id.tv_take_medicine_time, 18.0F, 15.0F);
        genViewVO(R.id.tv_doctor_advice_tip, 18.0F, 14.0F);
        genViewVO(R.id.tv_doctor_advice, 18.0F, 14.0F);
        genViewVO(R.id.tv_memo_tip, 18.0F, 14.0F);
        genViewVO(R.id.tv_memo, 18.0F, 14.0F);
        genViewVO(R.id.tv_createdon_lab, 18.0F, 14.0F);
        genViewVO(R.id.tv_createdon, 18.0F, 14.0F);
        genViewVO(R.id.tv_status_lab, 18.0F, 14.0F);
        genViewVO(R.id.tv_status, 18.0F, 14.0F);
        genViewVO(R.id.tv_totalprice_lab, 18.0F, 14.0F);
        genViewVO(R.id.tv_totalprice, 18.0F, 14.0F);
        genViewVO(R.id.tv_contact_name_tips, 18.0F, 14.0F);
        genViewVO(R.id.tv_contact_name, 18.0F, 14.0F);
        genViewVO(R.id.tv_contact_mobile_tips, 18.0F, 14.0F);
        genViewVO(R.id.tv_contact_mobile, 18.0F, 14.0F);
        genViewVO(R.id.tv_address_tips, 18.0F, 14.0F);
        genViewVO(R.id.tv_address, 18.0F, 14.0F);
        genViewVO(R.id.tv_express_tip, 18.0F, 14.0F);
        genViewVO(R.id.tv_express_info, 18.0F, 14.0F);
        genViewVO(R.id.tv_record_lab, 16.0F, 14.0F);
    }


    /**
     * 使用原有pp对象进行初始化
     */
    private void initDataByPrescription() {
        // This count comes from the old list, but the line further down overwrites it from pp's
        // items, so the final drugQty always equals pp.getItems().size().
        if (drugList != null) {
            drugQty = drugList.size();//药品个数
        } else drugQty = 0;

        drugList = pp.getItems();
        prescriptionId = pp.getPrescriptionId();
        fullname = pp.getFullname();
        mobile = pp.getMobile();
        sex = pp.getSex();
        age = pp.getAge();
        ageInfo = pp.getAgeInfo();
        usage = pp.getUsage();
        dosage = pp.getDosage();
        diagnosis = pp.getDiagnosis();
        memo = pp.getMemo();
        takeway = pp.getTakeway();
        doctorAdvice = pp.getDoctorAdvice();
        takeMedicineTime = pp.getTakeMedicineTime();
        drugType = pp.getDrugType();
        // A null processing way turns into the string "null", which matches none of the labels in
        // initView, so the label stays empty.
        processingWay = pp.getProcessingWay() + "";//炮制方法   0 汤剂 1 水丸 2 散剂

        processing = pp.getProcessing();//煎法
        qty = pp.getQty() + "";
        inquiryFee = pp.getInquiryFee() + "";//诊察费
        drugPrice = pp.getDrugPrice() + "";//  药品费用
        drugQty = pp.getItems().size();//药品个数

        createdOn = pp.getCreatedOn();
        // Replaces the total that came in as an extra.
        totalPrice = pp.getTotalPrice();
        orderStatus = pp.getOrderStatus();//订单状态
    }

    private void initView() {
        // Empty values and "--" become "无" and their rows are hidden; the texts are still set
        // further down.
        if (UtilString.isEmpty(memo) || memo.equals("--")) {
            memo = "无";
            memoRL.setVisibility(View.GONE);
        }
        if (UtilString.isEmpty(doctorAdvice) || doctorAdvice.equals("--")) {
            doctorAdvice = "无";
            adviceRL.setVisibility(View.GONE);
        }
        if (UtilString.isEmpty(takeMedicineTime) || takeMedicineTime.equals("--")) {
            takeMedicineTime = "无";
            takeTimeRL.setVisibility(View.GONE);
        }

        // Maps the processing way to a label: "KLJ" always gets the granule label, other types map
        // codes 0, 1, 2, 3, 6 and 7, and any other code leaves an empty label. drugType must be
        // non-null here.
        String processingWay_ = "";
        if (drugType.equals("KLJ")) {
            processingWay_ = "中药颗粒剂";
        } else {
            if (processingWay.equals("0")) {
                processingWay_ = "汤剂";
            } else if (processingWay.equals("1")) {
                processingWay_ = "水丸";
            } else if (processingWay.equals("2")) {
                processingWay_ = "散剂";
            } else if (processingWay.equals("3")) {
                processingWay_ = "膏方";
            } else if (processingWay.equals("6")) {
                processingWay_ = "小蜜丸";
            } else if (processingWay.equals("7")) {
                processingWay_ = "大蜜丸";
            }
        }

        // Uses drugQty, so it must already be set from the current item list.
        initSummary();//加载摘要

        //姓名 性别 年龄
        String patientInfo = fullname;
        // Sex and age info are each appended with a space only when not empty; for example name
        // "A", empty sex and ageInfo "B" gives "A B".
        if (!TextUtils.isEmpty(sex)) {
            patientInfo += " " + sex;
        }
        if (!TextUtils.isEmpty(ageInfo)) {
            patientInfo += " " + ageInfo;
        }
        // Runs before diagnosisTV is set on the next lines, so inside initView the prescription's
        // diagnosis is the one left on screen.
        refreshMedicalRecordView();

        patientInfoTV.setText(patientInfo);
        diagnosisTV.setText(diagnosis);
        qtyET.setText(qty + "剂");
        memoTV.setText(memo);
        takeMedicineTimeTV.setText(takeMedicineTime);
        doctorAdviceTV.setText(doctorAdvice);
        processingWayTV.setText(processingWay_);

        // Example: takeway "T", usage "U", dosage "D" gives "T U，D"; a blank takeway leaves "U，D".
        // takeway is re-read from pp, not kept from the field.
        takeway = pp.getTakeway();
        String takeWayStr = usage + "，" + dosage;
        if (UtilString.isNotBlank(takeway)) {
            takeWayStr = takeway + " " + takeWayStr;
        }
        usageTV.setText(takeWayStr);
        createdonTV.setText(createdOn);
        totalPriceTV.setText(totalPrice + "元");
        inquiryFeeTV.setText(inquiryFee + "元");
        drugPriceTV.setText(drugPrice + "元");
        // Falls back to "无" until the detail load supplies a status name.
        statusTV.setText(statusName != null ? statusName : "无");

        // A "prepay" order outside call mode can be revoked and the button resends it; every other
        // case hides the revoke row.
        if (!forCall && orderStatus != null && orderStatus.equals("prepay")) {
            revokeRL.setVisibility(View.VISIBLE);
            rebuildTV.setText("重新发送给患者");
        } else revokeRL.setVisibility(View.GONE);

        // These rows are only made visible here; a blank value leaves the row as the layout set
        // it.
        if (UtilString.isNotBlank(diabetes)) {
            diabetesRL.setVisibility(View.VISIBLE);
            diabetesTV.setText(diabetes);
        }
        if (UtilString.isNotBlank(fuliao)) {
            fuliaoRL.setVisibility(View.VISIBLE);
            fuliaoTV.setText(fuliao);
        }

        // The processing row is hidden first and shown only for "ZY" with processing way "0".
        // Example: processing "1" shows "代煎", "0" shows "自煎", and null or any other value shows
        // "皆可".
        processingRL.setVisibility(View.GONE);
        if (drugType.equals("ZY")) {
            if (processingWay.equals("0")) {
                processingRL.setVisibility(View.VISIBLE);
                String processingStr = null;
                if (processing != null) {
                    if (processing.equals("1")) processingStr = "代煎";
                    else if (processing.equals("0")) processingStr = "自煎";
                    else processingStr = "皆可";
                } else {
                    processingStr = "皆可";
                }
                processingTV.setText(processingStr);
            }
        } else if (!drugType.equals("KLJ")) {
            // Any type other than "ZY" and "KLJ" resets usage, dosage and qty (qty to "1") and
            // hides those rows; the texts already set above are not rewritten.
            usage = "";
            dosage = "";
            qty = "1";
            processingWayRL.setVisibility(View.GONE);
            usageRL.setVisibility(View.GONE);
            dosageRL.setVisibility(View.GONE);
            qtyRL.setVisibility(View.GONE);
        }


        // The contact block shows only when showAddress is 1, and a "prepay" order hides it again.
        if (showAddress != null && showAddress == 1) {
            addressInfoLL.setVisibility(View.VISIBLE);
            contactNameTV.setText(contactName);
            contactMobileTV.setText(contactMobile);
            addressTV.setText(address);
            if (orderStatus != null && orderStatus.equals("prepay")) {//未发送给客户时
                addressInfoLL.setVisibility(View.GONE);
            }
        } else {
            addressInfoLL.setVisibility(View.GONE);
        }

        // Packages with a blank express number are skipped and do not advance n. Example with two
        // numbered packages: "包裹1：X 111", newline, "包裹2：Y 222"; a single package gets no prefix.
        if (orderPackages != null && orderPackages.size() > 0) {
            String expressInfo = "";
            int n = 1;
            boolean hasData = false;
            for (ExpressVO express : orderPackages) {
                if (UtilString.isNotBlank(express.getExpressNo())) {
                    String pIndex = "";
                    if (orderPackages.size() > 1) {
                        pIndex = "包裹" + n + "：";
                    }
                    // For this express number only the company name is shown, and click() opens no
                    // tracking page for it.
                    if (express.getExpressNo().equals("000000")) {
                        expressInfo = expressInfo + pIndex + express.getExpressCompany();
                    } else expressInfo = expressInfo + pIndex + express.getExpressCompany() + " " + express.getExpressNo();
                    // A newline follows a package only while n is below the package count, so the
                    // last counted package ends the text without one.
                    if (orderPackages.size() > 1 && n <= orderPackages.size() - 1) {
                        expressInfo = expressInfo + "\n";
                    }
                    n++;
                    hasData = true;
                }
            }
            if (hasData) {
                expressInfoTV.setText(expressInfo);
                expressRL.setVisibility(View.VISIBLE);
            } else {
                expressRL.setVisibility(View.GONE);
            }
        } else {
            // With no packages the express row is hidden, and a "prepay" order also hides the
            // contact block.
            if (orderStatus != null && orderStatus.equals("prepay")) {//未发送给客户时
                addressInfoLL.setVisibility(View.GONE);
            }
            expressRL.setVisibility(View.GONE);
        }

        // Any known status other than "prepay" turns the button back to reordering, replacing the
        // resend label.
        if (!forCall && orderStatus != null && !orderStatus.equals("prepay")) {
            rebuildTV.setText("再开一单");
        }
        // Runs last so the private-clinic layout overrides the visibility and labels set above.
        initViewByPrivateClinic();
    }

    private void refreshMedicalRecordView() {
        // Does nothing when no record is loaded, leaving the record views as they were.
        if (medicalRecord != null) {
            String chieflyComplain = medicalRecord.getChiefComplain();
            if (UtilString.isBlank(chieflyComplain)) chieflyComplain = "待完善";
            chiefTV.setText(chieflyComplain);

            String treatment = medicalRecord.getTreatment();
            if (UtilString.isBlank(treatment)) treatment = "待完善";
            treatmentTV.setText(treatment);

            String diagnosis = medicalRecord.getDiagnosis();
            if (UtilString.isBlank(diagnosis)) diagnosis = "无";
            diagnosisTV.setText(diagnosis);

            // Both lists are cleared before refilling, so repeated calls do not duplicate
            // pictures.
            picsList.clear();
            picsListALL.clear();

            // Nine picture slots are read in order; initPicList skips blank ones and caps the grid
            // at five.
            initPicList(picsList, medicalRecord.getPic1());
            initPicList(picsList, medicalRecord.getPic2());
            initPicList(picsList, medicalRecord.getPic3());
            initPicList(picsList, medicalRecord.getPic4());
            initPicList(picsList, medicalRecord.getPic5());

            initPicList(picsList, medicalRecord.getPic6());
            initPicList(picsList, medicalRecord.getPic7());
            initPicList(picsList, medicalRecord.getPic8());
            initPicList(picsList, medicalRecord.getPic9());


            // With no pictures the tips text replaces the grid.
            if (picsList.size() <= 0) {
                picsTV.setVisibility(View.VISIBLE);
                picsGV.setVisibility(View.GONE);
            } else {
                picsTV.setVisibility(View.GONE);
                picsGV.setVisibility(View.VISIBLE);
            }
            picAdapter.notifyDataSetChanged();

            // Shown as the guardian's name followed by the relation in full-width brackets;
            // without a guardian the row is hidden.
            if (medicalRecord.getGuardian() != null) {
                guardianLL.setVisibility(View.VISIBLE);
                guardianInfoTV.setText(medicalRecord.getGuardian().getFullName() + "（" + medicalRecord.getGuardian().getRelationName() + "）");
            } else guardianLL.setVisibility(View.GONE);

        }
    }

    private void initPicList(List<String> list, String piPicName) {
        // Blank names are dropped. Example: seven non-blank pictures put the first five in the
        // grid list and all seven in picsListALL.
        if(UtilString.isBlank(piPicName)) return;
        if (list.size() < 5) {
            list.add(piPicName);
        }
        picsListALL.add(piPicName);
    }


    private void initGridView() {
        // Herbal types "ZY" and "KLJ" use two columns; every other type uses one.
        int column = 1;
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            column = 2;
        }
        drugsGV.setNumColumns(column);

        int totalHeight = 0;
        // Measures one item per row, stepping i by the column count; for example five drugs in two
        // columns measure items 0, 2 and 4, giving three rows.
        for (int i = 0; i < drugSelectedAdapter.getCount(); i += column) {
            // Before KitKat, fixed row heights are added instead of measuring: 50 for the
            // two-column types and 375 otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
                if (listItem != null) {
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            } else {
                if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                    totalHeight += 50;
                } else {
                    totalHeight += 375;
                }
            }
        }

        // Setting the height to the summed rows makes the grid show every row at full size; the
        // cast needs the grid's parent to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) drugsGV.getLayoutParams();
        params.height = totalHeight;
        params.setMargins(10, 10, 10, 10);
        drugsGV.setLayoutParams(params);
    }


    /**
     * 发送处方消息
     */
    private void afterSendPrescription(String resultJson) {
        // Hides the dialog shown before the send thread started, even when the response is empty.
        hideLoadingDialog();
        if (!TextUtils.isEmpty(resultJson)) {
            try {
                JSONObject result = new JSONObject(resultJson);
                // The server message is shown for any errorCode, but only "ACK" closes this screen
                // with RESULT_OK; a response without errorCode shows nothing, and JSON errors are
                // only printed.
                if (result.has("errorCode")) {
                    String errorCode = result.getString("errorCode");
                    Toast.makeText(this, result.getString("errorMsg"), Toast.LENGTH_LONG).show();
                    if ("ACK".equals(errorCode)){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshGridView() {
        // Called from message 2 after a load; a new adapter is needed because drugList and
        // drugType may both have changed.
        hideLoadingDialog();
        drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, true, true, 0, handler);
        drugsGV.setAdapter(drugSelectedAdapter);
        initGridView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            // Request 21 comes from the order detail page; the details are reloaded to pick up its
            // changes.
            if (requestCode == 21) {//订单明细
                loadPrescriptionDetails();
            } else if (requestCode == 56) {//邀请
                // Request 56 comes from the contact picker; the SMS is sent only when the chosen
                // contact has a mobile number.
                Patient c = (Patient) data.getSerializableExtra("contactPatient");
                if (c != null) {
                    notifyMobile = c.getMobile();
                    if (UtilString.isBlank(notifyMobile)) {
                        Toast.makeText(context, "请选择手机联系人", Toast.LENGTH_SHORT).show();
                    } else {
                        new SendPrescriptionBySmsThread().start();
                    }
                } else {
                    Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 10) {
                // Request 10 comes from the medical record editor; the returned record replaces
                // the current one and is rendered.
                if (data != null) {
                    medicalRecord = (MedicalRecord) data.getSerializableExtra("medicalRecord");
                    refreshMedicalRecordView();
                }
            } else if (requestCode == 11) {
                //选择发送方式后
                afterShareOption(data.getStringExtra("content"));
            }

        }
    }

    /**
     * 按选择的发送方式处理
     */
    private void afterShareOption(String option) {
        // The option texts match the labels built in genSelectOptions; any other text does
        // nothing.
        if (UtilString.isBlank(option)) return;
        if (option.equals("APP患者")) {
            showLoadingDialog("发送中");
            new SendPrescriptionByAppThread().start();
        } else if (option.equals("微信患者")) {//微信患者
            gotoSharePage();
        } else if (option.equals("代客支付")) {
            // Opens the order page with request 21, so returning with RESULT_OK reloads the
            // details.
            Intent intent = new Intent();
            intent.setClass(this, PrescriptionOrderDetailActivity.class);
            intent.putExtra("prescriptionId", prescriptionId);
            intent.putExtra("orderNo", pp.getOrderNo());
            intent.putExtra("fromPage", "");
            startActivityForResult(intent, 21);
        } else if (option.equals("手机患者")) {
            boolean permission = true;
            // From Android 6, without the contacts permission requestContactPermission runs and
            // the picker is not opened on this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    permission = false;
                    requestContactPermission();
                }
            }
            if (permission) {
                // The picker returns through request 56 with the chosen contact.
                Intent intent = new Intent(this, InviteContactActivity.class);
                intent.putExtra("opt", "invitePreacription");
                intent.putExtra("inviteType", "prescription");
                intent.putExtra("fullName", fullname != null ? fullname : "");
                startActivityForResult(intent, 56);
            }
        }
    }


    /***
     * 去分享给微信 客户
     */
    private void gotoSharePage() {
        // Builds a WeChat mini-program share for the prescription and sends it to a chat session;
        // any failure, including the resource read, is only printed.
        try {
            //初始化一个WXMiniProgramObject对象
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = "https://m.clinic.example/p/" + prescriptionId; // 兼容低版本的网页链接
            miniProgramObj.userName = "WX_MINI_PROGRAM_ID";// 小程序原始id
            // The mini-program path carries both the prescription id and pp's order number, so pp
            // must be set.
            miniProgramObj.path = "pages/prescription/prescriptionDetail/prescriptionDetail?preId=" + prescriptionId + "&orderNo=" + pp.getOrderNo();//小程序页面路径
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = "分享给您一份用药建议";
            msg.description = "";
            Resources r = context.getResources();
            // The thumbnail is read from a raw resource and converted to bytes for the message.
            InputStream is = r.openRawResource(R.raw.weixin_share_chufang);
            BitmapDrawable bmpDraw = new BitmapDrawable(context.getResources(), is);
            Bitmap bmp = bmpDraw.getBitmap();
            msg.thumbData = UtilString.bmpToByteArray(bmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction tag is "webpage" plus the current time in milliseconds.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String buildTransaction(final String type) {
        // Example: type "webpage" at time 123 gives "webpage123"; a null type gives just "123".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void initSummary() {
        // Example: a drugQty of 12 shows "（共计12味药）".
        String summary = "（共计" + drugQty + "味药）";
        summaryTV.setText(summary);
    }

    /**
     * Target of every click attribute in the ViewInject annotations above; the case labels are the
     * same view ids.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_edit://修改病历
                // Nothing happens until pp exists; medicalRecord may still be null when passed to
                // the editor.
                if (pp == null) break;
                Intent intent = new Intent();
                intent.setClass(this, MedicalRecordEditActivity.class);
                intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
                intent.putExtra("medicalRecord", medicalRecord);
                intent.putExtra("fromPage", "preDetail");
                // Request 10 brings the edited record back through onActivityResult.
                startActivityForResult(intent, 10);
                break;
            case R.id.rl_prescription_send://处方发送
                if (pp == null) break;
                // A private-clinic (2) unpaid order goes straight to the order page. Everything
                // else goes through gotoAddPre. A missing orderStatus counts as not unpaid in
                // this branch.
                if (pp.getPrivateClinic() != null && pp.getPrivateClinic() == 2 && "prepay".equals(orderStatus)) {
                    intent = new Intent();
                    intent.setClass(this, PrescriptionOrderDetailActivity.class);
                    intent.putExtra("prescriptionId", pp.getPrescriptionId());
                    intent.putExtra("orderNo", pp.getOrderNo());
                    intent.putExtra("fromPage", "orderDetail");
                    intent.putExtra("privateClinic", pp.getPrivateClinic() != null ? pp.getPrivateClinic() : 0);
                    startActivityForResult(intent, 21);
                } else {
                    gotoAddPre();
                }
                break;
            case R.id.rl_express:
                // Opens the tracking page for pp's order only when the express number is not blank
                // and not the special number that shows no tracking.
                if (!UtilString.isBlank(pp.getExpressNo())) {
                    if (!pp.getExpressNo().equals("000000")) {
                        intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("pageUrl", "https://m.clinic.example/et/" + pp.getOrderId());
                        intent.putExtra("needShare", false);
                        context.startActivity(intent);
                    }
                }
                break;
            case R.id.rl_revoke:
                // On confirm the revoke thread starts behind a loading dialog; its result arrives
                // as message 30 or 3.
                existDialog = new DialogSelect(context, "确认后处方将直接撤回，并同时复制该方案重新编辑", "", "确认", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                showLoadingDialog("处理中");
                                new delPrescriptionThread().start();
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }

                });
                existDialog.show();
                break;
        }
    }

    private void initViewByPrivateClinic() {
        // Needs pp to be non-null; callers reach this only after pp has been set.
        if (pp.getPrivateClinic() != null && pp.getPrivateClinic() == 2) {
            patientInfoLL.setVisibility(View.GONE);
            processingWayRL.setVisibility(View.GONE);
            qtyRL.setVisibility(View.GONE);
            usageRL.setVisibility(View.GONE);
            processingRL.setVisibility(View.GONE);//煎法
            dosageRL.setVisibility(View.GONE);
            takeTimeRL.setVisibility(View.GONE);
            adviceRL.setVisibility(View.GONE);
            memoRL.setVisibility(View.GONE);
            orderNameTV.setText("本订单");
            statusLabTV.setText("订单状态");
            createdonLabTV.setText("下单日期");
            totalpriceLabTV.setText("订单总额");
            pageTitleTV.setText("订单明细");
            // An unpaid private-clinic order relabels the main button for payment, replacing the
            // labels set earlier.
            if(orderStatus!=null && orderStatus.equals("prepay")){
                rebuildTV.setText("去支付");
            }
        }
    }

    private void gotoAddPre() {
        // In call mode pp is handed back to the caller under two keys and the screen closes.
        if (forCall) {
            Intent intent = new Intent();
            intent.putExtra("callPrescriptionOnlyDrugs", pp);
            intent.putExtra("callPrescription", pp);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            //订单未支付时选择发送方式，否则再开一单
            if (orderStatus != null && orderStatus.equals("prepay")) {
                // The chosen way returns through request 11 to afterShareOption.
                showSendOption();
            } else {
                toEditCommonPrescription();
            }
        }
    }

    /**
     * 编辑已存在的处方单
     */
    private void toEditCommonPrescription() {
        Intent intent;
        // "ZY" and "KLJ" open the herbal editor as a history copy with isNew false; every other
        // type opens the other editor with pp's items converted and isNew true.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {//中药 中药颗粒剂 编辑
            intent = new Intent(this, PrescribeAdjustZYV2Activity.class);
            intent.putExtra("isHistory", true);
            intent.putExtra("isNew", false);
        } else {//西药
            intent = new Intent(this, PrescribeXYActivity.class);
            intent.putExtra("list", (Serializable) JsonUtil.getMedicineFromDrug(pp.getItems()));
            intent.putExtra("isNew", true);
        }
        // Only a send way of "APP" passes the patient account; any other or missing value marks
        // the copy with fromIndex "Y".
        if(pp.getSendWay()!=null && pp.getSendWay().equals("APP")){
            intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
        }else{
            intent.putExtra("fromIndex", "Y");
        }
        intent.putExtra("fromPage", "copyPre");
        intent.putExtra("fullname", pp.getFullname());
        intent.putExtra("sex", pp.getSex());
        intent.putExtra("age", pp.getAge());
        intent.putExtra("mobile", pp.getMobile());
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("drugType", pp.getDrugType());
        intent.putExtra("processingWay", pp.getProcessingWay());
        intent.putExtra("actualPatientId", pp.getActualPatientId());
        intent.putExtra("diagnosis", pp.getDiagnosis());
        intent.putExtra("takeway", pp.getTakeway());
        intent.putExtra("prescriptionId", prescriptionId);
        intent.putExtra("entryClass", entryClass);
        // entryObjectId is the prescription id as text; pp's id is used here while prescriptionId
        // is sent separately above.
        intent.putExtra("entryObjectId", pp.getPrescriptionId() + "");
        intent.putExtra("addCommon", false);
        intent.putExtra("selectDrugFrist", true);

        // Private-clinic copies are marked to be paid by the doctor.
        if (pp.getPrivateClinic() != null && pp.getPrivateClinic() == 2) {
            intent.putExtra("sendWay", "payByDoctor");
            intent.putExtra("privateClinic", pp.getPrivateClinic() != null ? pp.getPrivateClinic() : 0);
        }

        // The screen closes right after launching the editor.
        startActivityForResult(intent, 50);
        finish();
    }

    /**
     * 重新 加载 处方详情
     */
    private void loadPrescriptionDetails() {
        // Each call starts a new thread; the result comes back as message 2, or as message 3 when
        // the server sends an error message.
        new LoadDetailThread().start();
    }


    /**
     * Runs the detail request off the main thread and fills the activity's fields and pp, leaving
     * all view work to message 2.
     */
    private class LoadDetailThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("prescriptionId", prescriptionId);

                // A blocking post, which is why it runs on this thread; a null response posts
                // nothing.
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action", params);
                if (response != null) {
                    // Logs only the response length.
                    Log.e("收到明细列表", "length=" + response.length());
                    Gson gson = new Gson();
                    PrescribeDetailEntity searchResult = gson.fromJson(response, PrescribeDetailEntity.class);
                    // Only an "ACK" error code is treated as success.
                    if (searchResult != null && searchResult.getErrorCode() != null && searchResult.getErrorCode().equals("ACK")) {
                        PrescribeDetail requestPrescription = searchResult.getPatientPrescription();
                        if (requestPrescription != null) {
                            orderPackages = requestPrescription.getOrderPackages();

                            drugList = requestPrescription.getItems();
                            drugQty = drugList.size();

                            medicalRecord = requestPrescription.getMedicalRecord();

                            // Creates pp when none was passed, so the click handlers and edit
                            // screens work after the load.
                            if (pp == null) pp = new Prescription();

                            // Becomes true when the raw JSON has a medicalRecord object; then the
                            // patient's name, sex and age come from that object instead of the
                            // prescription, and mobile is not replaced.
                            boolean notSubmitOfflineRecord = false;
                            prescriptionId = requestPrescription.getPrescriptionId() + "";
                            statusName = requestPrescription.getDisplayStatusName();
                            orderStatus = requestPrescription.getOrderStatus();
                            patientAccountNo = requestPrescription.getPatientAccountNo();
                            if (medicalRecord != null) {
                                actualPatientId = medicalRecord.getActualPatientId();
                                try {
                                    // The raw response is parsed again because these fields are
                                    // read straight from the JSON; any failure leaves the flag
                                    // false, so the prescription's patient fields are used.
                                    JSONObject result = new JSONObject(response);
                                    JSONObject order = result.getJSONObject("patientPrescription");
                                    JSONObject parent = null;
                                    if (order.has("medicalRecord")) {
                                        parent = order.getJSONObject("medicalRecord");
                                        notSubmitOfflineRecord = true;
                                        fullname = JsonUtil.getFieldStringValue("fullName", parent);
                                        sex = JsonUtil.getFieldStringValue("sex", parent);
                                        age = JsonUtil.getFieldStringValue("age", parent);
                                        ageInfo = JsonUtil.getFieldStringValue("ageInfo", parent);
                                        actualPatientStatus = JsonUtil.getFieldIntValue("actualPatientStatus", parent);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            if (!notSubmitOfflineRecord) {//从处方信息中读取患者信息
                                fullname = requestPrescription.getPatientName();
                                mobile = requestPrescription.getMobile();
                                sex = requestPrescription.getSex();
                                age = requestPrescription.getAge();
                                ageInfo = requestPrescription.getAgeInfo();
                            }
                            usage = requestPrescription.getUsage();
                            dosage = requestPrescription.getDosage();
                            diagnosis = requestPrescription.getDiagnosis();
                            memo = requestPrescription.getMemo();
                            takeway = requestPrescription.getTakeway();
                            doctorAdvice = requestPrescription.getDoctorAdvice();
                            takeMedicineTime = requestPrescription.getTakeMedicineTime();
                            drugType = requestPrescription.getDrugType();
                            // A null processing way becomes "null" here; the parse into pp further
                            // down then fails and pp keeps the value set directly.
                            processingWay = requestPrescription.getProcessingWay() + "";//炮制方法   0 汤剂 1 水丸 2 散剂
                            qty = requestPrescription.getQty() + "";
                            inquiryFee = requestPrescription.getInquiryFee() + "";//诊察费
                            drugPrice = requestPrescription.getDrugPrice() + "";//  药品费用
                            drugQty = requestPrescription.getItems().size();//药品个数
                            totalPrice = requestPrescription.getTotalPrice();
                            createdOn = requestPrescription.getCreatedOn();
                            showAddress = requestPrescription.getShowAddress();
                            contactMobile = requestPrescription.getContactMobile();
                            contactName = requestPrescription.getContactName();
                            address = requestPrescription.getAddress();
                            diabetes = requestPrescription.getDiabetes();
                            fuliao = requestPrescription.getFuliao();
                            processingWay = requestPrescription.getProcessingWay() + "";//炮制方法   0 汤剂 1 水丸 2 散剂

                            // pp receives the server values so click handlers, the share link and
                            // edit screens see the same data as the views.
                            pp.setSendWay(requestPrescription.getSendWay());
                            pp.setPrescriptionId(prescriptionId);
                            pp.setPatientAccountNo(requestPrescription.getPatientAccountNo());
                            pp.setFullname(fullname);
                            pp.setMobile(mobile);
                            pp.setSex(sex);
                            pp.setAge(age);
                            pp.setAgeInfo(ageInfo);
                            pp.setUsage(usage);
                            pp.setDosage(dosage);
                            pp.setDiagnosis(diagnosis);
                            pp.setMemo(memo);
                            pp.setDoctorAdvice(doctorAdvice);
                            pp.setTakeMedicineTime(takeMedicineTime);
                            pp.setDrugType(drugType);
                            pp.setProcessingWay(requestPrescription.getProcessingWay());
                            pp.setExpressNo(requestPrescription.getExpressNo());
                            pp.setOrderId(requestPrescription.getOrderId());
                            pp.setTakeway(requestPrescription.getTakeway());
                            pp.setProcessing(requestPrescription.getProcessing());
                            pp.setTakeTimesDaily(requestPrescription.getTakeTimesDaily());//每天服用次数
                            pp.setTakeQty(requestPrescription.getTakeQty());//每次服用剂量
                            pp.setTakeUnit(requestPrescription.getTakeUnit());//剂量单位
                            pp.setActualPatientId(actualPatientId);
                            pp.setPrivateClinic(requestPrescription.getPrivateClinic());
                            pp.setOrderNo(requestPrescription.getOrderNo());
                            pp.setDiabetes(diabetes);
                            pp.setFuliao(fuliao);
                            // Each text value is parsed back into pp; a failed parse is printed
                            // and pp keeps what it already had, for example when qty is "null".
                            try {
                                pp.setProcessingWay(Integer.valueOf(processingWay));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                pp.setQty(Integer.valueOf(qty));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                pp.setInquiryFee(Double.valueOf(inquiryFee));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Drugs whose special usage contains "适量" get that text as their take
                            // unit before the list is stored in pp.
                            for (Drug d : drugList) {
                                if(d.getSpecialUsage()!=null && d.getSpecialUsage().indexOf("适量")>=0){
                                    d.setTakeUnit("适量");
                                }
                            }
                            pp.setItems(drugList);
                            // Posted only after every field is set, so initView on the main thread
                            // sees a complete state.
                            handler.sendEmptyMessage(2);
                        }
                    } else if (searchResult != null && searchResult.getErrorMsg() != null && searchResult.getErrorMsg().length() > 0) {
                        // A non-"ACK" reply with a non-empty message posts it as message 3 in
                        // msg.obj; without a message nothing is posted.
                        Message msg = handler.obtainMessage(3);
                        msg.obj = searchResult.getErrorMsg();
                        msg.sendToTarget();
                    }
                }
            } catch (Exception e) {
                // Other failures are only printed and no message is posted, so the screen keeps
                // what it already shows.
                e.printStackTrace();
            }
            // No Runnable was given to this thread, so super.run() adds nothing after the work
            // above.
            super.run();
        }
    }


    /**
     * 显示是发送给app 还是微信 用户 H5
     */
    private void showSendOption() {
        // The picker returns the chosen label under "content" through request 11.
        Intent intent = new Intent();
        intent.putExtra("title", "选择发送的患者");
        intent.putExtra("options", genSelectOptions());
        intent.setClass(context, BottomSelectDialogV3Activity.class);
        startActivityForResult(intent, 11);
    }


    /**
     * 医助  不显示微信患者 手机患者
     */
    private ArrayList<OptionVO> genSelectOptions() {
        // Example: an assistant whose patient is a guest, or has no account, gets only the
        // pay-by-doctor option.
        ArrayList<OptionVO> options = new ArrayList<OptionVO>();

        if (UtilString.isNotBlank(patientAccountNo)) {
            Patient patient = getPatient(patientAccountNo);
            // The APP option needs the patient in the local database with guest equal to 0, and
            // shows that patient's name and picture.
            if (patient != null && patient.getGuest() == 0) {
                options.add(new OptionVO("APP患者", "app", "registerPatient", patient.getFullName(), patient.getPic()));
            }
        }
        // The assistant flag is stored per doctor account; a value of 1 removes the WeChat and
        // contacts options.
        Integer isAssistant = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
        if (isAssistant == null || isAssistant != 1) {
            options.add(new OptionVO("微信患者", "weixin"));
            options.add(new OptionVO("手机患者", "contact"));
        }
        // Pay-by-doctor is always offered.
        options.add(new OptionVO("代客支付", "payByDoctor"));
        return options;
    }


    /**
     * Revokes the prescription on the server; the loading dialog shown before the thread starts is
     * hidden by message 3 or by the result handler.
     */
    private class delPrescriptionThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId", prescriptionId);
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/deleteChatRecordPrescription.action", params);
                // A blank response or a network failure reports an error through message 3,
                // which also hides the loading dialog shown before this thread started.
                if (!UtilString.isBlank(response)) {
                    // Message 30 carries the raw response to afterDelPrescriptionSuccess.
                    Message msg = handler.obtainMessage(30);
                    msg.getData().putString("resultJsonStr", response);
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

    private void afterDelPrescriptionSuccess(String resultJsonStr) {
        // Missing "errorCode" or "errorMsg" throws, which is only printed.
        try {
            JSONObject result = new JSONObject(resultJsonStr);
            String errorCode = result.getString("errorCode");
            String errorMsg = result.getString("errorMsg");

            // Only "FAI" stops here with the server message; any other code continues as a
            // success.
            if (errorCode.equals("FAI")) {
                hideLoadingDialog();
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The "result" field is the chat message id; when present it is broadcast with action
            // "action.revoke.im.message" for any receiver of that action.
            imMsgId = result.getString("result");
            if (UtilString.isNotBlank(imMsgId)) {
                Intent intent = new Intent();
                intent.setAction("action.revoke.im.message");
                intent.putExtra("imMsgId", imMsgId);
                sendBroadcast(intent);
            }

            // Opens a new prescription screen pre-filled from pp, with "Chat" as the entry class,
            // and closes this one.
            Intent intent = new Intent();
            intent.setClass(this, PrescriptionAddActivity.class);
            intent.putExtra("callPrescription", pp);
            intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
            intent.putExtra("entryClass", "Chat");
            intent.putExtra("entryObjectId", pp.getPrescriptionId() + "");
            intent.putExtra("actualPatientId", pp.getActualPatientId());
            intent.putExtra("actualPatientStatus", actualPatientStatus != null ? actualPatientStatus : 0);
            startActivityForResult(intent, 50);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first local Patient whose accountNo matches, or null when none does; the
     * argument must not be null.
     */
    private Patient getPatient(String patientAccountNo) {
        // 转义单引号，防止拼接进查询条件时被注入
        String escapedAccountNo = patientAccountNo.replace("'", "''");
        List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='" + escapedAccountNo + "'");
        if (patientList != null && patientList.size() > 0) {
            return patientList.get(0);
        }
        return null;
    }

    /**
     * Set from the contact picker result (request 56) and read by the SMS thread.
     */
    private String notifyMobile;

    /**
     * 邀请处方 到手机短信
     */

    private class SendPrescriptionBySmsThread extends Thread {
        /**
         * Sends the prescription by SMS to notifyMobile, or to an empty number when it is null;
         * the response goes to message 4 and any exception to message 3.
         */
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId", prescriptionId);
                params.put("smsPhoneNum", notifyMobile != null ? notifyMobile : "");
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/sendPreBySms.action", params);
                Log.e("请求返回", response);
                // Message 4 is handled by afterSendPrescription, which hides the dialog and may
                // close the screen.
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", response);
                handler.sendMessage(msg);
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
     * Same flow as the SMS thread but sends through the app channel, with only the prescription
     * id.
     */
    private class SendPrescriptionByAppThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId", prescriptionId);
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/sendPreByApp.action", params);
                Log.e("请求返回", response);
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", response);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the revoke dialog if one was created, so it is not left attached to a closing
        // window.
        if (existDialog != null) existDialog.dismiss();
        super.onDestroy();
    }


    /**
     * Holds the activity weakly so a pending message does not keep a destroyed screen alive;
     * messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeHistoryDetailActivity> mActivity;

        MyHandler(PrescribeHistoryDetailActivity activity) {
            mActivity = new WeakReference<PrescribeHistoryDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeHistoryDetailActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                // Message 2 comes from the detail load: the views are refilled first, then the
                // drug grid is rebuilt.
                case 2:
                    theActivity.initView();
                    theActivity.refreshGridView();
                    break;
                case 3:
                    theActivity.hideLoadingDialog();
                    // The detail thread puts its text in msg.obj and the other threads under
                    // "errorMsg" in the data bundle, so both are checked.
                    String errorResponse = msg.obj != null ? (String) msg.obj : msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorResponse, Toast.LENGTH_SHORT).show();
                    break;
                // Message 4 carries the send result from either the SMS or the app thread.
                case 4:
                    theActivity.afterSendPrescription(msg.getData().getString("resultJsonStr"));
                    break;
                // Message 30 carries the revoke response.
                case 30://删除处方
                    theActivity.afterDelPrescriptionSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
